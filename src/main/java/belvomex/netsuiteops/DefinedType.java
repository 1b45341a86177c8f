/*
 * Holds a schema type's names, prefixes, namespace, occurrence limits and base type; copyTo copies
 * these into another instance, base-type chain included.
 */
package belvomex.netsuiteops;

public class DefinedType {
  public DefinedType baseType = null;
  public String baseTypeName = "";
  public String baseTypePrefix = "";
  public String typeName = "";
  public String typePrefix = "";
  public String name = "";
  public String prefix = "";
  public String namespace = "";
  public String schemaFile = "";
  public String minOccurs = "";
  public String maxOccurs = "";
  public String label = "";
  public boolean nillable = false;

  
  public void copyTo(DefinedType d) {

    // A missing target base is created with the same class as ours; an existing one is reused
    // whatever its class, and is left as it is when ours is null.
    if (d.baseType == null) {
      if (baseType == null) 
        ;
      else if (baseType instanceof ComplexType)
        d.baseType =  new ComplexType();
      else if (baseType instanceof SimpleType)
        d.baseType = new SimpleType();
      else
        d.baseType = new DefinedType();
    }

    // Recurses down the base chain; ComplexType element and attribute lists are not copied by this
    // method.
    if (d.baseType != null && baseType != null)
      baseType.copyTo(d.baseType);

    d.baseTypeName = baseTypeName;
    d.baseTypePrefix = baseTypePrefix;
    d.typeName = typeName;
    d.typePrefix = typePrefix;
    d.name = name;
    d.prefix = prefix;
    d.namespace = namespace;
    d.schemaFile = schemaFile;
    d.minOccurs = minOccurs;
    d.maxOccurs = maxOccurs;
    d.label = label;
    d.nillable = nillable;
  }
}
