package belvomex.netsuiteops;

import CyleLia.CoreException;
import CyleLia.ResultItem;
import CyleLia.Util;

import java.util.Vector;

import belvomex.netsuite.RSBContext;
import belvomex.netsuite.RSBException;
import belvomex.netsuite.RSBOperation;

/**
 * Loads the XSD schema files, either from a local directory or downloaded from the service, then
 * pushes one item per record table and one per list inside a table. Each item carries table,
 * search and column details.
 */
public class DescribeNativeLists extends Core implements RSBOperation {
  // Keep track of what child item we are focusing on (for sublists)
  private String childName = "";
  /**
   * Static, so every instance synchronizes on this same object while schema files are read or
   * downloaded.
   */
  private static String schemaLock = "";
  
  public String info() {
    return "<rsb:info desc='Describes the native lists in NetSuite. This will only return default table names and columns defined in the xsd schema files.'>" +
    "<ns prefix='netsuite' name='http://www.belvomex.com/ns?NetsuiteOps/v1/'/>" +
    commonInputs +
    "<input name='pushtableonly'    desc='A boolean determining if only the table information should be pushed. " +
      "Column information will not be included if this is true.' default='false' />" +
    "<input name='tablename'        desc='Specifies the table to return results for.' />" +
    "<input name='searchname'       desc='The name of the search to use instead of the name of the entity. " +
      "Only specify if you are specifying the tablename. For instance, Transaction could be specified to match " +
      "on TransactionBasicSearch instead of say InvoiceBasicSearch.' />" +
    "<input name='schemafilelocation'    desc='A directory where the schema files (xsd) files are located. If no " +
      "files are found in the directory, they will be downloaded and saved here.' " +
      "/>" +
    "<input name='exceptiononfilewrite'  desc='A boolean indicating if exceptions when trying to write the files " +
      "should be thrown.' default='true' />" +
    inputsEnd +
    "<output name='*' desc='Outputs may vary depending on the returned entity.' />" +
    infoTail +
    "</rsb:info>";
  }

