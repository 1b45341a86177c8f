/*
 * Parses XML Schema documents with an event-driven parser and records, per schema version, the
 * namespace prefixes, the schema file each prefix is tied to, and the simple and complex types
 * each file defines. readData drives the parser, and fireStartElement tracks the element path and
 * a small state value. It hands import elements to importNamespace, which loads each imported file
 * from a local cache directory or over HTTP and parses it with a nested reader. It also builds
 * type objects whose children and base types are linked by "prefix:name" keys. All readers of one
 * version share the three tables held in static maps, so types found by nested readers appear in
 * the table returned by getDefinedTypes. Failures inside callbacks are stored and rethrown by
 * readData once parsing ends.
 */
package belvomex.netsuiteops;

import CyleLia.XmlParser;
import CyleLia.CoreUtils;
import CyleLia.CoreException;
import CyleLia.XmlParserListener;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import belvomex.netsuite.RSBContext;
import belvomex.netsuite.RSBException;

public class SchemaReader extends Core implements XmlParserListener {

    /**
     * Static per-version maps: each value is the table that every reader of that version points
     * its instance field at, so namespaces, schema files and types accumulate across readers for
     * the life of the process.
     */
    private static Hashtable namespacesByVersion = new Hashtable();
    private static String namespaceLock = "";
    /**
     * Maps namespace prefix to namespace URI; the first URI recorded for a prefix is kept.
     */
    private Hashtable /*String,String*/ namespaces = new Hashtable();

    private static Hashtable schemaFilesByVersion = new Hashtable();
    private static String schemaFileLock = "";
    /**
     * Maps namespace prefix to the normalised schema file name from getSchemaFileName;
     * getPrefixForSchema reads it backwards to find a file's prefix.
     */
    private Hashtable /*String,String*/ schemaFiles = new Hashtable();

    private static Hashtable definedTypesByVersion = new Hashtable();
    public static String definedTypesLock = "";
    /**
     * Maps "prefix:name" keys to SimpleType or ComplexType objects, where the prefix is the one
     * getPrefixForSchema gives for the defining file; the first registration of a key wins.
     */
    private Hashtable definedTypes = new Hashtable();

    /**
     * Holds the schemaVersion and normalised name of each file read, so a given file name is parsed
     * once per process for each version.
     */
    private static Vector readSchemaFiles = new Vector();
    private static String readSchemaFilesLock = "";

    private static final String SCHEMA_ELEMENT_PATH = "/schema";
    /**
     * Values for state, with -1 meaning no handled top-level element is open; the checks state <=
     * 0 and state >= 0 in the callbacks depend on import being 0 and both type states being
     * positive.
     */
    private static final int STATE_IMPORT = 0;
    private static final int STATE_COMPLEX_TYPE = 1;
    private static final int STATE_SIMPLE_TYPE = 2;

    XmlParser xmlReader = new XmlParser();
    /**
     * Slash-joined local names of the open elements, such as "/schema/complexType/sequence"; a
     * segment is pushed in fireStartElement and popped in fireEndElement.
     */
    private StringBuilder elementPath = new StringBuilder();

    /**
     * First failure raised while handling a callback; once set, the start and end callbacks return
     * at once and readData throws it after parse returns.
     */
    private Exception parseException = null;

    /**
     * Location given to readData; getSchemaFileName turns it into the file key used for prefix
     * lookup and for each type's schemaFile.
     */
    private String currentSchemaLocation = "";
    /**
     * Name of the top-level type whose children are being read; it is empty when no type is open
     * or when the open type was already registered, which makes its children be skipped.
     */
    private String currentTypeName = "";

    /**
     * Used when the constructor gets an empty version; it selects the shared tables and starts
     * every read-file key.
     */
    private String schemaVersion = "2013_1";
    private boolean useSandbox = false;

    /**
     * When false, failures creating the cache directory, listing it or writing a downloaded file
     * are ignored.
     */
    private boolean throwOnFileWriteError = true;

    private int state = -1;

