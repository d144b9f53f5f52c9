/*
 * Wraps the app's default SharedPreferences behind static helpers keyed by the constants below, so
 * callers never spell a key. The store and modify helpers only queue values on the Editor they are
 * given, which lets loginUser commit the login and the user together. The changelog and
 * message-count helpers commit on their own. Getters return "" for a missing string, null for the
 * update time and changelog version, and false for a missing flag.
 */
package com.peltemex.mgt.internal.preferences;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import com.peltemex.mgt.Maopao;
import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.error.MaopaoException;
import com.peltemex.mgt.internal.types.City;
import com.peltemex.mgt.internal.types.User;

import java.io.IOException;

/**
 * The login, the signed-in user and the notification counts, kept in the default SharedPreferences.
 * MaopaoApplication.loadMaopao reads the login from "phone" and "password".
 */
public class Preferences {

	// Login
	private static final String PREFERENCE_LOGIN = "phone";
	private static final String PREFERENCE_PASSWORD = "password";

	// The signed-in user
	private static final String PREFERENCE_ID = "user_id";
	private static final String PREFERENCE_NAME = "user_name";
	private static final String PREFERENCE_PHOTO = "user_photo_url";
	private static final String PREFERENCE_EMAIL = "user_email";
	private static final String PREFERENCE_PHONE = "user_phone";
	private static final String PREFERENCE_GENDER = "user_gender";
	private static final String PREFERENCE_ACCOUNT = "account";
	private static final String PREFERENCE_SINA_NAME = "sina_name";
	private static final String PREFERENCE_MODIFY_ACCOUNT = "modifyAccount";
	private static final String PREFERENCE_CITY_ID = "city_id";
	private static final String PREFERENCE_CITY_NAME = "city_name";

	// Settings
	private static final String PREFERENCE_STARTUP_TAB = "startup_tab";
	private static final String PREFERENCE_PUSH_CHOSE = "push_chose";
	private static final String PREFERENCE_INITIATED_FIND_FRIENDS = "initiated_find_friends";
	private static final String PREFERENCE_JOIN_FIND_FRIENDS = "join_find_friends";
	private static final String PREFERENCE_SHARE_LOCATION = "share_location";
	private static final String PREFERENCE_NATIVE_IMAGE_VIEWER = "native_image_viewer";
	private static final String PREFERENCE_AUTO_DOWNLOAD = "auto_download";
	private static final String PREFERENCE_LAST_SEEN_CHANGELOG_VERSION = "lastversion";
	private static final String PREFERENCE_UPDATE_TIME = "update_time";

	// Message counts
	private static final String[] MESSAGE_CACHE = { "notification_checkins_count",
			"notification_friendrequest_count", "notification_comments_count", "notification_digs_count",
			"notification_privatemessage_count", "notification_badge_count", "notification_mayor_count" };
	/**
	 * Zeroed together by clearSynchroMessageCache; no method here stores any other value under
	 * these keys.
	 */
	private static final String[] SYNCHRO_MESSAGE_CACHE = { "notification_synchromessage_count",
			"message_temp_count_system", "message_temp_count_comment", "message_temp_count_private" };

	/**
	 * Puts the first entry of each resource array under the startup tab and push choice keys, but
	 * only when that key is absent, so a saved choice is never overwritten. Each array therefore
	 * needs at least one entry. The commit runs even when nothing was added.
	 */
	public static void setupDefaults(SharedPreferences preferences, Resources resources) {
		Editor editor = preferences.edit();
		if (!preferences.contains(PREFERENCE_STARTUP_TAB)) {
			editor.putString(PREFERENCE_STARTUP_TAB, resources.getStringArray(R.array.startup_tabs_values)[0]);
		}
		if (!preferences.contains(PREFERENCE_PUSH_CHOSE)) {
			editor.putString(PREFERENCE_PUSH_CHOSE, resources.getStringArray(R.array.push_chose_values)[0]);
		}
		editor.commit();
	}

