package belvomex.netsuite.formatters;

import belvomex.netsuite.RSBException;

/**
 * azurelink(account, container): the URL of the blob named by the value in an Azure storage container.
 */
public class azurelink extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		return "https://" + param(p, 0) + ".blob.core.windows.net/" + urlPath(param(p, 1)) + "/" + urlPath(v);
	}
}