    public SchemaReader(RSBContext pContext, String pVersion) throws RSBException {
        this.context = pContext;

        String lUseSandbox = this.context.getInput("usesandbox");
        // usesandbox defaults to false and selects both the sandbox service host in
        // getSchemaFileName and the sandbox cache folder.
        this.useSandbox = CoreUtils.toBoolean(lUseSandbox, false);
        if (!CoreUtils.isNullOrEmpty(pContext.getInput("exceptiononfilewrite"))) {
            this.throwOnFileWriteError = CoreUtils.toBoolean(pContext.getInput("exceptiononfilewrite"), true);
        }

        if (!CoreUtils.isNullOrEmpty(pVersion)) {
            this.schemaVersion = pVersion;
        }

        // Must run after schemaVersion is final, because it binds the instance tables to that
        // version.
        this.initializeHashtables();
    }

    public void readData(String pXml, String pSchemaLocation) throws RSBException {
        // The file is marked read before parsing starts, so a later call for the same version and
        // file returns at once, even if this parse fails.
        if (this.hasReadFile(pSchemaLocation)) {
            return;
        }

        this.currentSchemaLocation = pSchemaLocation;

        // Events only, with no validation and no DOM, since all results are built inside the
        // callbacks.
        this.xmlReader.setListener(this);
        this.xmlReader.setValidate(false);
        this.xmlReader.setBuildDom(false);
        this.xmlReader.parse(pXml);

        // A stored RSBException keeps its own code; any other stored exception is wrapped with
        // code "500".
        if (this.parseException != null) {
            if (this.parseException instanceof RSBException) {
                throw (RSBException)this.parseException;
            }

            throw new RSBException("500",CoreUtils.getMessage(this.parseException));
        }

    }

    private boolean hasReadFile(String pSchemaLocation) {
        synchronized (readSchemaFilesLock) {
            String lSchemaFileName = this.schemaVersion + " " + this.getSchemaFileName(pSchemaLocation);
            if (readSchemaFiles.contains(lSchemaFileName)) {
                return true;
            }
            readSchemaFiles.add(lSchemaFileName);
        }
        return false;
    }

    private void initializeHashtables() {
        synchronized (namespaceLock) {
            // The first reader of a version creates its table and later readers reuse it, so every
            // reader of one version writes into the same three tables.
            if (!namespacesByVersion.containsKey(this.schemaVersion)) {
                namespacesByVersion.put(this.schemaVersion, new Hashtable());
            }
            this.namespaces = (Hashtable)namespacesByVersion.get(this.schemaVersion);
        }

        synchronized (schemaFileLock) {
            if (!schemaFilesByVersion.containsKey(this.schemaVersion)) {
                schemaFilesByVersion.put(this.schemaVersion, new Hashtable());
            }
            this.schemaFiles = (Hashtable)schemaFilesByVersion.get(this.schemaVersion);
        }

        synchronized (definedTypesLock) {
            if (!definedTypesByVersion.containsKey(this.schemaVersion)) {
                definedTypesByVersion.put(this.schemaVersion, new Hashtable());
            }
            this.definedTypes = (Hashtable)definedTypesByVersion.get(this.schemaVersion);
        }
    }


    public void fireComment(String pComment) {
    }

    public void fireEndPrefixMapping(String pPrefix) {
    }

    @Override
    public void fireError(int pErrorCode, String pErrorMsg) {
    }

    public void fireEvalEntity(String pEntity, String[] pArgs) {
    }

    public void fireIgnorableWhitespace(String pWhitespace) {
    }

    public void fireMeta(String pMetaData) {
    }

    public void firePI(String pData) {
    }

    public void fireSpecialSection(String pTag, String pData) {
    }

    public void fireStartPrefixMapping(String pPrefix, String pUri) {
    }

