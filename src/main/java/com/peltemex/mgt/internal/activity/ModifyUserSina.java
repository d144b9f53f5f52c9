/*
 * Shows the modify_user_sina layout and closes itself when the logged-out action is broadcast. The
 * receiver is registered in onCreate and unregistered in onDestroy, so the two calls must stay
 * paired; ensureUI adds nothing beyond the layout.
 */
package com.peltemex.mgt.internal.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.peltemex.mgt.internal.R;

public class ModifyUserSina extends Activity {

	private static final boolean		DEBUG		= false;
	private static final String			TAG			= "ModifyUserSina";



	MaopaoApplication 		mApp;
	
   
	/**
	 * Finishes on any broadcast that matches the filter and ignores the intent's contents.
	 */
	private BroadcastReceiver	mLoggedOutReceiver			= new BroadcastReceiver() {

																@Override
																public void onReceive(final Context context,
																		final Intent intent) {
																	finish();
																}
															};
                                                            
		@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modify_user_sina);
		registerReceiver(mLoggedOutReceiver, new IntentFilter("com.peltemex.mgt.internal.action.LOGGED_OUT"));

		mApp = (MaopaoApplication) getApplication();
		
		ensureUI();

	}

	private void ensureUI() {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Must match the registration in onCreate, because unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		unregisterReceiver(mLoggedOutReceiver);
	}

}
