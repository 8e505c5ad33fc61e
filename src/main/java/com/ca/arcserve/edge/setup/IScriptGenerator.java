/*
 * Produces the SQL that EdgeDatabaseManagement runs to create tables with their primary and
 * foreign keys, and to alter existing tables; a null result is reported and not run.
 */
package com.ca.arcserve.edge.setup;

import java.util.List;

import com.ca.arcserve.edge.setup.EdgeDatabaseSchema.EdgeTable;

public interface IScriptGenerator {

	String PrimaryKeyPrefix = "PK_";
	String ForeignKeyPrefix = "FK_";
	
	String createTableScript(EdgeTable table);
	
	String createTablePrimaryKeyScript(EdgeTable table);
		
	List<String> createTableForeignKeyScript(EdgeTable table);
	
	List<String> alterTableScript(EdgeTable newTable, EdgeTable oldTable);
}
