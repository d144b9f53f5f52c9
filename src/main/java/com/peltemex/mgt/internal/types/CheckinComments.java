/*
 * Holds one page of comments on a check-in together with a since-id string. Both values are stored
 * and returned through plain getters and setters, with no checks or copies.
 */
package com.peltemex.mgt.internal.types;

public class CheckinComments implements MaopaoType{
	private static final String TAG = "CheckinComments";
    private static final boolean DEBUG = false;
	
	/**
	 * Paging marker kept as an opaque string; the class never parses or compares it.
	 */
	private String mSinceid;
	private Group<Comment> mComments;
	
	public String getSinceid() {
		return this.mSinceid;
	}
	
	public void setSinceid (String sinceid) {
		this.mSinceid = sinceid;
	}
	
	public Group<Comment> getComments() {
		return this.mComments;
	}
	
	public void setComments (Group<Comment> comments) {
		this.mComments = comments;
	}
}
