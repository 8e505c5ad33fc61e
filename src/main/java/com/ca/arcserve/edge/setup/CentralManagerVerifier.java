/*
 * Checks that a central manager can be reached and used with a given host, port, protocol and
 * account, then stores those details in an XML file under the Report configuration folder.
 * validateCentralManager drives the sequence: it splits the account name, asks the remote service
 * to validate the user, has validateCmDb test the manager's database, and only then calls
 * saveCentralManagerInfo. translateExceptionToErrorCode turns failures into integer codes. Stack
 * traces go to an installation log that getLogWriter reopens each time, so each writer must be
 * flushed or closed before the next one is opened.
 */
package com.ca.arcserve.edge.setup;

import com.ca.arcserve.edge.app.base.cm.CentralManagerInfo;
import com.ca.arcserve.edge.app.base.db.BaseSetupSQL;
import com.ca.arcserve.edge.app.base.serviceexception.EdgeServiceErrorCode;
import com.ca.arcserve.edge.app.base.serviceexception.EdgeServiceFault;
import com.ca.arcserve.edge.app.base.util.CommonUtil;
import com.ca.arcserve.edge.app.base.webservice.IEdgeCM4EdgeReport;
import com.ca.arcserve.edge.app.base.webservice.client.BaseWebServiceClientProxy;
import com.ca.arcserve.edge.app.base.webservice.client.BaseWebServiceFactory;
import com.ca.arcserve.edge.app.base.webservice.contract.common.EdgeApplicationType;
import com.ca.arcserve.edge.app.base.webservice.contract.configuration.DBConfigInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Scanner;

public class CentralManagerVerifier {


	/**
	 * Result codes of validateCentralManager: 0 is success, -1 is a general failure, and positive
	 * values name the failing step or setting.
	 */
	public static final int	ERROR_GENERAL			= -1;
	public static final int	ERROR_SUCESS			= 0;
	public static final int	ERROR_HOST				= 1;
	public static final int	ERROR_PORT				= 2;
	public static final int	ERROR_PROTOCOL			= 3;
	public static final int	INVALID_USER			= 4;
	public static final int	ERROR_FAIL_GET_CM_DBCONFIG	= 5;
	public static final int	ERROR_SQLSERVER_NOTFOUND	= 6;
	public static final int	ERROR_SQLSERVER_FAILCONNECT	= 7;

	public static final String	CENTRAL_MANAGER_INFO_PATH		= CommonUtil.getConfigurationFolder(EdgeApplicationType.Report) + "protection_manager_info.xml";
	public static final String	LOG_PATH		= CommonUtil.getLogFolder(EdgeApplicationType.Report)+ "installation.log";

	/**
	 * Returns ERROR_SUCESS only when the user validates, the database test passes and saving is
	 * reached. A false database test gives ERROR_SQLSERVER_FAILCONNECT, and any exception is
	 * logged and then mapped to a code. The remote check gets the split, lower-cased parts of the
	 * account name, while the saved user name is the full text as given.
	 */
	public static int validateCentralManager(String host, int port, String protocol, String userName, String password){
		
		int result = ERROR_SUCESS;
		String fullNameString = userName;
		// For "CORP\Admin" the domain is "corp" and the user is "admin". With no backslash, as in
		// "Admin", the domain is empty and the user is "admin".
		String domain = getDomainName(userName);
		userName = getUserName(userName);
		PrintWriter writer = getLogWriter();
		try {
			BaseWebServiceFactory serviceFactory = new BaseWebServiceFactory();
			BaseWebServiceClientProxy webService = serviceFactory.getEdgeWebService( protocol,host, port,IEdgeCM4EdgeReport.class); 
			webService.getBaseService().validateUser(userName, password, domain);
			if(!validateCmDb((IEdgeCM4EdgeReport)webService.getService())){
				return ERROR_SQLSERVER_FAILCONNECT;
			}
			// saveCentralManagerInfo reopens the log, so what this writer holds goes to the file first.
			writer.flush();
			saveCentralManagerInfo(host,port,protocol,fullNameString,password);
		} catch (Exception e) {
			result = translateExceptionToErrorCode(e);
			e.printStackTrace(writer);
			return result;
		}
		finally {
			writer.close();
		}
		return result;
	}	
	
	/**
	 * Takes the text before the first backslash, lower-cased; null, empty or backslash-free input
	 * gives an empty string.
	 */
	private static String getDomainName(String textValue) {
		String domainName = "";
		if (textValue != null && !textValue.isEmpty()) {
			int pos = textValue.indexOf("\\");
			if (pos != -1) {
				domainName = textValue.substring(0, pos);
			}
			return domainName.toLowerCase();
		}
		return domainName;
	}

	/**
	 * Takes the text after the first backslash, or all of it when there is none, lower-cased; null
	 * or empty input gives an empty string.
	 */
	private static String getUserName(String textValue) {
		String userName = "";
		if (textValue != null && !textValue.isEmpty()) {
			int pos = textValue.indexOf("\\");
			if (pos == -1) {
				userName = textValue;
			} else {
				userName = textValue.substring(pos + 1);
			}
			return userName.toLowerCase();
		}
		return userName;
	}	
	
