/*
 * Each code's value is its own constant name, which a caller compares with getCode of the fault
 * bean; the private constructor keeps the class from being instantiated.
 */
package com.ca.arcserve.edge.app.base.serviceexception;

/**
 * Codes carried by an EdgeServiceFault.
 */
public final class EdgeServiceErrorCode
{
	public static final String Configuration_FailConnectCMDb = "Configuration_FailConnectCMDb";
	public static final String Configuration_CanotConnectToSpecifiedInst = "Configuration_CanotConnectToSpecifiedInst";
	public static final String Configuration_FailedReadCfg = "Configuration_FailedReadCfg";

	private EdgeServiceErrorCode()
	{
	}
}
