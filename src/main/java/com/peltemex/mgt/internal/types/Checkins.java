/*
 * Pairs a since-id string with a two-level grouping of check-ins, where each inner group is itself
 * a Group of Checkin; the setters store values without checking.
 */
package com.peltemex.mgt.internal.types;

public class Checkins implements MaopaoType{
	private String sinceid;
	private Group<Group<Checkin>> checkin;
	public String getSinceid() {
		return sinceid;
	}
	public void setSinceid(String sinceid) {
		this.sinceid = sinceid;
	}
	public Group<Group<Checkin>> getCheckin() {
		return checkin;
	}
	public void setCheckin(Group<Group<Checkin>> checkin) {
		this.checkin = checkin;
	}
}
