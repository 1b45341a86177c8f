package netsuitestub;

import java.math.BigDecimal;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * The stand-in's account: its schema model (read from its own XSD files), the records kept in
 * memory, typed by that model, the deletion log, saved searches, the login user and its roles,
 * and the seed data.
 */
final class RecordStore {
  /** A type of the schemas: a complex type with its fields, or a simple type with its values. */
  static final class Type {
    final String name, prefix;
    String base;
    boolean simple;
    final List<String> enums = new ArrayList<>();
    final Map<String, Field> fields = new LinkedHashMap<>();

    Type(String name, String prefix) {
      this.name = name;
      this.prefix = prefix;
    }
  }

  /** An element of a complex type; type is as written, e.g. "xsd:string" or "platformCore:RecordRef". */
  static final class Field {
    final String name, type;
    final Type owner;

    Field(String name, String type, Type owner) {
      this.name = name;
      this.type = type;
      this.owner = owner;
    }

    String typeName() {
      return type.substring(type.indexOf(':') + 1);
    }
  }

  /** A stored element; a record is a node named "record" whose type is set. */
  static final class Node {
    final String name, prefix;
    final Map<String, String> attrs = new LinkedHashMap<>();
    final List<Node> kids = new ArrayList<>();
    String text;
    Type type;

    Node(String name, String prefix) {
      this.name = name;
      this.prefix = prefix;
    }

    Node kid(String n) {
      for (Node k : kids)
        if (k.name.equals(n)) return k;
      return null;
    }

    String text(String n) {
      Node k = kid(n);
      return k == null ? null : k.text;
    }

    String id() {
      return attrs.get("internalId");
    }

    /** Nodes named n below this one, at any depth. */
    List<Node> all(String n, List<Node> into) {
      for (Node k : kids) {
        if (k.name.equals(n)) into.add(k);
        k.all(n, into);
      }
      return into;
    }

    Node copy() {
      Node c = new Node(name, prefix);
      c.attrs.putAll(attrs);
      c.text = text;
      c.type = type;
      for (Node k : kids) c.kids.add(k.copy());
      return c;
    }

    void write(StringBuilder b) {
      String tag = prefix + ":" + name;
      b.append('<').append(tag);
      for (Map.Entry<String, String> a : attrs.entrySet())
        b.append(' ').append(a.getKey()).append("=\"").append(Xml.esc(a.getValue())).append('"');
      if (type != null) b.append(" xsi:type=\"").append(type.prefix).append(':').append(type.name).append('"');
      b.append('>');
      if (text != null) b.append(Xml.esc(text));
      for (Node k : kids) k.write(b);
      b.append("</").append(tag).append('>');
    }
  }

  static final String VERSION = "2013_1";
  static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxxx");
  /** Record type, customization type and the flag that makes a field apply to it. */
  private static final String[][] APPLIES = {{"Customer", "EntityCustomField", "appliesToCustomer"}, {"SalesOrder", "TransactionBodyCustomField", "bodySale"}};

  final Map<String, Type> types = new HashMap<>();
  final List<Node> records = new ArrayList<>();
  /** Deletions: date, record type, internalId, name, custom record type id. */
  final List<String[]> deleted = new ArrayList<>();
  /** Saved searches: internalId, scriptId, name, search type, criteria XML, columns. */
  final List<String[]> savedSearches = new ArrayList<>();
  /** Roles of the user: internalId, name. */
  final List<String[]> roles = new ArrayList<>();
  String email, password, account, accountName;
  private long nextId;
  private boolean seeding;

  RecordStore() {
    for (Map.Entry<String, String> f : Schemas.all(VERSION, "webservices.netsuite.com").entrySet()) {
      String prefix = null;
      for (String[] d : Schemas.FILES)
        if (d[0].equals(f.getKey())) prefix = d[1];
      readSchema(Xml.parse(f.getValue()), prefix);
    }
    seed();
  }

