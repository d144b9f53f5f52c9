/*
 * Holds one page of messages together with the sinceid string that comes with it; the accessors
 * only store and return references, with no checks.
 */
package com.peltemex.mgt.internal.types;

public class SynchroMessages implements MaopaoType
{
	private Group<SynchroMessage> messageList;
	private String sinceid;

	public String getSinceid()
	{
		return sinceid;
	}

	public void setSinceid(String sinceid)
	{
		this.sinceid = sinceid;
	}

	public Group<SynchroMessage> getMessages()
	{
		return messageList;
	}

	public void setMessages(Group<SynchroMessage> messages)
	{
		messageList = messages;
	}

}
