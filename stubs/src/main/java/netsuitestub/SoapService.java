/*
 * Parses each SOAP envelope, rejects a SOAPAction that names a different operation than the body's
 * first element, and dispatches on that element's name while holding the record store's lock. The
 * answer is wrapped in a matching Response envelope, or any error becomes a 500 fault that drops
 * pending cookies. Calls are authorised either by a passport header checked on every call, or by a
 * JSESSIONID cookie found in the in-memory session map that login fills.
 */
package netsuitestub;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import netsuitestub.RecordStore.Node;
import org.w3c.dom.Element;

/**
 * The stand-in's SOAP and REST side: one dispatcher by operation (the SOAPAction must name the
 * body's first element), sessions and passports, and the answers of every operation the driver
 * sends, built as strings.
 */
final class SoapService {
  static final String OK = "<platformCore:status isSuccess=\"true\"/>";

  private final RecordStore store;
  final Searches searches;
  /** JSESSIONID to the role of the session ("" for the default role). */
  private final Map<String, String> sessions = new HashMap<>();
  /** Async jobs: jobId to {final status, writeResponses}. */
  private final Map<String, String[]> jobs = new HashMap<>();
  private final SecureRandom random = new SecureRandom();
  private int jobCounter;

  SoapService(RecordStore store) {
    this.store = store;
    this.searches = new Searches(store);
  }

  void reset() {
    sessions.clear();
    jobs.clear();
    searches.clear();
  }

  static String status(NsError e) {
    return "<platformCore:status isSuccess=\"false\"><platformCore:statusDetail type=\"ERROR\">" + Xml.el("platformCore:code", e.code)
      + Xml.el("platformCore:message", e.getMessage()) + "</platformCore:statusDetail></platformCore:status>";
  }

  NetSuiteStub.Resp handle(String version, String action, String cookies, String body, String host) {
    NetSuiteStub.Resp out = new NetSuiteStub.Resp(200, "text/xml; charset=utf-8", null);
    try {
      Element env = Xml.parse(body);
      List<Element> parts = Xml.kids(Xml.kid(env, "Body"));
      if (parts.isEmpty()) throw new NsError("USER_ERROR", "The SOAP body is empty.");
      Element req = parts.get(0);
      String op = Xml.local(req);
      if (action != null && !action.replace("\"", "").trim().isEmpty() && !action.replace("\"", "").trim().equalsIgnoreCase(op))
        throw new NsError("INVALID_SOAPACTION", "The SOAPAction " + action + " does not match the request " + op + ".");
      String inner;
      synchronized (store) {
        inner = dispatch(op, Xml.kid(env, "Header"), req, cookies, host, out);
      }
      out.body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
        + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"" + Xml.XSI + "\" xmlns:platformMsgs=\"urn:messages_" + version
        + ".platform.webservices.netsuite.com\"" + Schemas.xmlns(version) + "><soapenv:Body><" + op + "Response xmlns=\"urn:messages_" + version
        + ".platform.webservices.netsuite.com\">" + inner + "</" + op + "Response></soapenv:Body></soapenv:Envelope>";
    } catch (RuntimeException e) {
      NsError n = e instanceof NsError ? (NsError) e : new NsError("UNEXPECTED_ERROR", "An unexpected error occurred: " + e);
      String kind = n.code.startsWith("INVALID_LOGIN") || n.code.matches("INVALID_(ACCOUNT|ROLE)") ? "invalidCredentialsFault"
        : n.code.contains("SESSION") ? "invalidSessionFault" : "unexpectedErrorFault";
      out.status = 500;
      out.cookies.clear();
      out.body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body><soapenv:Fault>"
        + "<faultcode>soapenv:Server.userException</faultcode>" + Xml.el("faultstring", n.getMessage()) + "<detail><platformFaults:" + kind
        + " xmlns:platformFaults=\"urn:faults_" + version + ".platform.webservices.netsuite.com\">" + Xml.el("platformFaults:code", n.code)
        + Xml.el("platformFaults:message", n.getMessage()) + "</platformFaults:" + kind + "></detail></soapenv:Fault></soapenv:Body></soapenv:Envelope>";
    }
    return out;
  }

