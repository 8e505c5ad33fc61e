/*
 * Stand-in for Microsoft SQL Server, for tests and local runs only: no SQL Server can run here.
 * A JDBC driver for jdbc:sqlserver://host[\instance][:port] URLs on this machine that keeps each
 * database of an instance as an H2 database file, in H2's MSSQLServer mode, under the folder that
 * the system property sqlserver.standin.dir names (default: sqlserver-standin in the working
 * folder). It takes only what the project sends: CREATE, USE and DROP DATABASE, the sys.databases
 * query, the DDL of SQLServerScriptGenerator and the table and column metadata.
 */
package sqlserver;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.tools.DeleteDbFiles;
import org.h2.tools.SimpleResultSet;

public class SqlServerStandInDriver implements Driver
{
	public static final String DIRECTORY_PROPERTY = "sqlserver.standin.dir";

	private static final Pattern URL = Pattern.compile("jdbc:sqlserver://([^\\\\:;/]+)(?:\\\\([^:;/]+))?(?::(\\d+))?", Pattern.CASE_INSENSITIVE);
	private static final Pattern IGNORED = Pattern.compile(
			"(?is)EXEC\\s+msdb\\.dbo\\.sp_delete_database_backuphistory\\b.*|ALTER\\s+DATABASE\\s+\\S+\\s+SET\\s+SINGLE_USER\\b.*");
	private static final Pattern DATABASE_COMMAND = Pattern.compile("(?is)(USE|CREATE\\s+DATABASE|DROP\\s+DATABASE)\\s+\\[?(\\w+)\\]?");
	private static final Pattern DATABASES_QUERY = Pattern.compile(
			"(?is)SELECT\\s+name\\s+FROM\\s+sys\\.databases(?:\\s+WHERE\\s+name\\s*=\\s*(?:N?'((?:[^']|'')*)'|(\\?)))?");
	/** A semicolon outside quotes ends a statement. */
	private static final String STATEMENT_END = ";(?=(?:[^']*'[^']*')*[^']*$)";
	private static final String DB_FILE = ".mv.db";
	/** H2's type names and the names and sizes that SQL Server's driver reports for them. */
	private static final Map<String, String> TYPE_NAMES = Map.of("INTEGER", "int", "BIGINT", "bigint",
			"TIMESTAMP", "datetime", "CHARACTER VARYING", "nvarchar", "UUID", "uniqueidentifier");
	private static final Map<String, String> TYPE_SIZES = Map.of("INTEGER", "10", "BIGINT", "19", "TIMESTAMP", "23", "UUID", "36");

