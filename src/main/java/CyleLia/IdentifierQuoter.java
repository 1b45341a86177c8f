package CyleLia;

/**
 * Quotes table and column names by a dialect's quote format: the name, cut to the dialect's
 * longest identifier and with its quote character doubled, fills the format's %s.
 */
public class IdentifierQuoter {
    private final String format;
    private final int maxLength;

    public IdentifierQuoter(String format, int maxLength) {
        this.format = format;
        this.maxLength = maxLength;
    }

    public String quote(String name) {
        String closing = format.substring(format.indexOf("%s") + 2);
        if (name.length() > maxLength) {
            name = name.substring(0, maxLength);
        }
        return String.format(format, closing.isEmpty() ? name : name.replace(closing, closing + closing));
    }
}
