/*
 * Holds a level's id, name, icon url and description as strings, each set through its own setter
 * without checks.
 */
package com.peltemex.mgt.internal.types;

/**
 * A user's level.
 */
public class Grade implements MaopaoType {
	private String mMId;
	private String mMName;
	private String mMIconurl;
	private String mMDescription;

	public void setMId(String mId) {
		mMId = mId;
	}

	public void setMName(String mName) {
		mMName = mName;
	}

	public void setMIconurl(String mIconurl) {
		mMIconurl = mIconurl;
	}

	public void setMDescription(String mDescription) {
		mMDescription = mDescription;
	}
}
