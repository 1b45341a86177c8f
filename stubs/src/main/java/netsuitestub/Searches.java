/*
 * Runs search requests over the RecordStore records. search resolves the searchRecord's xsi:type
 * to a family and gathers criteria from a saved search and the basic element. It keeps the
 * internalIds of the candidates that match every criterion, sorted numerically, and stores the
 * result in snaps under a new search id. It then renders page 1, and more renders later pages of a
 * stored result. match, test, values and customValues evaluate one criterion. page and row render
 * either full records or column rows.
 */
package netsuitestub;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import netsuitestub.RecordStore.Field;
import netsuitestub.RecordStore.Node;
import netsuitestub.RecordStore.Type;
import org.w3c.dom.Element;

/**
 * The stand-in's search: evaluates basic and advanced criteria (string, number, date, boolean,
 * select and enum fields, custom fields, saved searches) over the stored records, and keeps each
 * result for paging through searchMoreWithId.
 */
final class Searches {
  /** One search's result: the matching internalIds and how to show them. */
  private static final class Snap {
    String family, id;
    List<String> ids;
    int pageSize;
    boolean bodyOnly;
    List<String[]> columns;
  }

  private final RecordStore store;
  private final Map<String, Snap> snaps = new HashMap<>();
  private int counter;

  Searches(RecordStore store) {
    this.store = store;
  }

  void clear() {
    snaps.clear();
  }

  /** A searchResult for a search request; errors come back as its status. */
  String search(Element req, int pageSize, boolean bodyOnly) {
    try {
      Element sr = Xml.kid(req, "searchRecord");
      String xt = Xml.xsiType(sr);
      if (xt == null || store.types.get(xt) == null) throw new NsError("INVALID_SEARCH", "Unknown search type " + xt + ".");
      boolean adv = xt.endsWith("SearchAdvanced");
      Snap s = new Snap();
      s.family = xt.replaceAll("Search(Advanced|Basic)?$", "");
      Type basicType = store.types.get(s.family + "SearchBasic"), rowType = store.types.get(s.family + "SearchRowBasic");
      if (basicType == null) throw new NsError("INVALID_SEARCH", "Unknown search type " + xt + ".");
      if (pageSize < 5 || pageSize > 1000) throw new NsError("INVALID_PAGESIZE", "The page size must be between 5 and 1000.");
      List<Element> conds = new ArrayList<>();
      String[] saved = saved(sr, adv, s.family);
      if (saved != null) conds.addAll(Xml.kids(Xml.parse("<basic xmlns:xsi=\"" + Xml.XSI + "\">" + saved[4] + "</basic>")));
      Element crit = adv ? Xml.kid(sr, "criteria") : xt.endsWith("SearchBasic") ? null : sr;
      Element basic = xt.endsWith("SearchBasic") ? sr : Xml.kid(crit, "basic");
      // NetSuite also accepts join elements beside basic inside criteria, but this stub rejects
      // any child other than basic.
      for (Element k : Xml.kids(crit))
        if (k != basic) throw new NsError("INVALID_SEARCH", "The stand-in does not support the join " + Xml.local(k) + ".");
      conds.addAll(Xml.kids(basic));
      Element cols = adv ? Xml.kid(Xml.kid(sr, "columns"), "basic") : null;
      if (cols != null) s.columns = columns(cols, rowType);
      else if (saved != null) s.columns = savedColumns(saved[5], rowType);
      s.ids = new ArrayList<>();
      for (Node r : candidates(s.family)) {
        boolean all = true;
        for (Element c : conds) all &= match(r, c, basicType);
        if (all) s.ids.add(r.id());
      }
      s.ids.sort(Comparator.comparingLong(Long::parseLong));
      s.pageSize = pageSize;
      s.bodyOnly = bodyOnly;
      s.id = "WEBSERVICES_" + store.account + "_" + (++counter) + "_" + Long.toHexString(System.nanoTime());
      snaps.put(s.id, s);
      return page(s, 1);
    } catch (NsError e) {
      return "<platformCore:searchResult>" + SoapService.status(e) + "</platformCore:searchResult>";
    }
  }

  /** A further page of an earlier search. */
  String more(Element req) {
    try {
      Snap s = snaps.get(Xml.text(Xml.kid(req, "searchId")));
      if (s == null) throw new NsError("INVALID_SEARCH", "The search " + Xml.text(Xml.kid(req, "searchId")) + " does not exist or has expired.");
      String index = Xml.text(Xml.kid(req, "pageIndex"));
      if (index == null || !index.matches("\\d{1,9}")) throw new NsError("INVALID_PAGE_INDEX", "Invalid page index " + index + ".");
      return page(s, Integer.parseInt(index));
    } catch (NsError e) {
      return "<platformCore:searchResult>" + SoapService.status(e) + "</platformCore:searchResult>";
    }
  }

