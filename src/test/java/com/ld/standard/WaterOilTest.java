/*
 * Runs the water/oil screen with probe readings against the test server. measure() starts with 0,
 * checks the in-progress prompt, then sends the reading. It waits until the server holds the
 * expected number of stored tests and the result panel shows. The tests cover the analysis texts
 * and ring colour, change texts against earlier tests of the same part, a failed product reply and
 * a refused analysis.
 */
package com.ld.standard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.ld.standard.activity.news.ProductDetailActivity;
import com.ld.standard.activity.test.TestSkinUitrasonicActivity;
import com.ld.standard.activity.test.TestWORecommandActivity;
import com.ld.standard.activity.test.TestWOUitrasonicActivity;
import com.ld.standard.util.DipUtil;
import com.ld.standard.util.PreferencesUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/** Water/oil test, product recommendations. */
public class WaterOilTest extends AppTestBase {

	private TestWOUitrasonicActivity woScreen() throws Exception {
		loggedIn("13800000020");
		TestSkinUitrasonicActivity home = Robolectric.buildActivity(TestSkinUitrasonicActivity.class).setup().get();
		return way(home, "0");
	}

	/**
	 * stored is the total count expected on the server after this reading, since each successful
	 * reading is stored. The 1500 ms idle lets the screen settle before the next reading.
	 */
	private void measure(TestWOUitrasonicActivity wo, int adc, int stored) {
		probe(0);
		assertEquals("测试中，请保持测试金属触头紧贴皮肤哦~", text(wo, R.id.test_wo_show_tv));
		probe(reading(adc));
		waitFor(() -> server.woTests.size() == stored && wo.findViewById(R.id.test_result_lly).getVisibility() == View.VISIBLE);
		idle(1500);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aReadingIsAnalysedShownAndItsProductsOpen() throws Exception {
		hereAndNow();
		TestWOUitrasonicActivity wo = woScreen();
		assertEquals(View.VISIBLE, wo.findViewById(R.id.teach_img).getVisibility());
		click(wo, R.id.teach_btn);
		probe(0);
		// A reading before a part is chosen only prompts for a part and stores nothing.
		probe(reading(250));
		assertEquals("请选择测试部位", text(wo, R.id.test_wo_show_tv));

		click(wo, R.id.test_part_face_btn);
		measure(wo, 250, 1);
		// Adc 250 is expected to give 42% water and 20% oil, stored for the face as part 2.
		assertEquals(42, server.woTests.get(0).getInt("moistureScore"));
		assertEquals(20, server.woTests.get(0).getInt("oilScore"));
		assertEquals(2, server.woTests.get(0).getInt("part"));
		assertEquals("水分:42%", text(wo, R.id.test_wo_top_water_tv));
		assertEquals("油分:20%", text(wo, R.id.test_wo_top_oil_tv));
		assertEquals("正常", text(wo, R.id.test_wo_water_scale));
		assertEquals("您脸部肌肤的真实年龄为26岁", text(wo, R.id.test_record_age_tv));
		assertEquals("您的脸部肌肤水油平衡，状态良好。", text(wo, R.id.test_result_tv));
		assertEquals("你的水分当前值  42%", text(wo, R.id.test_wo_record_info_water_content_tv));
		assertEquals("水油平衡，屏障健康。", text(wo, R.id.test_record_problem_tv));
		// NATIVE graphics mode makes draw() rasterise into the bitmap. The pixel just right of top
		// centre, 2 dp down, is expected to carry the oil colour.
		View oilRing = wo.findViewById(R.id.oil_progress_bar);
		Bitmap drawn = Bitmap.createBitmap(oilRing.getWidth(), oilRing.getHeight(), Bitmap.Config.ARGB_8888);
		oilRing.draw(new Canvas(drawn));
		assertEquals(wo.getResources().getColor(R.color.oil), drawn.getPixel(oilRing.getWidth() / 2 + 4, DipUtil.dip2px(wo, 2)));
		waitFor(() -> uploaded("2"));

		// The product title opens the recommendations, and the second card, rll2, leads to the
		// product with id 1.
		click(wo, R.id.product_title_tv);
		TestWORecommandActivity recommend = next(wo);
		ViewGroup cards = (ViewGroup) recommend.findViewById(R.id.pull_lv);
		assertEquals("日常维稳系列", ((android.widget.TextView) cards.getChildAt(0)).getText().toString());
		assertEquals("舒缓修护霜", text(recommend, R.id.title1_tv));
		assertEquals("保湿精华水", text(recommend, R.id.title2_tv));
		click(recommend, R.id.rll2);
		ProductDetailActivity product = next(recommend);
		assertEquals(1, product.getIntent().getLongExtra("productId", 0));
	}

	@Test
	public void changeTextsFollowTheStoredTestsOfThePart() throws Exception {
		TestWOUitrasonicActivity wo = woScreen();
		click(wo, R.id.test_part_eye_btn);
		// Eye readings of 250, 250, 300, 150 and 250 give water of 42, 42, 50 (+8, with oil going
		// 20 → 24), 28 (−22) and back. The change texts read no change, raised 8% and lowered 22%,
		// and the 28% reading brings the 缺水 problem panel.
		measure(wo, 250, 1);
		measure(wo, 250, 2);
		assertEquals("和之前一样无变化  ", text(wo, R.id.test_wo_record_info_water_content_tv));
		measure(wo, 300, 3);
		assertEquals("比上一次提高  8%", text(wo, R.id.test_wo_record_info_water_content_tv));
		assertEquals("比上一次提高  4%", text(wo, R.id.test_wo_record_info_oil_content_tv));
		measure(wo, 150, 4);
		assertEquals("比上一次降低  22%", text(wo, R.id.test_wo_record_info_water_content_tv));
		assertTrue(text(wo, R.id.test_result_tv).contains("缺水"));
		assertEquals(View.VISIBLE, wo.findViewById(R.id.test_record_problem_tly).getVisibility());
		// problem2 shows the cause text for that problem. After the balanced reading, the single
		// problem line returns.
		click(wo, R.id.test_record_problem2);
		assertEquals("成因:\n\n长期缺水使肌肤弹性下降。", text(wo, R.id.tv_cause));
		measure(wo, 250, 5);
		assertEquals(View.VISIBLE, wo.findViewById(R.id.test_record_problem_tv).getVisibility());
		assertEquals("水油平衡，屏障健康。", text(wo, R.id.test_record_problem_tv));
	}

	@Test
	public void aFailedProductReplyStillShowsTheAnalysis() throws Exception {
		TestWOUitrasonicActivity wo = woScreen();
		// Without the series content the product reply fails, yet the test is still stored. The
		// screen reports that the details failed and hides the product title.
		server.content.remove("series");
		click(wo, R.id.test_part_face_btn);
		measure(wo, 250, 1);
		assertEquals("测试成功，测试分析详情加载失败", text(wo, R.id.test_wo_show_tv));
		assertEquals(View.GONE, wo.findViewById(R.id.product_title_tv).getVisibility());
	}

	@Test
	public void aRefusedAnalysisShowsTheFailureTexts() throws Exception {
		TestWOUitrasonicActivity wo = woScreen();
		// Person 999 makes the server refuse the analysis, as ServerTest shows, so nothing is
		// stored and the screen asks for a retest.
		PreferencesUtil.saveUserPreferences("selectedTestPersonID", "999");
		click(wo, R.id.test_part_hand_btn);
		probe(0);
		probe(reading(250));
		waitFor(() -> text(wo, R.id.test_wo_show_tv).equals("测试成功，测试分析详情加载失败"));
		assertEquals("请重新测试", text(wo, R.id.test_result_tv));
		assertEquals(0, server.woTests.size());
	}
}
