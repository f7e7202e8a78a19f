package com.ld.standard.model;

import java.io.Serializable;

/**
 * The cosmetic under test: its name and its function (0 water, 1 oil).
 */
public class CosmInfo implements Serializable {
	private String name;
	private int function;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getFunction() {
		return function;
	}

	public void setFunction(int function) {
		this.function = function;
	}
}
