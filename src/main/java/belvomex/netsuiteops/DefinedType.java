package belvomex.netsuiteops;

/**
 * Schema type description. String fields default to "" rather than null.
 */
public class DefinedType {
  public DefinedType baseType = null;
  public String name = "";
  public String namespace = "";
  public String documentation = "";
  public String minOccurs = "";
  public String maxOccurs = "";
  public String pattern = "";
  public String defaultValue = "";
  public String fixedValue = "";
  public String xmlPath = "";
  public String typeCode = "";
  public String label = "";
  public boolean nillable = false;

  
  /**
   * Deep-copies the base type chain. A missing target base is created with the source base's
   * class, and an existing one is reused. Without a source base, the target's is left untouched.
   */
  public void copyTo(DefinedType d) {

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

    if (d.baseType != null && baseType != null)
      baseType.copyTo(d.baseType);

    d.name = name;
    d.namespace = namespace;
    d.documentation = documentation;
    d.minOccurs = minOccurs;
    d.maxOccurs = maxOccurs;
    d.pattern = pattern;
    d.defaultValue = defaultValue;
    d.fixedValue = fixedValue;
    d.xmlPath = xmlPath;
    d.typeCode = typeCode;
    d.label = label;
    d.nillable = nillable;
  }
}
