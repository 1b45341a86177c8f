package belvomex.netsuiteops;

import CyleLia.ServiceException;
import CyleLia.StringUtil;
import CyleLia.XmlNode;
import CyleLia.XmlParser;
import CyleLia.XmlParserListener;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import belvomex.netsuite.RSBContext;
import belvomex.netsuite.RSBException;

/**
 * A class that reads and parses a SuiteTalk results XML document.
 * <br></br><br></br>Once its {@link #readData(String xml, Vector resultXPaths, Hashtable attributeFilters) readData} 
 * method is called, it parses the given input and pushes the values of each result element
 * as output items of the BelvoMex {@link belvomex.netsuite.RSBContext RSBContext}.
 */
public class ResultReader extends Core implements XmlParserListener{

    XmlParser parser = new XmlParser();
	private Vector resultElements = null;
	private Vector listXPaths = new Vector();
	private Vector exceptionXPaths = new Vector();
    private Vector pushAggregates = new Vector();
    private Vector pushXPaths = new Vector();
    private Vector errorElements = new Vector();
	private Hashtable attributeFilters = null;
	private StringBuilder textBuffer = new StringBuilder();
	private StringBuilder currentPath = new StringBuilder();
	private String matchedPath = "";
	private String searchId = "";
	/**
	 * Must be lowercase and end with "/", since element names are appended to it and the result is
	 * compared with the lowercased path.
	 */
	private String baseXPath = "/envelope/body/searchresponse/searchresult/";
    private String tableName = "";
	private Exception pendingException = null;
	private boolean pushErrors = false;
	private boolean pendingPush = false;
	private boolean outputEnabled = false;
	private boolean inMatch = false;
	private boolean countWarningsAsErrors = false;
	private boolean pushExactAggregates = false;
    private int totalRecords = 0;
    private int pageSize = 0;
    private int totalPages = 0;
    /**
     * Treated as 1-based in the limit arithmetic.
     */
    private int pageIndex = 0;
    private int pushedCount = 0;
    /**
     * A limit of 0 or less means no limit.
     */
    private int limit = 0;
	
    /**
	 * Instantiates a new {@link belvomex.netsuiteops.ResultReader ResultReader}.
	 * <p>
	 * @param context The current {@link belvomex.netsuite.RSBContext RSBContext}.
	 */
    public ResultReader(RSBContext context) throws RSBException{
        this.context = context;
    	// The countwarningsaserrors input is only parsed when present. Otherwise warnings stay
    	// non-fatal.
    	if(!StringUtil.isNullOrEmpty(context.getInput("countwarningsaserrors")))
        	countWarningsAsErrors = StringUtil.toBoolean(context.getInput("countwarningsaserrors"), false);
    }

	/**
	 * Parses the given input and pushes the result elements.
	 * <p>
	 * @param xml The XML text passed to the parser.
	 * @param resultXPaths A {@link java.util.Vector Vector} of XPaths of the result elements to be parsed.
	 * @see #readData(String xml, Vector resultXPaths, Hashtable attributeFilters)
	 */
    public void readData(String xml, Vector resultXPaths) throws RSBException{
    	readData(xml, resultXPaths, null, true);
    }
    
	/**
	 * Parses the given input and pushes the result elements.
	 * <p>
	 * @param xml The XML text passed to the parser.
	 * @param resultXPaths The XPaths of the result elements to be parsed.
	 * @param attributeFilters A {@link java.util.Hashtable Hashtable} of attribute names and the values a result element must have.
	 * @see #readData(String xml, Vector resultXPaths)
	 */
    public void readData(String xml, Vector resultXPaths, Hashtable attributeFilters) throws RSBException{
    	readData(xml, resultXPaths, attributeFilters, true);
    }
    
