/*
 * Shows a settings screen with a single "preference" tab and a title bar whose left button closes
 * the screen and whose right button starts a logout that must be confirmed. onCreate caches the
 * application object and the default shared preferences before ensureUI builds the layout, because
 * the logout confirmation reads both. onResume sets the logout button's last flag from whether a
 * password is stored. On confirmation, logout clears the stored login, shuts down the friend data,
 * cancels the pings alarm and two notifications, broadcasts the logged-out action, opens
 * RegisterActivity and finishes.
 */
package com.peltemex.mgt.internal.activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TabHost;

import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.app.MaoPaoAlarm;
import com.peltemex.mgt.internal.app.PingsOnAlarmReceiver;
import com.peltemex.mgt.internal.control.ClickAction;
import com.peltemex.mgt.internal.control.UITitleBar;
import com.peltemex.mgt.internal.preferences.Preferences;
import com.peltemex.mgt.internal.providers.FriendDBHelper;
import com.peltemex.mgt.internal.providers.FriendsDBSynchronous;

public class PreferenceActivityContainer extends TabActivity {
	MaopaoApplication mpApp;
	private SharedPreferences mPrefs;
	UITitleBar title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set before ensureUI because onResume and the logout confirmation both read these fields.
		mpApp = (MaopaoApplication) getApplication();
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		ensureUI();
	}

	public void ensureUI() {
		setContentView(R.layout.preferenceactivity_container);
		title = (UITitleBar) findViewById(R.id.titleBar);
		title.setLeftBtnClickListener(new ClickAction() {
			@Override
			public void dealClickAction(View view) {
				finish();
			}
		});
		title.initTitleImage(R.drawable.title_center_img, true);
		// The button is first set up with false; onResume sets the last flag to true only when
		// mpApp reports a stored password.
		title.initRightBtn(null, -1, R.drawable.logout, false);
		title.setRightBtnClickListener(new ClickAction() {
			@Override
			public void dealClickAction(View view) {
				logout();
			}
		});
		// The activity TabHost
		final TabHost tabHost = getTabHost();

		// Preference tab
		TabHost.TabSpec spec;
		Intent intent;

		// Initialize a TabSpec for each tab and add it to the TabHost
		spec = tabHost.newTabSpec("preference");
		// The tab body is PreferenceActivity, hosted inside this TabActivity.
		intent = new Intent(this, PreferenceActivity.class);
		spec.setContent(intent);
		String preferenceTitle = "Preference";
		spec.setIndicator(preferenceTitle);
		tabHost.addTab(spec);
	}

	@Override
	public void onResume() {
		super.onResume();

		if (mpApp.passwordIsNotNull()) {
			title.initRightBtn(null, -1, R.drawable.logout, true);
		} else {
			title.initRightBtn(null, -1, R.drawable.logout, false);
		}
	}

	private void logout() {
		AlertDialog dialog = new AlertDialog.Builder(this).setMessage(
				getResources().getString(
						R.string.preference_activity_logout_confirm_message))
				.setNegativeButton("取消", null).setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Erase the stored preferences
						Preferences.logoutUser(mpApp.getMaopao(), mPrefs);

						// Shut down the friend database and clear the
						// friend synchronisation.
						FriendDBHelper.getInstance(mpApp).shutDown();
						FriendsDBSynchronous.getInstance(mpApp).clear();

						// Restart the application
						final Intent intent = new Intent(PreferenceActivityContainer.this,
								RegisterActivity.class);
						intent.setAction(Intent.ACTION_MAIN);
						// NO_HISTORY drops RegisterActivity from the back stack once the user
						// leaves it, CLEAR_TOP closes activities above an existing instance in the
						// task, and EXCLUDE_FROM_RECENTS keeps it out of the recents list.
						intent
								.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
										| Intent.FLAG_ACTIVITY_CLEAR_TOP
										| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

						// Cancel the scheduled pings alarm.
						MaoPaoAlarm mAlarm = new MaoPaoAlarm(PreferenceActivityContainer.this,
								PingsOnAlarmReceiver.class);
						mAlarm.cancelAlarm();

						// Clear notifications.
						NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
						// Cancels this app's notifications posted under ids 1 and 2.
						notificationManager.cancel(1);
						notificationManager.cancel(2);
						// Receivers of this action, such as PrivateMessageChatActivity, finish
						// themselves, so no logged-in screen stays open.
						sendBroadcast(new Intent("com.peltemex.mgt.internal.action.LOGGED_OUT"));
						startActivity(intent);
						finish();
					}
				}).create();

		dialog.show();
	}
}
