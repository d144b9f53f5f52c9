/*
 * Shows the app's settings screen, built from an XML preference resource, and turns each tapped
 * preference key into a new screen, a dialog or a background call to the server. Each AsyncTask
 * inner class calls one method on the Maopao client held by the application object. In
 * onPostExecute it then stores the result in the default SharedPreferences, updates a checkbox, or
 * toasts the failure. A StateHolder survives configuration changes through
 * onRetainNonConfigurationInstance and holds one running flag per task kind, so the same kind is
 * not started twice. Every onResume refreshes the stored user from the server.
 */
package com.peltemex.mgt.internal.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.peltemex.mgt.Maopao;
import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.app.MaoPaoAlarm;
import com.peltemex.mgt.internal.app.PingsOnAlarmReceiver;
import com.peltemex.mgt.internal.location.LocationUtils;
import com.peltemex.mgt.internal.preferences.MaopaoCheckBoxPreference;
import com.peltemex.mgt.internal.preferences.MaopaoTextPreference;
import com.peltemex.mgt.internal.preferences.Preferences;
import com.peltemex.mgt.internal.providers.FriendDBHelper;
import com.peltemex.mgt.internal.providers.FriendsDBSynchronous;
import com.peltemex.mgt.internal.types.Download;
import com.peltemex.mgt.internal.types.ResponseData;
import com.peltemex.mgt.internal.types.Settings;
import com.peltemex.mgt.internal.types.User;
import com.peltemex.mgt.util.NotificationsUtil;
import com.peltemex.mgt.util.UiUtil;

/**
 * Written with its full name because this activity shares its simple name with the framework class
 * it extends.
 */
public class PreferenceActivity extends android.preference.PreferenceActivity
{

	PreferenceScreen screen;

	/**
	 * Holds the one manual update check. A new tap replaces it, and onDestroy cancels it.
	 */
	private AsyncTask<String, Void, Download> updateRequestTask;

	private static final boolean DEBUG = false;

	private static final String TAG = "PreferenceActivity";

	/**
	 * These ids go to showDialog and are matched in onCreateDialog. The framework builds each
	 * managed dialog once and then reuses it.
	 */
	private static final int DIALOG_AUTO_APPROVE = 1;

	private static final int DIALOG_PROFILE_SETTINGS = 2;

	private static final int DIALOG_LOGOUT_CONFIRM = 3;

	/**
	 * Outlives the activity across configuration changes, so its running flags still block
	 * duplicate tasks after a rotation.
	 */
	private StateHolder mStateHolder;

	private Preference logoutPreference;

	private MaopaoCheckBoxPreference cb_shareLocationPreference;

	private MaopaoCheckBoxPreference cb_showSmallImg;

	private MaopaoCheckBoxPreference cb_paipaiMode;

	private MaopaoCheckBoxPreference cb_autoApprovePreference;

	/**
	 * Built on first use by showProgressDialog and reused on later update checks.
	 */
	private ProgressDialog mProgressDialog;

	private MaopaoApplication mApp;

	private SharedPreferences mPrefs;

	/**
	 * Finishes this screen on any broadcast it receives. The intent's action and extras are never
	 * looked at.
	 */
	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView. The tasks below call
		// setProgressBarIndeterminateVisibility, which needs this window feature to show the
		// title-bar spinner.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preference_activity);

		mApp = ((MaopaoApplication) getApplication());

		// Must run before the findPreference calls below, because they look up keys in the
		// hierarchy this builds.
		addPreferencesFromResource(R.xml.preferences);

		screen = getPreferenceScreen();
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		cb_autoApprovePreference = ((MaopaoCheckBoxPreference) findPreference("auto_approve"));
		cb_showSmallImg = ((MaopaoCheckBoxPreference) findPreference("show_small_img"));

