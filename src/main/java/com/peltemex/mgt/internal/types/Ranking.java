/*
 * Holds users arranged in a list of groups and renders the whole structure as text in toString.
 */
package com.peltemex.mgt.internal.types;

public class Ranking implements MaopaoType{
    private Group<Group<User>> groupList;

    /**
     * Starts with an empty outer group, so getGroupList and toString see a non-null group until a
     * setter replaces it.
     */
    public Ranking() {
        groupList = new Group<Group<User>>();
    }

    /**
     * @return the groupList
     */
    public Group<Group<User>> getGroupList() {
        return groupList;
    }

    /**
     * @param groupList
     *            the groupList to set
     */
    public void setGroupList(Group<Group<User>> groupList) {
        this.groupList = groupList;
    }

    @Override
    public String toString() {
    	// Example: two groups holding one and zero users give "count:2{group:<user:...>}{group:}",
    	// where each user is shown by its own toString.
    	StringBuffer sb = new StringBuffer();
    	sb.append("count:" + groupList.size());
    	for (Group<User> group : groupList) {
    		sb.append("{group:");
    		for (User user : group) {
    			sb.append("<user:");
    			sb.append(user.toString());
    			sb.append(">");
    		}
    		sb.append("}");
    	}
    	return sb.toString();
    }
}
