package com.ld.standard.third.http;

import com.ld.standard.config.Urls;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

/**
 * Every request to the server goes through this one client.
 */
public class HttpRestClient {
	private static final AsyncHttpClient client = new AsyncHttpClient();

	public static void get(String url, RequestParams params, ResponseHandlerInterface responseHandler) {
		client.get(formatUrl(url), params, responseHandler);
	}

	public static void post(String url, RequestParams params, ResponseHandlerInterface responseHandler) {
		client.post(formatUrl(url), params, responseHandler);
	}

	/** A server path as a full URL on the configured server; a full URL stays as it is. */
	public static String formatUrl(String url) {
		if (url == null) {
			return Urls.getServer();
		}
		if (url.startsWith("http://") || url.startsWith("https://")) {
			return url;
		}
		return Urls.getServer() + (url.startsWith("/") ? url.substring(1) : url);
	}
}
