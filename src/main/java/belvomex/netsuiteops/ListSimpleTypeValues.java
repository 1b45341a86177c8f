/*
 * Lists the enumeration values of one named simple type from the NetSuite XSD schemas, pushing one
 * output item per value. exec first resolves a per-environment cache folder under the schema file
 * location. It then parses every cached .xsd file there or, when there are none, downloads the
 * WSDL, collects the schema URLs it imports, and downloads, saves and parses each schema. All
 * parsing goes through SchemaReader. The parsed types are read back at the end through
 * SchemaReader.getDefinedTypes, and the type whose name matches the "type" input, ignoring case,
 * is used.
 */
package belvomex.netsuiteops;

import CyleLia.Utils;
import CyleLia.ResultItem;
import CyleLia.CoreException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import belvomex.netsuite.RSBContext;
import belvomex.netsuite.RSBException;
import belvomex.netsuite.RSBOperation;

public class ListSimpleTypeValues extends Core implements RSBOperation{

    public String info()
    {
		// The descriptor wraps this operation's own inputs and its single "value" output in the
		// shared Core fragments commonInputs, infoSection and infoTail.
		return "<rsb:info desc='Describes the native lists in NetSuite. This will only return " +
                    "default table names and columns defined in the xsd schema files.'>" +
                    "<ns prefix='netsuite' name='http://www.belvomex.com/ns?NetsuiteOps/v1/'/>" +
                    Core.commonInputs +
                    "<input name='type'             desc='Specifies the type to return results " +
                                "for.' required='true' />" +
                    "<input name='schemafilelocation'    desc='A directory where the " +
                                "schema files (xsd) files are located. If no files are found in the directory, they " +
                                "will be downloaded and saved here.' />" +
                    "<input name='exceptiononfilewrite'  desc='A boolean indicating if " +
                                "exceptions when trying to write the files should be thrown.' " +
                                "default='true' />" +
                    infoSection +
                    "<output name='value'           desc='The value in the enumeration " +
                                "for the simple type.' />" +
                    infoTail +
                "</rsb:info>";

	}