    public void fireStartElement(String pUri,
            String pLocalName,
            String pQName,
            boolean pSimpleElement) {

        if (this.parseException != null) {
            return;
        }

        // Prefixes are dropped, so "xsd:complexType" inside "xsd:schema" gives
        // "/schema/complexType" whatever prefix the document uses.
        this.elementPath.append("/" + this.removePrefix(pQName));

        // The root element carries the xmlns declarations and targetNamespace, so they are
        // recorded here before any child element is handled.
        if (this.elementPath.toString().equals(SchemaReader.SCHEMA_ELEMENT_PATH)) {
            this.appendNamespaces();
        }

        // Only -1 or the import state can be replaced here. A type state stays until
        // fireEndElement closes the type. Detection ignores case, but the path checks below are
        // case-sensitive.
        if (this.state <= 0) {
            if (this.elementPath.toString().toLowerCase().equals(SchemaReader.SCHEMA_ELEMENT_PATH.toLowerCase() + "/import")) {
                this.state = SchemaReader.STATE_IMPORT;
            } else if (this.elementPath.toString().toLowerCase().equals(SchemaReader.SCHEMA_ELEMENT_PATH.toLowerCase() + "/complextype")) {
                this.state = SchemaReader.STATE_COMPLEX_TYPE;
            } else if (this.elementPath.toString().toLowerCase().equals(SchemaReader.SCHEMA_ELEMENT_PATH.toLowerCase() + "/simpletype")) {
                this.state = SchemaReader.STATE_SIMPLE_TYPE;
            }
        }

        if (this.state >= 0) {
            if (this.state == SchemaReader.STATE_IMPORT) {
                // Elements nested inside an import also arrive in this state until the import
                // closes, so the local name is checked again.
                if (this.removePrefix(pQName).equals("import")) {
                    this.importNamespace();
                }
            } else if (this.state == SchemaReader.STATE_SIMPLE_TYPE) {
                if (this.elementPath.toString().equals("/schema/simpleType")) {
                    // A type already registered under this prefix and name is skipped and
                    // currentTypeName stays empty, so its restriction and enumeration children are
                    // not added a second time.
                    if (!this.definedTypes.containsKey(this.getPrefixForSchema(this.currentSchemaLocation) + ":" + this.getAttr("name"))) {
                        this.currentTypeName = this.getAttr("name");
                        SimpleType lLatestType = new SimpleType();
                        lLatestType.name = this.currentTypeName;
                        lLatestType.prefix = this.getPrefixForSchema(this.currentSchemaLocation);
                        // The namespace is looked up by the file's prefix and is null unless a URI
                        // was recorded for that prefix.
                        lLatestType.namespace = (String)namespaces.get(lLatestType.prefix);
                        lLatestType.schemaFile = this.getSchemaFileName(this.currentSchemaLocation);
                        this.appendDefinedTypes(this.currentTypeName, lLatestType);
                    }
                } else {
                    if (!CoreUtils.isNullOrEmpty(this.currentTypeName)) {
                        SimpleType lLatestType = (SimpleType)this.definedTypes.get(this.getPrefixForSchema(this.currentSchemaLocation) + ":" + this.currentTypeName);
                        // A base such as "xsd:string" is split into typePrefix "xsd" and typeName
                        // "string"; without a colon the whole value is the name and the prefix is
                        // empty.
                        if (this.elementPath.toString().equals("/schema/simpleType/restriction")) {
                            String lType = this.getAttr("base");
                            String lPrefix = "";
                            if (lType.indexOf(":") > 0) {
                                lPrefix = lType.substring(0,lType.indexOf(":"));
                                lType = lType.substring(lType.indexOf(":") + 1);
                            }
                            lLatestType.typePrefix = lPrefix;
                            lLatestType.typeName = lType;
                        } else if (this.elementPath.toString().equals("/schema/simpleType/restriction/enumeration")) {
                            // A value repeated in the schema is recorded once.
                            this.appendEnumerationValue(lLatestType,this.getAttr("value"));
                        }
                    }
                }
            } else if (this.state == SchemaReader.STATE_COMPLEX_TYPE) {
                if (this.elementPath.toString().equals("/schema/complexType")) {
                    if (!this.definedTypes.containsKey(this.getPrefixForSchema(this.currentSchemaLocation) + ":" + this.getAttr("name"))) {
                        this.currentTypeName = this.getAttr("name");
                        ComplexType lLatestType = new ComplexType();
                        lLatestType.name = this.currentTypeName;
                        lLatestType.prefix = this.getPrefixForSchema(this.currentSchemaLocation);
                        lLatestType.namespace = (String)namespaces.get(lLatestType.prefix);
                        lLatestType.schemaFile = this.getSchemaFileName(this.currentSchemaLocation);
                        this.appendDefinedTypes(this.currentTypeName, lLatestType);
                    }
                } else {
                    if (!CoreUtils.isNullOrEmpty(this.currentTypeName)) {
                        // The open type is fetched again by its key, because only its name is kept
                        // between callbacks.
                        ComplexType lLatestType = (ComplexType)this.definedTypes.get(this.getPrefixForSchema(this.currentSchemaLocation) + ":" + this.currentTypeName);

                        if (this.elementPath.toString().equals("/schema/complexType/sequence/element")
                                || this.elementPath.toString().equals("/schema/complexType/complexContent/extension/sequence/element")
                                || this.elementPath.toString().equals("/schema/complexType/attribute")
                                || this.elementPath.toString().equals("/schema/complexType/complexContent/extension/attribute")) {
                            String lElementName = "";
                            String lType = "";
                            String lPrefix = "";
                            String lMinOccurs = "";
                            String lMaxOccurs = "";
                            // All attributes are read in one pass; any that is absent leaves its
                            // variable as an empty string.
                            for (int i = 0; i < this.xmlReader.getAttributeCount(); i++) {
                                if (this.xmlReader.getAttributeName(i).equals("name")) {
                                    lElementName = this.xmlReader.getAttributeValue(i);
                                } else if (this.xmlReader.getAttributeName(i).equals("type")) {
                                    lType = this.xmlReader.getAttributeValue(i);
                                    // The split needs text before the colon: "tns:Record" gives
                                    // prefix "tns" and type "Record", while ":Record" is kept
                                    // whole.
                                    if (lType.indexOf(":") > 0) {
                                        lPrefix = lType.substring(0,lType.indexOf(":"));
                                        lType = lType.substring(lType.indexOf(":") + 1);
                                    }
                                } else if (this.xmlReader.getAttributeName(i).equals("minOccurs")) {
                                    lMinOccurs = this.xmlReader.getAttributeValue(i);
                                } else if (this.xmlReader.getAttributeName(i).equals("maxOccurs")) {
                                    lMaxOccurs = this.xmlReader.getAttributeValue(i);
                                }
                            }
                            DefinedType lLatestElement = new DefinedType();
                            lLatestElement.name = lElementName;
                            lLatestElement.typeName = lType;
                            lLatestElement.minOccurs = lMinOccurs;
                            lLatestElement.maxOccurs = lMaxOccurs;
                            lLatestElement.typePrefix = lPrefix;
                            lLatestElement.prefix = this.getPrefixForSchema(this.currentSchemaLocation);
                            // Looked up by the parent type's prefix, which is the same file prefix
                            // assigned just above.
                            lLatestElement.namespace = (String)namespaces.get(lLatestType.prefix);
                            lLatestElement.schemaFile = this.getSchemaFileName(this.currentSchemaLocation);

                            // Children typed in the "xsd" prefix are treated as built-ins and get
                            // no base type name, prefix or link.
                            if (!lPrefix.equals("xsd")) {
                                lLatestElement.baseTypeName = lType;
                                lLatestElement.baseTypePrefix = lPrefix;
                                // Only types registered before this point are linked, so a type
                                // defined later in this file or in a file read later leaves
                                // baseType unset while baseTypeName and baseTypePrefix still name
                                // it.
                                if (this.definedTypes.containsKey(lPrefix + ":" + lType)) {
                                    lLatestElement.baseType = (DefinedType)this.definedTypes.get(lPrefix + ":" + lType);
                                }
                            }
                            // removePrefix gives "element" or "attribute" here, which selects the
                            // child list inside appendChild.
                            this.appendChild(lLatestType,this.removePrefix(pQName),lLatestElement);
                        } else if (this.elementPath.toString().equals("/schema/complexType/complexContent/extension")) {
                            // The extension's base is linked the same way as child types, and only
                            // if it is already registered under its key.
                            String lBaseType = this.getAttr("base");
                            String lPrefix = "";
                            if (lBaseType.indexOf(":") > 0) {
                                lPrefix = lBaseType.substring(0,lBaseType.indexOf(":"));
                                lBaseType = lBaseType.substring(lBaseType.indexOf(":") + 1);
                            } else {
                                lPrefix = this.getSchemaFileName(this.currentSchemaLocation);
                            }
                            lLatestType.baseTypePrefix = lPrefix;
                            lLatestType.baseTypeName = lBaseType;
                            if (this.definedTypes.containsKey(lPrefix + ":" + lBaseType)) {
                                lLatestType.baseType = (DefinedType)this.definedTypes.get(lPrefix + ":" + lBaseType);
                            }
                        }
                    }
                }
            }
        }
    }

