/*
 * Holds one comment on a check-in: its id, text, creation time, a delete flag, the author and, for
 * a reply, the user being answered. The accessors only store and return values, without checks.
 */
package com.peltemex.mgt.internal.types;

/**
 * A comment on a check-in (or a reply to a comment, then toUser is who is answered).
 */
public class Comment implements MaopaoType {
	private String mId;
	private String mText;
	private String mCreated;
	private boolean mDeleteflag;
	private User mUser;
	private User mToUser;

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}

	public String getText() {
		return mText;
	}

	public void setText(String text) {
		mText = text;
	}

	public String getCreated() {
		return mCreated;
	}

	public void setCreated(String created) {
		mCreated = created;
	}

	public boolean getDeleteflag() {
		return mDeleteflag;
	}

	public void setDeleteflag(boolean deleteflag) {
		mDeleteflag = deleteflag;
	}

	public User getUser() {
		return mUser;
	}

	public void setUser(User user) {
		mUser = user;
	}

	public User getToUser() {
		return mToUser;
	}

	public void setToUser(User toUser) {
		mToUser = toUser;
	}
}
