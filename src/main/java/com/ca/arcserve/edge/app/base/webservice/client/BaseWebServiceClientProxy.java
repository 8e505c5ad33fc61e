/*
 * Holds one client object and returns it either untyped or cast to IEdgeCM4EdgeReport; the cast
 * throws ClassCastException when the object does not implement it.
 */
package com.ca.arcserve.edge.app.base.webservice.client;

import com.ca.arcserve.edge.app.base.webservice.IEdgeCM4EdgeReport;

/**
 * Hands a web-service client to its caller.
 */
public class BaseWebServiceClientProxy
{
	private final Object service;

	public BaseWebServiceClientProxy(Object service)
	{
		this.service = service;
	}

	public IEdgeCM4EdgeReport getBaseService()
	{
		return (IEdgeCM4EdgeReport) service;
	}

	public Object getService()
	{
		return service;
	}
}
