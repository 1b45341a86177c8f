/*
 * String constants holding XML input declarations, each an input element with a name, a desc and,
 * for some, a default value; each constant joins the elements of one group of connection settings.
 */
package netsuitecore;

/**
 * The info declarations of the connection inputs an operation hands to its HttpConnection.
 */
public class InputInfo {
    /**
     * Firewall inputs: type, server, port, user and password, none with a declared default.
     */
    public static final String firewallInputs =
        "<input name='firewall_type' desc='The firewall: NONE, TUNNEL (an HTTP CONNECT proxy), SOCKS4 or SOCKS5.'/>" +
        "<input name='firewall_server' desc='The host name or IP address of the firewall.'/>" +
        "<input name='firewall_port' desc='The port of the firewall (80 for TUNNEL, 1080 for SOCKS by default).'/>" +
        "<input name='firewall_user' desc='The user name to authenticate to the firewall.'/>" +
        "<input name='firewall_password' desc='The password to authenticate to the firewall.'/>";
    /**
     * Proxy inputs; proxy_auto picks the system's proxy settings over proxy_server, and proxy_port
     * defaults to 80.
     */
    public static final String proxyInputs =
        "<input name='proxy_auto' desc='A boolean indicating if the proxy settings of the system are used instead of proxy_server.'/>" +
        "<input name='proxy_server' desc='The host name or IP address of the HTTP proxy.'/>" +
        "<input name='proxy_port' desc='The port of the HTTP proxy.' default='80'/>";
    /**
     * Proxy credentials, with BASIC as the declared scheme.
     */
    public static final String proxyAuthInputs =
        "<input name='proxy_authscheme' desc='The proxy authentication: BASIC, DIGEST, NTLM or NONE.' default='BASIC'/>" +
        "<input name='proxy_user' desc='The user name to authenticate to the proxy.'/>" +
        "<input name='proxy_password' desc='The password to authenticate to the proxy.'/>";
    /**
     * One input, defaulting to AUTO.
     */
    public static final String proxySslInputs =
        "<input name='proxy_ssltype' desc='How SSL passes the proxy; https goes through a CONNECT tunnel.' default='AUTO'/>";
    /**
     * One input naming the single server certificate to accept.
     */
    public static final String sslInputs =
        "<input name='sslcert' desc='The server certificate to accept: a PEM file or the PEM text. Only that certificate is then trusted.'/>";
    /**
     * Defaults to 0 seconds, which the declaration reads as no limit.
     */
    public static final String timeoutInputs =
        "<input name='timeout' desc='The seconds to wait for the server; 0 waits without limit.' default='0'/>";
}
