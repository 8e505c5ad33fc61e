package com.ca.arcserve.edge.app.base.webservice.client;

import java.net.MalformedURLException;
import java.net.URL;

import javax.jws.WebService;
import javax.xml.namespace.QName;
import javax.xml.ws.Service;

public class BaseWebServiceFactory
{
	/**
	 * The service with interface IName is served at protocol://host:port/IName.
	 */
	public static String getServiceAddress(String protocol, String host, int port, Class<?> serviceInterface)
	{
		return protocol + "://" + host + ":" + port + "/" + serviceInterface.getSimpleName();
	}

	/**
	 * Reads the service's WSDL from its address, so a network failure is thrown here. The service
	 * and port are named after the interface, in its target namespace.
	 */
	public BaseWebServiceClientProxy getEdgeWebService(String protocol, String host, int port, Class<?> serviceInterface)
			throws MalformedURLException
	{
		// The interface must carry @WebService; without it this throws NullPointerException.
		String namespace = serviceInterface.getAnnotation(WebService.class).targetNamespace();
		String name = serviceInterface.getSimpleName();
		URL wsdl = new URL(getServiceAddress(protocol, host, port, serviceInterface) + "?wsdl");
		// The server must publish service "<IName>Service" and port "<IName>Port" in that
		// namespace, as CentralManagerStandIn does.
		Service service = Service.create(wsdl, new QName(namespace, name + "Service"));
		return new BaseWebServiceClientProxy(service.getPort(new QName(namespace, name + "Port"), serviceInterface));
	}
}
