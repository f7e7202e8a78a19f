/*
 * Checks through HTTP the server rules that the UI tests rely on. These are water/oil growths
 * against the previous stored test, record windows by period and offset, and person paging. They
 * also include refusals of known or unknown phones, wrong passwords or codes, self-deletion and
 * incomplete skin tests. Each test first registers the same phone through userId() and works with
 * that id.
 */
package com.ld.standard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Test;

/** The stub server's rules that the jobs rest on, through HTTP. */
public class ServerTest extends AppTestBase {

	private String userId() throws Exception {
		return register("13800000060", "md5").getJSONObject("datas").getJSONObject("user").getInt("userId") + "";
	}

	/**
	 * Always asks test/wo for an analysis. Only when store is set does it also post the same
	 * fields to test/woAdd, so an unstored call leaves the previous stored test in place for
	 * comparison.
	 */
	private JSONObject wo(String person, int water, int oil, boolean store) throws Exception {
		String[] fields = { "userId", person, "testPart", "2", "moistureTestScores", water + "", "oilTestScores", oil + "" };
		JSONObject analysis = post("test/wo", fields);
		if (store) {
			post("test/woAdd", fields);
		}
		return analysis;
	}

	@Test
	public void growthsCompareWithThePersonsPreviousTestOfThePart() throws Exception {
		String uid = userId();
		// With nothing stored before, growths are [200,200]. The next, unstored 45/17 is compared
		// with the stored 40/20: 45 − 40 = 5 and 17 − 20 = −3. Person "999" is refused with result
		// 0.
		assertEquals("[200,200]", wo(uid, 40, 20, true).getJSONObject("datas").getJSONArray("growths").toString());
		assertEquals("[5,-3]", wo(uid, 45, 17, false).getJSONObject("datas").getJSONArray("growths").toString());
		assertEquals(0, wo("999", 45, 17, false).getInt("result"));
	}

	/**
	 * Returns the number of records in the window, or -1 when the server refuses the query with
	 * result 0.
	 */
	private int records(String uid, int period, int offset) throws Exception {
		JSONObject answer = post("record/wo", "userId", uid, "part", "2", "period", period + "", "offset", offset + "");
		return answer.getInt("result") == 0 ? -1 : answer.getJSONObject("datas").getInt("count");
	}

	@Test
	public void recordWindowsAreOnePeriodEndingNowOrThatManyPeriodsBack() throws Exception {
		String uid = userId();
		// One test ten days back and one now. With period 0, the current window holds only the
		// recent test, one window back holds the old one and two back holds none. Period 1 holds
		// both, and a negative offset is refused.
		server.clockOffset = -10L * 24 * 3600;
		wo(uid, 40, 20, true);
		server.clockOffset = 0;
		wo(uid, 42, 21, true);
		assertEquals(1, records(uid, 0, 0));
		assertEquals(1, records(uid, 0, 1));
		assertEquals(0, records(uid, 0, 2));
		assertEquals(2, records(uid, 1, 0));
		assertEquals(-1, records(uid, 0, -1));
	}

	@Test
	public void pagesHoldPageSizeItemsAndCountThePages() throws Exception {
		String uid = userId();
		// Three persons added with page size 2 are expected to give two pages, the second starting
		// with p2.
		for (int i = 0; i < 3; i++) {
			post("person/add", "uid", uid, "nickname", "p" + i, "age", "20", "sex", "1");
		}
		JSONObject first = post("person/list", "uid", uid, "pageNo", "1", "pageSize", "2").getJSONObject("datas");
		assertEquals(2, first.getJSONArray("pageItems").length());
		assertEquals(2, first.getInt("pagesTotal"));
		JSONObject second = post("person/list", "uid", uid, "pageNo", "2", "pageSize", "2").getJSONObject("datas");
		assertEquals("p2", second.getJSONArray("pageItems").getJSONObject(0).getString("nickname"));
	}

	@Test
	public void knownPhonesWrongPasswordsAndTheUsersOwnDeletionAreRefused() throws Exception {
		String uid = userId();
		// messageCode type 1 refuses a registered phone and type 2 an unregistered one. For an
		// unregistered phone, type 1 answers without a verifyCode, and registering or resetting
		// without a valid code is refused.
		assertEquals("该手机号已注册", post("user/register", "telephone", "13800000060", "type", "-1").getString("info"));
		assertEquals("该手机号已注册", post("user/messageCode", "telephone", "13800000060", "type", "1").getString("info"));
		assertEquals("该手机号未注册", post("user/messageCode", "telephone", "13800000061", "type", "2").getString("info"));
		assertFalse(post("user/messageCode", "telephone", "13800000061", "type", "1").getJSONObject("datas").has("verifyCode"));
		assertEquals("验证码错误！", post("user/register", "telephone", "13800000061", "password", "md5", "loginType", "4").getString("info"));
		assertEquals("验证码错误！", post("user/resetPassword", "telephone", "13800000060", "password", "x", "verifyCode", "1").getString("info"));
		assertEquals("手机号或密码错误", post("user/login", "telephone", "13800000060", "password", "other").getString("info"));
		assertEquals(1, post("user/login", "telephone", "13800000060", "password", "md5").getInt("result"));
		assertEquals("旧密码错误", post("user/modifyPassword", "userId", uid, "oldPassword", "x", "password", "y").getString("info"));
		// Deleting the person whose rid is the user's own id is refused, and a skin test with a
		// single value asks for all five parts.
		assertEquals("登录人不可删除", post("person/delete", "uid", uid, "rid", uid).getString("info"));
		assertEquals("请完成五个部位的测试", post("test/skin", "userId", uid, "foreheadMoisture", "40").getString("info"));
	}
}
