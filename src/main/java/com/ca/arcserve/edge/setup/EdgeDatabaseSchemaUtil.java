/*
 * Loads a resource whole as a UTF-8 string. A name without a leading '/' resolves against this
 * class's package, and a missing resource throws FileNotFoundException naming it.
 */
package com.ca.arcserve.edge.setup;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class EdgeDatabaseSchemaUtil {

	private EdgeDatabaseSchemaUtil() {
	}

	/**
	 * Returns the text of a schema file on the classpath.
	 */
	public static String loadXmlFile(String fileName) throws IOException {
		try (InputStream in = EdgeDatabaseSchemaUtil.class.getResourceAsStream(fileName)) {
			if (in == null) {
				throw new FileNotFoundException(fileName);
			}
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