  private String[] saved(Element sr, boolean adv, String family) {
    String id = Xml.attr(sr, "savedSearchId") != null ? Xml.attr(sr, "savedSearchId") : Xml.attr(sr, "savedSearchScriptId");
    if (RecordStore.empty(id)) return null;
    for (String[] s : store.savedSearches)
      if (s[0].equals(id) || s[1].equalsIgnoreCase(id)) {
        if (!adv || !s[3].equalsIgnoreCase(family)) throw new NsError("INVALID_SEARCH", "The saved search " + id + " is a " + s[3] + " search; use a " + s[3] + " advanced search.");
        return s;
      }
    throw new NsError("INVALID_SAVED_SEARCH", "The saved search " + id + " does not exist.");
  }

  private List<Node> candidates(String family) {
    if (!family.equals("Transaction")) return store.of(store.types.get(family));
    List<Node> l = new ArrayList<>();
    for (Node r : store.records)
      if (r.type.prefix.equals("tranSales")) l.add(r);
    return l;
  }

  private boolean match(Node r, Element c, Type basicType) {
    String name = Xml.local(c);
    Field f = store.field(basicType, name);
    if (f == null) throw new NsError("INVALID_SEARCH_FIELD", "The field " + name + " is not a search field of " + basicType.name + ".");
    if (f.typeName().equals("SearchCustomFieldList")) {
      boolean all = true;
      for (Element cf : Xml.kids(c)) {
        Type t = store.types.get(String.valueOf(Xml.xsiType(cf)));
        if (t == null || !store.extendsType(t, "SearchCustomField")) throw new NsError("INVALID_SEARCH_FIELD", "Invalid custom field criteria type " + Xml.xsiType(cf) + ".");
        all &= test(t.name, cf, customValues(r, Xml.attr(cf, "internalId") != null ? Xml.attr(cf, "internalId") : Xml.attr(cf, "scriptId"), t.name.contains("Select")));
      }
      return all;
    }
    if (f.typeName().equals("RecordRef")) return Xml.attr(c, "internalId") == null || Xml.attr(c, "internalId").equals(RecordStore.refId(r.kid(name)));
    return test(f.typeName(), c, values(r, name, f.typeName().equals("SearchMultiSelectField")));
  }

  /**
   * A field's values: the record's own ids and type, its field, or the field on its list lines.
   * References (ref) are given as "i:internalId" and "e:externalId".
   */
  private static List<String> values(Node r, String name, boolean ref) {
    List<String> l = new ArrayList<>();
    String ext = r.attrs.get("externalId");
    switch (name) {
      case "internalId", "internalIdNumber" -> l.add(ref ? "i:" + r.id() : r.id());
      case "externalId", "externalIdString" -> { if (ext != null) l.add(ref ? "e:" + ext : ext); }
      case "type" -> l.add("_" + RecordStore.typeName(r));
      default -> {
        List<Node> nodes = new ArrayList<>();
        for (Node k : r.kids)
          if (k.name.equals(name)) nodes.add(k);
        if (nodes.isEmpty()) r.all(name, nodes);
        for (Node n : nodes) refs(n, ref, l);
      }
    }
    return l;
  }

  private static void refs(Node n, boolean ref, List<String> into) {
    if (!ref && n.text != null) into.add(n.text);
    if (ref && n.attrs.get("internalId") != null) into.add("i:" + n.attrs.get("internalId"));
    if (ref && n.attrs.get("externalId") != null) into.add("e:" + n.attrs.get("externalId"));
  }

  private static List<String> customValues(Node r, String id, boolean ref) {
    List<String> l = new ArrayList<>();
    Node list = r.kid("customFieldList");
    if (list != null && id != null)
      for (Node c : list.kids)
        if (id.equals(c.id()) || id.equalsIgnoreCase(c.attrs.get("scriptId")))
          for (Node v : c.kids) refs(v, ref, l);
    return l;
  }

