package belvomex.netsuiteadoops;

import CyleLia.GetTablesOperation;

/**
 * Lists tables available in NetSuite
 */
public class GetTables extends GetTablesOperation {
}
