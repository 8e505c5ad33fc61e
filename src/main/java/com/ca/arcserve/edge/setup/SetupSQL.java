/*
 * Creates or upgrades two SQL Server databases: the console database, whose name callers pass in,
 * and the fixed-name arcserveMaster database. It can also write the connection settings to the
 * configuration file. The int-returning createDB variants and createDBOnlyUpgrade wrap
 * createDB_withept, which turns exceptions into -1 and success into 0. For the console database,
 * createDB_withept checks whether the name exists and drops it when overwrite is set. It then
 * creates or selects the database, upgrades its tables from the XML schema and runs the sqlFiles
 * scripts in order on the same connection. The arcserveMaster database is handled by createWSO2DB
 * on its own connection, and checkConnection only queries for a database name.
 */
package com.ca.arcserve.edge.setup;

import com.ca.arcserve.edge.app.base.db.BaseSetupSQL;
import com.ca.arcserve.edge.app.base.db.Configuration;
import com.ca.arcserve.edge.app.base.db.GDBCConnection;
import com.ca.arcserve.edge.app.base.util.CommonUtil;
import com.ca.arcserve.edge.app.base.webservice.contract.common.EdgeApplicationType;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public final class SetupSQL
{
	/**
	 * Fixed name of the second database, unlike the console database name that callers pass in.
	 */
	private static final String WSO2_DB_NAME = "arcserveMaster";

	private SetupSQL()
	{
			// final private constructor
	}

	// Escapes single quotes so the value can be embedded in a SQL string literal.
	private static String escapeLiteral(String value)
	{
		// Doubling each quote keeps the value inside the quoted literal, so a'b becomes a''b.
		return value == null ? null : value.replace("'", "''");
	}

	public static int checkConnection(String connectionString, String userName, String password)
	{
		// Defaults the database name to arcserveUDP, the same default the createDB wrappers use.
		return checkConnection(connectionString, userName, password, "arcserveUDP");
	}

	/**
	 * Returns 1 when the query reports the name, 0 when the connection works but the name is not
	 * reported, and -1 when connecting or querying throws, after printing the exception message.
	 */
	public static int checkConnection(String connectionString, String userName, String password, String databaseName)
	{
		GDBCConnection con = null;
		try
		{
			// If this throws, con stays null and the finally block skips close.
			con = GDBCConnection.getGDBCConnection(connectionString, userName, password);
			String s = "SELECT name FROM sys.databases WHERE name = '" + escapeLiteral(databaseName) + "';";

			// A true result from Execute is taken to mean the name was found; createDB_withept and
			// createWSO2DB use the same test.
			if (con.Execute(s))
			{
				System.out.println("DB is existed!");
				return 1;
			}
		}
		catch (Exception e)
		{
			System.out.println(e.getMessage());
			return -1;
		}
		finally
		{
			if (con != null)
			{
				// Runs on every exit, including the early return of 1 and the -1 path.
				con.close();
			}
		}
		System.out.println("Connection is OK!");
		return 0;
	}

	/**
	 * Parameters arrive as (url, dbName, uid, pwd) but BaseSetupSQL.SaveConfiguration takes (url,
	 * uid, pwd, dbName, path), so keep the mapping when editing either call; the printed lines
	 * only trace how the path is built.
	 */
	private static void SaveConfiguration(BaseSetupSQL sql, String url, String dbName, String uid, String pwd) throws Exception
	{
		System.out.println("EdgeApplicationType.CentralManagement = " + EdgeApplicationType.CentralManagement);
		System.out.println("Configuration.DBCONFIGURATION_FILE = " + Configuration.DBCONFIGURATION_FILE);
		System.out.println("CMfilePath folder = " + CommonUtil.getConfigurationFolder(EdgeApplicationType.CentralManagement));
		System.out.println("CommonUtil " + CommonUtil.class);
		// The folder and file name are joined by plain concatenation, with no separator added
		// here.
		String CMfilePath = CommonUtil.getConfigurationFolder(EdgeApplicationType.CentralManagement) + Configuration.DBCONFIGURATION_FILE;
		System.out.println("CMfilePath = " + CMfilePath);
		sql.SaveConfiguration(url, uid, pwd, dbName, CMfilePath);
	}

	public static void createDB_withept(String url, String uid, String pwd) throws Exception
	{
		// Saves the configuration and targets arcserveUDP, with create on, overwrite off and both
		// databases, through the overloads below.
		createDB_withept(url, uid, pwd, true, "arcserveUDP");
	}

	/**
	 * Run by createDB_withept in array order on the console database after the XML schema upgrade;
	 * insert_values.sql is the only entry skipped, and only when an existing database is kept
	 * without overwrite.
	 */
	private static String[] sqlFiles =
	{
      // Views first
    "/resources/storeprocedures/hbbu_views.sql",
		"/resources/storeprocedures/vsb_views.sql",

    "/resources/drop_asedge_procedures_views.sql",
		"/resources/storeprocedures/create_rps_app_views.sql",
		"/resources/create_asedge_indexs.sql",
		"/resources/create_asedge_procedures_views.sql",
    "/resources/storeprocedures/PolicyManagement.sql",
		"/resources/storeprocedures/AutoDiscovery.sql",
    "/resources/storeprocedures/ActivityLog.sql",
    "/resources/storeprocedures/JobHistory.sql",
    "/resources/storeprocedures/create_rps_app_procedures_views.sql",
    "/resources/storeprocedures/RHARemoteNodesManagement.sql",
    "/resources/storeprocedures/ASBUIntegration.sql",
    "/resources/storeprocedures/node.sql",
	"/resources/storeprocedures/vmproxy.sql",
    "/resources/storeprocedures/DestinationManagement.sql",
    "/resources/storeprocedures/productdeploy.sql",
    "/resources/storeprocedures/ConsoleGateway.sql",
    "/resources/storeprocedures/infrastructure.sql",
    "/resources/storeprocedures/ActionCenter.sql",
		"/resources/storeprocedures/reporting/ReportViews.sql",
		"/resources/storeprocedures/reporting/ReportingCommon.sql",
		"/resources/storeprocedures/reporting/SRMForReport.sql",
		"/resources/storeprocedures/reporting/NodeStatusReport.sql",
		"/resources/storeprocedures/reporting/VirtualizationProtectionReport.sql",
		"/resources/storeprocedures/reporting/BackupSizeTrendReport.sql",
		"/resources/storeprocedures/reporting/DataDistributionReport.sql",
		"/resources/storeprocedures/reporting/ArchiveJobReport.sql",
		"/resources/storeprocedures/reporting/VolTrendReport.sql",
		"/resources/storeprocedures/reporting/ApplicationTrendReport.sql",
		"/resources/storeprocedures/reporting/MemUtilizationReport.sql",
		"/resources/storeprocedures/reporting/NetworkUtilizationReport.sql",
		"/resources/storeprocedures/reporting/CpuUtilizationReport.sql",
		"/resources/storeprocedures/reporting/ManagedCapacityReport.sql",
		"/resources/storeprocedures/reporting/RPSJobStatusReport.sql",
		"/resources/storeprocedures/reporting/AlertReport.sql",
		"/resources/storeprocedures/reporting/RpoReport.sql",
		"/resources/storeprocedures/reporting/RtoReport.sql",
		"/resources/storeprocedures/reporting/JobStatusReport.sql",

    "/resources/storeprocedures/vsb_procedures.sql",

    // Data, before the RHA procedures
    "/resources/insert_values.sql",
    
    "/resources/create_rha_procedures.sql",
    "/resources/storeprocedures/msp/Customer.sql",
    "/resources/storeprocedures/license.sql",
    "/resources/storeprocedures/migration.sql",

    "/resources/edge_migration.sql" // runs the migration, kept last
	};

	/**
	 * Table definitions handed to EdgeDatabaseManagement, which upgrades the console tables before
	 * any script in sqlFiles runs.
	 */
	private static String edgeTablesSchemaFile = "/resources/edge_tables_schema.xml";    
    
	private static void DropDatabase(GDBCConnection con, String DBName) throws Exception
	{
		// Backup history is deleted first, SINGLE_USER WITH ROLLBACK IMMEDIATE rolls back and
		// disconnects other sessions so the drop is not blocked, and USE master moves this
		// connection off the database, because SQL Server will not drop a database that is in use;
		// the connection stays on master afterwards.
		String sqlStr =
			"EXEC msdb.dbo.sp_delete_database_backuphistory @database_name = N'" + escapeLiteral(DBName) + "'; " +
			"ALTER DATABASE " + DBName + " SET SINGLE_USER WITH ROLLBACK IMMEDIATE; " +
			"USE master; " +
			"DROP DATABASE " + DBName;
		con.Execute(sqlStr);
	}
	
	/**
	 * Selects which database createDB_withept builds; the int values let callers of the int-based
	 * createDB overloads pass the choice.
	 */
	enum TargetDatabase
	{
		/**
		 * All builds both databases, the console database first and then WSO2.
		 */
		All(0),
		Console(1), // arcserveUDP
		WSO2(2); // arcserveMaster
		
		private int value;
		
		TargetDatabase(int value){
			this.value = value;
		}
		
		public int getValue(){
			return this.value;
		}
		
		/**
		 * Linear search over the constants; any int other than 0, 1 or 2 returns null, which
		 * matches neither branch in createDB_withept, so nothing is created and only the save step
		 * can run.
		 */
		public static TargetDatabase fromValue(int value) {
			for (TargetDatabase object : TargetDatabase.values()) {
				if (object.getValue() == value) {
					return object;
				}
			}
			return null;
		}
	}

	public static void createDB_withept(String url, String uid, String pwd, boolean saveFlag, String dbName) throws Exception
	{
		// Defaults createFlag to true and overwrite to false.
		createDB_withept(url, uid, pwd, saveFlag, dbName, true, false);
	}

	public static void createDB_withept(String url, String uid, String pwd, boolean saveFlag, String dbName, boolean createFlag,
			boolean overwrite) throws Exception
	{
		// Defaults the target to All.
		createDB_withept(url, uid, pwd, saveFlag, dbName, createFlag, overwrite, TargetDatabase.All);
	}

	/**
	 * Only the console database uses con, since the WSO2 step opens and closes its own connection;
	 * with createFlag false both databases are skipped, con stays null and only the configuration
	 * save can happen.
	 */
	public static void createDB_withept(String url, String uid, String pwd, boolean saveFlag, String dbName, boolean createFlag,
			boolean overwrite, TargetDatabase targetDatabase) throws Exception
	{
		GDBCConnection con = null;
		BaseSetupSQL sql = new BaseSetupSQL();
		try
		{
			System.out.println("Target database is: " + targetDatabase);
			System.out.println();
			
			if (createFlag)
			{
				con = GDBCConnection.getGDBCConnection(url, uid, pwd);

				// Create Console DB if needed.
				if (targetDatabase == TargetDatabase.All || targetDatabase == TargetDatabase.Console) {
					System.out.println("Begin to create Console database ...");
					
					String s = "SELECT name FROM sys.databases WHERE name = '" + escapeLiteral(dbName) + "';";
					// Keeps the original existence result even after a drop; the branches below
					// also test overwrite, so a dropped database is recreated and still receives
					// the initial data.
					boolean dbIsExisted = con.Execute(s);
	
					// The drop must come before the create call in the else branch below, which is
					// reached because overwrite is true.
					if (dbIsExisted && overwrite)
					{
						System.out.println("'overwrite' is enabled, drop old database!");
						DropDatabase(con, dbName);
					}
	
					// An existing database without overwrite is selected in place; a missing one,
					// or one dropped just above, is created.
					if (dbIsExisted && !overwrite)
					{
						sql.useDB(con, dbName);
					}
					else
					{
						sql.runSQLToCreateDB(con, dbName);
					}

					EdgeDatabaseManagement dbMgr = EdgeDatabaseManagement.getInstance();
					dbMgr.setConnection(con.getRawConnection());
					dbMgr.setDatabaseType(EdgeSupportedDatabaseType.SQLServer);
					dbMgr.setSchemaFile(edgeTablesSchemaFile);
					// Runs after the database is selected or created, so the schema file's tables
					// are upgraded before any script in sqlFiles runs.
					dbMgr.upgradeEdgeDatabase();
					
					for (String sqlFile : sqlFiles)
					{
						// initial data is only inserted into a new or overwritten database
						if (dbIsExisted && !overwrite && sqlFile.contains("insert_values.sql"))
						{
							continue;
						}
						sql.runSQLFile(con, sqlFile);
					}
					
					System.out.println("Finished creating Console database.");
					System.out.println();
				}
				
				// Create WSO2 DB if needed.
				if (targetDatabase == TargetDatabase.All || targetDatabase == TargetDatabase.WSO2) {
					System.out.println("Begin to create WSO2 database ...");
					
					// Receives overwrite but not dbName, because the WSO2 database name is fixed.
					createWSO2DB(url, overwrite, uid, pwd);

					System.out.println("Finished creating WSO2 database.");
					System.out.println();
				}
			}

			// Runs even when createFlag is false, which is how createDBOnlySaveConfig writes only
			// the configuration.
			if (saveFlag)
			{
				System.out.println("Begin to save database configurations ...");
				try
				{
					// An exception here is printed and swallowed, so createDB still reports
					// success.
					SaveConfiguration(sql, url, dbName, uid, pwd);
				}
				catch (Exception e)
				{
					// failing to save the configuration is not fatal
					e.printStackTrace();
				}
				System.out.println("Finished saving database configurations.");
				System.out.println();
			}
		}
		finally
		{
			if (con != null)
			{
				con.close();
			}
		}
	}
	
	/**
	 * Create arcserveMaster.
	 */
	private static void createWSO2DB(String url, boolean overwrite, String uid, String pwd) throws Exception {
		// Opened outside the try, so if connecting throws there is nothing to close.
		GDBCConnection con = GDBCConnection.getGDBCConnection(url, uid, pwd);
		try
		{
			BaseSetupSQL sql = new BaseSetupSQL();
		
			String wso2DBExistQuerySql = "SELECT name FROM sys.databases WHERE name = '" + WSO2_DB_NAME + "';";
			boolean wso2DBIsExisted = con.Execute(wso2DBExistQuerySql);

			if (overwrite && wso2DBIsExisted)
			{
				System.out.println("'overwrite' is enabled, drop old database!");
				DropDatabase(con, WSO2_DB_NAME);
				// Reset so the create branch below runs for the dropped database.
				wso2DBIsExisted = false;
			}

			// Create DB only when it is not existed!
			if (!wso2DBIsExisted)
			{
				sql.runSQLToCreateDB(con, WSO2_DB_NAME);
				// Tables are created only together with a new database; an existing arcserveMaster
				// kept without overwrite is left unchanged.
				sql.runSQLFile(con, "/resources/wso2_create_tables.sql");
			}
		}
		finally
		{
			con.close();
		}
	}

	public static int createDB(String url, String uid, String pwd, int targetDatabase, boolean saveDBConfig)
	{
		// Creates the selected databases in arcserveUDP without overwrite; saveDBConfig decides
		// whether the configuration is written.
		return createDB(url, uid, pwd, "arcserveUDP", saveDBConfig, true, false, targetDatabase);
	}

	public static int createDB(String url, String uid, String pwd)
	{
		return createDB(url, uid, pwd, "arcserveUDP", true, true, false, TargetDatabase.All.getValue());
	}

	public static int createDBOnlySaveConfig(String url, String uid, String pwd)
	{
		// With createFlag false no database is touched, and only the configuration file is written
		// for arcserveUDP.
		return createDB(url, uid, pwd, "arcserveUDP", true, false, false, TargetDatabase.All.getValue());
	}

	public static int createDBWithOverWrite(String url, String uid, String pwd, int targetDatabase, boolean saveDBConfig)
	{
		// Same as the first createDB except overwrite is true, so each selected database that
		// exists is dropped and rebuilt.
		return createDB(url, uid, pwd, "arcserveUDP", saveDBConfig, true, true, targetDatabase);
	}

	public static int createDBUpgradeWithSaveConfig(String url, String uid, String pwd)
	{
		// Passes the same arguments as createDB(url, uid, pwd).
		return createDB(url, uid, pwd, "arcserveUDP", true, true, false, TargetDatabase.All.getValue());
	}

	public static int createDBOnlyUpgrade()
	{
		String CMfilePath = CommonUtil.getConfigurationFolder(EdgeApplicationType.CentralManagement)
				+ Configuration.DBCONFIGURATION_FILE;
		return createDBOnlyUpgrade(CMfilePath);
	}

	/**
	 * Reads connection settings from the given file, rebuilds the server address and upgrades both
	 * databases without overwrite or SaveConfiguration. It writes the loaded configuration back to
	 * the same path, returning 0 on success and otherwise -1 or the nonzero createDB result.
	 */
	public static int createDBOnlyUpgrade(String CMfilePath)
	{
		int result = 0;
		Configuration instance = null;
		try {
			// Any exception while loading is ignored here and reported by the null check below as
			// -1.
			instance = Configuration.getInstance(CMfilePath);
		} catch (Exception e1) {
		}
		if (instance == null) {
			System.out.println("Error, cannot read Database configuration file!");
			return -1;
		}
		String serverName = instance.getServerName();
		String instanceName = instance.getInstanceName();
		if (serverName == null || serverName.trim().isEmpty()) {
			System.out.println("Error, cannot get database server name from database configuration file!");
			return -1;
		} else {
			String serverInstance = "";
			// The address is the server, then a backslash and the instance if one is named, then a
			// colon and the port if positive; server db1, instance UDP and port 1433 give
			// db1\UDP:1433, while db1 with no instance and port 0 gives db1.
			if (instanceName == null || instanceName.trim().isEmpty()) {
				serverInstance = serverName.trim();
			} else {
				serverInstance = serverName.trim() + "\\" + instanceName.trim();
			}
			int port = instance.getPort();
			if (port > 0) {
				serverInstance = serverInstance + ":" + port;
			}
			// saveFlag is false because the configuration is written back from instance below, and
			// only after createDB returns 0.
			result = createDB(serverInstance, instance.getDbUser(), instance
					.getDbPassword(), instance.getDatabaseName(), false, true,
					false, TargetDatabase.All.getValue());
			if (result != 0) {
				return result;
			} else {
				try {
					instance.saveConfiguration(CMfilePath);
				} catch (Exception e) {
					System.out.println("Error, failed to save database configuration file!");
					System.out.println(e.getMessage());
					return -1;
				}
			}
		}
		return 0;
	}

	@SuppressWarnings("unused")
	private static boolean backup_DB(String sourceDBDir)
	{
		Date d = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		File f = new File(sourceDBDir);
		if (f.exists())
		{
			String targetName = f.getAbsolutePath() + ".bak." + sdf.format(d);
			File tar = new File(targetName);
			return f.renameTo(tar);
		}
		else
		{
			return true;
		}

	}

	/**
	 * Maps the int target with TargetDatabase.fromValue and turns any exception into -1 after
	 * printing its message; a failed configuration save inside is only printed, so 0 can still be
	 * returned.
	 */
	public static int createDB(String url, String uid, String pwd, String dbName, boolean saveFlag, boolean createFlag,
			boolean overwrite, int targetDatabase)
	{
		try
		{
			createDB_withept(url, uid, pwd, saveFlag, dbName, createFlag, overwrite, TargetDatabase.fromValue(targetDatabase));
		}
		catch (Exception e)
		{
			System.out.println(e.getMessage());
			return -1;
		}
		System.out.println("Success!");
		return 0;
	}

	public static void main(String[] args) throws Exception
	{
		// Builds both databases on a local named instance and skips the configuration save.
		String url = "localhost\\ARCSERVE_APP";
		createDB(url, "", "", TargetDatabase.All.getValue(), false);
	}
}
