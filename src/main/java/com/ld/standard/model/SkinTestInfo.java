/*
 * Serializable record of skin moisture and oil readings for five face areas, where every reading
 * starts at -1 to mean not yet measured. Areas are addressed by id 0 to 4, in the order forehead,
 * nose, underjaw, left face and right face. setValueByid writes both readings of one area at once,
 * and isTestById reports whether that area has been measured by checking only its moisture value.
 * Ids outside 0 to 4 are ignored by the setter and read as untested.
 */
package com.ld.standard.model;

import java.io.Serializable;

public class SkinTestInfo implements Serializable {
	/**
	 * 额头水分
	 */
	private int foreheadMoisture = -1;
	/**
	 * 额头油分
	 */
	private int foreheadOil = -1;
	/**
	 * 鼻子水分
	 */
	private int noseMoisture = -1;
	/**
	 * 鼻子油分
	 */
	private int noseOil = -1;
	/**
	 * 下巴水分
	 */
	private int underjawMoisture = -1;
	/**
	 * 下巴油分
	 */
	private int underjawOil = -1;
	/**
	 * 左脸水分
	 */
	private int leftFaceMoisture = -1;
	/**
	 * 左脸油分
	 */
	private int leftFaceOil = -1;
	/**
	 * 右脸水分
	 */
	private int rightFaceMoisture = -1;
	/**
	 * 右脸油分
	 */
	private int rightFaceOil = -1;

	/**
	 * 是否测试过这个部位
	 * @param id
	 * @return
	 */
	public boolean isTestById(int id) {
		// Example: after setValueByid(1, 40, 20), isTestById(1) returns true, while setting only
		// noseOil leaves it false because oil values are not checked.
		boolean isTest = false;
		switch (id) {
		case 0:
			// Passing -1 as a moisture value later makes the area read as untested again.
			if (foreheadMoisture != -1) {
				isTest = true;
			}
			break;
		case 1:
			if (noseMoisture != -1) {
				isTest = true;
			}
			break;
		case 2:
			if (underjawMoisture != -1) {
				isTest = true;
			}
			break;
		case 3:
			if (leftFaceMoisture != -1) {
				isTest = true;
			}
			break;
		case 4:
			if (rightFaceMoisture != -1) {
				isTest = true;
			}
			break;
		}
		return isTest;
	}

	/**
	 * 设置测试结果value
	 * @param id
	 * @param waterValue
	 * @param oilValue
	 */
	public void setValueByid(int id, int waterValue, int oilValue) {
		// Water goes to the area's moisture field and oil to its oil field; the ids match those
		// used by isTestById.
		switch (id) {
		case 0:
			foreheadMoisture = waterValue;
			foreheadOil = oilValue;
			break;
		case 1:
			noseMoisture = waterValue;
			noseOil = oilValue;
			break;
		case 2:
			underjawMoisture= waterValue;
			underjawOil = oilValue;
			break;
		case 3:
			leftFaceMoisture = waterValue;
			leftFaceOil = oilValue;
			break;
		case 4:
			rightFaceMoisture = waterValue;
			rightFaceOil = oilValue;
			break;
		}
	}

	public int getForeheadMoisture() {
		return foreheadMoisture;
	}

	public void setForeheadMoisture(int foreheadMoisture) {
		this.foreheadMoisture = foreheadMoisture;
	}

	public int getForeheadOil() {
		return foreheadOil;
	}

	public void setForeheadOil(int foreheadOil) {
		this.foreheadOil = foreheadOil;
	}

	public int getNoseMoisture() {
		return noseMoisture;
	}

	public void setNoseMoisture(int noseMoisture) {
		this.noseMoisture = noseMoisture;
	}

	public int getNoseOil() {
		return noseOil;
	}

	public void setNoseOil(int noseOil) {
		this.noseOil = noseOil;
	}

	public int getUnderjawMoisture() {
		return underjawMoisture;
	}

	public void setUnderjawMoisture(int underjawMoisture) {
		this.underjawMoisture = underjawMoisture;
	}

	public int getUnderjawOil() {
		return underjawOil;
	}

	public void setUnderjawOil(int underjawOil) {
		this.underjawOil = underjawOil;
	}

	public int getLeftFaceMoisture() {
		return leftFaceMoisture;
	}

	public void setLeftFaceMoisture(int leftFaceMoisture) {
		this.leftFaceMoisture = leftFaceMoisture;
	}

	public int getLeftFaceOil() {
		return leftFaceOil;
	}

	public void setLeftFaceOil(int leftFaceOil) {
		this.leftFaceOil = leftFaceOil;
	}

	public int getRightFaceMoisture() {
		return rightFaceMoisture;
	}

	public void setRightFaceMoisture(int rightFaceMoisture) {
		this.rightFaceMoisture = rightFaceMoisture;
	}

	public int getRightFaceOil() {
		return rightFaceOil;
	}

	public void setRightFaceOil(int rightFaceOil) {
		this.rightFaceOil = rightFaceOil;
	}

}