	/**
	 * Sets the credentials on maopao first, because the user lookup that follows is made with
	 * them. If that lookup throws, the exception leaves before anything is put on the editor. On
	 * success, the login, password and returned user are queued and committed together with any
	 * edits already pending on the editor, and the result of that commit is returned.
	 */
	public static boolean loginUser(Maopao maopao, String login, String password, Maopao.Location location,
			Editor editor) throws MaopaoException, IOException {
		maopao.setCredentials(login, password);
		User user = maopao.user(null, false, false, location);
		storeLoginAndPassword(editor, login, password);
		storeUser(editor, user);
		return editor.commit();
	}

	/**
	 * Clears the credentials on maopao and removes all thirteen login and user keys in one commit.
	 * Settings, update time, changelog version and message counts are left in place.
	 */
	public static void logoutUser(Maopao maopao, SharedPreferences preferences) {
		maopao.setCredentials(null, null);
		preferences.edit().remove(PREFERENCE_LOGIN).remove(PREFERENCE_PASSWORD).remove(PREFERENCE_ID)
				.remove(PREFERENCE_NAME).remove(PREFERENCE_PHOTO).remove(PREFERENCE_EMAIL).remove(PREFERENCE_PHONE)
				.remove(PREFERENCE_GENDER).remove(PREFERENCE_ACCOUNT).remove(PREFERENCE_SINA_NAME)
				.remove(PREFERENCE_MODIFY_ACCOUNT).remove(PREFERENCE_CITY_ID).remove(PREFERENCE_CITY_NAME).commit();
	}

	/**
	 * Only queues the two values; nothing is saved until the caller commits the editor.
	 */
	public static void storeLoginAndPassword(Editor editor, String login, String password) {
		editor.putString(PREFERENCE_LOGIN, login);
		editor.putString(PREFERENCE_PASSWORD, password);
	}

	/**
	 * user must not be null. All values are queued without a commit. For the modify flag, "1"
	 * stores true, while "0" or a null flag stores false.
	 */
	public static void storeUser(Editor editor, User user) {
		editor.putString(PREFERENCE_ID, user.getId());
		editor.putString(PREFERENCE_NAME, user.getUserName());
		editor.putString(PREFERENCE_PHOTO, user.getPhoto());
		editor.putString(PREFERENCE_EMAIL, user.getEmail());
		editor.putString(PREFERENCE_PHONE, user.getPhone());
		editor.putString(PREFERENCE_GENDER, user.getGender());
		editor.putString(PREFERENCE_ACCOUNT, user.getmAccount());
		editor.putString(PREFERENCE_SINA_NAME, user.getSinausername());
		// "1": the account name was given by the device-id sign-up and may still be changed once.
		editor.putBoolean(PREFERENCE_MODIFY_ACCOUNT, "1".equals(user.getModifyflag()));
	}

	/**
	 * A null city leaves any stored city id and name as they are.
	 */
	public static void storeCity(Editor editor, City city) {
		if (city != null) {
			editor.putString(PREFERENCE_CITY_ID, city.getId());
			editor.putString(PREFERENCE_CITY_NAME, city.getName());
		}
	}

	/**
	 * Does not commit; the caller must commit the editor to save the queued values.
	 */
	public static void modifyUser(Editor editor, String gender, String name, String phone, String email) {
		// null means unchanged
		if (gender != null)
			editor.putString(PREFERENCE_GENDER, gender);
		if (name != null)
			editor.putString(PREFERENCE_NAME, name);
		if (phone != null)
			editor.putString(PREFERENCE_PHONE, phone);
		if (email != null)
			editor.putString(PREFERENCE_EMAIL, email);
	}

	/**
	 * Unlike modifyUser, a null name is passed straight to the editor rather than skipped.
	 */
	public static void modifyUserName(Editor editor, String name) {
		editor.putString(PREFERENCE_NAME, name);
	}

	/**
	 * Queued without a commit; the string is stored exactly as given and read back by
	 * getUpdateTime.
	 */
	public static void setUpdateTime(Editor editor, String time) {
		editor.putString(PREFERENCE_UPDATE_TIME, time);
	}

	public static void setAutoDownload(Editor editor, boolean autoDownload) {
		editor.putBoolean(PREFERENCE_AUTO_DOWNLOAD, autoDownload);
	}

	// The callers below hand in a fresh editor and do not commit.

	public static void storeLastSeenChangelogVersion(Editor editor, String version) {
		// Commits right away, unlike the store helpers above.
		editor.putString(PREFERENCE_LAST_SEEN_CHANGELOG_VERSION, version).commit();
	}

