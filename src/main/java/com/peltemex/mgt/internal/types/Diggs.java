/*
 * Holds one page of diggs (a Group of Dig) together with a since-id string, through plain getters
 * and setters with no checks.
 */
package com.peltemex.mgt.internal.types;

public class Diggs implements MaopaoType{
	
	@SuppressWarnings("unused")
	private static final String TAG = "Diggs";

    @SuppressWarnings("unused")
	private static final boolean DEBUG = false;
	
	/**
	 * Paging marker stored and returned unchanged.
	 */
	private String mSinceid;
	private Group<Dig> mDiggs;
	
	public String getSinceid() {
		return this.mSinceid;
	}
	
	public void setSinceid (String sinceid) {
		this.mSinceid = sinceid;
	}
	
	public Group<Dig> getDiggs() {
		return this.mDiggs;
	}
	
	public void setDiggs(Group<Dig> digs) {
		this.mDiggs = digs;
	}
	
}
