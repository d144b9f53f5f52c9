package com.peltemex.mgt.internal.types;

/**
 * Answer of the &lt;dispatch&gt; calls (e.g. deleting a check-in): status and message.
 */
public class Data implements MaopaoType {
	private String mCityid;
	private String mMessage;
	private boolean mStatus;

	public void setCityid(String cityid) {
		mCityid = cityid;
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
}