        /**
         * Steps run in order: resolve the schema directory, load the schemas into SchemaReader,
         * split tablename into parent and child, sort the types, then push items.
         */
        public void exec(RSBContext pContext) throws RSBException
        {
                context = pContext;
    boolean exceptionOnFileWrite = true;
    if(!Util.isEmpty(pContext.getInput("exceptiononfilewrite")))
                {
                        // The value stays true when the input is empty.
                        exceptionOnFileWrite = Util.toBoolean(pContext.getInput("exceptiononfilewrite"), true);
                }

    // Setup the directory where we will store the schema files
    String dirName = pContext.getInput("schemafilelocation");
                // Paths use backslash separators. For example "C:\schemas" becomes "C:\schemas\".
                dirName = dirName.endsWith("\\") ? dirName : dirName + "\\"; 
    if(Util.toBoolean(context.getInput("usesandbox"), false)) {
      // Each environment and version gets its own subfolder, such as "<dir>sandbox_<version>\", so
      // schemas from different versions never mix.
      dirName = dirName + "sandbox_" + pContext.getInput("version") + "\\";
    } else {
      dirName = dirName + "production_" + pContext.getInput("version") + "\\";
    }

    if(!Util.exists(dirName))
                {
                        try
                        {
                                // A failure here is swallowed unless exceptionOnFileWrite is set.
                                // In that case files stays empty and the schemas are downloaded
                                // below.
                                Util.createDirectory(Util.getDirectoryName(dirName));
                        }
                        catch(Exception ex) 
                        {
                                if(exceptionOnFileWrite) {
                                        throw new CoreException(Util.getErrorMessage(ex));
                                }
                        }
                }

    // Get the schema files in the directory, or keep a blank files array if no directory was given
    String[] files = new String[0];
                if(!Util.isEmpty(dirName))
                {
                        try
                        {
                                // Only *.xsd files count. An empty result, or a swallowed listing
                                // error, leads to a download.
                                files = Util.listFiles(dirName, "*.xsd"); 
                        }
                        catch(Exception ex) 
                        {
                                if(exceptionOnFileWrite) {
                                        throw new CoreException(Util.getErrorMessage(ex));
                                }
                        }
                }
    
    // Reading, downloading and writing all happen under the shared lock, so concurrent calls never
    // load or write the same schema files at once.
    synchronized (schemaLock) {
      // If any local .xsd file exists, nothing is downloaded, even when the local set is partial.
      if(files.length > 0) {
        // If there are already files to read from the directory, just read these
        for(int fileIndex = 0; fileIndex < files.length; fileIndex++) {
          // Grab the contents of the file
          String contents = Util.readFile(files[fileIndex]);
          // Read the data
          SchemaReader sr = new SchemaReader(pContext, pContext.getInput("version"));
          // This reader is not kept. The definitions are later read through a fresh SchemaReader's
          // getDefinedTypes.
          sr.readData(contents, files[fileIndex]);
        }
      } else {
        // We have no schema files to load so get them from the server
        // Setup the Http connection
        setupHttp();
        // The WSDL and XSD documents are fetched without authentication.
        httpClient.setAuthScheme("NONE");

        // Get a list of all the schema files
        String rootFile = String.format("https://" + this.getServiceUrl("webservices", 
          Util.toBoolean(pContext.getInput("usesandbox"), false)) + "/wsdl/v%1$s_0/netsuite.wsdl",
          pContext.getInput("version"));
        String xmlContents = "";
        java.util.Vector xmlFiles = new java.util.Vector();
        
        try{
          xmlContents = httpClient.get(rootFile);
          
                                        // Read the result
                                        ResultReader rr = new ResultReader(context);
                                        java.util.Vector xPaths = new java.util.Vector();
                                        xPaths.add("/definitions/types/schema/import");
                                        // Each matched import element carries a schemaLocation
                                        // attribute, which is an XSD URL collected below.
                                        rr.readData(xmlContents, xPaths, null, false);

                                        // Add the result to the xmlFiles vector
                                        java.util.Vector locations = rr.getResultVector();
                                        for(int i = 0; i < locations.size(); i++) {
                                                ResultItem tempItem = (ResultItem)locations.elementAt(i);
                                                xmlFiles.add(tempItem.attributes.get("schemaLocation"));
                                        }
        }
        catch(Exception ex) {
          // A failure to fetch or parse the WSDL always aborts the operation, whatever
          // exceptionOnFileWrite says.
          throw new CoreException(Util.getErrorMessage(ex));
        }
        
        
        // Setup the Http connection
        setupHttp();
        httpClient.setAuthScheme("NONE");

        // Get all the schema files and store locally
        String fileName;
        String baseFile = "platformCore:Record";
        String base = "base";
        java.util.Hashtable schemaLocationOverrides = new java.util.Hashtable();
        schemaLocationOverrides.put(base, baseFile);
        // Loop through each schema file and determine the schemas that are used to define the netsuite data
        for(int xmlFileIndex=0; xmlFileIndex < xmlFiles.size(); xmlFileIndex++) {
          
          try {
                                          fileName = (String)xmlFiles.elementAt(xmlFileIndex);
                                          // A location that does not end in ".xsd" aborts the
                                          // whole operation through the catch below.
                                          if(!fileName.endsWith(".xsd"))
                                          {
                                                throw new CoreException("Unable to understand the url " + fileName + 
                                                        ". Please make sure the url ends with a \".xsd\".");
                                          }
          
                                          xmlContents = httpClient.get(fileName);

            // Write the contents to a FILE
                                          // If the write fails, exceptionOnFileWrite determines if it will throw an exception
            if(!Util.isEmpty(dirName))
                                          {
                                                        String localFileName = fileName.substring(("http://" + this.getServiceUrl("webservices", 
                                                                Util.toBoolean(context.getInput("usesandbox"), false))).length() + 6);
                                                        // Flattens subpaths so every file sits in one
                                                        // directory: "platform/core.xsd" becomes
                                                        // "platform_core.xsd".
                                                        localFileName = localFileName.replace("/", "_");
                                                        
                                                        String localDir = Util.getDirectoryName(dirName);
                                                        localDir = localDir.endsWith("\\") ? localDir : localDir + "\\";

              // An existing local file with the same name is never overwritten.
              if(Util.listFiles(localDir, localFileName).length == 0)
                                                        {
                                                                localFileName = localDir + localFileName;
                                                                try
                                                                {
                                                                        Util.writeFile(xmlContents, localFileName);
                                                                }
                                                                catch(Exception ex)
                                                                {
                                                                        if(exceptionOnFileWrite) {
                                                                                throw new CoreException(Util.getErrorMessage(ex));
                                                                        }
                                                                }
                                                        }
                                          }

            // Read the contents of the xml file into memory
                                          SchemaReader sr = new SchemaReader(pContext, pContext.getInput("version"));
                                          // The downloaded text is parsed whether or not the local
                                          // write succeeded.
                                          sr.readData(xmlContents, fileName);

          } catch(Exception ex) {
            // Any error, including the .xsd check and rethrown write errors, stops the loop and
            // aborts the operation.
            throw new CoreException(Util.getErrorMessage(ex));
          }
        }// End for loop
      }// End if no schema files exist in dir
    }// End of synchronized block
    
    // Check if the tablename input had a "_" in it
    String tableName = pContext.getInput("tablename");
    // A name is kept whole when it has no "_" or starts with "_".
    if(tableName == null || Util.isEmpty(tableName) || tableName.indexOf("_") <= 0) {
      // Keep the same tablename
    } else {
      // This indicates that the tablename has a child table in it, so parse out the name of the child table
      if(tableName.lastIndexOf("_") < tableName.length() - 1) {
        // The split is at the first "_". "Customer_addressList" gives child "addressList" and
        // table "Customer". "A_b_c" gives child "b_c". With a trailing "_", as in "Customer_",
        // only the table part is taken.
        childName = tableName.substring(tableName.indexOf("_") + 1, tableName.length());
      }
      // Set the tableName variable to exclude the child table name
      tableName = tableName.substring(0, tableName.indexOf("_"));
    }
        SchemaReader sr = new SchemaReader(pContext, pContext.getInput("version"));
    java.util.Vector parents = new java.util.Vector();
        java.util.Hashtable definedTypes = sr.getDefinedTypes();
    ComplexType tempComplex;
    DefinedType tempType;
    java.util.Hashtable searches = new java.util.Hashtable();
    java.util.Hashtable baseSearches = new java.util.Hashtable();
    java.util.Enumeration keys;
    // Only the key enumeration is taken under SchemaReader's lock.
    synchronized(SchemaReader.definedTypesLock) {
      keys = definedTypes.keys();
    }
    while(keys.hasMoreElements()) {
      tempType = (DefinedType)definedTypes.get((String)keys.nextElement());

      // A named type without a base is looked up by "baseTypePrefix:baseTypeName". A failed lookup aborts the
      // operation.
      if(tempType.baseType == null && !tempType.baseTypeName.equals("")) {
        if(definedTypes.containsKey(tempType.baseTypePrefix + ":" + tempType.baseTypeName)) {
          tempType.baseType = (DefinedType)definedTypes.get(tempType.baseTypePrefix + ":" + tempType.baseTypeName);
        } else {
          // Couldn't get the base type, so raise an exception
          throw new CoreException("Unable to understand the type " + tempType.baseTypeName + " while reading element " + tempType.name);
        }
      }

      // We will only push information for tables that have a base class of Record
      if(tempType.baseType != null && tempType.baseType.name.equals("Record")) {
        if(tempType instanceof ComplexType) {
          // An empty tablename selects every record ComplexType. Otherwise the match is
          // case-insensitive.
          if(Util.isEmpty(tableName) || tableName.equalsIgnoreCase(tempType.name)) {
            // This is a perfect table so put it in the parents vector
            this.insertInAlphabeticalOrder(parents, tempType);
          } 
        }
      } else if(tempType.baseType != null && tempType.baseType.name.startsWith("SearchRecord")) {
        searches.put(tempType.name, tempType);
      } else if(tempType.baseType != null && tempType.baseType.name.startsWith("SearchRowBasic")) {
        // Store the search row so we can get more information later
        baseSearches.put(tempType.name, tempType);
      }
    }

    // Before we actually push information to the caller, we need to loop through each instance of ComplexType (parents, and attributes/elements)
    // and check for child attributes and elements that have defined baseTypes that still need to be resolved
    for(int p=0; p<parents.size(); p++) {
      tempComplex = (ComplexType)parents.elementAt(p);
      // Base links are resolved before pushing, because containsOrIsList and pushChildren follow
      // baseType links.
      setChildBasetypes(tempComplex.attributes);
    }

    // Loop through the parent tables and push column level information
    for(int p=0; p<parents.size(); p++) {
      tempComplex = (ComplexType)parents.elementAt(p);
      // Push the first level of information since this could be on an external list
      if(Util.isEmpty(childName)) {
        // The caller is only interested in the entity itself and not any sublists 
        // so it is okay to push this first level
        pContext.setOutput("tablename", tempComplex.name);
        pContext.setOutput("namespaceuri", tempComplex.namespace);
        pContext.setOutput("schemafile", tempComplex.schemaFile);
        pContext.setOutput("namespaceprefix", tempComplex.prefix);

        this.setTableOutputs(tempComplex, searches, baseSearches, definedTypes);
        pContext.pushItem();
      } else {
        // The caller is only interested in the table and column information 
        // of the child attribute so do not push any information and just resolve the base types of each attribute
        setChildBasetypes(tempComplex.attributes);
      }

      // Push the lists contained in this table
      if(Util.isEmpty(tableName) || !Util.isEmpty(childName)) {
        // Loop through each attribute in this ComplexType to determine if any are parent lists
        for(int i = 0; i < tempComplex.attributes.size(); i++) {
          tempType = (DefinedType)tempComplex.attributes.elementAt(i);
          if(this.containsOrIsList(tempType) && (childName.equalsIgnoreCase(tempType.name) || Util.isEmpty(tableName))) {
            // We found either a sublist or just a list that isn't nested
            pContext.setOutput("tablename", tempComplex.name + "_" + tempType.name);
            pContext.setOutput("namespaceuri", tempComplex.namespace);
            pContext.setOutput("schemafile", tempComplex.schemaFile);
            pContext.setOutput("namespaceprefix", tempComplex.prefix);
            pContext.setOutput("listname", tempType.name);

            // The parent type is passed, so a list item carries the parent's search flags and
            // columns.
            this.setTableOutputs(tempComplex, searches, baseSearches, definedTypes);
            pContext.pushItem();
          }
        }
      }
    }
  }

