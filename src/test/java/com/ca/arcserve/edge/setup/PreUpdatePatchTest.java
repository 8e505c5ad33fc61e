/*
 * Walks checkDBConnection through each stage: no configuration file gives -101, an unreachable
 * server -102, a missing database -103, and then 0. The log named by NET_STANDIN_LOG shows which
 * services each check started.
 */
package com.ca.arcserve.edge.setup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.ca.arcserve.edge.app.base.db.BaseSetupSQL;

class PreUpdatePatchTest {

	@Test
	void checkDBConnectionReportsEachStage() throws Exception {
		new File(SetupSQLTest.CONFIG).delete();
		assertEquals(-101, PreUpdatePatch.checkDBConnection());
		BaseSetupSQL sql = new BaseSetupSQL();
		sql.SaveConfiguration("otherhost\\PATCH", "sa", "pw", "arcserveUDP", SetupSQLTest.CONFIG);
		assertEquals(-102, PreUpdatePatch.checkDBConnection());
		// Mode 2 does not create the database the check needs, so the result stays -103 until mode
		// 1 runs.
		assertEquals(0, SetupSQL.createDB(SetupSQLTest.server("PATCH"), "sa", "pw", 2, true));
		assertEquals(-103, PreUpdatePatch.checkDBConnection());
		assertEquals(0, SetupSQL.createDB(SetupSQLTest.server("PATCH"), "sa", "pw", 1, false));
		assertEquals(0, PreUpdatePatch.checkDBConnection());
		sql.SaveConfiguration("localhost", "sa", "pw", "arcserveUDP", SetupSQLTest.CONFIG);
		PreUpdatePatch.checkDBConnection();
		List<String> started = Files.readAllLines(Path.of(System.getenv("NET_STANDIN_LOG")));
		// The last two starts are the named instance, written as MSSQL$ plus its name, and then
		// MSSQLSERVER for the plain localhost configuration.
		assertEquals(List.of("start " + SetupSQLTest.server("PATCH").replace("localhost\\", "MSSQL$"), "start MSSQLSERVER"), started.subList(started.size() - 2, started.size()));
	}
}
