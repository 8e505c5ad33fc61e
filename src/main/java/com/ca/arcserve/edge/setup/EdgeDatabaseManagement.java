/*
 * Upgrades an existing database to match the tables declared in an XML schema file. It uses one
 * shared instance whose connection, schema file and database type must be set before
 * upgradeEdgeDatabase runs. The desired tables are unmarshalled with JAXB into newTableList, the
 * tables already present are read from JDBC metadata into oldTableList, and both maps are keyed by
 * upper-case table name. The upgrade then compares the maps and runs the scripts from the
 * database-specific IScriptGenerator through runScript on the shared connection, printing each
 * outcome rather than stopping on a failed statement.
 */
package com.ca.arcserve.edge.setup;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import com.ca.arcserve.edge.setup.EdgeDatabaseSchema.EdgeTable;
import com.ca.arcserve.edge.setup.EdgeDatabaseSchema.EdgeTable.Column;

public class EdgeDatabaseManagement {

	/**
	 * name of meta data
	 */
	final String TABLE = "TABLE";
	/**
	 * Column labels of the result sets returned by DatabaseMetaData.getTables and getColumns.
	 */
	final String TABLE_NAME = "TABLE_NAME";
	final String COLUMN_NAME = "COLUMN_NAME";
	final String COLUMN_SIZE = "COLUMN_SIZE";
	final String TYPE_NAME = "TYPE_NAME";
	
	public enum UPGRADE_STATUS
	{
		UPGRADE_SUCCEED,
		UPGRADE_FAILED,
		UPGRADE_FAILED_LOAD_SCHEMA_FILE,
		UPGRADE_FAILED_LOAD_METADATA
	}
	
	private static EdgeDatabaseManagement instance = null;
	/**
	 * Guards the lazy creation of _unmarshaller in GetJaxbUnmashaller.
	 */
	private Object _unmarshallerLock = new Object();
	private Unmarshaller _unmarshaller = null;
	private EdgeSupportedDatabaseType databaseType = null;
	/**
	 * Desired tables from the schema file and tables found in the database, both keyed by
	 * upper-case name so matching ignores the case the database reports.
	 */
	private Hashtable<String, EdgeDatabaseSchema.EdgeTable> newTableList = new Hashtable<String, EdgeDatabaseSchema.EdgeTable>();
	private Hashtable<String, EdgeDatabaseSchema.EdgeTable> oldTableList = new Hashtable<String, EdgeDatabaseSchema.EdgeTable>();
	private Connection connection = null;
	private String schemaFile = null;
	private IScriptGenerator scriptGenerator = null;
	private ScriptGeneratorFactory scriptGeneratorFactory = new ScriptGeneratorFactory();
	
	public String getSchemaFile() {
		return schemaFile;
	}
	public void setSchemaFile(String schemaFile) {
		this.schemaFile = schemaFile;
	}
	public Connection getConnection() {
		return connection;
	}
	public void setConnection(Connection connection) {
		this.connection = connection;
	}
	
	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized EdgeDatabaseManagement getInstance()
	{
		if(instance == null)
		{
			instance = new EdgeDatabaseManagement();
		}
		return instance;
	}
	
