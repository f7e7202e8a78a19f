/*
 * Unit tests of the helpers under Robolectric. They cover TestConfig turning probe values into
 * scores and scores into states, StrUtil's media-tag parsing and phone check, and
 * PreferencesUtil's separate user and app stores.
 */
package com.ld.standard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ld.standard.config.TestConfig;
import com.ld.standard.model.Medias;
import com.ld.standard.util.PreferencesUtil;
import com.ld.standard.util.StrUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The rules of the support classes that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class SupportRulesTest {

	/**
	 * Packs a value the way getoilWarter is expected to read it: tens of millivolts above bit 10,
	 * the ADC value in the low 10 bits. For example, 3300 and 250 give (330 << 10) | 250 = 338170;
	 * an adc of 1024 or more would spill into the voltage bits.
	 */
	private static int reading(int millivolts, int adc) {
		return ((millivolts / 10) << 10) | adc;
	}

	@Test
	public void probeReadingsBecomeWaterAndOilAcrossVoltageBands() {
		// At adc 250, lower voltages raise the scores: 3300 → 42/20, 3000 → 46/20, 2200 → 62/28.
		// Full-scale adc 1023 gives 85/36, and a zero adc or zero voltage gives 0/5.
		assertArrayEquals(new int[] { 42, 20 }, TestConfig.getoilWarter(reading(3300, 250)));
		assertArrayEquals(new int[] { 46, 20 }, TestConfig.getoilWarter(reading(3000, 250)));
		assertArrayEquals(new int[] { 62, 28 }, TestConfig.getoilWarter(reading(2200, 250)));
		assertArrayEquals(new int[] { 85, 36 }, TestConfig.getoilWarter(reading(3300, 1023)));
		assertArrayEquals(new int[] { 0, 5 }, TestConfig.getoilWarter(reading(3300, 0)));
		assertArrayEquals(new int[] { 0, 5 }, TestConfig.getoilWarter(reading(0, 500)));
	}

	@Test
	public void skinStatesDependOnThePartsRangesAndCombineIntoSymptoms() {
		// The second argument picks the part's range: 35 is 正常 for part 0 but 缺水 for part 1. Oil
		// 14.9 is 缺油, 30 is 正常 and 31 is 油性. Symptoms combine both, so 30 water with 35 oil on
		// part 1 gives 外油内干.
		assertEquals("缺水", TestConfig.getSkinMoistureStatus(34, 0));
		assertEquals("正常", TestConfig.getSkinMoistureStatus(35, 0));
		assertEquals("缺水", TestConfig.getSkinMoistureStatus(35, 1));
		assertEquals("水润", TestConfig.getSkinMoistureStatus(41, 2));
		assertEquals("缺油", TestConfig.getSkinOilStatus(14.9f));
		assertEquals("正常", TestConfig.getSkinOilStatus(30));
		assertEquals("油性", TestConfig.getSkinOilStatus(31));
		assertEquals("外油内干", TestConfig.getSymptomOfMoistureOilTest(30, 35, 1));
		assertEquals("健康", TestConfig.getSymptomOfMoistureOilTest(42, 20, 0));
		assertEquals("水润缺油", TestConfig.getSymptomOfMoistureOilTest(60, 10, 1));
	}

	@Test
	public void contentSplitsIntoTextAndEachMediaTag() {
		// Five pieces are expected: three texts and two tags. The bare [media ] yields nothing,
		// and the video tag parses without w or h.
		List<Object> datas = StrUtil.getDatasFromContent(
				"开头[media t=\"img\" s=\"a_640x480.jpg\" w=\"640\" h=\"480\"/]中间[media t=\"video\" s=\"http://h/v?id=1\" /][media ]结尾");
		assertEquals(5, datas.size());
		assertEquals("开头", datas.get(0));
		Medias image = (Medias) datas.get(1);
		assertEquals("img", image.getType());
		assertEquals("a_640x480.jpg", image.getSrc());
		assertEquals(640, image.getWidth());
		assertEquals(480, image.getHeight());
		assertEquals("中间", datas.get(2));
		assertEquals("http://h/v?id=1", ((Medias) datas.get(3)).getSrc());
		assertEquals("结尾", datas.get(4));
		// getImgMediasStr output must parse back as one tag each, with or without a size in the
		// file name.
		assertEquals(5, StrUtil.getDatasFromContent("甲" + Medias.getImgMediasStr("b_10x20.png") + "乙"
				+ Medias.getImgMediasStr("c.png") + "丙").size());
		assertEquals("开头中间结尾", StrUtil.getContentWithoutTag(
				"开头[media t=\"img\" s=\"a.jpg\"/]中间[media t=\"img\" s=\"b.jpg\" /]结尾"));
	}

	@Test
	public void phoneNumbersAreElevenDigitsStartingWith13To19() {
		// Eleven digits whose second digit is 3 to 9 pass. A second digit of 2, ten digits or a
		// letter fail.
		assertTrue(StrUtil.isPhone("13800000000"));
		assertTrue(StrUtil.isPhone("19912345678"));
		assertFalse(StrUtil.isPhone("12800000000"));
		assertFalse(StrUtil.isPhone("1380000000"));
		assertFalse(StrUtil.isPhone("1380000000a"));
	}

	@Test
	public void logOutClearsOnlyTheUsersStore() {
		// A missing key reads as an empty string. clearUserPreferences empties only the user
		// store, so the same key in the app store survives, and saving null reads back as an empty
		// string.
		assertEquals("", PreferencesUtil.getUserPreferences("userId"));
		PreferencesUtil.saveUserPreferences("userId", "7");
		PreferencesUtil.savePreferences("userId", "app");
		PreferencesUtil.clearUserPreferences();
		assertEquals("", PreferencesUtil.getUserPreferences("userId"));
		assertEquals("app", PreferencesUtil.getPreferences("userId"));
		PreferencesUtil.savePreferences("userId", null);
		assertEquals("", PreferencesUtil.getPreferences("userId"));
	}
}