    /**
     * Writes the connection details to CENTRAL_MANAGER_INFO_PATH; a save failure is logged here
     * and not passed back to the caller.
     */
    public static void saveCentralManagerInfo(String host, int port, String protocol, String userName, String password)
    {
    	CentralManagerInfo info = new CentralManagerInfo();
    	info.setHost(host);
    	info.setPort(port);
    	info.setProtocol(protocol);
    	info.setUserName(userName);
    	info.setPassword(password);
		PrintWriter writer = getLogWriter();
      try 
      {
    	  info.saveInfo(CENTRAL_MANAGER_INFO_PATH);
      }
      catch (Exception e)
      {
          e.printStackTrace(writer);
      }
		finally {
			writer.close();
		}
    }
	
	/**
	 * Reopening the log with PrintWriter truncates it, so the existing lines are read first and
	 * written back, which makes new output an append; if the file cannot be opened, the returned
	 * writer discards its output.
	 */
	private static PrintWriter getLogWriter() {
		File logFile = new File(LOG_PATH);
		PrintWriter writer = null;
		StringBuilder builder = new StringBuilder();
		File logFolder = new File(CommonUtil.getLogFolder(EdgeApplicationType.Report));
		if(!logFolder.isDirectory()){
			// The folder is created first so the PrintWriter below can create the log file inside
			// it.
			logFolder.mkdirs();
		}
		if(logFile.exists()){
			try {
				Scanner scanner = new Scanner(logFile);
				while (scanner.hasNextLine()) {
					builder.append(scanner.nextLine() + "\n");
				}
				scanner.close();

			} catch (FileNotFoundException e) {
			}
		}
		try {
			writer = new PrintWriter(logFile);
			writer.append(builder.toString());
		} catch (FileNotFoundException e) {
			writer = new PrintWriter(OutputStream.nullOutputStream());
		}
		return writer;
	}
	
	
	/**
	 * Fetches the database settings from the central manager over the web service and tests a SQL
	 * Server connection with them, returning the test's boolean; exceptions from either call
	 * propagate to the caller.
	 */
	public static boolean validateCmDb(IEdgeCM4EdgeReport cmProvider) throws Exception {
		DBConfigInfo dbConfigInfo = cmProvider.getDatabaseConfiguration();
		BaseSetupSQL setupSQL = new BaseSetupSQL();
		return setupSQL.testSQLServer(
				dbConfigInfo.getSqlServer(), 
				dbConfigInfo.getInstance(), 
				dbConfigInfo.getServerPort(), 
				dbConfigInfo.getAuthUserName(), 
				dbConfigInfo.getAuthPassword(), 
				"arcserveUDP");
	}
	
	/**
	 * Service faults carrying one of three codes, compared ignoring case, map straight to the
	 * database codes. Any other exception, including a fault with another code, is classified by
	 * searching its cause's text in the order below, and the first match wins. For example, a
	 * cause printing "java.net.ConnectException: Connection refused" gives ERROR_PORT (2).
	 */
	public static int translateExceptionToErrorCode(Exception e)
	{
		int result = ERROR_SUCESS;
		if (e instanceof EdgeServiceFault)
		{
			EdgeServiceFault esf = (EdgeServiceFault)e;
			if(EdgeServiceErrorCode.Configuration_FailConnectCMDb.equalsIgnoreCase(esf.getFaultInfo().getCode()))
			{
				return ERROR_SQLSERVER_FAILCONNECT;
			}
			else if (EdgeServiceErrorCode.Configuration_CanotConnectToSpecifiedInst.equalsIgnoreCase(esf.getFaultInfo().getCode()))
			{
				return ERROR_SQLSERVER_NOTFOUND;
			}
			else if (EdgeServiceErrorCode.Configuration_FailedReadCfg.equalsIgnoreCase(esf.getFaultInfo().getCode()))
			{
				return ERROR_FAIL_GET_CM_DBCONFIG;

			}
		}
		

		// An exception with no cause is a general error; otherwise the matching is plain substring
		// search on the cause's text.
		if(e.getCause() == null)
		{
			result = ERROR_GENERAL;
		}
		else if(e.getCause().toString().contains("java.net.UnknownHostException"))
		{
			result = ERROR_HOST;
		}
		else if(e.getCause().toString().contains("Connection refused") ||
				e.getCause().toString().contains("Connection timed out"))
		{
			result = ERROR_PORT;
		}
		else if(e.getCause().toString().contains("javax.net.ssl.SSLHandshakeException: Remote host closed connection during handshake") ||
				e.getCause().toString().contains("Unexpected end of file from server"))
		{
			result = ERROR_PROTOCOL;
		}
		else if(e.getCause().toString().contains("Invalid user credentials"))
			{
			result = INVALID_USER;
			}
		else
		{
			result = ERROR_GENERAL;
		}
		return result;
	}
}