  // Check if the defined type is a list (maxOccurs set and other than "1")
  private boolean containsOrIsList(DefinedType pTemp) throws RSBException {
    // Follows baseType links, or a ComplexType's single attribute that has a maxOccurs, until it
    // reaches a type whose maxOccurs is other than empty or "1". It returns false when the chain
    // ends first.
    boolean returnVal = false;
    DefinedType tempType = null;
    boolean searchTempTypesLoop = true;

    tempType = pTemp;
    do {
      if(Util.isEmpty(tempType.maxOccurs) || tempType.maxOccurs.equals("1")) {
        if(tempType.baseType != null) {
          tempType = tempType.baseType;
        } else {
          if(tempType instanceof ComplexType) {
            ComplexType tempComplexType = (ComplexType)tempType;
            if(tempComplexType.attributes.size() == 1 && !Util.isEmpty(((DefinedType)tempComplexType.attributes.elementAt(0)).maxOccurs)) {
              tempType = (DefinedType)tempComplexType.attributes.elementAt(0);
            } else {
              searchTempTypesLoop = false;
            }
          } else {
            searchTempTypesLoop = false;
          }
        }
      } else {
        searchTempTypesLoop = false;
        returnVal = true;
      }
    } while(searchTempTypesLoop);

    return returnVal;
  }