	public static void clearMessageCache(Editor editor) {
		// Each of the seven notification counts is set to 0 rather than removed, then all are
		// committed at once.
		for (String key : MESSAGE_CACHE)
			editor.putInt(key, 0);
		editor.commit();
	}

	public static void clearSynchroMessageCache(Editor editor) {
		for (String key : SYNCHRO_MESSAGE_CACHE)
			editor.putInt(key, 0);
		editor.commit();
	}

	public static void storeMessageCache(Editor editor, int checkins, int friendrequests, int comments, int digs,
			int privatemessages, int badges, int mayors) {
		// The counts must stay in the same order as MESSAGE_CACHE, because index i is written
		// under MESSAGE_CACHE[i]. For example, mayors sits at index 6 and goes to
		// "notification_mayor_count".
		int[] counts = { checkins, friendrequests, comments, digs, privatemessages, badges, mayors };
		for (int i = 0; i < counts.length; i++)
			editor.putInt(MESSAGE_CACHE[i], counts[i]);
		editor.commit();
	}

	public static String getUserId(SharedPreferences prefs) {
		// An absent id reads as the empty string, not null.
		return prefs.getString(PREFERENCE_ID, "");
	}

	public static String getPassWord(SharedPreferences prefs) {
		return prefs.getString(PREFERENCE_PASSWORD, "");
	}

	/**
	 * The login is stored under "phone", the key of PREFERENCE_LOGIN, not under "user_phone",
	 * which is the key getUserPhone reads.
	 */
	public static String getUserLoginName(SharedPreferences prefs) {
		return prefs.getString(PREFERENCE_LOGIN, "");
	}

	public static String getUserPhotoUrl(SharedPreferences prefs) {
		return prefs.getString(PREFERENCE_PHOTO, "");
	}

	public static String getUserName(SharedPreferences prefs) {
		return prefs.getString(PREFERENCE_NAME, "");
	}

	public static String getUserEmail(SharedPreferences prefs) {
		return prefs.getString(PREFERENCE_EMAIL, "");
	}

	public static String getUserPhone(SharedPreferences prefs) {
		return prefs.getString(PREFERENCE_PHONE, "");
	}

	public static String getAccount(SharedPreferences prefs) {
		return prefs.getString(PREFERENCE_ACCOUNT, "");
	}

	public static String getSinaName(SharedPreferences prefs) {
		return prefs.getString(PREFERENCE_SINA_NAME, "");
	}

	public static String getUserGender(SharedPreferences prefs) {
		return prefs.getString(PREFERENCE_GENDER, "");
	}

	public static String getLastSeenChangelogVersion(SharedPreferences prefs) {
		// null until storeLastSeenChangelogVersion has run once.
		return prefs.getString(PREFERENCE_LAST_SEEN_CHANGELOG_VERSION, null);
	}

	/** null until the user has put off an update once. */
	public static String getUpdateTime(SharedPreferences prefs) {
		return prefs.getString(PREFERENCE_UPDATE_TIME, null);
	}

	public static boolean getIsInitiatedFindFriends(SharedPreferences prefs) {
		// Each of these flags reads false when its key was never written.
		return prefs.getBoolean(PREFERENCE_INITIATED_FIND_FRIENDS, false);
	}

	public static boolean getIsJoinFindFriends(SharedPreferences prefs) {
		return prefs.getBoolean(PREFERENCE_JOIN_FIND_FRIENDS, false);
	}

	public static boolean getIsShareLocation(SharedPreferences prefs) {
		return prefs.getBoolean(PREFERENCE_SHARE_LOCATION, false);
	}

	public static boolean getUseNativeImageViewerForFullScreenImages(SharedPreferences prefs) {
		return prefs.getBoolean(PREFERENCE_NATIVE_IMAGE_VIEWER, false);
	}

	/**
	 * Written by storeUser from the user's modify flag and removed by logoutUser, so it reads
	 * false after sign-out.
	 */
	public static boolean isModifyAccount(SharedPreferences prefs) {
		return prefs.getBoolean(PREFERENCE_MODIFY_ACCOUNT, false);
	}
}