	static
	{
		try
		{
			DriverManager.registerDriver(new SqlServerStandInDriver());
		}
		catch (SQLException e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException
	{
		Matcher m = URL.matcher(url);
		if (!m.matches())
		{
			return null;
		}
		// Only "localhost" or this machine's own host name is accepted, and any other host fails
		// here, whereas the real driver opens a TCP connection to whatever host the URL names.
		if (!isThisMachine(m.group(1)))
		{
			throw new SQLException("The TCP/IP connection to the host " + m.group(1) + " has failed.", "08S01");
		}
		String instance = m.group(2) == null ? "MSSQLSERVER" : m.group(2).toUpperCase();
		File folder = new File(System.getProperty(DIRECTORY_PROPERTY, "sqlserver-standin"), instance).getAbsoluteFile();
		Session session = new Session(folder, info.getProperty("user", ""), info.getProperty("password", ""));
		return (Connection) proxy(Connection.class, session);
	}

	private static boolean isThisMachine(String host)
	{
		try
		{
			return host.equalsIgnoreCase("localhost") || host.equalsIgnoreCase(InetAddress.getLocalHost().getHostName());
		}
		catch (Exception e)
		{
			return false;
		}
	}

	private static Object proxy(Class<?> type, InvocationHandler handler)
	{
		return Proxy.newProxyInstance(SqlServerStandInDriver.class.getClassLoader(), new Class<?>[] { type }, handler);
	}

	private static Object delegate(Object target, Method method, Object[] args) throws Throwable
	{
		try
		{
			return method.invoke(target, args);
		}
		catch (InvocationTargetException e)
		{
			throw e.getCause();
		}
	}

	/**
	 * One connection: the instance's folder, the login, and the H2 connection of the current
	 * database.
	 */
	private static final class Session implements InvocationHandler
	{
		private final File folder;
		private final String user;
		private final String password;
		private Connection current;

		Session(File folder, String user, String password) throws SQLException
		{
			this.folder = folder;
			this.user = user;
			this.password = password;
			// the first connection to an instance creates master with its login
			current = open("master", false);
		}

		private Connection open(String database, boolean mustExist) throws SQLException
		{
			if (mustExist && !exists(database))
			{
				throw new SQLException("Database '" + database + "' does not exist.", "S0001");
			}
			return DriverManager.getConnection("jdbc:h2:file:" + new File(folder, database).getPath()
					+ ";MODE=MSSQLServer;CASE_INSENSITIVE_IDENTIFIERS=TRUE", user, password);
		}

		private boolean exists(String database)
		{
			return new File(folder, database + DB_FILE).isFile();
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
		{
			switch (method.getName())
			{
				case "createStatement":
					return proxy(Statement.class, new StatementHandler(this, null));
				case "prepareStatement":
					return proxy(PreparedStatement.class, new StatementHandler(this, (String) args[0]));
				case "getMetaData":
					return proxy(DatabaseMetaData.class, this::metaData);
				default:
					return delegate(current, method, args);
			}
		}

		/**
		 * Tables and columns of the current database only, with SQL Server's type names.
		 */
		private Object metaData(Object proxy, Method method, Object[] args) throws Throwable
		{
			DatabaseMetaData meta = current.getMetaData();
			switch (method.getName())
			{
				case "getTables":
					// The catalog argument is ignored and only the current database's schema is
					// searched, whereas the real driver looks up tables in the catalog it is
					// given.
					return meta.getTables(null, current.getSchema(), (String) args[2], (String[]) args[3]);
				case "getColumns":
					ResultSet columns = meta.getColumns(null, current.getSchema(), (String) args[2], (String) args[3]);
					return proxy(ResultSet.class, (p, m, a) -> sqlServerColumn(columns, m, a));
				default:
					return delegate(meta, method, args);
			}
		}

		private static Object sqlServerColumn(ResultSet columns, Method method, Object[] args) throws Throwable
		{
			if (method.getName().equals("getString") && "TYPE_NAME".equals(args[0]))
			{
				String type = columns.getString("TYPE_NAME");
				String identity = "YES".equals(columns.getString("IS_AUTOINCREMENT")) ? " identity" : "";
				return TYPE_NAMES.getOrDefault(type, type.toLowerCase()) + identity;
			}
			if (method.getName().equals("getString") && "COLUMN_SIZE".equals(args[0]))
			{
				return TYPE_SIZES.getOrDefault(columns.getString("TYPE_NAME"), columns.getString("COLUMN_SIZE"));
			}
			return delegate(columns, method, args);
		}

		/**
		 * Runs the statements of a batch in turn; the last result set, if any, is the batch's.
		 */
		ResultSet run(String batch, Map<Integer, Object> parameters) throws SQLException
		{
			ResultSet result = null;
			for (String piece : batch.split(STATEMENT_END))
			{
				String sql = piece.trim();
				Matcher m;
				// Backup-history deletion and SET SINGLE_USER are skipped without effect, where
				// SQL Server would run them.
				if (sql.isEmpty() || IGNORED.matcher(sql).matches())
				{
					continue;
				}
				if ((m = DATABASE_COMMAND.matcher(sql)).matches())
				{
					runDatabaseCommand(m.group(1).toUpperCase().replaceAll("\\s+", " "), m.group(2));
				}
				else if ((m = DATABASES_QUERY.matcher(sql)).matches())
				{
					String name = m.group(2) != null ? (String) parameters.get(1) : m.group(1) == null ? null : m.group(1).replace("''", "'");
					result = databases(name);
				}
				else
				{
					Statement statement = current.createStatement();
					result = statement.execute(toH2(sql)) ? statement.getResultSet() : null;
				}
			}
			return result;
		}

		private void runDatabaseCommand(String command, String database) throws SQLException
		{
			if (command.equals("USE"))
			{
				Connection next = open(database, true);
				current.close();
				current = next;
			}
			else if (command.equals("CREATE DATABASE"))
			{
				if (exists(database))
				{
					throw new SQLException("Database '" + database + "' already exists.", "S0001");
				}
				open(database, false).close();
			}
			else
			{
				// SHUTDOWN closes every session on it, as SINGLE_USER WITH ROLLBACK IMMEDIATE does
				try (Statement statement = open(database, true).createStatement())
				{
					statement.execute("SHUTDOWN");
				}
				DeleteDbFiles.execute(folder.getPath(), database, true);
			}
		}

		private SimpleResultSet databases(String name)
		{
			SimpleResultSet result = new SimpleResultSet();
			result.addColumn("name", Types.NVARCHAR, 128, 0);
			String[] files = folder.list((dir, file) -> file.endsWith(DB_FILE));
			for (String file : files == null ? new String[0] : files)
			{
				String database = file.substring(0, file.length() - DB_FILE.length());
				if (name == null || database.equalsIgnoreCase(name))
				{
					result.addRow(database);
				}
			}
			return result;
		}

		/**
		 * The T-SQL that H2 does not take, in H2's words.
		 */
		private static String toH2(String sql)
		{
			return sql.replaceAll("(?i)GETUTCDATE\\(\\)", "CURRENT_TIMESTAMP")
					.replaceAll("(?i)\\sWITH\\s+CHECK\\s+ADD\\s", " ADD ")
					.replaceAll("(?i)\\sWITH\\s+VALUES\\b", "");
		}
	}

	/**
	 * A Statement, or a PreparedStatement when sql is given; each execute runs through the session.
	 */
	private static final class StatementHandler implements InvocationHandler
	{
		private final Session session;
		private final String sql;
		private final Map<Integer, Object> parameters = new HashMap<>();
		private ResultSet result;

		StatementHandler(Session session, String sql)
		{
			this.session = session;
			this.sql = sql;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
		{
			String text = args != null && args.length == 1 && args[0] instanceof String ? (String) args[0] : sql;
			switch (method.getName())
			{
				case "execute":
					result = session.run(text, parameters);
					return result != null;
				case "executeQuery":
					result = session.run(text, parameters);
					return result;
				case "getResultSet":
					return result;
				// Parameters are kept only through setString; every other setter falls to the
				// default branch and throws, while the real PreparedStatement takes all of them.
				case "setString":
					parameters.put((Integer) args[0], args[1]);
					return null;
				// Closing does nothing here, while a statement closed by the real driver releases
				// its results and rejects further calls.
				case "close":
					return null;
				default:
					// Any Statement method not listed, such as executeUpdate, throws, though the
					// real driver supports these methods.
					throw new SQLFeatureNotSupportedException(method.getName());
			}
		}
	}

	@Override
	public boolean acceptsURL(String url)
	{
		return URL.matcher(url).matches();
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
	{
		// Always empty, unlike the real driver, which describes its connection properties.
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion()
	{
		// The version is fixed at 1.0 rather than the real driver's release number.
		return 1;
	}

	@Override
	public int getMinorVersion()
	{
		return 0;
	}

	@Override
	public boolean jdbcCompliant()
	{
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		throw new SQLFeatureNotSupportedException();
	}
}
