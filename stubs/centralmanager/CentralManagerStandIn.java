/*
 * Stand-in for the central manager, for tests and local runs only: the real one is a server that
 * commands other machines. It publishes IEdgeCM4EdgeReport over http on a loopback port, accepts
 * one user and password, and answers getDatabaseConfiguration from the db_configuration.xml that
 * SetupSQL saves in the CentralManagement configuration folder.
 */
package centralmanager;

import com.ca.arcserve.edge.app.base.db.Configuration;
import com.ca.arcserve.edge.app.base.serviceexception.EdgeServiceErrorCode;
import com.ca.arcserve.edge.app.base.serviceexception.EdgeServiceFault;
import com.ca.arcserve.edge.app.base.serviceexception.EdgeServiceFaultBean;
import com.ca.arcserve.edge.app.base.util.CommonUtil;
import com.ca.arcserve.edge.app.base.webservice.IEdgeCM4EdgeReport;
import com.ca.arcserve.edge.app.base.webservice.client.BaseWebServiceFactory;
import com.ca.arcserve.edge.app.base.webservice.contract.common.EdgeApplicationType;
import com.ca.arcserve.edge.app.base.webservice.contract.configuration.DBConfigInfo;

import javax.jws.WebService;
import javax.xml.ws.Endpoint;

@WebService(endpointInterface = "com.ca.arcserve.edge.app.base.webservice.IEdgeCM4EdgeReport",
		targetNamespace = IEdgeCM4EdgeReport.NAMESPACE, serviceName = "IEdgeCM4EdgeReportService", portName = "IEdgeCM4EdgeReportPort")
public class CentralManagerStandIn implements IEdgeCM4EdgeReport
{
	static
	{
		// Sends the server's exception with each fault, so a client sees why it was refused.
		System.setProperty("com.sun.xml.ws.fault.SOAPFaultBuilder.captureStackTrace", "true");
	}

	private final String user;
	private final String password;

	public CentralManagerStandIn(String user, String password)
	{
		this.user = user;
		this.password = password;
	}

	/**
	 * Publishes the service on 127.0.0.1 at port; user is domain\\user.
	 */
	public static Endpoint start(int port, String user, String password)
	{
		return Endpoint.publish(BaseWebServiceFactory.getServiceAddress("http", "127.0.0.1", port, IEdgeCM4EdgeReport.class),
				new CentralManagerStandIn(user, password));
	}

	/**
	 * Arguments: port, domain\\user, password.
	 */
	public static void main(String[] args)
	{
		start(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("Central manager stand-in listening on 127.0.0.1:" + args[0]);
	}

	/**
	 * Names are compared without case; a refusal is not a declared fault, so that it reaches the
	 * client as the cause of the exception.
	 */
	@Override
	public void validateUser(String userName, String password, String domain) throws EdgeServiceFault
	{
		String given = domain == null || domain.isEmpty() ? userName : domain + "\\" + userName;
		if (!user.equalsIgnoreCase(given) || !this.password.equals(password))
		{
			throw new SecurityException("Invalid user credentials");
		}
	}

	@Override
	public DBConfigInfo getDatabaseConfiguration() throws EdgeServiceFault
	{
		Configuration configuration = null;
		try
		{
			configuration = Configuration.getInstance(CommonUtil.getConfigurationFolder(EdgeApplicationType.CentralManagement)
					+ Configuration.DBCONFIGURATION_FILE);
		}
		catch (RuntimeException e)
		{
			System.out.println(e.getMessage());
		}
		if (configuration == null)
		{
			EdgeServiceFaultBean bean = new EdgeServiceFaultBean();
			bean.setCode(EdgeServiceErrorCode.Configuration_FailedReadCfg);
			throw new EdgeServiceFault("Cannot read the database configuration", bean);
		}
		DBConfigInfo info = new DBConfigInfo();
		info.setSqlServer(configuration.getServerName());
		info.setInstance(configuration.getInstanceName());
		info.setServerPort(configuration.getPort());
		info.setAuthUserName(configuration.getDbUser());
		info.setAuthPassword(configuration.getDbPassword());
		return info;
	}
}
