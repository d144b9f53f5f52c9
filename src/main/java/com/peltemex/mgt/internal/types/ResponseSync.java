package com.peltemex.mgt.internal.types;

/**
 * Answer of the sharing (sync) calls; status "1" means done.
 */
public class ResponseSync implements MaopaoType {
	private String mStatus;
	private String mMessage;

	public String getStatus() {
		return mStatus;
	}

	public void setStatus(String status) {
		mStatus = status;
	}

	public void setMessage(String message) {
		mMessage = message;
	}
}
