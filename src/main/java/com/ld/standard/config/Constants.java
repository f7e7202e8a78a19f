package com.ld.standard.config;

/**
 * Labels indexed by the server's 1-based codes; index 0 is unused.
 */
public class Constants {
	public static final String[] TEST_PART = { "", "眼部", "脸部", "手部" };
	public static final String[] TEST_FUNCTION = { "", "补水", "控油" };
}
