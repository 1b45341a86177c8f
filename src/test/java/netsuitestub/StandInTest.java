package netsuitestub;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Tests against the stand-in: one per test class, back at its seed data before each test, reached by the driver's settings. */
public abstract class StandInTest {
	@TempDir
	protected static File dir;
	protected static NetSuiteStub stub;

	@BeforeAll
	static void start() throws Exception {
		stub = NetSuiteStub.start(0, new File(dir, "stub"));
	}

	@AfterAll
	static void stop() throws Exception {
		stub.stop();
	}

	@BeforeEach
	void reset() {
		stub.reset();
	}

	/** A driver connection to the stand-in as its user, with the given further settings. */
	protected static Connection connection(String more) throws Exception {
		return DriverManager.getConnection("jdbc:netsuite:User=" + NetSuiteStub.EMAIL + ";Password=" + NetSuiteStub.PASSWORD + ";AccountId=" + NetSuiteStub.ACCOUNT
				+ ";ProxyServer=127.0.0.1;ProxyPort=" + stub.port + ";ProxyAutoDetect=false;SSLCert=" + stub.pem + ";" + more);
	}
}
