package com.ca.arcserve.edge.app.base.util;

import com.ca.arcserve.edge.app.base.webservice.contract.common.EdgeApplicationType;

import java.io.File;

public final class CommonUtil
{
	/**
	 * System property naming the folder that holds the folders of each application; the working
	 * folder when it is not set.
	 */
	public static final String HOME_PROPERTY = "edge.home";

	private CommonUtil()
	{
	}

	/**
	 * Ends in a separator, so callers append a file name directly.
	 */
	public static String getConfigurationFolder(EdgeApplicationType type)
	{
		return getFolder(type, "Configuration");
	}

	public static String getLogFolder(EdgeApplicationType type)
	{
		return getFolder(type, "Logs");
	}

	private static String getFolder(EdgeApplicationType type, String name)
	{
		// Made absolute, so a relative edge.home resolves against the working folder. With
		// edge.home /opt/edge, CentralManagement and Configuration give
		// /opt/edge/CentralManagement/Configuration/ on Unix.
		String home = new File(System.getProperty(HOME_PROPERTY, System.getProperty("user.dir"))).getAbsolutePath();
		return home + File.separator + type.name() + File.separator + name + File.separator;
	}
}