	public EdgeSupportedDatabaseType getDatabaseType() {
		return databaseType;
	}
	/**
	 * This also picks the script generator, so it must be called before upgradeEdgeDatabase;
	 * loadDatabaseSchemaFile reads the type as well, to filter tables.
	 */
	public void setDatabaseType(EdgeSupportedDatabaseType databaseType) {
		this.databaseType = databaseType;
		scriptGenerator = scriptGeneratorFactory.createScriptGenerator(databaseType);
	}
	
	
	public UPGRADE_STATUS upgradeEdgeDatabase()
	{
		// Cleared so that a repeated upgrade on the shared instance does not reuse tables from an
		// earlier run.
		newTableList.clear();
		oldTableList.clear();
		if(!loadDatabaseSchemaFile(schemaFile))
		{
			return UPGRADE_STATUS.UPGRADE_FAILED_LOAD_SCHEMA_FILE;
		}
				
		if(!loadDatabaseSchemaMetadata(connection, databaseType))
		{
			return UPGRADE_STATUS.UPGRADE_FAILED_LOAD_METADATA;
		}
		
		/**
		 * create / alter table
		 */
		for(String tableName : newTableList.keySet())
		{
			EdgeDatabaseSchema.EdgeTable newTable = newTableList.get(tableName);
			if(oldTableList.containsKey(tableName))
			{
				EdgeDatabaseSchema.EdgeTable oldTable = oldTableList.get(tableName);
				List<String> alterScripts = scriptGenerator.alterTableScript(newTable, oldTable);
				if(alterScripts != null){
				for(String s : alterScripts){
					if(runScript(s))
					{
						System.out.println("run [" + s + "] succeed.");
					}
					else
					{
						System.out.println("run [" + s + "] failed.");
					}
				}
				}
				else
				{
					System.out.println("Generate alert table script failed. table: " + newTable.getName());
				}
			}
			else
			{
				String createScript = scriptGenerator.createTableScript(newTable);
				if(createScript != null)
				{
					if(runScript(createScript))
					{
						System.out.println("run [" + createScript + "] succeed.");
					}
					else
					{
						System.out.println("run [" + createScript + "] failed.");
					}
				}
				else
				{
					System.out.println("Generate create table script failed. table: " + newTable.getName());
				}
			}
		}
		
		/**
		 * create primary key
		 */
		for(String tableName : newTableList.keySet())
		{
			EdgeDatabaseSchema.EdgeTable newTable = newTableList.get(tableName);
			if(!oldTableList.containsKey(tableName))
			{
				String pkScript = scriptGenerator.createTablePrimaryKeyScript(newTable);
				if(pkScript != null)
				{
					if(runScript(pkScript))
					{
						System.out.println("run [" + pkScript + "] succeed.");
					}
					else
					{
						System.out.println("run [" + pkScript + "] failed.");
					}
				}
				else
				{
					System.out.println("No primary key or generate create script failed. table: " + newTable.getName());
				}
			}
		}
		
		/**
		 * create foreign key
		 */
		for(String tableName : newTableList.keySet())
		{
			EdgeDatabaseSchema.EdgeTable newTable = newTableList.get(tableName);
			if(!oldTableList.containsKey(tableName))
			{
				List<String> fkScripts = scriptGenerator.createTableForeignKeyScript(newTable);
				if(fkScripts != null)
				{
					for(String s : fkScripts){
						if(runScript(s))
						{
							System.out.println("run [" + s + "] succeed.");
						}
						else
						{
							System.out.println("run [" + s + "] failed.");
						}
					}
				}
				else
				{
					System.out.println("No foreign key or generate create script failed. table: " + newTable.getName());
				}
			}
		}
		
		// Success means both loads worked; failed or missing scripts above are only printed and do
		// not change the status.
		return UPGRADE_STATUS.UPGRADE_SUCCEED;
	}
	
