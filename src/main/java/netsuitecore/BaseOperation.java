package netsuitecore;

import belvomex.netsuite.RSBContext;

/**
 * The base of the SOAP operations: the context they run in and the info fragments they share.
 */
public class BaseOperation {
    /** Inputs of every operation: the log of the HTTP exchange. */
    public static final String baseInputs =
        "<input name='logfile' desc='A file the HTTP exchange is appended to.'/>" +
        "<input name='verbosity' desc='How much the log holds: 1 request and status lines, 2 also headers, 3 also bodies.' default='1'/>";
    /** Inputs of reading NetSuite's answer, put after an operation's own inputs. */
    public static final String inputsEnd =
        "<input name='countwarningsaserrors' desc='A boolean indicating if warnings returned by NetSuite are thrown as errors.' default='false'/>";
    public static final String infoSection = inputsEnd;
    public static final String optionalInputs = inputsEnd;
    public static final String commonOptions = inputsEnd;
    /** Outputs of the operations that read a list of results. */
    public static final String commonOutputs =
        "<output name='totalrecords' desc='The number of records NetSuite found.'/>" +
        "<output name='searchid' desc='The id of the search, set on the last item when more pages remain.'/>" +
        "<output name='pageindex' desc='The next page to read, set with searchid.'/>";
    /** Outputs added while SSL status messages are on. */
    public static final String defaultInfoTail =
        "<output name='sslstatus#' desc='The SSL status messages of the connection.'/>";

    protected RSBContext context;
    protected boolean outputSSLMsg = true;

    public void setOutputSSLMsg(boolean outputSSLMsg) {
        this.outputSSLMsg = outputSSLMsg;
    }
}
