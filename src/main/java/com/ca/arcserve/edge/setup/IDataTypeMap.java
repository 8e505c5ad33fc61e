/*
 * Maps a common type name to a raw type and converts default values.
 */
package com.ca.arcserve.edge.setup;

public interface IDataTypeMap {

	String commonTypeToRawType(String commonType);
	String convertDefaultValue(String defaultValue);
}