  private boolean containsList(DefinedType pType) throws RSBException {
    // Unlike containsOrIsList, the starting type's own maxOccurs is ignored (iterCount 0). Only
    // types reached by following links count, and reaching a maxOccurs of "1" stops with false.
    boolean returnVal = false;
    boolean searchTempTypesLoop = true;
    DefinedType tempType = null;
    int iterCount = 0;

    tempType = pType;

    do {
      if(iterCount > 0 && !Util.isEmpty(tempType.maxOccurs) && !tempType.maxOccurs.equals("1")) {
        searchTempTypesLoop = false;
        returnVal = true;
      } else if(iterCount > 0 && tempType.maxOccurs.equals("1")) {
        searchTempTypesLoop = false;
        returnVal = false;
      } else {
        if(tempType.baseType != null) {
          tempType = tempType.baseType;
          iterCount++;
        } else {
          if(tempType instanceof ComplexType) {
            ComplexType tempComplexType = (ComplexType)tempType;
            // The next line is to deal with lists in the defined types
            if(tempComplexType.attributes.size() == 1 && !Util.isEmpty(((DefinedType)tempComplexType.attributes.elementAt(0)).maxOccurs)) {
              tempType = (DefinedType)tempComplexType.attributes.elementAt(0);
              iterCount++;
            } else {
              searchTempTypesLoop = false;
            }
          } else {
            searchTempTypesLoop = false;
          }
        }
      }
    } while(searchTempTypesLoop);

    return returnVal;
  }