	/**
	 * Parses the given input and, if enabled, pushes the result elements.
	 * <p>
	 * @param xml The XML text passed to the parser.
	 * @param resultXPaths The XPaths of the result elements to be parsed.
	 * @param attributeFilters A {@link java.util.Hashtable Hashtable} of attribute names and the values a result element must have.
	 * @param outputEnabled Controls whether the final feed gets pushed. Useful when needing to parse data without pushing it.
	 * @see #readData(String xml, Vector resultXPaths)
	 * @see #readData(String xml, Vector resultXPaths, Hashtable attributeFilters)
	 */
	public void readData(String xml, Vector resultXPaths, Hashtable attributeFilters, boolean outputEnabled) throws RSBException{
		resultElements = new Vector();
		this.outputEnabled = outputEnabled;
		listXPaths = resultXPaths;
		// Push paths default to the result paths only when setPushXPath was not called first with
		// a non-empty list. The two fields then share one Vector.
		if(pushXPaths.size() == 0)
			pushXPaths = listXPaths;
		this.attributeFilters = attributeFilters;
		parser.setListener(this);
		parser.setValidate(false);
		parser.setBuildDom(false);
		parser.input(xml);
		if (pendingPush){
			//Set the page info if more pages remain, then push the last pending record.
			if(totalRecords != 0 && pageSize != 0 && totalPages != 0 && pageIndex != 0 && !StringUtil.isNullOrEmpty(searchId)){
				// With no limit, or a limit at or above totalRecords, another page exists while
				// totalPages exceeds pageIndex. For page 2 of 4 the next call gets pageIndex 3.
				if((limit <= 0 || limit >= totalRecords) && totalPages > pageIndex){
					//There are more pages available.
					context.setOutput("searchId", searchId);
					context.setOutput("pageIndex", (pageIndex + 1) + "");
				}else if(limit < totalRecords && limit > pageIndex * pageSize){
					//The limit reaches beyond the records of the pages read so far.
					context.setOutput("searchId", searchId);
					context.setOutput("pageIndex", (pageIndex + 1) + "");
				}
			}
			// Same limit rule as in fireStartElement. No later start tag arrives for the last
			// record, so it is pushed here.
			if(limit <= 0 || limit > ((pageIndex - 1) * pageSize) + pushedCount)
				pushElements((XmlNode) resultElements.lastElement());
			pushedCount++;
		}
		// Errors caught during parsing or pushing are kept and raised here, after the last record
		// is handled. RSBExceptions keep their own code; others are wrapped with code "500".
		if(pendingException != null){
			if(pendingException instanceof RSBException)
				throw (RSBException) pendingException;
			else
				throw new RSBException("500", StringUtil.getMessage(pendingException));
		}
	}

	/**
	 * The listener events below carry nothing this reader uses.
	 */
	public void fireComment(String string) {
	}
	public void fireEndPrefixMapping(String string) {
	}
	@Override
	public void fireError(int i, String string) {
	}
	public void fireEvalEntity(String string, String[] strings) {
	}
	public void fireIgnorableWhitespace(String string) {
	}
	public void fireMeta(String string) {
	}
	public void firePI(String string) {
	}
	public void fireSpecialSection(String string, String string1) {
	}
	public void fireStartPrefixMapping(String string, String string1) {
	}

	public void fireStartElement(String s, String s1, String s2,
			boolean flag) {

		// A record whose end tag set pendingPush is pushed here, when the next element starts and
		// before a new placeholder is added below, so lastElement is still that finished record.
		if(pendingPush){
			// A limit of 0 or less pushes everything. Otherwise a record is pushed only while
			// limit is above the records counted so far, counting full earlier pages. With pageSize
			// 50, pageIndex 2 and pushedCount 10 that is 50 + 10 = 60, so a limit of 75 pushes and a
			// limit of 60 does not.
			if(limit <= 0 || limit > ((pageIndex - 1) * pageSize) + pushedCount){
				pushElements((XmlNode) resultElements.lastElement());
			}
			// pushedCount counts every completed record on this page, pushed or not.
			pushedCount ++;
			pendingPush = false;
		}

		XmlNode currentPlaceholder = null;

		currentPath.append("/" + removePrefix(s2));

		// Paths are compared lowercased, so XPath lists must hold lowercase entries built from
		// local names, such as "/envelope/body/...". A new placeholder record starts at each push
		// path, before the match check below takes it as lastElement.
		if (pushXPaths.contains(currentPath.toString().toLowerCase()))
			resultElements.add(new XmlNode());

		if(!inMatch){
			// Only the outermost match counts. Listed paths met inside a match are stored as
			// children.
			if (listXPaths.contains(currentPath.toString().toLowerCase())) {
				
			// if we have attribute filters, walk through them and set false if there's no match
			boolean allowAdd = true;
			// Every filter must match. Attribute names compare case-insensitively and values
			// exactly, and a missing attribute fails the filter. An empty table admits every
			// element.
			if (attributeFilters != null) {

				for(Enumeration e = attributeFilters.keys(); e.hasMoreElements();) {
					
					String attrKey = (String) e.nextElement();
					String attrValue = (String) attributeFilters.get(attrKey);
					// assume it's false until we find a match - we want all matches
					allowAdd = false;
					for (int i = 0; i < parser.getAttributeCount(); i++) {
						if (attrKey.equalsIgnoreCase(parser.getAttributeName(i))) {
							allowAdd = (attrValue.equals(parser.getAttributeValue(i)));
							break;
						}
					}
					if(!allowAdd){
						//The filter key is missing or its attribute has another value.
						break;
					}
				}
			}

			if (allowAdd) {
				inMatch = true;
				matchedPath = currentPath.toString();
				// Takes the placeholder created at a push path, so a result path must lie at or
				// under a push path. With no placeholder, lastElement throws
				// NoSuchElementException.
				currentPlaceholder = (XmlNode) resultElements.lastElement();
				currentPlaceholder.name = removePrefix(s2);
				currentPlaceholder.prefix = getPrefix(s2);
			}
		}
	}

	if(inMatch) {
			
		// Set current element
		if (currentPlaceholder == null) {
					
			String path = currentPath.toString();
			// The parent path is the current path without "/" and the local name, so "/a/b/c"
			// gives "/a/b".
			String childPath = path.substring(0, path.length()-removePrefix(s2).length()-1);
			XmlNode parentPlaceholder = getCurrXmlElement(childPath);

			XmlNode childPlaceholder = new XmlNode();
			childPlaceholder.name = removePrefix(s2);
			childPlaceholder.prefix = getPrefix(s2);
			parentPlaceholder.children.add(childPlaceholder);
			currentPlaceholder = childPlaceholder;
		}

		// copy the attributes into the currentPlaceholder
		if(parser.getAttributeCount() > 0 ) {
			for (int i = 0; i < parser.getAttributeCount(); i++) {
				currentPlaceholder.attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
				// Attribute prefixes are only read by pushExactNetsuiteAggregate.
				if(pushExactAggregates)
					currentPlaceholder.attributePrefixes.put(parser.getAttributeName(i), parser.getAttributePrefix(i));
			}
		}
		
	}

	// An error node starts at each exception path. Its name is the trimmed type attribute, or
	// "WARN" when none is given. Nothing is collected once an exception is pending.
	if(pendingException == null && exceptionXPaths.contains(currentPath.toString().toLowerCase())){
		if(pendingException == null){
			XmlNode newError = new XmlNode();
			String errorType = "WARN";
			if(!StringUtil.isNullOrEmpty(parser.getAttribute("type")))
				errorType = StringUtil.trim(parser.getAttribute("type"));
			newError.name = errorType;
			errorElements.add(newError);
		}
	}
	
	}

