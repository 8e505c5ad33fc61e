package com.ca.arcserve.edge.app.base.serviceexception;

/**
 * The detail of an EdgeServiceFault as it crosses the web service.
 */
public class EdgeServiceFaultBean
{
	/**
	 * One of the EdgeServiceErrorCode values; the verifier maps any other code to -1.
	 */
	private String code;

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}
}
