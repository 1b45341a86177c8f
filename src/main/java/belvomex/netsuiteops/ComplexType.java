/*
 * Schema type that adds element and attribute lists to DefinedType.
 */
package belvomex.netsuiteops;

import java.util.Vector;

public class ComplexType extends DefinedType {
  public Vector elements = new Vector();
  public Vector attributes = new Vector();

}
