package belvomex.netsuiteadoops;

import CyleLia.GetTableColumnsOperation;

/**
 * Gets the columns of a table in NetSuite.
 */
public class GetTableColumns extends GetTableColumnsOperation {
}
