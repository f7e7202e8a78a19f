/*
 * Drives the cosmetic before/after measurement end to end against the stub server. start fills the
 * before screen with a name and the face and oil choices and submits it. measure presses the start
 * button and feeds the probe. cycle chains one before and one after measurement, then waits for
 * the result panel. The tests check what the server stores, the change sentence, and the step kept
 * in user preferences through cancel, repeat, restart and reset, plus the refusal of an empty
 * name.
 */
package com.ld.standard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.ld.standard.activity.test.TestCosmBeforeActivity;
import com.ld.standard.activity.test.TestCosmeticUitrasonicActivity;
import com.ld.standard.activity.test.TestSkinUitrasonicActivity;
import com.ld.standard.activity.test.TestWORecommandActivity;
import com.ld.standard.util.PreferencesUtil;

import generalplus.com.GPComAir5Lib.ComAir5Wrapper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Cosmetic before/after test. */
public class CosmeticTest extends AppTestBase {
	/**
	 * Built by the first start call and kept, so later start calls and the restart test go through
	 * the same home screen.
	 */
	private TestSkinUitrasonicActivity home;

	private TestCosmeticUitrasonicActivity start(String name) throws Exception {
		// Logs in and builds home only on the first call; JUnit 4 makes a new instance per test,
		// so each test begins with this null.
		if (home == null) {
			loggedIn("13800000030");
			home = Robolectric.buildActivity(TestSkinUitrasonicActivity.class).setup().get();
		}
		// The face and oil clicks are the choices the server later records as testPart 2 and
		// testFunction 2.
		TestCosmBeforeActivity before = way(home, "1");
		type(before, R.id.test_cosm_bef_name_et, name);
		click(before, R.id.test_cosm_before_select_face);
		click(before, R.id.test_cosm_before_select_oil);
		click(before, R.id.submit_btn);
		return next(before);
	}

	/**
	 * Each measurement is a start press followed by two probe calls, a zero and then the reading
	 * built from adc.
	 */
	private static void measure(TestCosmeticUitrasonicActivity test, int adc) {
		click(test, R.id.test_cos_start_btn);
		probe(0);
		probe(reading(adc));
	}

	/**
	 * Returns only once the result panel is visible, so callers can read the change sentence
	 * straight away.
	 */
	private TestCosmeticUitrasonicActivity cycle(String name, int beforeAdc, int afterAdc) throws Exception {
		TestCosmeticUitrasonicActivity test = start(name);
		measure(test, beforeAdc);
		measure(test, afterAdc);
		waitFor(() -> test.findViewById(R.id.test_result_lly).getVisibility() == View.VISIBLE);
		return test;
	}

	@Test
	public void beforeAndAfterReadingsAreComparedByTheServerWithProducts() throws Exception {
		hereAndNow();
		TestCosmeticUitrasonicActivity test = start("控油乳");
		assertEquals("名称：控油乳", text(test, R.id.test_cos_csoinfo_name_tv));
		assertEquals("部位：脸部", text(test, R.id.test_cos_csoinfo_part_tv));
		assertEquals("功效：控油", text(test, R.id.test_cos_csoinfo_fun_tv));
		// A reading sent before start is pressed leaves the prompt naming the face as the part to
		// test.
		probe(reading(250));
		assertEquals("当前测试部位“脸部“", text(test, R.id.test_cos_show_tv));

		// The 250 before reading is stored as value1 20 and the 300 after reading as value2 24.
		measure(test, 250);
		assertEquals("护肤前测试成功", text(test, R.id.test_cos_show_tv));
		assertEquals("护肤后  开始测试", text(test, R.id.test_cos_start_btn));
		measure(test, 300);
		waitFor(() -> test.findViewById(R.id.test_result_lly).getVisibility() == View.VISIBLE);
		JSONObject stored = server.cosmeticTests.get(0);
		assertEquals(20, stored.getInt("value1"));
		assertEquals(24, stored.getInt("value2"));
		assertEquals(2, stored.getInt("testPart"));
		assertEquals(2, stored.getInt("testFunction"));
		// The sentence reports the rise 24 − 20 = 4 as 4%, and the step preference is emptied once
		// the result is in.
		assertEquals("控油乳 为你的肌肤增加了 4%油分", text(test, R.id.test_cos_result_tv));
		assertEquals("", PreferencesUtil.getUserPreferences("comsmeticTestStep"));
		waitFor(() -> uploaded("3"));

		// The product title opens the recommendation screen, filled from the server's series list.
		click(test, R.id.product_title_tv);
		TestWORecommandActivity recommend = next(test);
		assertEquals("清爽控油乳", text(recommend, R.id.title1_tv));
	}

