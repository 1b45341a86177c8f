/*
 * Exposes table metadata lookup as an RSB operation. info returns the XML description of the
 * inputs and the output. exec opens a MetadataProvider with the connection string input, asks it
 * for table objects filtered by the tablename, sysresults and includinghidden inputs, closes it,
 * and then pushes one output item per returned object.
 */
package CyleLia;

import java.util.Iterator;
import java.util.List;

import belvomex.netsuite.RSBContext;
import belvomex.netsuite.RSBException;
import belvomex.netsuite.RSBItem;
import belvomex.netsuite.RSBOperation;
import belvomex.netsuite.RSBUtils;

public class GetTablesOperation implements RSBOperation {

    public String info() {
        return new StringBuilder().append(
                "<rsb:info desc='Gets the table descriptors. Uses the internal cache if applicable.'>")
                .append("<ns prefix='ado' name='http://www.vendor.example/ns?AdoOps/'/>")
                .append("<input name='").append(MetadataProvider.CONNECTION_STRING_INPUT).append(
                "' desc='The connection string used "
                        + "to initialize a connection.' req='true'/>")
                .append("<input name=sysresults desc='Should the listing be "
                        + "as exactly as it is from sys_tables scripts?' "
                        + "value='TRUE, FALSE' def='TRUE'/>")
                .append(
                        "<input name='tablename' desc='The tablename used "
                                + "to narrow the results.'/>")
                .append("<input name='includinghidden' desc='Determines"
                        + " whether to return the hidden tables.' def='true'/>")
                .append(
                        "<output name='*:*' desc='The table descriptors.'/>")
                .append("</rsb:info>").toString();
    }

    public void exec(RSBContext context) throws RSBException {
        // Create the metadata provider.
        MetadataProvider mtd = new MetadataProvider();

        // Get the table descriptors.
        List tables = null;
        // Any failure while setting, opening or querying is rethrown as an RSBException carrying
        // the cause's message, and since tables is assigned only at the end of the block, no
        // partial results reach the output.
        try {
            // Initialize with the connection string input.
            mtd.setConnectionString(context.getInput(MetadataProvider.CONNECTION_STRING_INPUT));

            // Open the mtd gateway.
            mtd.open();

            //setup what we need to do
            boolean sysResults = RSBUtils
                    .getAsBool(context.getInput("sysresults"));

            boolean incHiddens = RSBUtils
                    .getAsBool(context.getInput("includinghidden"));

            tables = mtd.getObjects(SchemaType.ST_TABLE,
                    context.getInput("tablename"), sysResults,
                    incHiddens);
        } catch (Exception e) {
            throw new RSBException("adoGetTables",
                    "Unable to get table meta-data. Error: " + AdapterException.messageOf(e));
        } finally
        // Close the connection.
        {
            // Close runs even when the query failed; by Java finally rules, an exception thrown
            // here replaces any exception already in flight.
            try {
                mtd.close();
            } catch (Exception e) {
                throw new RSBException("adoGetTables", e.getMessage());
            }
        }

        // Output the tables.
        if (tables != null) {
            // Reached only when both the query and the close succeeded; a null list pushes
            // nothing, and each element must be an RSBItem or the cast throws ClassCastException.
            Iterator tablesIterator = tables.iterator();
            while (tablesIterator.hasNext()) {
                RSBItem itm = (RSBItem) tablesIterator.next();

                // The single output item is refilled for each table and then pushed, so the copy
                // has to come before the push.
                context.getOutputItem().copyFrom(itm);
                context.pushItem();
            }
        }
    }
}