	/**
	 * Fills newTableList with each table whose scope text contains the current type's name, for
	 * example a scope of "SQLServer" when the type is SQLServer. Any exception gives false,
	 * including the one thrown when unmashallEdgeDatabaseInfo returns a null schema. Tables added
	 * before the exception stay in the map.
	 */
	public boolean loadDatabaseSchemaFile(String fileName)
	{
		try
		{
			String xmlContent = EdgeDatabaseSchemaUtil.loadXmlFile(fileName);
			EdgeDatabaseSchema schema = unmashallEdgeDatabaseInfo(xmlContent);
			List<EdgeTable> tables = schema.getEdgeTable();
			for(EdgeTable table : tables)
			{
				if(table.getScope().contains(databaseType.toString()))
				{
					newTableList.put(table.getName().toUpperCase(), table);
				}
			}
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
		
	/**
	 * Turns each table of the connection into an EdgeTable, with its scope set to the type's name,
	 * and adds it to oldTableList. The type list limits the scan to plain tables, and the null
	 * patterns match every catalog and schema. A null connection or an SQLException gives false.
	 */
	public boolean loadDatabaseSchemaMetadata(Connection conn, EdgeSupportedDatabaseType databaseType)
	{
		if(conn == null)
		{
			System.out.println("connection is null.");
			return false;
		}
		
		ObjectFactory of = new ObjectFactory();
		String[] types = { TABLE };
	    ResultSet rs = null;
		try 
		{
			rs = conn.getMetaData().getTables(null, null, null, types);
			while (rs.next()) {
				EdgeTable table = of.createEdgeDatabaseSchemaEdgeTable();
				String tableName = rs.getString(TABLE_NAME);
				table.setName(tableName);
				table.setScope(databaseType.name());
				System.out.println(" table name: " + tableName);
				ResultSet ors = conn.getMetaData().getColumns(null, null, tableName, null);
				while(ors.next())
				{
					String columnName = ors.getString(COLUMN_NAME);
					String columnType  = ors.getString(TYPE_NAME);
					String columnSize = ors.getString(COLUMN_SIZE);
					// DATA_TYPE is only printed.
					int dataType = ors.getInt("DATA_TYPE");
					Column column = of.createEdgeDatabaseSchemaEdgeTableColumn();
					column.setName(columnName);
					
					// identity columns report a type like "<type> identity"; keep only the base type
					if(columnType.toUpperCase().contains("IDENTITY"))
					{
						// For example, "int identity" is stored as "int".
						column.setType(columnType.split(" ")[0]);
					}
					else
					{
						column.setType(columnType);
					}
					// a column with no reported size keeps a null size
					column.setSize(columnSize == null ? null : Long.valueOf(columnSize));
					table.getColumn().add(column);
					System.out.println(" -- " + columnName + "--" + columnType + "--" + columnSize + "--" + dataType);
				}
				ors.close();
				// The name is upper-cased as in loadDatabaseSchemaFile so both maps use the same
				// keys.
				oldTableList.put(table.getName().toUpperCase(), table);
			}
			rs.close();
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	
	/**
	 * Executes one statement on the shared connection, which must already be set. True means it
	 * ran without an SQLException, and the statement is closed either way, with close errors
	 * ignored.
	 */
	public boolean runScript(String sqlStatement)
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = connection.prepareStatement(sqlStatement);
			stmt.execute();
			return true;
		}
		catch(SQLException e)
		{
			e.printStackTrace();
		}
		finally
		{
            if (stmt != null)
            {
                try
                {
                	stmt.close();
                }
                catch (Exception e)
                {
                }
            }
		}
		
		return false;
	}
	
	/**
	 * Returns the parsed schema, or null for null or empty text, an unavailable unmarshaller, a
	 * different root object or any parse exception.
	 */
	public EdgeDatabaseSchema unmashallEdgeDatabaseInfo(String xmlContent){
		
		if(xmlContent ==null || xmlContent.length() == 0 ){
			return null;
		}
		try
		{
			Unmarshaller unmarsh = GetJaxbUnmashaller();
			if(unmarsh == null) return null;
			// parse without DTDs or external entities
			XMLInputFactory xif = XMLInputFactory.newFactory();
			xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			XMLStreamReader reader = xif.createXMLStreamReader(new StringReader(xmlContent));
			Object xmlObj = unmarsh.unmarshal(reader);
			if( xmlObj instanceof EdgeDatabaseSchema) {
				return (EdgeDatabaseSchema)xmlObj;
			}
		}
		catch( Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Creates the unmarshaller once, under the lock, from a JAXB context for this class's package,
	 * which ObjectFactory registers. If creation fails it returns null and the field stays null,
	 * so the next call tries again; later calls return the same shared instance.
	 */
	public Unmarshaller GetJaxbUnmashaller()
	{
		synchronized (_unmarshallerLock)
		{
			if(_unmarshaller == null)
			{
				try
				{
					// create a JAXBContext capable of handling classes 
					Package pack = this.getClass().getPackage();
					String packageName = pack.getName();
					JAXBContext jaxbContext = JAXBContext.newInstance(packageName);
			
					// create an Unmarshaller for unmarshalling the xml to java content tree
					_unmarshaller= jaxbContext.createUnmarshaller();
					return _unmarshaller;
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				return _unmarshaller;
			}
		}
		
		return null;
	}
}
