/*
 * Receives parse events as callbacks: record start and end with id, index and description,
 * name/value pairs, named flag arrays, raw bytes, table, column and schema names, connection
 * details, and status, warning and notice messages.
 */
package CyleLia;

public interface ProtocolListener {

    void onStatus(int pos, String status);
    void onRecordStart(String id, int index, String description);
    void onWarning(int statuscode, String msg);
    void onNotice(int status, String message);
    void onPair(String name, String value);
    void onFlags(String name, boolean[] flagValues);
    void onConnectionInfo(String username, String password, String databaseName, String collationName, String clientName, boolean encrypted);
    void onRecordEnd(String id, int index, String description);
    void onBytes(byte[] data);
    void onTableName(String tableName);
    void onColumnName(String columnName);
    void onSchemaName(String schemaName);
}