  private String dispatch(String op, Element header, Element req, String cookies, String host, NetSuiteStub.Resp out) {
    if (op.equals("login")) return login(req, out);
    if (op.equals("getDataCenterUrls")) {
      String account = Xml.text(Xml.kid(req, "account"));
      if (!store.account.equalsIgnoreCase(account)) throw new NsError("INVALID_ACCOUNT", "Invalid account number " + account + ".");
      String[] d = domains(host);
      return "<platformCore:getDataCenterUrlsResult>" + OK + "<platformCore:dataCenterUrls>" + Xml.el("platformCore:restDomain", d[0])
        + Xml.el("platformCore:webservicesDomain", d[1]) + Xml.el("platformCore:systemDomain", d[2]) + "</platformCore:dataCenterUrls></platformCore:getDataCenterUrlsResult>";
    }
    String sid = auth(op.equals("logout") ? null : Xml.kid(header, "passport"), cookies);
    String kind = op.replaceFirst("^async", "").replaceFirst("List$", "");
    kind = Character.toLowerCase(kind.charAt(0)) + kind.substring(1);
    switch (op) {
      case "logout": {
        sessions.remove(sid);
        return "<sessionResponse>" + OK + "</sessionResponse>";
      }
      case "search": {
        Element prefs = Xml.kid(header, "searchPreferences");
        String size = Xml.text(Xml.kid(prefs, "pageSize"));
        return searches.search(req, size == null ? 1000 : Integer.parseInt(size), !"false".equals(Xml.text(Xml.kid(prefs, "bodyFieldsOnly"))));
      }
      case "searchMoreWithId":
        return searches.more(req);
      case "get":
        return read(Xml.kid(req, "baseRef"));
      case "getList": {
        StringBuilder b = new StringBuilder("<readResponseList>" + OK);
        for (Element ref : Xml.kids(req, "baseRef")) b.append(read(ref));
        return b.append("</readResponseList>").toString();
      }
      case "add", "update", "upsert", "delete":
        return write(kind, Xml.kids(req).isEmpty() ? req : Xml.kids(req).get(0));
      case "addList", "updateList", "upsertList", "deleteList":
        return "<writeResponseList>" + writeAll(kind, req) + "</writeResponseList>";
      case "asyncAddList", "asyncUpdateList", "asyncUpsertList", "asyncDeleteList": {
        // The writes are applied at once and their final status stored, yet the call reports the
        // job as pending; every later check returns that stored status at 100 percent. NetSuite
        // instead processes async jobs in the background.
        String results = writeAll(kind, req), id = "ASYNCWEBSERVICES_" + store.account + "_" + (++jobCounter);
        jobs.put(id, new String[] {results.contains("isSuccess=\"false\"") ? "finishedWithErrors" : "finished", results});
        return asyncStatus(id, "pending", "0.0");
      }
      case "checkAsyncStatus", "getAsyncResult": {
        String id = Xml.text(Xml.kid(req, "jobId"));
        String[] job = jobs.get(id);
        if (job == null) return status(new NsError("INVALID_JOB_ID", "The job " + id + " does not exist."));
        // Element names keep their case here, as NetSuite reads them.
        String index = Xml.kids(req).stream().filter(k -> Xml.local(k).equals("pageIndex")).map(Xml::text).findFirst().orElse(null);
        if (op.equals("checkAsyncStatus")) return asyncStatus(id, job[0], "100.0");
        if (index != null && !index.isEmpty() && !index.equals("1")) return status(new NsError("INVALID_PAGE_INDEX", "The job " + id + " has one page of results."));
        return "<platformMsgs:asyncResult>" + "<writeResponseList>" + job[1] + "</writeResponseList></platformMsgs:asyncResult>";
      }
      case "getAll": {
        String type = Xml.attr(Xml.kid(req, "record"), "recordType");
        if (!store.enums(store.types.get("GetAllRecordType")).contains(type)) throw new NsError("INVALID_RCRD_TYPE", "Invalid getAll record type " + type + ".");
        List<Node> all = store.recordType(type) == null ? List.of() : store.of(store.recordType(type));
        StringBuilder b = new StringBuilder("<platformCore:getAllResult>" + OK + Xml.el("platformCore:totalRecords", all.size()) + "<platformCore:recordList>");
        for (Node r : all) b.append(store.render(r, false));
        return b.append("</platformCore:recordList></platformCore:getAllResult>").toString();
      }
      case "getDeleted":
        return deleted(req);
      case "getSavedSearch": {
        String type = Xml.attr(Xml.kid(req, "record"), "searchType");
        if (!store.enums(store.types.get("SearchRecordType")).contains(type)) throw new NsError("INVALID_SEARCH_TYPE", "Invalid search type " + type + ".");
        List<String> refs = new ArrayList<>();
        for (String[] s : store.savedSearches)
          if (s[3].equals(type))
            refs.add("<platformCore:recordRef internalId=\"" + s[0] + "\" scriptId=\"" + s[1] + "\" type=\"savedSearch\">" + Xml.el("platformCore:name", s[2]) + "</platformCore:recordRef>");
        return "<platformCore:getSavedSearchResult>" + OK + Xml.el("platformCore:totalRecords", refs.size()) + "<platformCore:recordRefList>" + String.join("", refs)
          + "</platformCore:recordRefList></platformCore:getSavedSearchResult>";
      }
      case "getCustomizationId": {
        String type = Xml.attr(Xml.kid(req, "customizationType"), "getCustomizationType");
        if (!store.enums(store.types.get("GetCustomizationType")).contains(type)) throw new NsError("INVALID_CUSTOMIZATION_TYPE", "Invalid customization type " + type + ".");
        boolean inactive = "true".equals(Xml.text(Xml.kid(req, "includeInactives")));
        List<String> refs = new ArrayList<>();
        if (store.recordType(type) != null)
          for (Node r : store.of(store.recordType(type)))
            if (inactive || !"true".equals(r.text("isInactive")))
              refs.add("<platformCore:customizationRef internalId=\"" + r.id() + "\" scriptId=\"" + Xml.esc(r.text("scriptId")) + "\" type=\"" + type + "\">"
                + Xml.el("platformCore:name", RecordStore.displayName(r)) + "</platformCore:customizationRef>");
        return "<platformCore:getCustomizationIdResult>" + OK + Xml.el("platformCore:totalRecords", refs.size()) + "<platformCore:customizationRefList>"
          + String.join("", refs) + "</platformCore:customizationRefList></platformCore:getCustomizationIdResult>";
      }
      default:
        throw new NsError("UNSUPPORTED_OPERATION", "The stand-in does not support the operation " + op + ".");
    }
  }