	public void fireEndElement(String s, String s1, String s2, boolean flag){
		
		if(pendingException == null){

			String currentPathLcase = currentPath.toString().toLowerCase();
			// Paging values come from direct children of baseXPath, matched lowercased. A
			// non-numeric count throws NumberFormatException out of this listener.
			if(currentPathLcase.equals(baseXPath + "searchid")){
				searchId = textBuffer.toString();
			}else if(currentPathLcase.equals(baseXPath + "totalrecords")){
				totalRecords = Integer.parseInt(textBuffer.toString());
			}else if(currentPathLcase.equals(baseXPath + "pagesize")){
				pageSize = Integer.parseInt(textBuffer.toString());
			}else if(currentPathLcase.equals(baseXPath + "totalpages")){
				totalPages = Integer.parseInt(textBuffer.toString());
			}else if(currentPathLcase.equals(baseXPath + "pageindex")){
				pageIndex = Integer.parseInt(textBuffer.toString());
			}
	
			// Text collects from the last end tag onward, so a parent gets only the text after its
			// last child closes.
			if(inMatch && textBuffer != null && textBuffer.length() > 0){
				getCurrXmlElement(currentPath.toString()).value  = textBuffer.toString();
			}
			if (pushXPaths.contains((currentPath.toString().toLowerCase())))
				pendingPush = true;
	    }
	
	    //Remove the current tag from the string.
	    currentPath.delete(currentPath.toString().lastIndexOf("/"), currentPath.length());

	    // Here the closing element is a direct child of an exception element. Only its "message"
	    // child is used, and the text buffer is read before it is cleared below.
	    if(pendingException == null && exceptionXPaths.contains(currentPath.toString().toLowerCase())){
	    	if(textBuffer.length() > 0){
	    		if(pendingException == null){
	    			XmlNode currentError = (XmlNode) errorElements.lastElement();
	    			String localElementName = removePrefix(s2);
	    			if(localElementName.equals("message")){
		    			currentError = (XmlNode) errorElements.lastElement();
		    			currentError.value = StringUtil.trim(textBuffer.toString());
	    			}
					// With pushErrors the message goes into the current record, if any, as an
					// ErrorMessage child. Otherwise an ERROR, or a WARN when countWarningsAsErrors
					// is set, becomes the pending exception raised after parsing.
					if(pushErrors && resultElements.size() > 0){
    	    			if(localElementName.equals("message")){
	    	    			currentError.name = "ErrorMessage";
	    					((XmlNode) resultElements.lastElement()).children.add(currentError);
    	    			}
				}else{
		    		if(localElementName.equals("message")){
		    			if(currentError.name.equals("ERROR") || (countWarningsAsErrors && currentError.name.equals("WARN"))){
		    				pendingException = new ServiceException(StringUtil.trim(currentError.value));
				    	}
			    	}
				}
			}
	    	}
	    }

	    textBuffer.delete(0, textBuffer.length());
	    
	    // The match ends once the path no longer lies under the matched path.
	    if (inMatch && (! currentPath.toString().toLowerCase().startsWith(matchedPath.toLowerCase()))){
			matchedPath = "";
			inMatch = false;
	    }
	}