  /** Whether a criterion of the given search field type holds for any of the values. */
  static boolean test(String kind, Element c, List<String> vals) {
    List<Element> sv = Xml.kids(c, "searchValue");
    String a = sv.isEmpty() ? null : Xml.text(sv.get(0)), b = Xml.text(Xml.kid(c, "searchValue2"));
    if (kind.contains("Boolean")) return vals.contains("true") == "true".equals(a);
    String op = Xml.attr(c, "operator"), pos = op;
    if (op == null) throw new NsError("INVALID_SEARCH_OPERATOR", "An operator is required for " + Xml.local(c) + ".");
    boolean neg = true;
    if (op.equals("isNot")) pos = "is";
    else if (op.equals("doesNotContain")) pos = "contains";
    else if (op.equals("doesNotStartWith")) pos = "startsWith";
    else if (op.equals("noneOf")) pos = "anyOf";
    else if (op.startsWith("not")) pos = Character.toLowerCase(op.charAt(3)) + op.substring(4);
    else neg = false;
    if (pos.equals("empty")) return neg != vals.stream().allMatch(RecordStore::empty);
    boolean none = false;
    Predicate<String> p;
    if (kind.contains("MultiSelect")) {
      if (!pos.equals("anyOf")) throw badOp(op, kind);
      Set<String> want = new HashSet<>();
      for (Element v : sv) want.add(kind.contains("Enum") ? Xml.text(v) : Xml.attr(v, "internalId") != null ? "i:" + Xml.attr(v, "internalId") : "e:" + Xml.attr(v, "externalId"));
      none = want.contains("i:@NONE@");
      p = want::contains;
    } else if (a == null) {
      throw new NsError("INVALID_SEARCH_VALUE", "A searchValue is required for " + Xml.local(c) + ".");
    } else if (kind.contains("String")) {
      String x = a.toLowerCase();
      p = switch (pos) {
        case "is" -> v -> v.equalsIgnoreCase(x);
        case "contains" -> v -> v.toLowerCase().contains(x);
        case "startsWith" -> v -> v.toLowerCase().startsWith(x);
        case "hasKeywords" -> v -> Arrays.stream(x.split("\\s+")).allMatch(v.toLowerCase()::contains);
        default -> throw badOp(op, kind);
      };
    } else if (kind.contains("Double") || kind.contains("Long")) {
      double lo = number(a, c), hi = b == null ? Double.NaN : number(b, c);
      p = switch (pos) {
        case "equalTo" -> v -> num(v) == lo;
        case "greaterThan" -> v -> num(v) > lo;
        case "greaterThanOrEqualTo" -> v -> num(v) >= lo;
        case "lessThan" -> v -> num(v) < lo;
        case "lessThanOrEqualTo" -> v -> num(v) <= lo;
        case "between" -> v -> num(v) >= lo && num(v) <= hi;
        default -> throw badOp(op, kind);
      };
    } else if (kind.contains("Date")) {
      boolean days = !a.contains("T") && !a.contains(" ");
      OffsetDateTime lo = when(a, c), hi = b == null ? null : when(b, c);
      p = switch (pos) {
        case "on" -> v -> cmp(v, lo, true) == 0;
        case "before" -> v -> cmp(v, lo, days) < 0;
        case "after" -> v -> cmp(v, lo, days) > 0;
        case "onOrBefore" -> v -> cmp(v, lo, days) <= 0;
        case "onOrAfter" -> v -> cmp(v, lo, days) >= 0;
        case "within" -> v -> hi != null && cmp(v, lo, days) >= 0 && cmp(v, hi, days) <= 0;
        default -> throw badOp(op, kind);
      };
    } else {
      throw badOp(op, kind);
    }
    boolean m = vals.stream().anyMatch(v -> v != null && p.test(v)) || none && vals.isEmpty();
    return neg != m;
  }

  private static NsError badOp(String op, String kind) {
    return new NsError("INVALID_SEARCH_OPERATOR", "The operator " + op + " is not valid for a " + kind + ".");
  }

  private static double number(String s, Element c) {
    double d = num(s);
    if (Double.isNaN(d)) throw new NsError("INVALID_SEARCH_VALUE", "Invalid number " + s + " for " + Xml.local(c) + ".");
    return d;
  }

  private static double num(String s) {
    try {
      return Double.parseDouble(s.trim());
    } catch (RuntimeException e) {
      return Double.NaN;
    }
  }

  private static OffsetDateTime when(String s, Element c) {
    OffsetDateTime d = date(s);
    if (d == null) throw new NsError("INVALID_SEARCH_VALUE", "Invalid date " + s + " for " + Xml.local(c) + ".");
    return d;
  }

  /** Compares a stored date with a search date, by calendar day or by instant; unreadable values sort first. */
  private static int cmp(String v, OffsetDateTime d, boolean days) {
    OffsetDateTime x = date(v);
    if (x == null) return Integer.MIN_VALUE;
    return days ? x.toLocalDate().compareTo(d.toLocalDate()) : x.toInstant().compareTo(d.toInstant());
  }

  /** Reads ISO date-times (with or without offset), ISO dates and M/d/yyyy; null when unreadable. */
  static OffsetDateTime date(String s) {
    if (s == null) return null;
    String t = s.trim();
    try {
      return OffsetDateTime.parse(t);
    } catch (RuntimeException e) { }
    try {
      return LocalDateTime.parse(t.replace(' ', 'T')).atOffset(ZoneOffset.UTC);
    } catch (RuntimeException e) { }
    try {
      return LocalDate.parse(t).atStartOfDay().atOffset(ZoneOffset.UTC);
    } catch (RuntimeException e) { }
    try {
      return LocalDate.parse(t, DateTimeFormatter.ofPattern("M/d/yyyy")).atStartOfDay().atOffset(ZoneOffset.UTC);
    } catch (RuntimeException e) {
      return null;
    }
  }

