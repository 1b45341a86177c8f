/*
 * A plain holder for one column's metadata: string fields for names, types, sizes, values and ids,
 * plus boolean flags for key, hidden, nullable, read-only and custom columns.
 */
package CyleLia;

/**
 * One column of the sys_tablecolumns listing, as ListColumns builds it.
 */
public class ColumnInfo {
	public String columnName;
	public String internalColumnName;
	public String internalType;
	public String criteriaType;
	public String selectType;
	public String criteriaColumnName;
	public String searchColumn;
	public String systemDataType;
	public String columnSize;
	public String values;
	public String maxOccurs;
	public String internalId;
	public String scriptId;
	public boolean isKey;
	public boolean isHidden;
	public boolean isNullable;
	public boolean isReadOnly;
	public boolean isCustom;

	/**
	 * Overwrites all eighteen fields of the target with this instance's values, so the target
	 * becomes a field-for-field copy that shares the same String references; a null target throws
	 * NullPointerException.
	 */
	public void copyTo(ColumnInfo target) {
		target.columnName = columnName;
		target.internalColumnName = internalColumnName;
		target.internalType = internalType;
		target.criteriaType = criteriaType;
		target.selectType = selectType;
		target.criteriaColumnName = criteriaColumnName;
		target.searchColumn = searchColumn;
		target.systemDataType = systemDataType;
		target.columnSize = columnSize;
		target.values = values;
		target.maxOccurs = maxOccurs;
		target.internalId = internalId;
		target.scriptId = scriptId;
		target.isKey = isKey;
		target.isHidden = isHidden;
		target.isNullable = isNullable;
		target.isReadOnly = isReadOnly;
		target.isCustom = isCustom;
	}
}
