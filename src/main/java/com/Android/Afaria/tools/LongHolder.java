package com.Android.Afaria.tools;

// a class to hold long parameters passed by reference
public class LongHolder {
	/**
	 * Starts at 0; a callee returns a value by setting it.
	 */
	private long value;
	
	public LongHolder() {
		this.setValue(0);
	}

	public long getValue() {
		return value;
	}

	public void setValue(long value) {
		this.value = value;
	}
}