	public void fireCharacters(byte[] bytes) {
		try{
			// Once an exception is pending, text is dropped. A decoding failure clears the buffer
			// and becomes the pending exception.
			if(pendingException == null && textBuffer != null)
				textBuffer.append(StringUtil.decode(bytes));
		}catch(Exception ex){
			textBuffer.delete(0, textBuffer.length());
			pendingException = ex;
		}
	}

	private String removePrefix(String originalColumnName) {
		if (originalColumnName.indexOf(":") != -1)
			return originalColumnName.substring(originalColumnName.indexOf(":") + 1);
		else
			return originalColumnName;
	}

	private String getPrefix(String originalColumnName) {
		if (originalColumnName.indexOf(":") != -1)
			return originalColumnName.substring(0, originalColumnName.indexOf(":"));
		else
			return "";
	}

	/**
	 * Finds the node for childPath inside the current record. The part of the path after a listed
	 * XPath is walked through the last child at each level, stopping at the first name that
	 * differs. For list path "/a/rec" and "/a/rec/x/y" it follows "x", then "y". Returns null when
	 * there are no records.
	 */
	private XmlNode getCurrXmlElement(String childPath) {
		String[] relXPath = new String[0];
		for (int i = 0; i < listXPaths.size(); i++){
			String currentListPath = (String) listXPaths.elementAt(i);
			// When several list paths are prefixes, the last one in the list wins.
			if(childPath.toLowerCase().startsWith(currentListPath) && currentListPath.length() < childPath.length())
				relXPath = StringUtil.split(childPath.substring(currentListPath.length() + 1), "/");
		}
		XmlNode currentElement = null;
		if (resultElements.size() > 0)
			currentElement = (XmlNode) resultElements.lastElement();
		for (int i = 0; i < relXPath.length && currentElement.children.size() > 0; i++) {
			XmlNode nextElement = (XmlNode) currentElement.children.lastElement();
			if (nextElement.name.equals(relXPath[i]))
				currentElement = nextElement;
			else
				break;
		}
		return currentElement;
	}
	
	/**
	 * Pulls the parsed result elements.
	 * @return This {@link belvomex.netsuiteops.ResultReader ResultReader}'s result elements.
	 */
	public Vector getResultVector(){
		return resultElements;
	}
    
	/**
	 * Sets the XPaths of the elements that hold errors or warnings returned by the service.
	 * These are stored as {@link CyleLia.XmlNode XmlNode}s and should be
	 * specified together with the push XPaths.
	 * @param exceptionXPaths The list of exception XPaths.
	 */
	public void setExceptionXPaths(Vector exceptionXPaths){
		this.exceptionXPaths = exceptionXPaths;
	}
    
    
	/**
	 * Specifies the push XPaths; each element found at one of these paths
	 * becomes a result record.
	 * @param pushXPaths XPaths of the result records.
	 */
	public void setPushXPath(Vector pushXPaths){
		this.pushXPaths = pushXPaths;
	}
    
    /**
	 * Specifies whether error messages are added to the current result element
	 * as ErrorMessage children instead of raising an exception.
	 * @param pushErrors Whether error messages are pushed with the results.
	 */
	public void setPushErrors(boolean pushErrors){
		this.pushErrors = pushErrors;
	}

	/**
	 * Restricts the number of result records.
	 * @param limit Maximum number of result records.
	 */
    public void setLimit(int limit){
    	this.limit = limit;
    }

    /**
     * Sets the XPath under which the search paging values (searchId, totalRecords,
     * pageSize, totalPages and pageIndex) are read.
     * @param baseXPath The begin path.
     */
    public void setBaseXPath(String baseXPath){
    	this.baseXPath = baseXPath;
    }

    /**
     * Sets the table name used as tag prefix in the top level of custom aggregates.
     * @param name The table name.
     */
    public void setTableName(String name){
    	this.tableName = name;
    }
    
    /**
     * Sets a list of push aggregates, which are written entirely as XML strings
     * during parsing instead of being split into separate outputs.
     * @param pushAggregates List of types of aggregates to be pushed.
     */
    public void setPushAggregates(Vector pushAggregates){
    	this.pushAggregates.clear();
    	for(int i = 0; i < pushAggregates.size(); i++)
    		this.pushAggregates.add(((String) pushAggregates.elementAt(i)).toLowerCase());
    }
    
