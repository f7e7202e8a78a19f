/*
 * Stand-in for the app's own server, which cannot be had here. A small working server on
 * 127.0.0.1: it answers every path in com.ld.standard.config.Urls with the JSON its callers read
 * ({"result":1|0,"info":...,"datas":...}), keeps what the app sends for as long as it runs, and
 * computes each answer from that state and the request. Its content (news, products, problems,
 * app version, welcome text, about page) comes from content.json beside this folder.
 *
 * Start: java ... com.ld.standard.server.StubServer [port] (8088 by default).
 */
package com.ld.standard.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;

public class StubServer {
	/** The content that the server hands out; tests may change it while it runs. */
	public final JSONObject content;
	/** Accounts by userId, and test persons by rid; both share one id sequence. */
	public final Map<Integer, JSONObject> users = new LinkedHashMap<>();
	public final Map<Integer, JSONObject> persons = new LinkedHashMap<>();
	public final List<JSONObject> locations = new ArrayList<>();
	public final List<JSONObject> feedbacks = new ArrayList<>();
	public final List<JSONObject> woTests = new ArrayList<>();
	public final List<JSONObject> cosmeticTests = new ArrayList<>();
	public final List<JSONObject> skinTests = new ArrayList<>();
	public final Map<String, byte[]> images = new HashMap<>();
	public final Map<String, String> sentCodes = new HashMap<>();
	private final File contentDir;
	private final Random random = new Random();
	private int nextId = 1;
	private HttpServer http;

	public StubServer(File contentFile) throws IOException, JSONException {
		content = new JSONObject(new String(Files.readAllBytes(contentFile.toPath()), StandardCharsets.UTF_8));
		contentDir = contentFile.getParentFile();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
		StubServer server = new StubServer(new File(System.getProperty("ld.content", "stubs/server/content.json")));
		server.start(port);
		System.out.println("stub server on " + server.url());
	}

	/** Listens on 127.0.0.1 at port (0 picks a free one). */
	public StubServer start(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.setExecutor(Executors.newFixedThreadPool(4));
		http.start();
		return this;
	}

