package com.ld.standard.third.http;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every outcome of a request ends in callback(statusCode, json): the JSON object on success,
 * null on any failure or on an answer that is no JSON object.
 */
public abstract class JsonHttpResponseCallback extends JsonHttpResponseHandler {

	public abstract void callback(int statusCode, JSONObject json);

	@Override
	public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		callback(statusCode, response);
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
		callback(statusCode, null);
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, String responseString) {
		JSONObject json = null;
		try {
			json = new JSONObject(responseString);
		} catch (JSONException e) {
			// not a JSON object
		}
		callback(statusCode, json);
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
		callback(statusCode, null);
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
		callback(statusCode, null);
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
		callback(statusCode, null);
	}
}
