/*
 * Exercises SetupSQL's create, overwrite, save-only and upgrade paths and its checkConnection
 * probe, judging each by later queries and by the saved Configuration. Every test starts with no
 * configuration file, and server() adds a per-run suffix, so instances left by earlier runs are
 * never reused.
 */
package com.ca.arcserve.edge.setup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.ca.arcserve.edge.app.base.db.BaseSetupSQL;
import com.ca.arcserve.edge.app.base.db.Configuration;
import com.ca.arcserve.edge.app.base.db.GDBCConnection;
import com.ca.arcserve.edge.app.base.util.CommonUtil;
import com.ca.arcserve.edge.app.base.webservice.contract.common.EdgeApplicationType;

/**
 * Runs the database jobs on the SQL Server stand-in; each test names its own instance.
 */
class SetupSQLTest {

	/**
	 * This is the same path that CentralManagerStandIn reads and that the other setup tests delete
	 * or rewrite.
	 */
	static final String CONFIG = CommonUtil.getConfigurationFolder(EdgeApplicationType.CentralManagement)
			+ Configuration.DBCONFIGURATION_FILE;
	/**
	 * The nanosecond clock in base 36 is added to every instance name, so each run starts on fresh
	 * instances.
	 */
	private static final String RUN = Long.toString(System.nanoTime(), 36);

	static String server(String instance) {
		return "localhost\\" + instance + RUN;
	}

	@BeforeEach
	void noConfiguration() {
		new File(CONFIG).delete();
	}

	/**
	 * Opens a new connection for each call, runs USE before sql, and returns Execute's answer:
	 * true only when a row comes back, so an INSERT gives false.
	 */
	private static boolean query(String server, String sql) throws Exception {
		GDBCConnection con = GDBCConnection.getGDBCConnection(server, "sa", "pw");
		try {
			con.Execute("USE arcserveUDP");
			return con.Execute(sql);
		} finally {
			con.close();
		}
	}

	@Test
	void mainCreatesBothDatabasesThenUpgradesInPlace() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream second = new ByteArrayOutputStream();
		try {
			// The first run creates everything. Only the second run's output is captured, and it
			// must end in Success! with no ALTER TABLE, since nothing changed in between.
			SetupSQL.main(new String[0]);
			System.setOut(new PrintStream(second, true));
			SetupSQL.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertTrue(second.toString().trim().endsWith("Success!"), second.toString());
		assertFalse(second.toString().contains("ALTER TABLE"), second.toString());
		assertEquals(1, SetupSQL.checkConnection("localhost\\ARCSERVE_APP", "", "", "arcserveUDP"));
		assertEquals(1, SetupSQL.checkConnection("localhost\\ARCSERVE_APP", "", "", "arcserveMaster"));
	}

	@Test
	void createDBCreatesTheTargetDatabasesAndSavesTheConfiguration() throws Exception {
		// With three arguments, createDB makes both databases and seeds a host row on policy 1.
		assertEquals(0, SetupSQL.createDB(server("ALL"), "sa", "pw"));
		assertEquals(1, SetupSQL.checkConnection(server("ALL"), "sa", "pw"));
		assertEquals(1, SetupSQL.checkConnection(server("ALL"), "sa", "pw", "arcserveMaster"));
		assertTrue(query(server("ALL"), "SELECT id FROM as_edge_host WHERE hostName = 'localhost' AND policyId = 1"));
		assertEquals(0, SetupSQL.createDB(server("ALL"), "sa", "pw"));
		assertFalse(query(server("ALL"), "SELECT id FROM as_edge_policy WHERE id = 2"));
		assertEquals("ALL" + RUN, Configuration.getInstance(CONFIG).getInstanceName());

		// Mode 1 creates only the database that checkConnection checks by default, and mode 2 only
		// the other one. Neither call, passed false, replaces the configuration saved for ALL.
		assertEquals(0, SetupSQL.createDB(server("CONSOLE"), "sa", "pw", 1, false));
		assertEquals(1, SetupSQL.checkConnection(server("CONSOLE"), "sa", "pw"));
		assertEquals(0, SetupSQL.checkConnection(server("CONSOLE"), "sa", "pw", "arcserveMaster"));
		assertEquals(0, SetupSQL.createDB(server("WSO2"), "sa", "pw", 2, false));
		assertEquals(0, SetupSQL.checkConnection(server("WSO2"), "sa", "pw"));
		assertEquals(1, SetupSQL.checkConnection(server("WSO2"), "sa", "pw", "arcserveMaster"));
		assertEquals("ALL" + RUN, Configuration.getInstance(CONFIG).getInstanceName());
	}

