/*
 * Holds one page of users with the sinceid that came with it; both fields stay null until set.
 */
package com.peltemex.mgt.internal.types;

public class UserPage implements MaopaoType
{
	private Group<User> mUsers;
	private String msinceid;
	public String getSinceid()
	{
		return msinceid;
	}
	public void setSinceid(String sinceid)
	{
		msinceid = sinceid;
	}
	
	public Group<User> getUsers()
	{
		return mUsers;
	}
	public void setUsers(Group<User> users)
	{
		mUsers = users;
	}
}
