package com.peltemex.mgt.internal.types;

/**
 * A name with a number, e.g. an image url with its download percent.
 */
public class StringIntPair {
	private String mName;
	private int mValue;

	public StringIntPair(String name, int value) {
		mName = name;
		mValue = value;
	}

	public String getName() {
		return mName;
	}

	public int getValue() {
		return mValue;
	}
}
