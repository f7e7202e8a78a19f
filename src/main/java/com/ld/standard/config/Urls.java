/*
 * Holds the server's relative paths and builds absolute addresses from them. getServer re-reads
 * the "ld.server" system property on every call, so a changed value applies to the next request.
 * getOriginalImage turns a stored image name into a URL under images/ and is how PicassoUtil
 * resolves every image.
 */
package com.ld.standard.config;

/**
 * The server's paths. The base address is the system property "ld.server" (default
 * http://127.0.0.1:8088/); HttpRestClient.formatUrl puts a path on it.
 */
public class Urls {

	/**
	 * Paths have no leading slash, because getServer already ends in "/".
	 */
	public static final String WELCOME_URL = "app/welcome";
	public static final String ABOUT_URL = "app/about";
	public static final String APP_VERSION_URL = "app/version";

	public static final String REGISTER_URL = "user/register";
	public static final String LOGIN_URL = "user/login";
	public static final String GET_MESSAGE_CODE = "user/messageCode";
	public static final String RESET_PW_URL = "user/resetPassword";
	public static final String MODIFY_PW_URL = "user/modifyPassword";
	public static final String PERSONAL_UPDATA_INFO_URL = "user/updateInfo";
	public static final String PERSONAL_UPDATE_HEADER_IMG = "user/updateHeaderImg";
	public static final String FEED_BACK = "user/feedback";

	public static final String TEST_PERSON_LIST = "person/list";
	public static final String TEST_PERSON_INFO = "person/info";
	public static final String TEST_PERSON_ADD = "person/add";
	public static final String TEST_PERSON_EDIT = "person/edit";
	public static final String TEST_PERSON_DELETE = "person/delete";
	public static final String TEST_PERSON_LOCATION = "person/location";

	public static final String TEST_LD_WO_URL = "test/wo";
	public static final String TEST_DATA_WO_ADD_URL = "test/woAdd";
	public static final String TEST_LD_COMS_URL = "test/cosmetic";
	public static final String TEST_DATA_COMS_ADD_URL = "test/cosmeticAdd";
	/**
	 * Target of the five-area skin test's post, which sends ten moisture and oil fields.
	 */
	public static final String TEST_LD_SKIN_URL = "test/skin";

	public static final String TEST_RECORD_DATA_URL = "record/summary";
	public static final String TEST_RECORD_WO_DATA_URL = "record/wo";
	public static final String TEST_RECORD_COSMETIC_DATA_URL = "record/cosmetic";
	public static final String TEST_RECORD_COSMETIC_DETAIL_DATA_URL = "record/cosmeticDetail";
	public static final String TEST_RECORD_SKIN_DATA_URL = "record/skin";

	public static final String NEWS_LIST = "news/list";
	public static final String NEWS_INFO = "news/info";
	public static final String PRODUCT_INFO = "product/info";

	/** The server's base address, ending with "/". */
	public static String getServer() {
		// Read on every call and not cached.
		String server = System.getProperty("ld.server", "http://127.0.0.1:8088/");
		// A configured value without a trailing slash gets one, so appending a path never runs two
		// segments together.
		return server.endsWith("/") ? server : server + "/";
	}

	/** A stored image name as a URL on the server; a full http URL and an empty name stay. */
	public static String getOriginalImage(String name) {
		// A full http or https address passes through unchanged.
		if (name == null || name.length() == 0 || name.startsWith("http://") || name.startsWith("https://")) {
			// Null becomes "", which PicassoUtil treats as nothing to load.
			return name == null ? "" : name;
		}
		// For example, "a.jpg" becomes the server address followed by "images/a.jpg".
		return getServer() + "images/" + name;
	}
}