    private void appendEnumerationValue(SimpleType pCurrentType, String pValue) {
        // Locked because the type object sits in the table shared by every reader of this version.
        synchronized (definedTypesLock) {
            if (!pCurrentType.enumerationValues.contains(pValue)) {
                pCurrentType.enumerationValues.add(pValue);
            }
        }
    }

    /**
     * pType is the local name, "element" or "attribute". Children are deduplicated on the value copied from
     * their name attribute, and the first one is kept.
     */
    private void appendChild(ComplexType pParent, String pType, DefinedType pChild) {
        Vector lChildren = null;
        // Any other local name leaves lChildren null, and the child is dropped.
        if (pType.equals("element")) {
            lChildren = pParent.attributes;
        } else if (pType.equals("attribute")) {
            lChildren = pParent.elements;
        }

        if (lChildren != null) {
            boolean lAddElement = true;
            // The duplicate scan and the add run under one lock, so two readers cannot both add
            // the same name.
            synchronized (definedTypesLock) {
                for (int i = 0; i < lChildren.size(); i++) {
                    if (((DefinedType)lChildren.elementAt(i)).name.equals(pChild.name)) {
                        lAddElement = false;
                        break;
                    }
                }
                if (lAddElement) {
                    lChildren.add(pChild);
                }
            }
        }
    }