  /** Result columns: name, column type, custom field id. */
  private List<String[]> columns(Element basic, Type rowType) {
    List<String[]> l = new ArrayList<>();
    for (Element k : Xml.kids(basic)) {
      Field f = store.field(rowType, Xml.local(k));
      if (f == null) throw new NsError("INVALID_SEARCH_FIELD", "The column " + Xml.local(k) + " is not a column of " + rowType.name + ".");
      if (f.typeName().equals("SearchColumnCustomFieldList"))
        for (Element cf : Xml.kids(k)) l.add(new String[] {"customField", null, Xml.attr(cf, "internalId") != null ? Xml.attr(cf, "internalId") : Xml.attr(cf, "scriptId")});
      else l.add(new String[] {f.name, f.typeName(), null});
    }
    return l;
  }

  private List<String[]> savedColumns(String csv, Type rowType) {
    List<String[]> l = new ArrayList<>();
    for (String n : csv.split(","))
      l.add(n.startsWith("cust") ? new String[] {"customField", null, n} : new String[] {n, store.field(rowType, n).typeName(), null});
    return l;
  }

  private String page(Snap s, int index) {
    int total = s.ids.size(), pages = (total + s.pageSize - 1) / s.pageSize;
    if (index < 1 || index > Math.max(pages, 1)) throw new NsError("INVALID_PAGE_INDEX", "Invalid page index " + index + "; the search has " + pages + " pages.");
    StringBuilder b = new StringBuilder("<platformCore:searchResult><platformCore:status isSuccess=\"true\"/>");
    b.append(Xml.el("platformCore:totalRecords", total)).append(Xml.el("platformCore:pageSize", s.pageSize)).append(Xml.el("platformCore:totalPages", pages))
      .append(Xml.el("platformCore:pageIndex", index)).append(Xml.el("platformCore:searchId", s.id));
    String list = s.columns == null ? "platformCore:recordList" : "platformCore:searchRowList";
    b.append('<').append(list).append('>');
    for (String id : s.ids.subList(Math.min(total, (index - 1) * s.pageSize), Math.min(total, index * s.pageSize)))
      for (Node r : candidates(s.family))
        if (r.id().equals(id)) b.append(s.columns == null ? store.render(r, s.bodyOnly) : row(r, s));
    return b.append("</").append(list).append("></platformCore:searchResult>").toString();
  }

  private String row(Node r, Snap s) {
    String p = store.types.get(s.family + "SearchRow").prefix;
    StringBuilder b = new StringBuilder("<platformCore:searchRow xsi:type=\"" + p + ":" + s.family + "SearchRow\"><" + p + ":basic xsi:type=\"platformCommon:" + s.family + "SearchRowBasic\">");
    StringBuilder custom = new StringBuilder();
    for (String[] col : s.columns) {
      if (col[2] == null) {
        boolean ref = col[1].equals("SearchColumnSelectField");
        for (String v : values(r, col[0], ref)) {
          if (ref && !v.startsWith("i:")) continue;
          String x = Xml.esc(ref ? v.substring(2) : v);
          b.append("<platformCommon:" + col[0] + "><platformCore:searchValue" + (ref ? " internalId=\"" + x + "\"/>" : ">" + x + "</platformCore:searchValue>") + "</platformCommon:" + col[0] + ">");
        }
        continue;
      }
      Node list = r.kid("customFieldList");
      if (list != null)
        for (Node c : list.kids)
          if (col[2].equals(c.id()) || col[2].equalsIgnoreCase(c.attrs.get("scriptId"))) {
            String t = c.attrs.get("xsi:type").replaceAll(".*:|CustomFieldRef", "").replace("MultiSelect", "Select");
            custom.append("<platformCore:customField xsi:type=\"platformCore:SearchColumn").append(t).append("CustomField\" internalId=\"").append(c.id())
              .append("\" scriptId=\"").append(Xml.esc(c.attrs.get("scriptId"))).append("\">");
            for (Node v : c.kids)
              custom.append("<platformCore:searchValue").append(v.attrs.containsKey("internalId") ? " internalId=\"" + Xml.esc(v.attrs.get("internalId")) + "\">" : ">")
                .append(Xml.esc(v.text == null ? v.text("name") : v.text)).append("</platformCore:searchValue>");
            custom.append("</platformCore:customField>");
          }
    }
    if (custom.length() > 0) b.append("<platformCommon:customFieldList>").append(custom).append("</platformCommon:customFieldList>");
    return b.append("</").append(p).append(":basic></platformCore:searchRow>").toString();
  }
}
