package CyleLia;

/**
 * A sequence list with tag 0x30 whose entries must all be ExtensionElement.
 */
class ExtensionsBlock extends ElementList {

    public ExtensionsBlock() {
        tag = 0x30;
    }

    @Override
    public void encodeTo(AsnBuffer b) throws AsnException {
        // Wrap the array with a sequence buffer.
        AsnBuffer sb = new AsnBuffer();

        // Write each element.
        for (int i = 0; i < elements.size(); i++) {
            // A foreign entry aborts with error 222 before anything reaches b.
            if (!(elements.get(i) instanceof ExtensionElement)) {
                throw new AsnException(222,
                        "Type validation error in Extensions.");
            }

            ((ExtensionElement) elements.get(i)).encodeTo(sb);
        }

        // Change the tag and encode.
        sb.setTag(tag);

        // Write the encoded bytes.
        b.writeBytes(sb.toByteArray());
    }

    /**
     * Decoding creates every entry of this list as an ExtensionElement.
     */
    @Override
    protected ListElement createElement() {
        // Create a new element of this array and return it.
        return new ExtensionElement();
    }

}
