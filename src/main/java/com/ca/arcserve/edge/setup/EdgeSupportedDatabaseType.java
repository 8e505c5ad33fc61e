/*
 * The only supported database kind; its name is matched against table scopes.
 */
package com.ca.arcserve.edge.setup;

public enum EdgeSupportedDatabaseType {

	SQLServer
}
