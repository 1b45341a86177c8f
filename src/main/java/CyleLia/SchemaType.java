package CyleLia;

/**
 * The kinds of schema object that MetadataProvider lists.
 */
public enum SchemaType {
	ST_TABLE
}
