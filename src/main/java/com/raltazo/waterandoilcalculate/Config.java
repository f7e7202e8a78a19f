package com.raltazo.waterandoilcalculate;

/**
 * Calibration tables of WaterAndOilCalculate.
 */
public class Config {
	/** Conductance ADC (ascending, within 0-1023) to water percent. */
	public static final int[][] waterAndOilCorrect = { { 0, 0 }, { 100, 10 }, { 200, 20 }, { 300, 28 },
			{ 400, 35 }, { 500, 42 }, { 600, 50 }, { 700, 58 }, { 800, 66 }, { 900, 75 }, { 1000, 85 } };

	/** Water percent (ascending) to oil percent. */
	public static final int[][] wetAndOil = { { 0, 5 }, { 10, 8 }, { 20, 12 }, { 30, 16 }, { 40, 20 },
			{ 50, 24 }, { 60, 28 }, { 70, 32 }, { 80, 36 }, { 90, 40 }, { 95, 42 } };

	/** ADC multipliers for supply voltages from 3.3 V and up, down in 0.1 V steps. */
	public static final double[] multiplier = { 1.00, 1.03, 1.06, 1.10, 1.14, 1.18, 1.22, 1.27, 1.32, 1.38,
			1.44, 1.50 };
}