	public void stop() {
		http.stop(0);
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath().substring(1);
			if (path.startsWith("images/")) {
				byte[] image = image(path.substring("images/".length()));
				send(exchange, image == null ? 404 : 200, "image/png", image == null ? new byte[0] : image);
				return;
			}
			if (path.equals(content.getString("aboutPage"))) {
				send(exchange, 200, "text/html; charset=utf-8", content.getString("aboutHtml").getBytes(StandardCharsets.UTF_8));
				return;
			}
			if (path.equals(content.getJSONObject("version").getString("fulldownUrl"))) {
				send(exchange, 200, "application/vnd.android.package-archive",
						content.getJSONObject("version").getString("apkText").getBytes(StandardCharsets.UTF_8));
				return;
			}
			Request request = new Request(exchange);
			JSONObject answer;
			synchronized (this) {
				answer = answer(path, request);
			}
			send(exchange, answer == null ? 404 : 200, "application/json; charset=utf-8",
					(answer == null ? "{}" : answer.toString()).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private byte[] image(String name) throws IOException {
		if (images.containsKey(name)) {
			return images.get(name);
		}
		File file = new File(new File(contentDir, "images"), name);
		return name.contains("/") || !file.isFile() ? null : Files.readAllBytes(file.toPath());
	}

	static JSONObject ok(Object datas) throws JSONException {
		return new JSONObject().put("result", 1).put("info", "").put("datas", datas == null ? JSONObject.NULL : datas);
	}

	static JSONObject fail(String info) throws JSONException {
		return new JSONObject().put("result", 0).put("info", info);
	}

	private JSONObject answer(String path, Request r) throws Exception {
		switch (path) {
		case "app/welcome":
			return ok(content.getString("welcome"));
		case "app/about":
			return ok(content.getString("aboutPage"));
		case "app/version":
			return version(r);
		case "user/register":
			return register(r);
		case "user/messageCode":
			return messageCode(r);
		case "user/login":
			return login(r);
		case "user/resetPassword":
			return resetPassword(r);
		case "user/modifyPassword":
			return modifyPassword(r);
		case "user/updateInfo":
			return updateInfo(r);
		case "user/updateHeaderImg":
			return updateHeaderImg(r);
		case "user/feedback":
			return feedback(r);
		case "person/location":
			return location(r);
		case "person/list":
			return personList(r);
		case "person/info":
			return personInfo(r);
		case "person/add":
			return personAdd(r);
		case "person/edit":
			return personEdit(r);
		case "person/delete":
			return personDelete(r);
		case "test/wo":
			return SkinRules.woAnalysis(this, r);
		case "test/woAdd":
			return SkinRules.woAdd(this, r);
		case "test/cosmetic":
			return SkinRules.cosmetic(this, r);
		case "test/cosmeticAdd":
			return ok(SkinRules.series(this, r.integer("testFunction") == 1 ? "water_low" : "oil_high"));
		case "test/skin":
			return SkinRules.skin(this, r);
		case "record/summary":
			return Records.summary(this, r);
		case "record/wo":
			return Records.wo(this, r);
		case "record/cosmetic":
			return ok(page(Records.ofPerson(cosmeticTests, r.integer("userId")), r));
		case "record/cosmeticDetail":
			return Records.cosmeticDetail(this, r);
		case "record/skin":
			return ok(page(Records.ofPerson(skinTests, r.integer("userId")), r));
		case "news/list":
			return ok(page(list(news()), r));
		case "news/info":
			return byId(news(), r.integer("newsId"), "资讯不存在");
		case "product/info":
			return byId(content.getJSONArray("products"), r.integer("productId"), "产品不存在");
		default:
			return null;
		}
	}

	/** The news with each stored image name in a [media ...] tag as a full URL on this server. */
	private JSONArray news() throws JSONException {
		JSONArray news = new JSONArray(content.getJSONArray("news").toString());
		for (int i = 0; i < news.length(); i++) {
			JSONObject item = news.getJSONObject(i);
			item.put("content", item.getString("content").replaceAll("s=\"([^\"/]+)\"", "s=\"" + url() + "images/$1\""));
		}
		return news;
	}

	private JSONObject version(Request r) throws JSONException {
		JSONObject version = content.getJSONObject("version");
		JSONObject datas = new JSONObject();
		if (version.getInt("appVersionNum") > r.integer("versionNum")) {
			datas.put("version", new JSONObject().put("appVersionNum", version.getInt("appVersionNum"))
					.put("updateComment", version.getString("updateComment"))
					.put("fulldownUrl", url() + version.getString("fulldownUrl"))
					.put("forceUpdate", version.getInt("forceUpdate")));
		}
		return ok(datas);
	}

	// ---- accounts

	public JSONObject userByPhone(String telephone) throws JSONException {
		for (JSONObject user : users.values()) {
			if (user.getString("telephone").equals(telephone)) {
				return user;
			}
		}
		return null;
	}

	private JSONObject register(Request r) throws JSONException {
		String telephone = r.text("telephone");
		if (telephone.isEmpty()) {
			return fail("请输入手机号码");
		}
		if (userByPhone(telephone) != null) {
			return fail("该手机号已注册");
		}
		if (r.text("type").equals("-1")) {
			return ok(new JSONObject());
		}
		if (!codeSent(r)) {
			return fail("验证码错误！");
		}
		int userId = nextId++;
		JSONObject user = new JSONObject().put("userId", userId).put("telephone", telephone)
				.put("password", r.text("password")).put("nickName", "用户" + telephone.substring(Math.max(0, telephone.length() - 4)))
				.put("headerImg", "").put("createTime", System.currentTimeMillis() / 1000).put("birthday", "")
				.put("cityName", "").put("age", 0).put("gender", 0).put("token", token());
		users.put(userId, user);
		return userAnswer(user);
	}

	private String token() {
		return Long.toHexString(random.nextLong());
	}

	private JSONObject userAnswer(JSONObject user) throws JSONException {
		JSONObject shown = new JSONObject(user.toString());
		shown.remove("password");
		return ok(new JSONObject().put("user", shown).put("token", user.getString("token")));
	}

	private JSONObject messageCode(Request r) throws JSONException {
		String telephone = r.text("telephone");
		boolean known = userByPhone(telephone) != null;
		if (r.text("type").equals("1") && known) {
			return fail("该手机号已注册");
		}
		if (r.text("type").equals("2") && !known) {
			return fail("该手机号未注册");
		}
		// No SMS can be sent here: the code is kept as the message the phone would get.
		sentCodes.put(telephone, String.valueOf(100000 + random.nextInt(900000)));
		return ok(new JSONObject().put("expireMin", content.getInt("codeExpireMin")));
	}

	/** Whether the request carries the code last sent to its phone. */
	private boolean codeSent(Request r) {
		String code = sentCodes.get(r.text("telephone"));
		return code != null && code.equals(r.text("verifyCode"));
	}

	private JSONObject login(Request r) throws JSONException {
		JSONObject user = userByPhone(r.text("telephone"));
		if (user == null || !user.getString("password").equalsIgnoreCase(r.text("password"))) {
			return fail("手机号或密码错误");
		}
		user.put("token", token());
		return userAnswer(user);
	}

	private JSONObject resetPassword(Request r) throws JSONException {
		JSONObject user = userByPhone(r.text("telephone"));
		if (user == null) {
			return fail("该手机号未注册");
		}
		if (!codeSent(r)) {
			return fail("验证码错误！");
		}
		user.put("password", r.text("password")).put("token", token());
		return userAnswer(user);
	}

	private JSONObject modifyPassword(Request r) throws JSONException {
		JSONObject user = users.get(r.integer("userId"));
		if (user == null) {
			return fail("用户不存在");
		}
		if (!user.getString("password").equalsIgnoreCase(r.text("oldPassword"))) {
			return fail("旧密码错误");
		}
		user.put("password", r.text("password"));
		return ok(new JSONObject());
	}

	private JSONObject updateInfo(Request r) throws JSONException {
		JSONObject user = users.get(r.integer("userId"));
		if (user == null) {
			return fail("用户不存在");
		}
		if (r.text("nickName").trim().isEmpty()) {
			return fail("昵称不能为空");
		}
		user.put("nickName", r.text("nickName"));
		return ok(new JSONObject());
	}

	/** Stores an uploaded image under a new name and returns the name. */
	String storeImage(Request r) {
		byte[] image = r.files.get("img");
		if (image == null || image.length == 0) {
			return null;
		}
		String name = "u" + (nextId++) + "_" + Long.toHexString(random.nextLong() & 0xffffffL) + ".png";
		images.put(name, image);
		return name;
	}

	private JSONObject updateHeaderImg(Request r) throws JSONException {
		JSONObject user = users.get(r.integer("userId"));
		if (user == null) {
			return fail("用户不存在");
		}
		String name = storeImage(r);
		if (name == null) {
			return fail("请选择图片");
		}
		user.put("headerImg", name);
		return userAnswer(user);
	}

	private JSONObject feedback(Request r) throws JSONException {
		if (r.text("content").trim().isEmpty()) {
			return fail("反馈内容不能为空");
		}
		feedbacks.add(new JSONObject().put("content", r.text("content")).put("contact", r.text("contact"))
				.put("userId", r.text("userId")));
		return ok(new JSONObject());
	}

	/** Only a known user's location is accepted. */
	private JSONObject location(Request r) throws JSONException {
		if (!users.containsKey(r.integer("uid"))) {
			return fail("用户未登录");
		}
		locations.add(new JSONObject(r.fields));
		return ok(new JSONObject());
	}

	// ---- test persons

	/** The person rid as its owner uid sees it: the user itself when rid == uid. */
	JSONObject person(int uid, int rid) throws JSONException {
		if (rid == uid && users.containsKey(uid)) {
			JSONObject user = users.get(uid);
			return new JSONObject().put("rid", uid).put("uid", uid).put("nickname", user.getString("nickName"))
					.put("headerimg", user.getString("headerImg")).put("age", user.getInt("age"))
					.put("sex", user.getInt("gender")).put("remark", "");
		}
		JSONObject person = persons.get(rid);
		return person != null && person.getInt("uid") == uid ? person : null;
	}

	private JSONObject personList(Request r) throws JSONException {
		if (!users.containsKey(r.integer("uid"))) {
			return fail("用户不存在");
		}
		List<JSONObject> mine = new ArrayList<>();
		for (JSONObject person : persons.values()) {
			if (person.getInt("uid") == r.integer("uid")) {
				mine.add(new JSONObject().put("rid", person.getInt("rid")).put("nickname", person.getString("nickname"))
						.put("headerimg", person.getString("headerimg")));
			}
		}
		return ok(page(mine, r));
	}

	private JSONObject personInfo(Request r) throws JSONException {
		JSONObject person = person(r.integer("uid"), r.integer("rid"));
		return person == null ? fail("测试人不存在") : ok(new JSONObject().put("user", person));
	}

	private JSONObject personAdd(Request r) throws JSONException {
		if (!users.containsKey(r.integer("uid"))) {
			return fail("用户不存在");
		}
		if (r.text("nickname").trim().isEmpty()) {
			return fail("测试人名字不能为空");
		}
		String image = storeImage(r);
		int rid = nextId++;
		persons.put(rid, new JSONObject().put("rid", rid).put("uid", r.integer("uid")).put("nickname", r.text("nickname"))
				.put("age", r.integer("age")).put("sex", r.integer("sex")).put("remark", r.text("remark"))
				.put("headerimg", image == null ? "" : image));
		return ok(new JSONObject().put("rid", rid));
	}

	private JSONObject personEdit(Request r) throws JSONException {
		int uid = r.integer("uid");
		JSONObject person = person(uid, r.integer("rid"));
		if (person == null) {
			return fail("测试人不存在");
		}
		String image = storeImage(r);
		person.put("nickname", r.text("nickname")).put("age", r.integer("age")).put("sex", r.integer("sex"))
				.put("remark", r.text("remark"));
		if (image != null) {
			person.put("headerimg", image);
		}
		if (person.getInt("rid") == uid) {
			users.get(uid).put("nickName", person.getString("nickname")).put("headerImg", person.getString("headerimg"))
					.put("age", person.getInt("age")).put("gender", person.getInt("sex"));
		}
		return ok(new JSONObject().put("uid", uid).put("user", person));
	}

	private JSONObject personDelete(Request r) throws JSONException {
		int uid = r.integer("uid");
		int rid = r.integer("rid");
		if (rid == uid) {
			return fail("登录人不可删除");
		}
		if (person(uid, rid) == null) {
			return fail("测试人不存在");
		}
		persons.remove(rid);
		return ok(new JSONObject());
	}

	// ---- lists

	static List<JSONObject> list(JSONArray array) throws JSONException {
		List<JSONObject> items = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			items.add(array.getJSONObject(i));
		}
		return items;
	}

	/** One page (pageNo from 1, pageSize) of items: {pageItems, pagesTotal}. */
	static JSONObject page(List<JSONObject> items, Request r) throws JSONException {
		int size = Math.max(1, r.integer("pageSize"));
		int no = Math.max(1, r.integer("pageNo"));
		JSONArray pageItems = new JSONArray();
		for (int i = (no - 1) * size; i < Math.min(items.size(), no * size); i++) {
			pageItems.put(items.get(i));
		}
		return new JSONObject().put("pageItems", pageItems).put("pagesTotal", (items.size() + size - 1) / size);
	}

	private JSONObject byId(JSONArray items, int id, String missing) throws JSONException {
		for (JSONObject item : list(items)) {
			if (item.getInt("id") == id) {
				return ok(item);
			}
		}
		return fail(missing);
	}

	/** Seconds since the epoch; a test may move the clock. */
	public long now() {
		return clockOffset + System.currentTimeMillis() / 1000;
	}

	public long clockOffset;

	static String day(long seconds, String pattern) {
		return new SimpleDateFormat(pattern, Locale.CHINA).format(seconds * 1000);
	}

	static Calendar calendar(long seconds) {
		Calendar calendar = Calendar.getInstance(Locale.CHINA);
		calendar.setTimeInMillis(seconds * 1000);
		return calendar;
	}

	/** A request's fields from its query and its url-encoded or multipart body. */
	static class Request {
		final Map<String, String> fields = new HashMap<>();
		final Map<String, byte[]> files = new HashMap<>();

		Request(HttpExchange exchange) throws IOException {
			parseQuery(exchange.getRequestURI().getRawQuery());
			byte[] body = readAll(exchange.getRequestBody());
			String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
			if (type.startsWith("multipart/form-data")) {
				parseMultipart(body, type.substring(type.indexOf("boundary=") + "boundary=".length()));
			} else {
				parseQuery(new String(body, StandardCharsets.UTF_8));
			}
		}

		String text(String name) {
			String value = fields.get(name);
			return value == null ? "" : value;
		}

		int integer(String name) {
			try {
				return (int) Double.parseDouble(text(name).trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		private static byte[] readAll(InputStream in) throws IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toByteArray();
		}

		private void parseQuery(String query) throws IOException {
			if (query == null || query.isEmpty()) {
				return;
			}
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}

		/** Splits the body at the boundary; a part with a filename is a file. */
		private void parseMultipart(byte[] body, String boundary) {
			String all = new String(body, StandardCharsets.ISO_8859_1);
			for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
				int headerEnd = part.indexOf("\r\n\r\n");
				if (headerEnd < 0) {
					continue;
				}
				String headers = part.substring(0, headerEnd);
				String value = part.substring(headerEnd + 4);
				if (value.endsWith("\r\n")) {
					value = value.substring(0, value.length() - 2);
				}
				java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
				if (!name.find()) {
					continue;
				}
				byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
				if (headers.contains("filename=")) {
					files.put(name.group(1), bytes);
				} else {
					fields.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
				}
			}
		}
	}
}
