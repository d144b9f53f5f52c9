/*
 * Holds the parts of a push message: its kind, its text, and the user and venue it names by id and
 * name. All are strings set one at a time through plain setters.
 */
package com.peltemex.mgt.internal.types;

/**
 * A push message body (PushMssageParse).
 */
public class Message implements MaopaoType {
	private String mMessageType;
	private String mMessage;
	private String mUserId;
	private String mUserName;
	private String mVenueId;
	private String mVenueName;

	public void setMessageType(String messageType) {
		mMessageType = messageType;
	}

	public void setMessage(String message) {
		mMessage = message;
	}

	public void setUserId(String userId) {
		mUserId = userId;
	}

	public void setUserName(String userName) {
		mUserName = userName;
	}

	public void setVenueId(String venueId) {
		mVenueId = venueId;
	}

	public void setVenueName(String venueName) {
		mVenueName = venueName;
	}
}
