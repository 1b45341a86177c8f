package CyleLia;

/**
 * A reference to a NetSuite record as it is written into a request: the element and the ids that name the record.
 */
public class RecordRef {
	public String element = "";
	public String fieldId = "";
	public String refType = "";
	public String name = "";
	public String type = "";
	public String externalId = "";
	public String internalId = "";
}