	@Test
	void overwriteRecreatesTheDatabaseWithSeedRows() throws Exception {
		assertEquals(0, SetupSQL.createDB(server("OVERWRITE"), "sa", "pw", 0, false));
		// Execute is false for an INSERT, so this only shows that the row went in without an
		// error.
		assertFalse(query(server("OVERWRITE"), "INSERT INTO as_edge_policy (name) VALUES ('old')"));
		// After the overwrite, the added row is gone, the seed host row is back, and the second
		// database exists.
		assertEquals(0, SetupSQL.createDBWithOverWrite(server("OVERWRITE"), "sa", "pw", 0, false));
		assertTrue(query(server("OVERWRITE"), "SELECT id FROM as_edge_host WHERE hostName = 'localhost' AND policyId = 1"));
		assertFalse(query(server("OVERWRITE"), "SELECT id FROM as_edge_policy WHERE name = 'old'"));
		assertEquals(1, SetupSQL.checkConnection(server("OVERWRITE"), "sa", "pw", "arcserveMaster"));
	}

	@Test
	void onlySaveConfigCreatesNothing() {
		assertEquals(0, SetupSQL.createDBOnlySaveConfig(server("SAVEONLY"), "sa", "pw"));
		assertEquals("SAVEONLY" + RUN, Configuration.getInstance(CONFIG).getInstanceName());
		assertEquals(0, SetupSQL.checkConnection(server("SAVEONLY"), "sa", "pw"));
	}

	@Test
	void onlyUpgradeAddsMissingColumnsAndKeepsRows() throws Exception {
		// With no configuration file there is nothing to upgrade, so the result is -1.
		assertEquals(-1, SetupSQL.createDBOnlyUpgrade());
		// The :1433 suffix shows that an address with a port is saved and then reused by
		// createDBOnlyUpgrade, which takes no address.
		String server = server("UPGRADE") + ":1433";
		assertEquals(0, SetupSQL.createDBWithOverWrite(server, "sa", "pw", 1, true));
		// Dropping lastUpdate lets the upgrade show that it restores a missing column while the
		// seeded row survives.
		query(server, "ALTER TABLE as_edge_host DROP COLUMN lastUpdate");
		assertEquals(0, SetupSQL.createDBOnlyUpgrade());
		assertTrue(query(server, "SELECT id FROM as_edge_host WHERE hostName = 'localhost' AND lastUpdate IS NOT NULL"));
	}

	@Test
	void checkConnectionTellsExistingMissingAndUnreachable() throws Exception {
		assertEquals(0, SetupSQL.createDB(server("CHECK"), "sa", "pw", 2, false));
		assertEquals(1, SetupSQL.checkConnection(server("CHECK"), "sa", "pw", "arcserveMaster"));
		assertEquals(0, SetupSQL.checkConnection(server("CHECK"), "sa", "pw", "arcserveUDP"));
		// A bad password and an unknown host both give -1, unlike the 0 for a reachable server
		// that lacks the database.
		assertEquals(-1, SetupSQL.checkConnection(server("CHECK"), "sa", "wrong", "arcserveMaster"));
		assertEquals(-1, SetupSQL.checkConnection("otherhost\\CHECK", "sa", "pw", "arcserveMaster"));
	}

	@Test
	void savedConfigurationSplitsTheAddress() {
		BaseSetupSQL sql = new BaseSetupSQL();
		// The address splits into server db1, instance UDP and port 1433; without an instance or a
		// port, those read back as null and 0.
		sql.SaveConfiguration("db1\\UDP:1433", "sa", "pw", "arcserveUDP", CONFIG);
		Configuration saved = Configuration.getInstance(CONFIG);
		assertEquals("db1 UDP 1433 sa pw arcserveUDP", saved.getServerName() + " " + saved.getInstanceName() + " "
				+ saved.getPort() + " " + saved.getDbUser() + " " + saved.getDbPassword() + " " + saved.getDatabaseName());
		sql.SaveConfiguration("db1", "sa", "pw", "arcserveUDP", CONFIG);
		saved = Configuration.getInstance(CONFIG);
		assertEquals("db1 null 0", saved.getServerName() + " " + saved.getInstanceName() + " " + saved.getPort());
	}
}
