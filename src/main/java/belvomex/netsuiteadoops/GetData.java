package belvomex.netsuiteadoops;

import CyleLia.BaseGetData;

/**
 * BelvoMex operation for the getData operation.
 */
public class GetData extends BaseGetData {
}