		// Runs only on the first launch. It sets show_small_img to true and records
		// paipaiOnSetted, so a later choice the user makes is never overwritten here.
		boolean setted = mPrefs.getBoolean("paipaiOnSetted", false);
		if (setted == false) {
			Editor editor = mPrefs.edit();
			editor.putBoolean("paipaiOnSetted", true);
			editor.putBoolean("show_small_img", true);
			editor.commit();
		}

		cb_paipaiMode = ((MaopaoCheckBoxPreference) findPreference("paipai_mode_on"));

		// Only auto_approve gets a change listener. Because the listener returns false, the tap
		// itself never changes the checkbox.
		cb_autoApprovePreference.setOnPreferenceChangeListener(autoApproveChangeListener);
		logoutPreference = findPreference("logout");

		// After a rotation the old StateHolder comes back. mActivity is pointed at this new
		// instance so that tasks started from now on are bound to it.
		Object retained = getLastNonConfigurationInstance();
		if (retained != null && retained instanceof StateHolder) {
			mStateHolder = ((StateHolder) retained);
			mStateHolder.mActivity = this;
		} else {
			mStateHolder = new StateHolder();
		}

		MaopaoTextPreference maoPaoVersion = (MaopaoTextPreference) findPreference("maopao_version");
		// The summary is the localized label string with the application's version number
		// appended.
		maoPaoVersion.setText(getResources().getString(R.string.preference_activity_maopao_version)
				+ ((MaopaoApplication) getApplication()).getVersion_num()

		);

