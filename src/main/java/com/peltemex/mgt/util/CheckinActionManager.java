/*
 * Tells registered Observers about check-in actions. Before notifying, callers set the current
 * Checkin and ActionType, which observers read back through the getters.
 */
package com.peltemex.mgt.util;

import com.peltemex.mgt.internal.types.Checkin;

import java.util.Observable;

/**
 * 通过观察者模式，通知签到相关的动作，用于更新界面
 */
public class CheckinActionManager extends Observable {
	
	public enum ActionType{
		RefreshCheckin,
		DelCheckin,
		Dig,
		Comment,
		RefreshCommentList,
		Accept
	}
	
	private static final boolean DEBUG = false;
	private static final String TAG = "CheckinActionManager";
	
	ActionType mActionType;

	/**
	 * setChanged comes first because Observable sends nothing unless the changed flag is set, and
	 * each notify clears the flag.
	 */
	public void notifyObservers(Object obj) {
		setChanged();
		super.notifyObservers(obj);
	}
	
	private Checkin mCheckin;
	
	public Checkin getCheckin() {
		return mCheckin;
	}
	
	public void setCheckin(Checkin checkin){
		mCheckin = checkin;
	}
	
	public void setActionType(ActionType actiontype){
		mActionType = actiontype;
	}
	
	public ActionType getActionType() {
		return mActionType;
	}
}
