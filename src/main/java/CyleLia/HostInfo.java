package CyleLia;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Facts about the local machine.
 */
class HostInfo {

	static String localHostName() throws UnknownHostException {
		return InetAddress.getLocalHost().getHostName();
	}
}