    public void fireEndElement(String pUri,
            String pLocalName,
            String pQName,
            boolean pSimpleElement) {
        if (this.parseException != null) {
            return;
        }

        // Removes the last path segment: "/schema/complexType/sequence" becomes
        // "/schema/complexType", which still starts with "/schema/", so the state is kept.
        this.elementPath.delete(this.elementPath.toString().lastIndexOf("/"), this.elementPath.length());

        if (this.state >= 0) {
            // Resets when a top-level element such as a type closes, and when the root closes.
            if (!this.elementPath.toString().toLowerCase().startsWith(SchemaReader.SCHEMA_ELEMENT_PATH.toLowerCase() + "/")) {
                this.state = -1;
                this.currentTypeName = "";
            }
        }
    }

    public void fireCharacters(byte[] pData) {
    }

    private String removePrefix(String pName) {
        // "xsd:element" gives "element"; a name without a colon is returned unchanged.
        if (pName.indexOf(":") != -1) {
            return pName.substring(pName.indexOf(":") + 1);
        } else {
            return pName;
        }
    }



    private void appendNamespaces() {
        String lTargetNamespace = "";
        // targetNamespace is captured separately; every attribute with the "xmlns" prefix is
        // recorded through appendNamespace, so a prefix already mapped by an earlier file keeps
        // its old URI.
        for (int i = 0; i < this.xmlReader.getAttributeCount(); i++) {
            if (this.xmlReader.getAttributeName(i).equals("targetNamespace")) {
                lTargetNamespace = this.xmlReader.getAttributeValue(i);
            } else if (this.xmlReader.getAttributePrefix(i).equals("xmlns")) {
                this.appendNamespace(this.xmlReader.getAttributeName(i), this.xmlReader.getAttributeValue(i));
            }
        }

        // Every prefix bound to the target namespace and not yet tied to a file is tied to the
        // file being read, so types defined here get that prefix from getPrefixForSchema.
        if (this.namespaces.containsValue(lTargetNamespace) && !this.schemaFiles.containsKey(lTargetNamespace)) {
            Enumeration lKeys = null;
            synchronized (namespaceLock) {
                lKeys = this.namespaces.keys();
            }
            while (lKeys.hasMoreElements()) {
                String lCurrentKey = (String)lKeys.nextElement();
                if (((String)namespaces.get(lCurrentKey)).equals(lTargetNamespace) && !this.schemaFiles.containsKey(lCurrentKey)) {
                    this.appendSchema(lCurrentKey,this.getSchemaFileName(this.currentSchemaLocation));
                }
            }
        }
    }

    private void appendNamespace(String pPrefix, String pNamespace) {
        synchronized (namespaceLock) {
            // The first mapping for a prefix wins; later files declaring the same prefix do not
            // change it.
            if (!this.namespaces.containsKey(pPrefix)) {
                this.namespaces.put(pPrefix, pNamespace);
            }
        }
    }

    private void appendSchema(String pPrefix, String pLocation) {
        synchronized (schemaFileLock) {
            // The first file tied to a prefix wins.
            if (!this.schemaFiles.containsKey(pPrefix)) {
                this.schemaFiles.put(pPrefix, pLocation);
            }
        }
    }

