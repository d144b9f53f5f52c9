/*
 * Holds a since-id string and a flat group of check-ins; the setter for the group is named
 * setCheckin while its getter is getCheckins.
 */
package com.peltemex.mgt.internal.types;

public class Feed implements MaopaoType{
	private String msinceid;
	private Group<Checkin> mcheckins;
	public String getSinceid() {
		return msinceid;
	}
	public void setSinceid(String sinceid) {
		msinceid = sinceid;
	}
	public Group<Checkin> getCheckins() {
		return mcheckins;
	}
	public void setCheckin(Group<Checkin> checkins) {
		mcheckins = checkins;
	}
	

	
}
