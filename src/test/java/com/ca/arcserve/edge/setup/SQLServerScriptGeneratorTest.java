/*
 * Pins the exact SQL text that SQLServerScriptGenerator writes for an EdgeTable built in code, and
 * how SQLserverDataTypeMap turns common type names and default markers into SQL Server ones. The
 * helpers let each test state only the columns it needs.
 */
package com.ca.arcserve.edge.setup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.ca.arcserve.edge.setup.EdgeDatabaseSchema.EdgeTable;
import com.ca.arcserve.edge.setup.EdgeDatabaseSchema.EdgeTable.Column;
import com.ca.arcserve.edge.setup.EdgeDatabaseSchema.EdgeTable.ForeignKey;
import com.ca.arcserve.edge.setup.EdgeDatabaseSchema.EdgeTable.PrimaryKey;

class SQLServerScriptGeneratorTest {

	private final SQLServerScriptGenerator generator = new SQLServerScriptGenerator();

	private static Column column(String name, String type, Long size, String def, String constraint) {
		Column column = new Column();
		column.setName(name);
		column.setType(type);
		column.setSize(size);
		column.setDefault(def);
		column.setConstraint(constraint);
		return column;
	}

	private static EdgeTable table(Column... columns) {
		EdgeTable table = new EdgeTable();
		// Every table is named t, so scripts read CREATE TABLE t, and constraint names begin PK_t
		// or FK_t_.
		table.setName("t");
		table.getColumn().addAll(List.of(columns));
		return table;
	}

	@Test
	void createTableWritesEachColumnAndDropsTheLastComma() {
		Column id = column("id", "int", null, null, "NOT NULL");
		id.setIdentity("1,1");
		String script = generator.createTableScript(table(id, column("name", "string", 64L, null, null),
				column("at", "datetime", null, "GET_CURRENT_TIME", null)));
		// Each column line ends in " ," except the last. String size 64 becomes NVARCHAR(64), and
		// GET_CURRENT_TIME becomes DEFAULT GETUTCDATE().
		assertEquals("CREATE TABLE t( \n[id] INT IDENTITY(1,1) NOT NULL ,\n[name] NVARCHAR(64) ,\n"
				+ "[at] DATETIME DEFAULT GETUTCDATE() \n)", script);
		// A table with no columns gives null rather than an empty statement.
		assertNull(generator.createTableScript(table()));
	}

	@Test
	void primaryAndForeignKeys() {
		EdgeTable table = table(column("a", "int", null, null, null));
		assertNull(generator.createTablePrimaryKeyScript(table));
		assertNull(generator.createTableForeignKeyScript(table));
		PrimaryKey key = new PrimaryKey();
		key.setColumns("a, b");
		table.setPrimaryKey(key);
		assertEquals("ALTER TABLE t ADD CONSTRAINT PK_t PRIMARY KEY ([a],[b])", generator.createTablePrimaryKeyScript(table));
		ForeignKey fk = new ForeignKey();
		fk.setColumn("a");
		fk.setReferencs("p(id)");
		fk.setOn("DELETE CASCADE");
		table.getForeignKey().add(fk);
		String script = generator.createTableForeignKeyScript(table).get(0);
		// The key name's tail of 36 word characters is matched by a pattern, not by fixed text.
		assertEquals(true, script.matches("ALTER TABLE t WITH CHECK ADD  CONSTRAINT FK_t_\\w{36} FOREIGN KEY \\(a\\) "
				+ "REFERENCES p\\(id\\) ON DELETE CASCADE"), script);
	}

	@Test
	void alterTableAddsNewColumnsAndResizesChangedOnes() {
		EdgeTable old = table(column("Name", "nvarchar", 64L, null, null), column("id", "int identity", 10L, null, null),
				column("cost", "decimal", 10L, null, null));
		EdgeTable changed = table(column("name", "string", 128L, null, null), column("id", "int", null, null, null),
				column("cost", "SQL_DECIMAL(18,2)", null, null, null),
				column("at", "datetime", null, "GET_CURRENT_TIME", null),
				column("n", "int", null, "0", "NOT NULL"));
		// Names compare without regard to case. [name] from 64 to 128 and [cost] to DECIMAL(18,2)
		// are altered, while id from "int identity" to "int" gives nothing. New columns are added,
		// the GET_CURRENT_TIME one "with values".
		assertEquals(List.of("ALTER TABLE t ALTER COLUMN [name] NVARCHAR(128)", "ALTER TABLE t ALTER COLUMN [cost] DECIMAL(18,2)",
				"ALTER TABLE t ADD [at] DATETIME DEFAULT GETUTCDATE() with values ",
				"ALTER TABLE t ADD [n] INT DEFAULT 0 NOT NULL "), generator.alterTableScript(changed, old));
		// A column identical to the old one yields an empty list, not null.
		assertEquals(List.of(), generator.alterTableScript(table(column("name", "string", 64L, null, null)), old));
	}

	@Test
	void dataTypeMap() {
		SQLserverDataTypeMap map = new SQLserverDataTypeMap();
		// Type names match in any case; SQL_TEXT gives TEXT, and an unmapped name gives null.
		assertEquals("NVARCHAR", map.commonTypeToRawType("String"));
		assertEquals("NVARCHAR(MAX)", map.commonTypeToRawType("xml"));
		assertEquals("TEXT", map.commonTypeToRawType("SQL_TEXT"));
		assertNull(map.commonTypeToRawType("money"));
		// Default markers map to SQL Server functions; any other default, such as a quoted
		// literal, passes through unchanged.
		assertEquals("NEWID()", map.convertDefaultValue("get_new_id"));
		assertEquals("'x'", map.convertDefaultValue("'x'"));
	}
}
