/*
 * Random UUIDs as 32 hex characters without dashes.
 */
package com.ld.standard.util;

import java.util.UUID;

public class IDGenerator {

	public static String getDefaultUUID() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