  /**
   * Sets canbasicsearch and canadvancedsearch always. Columns are pushed only when pushtableonly
   * is false.
   */
  private void setTableOutputs(ComplexType pType, java.util.Hashtable pSearches, java.util.Hashtable pBaseSearches, java.util.Hashtable pDefinedTypes) throws RSBException {
    java.util.Hashtable searchBasicFields = new java.util.Hashtable();
    java.util.Hashtable searchRowTypes = new java.util.Hashtable();
    String defaultSearchColumn = "";

    // Determine the search that we are using to determine search capabilities
    String searchTable = "";
    // searchname takes effect only when tablename is also given. Otherwise the table's own
    // name is used.
    if(!Util.isEmpty(context.getInput("tablename")) && !Util.isEmpty(context.getInput("searchname"))) {
      searchTable = context.getInput("searchname");
    }
    if(searchTable.equals("")) {
      searchTable = pType.name;
    }

    // Search types are found by suffix. For searchTable "Transaction", the keys are
    // "TransactionSearchBasic", "TransactionSearchAdvanced" and "TransactionSearchRowBasic".
    boolean canBasicSearch = pSearches.containsKey(searchTable + "SearchBasic");
    context.setOutput("canbasicsearch", "" + canBasicSearch);

    if(pSearches.containsKey(searchTable + "SearchAdvanced")) {
      context.setOutput("canadvancedsearch", "true");
    } else {
      context.setOutput("canadvancedsearch", "false");
    }

    if(!Util.toBoolean(context.getInput("pushtableonly"), false)) {
      if(canBasicSearch) {
        ComplexType searchType = (ComplexType)pSearches.get(searchTable + "SearchBasic");
        for(int i = 0; i < searchType.attributes.size(); i++) {
          DefinedType tempType = (DefinedType)searchType.attributes.elementAt(i);
          // Keys are lower-cased so column lookups in pushChildren ignore case.
          searchBasicFields.put(tempType.name.toLowerCase(), tempType);
        }
        if(pBaseSearches.containsKey(searchTable + "SearchRowBasic")) {
          ComplexType searchRowType = (ComplexType)pBaseSearches.get(searchTable + "SearchRowBasic");
          for(int i = 0; i < searchRowType.attributes.size(); i++) {
            DefinedType tempType2 = (DefinedType)searchRowType.attributes.elementAt(i);
            searchRowTypes.put(tempType2.name.toLowerCase(), tempType2);
          }
        }
      }
      // Push each attribute
            pushChildren(pType.elements, "attribute", "", false, searchBasicFields, searchRowTypes, 
        defaultSearchColumn, "");
      // Now push each element
            pushChildren(pType.attributes, "element", "", false, searchBasicFields, searchRowTypes, 
        defaultSearchColumn, "");
    }
  }

