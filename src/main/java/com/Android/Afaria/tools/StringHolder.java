package com.Android.Afaria.tools;

// A class to hold string parameters passed by reference
public class StringHolder {
	private String value;
	
	/**
	 * Starts as an empty string, never null, until a callee sets it.
	 */
	public StringHolder() {
		this.setValue("");
	}
	
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
}
