/*
 * Notifies observers of a shared action and stores its kind for them to read back.
 */
package com.peltemex.mgt.util;

import java.util.Observable;

public class CommonActionManager extends Observable {
	
	public enum ActionType{
		Accept
	}
	
	private static final boolean DEBUG = false;
	private static final String TAG = "CommonActionManager";
	
	ActionType mActionType;

	/**
	 * Sets the changed flag first, or Observable skips the notification.
	 */
	public void notifyObservers(Object obj) {
		setChanged();
		super.notifyObservers(obj);
	}
	
	public void setActionType(ActionType actiontype){
		mActionType = actiontype;
	}
	
	public ActionType getActionType() {
		return mActionType;
	}
}