  private void readSchema(Element root, String prefix) {
    for (Element e : Xml.kids(root)) {
      String kind = Xml.local(e);
      if (!kind.equals("complexType") && !kind.equals("simpleType")) continue;
      Type t = new Type(e.getAttribute("name"), prefix);
      t.simple = kind.equals("simpleType");
      types.put(t.name, t);
      walk(e, t);
    }
  }

  private void walk(Element e, Type t) {
    for (Element k : Xml.kids(e)) {
      String kind = Xml.local(k);
      if (kind.equals("element")) t.fields.put(k.getAttribute("name"), new Field(k.getAttribute("name"), k.getAttribute("type"), t));
      else if (kind.equals("enumeration")) t.enums.add(k.getAttribute("value"));
      else if ((kind.equals("extension") || kind.equals("restriction")) && !k.getAttribute("base").startsWith("xsd:")) t.base = k.getAttribute("base").replaceAll(".*:", "");
      walk(k, t);
    }
  }

  Field field(Type t, String name) {
    for (; t != null; t = types.get(t.base))
      if (t.fields.containsKey(name)) return t.fields.get(name);
    return null;
  }

  List<String> enums(Type t) {
    for (; t != null; t = types.get(t.base))
      if (!t.enums.isEmpty()) return t.enums;
    return List.of();
  }

  boolean extendsType(Type t, String base) {
    for (; t != null; t = types.get(t.base))
      if (t.name.equals(base)) return true;
    return false;
  }

  /** The record type for a name like "customer" or "Customer"; null when there is none. */
  Type recordType(String name) {
    Type t = name == null ? null : types.get(Character.toUpperCase(name.charAt(0)) + name.substring(1));
    return t != null && "Record".equals(t.base) ? t : null;
  }

  static String typeName(Node rec) {
    return Character.toLowerCase(rec.type.name.charAt(0)) + rec.type.name.substring(1);
  }

  boolean hasCustomFields(Type t) {
    Field f = field(t, "customFieldList");
    return f != null && f.typeName().equals("CustomFieldList");
  }

  /** A record as platformCore:record; bodyOnly leaves out its list fields. */
  String render(Node r, boolean bodyOnly) {
    Node c = r.copy();
    if (bodyOnly) c.kids.removeIf(k -> field(r.type, k.name) != null && isList(field(r.type, k.name)));
    StringBuilder b = new StringBuilder();
    c.write(b);
    return b.toString();
  }

  static boolean isList(Field f) {
    return f.typeName().endsWith("List") && !f.typeName().equals("CustomFieldList");
  }