  /**
   * This function recursively loops through a vector of DefinedType instances and 
   * pushes them on to the caller.
   */
  private void pushChildren(java.util.Vector pChildren, String pColumnName, String pPrefix, 
    boolean pOnChildList, java.util.Hashtable pSearchBasicFields, java.util.Hashtable pSearchRowTypes, 
    String pDefaultSearchColumn, String pDefaultSearchCriteriaType) 
    throws RSBException {
      ComplexType tempComplexType;
      SimpleType tempSimpleType;
      DefinedType tempType;
      DefinedType tempType2;
      String searchCriteriaType;
      String searchColumn;
      boolean containsList;
      boolean onParentList = pOnChildList;

          // Loop through the items in the vector
    for(int i=0; i<pChildren.size(); i++) {
      // Output the column name and type
      searchCriteriaType = "";
      searchColumn = "";
      pOnChildList = onParentList;
      tempType = (DefinedType)pChildren.elementAt(i);
      // The column name joins the prefix and name. Prefix "a." with name "b" gives
      // "a.b".
      context.setOutput(pColumnName + "#", pPrefix + tempType.name);
      // Written as "typePrefix:typeName", or just typeName when typePrefix is empty.
      context.setOutput(pColumnName + "type#", (tempType.typePrefix.equals("") ? "" : tempType.typePrefix + ":") + tempType.typeName);
      context.setOutput(pColumnName + "minoccurs#", tempType.minOccurs);
      context.setOutput(pColumnName + "maxoccurs#", tempType.maxOccurs);
      if(pSearchBasicFields.containsKey((pPrefix + tempType.name).toLowerCase())) {
        searchCriteriaType = ((DefinedType)pSearchBasicFields.get((tempType.name).toLowerCase())).typeName;
        context.setOutput(pColumnName + "criteriatype#", searchCriteriaType);
      } else {
        // With no match, the criteria type passed in from the parent is used, so nested columns
        // inherit it.
        context.setOutput(pColumnName + "criteriatype#", pDefaultSearchCriteriaType);
      }
      if(pSearchRowTypes.containsKey((pPrefix + tempType.name).toLowerCase())) {
        searchColumn = ((DefinedType)pSearchRowTypes.get((tempType.name).toLowerCase())).name;
        context.setOutput(pColumnName + "searchcolumn#", searchColumn);
      } else {
        context.setOutput(pColumnName + "searchcolumn#", pDefaultSearchColumn);
      }
      // A column is marked on-list when its maxOccurs is other than empty or "1". The exception is
      // when it is the requested child list or lies directly under it (prefix ending "child,").
      if((!Util.isEmpty(tempType.maxOccurs) && !tempType.maxOccurs.equals("1")) && 
        (Util.isEmpty(childName) || (!childName.equalsIgnoreCase(tempType.name) && 
        !pPrefix.endsWith(childName + ",")))) {
        pOnChildList = true;
      }

      context.setOutput(pColumnName + "onlist#", "" + pOnChildList);
      // Try getting the possible values from the SimpleType
      StringBuilder valuesString = new StringBuilder();
      String tempValue;
      if(tempType instanceof SimpleType) {
        tempSimpleType = (SimpleType)tempType;
        for(int simpleValuesIndex = 0; simpleValuesIndex < tempSimpleType.enumerationValues.size(); simpleValuesIndex++) {
          tempValue = (String)tempSimpleType.enumerationValues.elementAt(simpleValuesIndex);
          if(valuesString.length() == 0) {
            valuesString.append(tempValue);
          } else {
            valuesString.append(", " + tempValue);
          }
        }
      }

      if(tempType.baseType != null) {
        if(tempType.baseType instanceof SimpleType) {
          tempSimpleType = (SimpleType)tempType.baseType;
          for(int simpleValuesIndex = 0; simpleValuesIndex < tempSimpleType.enumerationValues.size(); simpleValuesIndex++) {
            tempValue = (String)tempSimpleType.enumerationValues.elementAt(simpleValuesIndex);
            if(valuesString.length() == 0) {
              valuesString.append(tempValue);
            } else {
              valuesString.append(", " + tempValue);
            }
          }
        }
      }

      context.setOutput(pColumnName + "values#", valuesString.toString());

      containsList = this.containsList(tempType);
      context.setOutput(pColumnName + "containslist#", "" + containsList);

      // Figure out if there are any parent items to go with this field
      boolean searchTempTypesLoop = true;
      tempType2 = tempType;
      boolean onChild = pOnChildList;
      // Walks the chain of complex base types. Elements are pushed under "name." and attributes
      // under "name,". A base whose maxOccurs is other than "1" marks all its descendants on-list.
      do {
        // see if we need to get the base type
        if(tempType2.baseType != null && tempType2.baseType instanceof ComplexType) {
          tempComplexType = (ComplexType)tempType2.baseType;
          // mark the children as on a list if the base type is a list
          if(!Util.isEmpty(tempComplexType.maxOccurs) && !tempComplexType.maxOccurs.equals("1")) {
            onChild = true;
          }
                                        // Push the base type's elements
                                        this.pushChildren(tempComplexType.elements, pColumnName, 
                                                pPrefix + tempType.name + ".", onChild, pSearchBasicFields, 
                                                pSearchRowTypes, searchColumn, searchCriteriaType);
                                        // Now push the base type's attributes
                                        this.pushChildren(tempComplexType.attributes, pColumnName, 
                                                pPrefix + tempType.name + ",", onChild, pSearchBasicFields, 
                                                pSearchRowTypes, searchColumn, searchCriteriaType);

          tempType2 = tempComplexType;
        } else {
          searchTempTypesLoop = false;
        }
      } while(searchTempTypesLoop);

      // Also check the attributes of this complex type
      if(tempType instanceof ComplexType) {
        // A ComplexType column's own members are pushed too, keeping the incoming on-list flag
        // rather than onChild.
        tempComplexType = (ComplexType)tempType;
        this.pushChildren(tempComplexType.elements, pColumnName, 
                                pPrefix + tempComplexType.name + ".", pOnChildList, 
                                pSearchBasicFields, pSearchRowTypes, searchColumn, searchCriteriaType);
        this.pushChildren(tempComplexType.attributes, pColumnName,
                                pPrefix + tempComplexType.name + ",", pOnChildList, 
                                pSearchBasicFields, pSearchRowTypes, searchColumn, searchCriteriaType);
      }
    }
  }


