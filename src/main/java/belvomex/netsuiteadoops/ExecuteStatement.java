package belvomex.netsuiteadoops;

import CyleLia.BaseExecuteStatement;

/**
 * BelvoMex operation for the execute operation.
 */
public class ExecuteStatement extends BaseExecuteStatement {
}
