/*
 * Holds a city's id and name as plain strings; Preferences.storeCity saves both when a city is
 * given.
 */
package com.peltemex.mgt.internal.types;

/**
 * The city of a user (&lt;city&gt;&lt;id/&gt;&lt;name/&gt;&lt;/city&gt;).
 */
public class City implements MaopaoType {
	private String mId;
	private String mName;

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}
}
