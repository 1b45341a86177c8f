package CyleLia;

/**
 * One table of the sys_tables listing, as ListTables builds it.
 */
public class TableDescriptor {
	public String name = "";
	public String schemaFile = "";
	public String namespaceUri = "";
	public String listName = "";
	public String internalId = "";
	public String scriptId = "";
	public String searchType = "";
	public String searchName = "";
	public String subType = "";
	public String costingMethod = "";
	public boolean isHidden;
	public boolean isCustom;
	public boolean canAdvancedSearch;
	public boolean canBasicSearch;
}