  /** Checks a passport, or else the session cookie; returns the session id (null with a passport). */
  private String auth(Element passport, String cookies) {
    if (passport != null) {
      passport(passport);
      return null;
    }
    String sid = null;
    for (String c : cookies == null ? new String[0] : cookies.split(";"))
      if (c.trim().startsWith("JSESSIONID=")) sid = c.trim().substring(11);
    if (sid == null) throw new NsError("SESSION_REQUIRED", "A session cookie or a passport is required. Please log in.");
    // A session stays valid until logout or reset however long it sits idle, unlike NetSuite,
    // whose sessions time out.
    if (!sessions.containsKey(sid)) throw new NsError("SESSION_TIMED_OUT", "Your connection has timed out. Please log in again.");
    return sid;
  }

  private String passport(Element p) {
    String email = Xml.text(Xml.kid(p, "email")), password = Xml.text(Xml.kid(p, "password")), account = Xml.text(Xml.kid(p, "account"));
    String role = Xml.attr(Xml.kid(p, "role"), "internalId");
    if (!store.email.equalsIgnoreCase(email) || !store.password.equals(password))
      throw new NsError("INVALID_LOGIN_CREDENTIALS", "You have entered an invalid email address or password. Please try again.");
    if (!store.account.equalsIgnoreCase(account)) throw new NsError("INVALID_ACCOUNT", "Invalid account number " + account + ".");
    boolean known = role == null;
    for (String[] r : store.roles) known |= r[0].equals(role);
    if (!known) throw new NsError("INVALID_ROLE", "Your role " + role + " does not give you permission to log in.");
    return role == null ? "" : role;
  }