	@Test
	public void theChangeSentenceSaysLessOrNoChange() throws Exception {
		// Swapping the readings gives a fall of the same 4, and equal readings of 250 give the
		// no-change sentence instead of a number.
		assertEquals("面霜 为你的肌肤减少了 4%油分", text(cycle("面霜", 300, 250), R.id.test_cos_result_tv));
		assertEquals("精华 没有为您的肌肤减少油分", text(cycle("精华", 250, 250), R.id.test_cos_result_tv));
	}

	@Test
	public void aCancelRecordsNothingARepeatedReadingCountsOnceAndAFailedAnalysisIsShown() throws Exception {
		TestCosmeticUitrasonicActivity test = start("爽肤水");
		// A second press cancels the before measurement, so the button goes back to its before
		// label.
		click(test, R.id.test_cos_start_btn);
		click(test, R.id.test_cos_start_btn);
		assertEquals("护肤前  开始测试", text(test, R.id.test_cos_start_btn));
		// These probe calls arrive with no measurement running, so the step stays at 1 and the
		// before value is still wanted.
		probe(0);
		probe(reading(250));
		assertEquals("1", PreferencesUtil.getUserPreferences("comsmeticTestStep"));

		click(test, R.id.test_cos_start_btn);
		probe(0);
		// The same reading sent once straight to the wrapper and once through probe still advances
		// only one step, to 2, and nothing is posted to the server.
		ComAir5Wrapper.sendCommand(reading(250));
		probe(reading(250));
		assertEquals("2", PreferencesUtil.getUserPreferences("comsmeticTestStep"));
		settle();
		assertTrue(server.cosmeticTests.isEmpty());

		// Without a series entry the analysis load fails and the error prompt shows, yet the
		// measurement itself was still stored once.
		server.content.remove("series");
		measure(test, 300);
		waitFor(() -> text(test, R.id.test_cos_show_tv).equals("测试分析详情加载失败，请重新进行护肤后测试"));
		assertEquals(1, server.cosmeticTests.size());
	}

	@Test
	public void anEmptyNameIsRefused() throws Exception {
		// Builds home directly instead of through start, so the name field is still empty at
		// submit.
		loggedIn("13800000031");
		home = Robolectric.buildActivity(TestSkinUitrasonicActivity.class).setup().get();
		TestCosmBeforeActivity before = way(home, "1");
		click(before, R.id.submit_btn);
		assertEquals("请填写完信息", toast());
	}

	@Test
	public void aRestartResumesAtTheAfterReadingAndResetStartsOver() throws Exception {
		TestCosmeticUitrasonicActivity first = start("面膜");
		// After the before measurement the step is 2, which is what a new visit resumes from.
		measure(first, 250);
		assertEquals("2", PreferencesUtil.getUserPreferences("comsmeticTestStep"));
		first.finish();

		// With step 2 stored, the before screen forwards straight to the measurement screen
		// without a submit, showing the after label and the saved name.
		TestCosmBeforeActivity before = way(home, "1");
		TestCosmeticUitrasonicActivity resumed = next(before);
		assertEquals("护肤后  开始测试", text(resumed, R.id.test_cos_start_btn));
		assertEquals("名称：面膜", text(resumed, R.id.test_cos_csoinfo_name_tv));

		// Confirming the reset dialog sets the step to 0, clears the saved name, finishes the
		// screen and reopens the before screen.
		click(resumed, R.id.right);
		touch(dialog().findViewById(R.id.dialog_done));
		assertTrue(resumed.isFinishing());
		assertEquals("0", PreferencesUtil.getUserPreferences("comsmeticTestStep"));
		assertEquals("", PreferencesUtil.getUserPreferences("CosmName"));
		assertEquals(TestCosmBeforeActivity.class.getName(),
				org.robolectric.Shadows.shadowOf(resumed).getNextStartedActivity().getComponent().getClassName());
	}
}
