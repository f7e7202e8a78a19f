/*
 * Info-level logging under one tag; null logs as empty text.
 */
package com.ld.standard.util;

import android.util.Log;

public class Logger {
	private static final String TAG = "ld";

	public static void i(String msg) {
		Log.i(TAG, StrUtil.nullToStr(msg));
	}
}
