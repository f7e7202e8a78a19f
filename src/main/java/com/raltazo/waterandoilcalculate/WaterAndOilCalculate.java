/*
 * Turns a raw conductivity reading into a water percentage and an oil percentage. The reading is
 * doubled, scaled by a multiplier picked from the supply voltage, and clamped to the ADC range of
 * Config.waterAndOilCorrect. A binary search then finds the two calibration rows around it, and
 * the water value is linearly interpolated between them. The result is rounded, passed through the
 * shared wetMemory value, and capped at 95; the oil value is then read from Config.wetAndOil.
 */
package com.raltazo.waterandoilcalculate;

import java.util.List;

public class WaterAndOilCalculate {
	/**
	 * Shared across all calls; 0 means nothing has been stored yet.
	 */
	private static int wetMemory = 0;

	/**
	 * 根据传递过来的电导ADC值转化为相应的含水/含油率，返回一个具有2个元素的数组。分别是含水和含油率
	 * @param curWaterAndOilADCData 电导ADC集合
	 * @return  int[]
	 */

	public static int[] getWaterAndOilPercent(List<Integer> curWaterAndOilADCData, int ad,int vcc) {
		int[] wetAndOil = new int[2];
		int ADC = getAdcByVoltage(ad*2,vcc);
		final int maxADC = Config.waterAndOilCorrect[Config.waterAndOilCorrect.length - 1][0];
		final int minADC = Config.waterAndOilCorrect[0][0];

		//注：假设电导ADC在3份含水率/含油率所对应的ADC的最大和最小值不超过电导ADC的最大值和最小值
		if (ADC > maxADC) {
			ADC = maxADC;
		} else if (ADC < minADC) {
			ADC = minADC;
		}
		int[] result = binarySearchKey(Config.waterAndOilCorrect, ADC);//二分法查询ADC所在含水率/含油率的距离范围处
		int i = result[0];
		int i1 = result[1];
		double wet = 0;
		// Column 0 holds ADC keys and column 1 the water value; the example rows (100,20) and
		// (200,40) give slope 0.2, so ADC 150 yields 0.2*50+20 = 30.
		float ADCMin = Config.waterAndOilCorrect[i][0];
		float ADCMediax = Config.waterAndOilCorrect[i][1];
		float ADCMax = Config.waterAndOilCorrect[i1][0];
		float ADCMediam = Config.waterAndOilCorrect[i1][1];
		wet = (double) getCoefficient(ADCMin, ADCMediax, ADCMax, ADCMediam) * (ADC - ADCMin) + ADCMediax;
		wet = setWetMemory((int) (Math.round(wet)));
		if (wet > 95)wet = 95;
		int[] resultC = binarySearchKey(Config.wetAndOil, (int) wet);
		// Oil comes from the lower bracketing row of Config.wetAndOil, not interpolated.
		int oil = Config.wetAndOil[resultC[0]][1];
		wetAndOil[0] = (int) (wet);
		wetAndOil[1] = oil;
		return wetAndOil;
	}
	private static float getCoefficient(float x, float x1, float y, float y1) {
		return (x1 - y1) / (x - y);
	}

	private static int getAdcByVoltage(double ADC,double Vcc){
		// vcc is in millivolts: 3150 becomes 3.15 and selects multiplier[2]. A value of 0 or less
		// keeps k at -1, giving a negative result that the caller's clamp lifts to the minimum
		// key.
		double tempvoltage = Vcc/1000.0;
		double k = -1.0d;
		if(tempvoltage >= 3.3d){
			k = Config.multiplier[0];
		}else if(tempvoltage >= 3.2d){
			k = Config.multiplier[1];
		}else if(tempvoltage >= 3.1d){
			k = Config.multiplier[2];
		}else if(tempvoltage >= 3.0d){
			k = Config.multiplier[3];
		}else if(tempvoltage >= 2.9d){
			k = Config.multiplier[4];
		}else if(tempvoltage >= 2.8d){
			k = Config.multiplier[5];
		}else if(tempvoltage >= 2.7d){
			k = Config.multiplier[6];
		}else if(tempvoltage >= 2.6d){
			k = Config.multiplier[7];
		}else if(tempvoltage >= 2.5d){
			k = Config.multiplier[8];
		}else if(tempvoltage >= 2.4d){
			k = Config.multiplier[9];
		}else if(tempvoltage >= 2.3d){
			k = Config.multiplier[10];
		}else if(tempvoltage > 0.0d){
			k = Config.multiplier[11];
		}
		return (int) Math.round(ADC*k);
	}

	/**
	 * Column 0 of the table must be ascending. Example with keys 0,100,200,300 and target 150:
	 * first moves to 1, last to 2, and the result is {1,2}. An exact hit sets only index 0, and a
	 * one-row table returns {0,0}.
	 */
	private static int[] binarySearchKey(int[][] wetandoil,float targetnum) {
		if (targetnum<0){//负值修正
			targetnum = 0;
		}else if (targetnum> 1023){
			targetnum = 1023;
		}

		int[] result= new int[2];
		final int[][] array = wetandoil;
		int first = 0;
		int last = array.length - 1;
		int mid,temp;
		while (first != last) {
			mid = (first + last) / 2;
			temp = (last - first);
			if (targetnum == array[mid][0]) {
				result[0]=mid;
				break;
			}
			if (targetnum < array[mid][0]) {
				last = mid;
			} else {
				first = mid;
			}
			if(temp > 1){
				continue;
			}else{
				result[0]=first;
				result[1]=last;
				break;
			}
		}
		return result;
	}
	private static int setWetMemory(int wet){
		if(wetMemory == 0){
			wetMemory = wet;
		}else{
			// The difference can be at most 0 only when the values are equal; then the stored
			// value is returned, otherwise the new value replaces it.
			if(Math.abs(wetMemory - wet) <= 0){
				wet = wetMemory;
			}else{
				wetMemory = wet;
			}
		}

		return wet;
	}
}