    /**
     * Handles one import element. Known files are skipped. Other files come from the local cache
     * or over HTTP and are parsed by a nested reader. Any exception is stored for readData rather
     * than thrown from the parser callback.
     */
    private void importNamespace() {
        String lSchemaLocation = "";
        String lNamespace = "";

        // Either attribute may be absent and then stays empty.
        for (int i = 0; i < this.xmlReader.getAttributeCount(); i++) {
            String lCurrentAttr = this.xmlReader.getAttributeName(i);
            if (lCurrentAttr.equals("schemaLocation")) {
                lSchemaLocation = this.xmlReader.getAttributeValue(i);
            } else if (lCurrentAttr.equals("namespace")) {
                lNamespace = this.xmlReader.getAttributeValue(i);
            }
        }

        try {
            String lSchemaFile = this.getSchemaFileName(lSchemaLocation);
            if (!this.schemaFiles.containsValue(lSchemaFile)) {
                // An import naming the file currently being read only ties that namespace's
                // prefixes to it; nothing is loaded.
                if (this.currentSchemaLocation.equals(lSchemaLocation)) {
                    if (this.namespaces.containsValue(lNamespace)) {
                        Enumeration lKeys = null;
                        synchronized (namespaceLock) {
                            lKeys = this.namespaces.keys();
                        }
                        while (lKeys.hasMoreElements()) {
                            String lCurrentKey = (String)lKeys.nextElement();
                            if (((String)namespaces.get(lCurrentKey)).equals(lNamespace)) {
                                this.appendSchema(lCurrentKey,lSchemaFile);
                            }
                        }
                    }
                } else {
                    if (this.namespaces.containsValue(lNamespace)) {
                        Enumeration lKeys = null;
                        synchronized (namespaceLock) {
                            lKeys = this.namespaces.keys();
                        }
                        while (lKeys.hasMoreElements()) {
                            String lCurrentKey = (String)lKeys.nextElement();
                            // The imported namespace's prefixes are tied to the imported file
                            // before it is parsed, so the nested reader finds a prefix for every
                            // type it registers.
                            if (((String)namespaces.get(lCurrentKey)).equals(lNamespace) && !this.schemaFiles.containsKey(lCurrentKey)) {
                                this.appendSchema(lCurrentKey,lSchemaFile);
                            }
                        }
                    }

                    String[] lXsdFiles = new String[0];
                    // The cache directory is input "schemafilelocation" plus "sandbox_" or
                    // "production_" and the "version" input, with backslash separators: "cache"
                    // with version "2013_1" in production gives "cache\production_2013_1\".
                    String lXsdFileLocation = this.context.getInput("schemafilelocation");

                    if (!CoreUtils.isNullOrEmpty(lXsdFileLocation)) {
                        if (!lXsdFileLocation.endsWith("\\")) {
                            lXsdFileLocation = lXsdFileLocation + "\\";
                        }
                        if(this.useSandbox) {
                            lXsdFileLocation = lXsdFileLocation + "sandbox_" + this.context.getInput("version") + "\\";
                        } else {
                            lXsdFileLocation = lXsdFileLocation + "production_" + this.context.getInput("version") + "\\";
                        }

                        // Failures here and in the listing below become a CoreException only when
                        // throwOnFileWriteError is true; otherwise the lookup continues and an
                        // empty result leads to a download.
                        if (!CoreUtils.directoryExists(lXsdFileLocation)) {
                            try {
                                CoreUtils.createDirectory(CoreUtils.getFullPath(lXsdFileLocation));
                            } catch (Exception e) {
                                if (this.throwOnFileWriteError) {
                                    throw new CoreException(CoreUtils.getMessage(e));
                                }
                            }
                        }

                        if (!CoreUtils.isNullOrEmpty(lXsdFileLocation)) {
                            try {
                                lXsdFiles = CoreUtils.findFiles(lXsdFileLocation, lSchemaFile);
                            } catch (Exception e) {
                                if (this.throwOnFileWriteError) {
                                    throw new CoreException(CoreUtils.getMessage(e));
                                }
                            }
                        }
                    }

                    // With no cached copy, the schema is fetched without authentication and parsed
                    // by a nested reader that shares this version's tables, and only then written
                    // to the cache, so a failed nested parse skips the write.
                    if (lXsdFiles.length == 0) {
                        setupHttp();
                        httpClient.setAuthScheme("NONE");
                        String lFileContent = httpClient.get(lSchemaLocation);
                        SchemaReader lSchemaReader = new SchemaReader(context, this.schemaVersion); // handles nested imports
                        lSchemaReader.readData(lFileContent, lSchemaLocation);
                        String lFile = lXsdFileLocation + lSchemaFile;
                        try {
                            CoreUtils.writeFile(lFileContent, lFile);
                        } catch (Exception e) {
                            if (this.throwOnFileWriteError) {
                                throw new CoreException(CoreUtils.getMessage(e));
                            }
                        }
                    } else {
                        // The cached copy is read from its full path; getSchemaFileName reduces an
                        // existing file's path to its bare name, the same name it was saved under,
                        // so the nested reader's read-file key matches that of the download.
                        String lFile = CoreUtils.getFullPath(lXsdFileLocation);
                        if (!lFile.endsWith("\\")) {
                            lFile = lFile + "\\";
                        }
                        lFile += lSchemaFile;
                        String lFileContent = CoreUtils.readFile(lFile);
                        SchemaReader lSchemaReader = new SchemaReader(context, this.schemaVersion); // handles nested imports
                        lSchemaReader.readData(lFileContent, lFile);
                    }
                }
            }
        } catch (Exception e) {
            // CoreException from the file-write branches also lands here and is wrapped by
            // readData.
            this.parseException = e;
        }
    }