  private String login(Element req, NetSuiteStub.Resp out) {
    Element p = Xml.kid(req, "passport");
    if (p == null) throw new NsError("INVALID_LOGIN_CREDENTIALS", "A passport is required to log in.");
    String role = passport(p);
    byte[] id = new byte[16];
    random.nextBytes(id);
    String sid = new java.math.BigInteger(1, id).toString(16);
    sessions.put(sid, role);
    out.cookies.add("JSESSIONID=" + sid + "; Path=/; Secure");
    out.cookies.add("NS_ROUTING_VERSION=LAGGING; Path=/");
    StringBuilder b = new StringBuilder("<sessionResponse>" + OK + "<platformCore:wsRoleList>");
    for (String[] r : store.roles)
      b.append("<platformCore:wsRole><platformCore:role internalId=\"").append(r[0]).append("\">").append(Xml.el("platformCore:name", r[1]))
        .append("</platformCore:role>").append(Xml.el("platformCore:isDefault", r == store.roles.get(0))).append("</platformCore:wsRole>");
    return b.append("</platformCore:wsRoleList></sessionResponse>").toString();
  }

  private String writeAll(String kind, Element req) {
    StringBuilder b = new StringBuilder();
    for (Element e : Xml.kids(req)) b.append(write(kind, e));
    return b.toString();
  }

  /** One writeResponse: the record's baseRef, or the reason it was refused. */
  private String write(String kind, Element e) {
    try {
      Node r = store.write(kind, e);
      String ext = r.attrs.get("externalId") == null ? "" : " externalId=\"" + Xml.esc(r.attrs.get("externalId")) + "\"";
      // xsi:type goes first: the driver keys attributes by local name, so the later "type" wins.
      String ref = r.type.name.equals("CustomRecord") ? "xsi:type=\"platformCore:CustomRecordRef\" typeId=\"" + RecordStore.refId(r.kid("recType")) + "\""
        : "xsi:type=\"platformCore:RecordRef\" type=\"" + RecordStore.typeName(r) + "\"";
      return "<writeResponse>" + OK + "<baseRef " + ref + " internalId=\"" + r.id() + "\"" + ext + "/></writeResponse>";
    } catch (RuntimeException x) {
      NsError n = x instanceof NsError ? (NsError) x : new NsError("UNEXPECTED_ERROR", "An unexpected error occurred: " + x);
      return "<writeResponse>" + status(n) + "</writeResponse>";
    }
  }

  private String read(Element ref) {
    try {
      Node r = ref == null ? null : store.resolve(ref);
      if (r == null) throw new NsError("RCRD_DSNT_EXIST", "That record does not exist.");
      return "<readResponse>" + OK + store.render(r, false) + "</readResponse>";
    } catch (NsError e) {
      return "<readResponse>" + status(e) + "</readResponse>";
    }
  }

  private static String asyncStatus(String id, String status, String percent) {
    return "<platformMsgs:asyncStatusResult>" + Xml.el("platformCore:jobId", id) + Xml.el("platformCore:status", status)
      + Xml.el("platformCore:percentCompleted", percent) + Xml.el("platformCore:estRemainingDuration", "0.0") + "</platformMsgs:asyncStatusResult>";
  }