    /**
     * Sets whether to use the {@link #pushExactNetsuiteAggregate(XmlNode currElement, StringBuilder sbOutput, String tabStr, boolean nameMode) pushExactNetsuiteAggregate} method.
     * @param pushExactNetsuiteAggregates Whether to use the exact method to parse Netsuite aggregates.
     */
    public void setPushExactNetsuiteAggregates(boolean pushExactNetsuiteAggregates){
    	this.pushExactAggregates = pushExactNetsuiteAggregates;
    }

	/**
	 * Pushes the attributes and child elements of a traversed result element
	 * as one output item of the {@link belvomex.netsuite.RSBContext RSBContext}.
	 * <p>
	 * @param currElement The current result element.
	 * @see #pushChildElements(XmlNode currElement, Hashtable outputs, String indent, Hashtable outputPostfixes)
	 * @see #pushExactNetsuiteAggregate(XmlNode currElement, StringBuilder sbOutput, String tabStr, boolean nameMode) pushExactNetsuiteAggregate
	 */
	private void pushElements(XmlNode currElement){
    	// Exceptions here are stored, not thrown, so readData raises them after parsing. Nothing
    	// is written once one is pending.
    	if(outputEnabled){
    		try{
	    		if(pendingException == null){
		    		Enumeration e = currElement.attributes.keys();
					for(;e.hasMoreElements();) {
						String elemName = removePrefix((String) e.nextElement());
						String value = (String) currElement.attributes.get(elemName);
						context.setOutput(removePrefix(currElement.name)+"_"+elemName, value);
					}
					
					Hashtable outputPostfixes = new Hashtable();
					for(int i = 0; i < currElement.children.size(); i++){
			    		XmlNode childElement = (XmlNode) currElement.children.elementAt(i);
	    				// A child named in pushAggregates becomes one XML string output numbered
	    				// 1. Other children, and customFieldList for the custom columns, are flattened into numbered outputs.
	    				if(pushAggregates.contains(childElement.name.toLowerCase())){
	    					StringBuilder sbAggregatePush = new StringBuilder();
	    					if(pushExactAggregates){
	    						pushExactNetsuiteAggregate(childElement, sbAggregatePush, "            ", false);
	    					}else{
		    					if(childElement.name.equals("customFieldList"))
		    						buildAggregate(childElement, sbAggregatePush, "", "", new Hashtable(), false);
		    					else
		    						buildCustomAggregate(childElement, sbAggregatePush, "", "", "", new Hashtable(), true, removePrefix(childElement.name));
	    					}
	    					setOutput(childElement.name, sbAggregatePush.toString(), 1);
	    					if(childElement.name.equals("customFieldList")) pushChildElements(childElement, new Hashtable(), "", outputPostfixes);
	    				}else{
	    					pushChildElements(childElement, new Hashtable(), "", outputPostfixes);
	    				}
					}
		    		// Every item repeats the total record count.
		    		context.setOutput("totalrecords", totalRecords + "");
		    		context.pushItem();
	    		}
    		}catch(Exception ex){
    			pendingException = ex;
    		}
    	}
	}
    
    /**
     * Writes an element and its children as XML, keeping the namespace prefixes
     * of elements and attributes.
     * <p>
     * @param currElement the current element
     * @param sbOutput the string builder to append to
     * @param tabStr the indentation written before this element
     * @param nameMode whether to append the tags and attributes themselves to sbOutput
     */
	private void pushExactNetsuiteAggregate(XmlNode currElement, StringBuilder sbOutput, String tabStr, boolean nameMode){
		//This appends attributes to the aggregate
		String sAttributes = "";
		// nameMode is false for the top call, so the aggregate's own tag and attributes are left
		// out. Only its children are written, each on a new line and two spaces deeper.
		if(currElement.attributes.size() > 0 && nameMode){
			Enumeration attrNames = currElement.attributes.keys();
			while(attrNames.hasMoreElements()){
				String attrName = (String) attrNames.nextElement();
				String attrVal = (String) currElement.attributes.get(attrName);
				String attrNSPrefix = (String) currElement.attributePrefixes.get(attrName);
				sAttributes = sAttributes + " " + (StringUtil.isNullOrEmpty(attrNSPrefix) ? "" : attrNSPrefix + ":") + attrName + "=\"" + attrVal + "\"";
			}
		}
		
		//This builds the string output from the XML document parsed into currElement.
		String xmlNSPrefix = StringUtil.isNullOrEmpty(currElement.prefix) ? "" : currElement.prefix + ":";
		if(nameMode)
			sbOutput.append(tabStr + "<" + xmlNSPrefix + currElement.name + sAttributes + ">");
		if(currElement.children.size() > 0){
			for(int i = 0; i < currElement.children.size(); i++){
				sbOutput.append("\r\n");
				pushExactNetsuiteAggregate((XmlNode) currElement.children.get(i), sbOutput, "  " + tabStr, true);
			}
			sbOutput.append("\r\n");
			if(nameMode)
				sbOutput.append(tabStr + "</" + xmlNSPrefix + currElement.name + ">");
		}else if(nameMode){
			sbOutput.append((StringUtil.isNullOrEmpty(currElement.value) ? "" : StringUtil.escapeXml(currElement.value)) + "</" + xmlNSPrefix + currElement.name + ">");
		}
	}
    
