package netsuitecore;

import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The settings of one connection, by name without regard to case: the driver's defaults, the
 * Properties values and the pairs of the connection string, in the order they were set.
 */
public class ConnectionSettings {
	/** The JDBC URL the connection was opened with. */
	public String url;
	private final Map<String,String> properties = new LinkedHashMap<String,String>();

	/**
	 * The connection string (the URL after its prefix) is checked here, so a malformed one fails
	 * before any setting is applied.
	 */
	public ConnectionSettings(String connectionString) {
		ConnectionStringParser.parse(connectionString);
	}

	/** A null value removes the setting. */
	public void setProperty(String name, String value) {
		if (value == null) properties.remove(name.toLowerCase());
		else properties.put(name.toLowerCase(), value);
	}

	/** The value of the setting, or null when it is not set. */
	public String getProperty(String name) {
		return properties.get(name.toLowerCase());
	}

	/** Every setting, under its lower-cased name. */
	public Map<String,String> getProperties() {
		return Collections.unmodifiableMap(properties);
	}

	/**
	 * Runs once every setting is applied: the key=value pairs of the Other setting become settings
	 * of their own, unless a setting of that name is already there.
	 */
	public void initialize() {
		Hashtable<String,String> other = ConnectionStringParser.parse(getProperty("Other"));
		for (Map.Entry<String,String> e : other.entrySet())
			if (getProperty(e.getKey()) == null)
				setProperty(e.getKey(), e.getValue());
	}
}