  private String deleted(Element req) {
    StringBuilder b = new StringBuilder();
    int n = 0;
    try {
      Element filter = Xml.kid(req, "getDeletedFilter");
      if (filter == null) throw new NsError("USER_ERROR", "A getDeletedFilter is required.");
      Element date = Xml.kid(filter, "deletedDate"), type = Xml.kid(filter, "type");
      for (String[] d : store.deleted) {
        if (date != null && !Searches.test("SearchDateField", date, List.of(d[0]))) continue;
        if (type != null && !Searches.test("SearchEnumMultiSelectField", type, List.of(d[1]))) continue;
        n++;
        String ref = d[4] == null ? " xsi:type=\"platformCore:RecordRef\" type=\"" + d[1] + "\"" : " xsi:type=\"platformCore:CustomRecordRef\" typeId=\"" + d[4] + "\"";
        b.append("<platformCore:deletedRecord>").append(Xml.el("platformCore:deletedDate", d[0])).append("<platformCore:record").append(ref)
          .append(" internalId=\"").append(d[2]).append("\">").append(Xml.el("platformCore:name", d[3])).append("</platformCore:record></platformCore:deletedRecord>");
      }
    } catch (NsError e) {
      return "<platformCore:getDeletedResult>" + status(e) + "</platformCore:getDeletedResult>";
    }
    // Every matching deleted record comes back in one page, with a fixed page size of 1000 and any
    // requested page index ignored, whereas NetSuite splits getDeleted results into pages.
    return "<platformCore:getDeletedResult>" + OK + Xml.el("platformCore:totalRecords", n) + Xml.el("platformCore:pageSize", 1000)
      + Xml.el("platformCore:totalPages", n == 0 ? 0 : 1) + Xml.el("platformCore:pageIndex", 1) + "<platformCore:deletedRecordList>" + b
      + "</platformCore:deletedRecordList></platformCore:getDeletedResult>";
  }

  /** REST domain, web services domain and system domain of the data center serving host. */
  static String[] domains(String host) {
    // Only whether the host contains "sandbox" picks the domains here, while NetSuite returns
    // domains specific to the account.
    String dc = host != null && host.contains("sandbox") ? "sandbox" : "na1";
    return new String[] {"https://rest." + dc + ".netsuite.com", "https://webservices." + dc + ".netsuite.com", "https://system." + dc + ".netsuite.com"};
  }

  /** GET /rest/roles: the user's accounts and roles as JSON, authenticated by an NLAuth header. */
  NetSuiteStub.Resp roles(String authorization, String host) {
    Map<String, String> nl = new HashMap<>();
    Matcher m = Pattern.compile("nlauth_(\\w+)=(.*?)(?=,\\s*nlauth_\\w+=|$)").matcher(authorization == null ? "" : authorization);
    while (m.find()) nl.put(m.group(1).toLowerCase(), m.group(2).trim().replaceAll("^\"(.*)\"$", "$1"));
    synchronized (store) {
      if (authorization == null || !authorization.startsWith("NLAuth "))
        return json(401, "{\"error\":{\"code\":\"USER_ERROR\",\"message\":\"Authentication is required: send an NLAuth authorization header.\"}}");
      if (!store.email.equalsIgnoreCase(nl.get("email")) || !store.password.equals(nl.get("signature")))
        return json(401, "{\"error\":{\"code\":\"INVALID_LOGIN_CREDENTIALS\",\"message\":\"You have entered an invalid email address or password. Please try again.\"}}");
      String[] d = domains(host);
      List<String> items = new ArrayList<>();
      for (String[] r : store.roles)
        items.add("{\"account\":{\"internalId\":\"" + js(store.account) + "\",\"name\":\"" + js(store.accountName) + "\",\"type\":\"DEVELOPMENT\"},\"role\":{\"internalId\":"
          + r[0] + ",\"name\":\"" + js(r[1]) + "\"},\"dataCenterURLs\":{\"webservicesDomain\":\"" + d[1] + "\",\"restDomain\":\"" + d[0] + "\",\"systemDomain\":\"" + d[2] + "\"}}");
      return json(200, "[" + String.join(",", items) + "]");
    }
  }

  private static NetSuiteStub.Resp json(int status, String body) {
    return new NetSuiteStub.Resp(status, "application/json; charset=utf-8", body);
  }

  private static String js(String s) {
    return s.replace("\\", "\\\\").replace("\"", "\\\"");
  }
}