  /**
   * Fills in missing baseType links recursively, through complex base types and complex members.
   * It ends only if the types reached through these links form no cycle.
   */
  private void setChildBasetypes(java.util.Vector pAttributes) throws RSBException {
    boolean searchTempTypesLoop;
          ComplexType tempComplexType;
          DefinedType tempType;
          // Now loop through each attribute/element and attempt to resolve any defined types that are not yet resolved
    for(int i = 0; i < pAttributes.size(); i++) {
      tempType = (DefinedType)pAttributes.elementAt(i);

      // Uses the same "baseTypePrefix:baseTypeName" key as exec. A name that cannot be found is left unresolved
      // here instead of raising.
      if(tempType.baseType == null && 
        !Util.isEmpty(tempType.baseTypeName) && 
        (new SchemaReader(context, 
          context.getInput("version")).getDefinedTypes()).containsKey(
          tempType.baseTypePrefix + ":" + tempType.baseTypeName)) {
        // We should lookup the defined type
        tempType.baseType = 
          (DefinedType)((new SchemaReader(context, 
          context.getInput("version")).getDefinedTypes()).get(
          tempType.baseTypePrefix + ":" + tempType.baseTypeName));
      }

                        // Resolve the children of any complex base types
                        searchTempTypesLoop = true;
                        DefinedType tempType2 = tempType;
      do {
        // see if we need to get the base type
                                if(tempType2.baseType != null && tempType2.baseType instanceof ComplexType) {
                                        tempComplexType = (ComplexType)tempType2.baseType;

          this.setChildBasetypes(tempComplexType.elements);
          this.setChildBasetypes(tempComplexType.attributes);

          tempType2 = tempComplexType;
        } else {
          searchTempTypesLoop = false;
        }
      } while(searchTempTypesLoop);

      // Also check the attributes of this complex type
      if(tempType instanceof ComplexType) {
        tempComplexType = (ComplexType)tempType;

        this.setChildBasetypes(tempComplexType.elements);
        this.setChildBasetypes(tempComplexType.attributes);
      }
    }
  }


        /**
         * Keeps the vector ordered by lower-cased name. An equal name goes after the existing
         * ones, and inserting "b" into [a, C] gives [a, b, C].
         */
        private void insertInAlphabeticalOrder(Vector pVector, DefinedType pType) {
      boolean addTable = false;

      for(int i=0; i<pVector.size(); i++) {
        DefinedType dt = (DefinedType)pVector.elementAt(i);
        if(pType.name.toLowerCase().compareTo(dt.name.toLowerCase()) < 0) {
                                        addTable = true;
                                        pVector.insertElementAt(pType, i);
                                        break;
                                }
                        }

      if(!addTable) {
        pVector.add(pType);
      }
	}
}
