/*
 * Pairs a picture's id with its url, both plain strings that are stored and returned unchanged.
 */
package com.peltemex.mgt.internal.types;

/**
 * One picture of the hot pictures wall.
 */
public class HotPic implements MaopaoType {
	private String mId;
	private String mPicUrl;

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}

	public String getPicUrl() {
		return mPicUrl;
	}

	public void setPicUrl(String picUrl) {
		mPicUrl = picUrl;
	}
}
