/*
 * A plain get/set bean holding a database server's host, instance name, port and login;
 * IEdgeCM4EdgeReport.getDatabaseConfiguration returns it. Unset fields read back as null, and
 * nothing is checked on set.
 */
package com.ca.arcserve.edge.app.base.webservice.contract.configuration;

/**
 * The database settings of a central manager.
 */
public class DBConfigInfo
{
	private String sqlServer;
	private String instance;
	/**
	 * This is an int, so a port that was never set reads as 0 rather than null.
	 */
	private int serverPort;
	private String authUserName;
	private String authPassword;

	public String getSqlServer()
	{
		return sqlServer;
	}

	public void setSqlServer(String sqlServer)
	{
		this.sqlServer = sqlServer;
	}

	public String getInstance()
	{
		return instance;
	}

	public void setInstance(String instance)
	{
		this.instance = instance;
	}

	public int getServerPort()
	{
		return serverPort;
	}

	public void setServerPort(int serverPort)
	{
		this.serverPort = serverPort;
	}

	public String getAuthUserName()
	{
		return authUserName;
	}

	public void setAuthUserName(String authUserName)
	{
		this.authUserName = authUserName;
	}

	public String getAuthPassword()
	{
		return authPassword;
	}

	public void setAuthPassword(String authPassword)
	{
		this.authPassword = authPassword;
	}
}
