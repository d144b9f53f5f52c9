/*
 * Holds check-ins as a group of groups with a sinceid; both fields start null, and the accessors
 * only store and return references.
 */
package com.peltemex.mgt.internal.types;

public class VenueCheckins implements MaopaoType
{
	private String msinceid;
	private Group<Group<Checkin>> mcheckins;

	public String getSinceid()
	{
		return msinceid;
	}

	public void setSinceid(String sinceid)
	{
		msinceid = sinceid;
	}

	public Group<Group<Checkin>> getCheckins()
	{
		return mcheckins;
	}

	public void setCheckins(Group<Group<Checkin>> checkins)
	{
		mcheckins = checkins;
	}

}