    /**
     * This method parses XML elements and attributes into JDBC strings. It first
     * checks to see if elements have children, then parses any found child elements
     * as well as those of their children in turn. By passing as parameters the 
     * output {@link java.util.Hashtable Hashtable} to be parsed, its mode, and
     * various values indicating placement within that {@link java.util.Hashtable Hashtable}, 
     * it can handle any number of regular XML elements.
     * <p>
     * @param currElement The current result element.
     * @see #setOutput(String name, String value, int outputNum)
     */
    private void pushChildElements(XmlNode currElement, Hashtable outputs, String indent, Hashtable outputPostfixes) throws RSBException{

    	//Increment the multiplier, if any, for output labels.
    	String elemName = capitalize(removePrefix(currElement.name));
    	// Outputs are named by the label path joined with "_". An Item with a Name child gives
    	// "Item_Name", written lowercased as "item_name#n".
    	int outputNumber = getOutputNumber(outputPostfixes, indent, elemName);
    	
    	//Get the cumulative labels from the previous calls, copy them for this fetch.
    	indent += elemName;
    	// The table is cloned so attributes gathered on one branch reach only that branch's
    	// leaves.
    	Hashtable currOutputs = (Hashtable) outputs.clone();
    	
    	//Add the current value from the current call to the labels hashtable.
    	Enumeration attrNames = currElement.attributes.keys();
    	for(;attrNames.hasMoreElements();){
    		String attrName = (String) attrNames.nextElement();
    		String attrVal = (String) currElement.attributes.get(attrName);
    		currOutputs.put(indent + "_" + removePrefix(attrName), attrVal);
    	}
    	
    	// A leaf writes its value and all inherited attribute outputs with the leaf's number.
    	if(currElement.children.size() == 0){
    		setOutput(indent, currElement.value, outputNumber);
    		Enumeration labelKeys = currOutputs.keys(); 
    		while(labelKeys.hasMoreElements()){
    			String key = (String) labelKeys.nextElement();
    			setOutput(key, (String) currOutputs.get(key), outputNumber);
    		}
    	}else{
    		for(int i = 0; i < currElement.children.size(); i++){
    			XmlNode childElement = (XmlNode) currElement.children.elementAt(i);
    			if(pushAggregates.contains(indent.toLowerCase() + "_" + childElement.name.toLowerCase())){
    				StringBuilder sbAggregatePush = new StringBuilder();
    				if(pushExactAggregates){
    					pushExactNetsuiteAggregate(childElement, sbAggregatePush, "            ", false);
    					//This bit only sets up the outputpostfixes.
        				getOutputNumber(outputPostfixes, indent, capitalize(childElement.name));
    				}else
    					buildAggregate(childElement, sbAggregatePush, "", indent + "_", outputPostfixes, true);
    				// getOutputNumber, called above or inside buildAggregate, has stored this key.
    				int outputPostfix = (Integer) outputPostfixes.get(indent + "_" + capitalize(childElement.name));
    				setOutput(indent + "_" + childElement.name, sbAggregatePush.toString(), outputPostfix);
    			}else{
    				pushChildElements(childElement, currOutputs, indent + "_", outputPostfixes);
    			}
    		}
    	}
    }

	/**
	 * Strings together a Netsuite aggregate.
	 * <p>
	 * @param currElement  The current result element.
	 * @param sbOutput The output string to be built.
	 * @param elemTabs The indentation written before this element.
	 * @param indent The label path of the parent element.
	 * @param outputPostfixes The list of already-known output values.
	 * @param complexAggregate Not used.
	 */
    private void buildAggregate(XmlNode currElement, StringBuilder sbOutput, String elemTabs, String indent, Hashtable outputPostfixes, boolean complexAggregate) throws RSBException{

    	String elemName = capitalize(removePrefix(currElement.name));
    	//Increment the multiplier, if any, for output labels.
    	getOutputNumber(outputPostfixes, indent, elemName);    	
    	
    	//Extend the label path with this element.
    	indent += elemName;

    	//Elements listed as push aggregates get an Aggregate suffix.
    	if(pushAggregates.contains(indent.toLowerCase()))
    		elemName += "Aggregate";
    	Enumeration attrNames = currElement.attributes.keys();
    	// Tag and attribute names are capitalized. Each child goes on its own line, two spaces
    	// deeper.
    	sbOutput.append(elemTabs + "<" + elemName);
    	for(;attrNames.hasMoreElements();){
    		String attrName = (String) attrNames.nextElement();
    		String attrVal = (String) currElement.attributes.get(attrName);
    		sbOutput.append(" " + capitalize(attrName) + "=\"" + attrVal + "\"");
    	}
    	sbOutput.append(">");
    	
    	if(currElement.children.size() == 0){
			if(!StringUtil.isNullOrEmpty(currElement.value))
				sbOutput.append(StringUtil.escapeXml(currElement.value));
			sbOutput.append("</" + elemName + ">");
    	}else{
    		for(int i = 0; i < currElement.children.size(); i++){
    			sbOutput.append("\r\n");
    			buildAggregate((XmlNode) currElement.children.elementAt(i), sbOutput, "  " + elemTabs, indent + "_", outputPostfixes, false);
    		}
			sbOutput.append("\r\n" + elemTabs + "</" + elemName + ">");
    	}
    }
    
