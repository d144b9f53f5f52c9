package com.peltemex.mgt.internal.types;

/**
 * Each string value is the key for one prompt after a check-in. Compare keys exactly: the DONE key
 * keeps an uppercase suffix, unlike the others.
 */
public class CheckinFlow {

	/**
	 * the promot of selecting venue after check-in ok
	 */
	public static final String PROMPT_CHECKIN_FLOW_SELECTVENUE = "checkin_selectvenue";
	
	/**
	 * the promot of camera photo after check-in ok
	 */
	public static final String PROMPT_CHECKIN_FLOW_CAMERA = "checkin_camera";
	
	/**
	 * the promot of message after check-in ok
	 */
	public static final String PROMPT_CHECKIN_FLOW_MESSAGE = "checkin_message";
	
	/**
	 * the promot of change check-in mode
	 */
	public static final String PROMPT_CHECKIN_FLOW_CHANGEMODE = "checkin_changemode";
	
	/**
	 * the promot of reply to users who have replied yours
	 */
	public static final String PROMPT_CHECKIN_FLOW_REPLY = "checkin_reply";
	
	/**
	 * the last promot of check-in
	 */
	public static final String PROMPT_CHECKIN_FLOW_DONE = "checkin_DONE";
	
	
}
