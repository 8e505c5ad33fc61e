package com.ca.arcserve.edge.app.base.db;

import java.io.File;

import javax.xml.bind.JAXB;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The saved database configuration: where the database server is, how to log in and which
 * database to use.
 */
@XmlRootElement(name = "DBConfiguration")
@XmlAccessorType(XmlAccessType.FIELD)
public class Configuration
{
	/**
	 * Callers append this to CommonUtil.getConfigurationFolder, which already ends in a separator.
	 */
	public static final String DBCONFIGURATION_FILE = "db_configuration.xml";

	/**
	 * Package-private so BaseSetupSQL fills them directly, while JAXB reads and writes them
	 * through field access.
	 */
	String serverName;
	String instanceName;
	int port;
	String dbUser;
	String dbPassword;
	String databaseName;

	/**
	 * Returns null when the file does not exist; a file that cannot be parsed throws.
	 */
	public static Configuration getInstance(String path)
	{
		File file = new File(path);
		// A directory at the path also gives null.
		if (!file.isFile())
		{
			return null;
		}
		return JAXB.unmarshal(file, Configuration.class);
	}

	public void saveConfiguration(String path)
	{
		File file = new File(path).getAbsoluteFile();
		// Made absolute so that a bare file name still has a parent folder for mkdirs().
		file.getParentFile().mkdirs();
		JAXB.marshal(this, file);
	}

	public String getServerName()
	{
		return serverName;
	}

	public String getInstanceName()
	{
		return instanceName;
	}

	/**
	 * 0 when no port is configured.
	 */
	public int getPort()
	{
		return port;
	}

	public String getDbUser()
	{
		return dbUser;
	}

	public String getDbPassword()
	{
		return dbPassword;
	}

	public String getDatabaseName()
	{
		return databaseName;
	}
}
