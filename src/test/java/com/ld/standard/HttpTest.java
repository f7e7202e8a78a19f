/*
 * Exercises HttpRestClient and its two callback types with real requests to the stub server.
 * request posts a page query and records the status and JSON body. download fetches into a given
 * file and records the file passed back. Both reset answered and wait until the callback sets it,
 * so each assertion reads the fields written by that request.
 */
package com.ld.standard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.ld.standard.third.http.BinaryHttpResponseCallback;
import com.ld.standard.third.http.HttpRestClient;
import com.ld.standard.third.http.JsonHttpResponseCallback;
import com.ld.standard.util.WSApplication;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

/** The networking helpers, through real requests to the stub server. */
public class HttpTest extends AppTestBase {
	/**
	 * Written only by the callbacks; answered is set last, after status, body or file are in
	 * place.
	 */
	private int status;
	private JSONObject json;
	private boolean answered;
	private File downloaded;

	private void request(String path) {
		answered = false;
		// pageSize 2 is why the news list answer carries exactly two page items.
		HttpRestClient.post(path, new RequestParams("pageNo", "1", "pageSize", "2"), new JsonHttpResponseCallback() {
			@Override
			public void callback(int statusCode, JSONObject response) {
				status = statusCode;
				json = response;
				answered = true;
			}
		});
		waitFor(() -> answered);
	}

	@Test
	public void jsonFailuresAndOtherBodiesAllEndInCallback() throws Exception {
		request("news/list");
		assertEquals(200, status);
		assertEquals(2, json.getJSONObject("datas").getJSONArray("pageItems").length());
		// A non-JSON body still reaches the callback, with status 200 and a null object; an
		// unknown path arrives with 404 and null.
		request("about.html");
		assertEquals(200, status);
		assertNull(json);
		request("no/such/path");
		assertEquals(404, status);
		assertNull(json);
	}

	private void download(String path, File file) {
		answered = false;
		HttpRestClient.get(path, null, new BinaryHttpResponseCallback(file) {
			@Override
			public void callback(File result) {
				downloaded = result;
				answered = true;
			}
		});
		waitFor(() -> answered);
	}

	@Test
	public void aDownloadLandsInItsFileAndAFailedOneLeavesNone() throws Exception {
		File file = new File(WSApplication.getTempDataPath() + "news.png");
		// The first download uses a full URL and the second a server-relative path, so both
		// address forms are covered.
		download(server.url() + "images/news.png", file);
		assertEquals(file, downloaded);
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/images/news.png").toPath()), Files.readAllBytes(file.toPath()));
		File missing = new File(WSApplication.getTempDataPath() + "missing.png");
		download("images/missing.png", missing);
		// A failed download calls back with null and leaves no file behind.
		assertNull(downloaded);
		assertFalse(missing.exists());
	}

	@Test
	public void serverPathsGoOnTheConfiguredServerAndFullUrlsStay() {
		// Relative paths are joined to the server URL with any leading slash dropped; a full URL
		// is returned unchanged.
		assertEquals(server.url() + "news/list", HttpRestClient.formatUrl("news/list"));
		assertEquals(server.url() + "about.html", HttpRestClient.formatUrl("/about.html"));
		assertEquals("http://example.org/a", HttpRestClient.formatUrl("http://example.org/a"));
	}
}
