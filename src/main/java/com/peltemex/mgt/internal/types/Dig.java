/*
 * Holds one dig on a check-in: its id, creation time, text and the user who made it, each set
 * through a plain setter.
 */
package com.peltemex.mgt.internal.types;

/**
 * A "dig" (like) of a check-in by a user.
 */
public class Dig implements MaopaoType {
	private String mId;
	private String mCreated;
	private String mText;
	private User mUser;

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}

	public String getCreated() {
		return mCreated;
	}

	public void setCreated(String created) {
		mCreated = created;
	}

	public void setText(String text) {
		mText = text;
	}

	public User getUser() {
		return mUser;
	}

	public void setUser(User user) {
		mUser = user;
	}
}
