/*
 * Holds users as a group of groups together with a sinceid; the fields are null until set, and the
 * inner groups are stored and returned as given.
 */
package com.peltemex.mgt.internal.types;

public class Users implements MaopaoType
{
	private String sinceid;
	private Group<Group<User>> users;
	public String getSinceid()
	{
		return sinceid;
	}
	public void setSinceid(String sinceid)
	{
		this.sinceid = sinceid;
	}
	public Group<Group<User>> getUsers()
	{
		return users;
	}
	public void setUsers(Group<Group<User>> users)
	{
		this.users = users;
	}
	
	
}