    /**
     * Builds an XML-within-JDBC aggregate for each table name entry 
     * corresponding to the same element level in the output.
     * <p>
     * @param currElement The current result element.
     * @param sbOutput {@link java.lang.StringBuilder StringBuilder} to be written to.
     * @param indent2 The indentation written before this element.
     * @param indent The label path of the parent element.
     * @param elemTabs The tag name prefix of the parent element.
     * @param outputPostfixes The list of already-known output values.
     * @param secondLevel Whether nested push aggregates are also set as separate outputs.
     * @param elementName The tag name of this element, or "Row".
     */
    private void buildCustomAggregate(XmlNode currElement, StringBuilder sbOutput, String indent2, String indent, String elemTabs, Hashtable outputPostfixes, boolean secondLevel, String elementName) throws RSBException{

    	//Increment the multiplier, if any, for output labels.
    	String elemName = removePrefix(currElement.name).toLowerCase();
    	getOutputNumber(outputPostfixes, indent, elemName);    	
    	
    	//Extend the label path with this element.
    	indent += capitalize(removePrefix(currElement.name));

    	//Row elements do not extend the tag prefix.
    	if(!elementName.equals("Row"))
    		elemTabs += capitalize(removePrefix(currElement.name));
    	
    	Enumeration attrNames = currElement.attributes.keys();
    	for(;attrNames.hasMoreElements();){
    		String attrName = (String) attrNames.nextElement();
    		String attrVal = (String) currElement.attributes.get(attrName);
    		if(!StringUtil.isNullOrEmpty(attrVal))
    			sbOutput.append(indent2 + "<" + elemTabs + "_" + capitalize(attrName) + ">" + attrVal + "</" + elemTabs + "_" + capitalize(attrName) + ">" + "\r\n");
    	}
    	// An opening tag is written for Row elements, push aggregates, elements with a value and
    	// leaves. At the top level, where the label path has no "_", it carries the tableName prefix
    	// when one is set.
    	if(elementName.equals("Row") || pushAggregates.contains(indent.toLowerCase()) || !StringUtil.isNullOrEmpty(currElement.value) || currElement.children.size() == 0)
    		sbOutput.append(indent2 + (indent.indexOf("_") == -1 && !StringUtil.isNullOrEmpty(tableName) ? "<" + tableName + "_" + capitalize(elementName) +">" : "<" + capitalize(elementName) +">"));
    	if(currElement.children.size() == 0){
    		//Leaf: write the escaped value and close the tag.
			if(!StringUtil.isNullOrEmpty(currElement.value))
				sbOutput.append(StringUtil.escapeXml(currElement.value));
			sbOutput.append("</" + capitalize(elementName) + ">");
    	}else{
    		for(int i = 0; i < currElement.children.size(); i++){
    			//Only indent if we're an iterating PushAggregate or Row with no value.
        		if((elementName.equals("Row") || pushAggregates.contains(indent.toLowerCase())) && StringUtil.isNullOrEmpty(currElement.value)){
	    			sbOutput.append("\r\n");
	    			indent2 += "  ";
        		}
	        	XmlNode childElement = (XmlNode) currElement.children.elementAt(i);
	    		// A nested push aggregate is written twice: once as its own numbered output and
	    		// once inline in this aggregate.
	    		if(secondLevel && pushAggregates.contains(indent.toLowerCase() + "_" + childElement.name.toLowerCase())){
	    			StringBuilder tempOutput = new StringBuilder();
	    			buildAggregate(childElement, tempOutput, "", indent + "_", outputPostfixes, true);
	    			int outputPostfix = (Integer) outputPostfixes.get(indent + "_" + capitalize(childElement.name));
	    			setOutput(indent + "_" + childElement.name, tempOutput.toString(), outputPostfix);
    				buildAggregate(childElement, sbOutput, indent2, indent + "_", new Hashtable(), false);
	    		}else if(pushAggregates.contains(indent.toLowerCase())){
	    			buildCustomAggregate(childElement, sbOutput, indent2, indent + "_", elemTabs, new Hashtable(), false, "Row");
	    		}else if(pushAggregates.contains(indent.toLowerCase() + "_" + childElement.name.toLowerCase())){
	    			buildAggregate(childElement, sbOutput, indent2, indent + "_", outputPostfixes, false);
	    		}else{
	    			buildCustomAggregate(childElement, sbOutput, indent2, indent + "_", elemTabs + "_", new Hashtable(), false, elemTabs + "_" + capitalize(removePrefix(childElement.name)));
	    		}
	    		if((elementName.equals("Row") || pushAggregates.contains(indent.toLowerCase())) && StringUtil.isNullOrEmpty(currElement.value))
	    			indent2 = indent2.substring(0, indent2.length() - 2);
    		}
    		if((elementName.equals("Row") || pushAggregates.contains(indent.toLowerCase())) && StringUtil.isNullOrEmpty(currElement.value)){
    			sbOutput.append((indent.indexOf("_") == -1 && !StringUtil.isNullOrEmpty(tableName) ? "\r\n" + indent2 + "</" + tableName + "_" + capitalize(elementName) +">" : "\r\n" + indent2 + "</" + capitalize(elementName) +">"));
    		}
    	}
    }

