package com.ca.arcserve.edge.app.base.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A JDBC connection to SQL Server, opened through whichever driver serves jdbc:sqlserver URLs.
 */
public class GDBCConnection
{
	private final Connection connection;

	private GDBCConnection(Connection connection)
	{
		this.connection = connection;
	}

	/**
	 * server is host, host\instance, or either one followed by :port.
	 */
	public static GDBCConnection getGDBCConnection(String server, String user, String password) throws SQLException
	{
		return new GDBCConnection(DriverManager.getConnection("jdbc:sqlserver://" + server, user, password));
	}

	/**
	 * Runs the SQL; true when it gave at least one row, false otherwise.
	 */
	public boolean Execute(String sql) throws SQLException
	{
		try (Statement statement = connection.createStatement())
		{
			// execute() is false for updates and DDL, so those give false, and a query is judged
			// by its first row only. Closing the statement also closes its result set.
			return statement.execute(sql) && statement.getResultSet().next();
		}
	}

	public Connection getRawConnection()
	{
		return connection;
	}

	public void close()
	{
		// Errors are printed, not thrown, so close() can sit in a finally block without its own
		// try.
		try
		{
			connection.close();
		}
		catch (SQLException e)
		{
			System.out.println(e.getMessage());
		}
	}
}
