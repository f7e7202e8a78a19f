/*
 * Part of the stand-in for the app's server (see StubServer): the analysis of the water/oil,
 * cosmetic and skin-type tests, computed from the measured values and the stored tests.
 */
package com.ld.standard.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

class SkinRules {
	static final String[] PARTS = { "", "眼部", "脸部", "手部" };
	/** Normal water range per 1-based part, and the normal oil range, in percent. */
	static final int[][] WATER = { { 38, 50 }, { 35, 45 }, { 38, 50 }, { 30, 40 } };
	static final int[] OIL = { 15, 30 };

	/** The states a reading is in: water_low / water_high, oil_low / oil_high, or healthy. */
	static List<String> states(int part, int water, int oil) {
		List<String> states = new ArrayList<>();
		int[] range = WATER[part >= 1 && part <= 3 ? part : 0];
		if (water < range[0]) {
			states.add("water_low");
		} else if (water > range[1]) {
			states.add("water_high");
		}
		if (oil < OIL[0]) {
			states.add("oil_low");
		} else if (oil > OIL[1]) {
			states.add("oil_high");
		}
		if (states.isEmpty()) {
			states.add("healthy");
		}
		return states;
	}

	/** Content entries whose "when" names one of the states. */
	static List<JSONObject> matching(JSONArray entries, List<String> states) throws JSONException {
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject entry : StubServer.list(entries)) {
			if (states.contains(entry.getString("when"))) {
				found.add(entry);
			}
		}
		return found;
	}

	static JSONObject woAnalysis(StubServer server, StubServer.Request r) throws JSONException {
		int rid = r.integer("userId");
		int part = r.integer("testPart");
		int water = r.integer("moistureTestScores");
		int oil = r.integer("oilTestScores");
		if (part < 1 || part > 3) {
			return StubServer.fail("测试部位错误");
		}
		JSONObject previous = null;
		for (JSONObject test : server.woTests) {
			if (test.getInt("userId") == rid && test.getInt("part") == part) {
				previous = test;
			}
		}
		JSONArray growths = previous == null ? new JSONArray().put(200).put(200)
				: new JSONArray().put(water - previous.getInt("moistureScore")).put(oil - previous.getInt("oilScore"));

		JSONObject owner = server.persons.containsKey(rid) ? server.persons.get(rid) : server.users.get(rid);
		if (owner == null) {
			return StubServer.fail("测试人不存在");
		}
		int age = owner.optInt("age") <= 0 ? 25 : owner.optInt("age");
		int[] range = WATER[part];
		int skinAge = age + ((range[0] + range[1]) / 2 - water) / 2 + Math.abs(oil - (OIL[0] + OIL[1]) / 2) / 4;
		skinAge = Math.max(16, Math.min(80, skinAge));

		List<String> states = states(part, water, oil);
		StringBuilder symptom = new StringBuilder("您的" + PARTS[part] + "肌肤");
		for (String state : states) {
			symptom.append(server.content.getJSONObject("symptoms").getString(state));
		}
		JSONArray forecastList = new JSONArray();
		for (JSONObject problem : matching(server.content.getJSONArray("problems"), states)) {
			forecastList.put(new JSONObject().put("title", problem.getString("title"))
					.put("cause", problem.getString("cause")).put("solve", problem.getString("solve")));
		}
		return StubServer.ok(new JSONObject().put("skinAge", skinAge).put("symptomText", symptom.toString())
				.put("growths", growths).put("forecastList", forecastList));
	}

	/** Stores the water/oil test and answers with the product series for its state. */
	static JSONObject woAdd(StubServer server, StubServer.Request r) throws JSONException {
		int part = r.integer("testPart");
		int water = r.integer("moistureTestScores");
		int oil = r.integer("oilTestScores");
		server.woTests.add(new JSONObject().put("userId", r.integer("userId")).put("part", part)
				.put("moistureScore", water).put("oilScore", oil).put("createTime", server.now()));
		return StubServer.ok(series(server, states(part, water, oil).toArray(new String[0])));
	}

	/** The product series for the states: [{suitname, list: [{id, title, faceimg}]}]. */
	static JSONArray series(StubServer server, String... states) throws JSONException {
		JSONArray series = new JSONArray();
		JSONArray products = server.content.getJSONArray("products");
		for (JSONObject suit : matching(server.content.getJSONArray("series"), java.util.Arrays.asList(states))) {
			JSONArray list = new JSONArray();
			JSONArray ids = suit.getJSONArray("products");
			for (int i = 0; i < ids.length(); i++) {
				for (JSONObject product : StubServer.list(products)) {
					if (product.getInt("id") == ids.getInt(i)) {
						list.put(new JSONObject().put("id", product.getInt("id")).put("title", product.getString("title"))
								.put("faceimg", product.getString("faceimg")));
					}
				}
			}
			series.put(new JSONObject().put("suitname", suit.getString("suitname")).put("list", list));
		}
		return series;
	}

	/** Stores a cosmetic before/after test under a new batch number. */
	static JSONObject cosmetic(StubServer server, StubServer.Request r) throws JSONException {
		if (r.text("cosmeticName").trim().isEmpty()) {
			return StubServer.fail("请填写化妆品名称");
		}
		int batchNumber = server.cosmeticTests.size() + 1;
		int value1 = r.integer("value1");
		int value2 = r.integer("value2");
		server.cosmeticTests.add(new JSONObject().put("batchNumber", batchNumber).put("userId", r.integer("userId"))
				.put("testPart", r.integer("testPart")).put("testFunction", r.integer("testFunction"))
				.put("cosmeticName", r.text("cosmeticName")).put("value1", value1).put("value2", value2)
				.put("time1", r.integer("time1")).put("skinCareFlag", r.integer("skinCareFlag"))
				.put("createTime", server.now()));
		return StubServer.ok(new JSONObject().put("batchNumber", batchNumber).put("change", value2 - value1));
	}

	/** The skin-type test: T zone (forehead, nose, chin) and U zone (cheeks), and the texture. */
	static JSONObject skin(StubServer server, StubServer.Request r) throws JSONException {
		String[] t = { "forehead", "nose", "underjaw" };
		String[] u = { "leftFace", "rightFace" };
		for (String[] zone : new String[][] { t, u }) {
			for (String area : zone) {
				if (r.integer(area + "Moisture") < 0 || r.text(area + "Moisture").isEmpty()) {
					return StubServer.fail("请完成五个部位的测试");
				}
			}
		}
		int tWater = average(r, t, "Moisture"), tOil = average(r, t, "Oil");
		int uWater = average(r, u, "Moisture"), uOil = average(r, u, "Oil");
		JSONObject symptoms = server.content.getJSONObject("zoneSymptoms");
		String texture;
		if (tOil > OIL[1] && uOil > OIL[1]) {
			texture = "油性";
		} else if (tOil > OIL[1]) {
			texture = "混合性";
		} else if (uWater < WATER[2][0] && tWater < WATER[2][0]) {
			texture = "干性";
		} else {
			texture = "中性";
		}
		JSONObject result = new JSONObject().put("userId", r.integer("userId")).put("skinTexture", texture)
				.put("tsymptom", symptoms.getString(states(2, tWater, tOil).get(0))).put("tmoisture", tWater).put("toil", tOil)
				.put("usymptom", symptoms.getString(states(2, uWater, uOil).get(0))).put("umoisture", uWater).put("uoil", uOil)
				.put("createTime", server.now());
		server.skinTests.add(result);
		return StubServer.ok(result);
	}

	private static int average(StubServer.Request r, String[] areas, String kind) {
		int sum = 0;
		for (String area : areas) {
			sum += r.integer(area + kind);
		}
		return Math.round(sum / (float) areas.length);
	}
}
