package com.ca.arcserve.edge.setup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;

import com.ca.arcserve.edge.app.base.db.BaseSetupSQL;

class PreUpdatePatchTest {

	@Test
	void checkDBConnectionReportsEachStage() {
		new File(SetupSQLTest.CONFIG).delete();
		assertEquals(-101, PreUpdatePatch.checkDBConnection());
		BaseSetupSQL sql = new BaseSetupSQL();
		sql.SaveConfiguration("otherhost\\PATCH", "sa", "pw", "arcserveUDP", SetupSQLTest.CONFIG);
		assertEquals(-102, PreUpdatePatch.checkDBConnection());
		assertEquals(0, SetupSQL.createDB(SetupSQLTest.server("PATCH"), "sa", "pw", 2, true));
		assertEquals(-103, PreUpdatePatch.checkDBConnection());
		assertEquals(0, SetupSQL.createDB(SetupSQLTest.server("PATCH"), "sa", "pw", 1, false));
		assertEquals(0, PreUpdatePatch.checkDBConnection());
	}
}
