/*
 * Brings the local friend table in line with the server through FriendDBHelper, with a static flag
 * so that updateFriendDB runs at most one sync at a time. When rows exist and a since-id is
 * stored, it fetches only the later changes and applies each one as a delete, an update or an
 * insert. When the table is empty, it requests the full list with a parser that is handed the
 * helper, and stores the returned since-id. The instance is created lazily and cleared by clear().
 */
package com.peltemex.mgt.internal.providers;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.peltemex.mgt.Maopao;
import com.peltemex.mgt.internal.activity.MaopaoApplication;
import com.peltemex.mgt.internal.parsers.NewFriendsParser;
import com.peltemex.mgt.internal.types.Friends;
import com.peltemex.mgt.internal.types.User;
import com.peltemex.mgt.util.UserUtils;

/**
 * 好友数据同步对象
 * 
 * 
 */
public class FriendsDBSynchronous {

	private Maopao maopao;
	private FriendDBHelper db;
	private static final boolean DEBUG = false;
	private static final String TAG = "FriendsDBSynchronous";
	private static FriendsDBSynchronous mFriendsDBSynchronous = null;
	/**
	 * Read and written only inside the synchronized static lock and unLock.
	 */
	private static boolean isRunning = false;
	private MaopaoApplication mpApp;

	private FriendsDBSynchronous(Context context) {
		db = FriendDBHelper.getInstance(context);
		mpApp = (MaopaoApplication) context.getApplicationContext();
		maopao = mpApp.getMaopao();
	}

	public static FriendsDBSynchronous getInstance(Context context) {
		if (mFriendsDBSynchronous == null) {
			mFriendsDBSynchronous = new FriendsDBSynchronous(context);
		}
		return mFriendsDBSynchronous;
	}

	/**
	 * 更新数据库
	 * 
	 * @return
	 * @throws Exception
	 */
	public boolean updateFriendDB() throws Exception {
		boolean result = false;
		// If another sync holds the flag, the call returns false at once instead of waiting.
		if (lock()) {
			try {
				result = update();
			} finally {
				unLock();
			}
		}
		return result;
	}

	/**
	 * 保存数据库
	 * 
	 * @return
	 * @throws Exception
	 */
	public boolean update() throws Exception {
		boolean result = false;
		Friends friendInfo = null;
		Uri uri = FriendsTable.Friend.CONTENT_URI;
		int friendcount = db.getFriendsCount();
		// When rows exist but no since-id is stored, no fetch happens and result stays false.
		if (friendcount > 0) {
			String sinceid = db.getSinceId();

			/**
			 * 通过sinceid获取增量关注用户
			 */
			if (!TextUtils.isEmpty(sinceid)) {
				friendInfo = maopao.friendsnewinfo(null, sinceid, null);
				if (friendInfo == null || friendInfo.getUsers().size() <= 0) {
					return true;
				}
				for (User u : friendInfo.getUsers()) {
					String type = u.getFriendstatus();
					// Long.parseLong throws on a non-numeric id. That ends the loop early and
					// skips storing the since-id, so the next run fetches the same changes again.
					Uri tempuri = ContentUris.withAppendedId(
							FriendsTable.Friend.CONTENT_URI, Long.parseLong(u
									.getId()));
					// A "delete" status removes the row by userid. Other users are written only if
					// they are friends, and non-friends already stored are left in place.
					if ("delete".equals(type)) {
						db.delete(tempuri, null, null);
					} else {
						if (UserUtils.isFriend(u)) {
							Cursor cr = db.query(tempuri,
									FriendsTable.Friend.PART_PROJECTION, null,
									null, null);

							// An existing row is updated and a missing one inserted, because
							// userid is UNIQUE and a second insert would fail.
							if (cr != null && cr.moveToFirst()) {
								cr.close();
								db.update(tempuri, FriendDBHelper.generateContentValues(u), null, null);
							} else {
								if (cr != null) {
									cr.close();
								}
								db.insert(uri, FriendDBHelper.generateContentValues(u));
							}
						}
					}
				}
				if (!TextUtils.isEmpty(friendInfo.getSinceid())) {

					db.storeSinceId(friendInfo.getSinceid());

				}
				return true;
			}

		}
		/**
		 * 初始化好友列表
		 */
		else {
			NewFriendsParser parser = new NewFriendsParser();
			parser.setFriendDB(db);
			try {
				friendInfo = maopao.friendsnewinfo("all", null, parser);
			} catch (Exception e) {
				// Removes any rows the parser wrote before the failure, so the count is 0 on the
				// next run and the full load is tried again.
				db.deleteAll();
				return false;
			}
			if (friendInfo != null) {
				if (!TextUtils.isEmpty(friendInfo.getSinceid())) {
					db.storeSinceId(friendInfo.getSinceid());
				}
			}
			return true;
		}

		return result;
	}

	private static synchronized boolean lock() {
		if (isRunning) {
			return false;
		} else {
			isRunning = true;
			return true;
		}
	}

	private static synchronized void unLock() {
		isRunning = false;
	}

	public static void clear() {
		mFriendsDBSynchronous = null;
	}

}
