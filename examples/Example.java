import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Connects through DriverManager and prints what the driver reports: how many connection
 * properties it knows, and why it refuses to create a statement.
 */
public class Example {
	public static void main(String[] args) throws SQLException {
		String url = "jdbc:netsuite:User=user@example.com;Password=secret;AccountId=TSTDRV1";
		System.out.println("Driver properties: " + DriverManager.getDriver(url).getPropertyInfo(url, new Properties()).length);
		try (Connection connection = DriverManager.getConnection(url)) {
			connection.createStatement();
		} catch (SQLException e) {
			System.out.println(e.getMessage());
		}
	}
}