    private String getPrefixForSchema(String pLocation) {
        String lPrefix = "";

        String lSchemaFile = this.getSchemaFileName(pLocation);
        // Reverse lookup: the first prefix, in the table's enumeration order, whose file equals
        // this one, or an empty string when none is tied, in which case types are keyed ":name".
        if (this.schemaFiles.containsValue(lSchemaFile)) {
            Enumeration lKeys = null;
            synchronized (schemaFileLock) {
                lKeys = this.schemaFiles.keys();
            }

            while (lKeys.hasMoreElements()) {
                String lCurrentKey = (String)lKeys.nextElement();
                if (((String)this.schemaFiles.get(lCurrentKey)).equals(lSchemaFile)) {
                    lPrefix = lCurrentKey;
                    break;
                }
            }
        }

        return lPrefix;
    }

    /**
     * Maps a location to a cache file name. "a/b.xsd" becomes "a_b.xsd" and a local file such as
     * "C:\d\x.xsd" or "/d/x.xsd" becomes "x.xsd".
     */
    private String getSchemaFileName(String pLocation) {
        // isFile consults the file system, so a location counts as local only when that file
        // exists.
        String lS = new java.io.File(pLocation).isFile() ? new java.io.File(pLocation).getName() : pLocation;
        if (lS.indexOf("https://" + this.getServiceUrl("webservices", this.useSandbox) + "/xsd/") == 0) {
            lS = lS.substring(("http://" + this.getServiceUrl("webservices", this.useSandbox)).length() + 6);
        }
        if (lS.indexOf("/") > 0) {
            lS = lS.replace("/", "_");
        }
        if (lS.indexOf("\\") > 0) {
            lS = lS.substring(lS.lastIndexOf("\\") + 1);
        }
        return lS;
    }

    private String getAttr(String pAttrName) {
        // Returns the first attribute of the current element with this exact name, or an empty
        // string, so a type without a name attribute is keyed "prefix:".
        String lOut = "";
        for (int i = 0; i < this.xmlReader.getAttributeCount(); i++) {
            if (this.xmlReader.getAttributeName(i).equals(pAttrName)) {
                lOut = this.xmlReader.getAttributeValue(i);
                break;
            }
        }
        return lOut;
    }

    public void appendDefinedTypes(String pTypeName, DefinedType pType) {
        synchronized (definedTypesLock) {
            // Check and insert run under one lock, and the key uses the type's own prefix field,
            // the same key fireStartElement tests before creating a type.
            if (!this.definedTypes.containsKey(pType.prefix + ":" + pTypeName)) {
                this.definedTypes.put(pType.prefix + ":" + pTypeName, pType);
            }
        }
    }

    public Hashtable getDefinedTypes() {
        // Returns the table shared by all readers of this version, not a copy, so it also holds
        // types found by nested readers and other instances.
        return this.definedTypes;
    }
}
