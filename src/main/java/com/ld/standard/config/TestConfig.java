package com.ld.standard.config;

import com.ld.standard.R;
import com.raltazo.waterandoilcalculate.WaterAndOilCalculate;

/**
 * Test parts and functions, and the rules that turn probe readings into skin states.
 */
public class TestConfig {
	/** Indexed by the part buttons' tags: 0 eye, 1 face, 2 hand. */
	public static final String[] PARTS = { "眼部", "脸部", "手部" };
	/** Indexed by the function buttons' tags: 0 water, 1 oil. */
	public static final String[] FUNS = { "补水", "控油" };

	public static final int[] TestRecordProblomIds = { R.id.test_record_problem1, R.id.test_record_problem2,
			R.id.test_record_problem3, R.id.test_record_problem4, R.id.test_record_problem5 };

	/** The normal water range per part, lower and upper bound in percent. */
	private static final int[][] MOISTURE_RANGE = { { 35, 45 }, { 38, 50 }, { 30, 40 } };
	/** The normal oil range in percent. */
	private static final int[] OIL_RANGE = { 15, 30 };

	private static final String[][] SYMPTOMS = {
			{ "干燥缺油", "缺水", "外油内干" },
			{ "缺油", "健康", "偏油" },
			{ "水润缺油", "水润", "水油丰盈" } };

	/** 0 below the normal water range of the part, 1 inside it, 2 above it. */
	private static int moistureLevel(float value, int part) {
		int[] range = MOISTURE_RANGE[part];
		return value < range[0] ? 0 : value > range[1] ? 2 : 1;
	}

	private static int oilLevel(float value) {
		return value < OIL_RANGE[0] ? 0 : value > OIL_RANGE[1] ? 2 : 1;
	}

	public static String getSkinMoistureStatus(float value, int part) {
		return new String[] { "缺水", "正常", "水润" }[moistureLevel(value, part)];
	}

	public static String getSkinOilStatus(float value) {
		return new String[] { "缺油", "正常", "油性" }[oilLevel(value)];
	}

	public static String getSymptomOfMoistureOilTest(int water, int oil, int part) {
		return SYMPTOMS[moistureLevel(water, part)][oilLevel(oil)];
	}

	/**
	 * A probe reading as {water %, oil %}: bits 0-9 are the conductance ADC value, the bits above
	 * them the supply voltage in tens of millivolts.
	 */
	public static int[] getoilWarter(int cmd) {
		int adc = cmd & 0x3FF;
		int millivolts = (cmd >> 10) * 10;
		return WaterAndOilCalculate.getWaterAndOilPercent(null, adc, millivolts);
	}
}
