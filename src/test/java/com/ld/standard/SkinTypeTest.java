/*
 * Runs the skin-type screen with probe readings. A reading before any area is chosen only prompts
 * for one, and the result is stored and shown once the fifth area is measured. measure() clicks an
 * area, sends 0 and then the reading, and checks that the area stays selected.
 */
package com.ld.standard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.ld.standard.activity.test.TestFZUitrasonicActivity;
import com.ld.standard.activity.test.TestSkinUitrasonicActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Skin-type test. */
public class SkinTypeTest extends AppTestBase {
	/**
	 * The five area buttons in measuring order; no result appears until all five are read.
	 */
	private static final int[] AREAS = { R.id.mpartbtn1, R.id.mpartbtn2, R.id.mpartbtn3, R.id.mpartbtn4, R.id.mpartbtn5 };

	private TestFZUitrasonicActivity skinTest() throws Exception {
		loggedIn("13800000040");
		return way(Robolectric.buildActivity(TestSkinUitrasonicActivity.class).setup().get(), "2");
	}

	private static void measure(TestFZUitrasonicActivity test, int area, int adc) {
		click(test, AREAS[area]);
		probe(0);
		probe(reading(adc));
		assertTrue(test.findViewById(AREAS[area]).isSelected());
	}

	@Test
	public void fiveAreasGiveTheSkinTextureAndTheTAndUZones() throws Exception {
		TestFZUitrasonicActivity test = skinTest();
		probe(0);
		probe(reading(250));
		assertEquals("请选择测试部位", text(test, R.id.test_skin_show_tv));

		// The first three areas at 450 produce the T-zone's 75% water. The last two at 200 produce
		// the U-zone's 35% water and 16% oil, together classed 混合性.
		int[] adc = { 450, 450, 450, 200, 200 };
		for (int area = 0; area < 4; area++) {
			measure(test, area, adc[area]);
		}
		// After four areas nothing may be stored or shown, even given time for a reply.
		idle(300);
		assertTrue(server.skinTests.isEmpty());
		assertEquals(View.GONE, test.findViewById(R.id.test_result_lly).getVisibility());

		measure(test, 4, adc[4]);
		waitFor(() -> test.findViewById(R.id.test_result_lly).getVisibility() == View.VISIBLE);
		JSONObject stored = server.skinTests.get(0);
		assertEquals("混合性", stored.getString("skinTexture"));
		assertEquals(75, stored.getInt("tmoisture"));
		assertEquals(35, stored.getInt("umoisture"));
		assertEquals("你的肤质为：混合性", text(test, R.id.test_skin_result_tv));
		assertEquals("水润", text(test, R.id.test_skin_result_t_tv));
		assertEquals("水分75%", text(test, R.id.test_skin_result_t_water_tv));
		assertEquals("U区（两颊）", text(test, R.id.test_skin_result_u_title_tv));
		assertEquals("缺水", text(test, R.id.test_skin_result_u_tv));
		assertEquals("油分16%", text(test, R.id.test_skin_result_u_oil_tv));
	}

	@Test
	public void aReadingQueuedBehindTheLastAreasReadingIsDropped() throws Exception {
		TestFZUitrasonicActivity test = skinTest();
		for (int area = 0; area < 4; area++) {
			measure(test, area, area < 3 ? 450 : 200);
		}
		// sendCommand queues straight to the running decoder without waiting, so the 200 and the
		// 450 arrive back to back. Only the first is expected to count, leaving one stored test
		// with U-zone water 35.
		click(test, AREAS[4]);
		probe(0);
		generalplus.com.GPComAir5Lib.ComAir5Wrapper.sendCommand(reading(200));
		probe(reading(450));
		waitFor(() -> test.findViewById(R.id.test_result_lly).getVisibility() == View.VISIBLE);
		idle(300);
		assertEquals(1, server.skinTests.size());
		assertEquals(35, server.skinTests.get(0).getInt("umoisture"));
	}
}
