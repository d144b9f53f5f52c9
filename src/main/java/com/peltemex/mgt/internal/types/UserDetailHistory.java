/*
 * Holds a page of history items with its sinceid. The fixed serialVersionUID keeps stored copies
 * readable after compatible edits, and serializing it needs the Group and its items to be
 * serializable too.
 */
package com.peltemex.mgt.internal.types;

import java.io.Serializable;

public class UserDetailHistory implements MaopaoType, Serializable{
	private static final long serialVersionUID = 1130989391758034014L;
	private String sinceid;
	private Group<UserDetailHistoryItem> history;
    public String getSinceid() {
        return sinceid;
    }
    public void setSinceid(String sinceid) {
        this.sinceid = sinceid;
    }
    public Group<UserDetailHistoryItem> getHistory() {
        return history;
    }
    public void setHistory(Group<UserDetailHistoryItem> history) {
        this.history = history;
    }

    
    
    
}