	/**
	 * Increments the output multiplier for elements. The number starts at the
	 * value stored for <code>indent</code>, or 1 if there is none. If
	 * <code>indent</code> and <code>elemName</code> already have a number, that
	 * number plus one is used when larger. The result is stored in
	 * <code>outputPostfixes</code> and returned.
	 * <p>
	 * @param outputPostfixes the currently-known list of labels
	 * @param indent the indent that precedes the element; the horizontal location down the tree
	 * @param elemName the current element
	 * @return an integer greater than or equal to 1; the number representing the instance multiplicity
	 */
	private int getOutputNumber(Hashtable outputPostfixes, String indent, String elemName){
		// Take {"Rec_Item": 2, "Rec_Item_Name": 1} with indent "Rec_Item_" and elemName "Name".
		// The number starts from 2; 1 + 1 = 2 is not larger, so "Rec_Item_Name" becomes 2 and Name
		// follows its parent's number. Had it already been 2, it would become 3.
		int outputNumber = 1;
		
		// A trailing "_" from the caller is dropped so keys match those stored for the parent.
		if(indent.endsWith("_"))
			indent = indent.substring(0, indent.length() - 1);
		
		//Try to get the current value of the label, if the element has already shown up.
		if(outputPostfixes.containsKey(indent))
			outputNumber = (Integer) outputPostfixes.get(indent);
		
		if(outputPostfixes.containsKey(indent + "_" + elemName)){
			//The element has shown up before; use the next number if it is larger.
			int newPostfix = (Integer) outputPostfixes.get(indent + "_" + elemName) + 1;
			if(newPostfix > outputNumber)
				outputNumber = newPostfix;
		}
		
		if(!indent.equals(""))
			outputPostfixes.put(indent + "_" + elemName, outputNumber);
		else
			outputPostfixes.put(elemName, outputNumber);
		
		return outputNumber;
	}
    
	/**
	 * Sets the value of the output to the {@link belvomex.netsuite.RSBContext RSBContext}.
	 * <p>
	 * @param name Name of the value set.
	 * @param value Value to be assigned to that name.
	 * @param outputNum Output of the result.
	 */
	private void setOutput(String name, String value, int outputNum){
    	if(outputEnabled){
    		try{
	    		// Null values are skipped. The name loses its prefix, is lowercased and gets "#"
	    		// plus the number, so "Item_Name" with 2 gives "item_name#2".
	    		if(pendingException == null && value != null){
		    		value = StringUtil.trim(value);
		    		name = removePrefix(name).toLowerCase();
		    		context.setOutput(name+"#"+outputNum, value);
	    		}
    		}catch(Exception ex){
    			pendingException = ex;
    		}
    	}
	}

    /**
	 * A supporting function for {@link #buildAggregate(XmlNode, StringBuilder, String, String, Hashtable, boolean) buildAggregate}
	 * and its peers: capitalizes the first letter of the word.
	 * <p>
	 * @param word The word or string to be capitalized.
	 */
    public String capitalize(String word) {
        //If the length is > 0, change the first letter to uppercase. Otherwise, just return the word.
    	if(word.length() > 0)
    		word = word.substring(0, 1).toUpperCase() + word.substring(1);
    	// An empty string is returned unchanged.
    	return word;
    }

}
