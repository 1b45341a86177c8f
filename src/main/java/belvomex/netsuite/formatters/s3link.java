package belvomex.netsuite.formatters;

import belvomex.netsuite.RSBException;

/**
 * s3link(bucket): the URL of the object named by the value in an Amazon S3 bucket.
 */
public class s3link extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		return "https://" + param(p, 0) + ".s3.amazonaws.com/" + urlPath(v);
	}
}
