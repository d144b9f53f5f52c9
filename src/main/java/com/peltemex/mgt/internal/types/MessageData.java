package com.peltemex.mgt.internal.types;

/**
 * A system message: text, link and kind (friends, places, pop, tips or me).
 */
public class MessageData implements MaopaoType {
	private String mText;
	private String mUrl;
	private String mType;

	public String getText() {
		return mText;
	}

	public void setText(String text) {
		mText = text;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public String getType() {
		return mType;
	}

	public void setType(String type) {
		mType = type;
	}
}
