/*
 * Registers itself with DriverManager when the class loads and accepts URLs that start with either
 * of two prefixes, in any case. connect parses the text after the prefix into a
 * ConnectionSettings. It then writes a fixed set of named settings from the caller's Properties,
 * using defaults where a setting is absent. Each key parsed from the URL then overwrites those
 * settings, and the result is initialized and wrapped in a NetSuiteConnection. getPropertyInfo
 * merges the same three sources in the same order of precedence into a sorted DriverPropertyInfo
 * array without connecting. getRTK asks LicenseManager for a key and returns the empty string
 * rather than null.
 */
package belvomex.jdbc.netsuite;

import netsuitecore.LicenseManager;
import netsuitecore.ConnectionSettings;
import netsuitecore.ConnectionStringParser;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class NetSuiteDriver implements Driver {

	/**
	 * Both prefixes are compared against the lowercased URL, so they must stay lowercase to match
	 * anything.
	 */
	private static final String belvomexUrlPrefix = "jdbc:belvomex:netsuite";
	private static final String netsuiteUrlPrefix = "jdbc:netsuite";

	/**
	 * Runs once when the class is loaded, for example by Class.forName, so DriverManager can find
	 * the driver; any failure is swallowed, leaving the class loaded but unregistered.
	 */
	static  
	{
		try 
		{
			DriverManager.registerDriver(new NetSuiteDriver());
		} 
		catch (Exception e) { }
	}


	public static String getRTK() {
		String rtk = null;
		try {
			// A throwaway instance is built only to pass its class; an exception and a null result
			// both end as the empty string, so callers cannot tell a failure from an empty key.
			rtk = LicenseManager.checkMachineKey(13, new NetSuiteDriver().getClass(), new int[1]);
		} catch (Exception e) {}
		return rtk == null ? "" : rtk;
	}

	public boolean acceptsURL(String url) throws SQLException 
	{
		// The test is by prefix only, so any text may follow; a null URL is rejected here rather
		// than throwing.
		return (url != null && ((url.toLowerCase().startsWith(belvomexUrlPrefix) || url.toLowerCase().startsWith(netsuiteUrlPrefix))));
	}

	public Connection connect(String url) throws SQLException 
	{
		return connect(url, new Properties());
	}

	public Connection connect(String url, Properties info) throws SQLException
	{

		// Returning null instead of throwing tells DriverManager, per the JDBC Driver contract, to
		// try the next registered driver.
		if(!acceptsURL(url))
			return null;

		// Skips the prefix plus one separator character, e.g. "jdbc:netsuite:User=a;" gives
		// "User=a;". The length test keeps the substring start within bounds. A URL equal to the
		// prefix leaves connectionString empty. The belvomex prefix is tested first.
		String connectionString = "";
		if(url.toLowerCase().startsWith(belvomexUrlPrefix) && url.length() > belvomexUrlPrefix.length())
			connectionString = url.substring(belvomexUrlPrefix.length() + 1);
		else if(url.toLowerCase().startsWith(netsuiteUrlPrefix) && url.length() > netsuiteUrlPrefix.length())
			connectionString = url.substring(netsuiteUrlPrefix.length() + 1);

		ConnectionSettings connectionSettings = null;
		try
		{
			// A failure here keeps only the message; the original exception is not attached as the
			// cause.
			connectionSettings = new ConnectionSettings(connectionString);
		}
		catch(Exception e)
		{
			throw new SQLException(e.getMessage());
		}
		
		  // Keys lose spaces and are lowercased, so "Page Size" and "PAGESIZE" both become
		  // "pagesize"; walking keySet sees only entries set directly, not defaults held behind
		  // the Properties.
		  Properties _info = new Properties(); 
		  Iterator props_it = info.keySet().iterator();
		  while (props_it.hasNext()) {
			String key = (String) props_it.next();
			_info.put(key.replace(" ", "").toLowerCase(), info.get(key));
		  }

		try
		{
			// The full URL, prefix included, is kept on the settings, and every setting below is
			// in place before initialize is called.
			connectionSettings.url = url;
// Each listed setting is always written, taking its default when absent from Properties, so only a
// later URL entry can override a caller value. Example: Properties pagesize=50 with URL text
// "Pagesize=20" ends as 20; with neither, the value is 100.
connectionSettings.setProperty("AccountId", _info.getProperty("accountid", ""));
connectionSettings.setProperty("AutoCache", _info.getProperty("autocache", "false"));
connectionSettings.setProperty("CacheConnection", _info.getProperty("cacheconnection", ""));
connectionSettings.setProperty("CacheDriver", _info.getProperty("cachedriver", ""));
connectionSettings.setProperty("CacheLocation", _info.getProperty("cachelocation", ""));
connectionSettings.setProperty("CacheMetadata", _info.getProperty("cachemetadata", "false"));
connectionSettings.setProperty("DisplayChildTables", _info.getProperty("displaychildtables", "false"));
connectionSettings.setProperty("FirewallPassword", _info.getProperty("firewallpassword", ""));
connectionSettings.setProperty("FirewallPort", _info.getProperty("firewallport", ""));
connectionSettings.setProperty("FirewallServer", _info.getProperty("firewallserver", ""));
connectionSettings.setProperty("FirewallType", _info.getProperty("firewalltype", ""));
connectionSettings.setProperty("FirewallUser", _info.getProperty("firewalluser", ""));
connectionSettings.setProperty("Location", _info.getProperty("location", ""));
connectionSettings.setProperty("Logfile", _info.getProperty("logfile", ""));
connectionSettings.setProperty("NetsuiteMetadataFolder", _info.getProperty("netsuitemetadatafolder", ""));
connectionSettings.setProperty("Offline", _info.getProperty("offline", "false"));
connectionSettings.setProperty("Other", _info.getProperty("other", ""));
connectionSettings.setProperty("Pagesize", _info.getProperty("pagesize", "100"));
connectionSettings.setProperty("Password", _info.getProperty("password", ""));
connectionSettings.setProperty("PopulateAggregateColumns", _info.getProperty("populateaggregatecolumns", "false"));
connectionSettings.setProperty("ProxyAuthScheme", _info.getProperty("proxyauthscheme", ""));
connectionSettings.setProperty("ProxyAutoDetect", _info.getProperty("proxyautodetect", "True"));
connectionSettings.setProperty("ProxyPassword", _info.getProperty("proxypassword", ""));
connectionSettings.setProperty("ProxyPort", _info.getProperty("proxyport", ""));
connectionSettings.setProperty("ProxyServer", _info.getProperty("proxyserver", ""));
connectionSettings.setProperty("ProxySSLType", _info.getProperty("proxyssltype", ""));
connectionSettings.setProperty("ProxyUser", _info.getProperty("proxyuser", ""));
connectionSettings.setProperty("PseudoColumns", _info.getProperty("pseudocolumns", ""));
connectionSettings.setProperty("QueryCache", _info.getProperty("querycache", ""));
connectionSettings.setProperty("Readonly", _info.getProperty("readonly", "false"));
connectionSettings.setProperty("RoleId", _info.getProperty("roleid", ""));
connectionSettings.setProperty("RTK", _info.getProperty("rtk", ""));
connectionSettings.setProperty("SSLCert", _info.getProperty("sslcert", ""));
connectionSettings.setProperty("Tables", _info.getProperty("tables", ""));
connectionSettings.setProperty("Timeout", _info.getProperty("timeout", "0"));
connectionSettings.setProperty("UseAsyncServices", _info.getProperty("useasyncservices", "false"));
connectionSettings.setProperty("UseCustomFields", _info.getProperty("usecustomfields", "true"));
connectionSettings.setProperty("UseCustomTables", _info.getProperty("usecustomtables", "true"));
connectionSettings.setProperty("User", _info.getProperty("user", ""));
connectionSettings.setProperty("UseSandbox", _info.getProperty("usesandbox", "false"));
connectionSettings.setProperty("UseSessions", _info.getProperty("usesessions", "false"));
connectionSettings.setProperty("UseUpserts", _info.getProperty("useupserts", "false"));
connectionSettings.setProperty("Verbosity", _info.getProperty("verbosity", "1"));
connectionSettings.setProperty("Version", _info.getProperty("version", "2013_1"));

			// The string is parsed here separately from the ConnectionSettings constructor.
			// Because this runs after the Properties block, each URL key overwrites the same-named
			// value. Keys lose spaces but keep their case, values are trimmed, and keys outside
			// the listed set are passed through as well.
			Hashtable<String,String> map = ConnectionStringParser.parse(connectionString);
			Enumeration en = map.keys();
			while (en.hasMoreElements()) {
				String key = (String) en.nextElement();
				String value = map.get(key).trim();
				connectionSettings.setProperty(key.replace(" ", ""), value);
			}

			// Any exception from setting, parsing, initializing or constructing the connection is
			// rethrown as SQLException carrying only its message.
			connectionSettings.initialize();
			return new NetSuiteConnection(connectionSettings);
		}
		catch(Exception e)
		{
			throw new SQLException(e.getMessage());
		}
	}

	/**
	 * Both version numbers are reported as 0, and jdbcCompliant reports false.
	 */
	public int getMajorVersion() {
		return 0;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	/**
	 * Logging through java.util.logging is not offered, so callers always get
	 * SQLFeatureNotSupportedException.
	 */
	public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException {
		throw new java.sql.SQLFeatureNotSupportedException();
	}

	/**
	 * Unlike connect, a null url throws NullPointerException at the prefix test. The Properties
	 * keys lose spaces and are lowercased, as in connect.
	 */
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
		
		// A null Properties is treated as empty. Unlike the keySet walk in connect,
		// stringPropertyNames includes defaults and skips entries whose key or value is not a
		// String.
		if(info == null) {
			info = new Properties();
		}
		Properties _info = new Properties();
		for (String k : info.stringPropertyNames())
			_info.put(k.replace(" ", "").toLowerCase(), info.getProperty(k));
		info = _info;

		// This is computed before acceptsURL is checked; for an unaccepted URL the map below stays
		// empty, so every entry comes from Properties or defaults.
		String connectionString = "";
		if(url.toLowerCase().startsWith(belvomexUrlPrefix) && url.length() > belvomexUrlPrefix.length())
			connectionString = url.substring(belvomexUrlPrefix.length() + 1);
		else if(url.toLowerCase().startsWith(netsuiteUrlPrefix) && url.length() > netsuiteUrlPrefix.length())
			connectionString = url.substring(netsuiteUrlPrefix.length() + 1);


		Hashtable<String,String> map = new Hashtable<String,String>();
		// The prefix is matched as in acceptsURL, without regard to case.
		if(acceptsURL(url)) {
			try {
				map = ConnectionStringParser.parse(connectionString);
			}
			catch(Exception e){
				throw new SQLException(e.getMessage());
			}
		}

		// Holds the final name/value pairs, keyed by lowercased, space-free names; URL values are
		// trimmed as they are copied in.
		Hashtable<String,String> h = new Hashtable();
		Enumeration en = map.keys();
		while (en.hasMoreElements()) {
			String key = (String) en.nextElement();
			String value = map.get(key).trim();
			h.put(key.replace(" ", "").toLowerCase(), value);
		}

		// Each block fills a setting only when it is absent. URL keys are lowercased above, so
		// any URL key counts as present. Defaults match those used in connect.
		String alias="", mapto="";
		// alias only supplies the lowercase key, and mapto holds the candidate value from
		// Properties or its default. Example: the URL has no usesandbox and Properties has "Use
		// Sandbox"=true, so h gets usesandbox=true; with neither, it gets false.
		String key = "";
		alias = "AccountId";
		key = alias.toLowerCase();
		mapto = info.getProperty("accountid", "");
		if(!h.containsKey(key))
			h.put(key, mapto);
		alias = "AutoCache";
		key = alias.toLowerCase();
		mapto = info.getProperty("autocache", "false");
		if(!h.containsKey(key))
			h.put(key, mapto);
		alias = "CacheConnection";
		key = alias.toLowerCase();
		mapto = info.getProperty("cacheconnection", "");
		if(!h.containsKey(key))
			h.put(key, mapto);
		alias = "CacheDriver";
		key = alias.toLowerCase();
		mapto = info.getProperty("cachedriver", "");
		if(!h.containsKey(key))
			h.put(key, mapto);
		alias = "CacheLocation";
		key = alias.toLowerCase();
		mapto = info.getProperty("cachelocation", "");
		if(!h.containsKey(key))
			h.put(key, mapto);
		alias = "CacheMetadata";
		key = alias.toLowerCase();
		mapto = info.getProperty("cachemetadata", "false");
		if(!h.containsKey(key))
			h.put(key, mapto);
		alias = "DisplayChildTables";
		key = alias.toLowerCase();
		mapto = info.getProperty("displaychildtables", "false");
		if(!h.containsKey(key))
			h.put(key, mapto);
		alias = "FirewallPassword";
		key = alias.toLowerCase();
		mapto = info.getProperty("firewallpassword", "");
		if(!h.containsKey(key))
			h.put(key, mapto);
		alias = "FirewallPort";
		key = alias.toLowerCase();
		mapto = info.getProperty("firewallport", "");
		if(!h.containsKey(key))
			h.put(key, mapto);
		alias = "FirewallServer";
		key = alias.toLowerCase();
		mapto = info.getProperty("firewallserver", "");
		if(!h.containsKey(key))
			h.put(key, mapto);
		alias = "FirewallType";
		key = alias.toLowerCase();
		mapto = info.getProperty("firewalltype", "");
		if(!h.containsKey(key))
			h.put(key, mapto);
		alias = "FirewallUser";
		key = alias.toLowerCase();
		mapto = info.getProperty("firewalluser", "");
		if(!h.containsKey(key))
			h.put(key, mapto);
		alias = "Location";
		key = alias.toLowerCase();
		mapto = info.getProperty("location", "");
		if(!h.containsKey(key))
			h.put(key, mapto);
		alias = "Logfile";
		key = alias.toLowerCase();
		mapto = info.getProperty("logfile", "");
		if(!h.containsKey(key))
			h.put(key, mapto);
		alias = "NetsuiteMetadataFolder";
		key = alias.toLowerCase();
		mapto = info.getProperty("netsuitemetadatafolder", "");
		if(!h.containsKey(key))
			h.put(key, mapto);
		alias = "Offline";
		key = alias.toLowerCase();
		mapto = info.getProperty("offline", "false");
		if(!h.containsKey(key))
			h.put(key, mapto);
		alias = "Other";
		key = alias.toLowerCase();
		mapto = info.getProperty("other", "");
		if(!h.containsKey(key))
			h.put(key, mapto);
		alias = "Pagesize";
		key = alias.toLowerCase();
		mapto = info.getProperty("pagesize", "100");
		if(!h.containsKey(key))
			h.put(key, mapto);
		alias = "Password";
		key = alias.toLowerCase();
		mapto = info.getProperty("password", "");
		if(!h.containsKey(key))
			h.put(key, mapto);
		alias = "PopulateAggregateColumns";
		key = alias.toLowerCase();
		mapto = info.getProperty("populateaggregatecolumns", "false");
		if(!h.containsKey(key))
			h.put(key, mapto);
		alias = "ProxyAuthScheme";
		key = alias.toLowerCase();
		mapto = info.getProperty("proxyauthscheme", "");
		if(!h.containsKey(key))
			h.put(key, mapto);
		alias = "ProxyAutoDetect";
		key = alias.toLowerCase();
		mapto = info.getProperty("proxyautodetect", "True");
		if(!h.containsKey(key))
			h.put(key, mapto);
		alias = "ProxyPassword";
		key = alias.toLowerCase();
		mapto = info.getProperty("proxypassword", "");
		if(!h.containsKey(key))
			h.put(key, mapto);
		alias = "ProxyPort";
		key = alias.toLowerCase();
		mapto = info.getProperty("proxyport", "");
		if(!h.containsKey(key))
			h.put(key, mapto);
		alias = "ProxyServer";
		key = alias.toLowerCase();
		mapto = info.getProperty("proxyserver", "");
		if(!h.containsKey(key))
			h.put(key, mapto);
		alias = "ProxySSLType";
		key = alias.toLowerCase();
		mapto = info.getProperty("proxyssltype", "");
		if(!h.containsKey(key))
			h.put(key, mapto);
		alias = "ProxyUser";
		key = alias.toLowerCase();
		mapto = info.getProperty("proxyuser", "");
		if(!h.containsKey(key))
			h.put(key, mapto);
		alias = "PseudoColumns";
		key = alias.toLowerCase();
		mapto = info.getProperty("pseudocolumns", "");
		if(!h.containsKey(key))
			h.put(key, mapto);
		alias = "QueryCache";
		key = alias.toLowerCase();
		mapto = info.getProperty("querycache", "");
		if(!h.containsKey(key))
			h.put(key, mapto);
		alias = "Readonly";
		key = alias.toLowerCase();
		mapto = info.getProperty("readonly", "false");
		if(!h.containsKey(key))
			h.put(key, mapto);
		alias = "RoleId";
		key = alias.toLowerCase();
		mapto = info.getProperty("roleid", "");
		if(!h.containsKey(key))
			h.put(key, mapto);
		alias = "RTK";
		key = alias.toLowerCase();
		mapto = info.getProperty("rtk", "");
		if(!h.containsKey(key))
			h.put(key, mapto);
		alias = "SSLCert";
		key = alias.toLowerCase();
		mapto = info.getProperty("sslcert", "");
		if(!h.containsKey(key))
			h.put(key, mapto);
		alias = "Tables";
		key = alias.toLowerCase();
		mapto = info.getProperty("tables", "");
		if(!h.containsKey(key))
			h.put(key, mapto);
		alias = "Timeout";
		key = alias.toLowerCase();
		mapto = info.getProperty("timeout", "0");
		if(!h.containsKey(key))
			h.put(key, mapto);
		alias = "UseAsyncServices";
		key = alias.toLowerCase();
		mapto = info.getProperty("useasyncservices", "false");
		if(!h.containsKey(key))
			h.put(key, mapto);
		alias = "UseCustomFields";
		key = alias.toLowerCase();
		mapto = info.getProperty("usecustomfields", "true");
		if(!h.containsKey(key))
			h.put(key, mapto);
		alias = "UseCustomTables";
		key = alias.toLowerCase();
		mapto = info.getProperty("usecustomtables", "true");
		if(!h.containsKey(key))
			h.put(key, mapto);
		alias = "User";
		key = alias.toLowerCase();
		mapto = info.getProperty("user", "");
		if(!h.containsKey(key))
			h.put(key, mapto);
		alias = "UseSandbox";
		key = alias.toLowerCase();
		mapto = info.getProperty("usesandbox", "false");
		if(!h.containsKey(key))
			h.put(key, mapto);
		alias = "UseSessions";
		key = alias.toLowerCase();
		mapto = info.getProperty("usesessions", "false");
		if(!h.containsKey(key))
			h.put(key, mapto);
		alias = "UseUpserts";
		key = alias.toLowerCase();
		mapto = info.getProperty("useupserts", "false");
		if(!h.containsKey(key))
			h.put(key, mapto);
		alias = "Verbosity";
		key = alias.toLowerCase();
		mapto = info.getProperty("verbosity", "1");
		if(!h.containsKey(key))
			h.put(key, mapto);
		alias = "Version";
		key = alias.toLowerCase();
		mapto = info.getProperty("version", "2013_1");
		if(!h.containsKey(key))
			h.put(key, mapto);

		// The keys are already lowercase, so the sort is plain String order over the names. This
		// gives an alphabetical result regardless of Hashtable's enumeration order.
		List keys = new ArrayList();
		en = h.keys();
		while (en.hasMoreElements())
			keys.add(((String) en.nextElement()).toLowerCase());

		java.util.Collections.sort(keys);

		List list = new ArrayList();
		for (int i = 0; i < keys.size(); i++) {
			key = (String) keys.get(i);
			// The value is read before the name is changed, because h stores the name without a
			// trailing space.
			String value = h.get(key);
			// Only user and password are reported with a trailing space appended, as "user " and
			// "password "; callers that match names exactly must allow for it.
			if (key.equalsIgnoreCase("user"))
				key = key + ' ';
			else if (key.equalsIgnoreCase("password"))
				key = key + ' ';
			list.add(createPropertyInfo(key, value));
		}

		return (DriverPropertyInfo[]) list.toArray(new DriverPropertyInfo[0]);
	}

	private DriverPropertyInfo createPropertyInfo(String key, String value) {
		// Only value is filled and the description is left null; required and choices keep the
		// DriverPropertyInfo defaults of false and null.
		DriverPropertyInfo info = new DriverPropertyInfo(key, null); 
		info.value = value;
		return info;
	}

}
