/*
 * Writes the item built from this operation's context to a file as UTF-8 text. It rejects an empty
 * file input and, unless overwrite is true, a file that already exists. It then writes the item
 * through an ItemWriter, returns the file path as output and pushes one result item.
 */
package belvomex.netsuite.rsbops;

import CyleLia.TextUtil;
import CyleLia.ItemWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

import belvomex.netsuite.RSBContext;
import belvomex.netsuite.RSBException;
import belvomex.netsuite.RSBOperation;
import belvomex.netsuite.RSBUtils;

public class WriteItem implements RSBOperation {

	@Override
	public String info() {
		return "<rsb:info desc='Writes an rsb item to a file.'>" +
				"<ns prefix='rsb' name='http://www.belvomex.com/ns?RsbOps/v2/'/>" +
				"<input name=file desc='The path of the file to write the item to.' required='true'/>" +
				"<input name=overwrite desc='Determines whether to overwrite the file if exists.' def='true' />" +
				"<input name=format desc='The format of the file to output.' values='XML,JSON,RSS,ATOM,VCARD' def='XML'/>" +
				"<input name=prefix desc='The prefix used to filter the attributes.' def='*'/>" +
				"<input name=cardpropertyonly desc='Indicates whether to output vCard pre-defined properties only.' def='false'/>" +
				"<output name=file desc='The path of the file.'/>" +
				"</rsb:info>";
	}

	@Override
	public void exec(RSBContext context) throws RSBException {
		String file = context.getInput("file");
		if (TextUtil.isEmpty(file)) {
			throw new RSBException("rsb:read", "The file name cannot be null.");
		}
		// The existence check runs before any stream is opened, so a refused overwrite leaves the
		// existing file untouched.
		boolean overwrite = RSBUtils.getAsBool(context.getInput("overwrite"));
		if (new File(file).exists() && !overwrite) {
			throw new RSBException("rsb:write", "File exists and overwrite is set to false.");
		}
		ItemWriter item = ItemWriter.fromContext(context);
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;
		try {
			// Append is false, so an existing file is truncated and replaced rather than extended.
			fos = new FileOutputStream(file, false);
			osw = new OutputStreamWriter(fos, "UTF-8");
			item.write(osw);
			// Flushing pushes the writer's buffered characters into the file stream before the
			// finally block closes it.
			osw.flush();
		}
		catch(Exception ex) {
			throw new RSBException("rsb:read", "Unable to open the file.");
		}
		finally {
			try {
				if (osw != null) {
					osw.close();
				}
				if (fos != null) {
					fos.close();
				}
			}
			catch(Exception ex2){
				// Do nothing...
			}
		}
		// These lines run only after a successful write, because any failure above ends the method
		// with an exception.
		context.setOutput("file", file);
		context.pushItem();
	}

}
