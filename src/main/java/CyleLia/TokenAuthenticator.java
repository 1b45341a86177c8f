package CyleLia;

/**
 * A party of a token exchange (such as NTLM proxy authentication): each call takes the token the
 * other side sent and gives the token to send back.
 */
abstract class TokenAuthenticator {

	static final byte[] EMPTY_TOKEN = new byte[0];

	abstract byte[] generateToken(String proxyHost, String user, String domain, String password, String localHost, byte[] inToken);
}
