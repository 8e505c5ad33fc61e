/*
 * Checks, before an update, that the central management database named in db_configuration.xml can
 * be reached and exists, and reports the outcome as the process exit code. main runs
 * checkDBConnection, prints the code and exits with it: 0 on success, -101 when the configuration
 * cannot be read or has no server name, -102 when connecting or querying throws, and -103 when the
 * database is not found. When the configured server is this machine, the matching SQL Server
 * service is started before connecting.
 */
package com.ca.arcserve.edge.setup;

import com.ca.arcserve.edge.app.base.db.Configuration;
import com.ca.arcserve.edge.app.base.db.GDBCConnection;
import com.ca.arcserve.edge.app.base.util.CommonUtil;
import com.ca.arcserve.edge.app.base.webservice.contract.common.EdgeApplicationType;

import java.net.InetAddress;

public class PreUpdatePatch {
	
	/**
	 * These values are passed unchanged to System.exit, so callers read them as the process
	 * status.
	 */
	private static final int OK = 0;
	private static final int ERROR_PARSE_DB_CONFIG_FAIL = -101;
	private static final int ERROR_CONNECT_DB_FAIL = -102;
	private static final int ERROR_DB_NOT_EXIST = -103;

	public static void main(String[] args)
	{
		int ret = checkDBConnection();
		System.out.println("return code:" + ret);
		System.exit(ret);
	}

	/**
	 * 
	 * @return return code
	 */
	public static int checkDBConnection()
	{
		String dbFile = CommonUtil.getConfigurationFolder(EdgeApplicationType.CentralManagement) + "db_configuration.xml";
		Configuration instance = null;
		try{
			instance = Configuration.getInstance(dbFile);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// A thrown exception and a null instance both end here with the parse-failure code.
		if(instance == null)
		{
			System.out.println("cannot read Database configuration file : " + dbFile);
			return ERROR_PARSE_DB_CONFIG_FAIL;
		}
		
		String serverName = instance.getServerName();
		String instanceName = instance.getInstanceName();

		if(serverName == null || serverName.trim().isEmpty())
		{
			System.out.println("cannot get database server name from database configuration file!");
			return ERROR_PARSE_DB_CONFIG_FAIL;
		}
		
		String serverInstance = "";
		// A blank or whitespace-only instance name counts as the default instance.
		boolean namedInstance = instanceName!=null && !instanceName.trim().isEmpty();
		if(namedInstance)
		{
			serverInstance = serverName.trim() + "\\" + instanceName.trim();
		}
		else
		{
			serverInstance = serverName.trim();
		}
		
		int port = instance.getPort();
		if(port>0)
		{
			// For example, server DBHOST, instance EDGE and port 1433 give DBHOST\EDGE:1433; a
			// port of 0 or less is left off.
			serverInstance = serverInstance + ":" + port;
		}
		
		try {
			// The local check uses the untrimmed server name, and any failure here is only
			// printed, so the connection is still attempted.
			if (serverName.equalsIgnoreCase("localhost") || 
					serverName.equalsIgnoreCase(InetAddress.getLocalHost().getHostName()))
			{
				// The default instance runs as MSSQLSERVER, a named one as "MSSQL$" and its name.
				startSQLServerService(namedInstance ? "MSSQL$" + instanceName : "MSSQLSERVER");
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		GDBCConnection con = null;
		try {
			
			con = GDBCConnection.getGDBCConnection(serverInstance, instance.getDbUser(), instance.getDbPassword());
			
			// quotes in the database name are doubled so they stay inside the SQL literal
			String databaseName = instance.getDatabaseName();
			String s = "SELECT name FROM sys.databases WHERE name = '"
					+ (databaseName == null ? null : databaseName.replace("'", "''")) + "';";
			boolean result = con.Execute(s);
			
			// A false result from Execute is taken to mean that no database with that name was
			// found.
			if(!result)
			{
				System.out.println("DB is not existed : " + instance.getDatabaseName());
				return ERROR_DB_NOT_EXIST;
			}
		} catch (Exception e) {
			// Any exception from connecting or querying maps to the connect-failure code, and the
			// finally block still closes an opened connection.
			e.printStackTrace();
			return ERROR_CONNECT_DB_FAIL;
		}
		finally
		{
			if(con!=null)
			{
				con.close();
			}
		}

		System.out.println("Connection is OK!");
		return OK;
	}
	
	/**
	 * Runs net start for the service and waits for it to end; its exit status and output are not
	 * read, and exceptions are only printed, so the caller always goes on.
	 */
	private static void startSQLServerService(String serviceName)
	{
		try
		{
			String cmd = "net start " + serviceName;
			Process pro = Runtime.getRuntime().exec(cmd);
			pro.waitFor();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
