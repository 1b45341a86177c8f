/*
 * Copies the connection properties stored on the language service's "_connection" item onto a
 * request item, renaming some keys, uppercasing some values and filling in defaults for version,
 * timeout and schema location. When sessions are enabled, it logs in again if there is no stored
 * expiry or the expiry is not after now, and caches the cookies and expiry on the connection item.
 * It then picks the web services, REST and system URLs from the datacenter setting, from earlier
 * persisted values that match the sandbox mode, or from an ExtraActions lookup. It writes them
 * back to the connection item, where later runs read them.
 */
package belvomex.netsuiteadoops;

import CyleLia.CoreUtil;

import java.util.Date;

import belvomex.netsuite.RSBContext;
import belvomex.netsuite.RSBException;
import belvomex.netsuite.RSBItem;
import belvomex.netsuite.RSBLanguageService;

public class Connection {
	
	/**
	 * Used when the connection item has no version attribute.
	 */
	private static String defaultVersion = "2013_1";
	
	public static void setupConnection(RSBContext context, RSBItem request) throws RSBException {

		// Passed to authenticate when sessiontimeout is absent or not numeric.
		int sessionTimeout = 10; // Set the default session timeout on the first try;
		boolean useSandbox=false;
		
		String webservicesUrl="";
		String restUrl="";
		String systemUrl ="";

		RSBLanguageService service = (RSBLanguageService) context.getService("language.service");

		// extract connection properties previously stored in the language service
		RSBItem connection = service.getItem("_connection");
		
		// The value is written back as the concatenation of a boolean, so the request always gets
		// "true" or "false" whatever spelling was stored.
		if (!CoreUtil.isEmpty(connection.getAttr("usesandbox"))) { 
			useSandbox = CoreUtil.toBoolean(connection.getAttr("usesandbox"), false);
			request.setAttr("usesandbox", useSandbox + "");
		}
		
		if (!CoreUtil.isEmpty(connection.getAttr("user"))) {
			request.setAttr("user", connection.getAttr("user"));
		}
		if (!CoreUtil.isEmpty(connection.getAttr("password"))) {
			request.setAttr("password", connection.getAttr("password"));
		}
		if (!CoreUtil.isEmpty(connection.getAttr("accountid"))) {
			request.setAttr("accountid", connection.getAttr("accountid"));
		}
		// Priority is netsuitemetadatafolder, then location, then _defaultlocation. Only the last
		// case also sets exceptiononfilewrite to false.
		if (!CoreUtil.isEmpty(connection.getAttr("netsuitemetadatafolder"))) {
			request.setAttr("schemafilelocation", connection.getAttr("netsuitemetadatafolder"));
		}
		else if (!CoreUtil.isEmpty(connection.getAttr("location"))) {
			request.setAttr("schemafilelocation", connection.getAttr("location"));
		}
		else {
			request.setAttr("schemafilelocation", connection.getAttr("_defaultlocation"));
			request.setAttr("exceptiononfilewrite", "false");
		}
		
		
		if (!CoreUtil.isEmpty(connection.getAttr("roleid"))) {
			request.setAttr("roleid", connection.getAttr("roleid"));
		}
		if (!CoreUtil.isEmpty(connection.getAttr("version"))) {
			request.setAttr("version", connection.getAttr("version"));
		}
		else {
			request.setAttr("version", defaultVersion);
		}
		// Defaults to 1. Because logfile is forwarded only when verbosity is above 1, a logfile
		// set with verbosity 1 is dropped.
		int verbosity = 1;
		if (!CoreUtil.isEmpty(connection.getAttr("verbosity"))) {
			verbosity=CoreUtil.toInt(connection.getAttr("verbosity"));
		}
		
		request.setAttr("Verbosity", verbosity + "");
		
		if (!CoreUtil.isEmpty(connection.getAttr("logfile")) && verbosity > 1) {
			request.setAttr("Logfile", connection.getAttr("logfile"));
		}
		if (!CoreUtil.isEmpty(connection.getAttr("countwarningsaserrors"))) {
			request.setAttr("countwarningsaserrors", connection.getAttr("countwarningsaserrors"));
		}
		if (!CoreUtil.isEmpty(connection.getAttr("SSLCert"))) {
			request.setAttr("SSLCert", connection.getAttr("SSLCert"));
		}
		// Firewall and proxy settings are renamed to lowercase underscore keys. FirewallType,
		// ProxyAutoDetect and ProxyAuthScheme are also uppercased.
		if (!CoreUtil.isEmpty(connection.getAttr("FirewallServer"))) {
			request.setAttr("firewall_server", connection.getAttr("FirewallServer"));
		}
		if (!CoreUtil.isEmpty(connection.getAttr("FirewallType"))) {
			request.setAttr("firewall_type", connection.getAttr("FirewallType").toUpperCase());
		}
		if (!CoreUtil.isEmpty(connection.getAttr("FirewallUser"))) {
			request.setAttr("firewall_user", connection.getAttr("FirewallUser"));
		}
		if (!CoreUtil.isEmpty(connection.getAttr("FirewallPassword"))) {
			request.setAttr("firewall_password", connection.getAttr("FirewallPassword"));
		}
		if (!CoreUtil.isEmpty(connection.getAttr("FirewallPort"))) {
			request.setAttr("firewall_port", connection.getAttr("FirewallPort"));
		}
		if (!CoreUtil.isEmpty(connection.getAttr("ProxyAutoDetect"))) {
			request.setAttr("proxy_auto", connection.getAttr("ProxyAutoDetect").toUpperCase());
		}
		if (!CoreUtil.isEmpty(connection.getAttr("ProxyAuthScheme"))) {
			request.setAttr("proxy_authscheme", connection.getAttr("ProxyAuthScheme").toUpperCase());
		}
		if (!CoreUtil.isEmpty(connection.getAttr("ProxySSLType"))) {
			request.setAttr("proxy_ssltype", connection.getAttr("ProxySSLType"));
		}
		if (!CoreUtil.isEmpty(connection.getAttr("ProxyServer"))) {
			request.setAttr("proxy_server", connection.getAttr("ProxyServer"));
		}
		if (!CoreUtil.isEmpty(connection.getAttr("ProxyUser"))) {
			request.setAttr("proxy_user", connection.getAttr("ProxyUser"));
		}
		if (!CoreUtil.isEmpty(connection.getAttr("ProxyPassword"))) {
			request.setAttr("proxy_password", connection.getAttr("ProxyPassword"));
		}
		if (!CoreUtil.isEmpty(connection.getAttr("ProxyPort"))) {
			request.setAttr("proxy_port", connection.getAttr("ProxyPort"));
		}
		if (!CoreUtil.isEmpty(connection.getAttr("httptestfile"))) {
			request.setAttr("__httptestfile", connection.getAttr("httptestfile"));
		}		
		if (!CoreUtil.isEmpty(connection.getAttr("Timeout"))) {
			request.setAttr("timeout", connection.getAttr("Timeout"));
		}
		else {
			// An unset Timeout is always sent as "0", so the request never lacks a timeout
			// attribute.
			request.setAttr("timeout", "0");
		}
		if (!CoreUtil.isEmpty(connection.getAttr("usesessions"))) {
			if (CoreUtil.toBoolean(connection.getAttr("usesessions"), false)) {
				
				// Stays -1 when no expiry is stored, which forces a login below.
				int difference = -1;
				
				if (!CoreUtil.isEmpty(connection.getAttr("sessiontimeout"))) {
					if (CoreUtil.isNumeric(connection.getAttr("sessiontimeout"))) {
						sessionTimeout = CoreUtil.toInt(connection.getAttr("sessiontimeout"));
					}
				}
					
				if (!CoreUtil.isEmpty(connection.getAttr("_sessiontimeout"))) {				
					Date now = new Date();	
					String storedExpiry = connection.getAttr("_sessiontimeout");
					
					Date expiry = new Date();
					// The stored expiry must be epoch milliseconds as a decimal string. Any other
					// text makes Long.parseLong throw NumberFormatException.
					expiry.setTime(Long.parseLong(storedExpiry));
					
					// Figure out the difference
					difference = expiry.compareTo(now);						
				}
				
				if (difference < 1) {
					// Force out the session
					ExecuteLogin login = new ExecuteLogin();
					
					// Login runs before the URLs are resolved below, so it uses the default host
					// for the current sandbox mode. The webservicesurl attribute is overwritten
					// afterwards.
					request.setAttr("webservicesurl", "https://webservices." + (useSandbox ? "sandbox." : "") +"netsuite.com");
					
					login.authenticate(context, request, sessionTimeout);
					
					// Caching the cookies and expiry lets the next call skip login until that
					// expiry passes.
					connection.setAttr("_nssession", login.sessionCookies);
					connection.setAttr("_sessiontimeout", login.sessionExpiry);									
				}	
				// Read from the connection item in both branches, so cookies from an earlier login
				// are sent when the session has not expired.
				request.setAttr("cookies", connection.getAttr("_nssession"));				
			}
		}
		
		String base = "";
		if (!CoreUtil.isEmpty(connection.getAttr("datacenter"))) {
			String dc = connection.getAttr("datacenter");
			if (dc.toLowerCase().equals("default")) {
				base = "";
			}
			else {
				base = CoreUtil.toHostPart(dc) + ".";
			}
			
			webservicesUrl = "https://webservices." + base + (useSandbox ? "sandbox." : "")  + "netsuite.com";
			restUrl = "https://rest." + base + (useSandbox ? "sandbox." : "")  + "netsuite.com";
			systemUrl = "https://system." + base + (useSandbox ? "sandbox." : "")  + "netsuite.com";			
		}		
		else {
			// Persisted URLs are reused only when their "sandbox" marker matches the current mode.
			// After a mode switch they are ignored, the URLs stay empty and the lookup below runs.
			// The check uses > 0 because "sandbox" cannot start an https URL.
			if (!CoreUtil.isEmpty(connection.getAttr("_persist_webservicesurl"))) {		
				if (useSandbox && connection.getAttr("_persist_webservicesurl").indexOf("sandbox") > 0) {
					webservicesUrl=connection.getAttr("_persist_webservicesurl");				
					restUrl=connection.getAttr("_persist_resturl");	
					systemUrl=connection.getAttr("_persist_systemurl");
				}
				else if (!useSandbox && connection.getAttr("_persist_webservicesurl").indexOf("sandbox") == -1) {
					webservicesUrl=connection.getAttr("_persist_webservicesurl");				
					restUrl=connection.getAttr("_persist_resturl");	
					systemUrl=connection.getAttr("_persist_systemurl");
				}

			}
			
			// If any of the three URLs is still empty, they come from the ExtraActions lookup.
			// When that lookup gives no web services URL, all three fall back to the plain or
			// sandbox hosts for the current mode.
			if (CoreUtil.isEmpty(webservicesUrl) || CoreUtil.isEmpty(restUrl) || CoreUtil.isEmpty(systemUrl)) {
				ExtraActions ea = new ExtraActions();
				ea.getDataCenterUrls(context, request);
				
				webservicesUrl = ea.webservicesDomain;
				restUrl = ea.restDomain;
				systemUrl = ea.systemDomain;
				
				if (CoreUtil.isEmpty(webservicesUrl) && !useSandbox) {
					webservicesUrl="https://webservices.netsuite.com";
					restUrl="https://rest.netsuite.com";
					systemUrl="https://system.netsuite.com";
				}
				else if(CoreUtil.isEmpty(webservicesUrl) && useSandbox) {
					webservicesUrl = "https://webservices.sandbox.netsuite.com";
					restUrl = "https://rest.sandbox.netsuite.com";
					systemUrl = "https://system.sandbox.netsuite.com";
				}	
			}
		}
		
		// Persisting the resolved URLs lets the next call in the same mode skip the lookup.
		request.setAttr("webservicesurl", webservicesUrl);
		connection.setAttr("_persist_webservicesurl", webservicesUrl);

		request.setAttr("resturl", restUrl);
		connection.setAttr("_persist_resturl", restUrl);
		
		request.setAttr("systemurl", systemUrl);
		connection.setAttr("_persist_systemurl", systemUrl);
		
		if (!CoreUtil.isEmpty(connection.getAttr("UseManagedSecurityAPI"))) {
			request.setAttr("usemanagedsecurityapi", connection.getAttr("UseManagedSecurityAPI"));
		}		
	}
	
	/**
	 * Returns the connectionobject attribute of the shared "_connection" item, which callers pass
	 * on to nested operations.
	 */
	public static String getConnectionHashcode(RSBContext context) throws RSBException {
		RSBLanguageService service = (RSBLanguageService) context.getService("language.service");
		RSBItem connection = service.getItem("_connection");
		return connection.getAttr("connectionobject");
	}
}
