package netsuitecore;

/**
 * Stand-in for the licence server, which cannot be reached from here. It always refuses: no
 * machine key is ever given out, so NetSuiteDriver.getRTK() yields "".
 */
public class LicenseManager {
	/**
	 * Refuses every request and returns no key.
	 */
	public static String checkMachineKey(int product, Class<?> caller, int[] status) {
		return null;
	}
}
