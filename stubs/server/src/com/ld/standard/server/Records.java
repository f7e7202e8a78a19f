/*
 * Part of the stand-in for the app's server (see StubServer): the test records, read back from
 * the tests that it stored.
 */
package com.ld.standard.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

class Records {
	/** The period buttons: a week, a month, a year. */
	static final int[] PERIOD_FIELDS = { Calendar.WEEK_OF_YEAR, Calendar.MONTH, Calendar.YEAR };

	/** One person's records, newest first. */
	static List<JSONObject> ofPerson(List<JSONObject> records, int userId) throws JSONException {
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject record : records) {
			if (record.getInt("userId") == userId) {
				found.add(0, record);
			}
		}
		return found;
	}

	/** The latest water/oil score per part, the latest cosmetic and the latest skin texture. */
	static JSONObject summary(StubServer server, StubServer.Request r) throws JSONException {
		int userId = r.integer("userId");
		JSONObject moSummaries = new JSONObject();
		for (JSONObject test : ofPerson(server.woTests, userId)) {
			String part = String.valueOf(test.getInt("part"));
			if (!moSummaries.has(part)) {
				moSummaries.put(part, new JSONObject().put("moistureScore", test.getInt("moistureScore"))
						.put("oilScore", test.getInt("oilScore")));
			}
		}
		List<JSONObject> cosmetics = ofPerson(server.cosmeticTests, userId);
		List<JSONObject> skins = ofPerson(server.skinTests, userId);
		return StubServer.ok(new JSONObject().put("moSummaries", moSummaries)
				.put("cosmeticName", cosmetics.isEmpty() ? "" : cosmetics.get(0).getString("cosmeticName"))
				.put("faceSymptom", skins.isEmpty() ? "" : skins.get(0).getString("skinTexture")));
	}

	/**
	 * The water/oil tests of one part within one period: the period that ends now, or, with an
	 * offset, the one that many periods back.
	 */
	static JSONObject wo(StubServer server, StubServer.Request r) throws JSONException {
		int period = r.integer("period");
		int offset = r.integer("offset");
		if (period < 0 || period >= PERIOD_FIELDS.length || offset < 0) {
			return StubServer.fail("时间段错误");
		}
		Calendar end = StubServer.calendar(server.now());
		end.add(PERIOD_FIELDS[period], -offset);
		Calendar start = (Calendar) end.clone();
		start.add(PERIOD_FIELDS[period], -1);
		long from = start.getTimeInMillis() / 1000, to = end.getTimeInMillis() / 1000;
		JSONArray moList = new JSONArray();
		for (JSONObject test : server.woTests) {
			long time = test.getLong("createTime");
			if (test.getInt("userId") == r.integer("userId") && test.getInt("part") == r.integer("part")
					&& time > from && time <= to) {
				moList.put(new JSONObject().put("moistureScore", test.getInt("moistureScore"))
						.put("oilScore", test.getInt("oilScore")).put("createTime", StubServer.day(time, "yyyy-MM-dd HH:mm")));
			}
		}
		return StubServer.ok(new JSONObject().put("date", StubServer.day(from, "yyyy.MM.dd") + "-" + StubServer.day(to, "yyyy.MM.dd"))
				.put("moList", moList).put("count", moList.length()));
	}

	static JSONObject cosmeticDetail(StubServer server, StubServer.Request r) throws JSONException {
		for (JSONObject test : server.cosmeticTests) {
			if (test.getInt("batchNumber") == r.integer("batchNumber")) {
				return StubServer.ok(test);
			}
		}
		return StubServer.fail("记录不存在");
	}
}
