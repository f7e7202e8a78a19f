/*
 * Wraps the library's file download so that callers handle a single callback.
 */
package com.ld.standard.third.http;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import org.apache.http.Header;

import java.io.File;

/**
 * Downloads into the given file; callback(file) when it is complete, callback(null) on failure.
 */
public abstract class BinaryHttpResponseCallback extends FileAsyncHttpResponseHandler {

	public BinaryHttpResponseCallback(File file) {
		super(file);
	}

	public abstract void callback(File file);

	@Override
	public void onSuccess(int statusCode, Header[] headers, File file) {
		callback(file);
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
		// A partial download is deleted on failure, so callers never receive a half-written file.
		if (file != null) {
			file.delete();
		}
		callback(null);
	}
}
