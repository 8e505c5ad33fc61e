package com.ca.arcserve.edge.app.base.cm;

import java.io.File;

import javax.xml.bind.JAXB;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Where the central manager is and how to log in to it.
 */
@XmlRootElement(name = "CentralManagerInfo")
@XmlAccessorType(XmlAccessType.FIELD)
public class CentralManagerInfo
{
	/**
	 * With field access JAXB writes these private fields as elements without getters, so the
	 * setters are the only way to fill them in code.
	 */
	private String host;
	private int port;
	private String protocol;
	private String userName;
	private String password;

	public void setHost(String host)
	{
		this.host = host;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public void setProtocol(String protocol)
	{
		this.protocol = protocol;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	/**
	 * Writes the info as XML, making the folder when it is missing.
	 */
	public void saveInfo(String path)
	{
		// Made absolute first, because a bare file name has no parent and getParentFile() would
		// give null.
		File file = new File(path).getAbsoluteFile();
		file.getParentFile().mkdirs();
		JAXB.marshal(this, file);
	}
}
