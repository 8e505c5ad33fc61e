package com.ca.arcserve.edge.app.base.serviceexception;

import javax.xml.ws.WebFault;

/**
 * A failure of a web-service call, with an EdgeServiceErrorCode in its fault info.
 */
@WebFault(name = "EdgeServiceFault")
public class EdgeServiceFault extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * JAX-WS reads the fault detail through getFaultInfo(), and the verifier takes its error
	 * number from the bean's code. It may be null, since neither constructor checks it.
	 */
	private final EdgeServiceFaultBean faultInfo;

	public EdgeServiceFault(String message, EdgeServiceFaultBean faultInfo)
	{
		super(message);
		this.faultInfo = faultInfo;
	}

	public EdgeServiceFault(String message, EdgeServiceFaultBean faultInfo, Throwable cause)
	{
		super(message, cause);
		this.faultInfo = faultInfo;
	}

	public EdgeServiceFaultBean getFaultInfo()
	{
		return faultInfo;
	}
}
