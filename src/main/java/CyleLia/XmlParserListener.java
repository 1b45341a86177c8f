package CyleLia;

/**
 * Receives the events of an {@link XmlParser}: elements with their qualified names, text as UTF-8
 * bytes, namespace declarations, comments, processing instructions and errors.
 */
public interface XmlParserListener {
    void fireCharacters(byte[] text);

    void fireComment(String text);

    void fireError(int code, String description);

    /** qName is the name as written, prefix included; isEmpty is false at the start tag. */
    void fireStartElement(String namespace, String localName, String qName, boolean isEmpty);

    /** isEmpty tells whether the element had no content at all. */
    void fireEndElement(String namespace, String localName, String qName, boolean isEmpty);

    void fireStartPrefixMapping(String prefix, String uri);

    void fireEndPrefixMapping(String prefix);

    void fireEvalEntity(String entity, String[] value);

    void fireIgnorableWhitespace(String text);

    void fireMeta(String text);

    void firePI(String text);

    void fireSpecialSection(String sectionId, String text);
}
