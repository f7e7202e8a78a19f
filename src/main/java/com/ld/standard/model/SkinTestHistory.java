/*
 * Holds one water/oil record row: moisture and oil scores, a creation time and a hasData flag,
 * with plain accessors and no logic.
 */
package com.ld.standard.model;

/**
 * One row of the water/oil records.
 */
public class SkinTestHistory {
	private boolean hasData;
	private int moistureTestScores;
	private int oilTestScores;
	/**
	 * Kept as text and never parsed here.
	 */
	private String createTime;

	public boolean isHasData() {
		return hasData;
	}

	public void setHasData(boolean hasData) {
		this.hasData = hasData;
	}

	public int getMoistureTestScores() {
		return moistureTestScores;
	}

	public void setMoistureTestScores(int moistureTestScores) {
		this.moistureTestScores = moistureTestScores;
	}

	public int getOilTestScores() {
		return oilTestScores;
	}

	public void setOilTestScores(int oilTestScores) {
		this.oilTestScores = oilTestScores;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
}
