/*
 * Returns a SQL Server script generator for the SQLServer type and null for any other.
 */
package com.ca.arcserve.edge.setup;

public class ScriptGeneratorFactory {
	
	public IScriptGenerator createScriptGenerator(EdgeSupportedDatabaseType type)
	{
		if(type == EdgeSupportedDatabaseType.SQLServer)
			return new SQLServerScriptGenerator();
		else
			return null;
	}
}
