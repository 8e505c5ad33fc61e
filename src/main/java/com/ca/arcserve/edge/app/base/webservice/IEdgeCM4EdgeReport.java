package com.ca.arcserve.edge.app.base.webservice;

import com.ca.arcserve.edge.app.base.serviceexception.EdgeServiceFault;
import com.ca.arcserve.edge.app.base.webservice.contract.configuration.DBConfigInfo;

import javax.jws.WebService;

/**
 * What the central manager serves to the reporting server.
 */
@WebService(targetNamespace = IEdgeCM4EdgeReport.NAMESPACE)
public interface IEdgeCM4EdgeReport
{
	/**
	 * BaseWebServiceFactory names the client's service and port in this namespace, so a server
	 * must publish under the same one.
	 */
	String NAMESPACE = "http://webservice.base.app.edge.arcserve.ca.com/";

	/**
	 * Throws when the user name, password and domain do not log in.
	 */
	void validateUser(String userName, String password, String domain) throws EdgeServiceFault;

	DBConfigInfo getDatabaseConfiguration() throws EdgeServiceFault;
}
