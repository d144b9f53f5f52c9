/*
 * Pairs a since-id string with a two-level grouping of tips, where each inner group is a Group of
 * Tip; the setters store values unchecked.
 */
package com.peltemex.mgt.internal.types;

public class MyTips implements MaopaoType{
    private String sinceid;
    private Group<Group<Tip>> tips;
    
	public String getSinceid() {
		return sinceid;
	}
	public void setSinceid(String sinceid) {
		this.sinceid = sinceid;
	}
	public Group<Group<Tip>> getTips() {
		return tips;
	}
	public void setTips(Group<Group<Tip>> tips) {
		this.tips = tips;
	}
	
   
}