    public void exec(RSBContext context) throws RSBException
    {
        this.context = context;

        // The flag stays true when the input is missing or empty, and a non-empty value that
        // cannot be parsed also falls back to true. It decides whether failures in folder
        // creation, the first file listing and the file write are thrown or swallowed; download
        // and parse errors throw regardless.
        boolean exceptionOnWrite = true;
        if(!Utils.isNullOrEmpty(this.context.getInput("exceptiononfilewrite")))
          exceptionOnWrite = Utils.toBoolean(this.context.getInput("exceptiononfilewrite"),true);

        //The schemas are kept in a subfolder of the schema file location
        //named after the environment and the NetSuite version
        String schemaFolder;
        schemaFolder = this.context.getInput("schemafilelocation");

        // A trailing backslash is added so the subfolder name joins cleanly. For example,
        // "C:\schemas" with version "2013_1" and usesandbox true becomes
        // "C:\schemas\sandbox_2013_1\".
        if(!schemaFolder.endsWith("\\")) schemaFolder+="\\";
        if (Utils.toBoolean(this.context.getInput("usesandbox"), false))
            schemaFolder = schemaFolder + "sandbox_" + this.context.getInput("version") + "\\";
        else
            schemaFolder = schemaFolder + "production_" + this.context.getInput("version") + "\\";

        //Ensure the folder exists
        if(!Utils.directoryExists(schemaFolder))
            try
            {
                // If this fails and exceptionOnWrite is false, the error is dropped and the
                // listing below runs against a folder that may not exist.
                Utils.createDirectory(Utils.getFullPath(schemaFolder));
            }
            catch(Exception e)
            {
                if(exceptionOnWrite)
                    throw new CoreException(Utils.errorMessage(e));
            }

        //Get the files in the directory
        String[] schemaFiles = new String[0];
        if(!Utils.isNullOrEmpty(schemaFolder))
            try
            {
                // Only files matching *.xsd are picked up, so other files left in the folder do
                // not stop a download.
                schemaFiles = Utils.getFiles(schemaFolder, "*.xsd");
            }
            catch(Exception e)
            {
                if(exceptionOnWrite)
                    throw new CoreException(Utils.errorMessage(e));
            }


        //If there are files already in the folder, read them
        if(schemaFiles.length > 0)
        {
            // Each cached file is parsed by a fresh SchemaReader. The types found are later read
            // back through yet another SchemaReader, so this method relies on SchemaReader keeping
            // them in state that is guarded by SchemaReader.definedTypesLock.
            for(int i =0;i < schemaFiles.length;i++)
            {
                //Read the schema from the file system
                String xml = Utils.readFile(schemaFiles[i]);
                (new SchemaReader(this.context, this.context.getInput("version"))).readData(xml,schemaFiles[i]);
            }
        }
        else
        {
            //Otherwise, download them and write them as well
            setupHttp();
            // The WSDL and schemas are fetched with no authentication, so no login session is
            // needed before this operation.
            httpClient.setAuthScheme("NONE");
            String wsdlUrl = "https://" + getServiceUrl("webservices",Utils.toBoolean(context.getInput("usesandbox"),false)) +
                    "/wsdl/v" + "%1$s" +"_0/netsuite.wsdl";
            // The version fills %1$s. For example, "2013_1" gives
            // ".../wsdl/v2013_1_0/netsuite.wsdl" on the sandbox or production host chosen by
            // usesandbox.
            wsdlUrl = String.format(wsdlUrl, context.getInput("version"));

            //A wsdl file has a list of all the schemas to use
            //so we'll download it and parse out the schema urls.
            Vector schemaUrls = new Vector();
            try
            {
                String netsuitewsdl = httpClient.get(wsdlUrl);
                ResultReader reader = new ResultReader(context);
                Vector xpaths = new Vector();
                xpaths.add("/definitions/types/schema/import");
                // Each import element under the WSDL's types/schema becomes one result item, and
                // its schemaLocation attribute is taken as a schema URL. Any failure here aborts
                // the whole operation.
                reader.readData(netsuitewsdl, xpaths, null, false);
                
                Vector v = reader.getResultVector();
                for(int i = 0; i < v.size(); i++)
                {
                    ResultItem ni = (ResultItem)v.elementAt(i);

                    schemaUrls.add(ni.attributes.get("schemaLocation"));
                }
            }
            catch(Exception e)
            {
                throw new CoreException(Utils.errorMessage(e));
            }

            //Now we'll download all of the schemas from NetSuite.
            setupHttp();
            httpClient.setAuthScheme("NONE");
            Hashtable itemsHash = new Hashtable();
            itemsHash.put("base", "platformCore:Record");
            for(int i = 0; i < schemaUrls.size(); i++)
            {
                try
                {
                    //We'll download the definition
                    String currentUrl = (String)schemaUrls.elementAt(i);
                    // A URL without the .xsd suffix throws into the outer catch, which stops the
                    // loop, so the remaining schemas are neither downloaded nor parsed.
                    if(!currentUrl.endsWith(".xsd"))
                        throw new CoreException("Unable to understand the url " + currentUrl + ". Please make sure the url ends with a \".xsd\".");

                    String netsuitexsd = httpClient.get(currentUrl);

                    //We'll also write the file to the output directory if it doesn't already exist.
                    if(!Utils.isNullOrEmpty(schemaFolder))
                    {
                        String filename = currentUrl.substring(("http://" +
                                this.getServiceUrl("webservices",Utils.toBoolean(
                                this.context.getInput("usesandbox"), false))).length() + 6).replace("/", "_");

                        String outputFolder = Utils.getFullPath(schemaFolder);
                        if(!outputFolder.endsWith("\\")) outputFolder+="\\";

                        // A file already present under that name is kept and not overwritten.
                        String[] files = Utils.getFiles(outputFolder, filename);
                        if(files.length == 0)
                        {
                            String outputFile = outputFolder + filename;
                            try
                            {
                                Utils.writeFile(netsuitexsd, outputFile);
                            }
                            catch(Exception e)
                            {
                                if(exceptionOnWrite)
                                    throw new CoreException(Utils.errorMessage(e));
                            }
                        }
                    }

                    (new SchemaReader(context, context.getInput("version"))).readData(netsuitexsd,currentUrl);
                }
                catch(Exception e){
                    throw new CoreException(Utils.errorMessage(e));
                }
            }
        }

        //Finally, list the values on the enumeration
        Hashtable h = ((new SchemaReader(context, context.getInput("version"))).getDefinedTypes());
        Enumeration e;
        synchronized(SchemaReader.definedTypesLock){
            // Only the key enumeration runs under the lock; the lookups by key below run after it
            // is released.
            e = h.keys();
        }
        while(e.hasMoreElements())
        {
            String key = (String)e.nextElement();
            DefinedType t = (DefinedType)h.get(key);
            // The match is on the type's name field, not on the hash key. The first match ends the
            // search, and when nothing matches no item is pushed. A matched type that is not a
            // SimpleType raises a ClassCastException at the cast.
            if(t.name.toLowerCase().equals(this.context.getInput("type").toLowerCase()))
            {
                SimpleType st = (SimpleType)t;
                for(int i = 0; i < st.enumerationValues.size(); i++)
                {
                    // Each value becomes its own output item, in the order held in
                    // enumerationValues.
                    context.setOutput("value", (String)st.enumerationValues.elementAt(i));
                    context.pushItem();
                }
                break;
            }
        }
    }
}
