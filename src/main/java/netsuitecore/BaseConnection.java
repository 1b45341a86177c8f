package netsuitecore;

/**
 * The connection under the name the driver's connection extends; CoreConnection holds the code.
 */
public class BaseConnection extends CoreConnection {
	public BaseConnection(ConnectionSettings settings) {
		super(settings);
	}
}
