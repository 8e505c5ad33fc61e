/*
 * Tests CentralManagerVerifier against a CentralManagerStandIn published for the whole class on a
 * free loopback port, with login Corp\Admin and password secret. validateCentralManager returns 0
 * and saves the manager info when the login, the network and the reported database all work.
 * Failures give their own codes, are appended to the log, and save nothing.
 * translateExceptionToErrorCode is also checked directly, on faults and on wrapped causes.
 */
package com.ca.arcserve.edge.setup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.net.ssl.SSLHandshakeException;
import javax.xml.ws.Endpoint;
import javax.xml.ws.WebServiceException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ca.arcserve.edge.app.base.db.BaseSetupSQL;
import com.ca.arcserve.edge.app.base.serviceexception.EdgeServiceErrorCode;
import com.ca.arcserve.edge.app.base.serviceexception.EdgeServiceFault;
import com.ca.arcserve.edge.app.base.serviceexception.EdgeServiceFaultBean;

import centralmanager.CentralManagerStandIn;

class CentralManagerVerifierTest {

	private static int port;
	private static Endpoint centralManager;

	@BeforeAll
	static void startCentralManager() throws Exception {
		// Port 0 lets the system choose a free port; the socket is closed first so that the
		// service can bind to it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		centralManager = CentralManagerStandIn.start(port, "Corp\\Admin", "secret");
	}

	@AfterAll
	static void stopCentralManager() {
		centralManager.stop();
	}

	private static int verify(String host, int port, String password) {
		// The user name is lower case while the service holds Corp\Admin, so a pass also shows
		// that names match without regard to case.
		return CentralManagerVerifier.validateCentralManager(host, port, "http", "corp\\admin", password);
	}

	@Test
	void validManagerIsSaved() throws Exception {
		new File(CentralManagerVerifier.CENTRAL_MANAGER_INFO_PATH).delete();
		// createDB saves the database configuration that getDatabaseConfiguration reads, so the
		// manager reports a database that exists.
		assertEquals(0, SetupSQL.createDB(SetupSQLTest.server("CM"), "sa", "pw", 1, true));
		assertEquals(0, verify("localhost", port, "secret"));
		String info = Files.readString(Path.of(CentralManagerVerifier.CENTRAL_MANAGER_INFO_PATH));
		for (String value : new String[] { "localhost", Integer.toString(port), "http", "corp\\admin", "secret" }) {
			assertTrue(info.contains(value), info);
		}
	}

	@Test
	void failuresGiveTheirCodesAndLogTheirTraces() throws Exception {
		File info = new File(CentralManagerVerifier.CENTRAL_MANAGER_INFO_PATH);
		info.delete();
		BaseSetupSQL sql = new BaseSetupSQL();
		// Points the configuration at an instance where no database was created, which later gives
		// code 7.
		sql.SaveConfiguration(SetupSQLTest.server("CMEMPTY"), "sa", "pw", "arcserveUDP", SetupSQLTest.CONFIG);
		Files.createDirectories(Path.of(CentralManagerVerifier.LOG_PATH).getParent());
		// The earlier line checks that the log is appended to, not replaced.
		Files.writeString(Path.of(CentralManagerVerifier.LOG_PATH), "earlier line\n");

		assertEquals(4, verify("localhost", port, "wrong"));
		String log = Files.readString(Path.of(CentralManagerVerifier.LOG_PATH));
		assertTrue(log.startsWith("earlier line\n") && log.contains("Invalid user credentials"), log);
		int closed;
		// The port was just freed by a closed socket, so nothing listens there and the connection
		// is refused: code 2.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		assertEquals(2, verify("localhost", closed, "secret"));
		// A host under .invalid does not resolve, which gives code 1.
		assertEquals(1, verify("nosuchhost.invalid", port, "secret"));
		assertEquals(7, verify("localhost", port, "secret"));
		// An unreachable database server also gives 7, the same as a missing database.
		sql.SaveConfiguration("otherhost\\CM", "sa", "pw", "arcserveUDP", SetupSQLTest.CONFIG);
		assertEquals(7, verify("localhost", port, "secret"));
		// With no configuration file the service faults with Configuration_FailedReadCfg, which
		// gives 5.
		new File(SetupSQLTest.CONFIG).delete();
		assertEquals(5, verify("localhost", port, "secret"));
		assertFalse(info.exists());
		assertTrue(Files.readString(Path.of(CentralManagerVerifier.LOG_PATH)).contains("EdgeServiceFault"));
	}

	@Test
	void exceptionsTranslateToCodes() {
		String[] codes = { EdgeServiceErrorCode.Configuration_FailConnectCMDb,
				EdgeServiceErrorCode.Configuration_CanotConnectToSpecifiedInst, EdgeServiceErrorCode.Configuration_FailedReadCfg, "other" };
		int[] expected = { 7, 6, 5, -1 };
		for (int i = 0; i < codes.length; i++) {
			EdgeServiceFaultBean bean = new EdgeServiceFaultBean();
			bean.setCode(codes[i]);
			assertEquals(expected[i], CentralManagerVerifier.translateExceptionToErrorCode(new EdgeServiceFault("", bean)));
		}
		Exception[] causes = { new UnknownHostException("h"), new ConnectException("Connection refused"),
				new ConnectException("Connection timed out"),
				new SSLHandshakeException("Remote host closed connection during handshake"),
				new java.net.SocketException("Unexpected end of file from server"),
				new SecurityException("Invalid user credentials"), new IllegalStateException("other") };
		// Both ConnectException messages give 2, the handshake and end-of-file failures give 3,
		// the credential refusal gives 4, and anything else gives -1.
		int[] expectedByCause = { 1, 2, 2, 3, 3, 4, -1 };
		for (int i = 0; i < causes.length; i++) {
			assertEquals(expectedByCause[i], CentralManagerVerifier.translateExceptionToErrorCode(new WebServiceException(causes[i])));
		}
	}
}
