package com.peltemex.mgt.internal.types;

/**
 * Answer of most write calls: status ("1" on the wire), the server's message and the id of what
 * was made.
 */
public class ResponseData implements MaopaoType {
	private String mId;
	private String mMessage;
	private boolean mStatus;
	private int mCount;
	private Boolean mHasdigged;

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}

	public String getMessage() {
		return mMessage;
	}

	public void setMessage(String message) {
		mMessage = message;
	}

	public boolean status() {
		return mStatus;
	}

	public void setStatus(boolean status) {
		mStatus = status;
	}

	public void setCount(int count) {
		mCount = count;
	}

	public void setHasdigged(Boolean hasdigged) {
		mHasdigged = hasdigged;
	}
}
