package belvomex.netsuite.rsbops;

import belvomex.netsuite.RSBContext;
import belvomex.netsuite.RSBException;
import belvomex.netsuite.RSBOperation;

/**
 * Test operation "rsbSampleRows": pushes `rows` rows (default 2) with name, two email values and,
 * on the first row only, first=yes; its outputs carry the netsuite prefix.
 */
public class SampleRows implements RSBOperation {

	public String info() {
		return "<rsb:info desc='Sample rows.'><ns prefix='netsuite' name='urn:test'/>"
				+ "<input name=rows def=2/><input name='tag' default='t'/></rsb:info>";
	}

	public void exec(RSBContext context) throws RSBException {
		int rows = Integer.parseInt(context.getInput("ROWS"));
		for (int i = 1; i <= rows; i++) {
			context.setOutput("name", "r" + i + context.getInput("Tag"));
			context.setOutput("email#1", "a" + i);
			context.setOutput("email#2", "b" + i);
			if (i == 1) {
				context.setOutput("first", "yes");
			}
			context.pushItem();
		}
	}
}
