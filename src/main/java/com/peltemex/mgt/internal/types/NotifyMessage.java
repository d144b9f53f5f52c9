package com.peltemex.mgt.internal.types;

/**
 * A notice for the status bar: its kind (also the notification id) and its text.
 */
public class NotifyMessage {
	private int mType;
	private String mMessage;

	public NotifyMessage(int type, String message) {
		mType = type;
		mMessage = message;
	}

	public int getType() {
		return mType;
	}

	public String getMessage() {
		return mMessage;
	}
}
