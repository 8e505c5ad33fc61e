package com.ca.arcserve.edge.app.base.webservice.contract.common;

/**
 * The applications of the product; each keeps its own configuration and log folders.
 */
public enum EdgeApplicationType {

	/**
	 * CommonUtil uses these names as folder names, so renaming one moves its configuration and log
	 * folders.
	 */
	CentralManagement,
	Report;
}