		// Removes the dividers between rows in the preference list.
		getListView().setDivider(null);

	}

	@Override
	public void onDestroy() {
		// With cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so no dialog or
		// toast is attempted on a destroyed activity.
		if (updateRequestTask != null) {
			updateRequestTask.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Every resume starts a fresh profile fetch, including a return from a screen opened here.
		// Unlike the StateHolder tasks, these fetches are not tracked and may overlap.
		new UpdateUserTask().execute();
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return mStateHolder;
	}

	/**
	 * Looks up the tapped preference's key and branches on it. It returns true for every key,
	 * including ones not listed, so the click always counts as handled.
	 */
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {

		String key = preference.getKey();
		if ("logout".equals(key)) {
			showDialog(DIALOG_LOGOUT_CONFIRM);
		} else if ("friend_add".equals(key)) {
			startActivity(new Intent(this, AddFriendsActivity.class));
		} else if ("modify_user".equals(key)) {

			Intent i = new Intent(PreferenceActivity.this, ModifyUserActivity.class);
			startActivity(i);
		} else if ("friend_requests".equals(key)) {
			startActivity(new Intent(this, FriendRequestsActivity.class));
		} else if ("gosina_user".equals(key)) {
			// The user id is appended to the URL as it is, with no encoding.
			String uid = mApp.getUserId_2();
			// sina_web_url is a path on the API host, as TellOauthActivity opens it.
			String url = "http://" + Maopao.MAOPAO_API_DOMAIN + "/" + getString(R.string.sina_web_url) + uid;
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} else if ("tell_others".equals(key)) {
			String uid = mApp.getUserId_2();
			Intent i = new Intent(this, TellOthersActivity.class);
			// The extra is stored under the key "useId", so the receiving screen must read that
			// exact key.
			i.putExtra("useId", uid);
			startActivity(i);

		} else if ("pings_on".equals(key)) {
			startActivity(new Intent(this, PingsSettingsActivity.class));
		} else if ("pings_message".equals(key)) {
			Intent intent = new Intent(PreferenceActivity.this, SynchroMessageTabActivity.class);
			startActivity(intent);
		} else if ("profile_settings".equals(key)) {
			showDialog(DIALOG_PROFILE_SETTINGS);
		} else if ("feedback_email".equals(key)) {
			UiUtil.startEmailIntent(
					this,
					getResources()
							.getString(R.string.preferences_feedback_email_summary));
		} else if ("feedback_phone".equals(key)) {
			UiUtil.startDialer(
					this,
					getResources()
							.getString(R.string.preferences_feedback_phone_summary));
		} else if ("manual_download".equals(key)) {
			// Any earlier check still running is cancelled first, so only the newest request can
			// show a result dialog.
			if (updateRequestTask != null && !updateRequestTask.isCancelled()) {
				updateRequestTask.cancel(true);
			}
			updateRequestTask = new UpdateRequestTask();
			// The software id from the application becomes params[0] in doInBackground.
			updateRequestTask.execute(((MaopaoApplication) getApplication())
					.getSoft_Pid());
		} else if ("show_small_img".equals(key)) {
			// Flips the checked state of the tapped checkbox. The same pattern is used for
			// paipai_mode_on and deletefriendable.
			cb_showSmallImg.setChecked(!cb_showSmallImg.isChecked());
		} else if ("paipai_mode_on".equals(key)) {
			cb_paipaiMode.setChecked(!cb_paipaiMode.isChecked());
		} else if ("deletefriendable".equals(key)) {
			MaopaoCheckBoxPreference cb = (MaopaoCheckBoxPreference) preference;
			cb.setChecked(!cb.isChecked());
		}
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The framework calls this only the first time each id is shown. The profile dialog
		// therefore keeps the id, name and email it read on its first opening.
		switch (id) {
		case DIALOG_AUTO_APPROVE: {
			AlertDialog dlgautoApprove = new AlertDialog.Builder(this)
					.setMessage(
							getResources().getString(
									R.string.preference_activity_autoapprove_friendrequest_message))
					.setNegativeButton("取消", null)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							// Only enabling auto-approve needs this confirmation. Disabling starts
							// the task straight from autoApproveChangeListener.
							mStateHolder.startAutoApproveFriendRequestTask(true);
						}
					}).create();
			return dlgautoApprove;
		}
		case DIALOG_PROFILE_SETTINGS: {

			String userId = ((MaopaoApplication) getApplication()).getUserId_2();
			String userName = ((MaopaoApplication) getApplication()).getUserName();
			String userEmail = ((MaopaoApplication) getApplication()).getUserEmail();
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

			View layout = inflater.inflate(R.layout.settings_user_info,
					(ViewGroup) findViewById(R.id.settings_user_info_layout_root));
			TextView tvUserId = (TextView) layout.findViewById(R.id.settings_user_info_label_user_id);
			TextView tvUserName = (TextView) layout.findViewById(R.id.settings_user_info_label_user_name);
			TextView tvUserEmail = (TextView) layout.findViewById(R.id.settings_user_info_label_user_email);

			tvUserId.setText(userId);
			tvUserName.setText(userName);
			tvUserEmail.setText(userEmail);
			AlertDialog dlgautoApprove = new AlertDialog.Builder(this).setTitle(
					getResources().getString(R.string.preference_activity_profile_settings_dlg_title))
					.setView(layout).create();
			return dlgautoApprove;
		}

		case DIALOG_LOGOUT_CONFIRM: {

			AlertDialog dialogLogoutConfirm = new AlertDialog.Builder(this)
					.setMessage(
							getResources().getString(
									R.string.preference_activity_logout_confirm_message))
					.setNegativeButton("取消", null)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							// Logout runs in this order: clear the stored login, shut down the
							// friend database helper, clear the synchronous friend cache, cancel
							// the ping alarm, cancel the notifications posted under ids 1 and 2,
							// broadcast LOGGED_OUT, and only then open RegisterActivity and
							// finish.
							Preferences.logoutUser(mApp.getMaopao(), mPrefs);
							FriendDBHelper.getInstance(mApp).shutDown();
							FriendsDBSynchronous.getInstance(mApp);
							FriendsDBSynchronous.clear();
							Intent intent = new Intent(PreferenceActivity.this,
									RegisterActivity.class);
							intent.setAction(Intent.ACTION_MAIN);
							// NO_HISTORY keeps the register screen off the back stack once the
							// user leaves it. EXCLUDE_FROM_RECENTS hides the task from the
							// recent-apps list.
							intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
									| Intent.FLAG_ACTIVITY_CLEAR_TOP
									| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

							// 关闭定时ping on
							MaoPaoAlarm mAlarm = new MaoPaoAlarm(PreferenceActivity.this,
									PingsOnAlarmReceiver.class);

							mAlarm.cancelAlarm();

							NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
							notificationManager.cancel(1);
							notificationManager.cancel(2);

							// Lets other open screens that listen for this action close themselves
							// after logout.
							sendBroadcast(new Intent("com.peltemex.mgt.internal.action.LOGGED_OUT"));
							startActivity(intent);
							finish();
						}
					}).create();
			return dialogLogoutConfirm;
		}
		default:
			break;
		}

		return null;
	}

	// ////////////////////////////////////////////////////
	// ====================================================
	// Privates

	private OnPreferenceChangeListener nearbyRecommendSettingsChangeListener = new OnPreferenceChangeListener() {
		// Asks for the opposite of the application's current share-location flag instead of using
		// newValue. Returning false leaves the checkbox as it is until the task reports success.
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			mStateHolder.startNearbyRecommendSettingTask(!mApp.getIsShareLocation());
			return false;
		}
	};

	private OnPreferenceChangeListener autoApproveChangeListener = new OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference preference, Object newValue) {

			// Reads the stored value, not newValue. For example, stored false shows the
			// confirmation dialog, and its positive button starts the task with true. Stored true
			// disables at once with false. In both cases the checkbox changes only when the task
			// succeeds.
			if (!mPrefs.getBoolean("auto_approve", false)) {
				showDialog(DIALOG_AUTO_APPROVE);
			} else {
				mStateHolder.startAutoApproveFriendRequestTask(false);
			}
			return false;
		}
	};

	/**
	 * The dialog can be cancelled by the user, but that only hides it. The update task keeps
	 * running, and its onPostExecute still acts on the result.
	 */
	private ProgressDialog showProgressDialog() {
		if (mProgressDialog == null) {
			ProgressDialog dialog = new ProgressDialog(PreferenceActivity.this);
			dialog.setMessage(getString(R.string.login_dialog_message));
			dialog.setIndeterminate(true);
			dialog.setCancelable(true);
			mProgressDialog = dialog;
		}

		mProgressDialog.show();

		return mProgressDialog;
	}

	private void dismissProgressDialog() {

		// dismiss throws IllegalArgumentException when the dialog's window is no longer attached,
		// for example after the activity was recreated. That exception is swallowed here.
		try {
			mProgressDialog.dismiss();
		} catch (IllegalArgumentException e) {
		}
	}

	// ////////////////////////////////////////////////////
	// ====================================================
	// Classes (private)

	private class StateHolder {

		/**
		 * Each start method does nothing while its flag is set. The task's onPostExecute clears
		 * the flag, and because doInBackground catches every exception, onPostExecute still runs
		 * after a failed call.
		 */
		private boolean mIsRunningAutoTask = false;
		private boolean mIsRunningPingsTask = false;
		boolean mIsRunningNearbyRecommendSettingTask = false;
		private AutoApproveFriendRequestTask mAutoApproveFriendRequestTask;
		private PingsTask mPingsTask;
		private NearbyRecommendSettingTask mNearbyRecommendSettingTask;
		/**
		 * Starts out as the activity that created this holder. onCreate repoints it after a
		 * configuration change.
		 */
		private PreferenceActivity mActivity = PreferenceActivity.this;

		public void startAutoApproveFriendRequestTask(boolean auto) {
			if (!mIsRunningAutoTask) {
				mIsRunningAutoTask = true;
				// Creating the task as mActivity.new makes it an inner instance of the current
				// activity, so its callbacks use that activity's fields and context.
				mAutoApproveFriendRequestTask = mActivity.new AutoApproveFriendRequestTask(auto);
				mAutoApproveFriendRequestTask.execute();
			}
		}

		public void startSetPingsTask(String pings) {
			if (!mIsRunningPingsTask) {
				mIsRunningPingsTask = true;
				mPingsTask = mActivity.new PingsTask(pings);
				mPingsTask.execute();
			}
		}

		public void startNearbyRecommendSettingTask(boolean settings) {
			if (!mIsRunningNearbyRecommendSettingTask) {
				mIsRunningNearbyRecommendSettingTask = true;
				mNearbyRecommendSettingTask = mActivity.new NearbyRecommendSettingTask(settings);
				mNearbyRecommendSettingTask.execute();
			}
		}

		public void setIsRunningPingsTask(boolean isRunningPingsTask) {
			mIsRunningPingsTask = isRunningPingsTask;
		}

		public boolean getIsRunningPingsTask() {
			return mIsRunningPingsTask;
		}

		public void setIsRunningAutoTask(boolean isRunningAutoTask) {
			mIsRunningAutoTask = isRunningAutoTask;
		}

		public boolean getIsRunningAutoTask() {
			return mIsRunningAutoTask;
		}

		public boolean getIsRunningNearbyRecommendSettingTask() {
			return mIsRunningNearbyRecommendSettingTask;
		}

		public void setIsRunningNearbyRecommendSettingTask(boolean isRunning) {
			mIsRunningNearbyRecommendSettingTask = isRunning;
		}

	}

	/**
	 * Sends the nearby-recommendation switch to the server. On success it saves the choice locally
	 * both as a string and as a boolean.
	 */
	private class NearbyRecommendSettingTask extends
			AsyncTask<Void, Void, ResponseData> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		private Exception mReason;
		private boolean mSettings;

		public NearbyRecommendSettingTask(boolean settings) {
			mSettings = settings;
		}

		@Override
		protected ResponseData doInBackground(Void... params) {
			ResponseData responeData = null;

			try {
				Maopao maopao = ((MaopaoApplication) getApplication())
						.getMaopao();
				// A true setting is sent as "on" and false as "off". The same strings are stored
				// in share_location_string.
				responeData = maopao.nearbyFriendCommend(mSettings ? "on" : "off");
			} catch (Exception ex) {
				mReason = ex;
			}

			return responeData;
		}

		@Override
		protected void onPostExecute(ResponseData result) {
			super.onPostExecute(result);
			mStateHolder.setIsRunningNearbyRecommendSettingTask(false);

			// A null result means either the call threw, with the exception in mReason, or the
			// client returned nothing, in which case mReason is null.
			if (result == null) {
				NotificationsUtil.ToastReasonForFailure(PreferenceActivity.this, mReason);
			} else {
				// When status() is false, the server's message is toasted and the preferences are
				// left unchanged.
				if (result.status()) {
					Toast.makeText(PreferenceActivity.this, "设置成功！", Toast.LENGTH_SHORT)
							.show();
					Editor editor = mPrefs.edit();
					editor.putString("share_location_string",
							mSettings ? "on"
									: "off");
					editor.putBoolean("share_location", mSettings);
					editor.commit();
					cb_shareLocationPreference.setChecked(mSettings);
				} else {
					Toast.makeText(PreferenceActivity.this,
							result.getMessage(), Toast.LENGTH_SHORT)
							.show();
				}
			}

		}
	}

	private class AutoApproveFriendRequestTask extends
			AsyncTask<Void, Void, ResponseData> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// start already set this flag. Setting it again here also covers a task executed
			// without going through StateHolder.
			mStateHolder.setIsRunningAutoTask(true);
			setProgressBarIndeterminateVisibility(true);
		}

		private Exception mReason;
		private boolean mAuto;

		public AutoApproveFriendRequestTask(boolean auto) {
			mAuto = auto;
		}

		@Override
		protected ResponseData doInBackground(Void... params) {
			ResponseData responeData = null;
			try {
				Maopao mogutuan = mApp.getMaopao();
				responeData = mogutuan.autoApproveFriendRequest(mAuto);
			} catch (Exception ex) {
				mReason = ex;
			}

			return responeData;
		}

		@Override
		protected void onPostExecute(ResponseData result) {
			super.onPostExecute(result);
			mStateHolder.setIsRunningAutoTask(false);
			setProgressBarIndeterminateVisibility(false);

			if (result == null) {
				NotificationsUtil.ToastReasonForFailure(PreferenceActivity.this, mReason);
			} else {
				if (result.status()) {
					// The checkbox is changed only after the server confirms the new setting, so
					// the screen never shows a value the server refused.
					cb_autoApprovePreference.setChecked(mAuto);
					Toast.makeText(PreferenceActivity.this, "设置成功！", Toast.LENGTH_SHORT)
							.show();
				} else {
					Toast.makeText(PreferenceActivity.this,
							result.getMessage(), Toast.LENGTH_SHORT)
							.show();
				}
			}

		}
	}

	/**
	 * Sends the chosen ping setting to the server. The value it stores locally is the one the
	 * server returns.
	 */
	private class PingsTask extends AsyncTask<Void, Void, Settings> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setProgressBarIndeterminateVisibility(true);
		}

		private Exception mReason;
		private String mPings;

		public PingsTask(String pings) {
			mPings = pings;
		}

		@Override
		protected Settings doInBackground(Void... params) {
			Settings settings = null;
			try {
				Maopao maopao = mApp.getMaopao();
				settings = maopao.setPings(mPings);
			} catch (Exception ex) {
				mReason = ex;
			}

			return settings;
		}

		@Override
		protected void onPostExecute(Settings result) {
			super.onPostExecute(result);
			mStateHolder.setIsRunningPingsTask(false);
			setProgressBarIndeterminateVisibility(false);

			if (result == null) {
				NotificationsUtil.ToastReasonForFailure(PreferenceActivity.this, mReason);
			} else {
				Editor editor = mPrefs.edit();

				// Stores result.getPings(), the server's answer, rather than mPings, so push_chose
				// matches what the server accepted.
				editor.putString("push_chose", result.getPings());

				// TODO: should we check return value here?
				editor.commit();

				Toast.makeText(PreferenceActivity.this, "设置成功！", Toast.LENGTH_SHORT).show();
			}

		}

	}

	/**
	 * Fetches the current user from the server, passing the last known location converted with
	 * LocationUtils. On success it writes the user into the default preferences through
	 * Preferences.storeUser.
	 */
	private class UpdateUserTask extends AsyncTask<Void, Void, User> {

		private static final boolean DEBUG = false;

		private static final String TAG = "UpdateUserTask";

		private Exception mReason;

		@Override
		protected User doInBackground(Void... params) {

			User user = null;

			try {
				Location location = mApp.getLastKnownLocation();

				Maopao mogutuan = ((MaopaoApplication) getApplication())
						.getMaopao();
				user = mogutuan.user(null, false, false, LocationUtils.createMaopaoLocation(location));

			} catch (Exception ex) {
				mReason = ex;
			}

			return user;
		}

		@Override
		protected void onPostExecute(User user) {
			// A failed fetch shows a failure toast. Because this task runs on every onResume, the
			// toast can appear each time the screen returns.
			if (user == null) {
				NotificationsUtil.ToastReasonForFailure(PreferenceActivity.this, mReason);
			} else {
				Editor editor = mPrefs.edit();
				Preferences.storeUser(editor, user);

				// TODO: should we check return value here?

				if (!editor.commit()) {

				}
			}
		}
	}

	/**
	 * Checks the server for a newer build. It compares the server's version name with the
	 * installed one and offers the download choices in a non-cancelable dialog.
	 */
	private class UpdateRequestTask extends AsyncTask<String, Void, Download> {

		private Exception mReason;

		@Override
		protected void onPreExecute() {

			showProgressDialog();
		}

		@Override
		protected Download doInBackground(String... params) {
			Download responeData = null;
			MaopaoApplication maopaoed = (MaopaoApplication) getApplication();
			Maopao maopao = maopaoed.getMaopao();
			try {
				// params[0] is the software id passed to execute in onPreferenceTreeClick.
				responeData = maopao.UpdateSoftware(params[0]);
			} catch (Exception ex) {
				mReason = ex;
			}
			return responeData;
		}

		@Override
		protected void onPostExecute(Download result) {
			dismissProgressDialog();
			if (result == null) {
				NotificationsUtil.ToastReasonForFailure(PreferenceActivity.this, mReason);
			} else {

				// Version names are compared part by part, numerically where possible. If getVer()
				// returns "", any numeric server version counts as newer.
				if (MainActivity.compareVersion(result.getVer(), getVer()) > 0) {

					final String UpdateUrl = result.getUrl();
					String UpdateDesc = result.getDesc();
					String myDesc = "";
					// Each ';'-separated part becomes one line, and the trailing newline is then
					// cut off. For example, "Fix A;Fix B" becomes "Fix A\nFix B\n" and then "Fix
					// A\nFix B".
					String[] myStr = UpdateDesc.split(";");
					for (String tempStr : myStr) {
						myDesc += tempStr + "\n";
					}
					myDesc = myDesc.substring(0, myDesc.length() - 1);

					// A market value of exactly "1" gives three buttons: search the store,
					// download from the server, or cancel. Any other value leaves out the store
					// button.
					if (result.getMarket().equals("1")) {
						AlertDialog.Builder builder = new AlertDialog.Builder(PreferenceActivity.this);

						builder.setTitle(R.string.update_title)
								.setIcon(android.R.drawable.ic_dialog_info).setMessage(myDesc)
								.setPositiveButton(getString(R.string.update_market),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												Uri uri = Uri
														.parse("market://search?q=pname:com.peltemex.mgt.internal");
												Intent it = new Intent(Intent.ACTION_VIEW, uri);
												PreferenceActivity.this.startActivity(it);
												// Ends the whole process right after the store
												// search is launched.
												System.exit(0);
											}
										})
								.setNeutralButton(getString(R.string.update_server),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												Intent intent = new Intent(
														PreferenceActivity.this,
														UpdateActivity.class);
												// UpdateActivity reads the download URL back under
												// this exact extra key.
												intent.putExtra(
														"com.peltemex.mgt.internal.UpdateActivity.EXTRA_UPDATE_URL",
														UpdateUrl);
												PreferenceActivity.this.startActivity(intent);
											}
										})
								.setNegativeButton(
										getString(R.string.friendsactivity_alert_btn_cancel),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
											}
										}).setCancelable(false).show();
					} else {

						AlertDialog.Builder builder = new AlertDialog.Builder(PreferenceActivity.this);

						builder.setTitle(R.string.update_title)
								.setIcon(android.R.drawable.ic_dialog_info)
								.setMessage(myDesc)
								.setPositiveButton(getString(R.string.update_server_nomarket),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												Intent intent = new Intent(
														PreferenceActivity.this,
														UpdateActivity.class);
												intent.putExtra(
														"com.peltemex.mgt.internal.UpdateActivity.EXTRA_UPDATE_URL",
														UpdateUrl);
												PreferenceActivity.this.startActivity(intent);
											}
										})
								.setNegativeButton(
										getString(R.string.friendsactivity_alert_btn_cancel),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
											}
										}).setCancelable(false).show();
					}
				} else {
					// Reached when the server version is equal to or older than the installed one.
					Toast.makeText(PreferenceActivity.this,
							getString(R.string.manual_update_result), Toast.LENGTH_SHORT).show();
					return;
				}

			}
		}

	}

	/**
	 * Returns the installed versionName of the package with this fixed name. If the package
	 * manager cannot find that name, it returns "".
	 */
	private String getVer() {
		String version = "";

		PackageManager packageManager = getPackageManager();
		try {
			PackageInfo packInfo = packageManager.getPackageInfo("com.peltemex.mgt.internal", 0);

			version = packInfo.versionName;

		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

		return version;
	}
}
