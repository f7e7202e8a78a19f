/*
 * Drives the test-record screens end to end against the test server. Each test logs in a fresh
 * phone number and posts water/oil, cosmetic or skin results straight to the server. It then opens
 * the record summary through records() and one of its sections through item(). The summary checks
 * which parts count as tested, the skin list recovers from a failed load, the water/oil list
 * follows period and offset buttons, and the cosmetic list pages and opens details. Adapter counts
 * include rows besides the records, so a list with one record is expected at three rows, with that
 * record at position 1.
 */
package com.ld.standard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.ld.standard.activity.test.TestRecordActivity;
import com.ld.standard.activity.test.TestRecordCosmActivity;
import com.ld.standard.activity.test.TestRecordCosmDetailActivity;
import com.ld.standard.activity.test.TestRecordSkinActivity;
import com.ld.standard.activity.test.TestRecordWOActivity;
import com.ld.standard.activity.test.TestSkinUitrasonicActivity;
import com.ld.standard.activity.test.person.PersonSelectListActivity;
import com.ld.standard.view.PullDownListView;
import com.ld.standard.view.RefreshView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Test records: person select, summary, water/oil, cosmetic (with detail) and skin lists. */
public class RecordsTest extends AppTestBase {
	/**
	 * The logged-in user's id as text. It is set at the start of each test, since JUnit builds a
	 * new instance per test, and is read by woTest and the direct posts.
	 */
	private String uid;

	/**
	 * Stores a water/oil result for uid directly through test/woAdd, without the probe or the
	 * analysis step, so the stored time follows server.clockOffset at the moment of the call.
	 */
	private void woTest(String part, int water, int oil) throws Exception {
		post("test/woAdd", "userId", uid, "testPart", part, "moistureTestScores", water + "", "oilTestScores", oil + "");
	}

	private TestRecordActivity records() throws Exception {
		// From the home screen, way with "3" is expected to land on the person list. Waiting for
		// three adapter rows makes sure the list has loaded before the row at position 1 is
		// clicked.
		PersonSelectListActivity select = way(Robolectric.buildActivity(TestSkinUitrasonicActivity.class).setup().get(), "3");
		RefreshView people = (RefreshView) select.findViewById(R.id.pull_lv);
		waitFor(() -> people.getAdapter().getCount() == 3);
		people.performItemClick(null, 1, 0);
		return next(select);
	}

	/**
	 * Opens one summary section by clicking the view with the given tag anywhere in the window;
	 * the caller's variable type fixes T.
	 */
	private <T extends Activity> T item(TestRecordActivity records, String tag) throws Exception {
		records.getWindow().getDecorView().findViewWithTag(tag).performClick();
		return next(records);
	}

	@Test
	public void summaryShowsEachPartTheCosmeticAndTheSkinAndZeroScoresAsNotTested() throws Exception {
		uid = loggedIn("13800000050").getInt("userId") + "";
		// Part "1" feeds the eye line and part "3" the hand line. There, an oil score of 0 is
		// expected to read as not tested, like the face line, which gets no water/oil test at all.
		woTest("1", 42, 20);
		woTest("3", 30, 0);
		post("test/cosmetic", "userId", uid, "testPart", "2", "testFunction", "1", "cosmeticName", "精华水", "value1", "30", "value2", "40", "time1", "600");
		// Three areas at 75/32 and two at 35/16 are expected to summarise as combination skin
		// (混合性肤质).
		post("test/skin", "userId", uid, "foreheadMoisture", "75", "foreheadOil", "32", "noseMoisture", "75", "noseOil", "32",
				"underjawMoisture", "75", "underjawOil", "32", "leftFaceMoisture", "35", "leftFaceOil", "16", "rightFaceMoisture", "35", "rightFaceOil", "16");
		TestRecordActivity records = records();
		// The summary loads asynchronously; waiting until the eye text starts with 水分 means the
		// reply has been applied before the exact strings are compared.
		waitFor(() -> text(records, R.id.test_record_wo_eye_tv).startsWith("水分"));
		assertEquals("水分：42%    油分：20%", text(records, R.id.test_record_wo_eye_tv));
		assertEquals("您还没有进行测试", text(records, R.id.test_record_wo_face_tv));
		assertEquals("您还没有进行测试", text(records, R.id.test_record_wo_hand_tv));
		assertEquals(" 名称：精华水", text(records, R.id.test_record_cosm_tv));
		assertEquals("你的肤质为：混合性肤质", text(records, R.id.test_record_skin_tv));

		// An empty stored skin test is expected to make the skin list fail into the
		// OTHER_EXCEPTION state. Removing it and pressing that state's reload button must then
		// fill the list.
		server.skinTests.add(new JSONObject());
		TestRecordSkinActivity skin = item(records, "4");
		waitFor(() -> loadingState(skin, "OTHER_EXCEPTION").getVisibility() == android.view.View.VISIBLE);
		server.skinTests.remove(server.skinTests.size() - 1);
		loadingState(skin, "OTHER_EXCEPTION").findViewById(R.id.reload_btn).performClick();
		// The list view inside PullDownListView is read directly. Row 1 is the single stored skin
		// test, rendered through getView with no recycled view.
		ListView skinRows = ((PullDownListView) skin.findViewById(R.id.pull_lv)).mListView;
		waitFor(() -> skinRows.getAdapter().getCount() == 3);
		android.view.View row = skinRows.getAdapter().getView(1, null, skinRows);
		assertEquals("肤质：混合性", ((android.widget.TextView) row.findViewById(R.id.title_tv)).getText().toString());
		assertEquals("U区", ((android.widget.TextView) row.findViewById(R.id.test_skin_result_u_title_tv)).getText().toString());
		assertEquals("水分35%", ((android.widget.TextView) row.findViewById(R.id.test_skin_result_u_water_tv)).getText().toString());
	}