  static String now() {
    return OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.MILLIS).format(STAMP);
  }

  /** The name shown for a record in references and in the deletion log. */
  static String displayName(Node r) {
    for (String f : new String[] {"entityId", "companyName", "name", "tranId", "recordName", "label"})
      if (r.text(f) != null) return r.text(f);
    return "";
  }

  List<Node> of(Type t) {
    List<Node> l = new ArrayList<>();
    for (Node r : records)
      if (r.type == t) l.add(r);
    return l;
  }

  /** A record of type t by internalId, else by externalId. */
  Node find(Type t, String id, String ext) {
    if (empty(id) && empty(ext)) throw new NsError("USER_ERROR", "An internalId or externalId is required to find a " + t.name + " record.");
    for (Node r : of(t))
      if (empty(id) ? ext.equals(r.attrs.get("externalId")) : id.equals(r.id())) return r;
    return null;
  }

  /** The record a RecordRef, CustomRecordRef or CustomizationRef names; null when it does not exist. */
  Node resolve(Element ref) {
    String id = Xml.attr(ref, "internalId"), ext = Xml.attr(ref, "externalId"), typeId = Xml.attr(ref, "typeId");
    boolean custom = "CustomRecordRef".equals(Xml.xsiType(ref)) || typeId != null;
    Type t = custom ? types.get("CustomRecord") : recordType(Xml.attr(ref, "type"));
    if (t == null) throw new NsError("INVALID_RCRD_TYPE", "Invalid record type: " + Xml.attr(ref, "type"));
    if (empty(id) && empty(ext) && Xml.attr(ref, "scriptId") != null) {
      for (Node r : of(t))
        if (Xml.attr(ref, "scriptId").equalsIgnoreCase(r.text("scriptId"))) return r;
      return null;
    }
    Node r = find(t, id, ext);
    return r != null && custom && typeId != null && !typeId.equals(refId(r.kid("recType"))) ? null : r;
  }

  static String refId(Node ref) {
    return ref == null ? null : ref.attrs.get("internalId");
  }

  static boolean empty(String s) {
    return s == null || s.isEmpty();
  }

  /** add, update or upsert of one record element, or delete of one baseRef; returns the record. */
  Node write(String kind, Element el) {
    if (kind.equals("delete")) return delete(el);
    Type t = recordType(Xml.xsiType(el));
    if (t == null) throw new NsError("INVALID_RCRD_TYPE", "The record type " + Xml.xsiType(el) + " is not supported.");
    String id = Xml.attr(el, "internalId"), ext = Xml.attr(el, "externalId");
    Node old = null;
    if (kind.equals("upsert")) {
      if (empty(ext)) throw new NsError("USER_ERROR", "An externalId is required to upsert a record.");
      old = find(t, null, ext);
    } else if (kind.equals("update")) {
      old = find(t, id, ext);
      if (old == null) throw new NsError("RCRD_DSNT_EXIST", "That record does not exist.");
    }
    Node in = build(el, t, old);
    if (old == null) {
      if (!empty(ext) && find(t, null, ext) != null) throw new NsError("DUP_RCRD", "A record with the external ID " + ext + " already exists.");
      in.attrs.put("internalId", seeding && !empty(id) ? id : String.valueOf(nextId++));
      if (!empty(ext)) in.attrs.put("externalId", ext);
      rules(in, true);
      records.add(in);
      return in;
    }
    Node merged = old.copy();
    merge(merged, in);
    rules(merged, false);
    records.set(records.indexOf(old), merged);
    return merged;
  }

  private Node build(Element el, Type t, Node old) {
    Node r = new Node("record", "platformCore");
    r.type = t;
    Element custom = null;
    for (Element k : Xml.kids(el)) {
      if (Xml.local(k).equals("customFieldList") && hasCustomFields(t)) custom = k;
      else r.kids.add(value(t, k, null));
    }
    if (custom != null) {
      Node scope = r.kid("recType") == null && old != null ? old : r;
      Node list = new Node("customFieldList", t.prefix);
      for (Element cf : Xml.kids(custom)) list.kids.add(customField(cf, scope));
      r.kids.add(list);
    }
    return r;
  }

  /** One element of type t, checked against the schema, as a stored node. */
  private Node value(Type t, Element e, Field f) {
    String name = Xml.local(e);
    if (f == null) f = field(t, name);
    if (f == null) throw new NsError("INVALID_FLD", "The field " + name + " is not a field of " + t.name + ".");
    Node n = new Node(name, f.owner.prefix);
    NamedNodeMap m = e.getAttributes();
    for (int i = 0; i < m.getLength(); i++) {
      Attr a = (Attr) m.item(i);
      if (!Xml.isXmlns(a) && !Xml.XSI.equals(a.getNamespaceURI())) n.attrs.put(Xml.local(a), a.getValue());
    }
    Type ft = types.get(f.typeName());
    if (f.type.startsWith("xsd:") || ft.simple) {
      n.text = check(f, ft, Xml.text(e));
    } else {
      for (Element k : Xml.kids(e)) n.kids.add(value(ft, k, null));
    }
    return n;
  }

  private String check(Field f, Type ft, String v) {
    boolean ok = switch (f.type) {
      case "xsd:boolean" -> v.matches("true|false|1|0");
      case "xsd:double" -> v.matches("-?\\d*\\.?\\d+([eE][-+]?\\d+)?");
      case "xsd:long" -> v.matches("-?\\d+");
      case "xsd:dateTime" -> Searches.date(v) != null;
      default -> ft == null || enums(ft).isEmpty() || enums(ft).contains(v);
    };
    if (!ok) throw new NsError("INVALID_FLD_VALUE", "You have entered an invalid field value " + v + " for the field " + f.name + ".");
    return f.type.equals("xsd:boolean") ? String.valueOf(v.equals("true") || v.equals("1")) : v;
  }

  private Node customField(Element cf, Node rec) {
    Type ct = types.get(String.valueOf(Xml.xsiType(cf)));
    if (ct == null || !extendsType(ct, "CustomFieldRef")) throw new NsError("INVALID_CUSTOMFIELD_TYPE", "Invalid custom field type: " + Xml.xsiType(cf));
    String id = Xml.attr(cf, "internalId") != null ? Xml.attr(cf, "internalId") : Xml.attr(cf, "scriptId");
    Node def = customDef(rec, id);
    if (def == null) throw new NsError("INVALID_CUSTOMFIELD_REF", "The custom field " + id + " is not defined for " + rec.type.name + ".");
    Node n = new Node("customField", "platformCore");
    n.attrs.put("internalId", def.id());
    n.attrs.put("scriptId", def.text("scriptId"));
    n.attrs.put("xsi:type", "platformCore:" + ct.name);
    for (Element k : Xml.kids(cf)) n.kids.add(value(ct, k, null));
    return n;
  }

  /** The definition of custom field id (internalId or scriptId) for the record's type. */
  Node customDef(Node rec, String id) {
    List<Node> defs = new ArrayList<>();
    for (String[] a : APPLIES)
      if (a[0].equals(rec.type.name))
        for (Node d : of(types.get(a[1])))
          if ("true".equals(d.text(a[2]))) defs.add(d);
    if (rec.type.name.equals("CustomRecord")) {
      Node crt = find(types.get("CustomRecordType"), refId(rec.kid("recType")), null);
      if (crt != null && crt.kid("customFieldList") != null) defs.addAll(crt.kid("customFieldList").kids);
    }
    for (Node d : defs)
      if (id != null && (id.equals(d.id()) || id.equalsIgnoreCase(d.text("scriptId")))) return d;
    return null;
  }

  /** Update: given fields replace, lists replace unless replaceAll="false", custom fields merge by id. */
  private void merge(Node to, Node in) {
    for (Node k : in.kids) {
      Node cur = to.kid(k.name);
      Field f = field(to.type, k.name);
      if (cur != null && k.name.equals("customFieldList") && hasCustomFields(to.type)) {
        for (Node cf : k.kids) {
          cur.kids.removeIf(c -> c.id().equals(cf.id()));
          cur.kids.add(cf);
        }
      } else if (cur != null && f != null && isList(f) && "false".equals(k.attrs.get("replaceAll"))) {
        for (Node line : k.kids) {
          Node same = null;
          for (Node c : cur.kids)
            if (line.text("line") != null && line.text("line").equals(c.text("line"))) same = c;
          if (same == null) cur.kids.add(line);
          else for (Node field : line.kids) {
            same.kids.removeIf(c -> c.name.equals(field.name));
            same.kids.add(field);
          }
        }
      } else {
        to.kids.remove(cur);
        to.kids.add(k);
      }
    }
  }

  /** Fields the server sets and the rules a record must meet before it is stored. */
  private void rules(Node r, boolean isNew) {
    Node nulls = r.kid("nullFieldList");
    if (nulls != null) {
      r.kids.remove(nulls);
      for (Node n : nulls.kids) {
        r.kids.removeIf(k -> k.name.equals(n.text));
        if (r.kid("customFieldList") != null) r.kid("customFieldList").kids.removeIf(c -> n.text.equals(c.attrs.get("scriptId")) || n.text.equals(c.id()));
      }
      r.kids.removeIf(k -> k.name.equals("customFieldList") && k.kids.isEmpty());
    }
    for (Node k : r.kids) k.attrs.remove("replaceAll");
    // A checkbox is never empty: one not given is unchecked (includeName, checked by default, is true).
    for (Type b = r.type; b != null; b = types.get(b.base))
      for (Field f : b.fields.values())
        if (f.type.equals("xsd:boolean") && r.kid(f.name) == null) set(r, f.name, String.valueOf(f.name.equals("includeName")));
    for (String f : new String[] {"dateCreated", "created", "lastModifiedDate", "lastModified"})
      if (field(r.type, f) != null && (!seeding || r.kid(f) == null) && (isNew || f.startsWith("last"))) set(r, f, now());
    String id = r.id();
    switch (r.type.name) {
      case "Customer" -> {
        if (r.text("entityId") == null) {
          if (r.text("companyName") == null) throw new NsError("USER_ERROR", "Please enter value(s) for: Company Name");
          set(r, "entityId", r.text("companyName"));
        }
        for (Node o : of(r.type))
          if (!o.id().equals(id) && r.text("entityId").equalsIgnoreCase(o.text("entityId"))) throw new NsError("DUP_ENTITY", "This entity already exists.");
      }
      case "SalesOrder" -> {
        require(r, "entity");
        Node cust = find(types.get("Customer"), refId(r.kid("entity")), r.kid("entity") == null ? null : r.kid("entity").attrs.get("externalId"));
        if (cust == null) throw new NsError("INVALID_KEY_OR_REF", "Invalid entity reference key " + refId(r.kid("entity")) + ".");
        r.kid("entity").attrs.put("internalId", cust.id());
        r.kid("entity").kids.clear();
        r.kid("entity").kids.add(text(new Node("name", "platformCore"), displayName(cust)));
        List<Node> lines = r.kid("itemList") == null ? List.of() : r.kid("itemList").kids;
        if (lines.isEmpty()) throw new NsError("USER_ERROR", "You must enter at least one line item for this transaction.");
        long line = 0;
        for (Node l : lines) line = Math.max(line, l.text("line") == null ? 0 : Long.parseLong(l.text("line")));
        BigDecimal total = BigDecimal.ZERO;
        for (Node l : lines) {
          if (empty(refId(l.kid("item")))) throw new NsError("USER_ERROR", "Please enter value(s) for: Item");
          if (l.text("line") == null) set(l, "line", String.valueOf(++line));
          if (l.text("quantity") == null) set(l, "quantity", "1");
          if (l.text("amount") == null && l.text("rate") != null) set(l, "amount", String.valueOf(new BigDecimal(l.text("quantity")).multiply(new BigDecimal(l.text("rate"))).doubleValue()));
          total = total.add(new BigDecimal(l.text("amount") == null ? "0" : l.text("amount")));
        }
        set(r, "total", String.valueOf(total.doubleValue()));
        if (r.text("tranId") == null) set(r, "tranId", "SO" + id);
        if (r.text("tranDate") == null) set(r, "tranDate", now());
        if (r.text("orderStatus") == null) set(r, "orderStatus", "_pendingFulfillment");
      }
      case "CustomRecord" -> {
        require(r, "recType");
        Node crt = find(types.get("CustomRecordType"), refId(r.kid("recType")), "");
        if (crt == null) throw new NsError("INVALID_KEY_OR_REF", "Invalid recType reference key " + refId(r.kid("recType")) + ".");
        if (r.text("name") == null && !"false".equals(crt.text("includeName"))) throw new NsError("USER_ERROR", "Please enter value(s) for: Name");
      }
      case "Currency" -> require(r, "name", "symbol");
      case "CustomRecordType" -> require(r, "recordName");
      case "EntityCustomField", "TransactionBodyCustomField" -> require(r, "label");
      default -> { }
    }
    if (r.type.name.startsWith("Custom") || r.type.name.endsWith("CustomField"))
      if (r.text("scriptId") == null && field(r.type, "scriptId") != null) set(r, "scriptId", (r.type.name.startsWith("Entity") ? "custentity" : r.type.name.startsWith("Transaction") ? "custbody" : "customrecord") + id);
  }

  private void require(Node r, String... fields) {
    for (String f : fields)
      if (r.kid(f) == null || r.kid(f).kids.isEmpty() && r.kid(f).attrs.isEmpty() && empty(r.text(f))) throw new NsError("USER_ERROR", "Please enter value(s) for: " + f);
  }

  private static Node text(Node n, String text) {
    n.text = text;
    return n;
  }

  /** Sets field f of a record or line, keeping the schema's order of fields. */
  private void set(Node n, String f, String value) {
    Type t = n.type;
    if (t == null) t = n.name.equals("item") ? types.get("SalesOrderItem") : null;
    Node k = n.kid(f);
    if (k == null) n.kids.add(k = new Node(f, field(t, f).owner.prefix));
    k.text = value;
    List<String> order = new ArrayList<>();
    for (Type b = t; b != null; b = types.get(b.base)) order.addAll(0, b.fields.keySet());
    n.kids.sort(Comparator.comparingInt(x -> order.indexOf(x.name)));
  }

  private Node delete(Element ref) {
    Node old = resolve(ref);
    if (old == null) throw new NsError("RCRD_DSNT_EXIST", "That record does not exist.");
    if (old.type.name.equals("Customer"))
      for (Node so : of(types.get("SalesOrder")))
        if (old.id().equals(refId(so.kid("entity")))) throw new NsError("USER_ERROR", "This record cannot be deleted because it has dependent records.");
    records.remove(old);
    deleted.add(new String[] {now(), typeName(old), old.id(), displayName(old), refId(old.kid("recType"))});
    return old;
  }

  /** The login user, its roles, and records, deletions and saved searches to start from. */
  void seed() {
    // A NetSuite account keeps its records, but this store holds them only in memory: each call to
    // seed() drops every record, deletion, saved search and role and rebuilds them from SEED and
    // the fixed entries below.
    records.clear();
    deleted.clear();
    savedSearches.clear();
    roles.clear();
    email = NetSuiteStub.EMAIL;
    password = NetSuiteStub.PASSWORD;
    account = NetSuiteStub.ACCOUNT;
    accountName = "Stand-in Test Account";
    roles.add(new String[] {"3", "Administrator"});
    roles.add(new String[] {"1033", "Sales Manager"});
    nextId = 5000;
    seeding = true;
    try {
      for (Element e : Xml.kids(Xml.parse("<seed xmlns:xsi=\"" + Xml.XSI + "\">" + SEED + "</seed>"))) write("add", e);
    } finally {
      seeding = false;
    }
    // These deletion-log entries are fixed values with no records behind them, unlike NetSuite,
    // whose deletion log comes from records that were actually deleted.
    deleted.add(new String[] {"2013-02-01T12:00:00.000-08:00", "customer", "999", "Old Customer Co", null});
    deleted.add(new String[] {"2013-04-15T08:30:00.000-07:00", "salesOrder", "1999", "SO1999", null});
    deleted.add(new String[] {"2013-05-01T09:00:00.000-07:00", "customRecord", "3999", "Old Task", "12"});
    savedSearches.add(new String[] {"401", "customsearch_key_customers", "Key customers", "customer",
      "<customFieldList><customField xsi:type=\"SearchBooleanCustomField\" scriptId=\"custentity_key_account\"><searchValue>true</searchValue></customField></customFieldList>",
      "entityId,companyName,email,custentity_tier"});
    savedSearches.add(new String[] {"402", "customsearch_open_orders", "Orders pending fulfillment", "transaction",
      "<orderStatus operator=\"anyOf\"><searchValue>_pendingFulfillment</searchValue></orderStatus>", "tranId,entity,tranDate,total"});
  }

  /** Adds one record given as XML, as a seed (its internalId and dates are kept); returns its internalId. */
  String seedRecord(String xml) {
    seeding = true;
    try {
      return write("add", Xml.kids(Xml.parse("<seed xmlns:xsi=\"" + Xml.XSI + "\">" + xml + "</seed>")).get(0)).id();
    } finally {
      seeding = false;
    }
  }

  private static final String SEED = """
    <r xsi:type="Currency" internalId="1"><name>US Dollar</name><symbol>USD</symbol><exchangeRate>1.0</exchangeRate><isBaseCurrency>true</isBaseCurrency></r>
    <r xsi:type="Currency" internalId="2"><name>Euro</name><symbol>EUR</symbol><exchangeRate>1.31</exchangeRate><isBaseCurrency>false</isBaseCurrency></r>
    <r xsi:type="EntityCustomField" internalId="101"><label>Tier</label><scriptId>custentity_tier</scriptId><fieldType>_freeFormText</fieldType><appliesToCustomer>true</appliesToCustomer></r>
    <r xsi:type="EntityCustomField" internalId="102"><label>Key Account</label><scriptId>custentity_key_account</scriptId><fieldType>_checkBox</fieldType><appliesToCustomer>true</appliesToCustomer></r>
    <r xsi:type="TransactionBodyCustomField" internalId="201"><label>Channel</label><scriptId>custbody_channel</scriptId><fieldType>_freeFormText</fieldType><bodySale>true</bodySale></r>
    <r xsi:type="CustomRecordType" internalId="11"><recordName>Project</recordName><scriptId>customrecord_project</scriptId><includeName>true</includeName><showId>true</showId>
      <showCreationDate>true</showCreationDate><showLastModified>true</showLastModified><customFieldList>
      <customField internalId="301"><label>Budget</label><scriptId>custrecord_budget</scriptId><fieldType>_currency</fieldType></customField>
      <customField internalId="302"><label>Phase</label><scriptId>custrecord_phase</scriptId><fieldType>_freeFormText</fieldType></customField>
      <customField internalId="303"><label>Client</label><scriptId>custrecord_client</scriptId><fieldType>_listRecord</fieldType></customField></customFieldList></r>
    <r xsi:type="Customer" internalId="1001"><entityId>Acme Corp</entityId><companyName>Acme Corp</companyName><email>orders@acme.example</email><phone>206-555-0100</phone>
      <stage>_customer</stage><entityStatus internalId="13"><name>CUSTOMER-Closed Won</name></entityStatus><creditLimit>50000.0</creditLimit><balance>1200.5</balance>
      <dateCreated>2013-01-15T09:30:00.000-08:00</dateCreated>
      <addressbookList><addressbook><defaultShipping>true</defaultShipping><defaultBilling>true</defaultBilling><label>Main</label><addr1>1 Pine St</addr1><city>Seattle</city><zip>98101</zip><country>_unitedStates</country></addressbook>
      <addressbook><defaultShipping>false</defaultShipping><defaultBilling>false</defaultBilling><label>Depot</label><addr1>9 Dock Rd</addr1><city>Tacoma</city><zip>98402</zip><country>_unitedStates</country></addressbook></addressbookList>
      <customFieldList><customField xsi:type="StringCustomFieldRef" scriptId="custentity_tier"><value>Gold</value></customField>
      <customField xsi:type="BooleanCustomFieldRef" scriptId="custentity_key_account"><value>true</value></customField></customFieldList></r>
    <r xsi:type="Customer" internalId="1002"><entityId>Globex Inc</entityId><companyName>Globex Inc</companyName><email>info@globex.example</email><stage>_prospect</stage>
      <creditLimit>20000.0</creditLimit><balance>0.0</balance><dateCreated>2013-03-02T14:00:00.000-08:00</dateCreated>
      <addressbookList><addressbook><defaultShipping>true</defaultShipping><defaultBilling>true</defaultBilling><label>HQ</label><addr1>42 Main St</addr1><city>Springfield</city><zip>62701</zip><country>_unitedStates</country></addressbook></addressbookList>
      <customFieldList><customField xsi:type="StringCustomFieldRef" scriptId="custentity_tier"><value>Silver</value></customField>
      <customField xsi:type="BooleanCustomFieldRef" scriptId="custentity_key_account"><value>false</value></customField></customFieldList></r>
    <r xsi:type="Customer" internalId="1003"><entityId>Initech</entityId><companyName>Initech</companyName><email>contact@initech.example</email><phone>512-555-0199</phone>
      <stage>_lead</stage><creditLimit>5000.0</creditLimit><balance>250.0</balance><dateCreated>2013-05-20T08:15:00.000-07:00</dateCreated>
      <customFieldList><customField xsi:type="StringCustomFieldRef" scriptId="custentity_tier"><value>Gold</value></customField></customFieldList></r>
    <r xsi:type="Customer" internalId="1004"><entityId>Umbrella LLC</entityId><companyName>Umbrella LLC</companyName><isInactive>true</isInactive><stage>_customer</stage><creditLimit>0.0</creditLimit>
      <balance>0.0</balance><dateCreated>2012-11-30T16:45:00.000-08:00</dateCreated></r>
    <r xsi:type="Customer" internalId="1005" externalId="EXT-STARK"><entityId>Stark Industries</entityId><companyName>Stark Industries</companyName><email>ap@stark.example</email>
      <stage>_customer</stage><creditLimit>100000.0</creditLimit><balance>9800.0</balance><dateCreated>2013-06-01T11:00:00.000-07:00</dateCreated>
      <customFieldList><customField xsi:type="StringCustomFieldRef" scriptId="custentity_tier"><value>Platinum</value></customField>
      <customField xsi:type="BooleanCustomFieldRef" scriptId="custentity_key_account"><value>true</value></customField></customFieldList></r>
    <r xsi:type="SalesOrder" internalId="2001"><entity internalId="1001"/><tranId>SO2001</tranId><tranDate>2013-06-10T00:00:00.000-07:00</tranDate><orderStatus>_pendingFulfillment</orderStatus>
      <memo>First order</memo><itemList>
      <item><item internalId="501"><name>Widget</name></item><line>1</line><description>Blue widget</description><quantity>10.0</quantity><rate>2.50</rate></item>
      <item><item internalId="502"><name>Gadget</name></item><line>2</line><description>Gadget XL</description><quantity>3.0</quantity><rate>19.99</rate></item></itemList>
      <customFieldList><customField xsi:type="StringCustomFieldRef" scriptId="custbody_channel"><value>Web</value></customField></customFieldList></r>
    <r xsi:type="SalesOrder" internalId="2002"><entity internalId="1003"/><tranId>SO2002</tranId><tranDate>2013-06-12T00:00:00.000-07:00</tranDate><orderStatus>_pendingBilling</orderStatus>
      <itemList>
      <item><item internalId="501"><name>Widget</name></item><line>1</line><quantity>100.0</quantity><rate>2.25</rate></item></itemList>
      <customFieldList><customField xsi:type="StringCustomFieldRef" scriptId="custbody_channel"><value>Phone</value></customField></customFieldList></r>
    <r xsi:type="CustomRecord" internalId="3001"><recType internalId="11"><name>Project</name></recType><name>Website Redesign</name>
      <created>2013-04-01T09:00:00.000-07:00</created><customFieldList>
      <customField xsi:type="DoubleCustomFieldRef" scriptId="custrecord_budget"><value>15000.0</value></customField>
      <customField xsi:type="StringCustomFieldRef" scriptId="custrecord_phase"><value>Design</value></customField></customFieldList></r>
    <r xsi:type="CustomRecord" internalId="3002"><recType internalId="11"><name>Project</name></recType><name>ERP Rollout</name>
      <created>2013-05-15T09:00:00.000-07:00</created><customFieldList>
      <customField xsi:type="DoubleCustomFieldRef" scriptId="custrecord_budget"><value>80000.0</value></customField>
      <customField xsi:type="StringCustomFieldRef" scriptId="custrecord_phase"><value>Planning</value></customField></customFieldList></r>
    """;
}
