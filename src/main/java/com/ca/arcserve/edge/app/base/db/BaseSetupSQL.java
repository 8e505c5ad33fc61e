/*
 * Creates and fills SQL Server databases over a GDBCConnection and saves their login as a
 * Configuration file. runSQLToCreateDB switches the connection to the new database, so runSQLFile
 * batches sent on that connection afterward land there; testSQLServer rebuilds the kind of address
 * that SaveConfiguration splits and looks the database up in it.
 */
package com.ca.arcserve.edge.app.base.db;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class BaseSetupSQL
{
	public void runSQLToCreateDB(GDBCConnection con, String dbName) throws SQLException
	{
		con.Execute("CREATE DATABASE " + dbName);
		useDB(con, dbName);
	}

	public void useDB(GDBCConnection con, String dbName) throws SQLException
	{
		con.Execute("USE " + dbName);
	}

	/**
	 * Runs a SQL script from the classpath batch by batch; a line holding only GO ends a batch.
	 */
	public void runSQLFile(GDBCConnection con, String path) throws IOException, SQLException
	{
		String script;
		try (InputStream in = BaseSetupSQL.class.getResourceAsStream(path))
		{
			if (in == null)
			{
				throw new FileNotFoundException(path);
			}
			script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// With (?im), GO matches in any case and ^ and $ match at each line, so "A\ngo\nB" gives
		// the batches "A\n" and "\nB", and GO is sent in neither.
		for (String batch : script.split("(?im)^\\s*GO\\s*$"))
		{
			if (!batch.trim().isEmpty())
			{
				con.Execute(batch);
			}
		}
	}

	/**
	 * Splits the address host[\instance][:port] back into its parts and saves them with the login
	 * and database name.
	 */
	public void SaveConfiguration(String url, String uid, String pwd, String dbName, String path)
	{
		Configuration configuration = new Configuration();
		String server = url.trim();
		// Only the last colon marks the port, so "db1\UDP:1433" gives port 1433 and leaves
		// "db1\UDP"; text after it that is not a number throws NumberFormatException.
		int colon = server.lastIndexOf(':');
		if (colon >= 0)
		{
			configuration.port = Integer.parseInt(server.substring(colon + 1));
			server = server.substring(0, colon);
		}
		// The instance follows the first backslash: "db1\UDP" gives server db1 and instance UDP.
		// Without a backslash the instance stays null, and without a colon the port stays 0.
		int backslash = server.indexOf('\\');
		if (backslash >= 0)
		{
			configuration.instanceName = server.substring(backslash + 1);
			server = server.substring(0, backslash);
		}
		configuration.serverName = server;
		configuration.dbUser = uid;
		configuration.dbPassword = pwd;
		configuration.databaseName = dbName;
		configuration.saveConfiguration(path);
	}

	/**
	 * True only when the server answers and holds the database; every failure gives false.
	 */
	public boolean testSQLServer(String server, String instance, int port, String user, String password, String dbName)
	{
		GDBCConnection con = null;
		try
		{
			String address = server.trim();
			if (instance != null && !instance.trim().isEmpty())
			{
				address = address + "\\" + instance.trim();
			}
			if (port > 0)
			{
				address = address + ":" + port;
			}
			con = GDBCConnection.getGDBCConnection(address, user, password);
			try (PreparedStatement statement = con.getRawConnection().prepareStatement("SELECT name FROM sys.databases WHERE name = ?"))
			{
				statement.setString(1, dbName);
				return statement.executeQuery().next();
			}
		}
		catch (Exception e)
		{
			System.out.println(e.getMessage());
			// A bad login, an unreachable server and a missing database all give the same false.
			return false;
		}
		finally
		{
			if (con != null)
			{
				con.close();
			}
		}
	}
}