	@Test
	public void waterOilRecordsFollowThePeriodAndAnOffsetThatCannotPassThePresent() throws Exception {
		uid = loggedIn("13800000051").getInt("userId") + "";
		// Backdates the first test by ten days, which is 10 × 24 × 3600 = 864000 seconds, then
		// resets the clock so the second test is stamped now.
		server.clockOffset = -10L * 24 * 3600;
		woTest("1", 30, 12);
		server.clockOffset = 0;
		woTest("1", 42, 20);
		// Tag "0" opens the eye's water/oil list with mpartbtn1 selected. Its current window holds
		// only the test made now, 42/20, rated 健康.
		TestRecordWOActivity wo = item(records(), "0");
		assertEquals("眼部", text(wo, R.id.title_tv));
		assertTrue(wo.findViewById(R.id.mpartbtn1).isSelected());
		RefreshView rows = (RefreshView) wo.findViewById(R.id.pull_lv);
		waitFor(() -> rows.getAdapter().getCount() == 3);
		// The window label is kept so the wait below can tell when back_btn's earlier window has
		// loaded.
		String thisWeek = text(wo, R.id.time_tv);
		android.view.View row = rows.getAdapter().getView(1, null, rows);
		assertEquals("水分：42%", ((android.widget.TextView) row.findViewById(R.id.waterValue)).getText().toString());
		assertEquals("健康", ((android.widget.TextView) row.findViewById(R.id.title_tv)).getText().toString());

		// One step back is expected to hold only the ten-day-old test (30%). A second step back
		// holds none, so the list drops to its two non-record rows.
		click(wo, R.id.back_btn);
		waitFor(() -> !text(wo, R.id.time_tv).equals(thisWeek));
		assertEquals(3, rows.getAdapter().getCount());
		assertEquals("水分：30%", ((android.widget.TextView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.waterValue)).getText().toString());
		click(wo, R.id.back_btn);
		waitFor(() -> rows.getAdapter().getCount() == 2);

		// After mpartbtn2, four rows are expected, so both stored tests fall in its window.
		click(wo, R.id.mpartbtn2);
		waitFor(() -> rows.getAdapter().getCount() == 4);
		// next_btn is not expected to move the window past the present. A test posted afterwards
		// should appear, but only after a refresh, since posting alone leaves the count at four.
		click(wo, R.id.next_btn);
		woTest("1", 50, 24);
		settle();
		assertEquals(4, rows.getAdapter().getCount());
		rows.refresh();
		waitFor(() -> rows.getAdapter().getCount() == 5);
		assertEquals(android.view.View.GONE, rows.findViewById(R.id.head_tv_title).getVisibility());
	}

	@Test
	public void cosmeticRecordsPageAndARowOpensItsDetail() throws Exception {
		uid = loggedIn("13800000052").getInt("userId") + "";
		// Twenty-one cosmetic tests named 乳液1 to 乳液21. The list is expected newest first, with
		// 乳液21 at position 1, and to need loadMore for the rest, after which hasMore is false.
		for (int i = 1; i <= 21; i++) {
			post("test/cosmetic", "userId", uid, "testPart", "1", "testFunction", "2", "cosmeticName", "乳液" + i, "value1", "30", "value2", "25", "time1", "600");
		}
		TestRecordCosmActivity cosm = item(records(), "3");
		RefreshView rows = (RefreshView) cosm.findViewById(R.id.pull_lv);
		waitFor(() -> rows.getAdapter().getCount() == 22);
		android.view.View row = rows.getAdapter().getView(1, null, rows);
		assertEquals("乳液21", ((android.widget.TextView) row.findViewById(R.id.title_tv)).getText().toString());
		assertEquals("测试部位：眼部", ((android.widget.TextView) row.findViewById(R.id.part_tv)).getText().toString());
		assertTrue(rows.hasMore());
		rows.loadMore();
		idle(300);
		assertFalse(rows.hasMore());

		// Position 2 is the second newest, so its detail opens with batchNumber 20 and loads 乳液20.
		// testFunction "2" shows as 控油, and value1 30 shows as the before-oil 30%.
		rows.performItemClick(null, 2, 0);
		TestRecordCosmDetailActivity detail = next(cosm);
		assertEquals(20, detail.getIntent().getIntExtra("batchNumber", 0));
		waitFor(() -> text(detail, R.id.name_tv).equals("名称：乳液20"));
		assertEquals("部位：眼部", text(detail, R.id.part_tv));
		assertEquals("功效：控油", text(detail, R.id.function_tv));
		assertEquals("油分:30%", text(detail, R.id.test_cos_before_progress_tv));

		// With an empty cosmetic record stored, a refresh is still expected to finish and hide the
		// header title.
		server.cosmeticTests.add(new JSONObject());
		rows.refresh();
		waitFor(() -> rows.findViewById(R.id.head_tv_title).getVisibility() == android.view.View.GONE);
	}
}
