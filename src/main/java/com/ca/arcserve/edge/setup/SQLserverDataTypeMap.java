/*
 * Translates the schema's common column types and symbolic default values into SQL Server text
 * using two fixed tables filled in the constructor and matched ignoring case.
 */
package com.ca.arcserve.edge.setup;

import java.util.Hashtable;

public class SQLserverDataTypeMap implements IDataTypeMap {
	
	public static final String SQL_PREFIX = "SQL_";

	private Hashtable<String, String> dataTypeCollection;
	private Hashtable<String, String> defValueCollection;
	public SQLserverDataTypeMap() {
		dataTypeCollection = new Hashtable<String, String>();
		defValueCollection =  new Hashtable<String, String>();
		dataTypeCollection.put("INT", "INT");
		dataTypeCollection.put("STRING", "NVARCHAR");
		dataTypeCollection.put("BIGINT", "BIGINT");
		dataTypeCollection.put("DATETIME", "DATETIME");
		dataTypeCollection.put("XML", "NVARCHAR(MAX)");
		defValueCollection.put("GET_CURRENT_TIME", "GETUTCDATE()");
		defValueCollection.put("GET_NEW_ID", "NEWID()");
	}

	@Override
	public String commonTypeToRawType(String commonType) {
		if (dataTypeCollection.containsKey(commonType.toUpperCase())) {
			return dataTypeCollection.get(commonType.toUpperCase());
		} else if (commonType.toUpperCase().contains(SQL_PREFIX)) {
			return commonType.substring(SQL_PREFIX.length());
		}
		return null;
	}

	@Override
	public String convertDefaultValue(String defValue) {
		if (defValueCollection.containsKey(defValue.toUpperCase())) {
			return defValueCollection.get(defValue.toUpperCase());
		}else
		{
			// Unmapped defaults, such as a literal 0, pass through unchanged.
			return defValue;
		}
	}

}
