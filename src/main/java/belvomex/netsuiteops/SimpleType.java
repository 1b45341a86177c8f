/*
 * A DefinedType for a simple schema type, adding the enumeration values SchemaReader collects.
 */
package belvomex.netsuiteops;

import java.util.Vector;

public class SimpleType extends DefinedType {

    public Vector /*String*/ enumerationValues = new Vector();
}
