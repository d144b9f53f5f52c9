/*
 * Stores the signed-in user's friend list and one since-id row in a per-user SQLite database,
 * through insert, query, update and delete methods shaped like a content provider's. One
 * process-wide instance comes from getInstance; the constructor names the database file from the
 * application's user id, and the name cannot change until shutDown clears the instance. The
 * URI-taking methods dispatch on the UriMatcher built in the static block: "friends" addresses the
 * whole table, and "friends/#" addresses one row keyed by the userid column, not by _ID.
 * generateContentValues and onlywordAndNum derive each row's pinyin sort key and its one-character
 * group. search merges two raw queries into one SortedCursor.
 */
package com.peltemex.mgt.internal.providers;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.peltemex.mgt.internal.activity.MaopaoApplication;
import com.peltemex.mgt.internal.types.Group;
import com.peltemex.mgt.internal.types.User;
import com.peltemex.mgt.util.UserUtils;

import java.util.HashMap;
import java.util.regex.Pattern;

public class FriendDBHelper {
	private static final boolean DEBUG = false;

	private static final String TAG = "FriendDBHelper";

	/**
	 * Static because DatabaseHelper's constructor reads it; the constructor below must assign it
	 * before creating mOpenHelper.
	 */
	private static String DATABASE_NAME;

	public static final String INSERTMUTIROWS = "FriendsDBProvider.insertmutirows";

	public static final long MUTIROWS_MATCH = -1;

	private static final String FRIENDS_TABLE_NAME = "friends";

	public static final String SINCEID_TABLE_NAME = "sinceid";

	/**
	 * Raising this runs onUpgrade, which drops both tables, so every cached friend and the stored
	 * since-id are lost.
	 */
	private static final int DATABASE_VERSION = 4;

	private static HashMap<String, String> sFriendsProjectionMap;

	/**
	 * Match codes for sUriMatcher. UriMatcher.NO_MATCH is -1, so FRIEND_ID = 0 is still distinct
	 * from "no match".
	 */
	private static final int FRIENDS = 1;

	private static final int FRIEND_ID = 0;

	private static final UriMatcher sUriMatcher;

	/**
	 * The shared instance. shutDown sets it to null so that the next getInstance builds a new
	 * helper and reads the current user id again.
	 */
	private static FriendDBHelper mDB = null;

	private DatabaseHelper mOpenHelper;

	private FriendDBHelper(Context context) {
		MaopaoApplication mpapp = (MaopaoApplication) context.getApplicationContext();
		if (!TextUtils.isEmpty(mpapp.getUserId_2())) {
			// For example, user id "123" gives the file "Friends123.db".
			DATABASE_NAME = "Friends" + mpapp.getUserId_2() + ".db";
		}
		mOpenHelper = new DatabaseHelper(context);
	}

	/**
	 * Synchronized so that two threads calling at the same time cannot create two helpers on the
	 * same file.
	 */
	public static synchronized FriendDBHelper getInstance(Context context) {
		if (mDB == null) {
			mDB = new FriendDBHelper(context);
		}
		return mDB;
	}

	/**
	 * insert friends list to Database.
	 */
	public synchronized long insertUsers(Group<User> userlist) {
		// Returns the row id of the last insert attempted: 0 if the list is empty or has no
		// friends, and -1 if that last insert failed, since SQLiteDatabase.insert returns -1 on
		// failure.
		long rowid = 0;
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		try {
			if (userlist != null && userlist.size() > 0) {
				// insert the list of friends in one transaction
				db.beginTransaction();
				for (int i = 0; i < userlist.size(); i++) {
					// Users for whom UserUtils.isFriend is false are skipped, not stored.
					if (UserUtils.isFriend(userlist.get(i))) {
						ContentValues cvs = generateContentValues(userlist
								.get(i));
						rowid = db.insert(FRIENDS_TABLE_NAME, "userid", cvs);
					}
				}
				// An exception skips this call, so endTransaction rolls back every row from this
				// batch; the exception is only logged, not rethrown.
				db.setTransactionSuccessful();
			}
		} catch (Exception e) {
			Log.d(TAG, e.toString());
		} finally {
			// A transaction starts only for a non-empty list. Without this check, endTransaction
			// would throw when none was begun.
			if (db.inTransaction())
				db.endTransaction();
		}
		return rowid;
	}

	/**
	 * Accepts only the collection URI. The returned URI ends in the new _ID, while query, update
	 * and delete read a "friends/#" number as a userid.
	 */
	public synchronized Uri insert(Uri uri, ContentValues initialValues) {
		// Validate the requested uri
		if (sUriMatcher.match(uri) != FRIENDS) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		ContentValues values;
		if (initialValues != null) {
			// Copying the values means the caller's ContentValues object is not changed here.
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}

		if (values != null) {
			if (values.containsKey(FriendsTable.Friend.NICK_NAME)) {
			}
		}

		Long now = Long.valueOf(System.currentTimeMillis());
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		long rowId = db.insert(FRIENDS_TABLE_NAME, "userid", values);
		// insert returns -1 on failure, for example a duplicate value in the UNIQUE userid column,
		// and that case becomes an SQLException.
		if (rowId > 0) {
			Uri friendInsertUri = ContentUris.withAppendedId(
					FriendsTable.Friend.CONTENT_URI, rowId);
			return friendInsertUri;
		}
		throw new SQLException("Failed to insert row into " + uri);
	}

	public synchronized int delete(Uri uri, String where, String[] whereArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count;
		switch (sUriMatcher.match(uri)) {
		case FRIENDS:
			count = db.delete(FRIENDS_TABLE_NAME, where, whereArgs);
			break;

		case FRIEND_ID:
			// For "friends/42", segment 1 is "42", giving "userid=42". A caller's where is ANDed
			// inside parentheses, so "a=1 OR b=2" becomes "userid=42 AND (a=1 OR b=2)" and cannot
			// widen the match.
			String friendid = uri.getPathSegments().get(1);
			count = db
					.delete(
							FRIENDS_TABLE_NAME,
							FriendsTable.Friend.USERID
									+ "="
									+ friendid
									+ (!TextUtils.isEmpty(where) ? " AND ("
											+ where + ')' : ""), whereArgs);
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return count;
	}

	/**
	 * 删除数据库中所有好友
	 * 
	 * @return
	 */
	public synchronized int deleteAll() {
		int count;
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// A null where clause deletes every row, and the return value is the number of rows
		// removed.
		count = db.delete(FRIENDS_TABLE_NAME, null, null);
		return count;
	}

	public synchronized Cursor query(Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		// If no sort order is specified use the default
		String orderBy;

		switch (sUriMatcher.match(uri)) {
		case FRIENDS:
			qb.setTables(FRIENDS_TABLE_NAME);
			break;

		case FRIEND_ID:
			qb.setTables(FRIENDS_TABLE_NAME);
			// SQLiteQueryBuilder ANDs this userid condition with the caller's selection.
			qb.appendWhere(FriendsTable.Friend.USERID + "="
					+ uri.getPathSegments().get(1));
			Log.e(TAG, "querry with userid:" + uri.getPathSegments().get(1));
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Default order is by pinyin, ascending, so names that onlywordAndNum prefixed with "{"
		// come after all letters.
		if (TextUtils.isEmpty(sortOrder)) {
			orderBy = FriendsTable.Friend.NICK_NAME_PINYIN + " ASC";
		} else {
			orderBy = sortOrder;
		}

		// Get the database and run the query

		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		// The caller owns the returned cursor and must close it; the synchronized lock is released
		// before any rows are read.
		Cursor c = qb.query(db, projection, selection, selectionArgs, null,
				null, orderBy);

		return c;

	}

	public synchronized int update(Uri uri, ContentValues values,
			String where, String[] whereArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count;
		switch (sUriMatcher.match(uri)) {
		case FRIENDS:
			count = db.update(FRIENDS_TABLE_NAME, values, where, whereArgs);
			break;

		case FRIEND_ID:
			// Builds the same userid filter as delete, for example "userid=42 AND (where)".
			String noteId = uri.getPathSegments().get(1);
			count = db
					.update(
							FRIENDS_TABLE_NAME,
							values,
							FriendsTable.Friend.USERID
									+ "="
									+ noteId
									+ (!TextUtils.isEmpty(where) ? " AND ("
											+ where + ')' : ""), whereArgs);
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return count;
	}

	/**
	 * Requires a non-empty projection: the last character of the joined list is removed, and an
	 * empty list would make substring(0, -1) throw.
	 */
	public Cursor search(String[] projection, String query) {
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		String substringPattern = "%" + query + "%";
		String prefixPattern = query + "%";
		StringBuilder argBuilder = new StringBuilder();
		StringBuilder selectbuffer = new StringBuilder();
		for (String s : projection)
			selectbuffer.append(s).append(",");
		String select = selectbuffer.toString();
		// {"_id","nickname"} is joined as "_id,nickname," and trimmed to "_id,nickname".
		select = select.substring(0, select.length() - 1);
		String subquerys[] = new String[2];
		// prefix matches first, then the remaining substring matches
		subquerys[0] = "SELECT " + select + " FROM " + FRIENDS_TABLE_NAME
				+ " WHERE " + "(" + FriendsTable.Friend.NICK_NAME + " LIKE "
				+ "?" + ")" + " OR " + "("
				+ FriendsTable.Friend.NICK_NAME_PINYIN + " LIKE " + "?"
				+ ")" + "ORDER BY " + FriendsTable.Friend.NICKNAME_ORDER;
		// Substring matches across nickname, pinyin, account, phone and email, minus the rows
		// whose nickname or pinyin already matched as a prefix in the first query, so no row
		// appears in both results. Only this query is limited to 200 rows.
		subquerys[1] = "SELECT "
				+ select
				+ " FROM "
				+ FRIENDS_TABLE_NAME
				+ " WHERE " + "(("
				+ FriendsTable.Friend.NICK_NAME
				+ " LIKE "
				+ "?"
				+ ")"
				+ " or " + "("
				+ FriendsTable.Friend.NICK_NAME_PINYIN
				+ " LIKE "
				+ "?"
				+ ")"
				+ " or "
				+ "("
				+ FriendsTable.Friend.ACCOUNT
				+ " LIKE "
				+ "?"
				+ ")"
				+ " or "
				+ "("
				+ FriendsTable.Friend.PHONE
				+ " LIKE "
				+ "?"
				+ ")"
				+ " or "
				+ "("
				+ FriendsTable.Friend.EMAIL
				+ " LIKE "
				+ "?" + ")" + ") and " + "(" + FriendsTable.Friend.NICK_NAME
				+ " NOT LIKE " + "?" + ") and " + "("
				+ FriendsTable.Friend.NICK_NAME_PINYIN + " NOT LIKE " + "?"
				+ ")" + " LIMIT 200";
		// Arguments are bound by position. For query "li", the first query gets "li%" twice. The
		// second gets "%li%" five times, then "li%" for its two NOT LIKE tests. So pinyin "lixiao"
		// lands only in the first result and "zhangli" only in the second.
		String subqueryArgs[][] = new String[][] {
				{ prefixPattern, prefixPattern },
				{ substringPattern, substringPattern, substringPattern, substringPattern, substringPattern, prefixPattern, prefixPattern } };
		SortedCursor mCursor = new SortedCursor();
		for (int i = 0; i < subquerys.length; i++) {
			Cursor ct = db.rawQuery(subquerys[i], subqueryArgs[i]);
			// Empty cursors are closed here and never added, so the returned SortedCursor may hold
			// no sub-cursors.
			if (ct != null && ct.getCount() > 0) {
				mCursor.addCursor(ct);
			} else if (ct != null) {
				ct.close();
			}
		}
		return mCursor;
	}

	public int getGroupCount(String where) {
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		int count;
		SQLiteStatement s = db.compileStatement("select count(*) from "
				+ FRIENDS_TABLE_NAME + " where " + FriendsTable.Friend.GROUP + " = ?");
		// The value is compared with mgroup, which generateContentValues fills with one character
		// such as "L" or "{". A null argument binds the string "null".
		s.bindString(1, String.valueOf(where));
		count = (int) s.simpleQueryForLong();
		s.close();
		return count;
	}

	public int getFriendsCount() {
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		int count;
		SQLiteStatement s = db.compileStatement("select count(*) from "
				+ FRIENDS_TABLE_NAME);
		count = (int) s.simpleQueryForLong();
		s.close();
		return count;
	}

	/**
	 * 获取sinceid
	 * 
	 * @return
	 */
	public synchronized String getSinceId() {
		// Reads the first row of the since-id table, and returns null when the table has no rows.
		String sinceid = null;
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		Cursor c = db.query(SINCEID_TABLE_NAME,
				FriendsTable.SinceId.PART_PROJECTION, null, null, null, null,
				null);
		if (c != null && c.moveToFirst()) {
			int column = c
					.getColumnIndex(FriendsTable.SinceId.SINCEID);
			sinceid = c.getString(column);
			c.close();
		} else if (c != null) {
			c.close();
		}
		return sinceid;
	}

	/**
	 * 更新sinceid
	 * 
	 * @param sinceid
	 * @return
	 */
	public synchronized boolean storeSinceId(String sinceid) {
		// Keeps at most one since-id row: updates the first row by its _ID, or inserts a row if
		// none exists. Returns true once that call is made, whether or not a row changed; a caught
		// exception is logged and gives false.
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		boolean isstore = false;
		try {
			ContentValues cv = new ContentValues();
			cv.put(FriendsTable.SinceId.SINCEID, sinceid);
			Cursor c = db.query(SINCEID_TABLE_NAME,
					FriendsTable.SinceId.PART_PROJECTION, null, null, null,
					null, null);
			if (c != null && c.moveToFirst()) {
				int idcolumn = c.getColumnIndex(FriendsTable.SinceId._ID);
				String id = c.getString(idcolumn);
				c.close();
				db.update(SINCEID_TABLE_NAME, cv,
						FriendsTable.SinceId._ID + "=" + id, null);
				isstore = true;
			} else {
				c.close();
				db.insert(SINCEID_TABLE_NAME, FriendsTable.SinceId.SINCEID, cv);
				isstore = true;
			}
		} catch (Exception e) {
			Log.d(TAG, "store sinceid error:" + e);

		}
		return isstore;
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			// userid is UNIQUE, so inserting a friend who is already stored fails. Callers that
			// may repeat users must check for the row and update it instead.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + FRIENDS_TABLE_NAME
					+ " (" + FriendsTable.Friend._ID + " INTEGER PRIMARY KEY,"
					+ FriendsTable.Friend.USERID + " INTEGER UNIQUE,"
					+ FriendsTable.Friend.ACCOUNT + " TEXT,"
					+ FriendsTable.Friend.NICK_NAME + " TEXT,"
					+ FriendsTable.Friend.SIGNATURE + " TEXT,"
					+ FriendsTable.Friend.NICK_NAME_PINYIN + " TEXT,"
					+ FriendsTable.Friend.PHOTO + " TEXT,"
					+ FriendsTable.Friend.EMAIL + " TEXT,"
					+ FriendsTable.Friend.GENDER + " TEXT,"
					+ FriendsTable.Friend.PHONE + " TEXT,"
					+ FriendsTable.Friend.GROUP + " TEXT," + FriendsTable.Friend.SINA
					+ " TEXT" + ");");
			db.execSQL("CREATE TABLE IF NOT EXISTS " + SINCEID_TABLE_NAME + " ("
					+ FriendsTable.SinceId._ID + " INTEGER PRIMARY KEY,"
					+ FriendsTable.SinceId.SINCEID + " TEXT" + ");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			// Dropping both tables before onCreate lets the CREATE TABLE IF NOT EXISTS statements
			// build the new schema rather than keep the old tables.
			db.execSQL("DROP TABLE IF EXISTS " + FRIENDS_TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + SINCEID_TABLE_NAME);
			onCreate(db);
		}
	}

	static {
		// "#" matches only a numeric segment, so "friends/abc" gives NO_MATCH, and the methods
		// that dispatch on it throw IllegalArgumentException.
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI(FriendsTable.AUTHORITY, "friends",
				FriendDBHelper.FRIENDS);
		sUriMatcher.addURI(FriendsTable.AUTHORITY, "friends/#",
				FriendDBHelper.FRIEND_ID);

		sFriendsProjectionMap = new HashMap<String, String>();
		sFriendsProjectionMap.put(FriendsTable.Friend.USERID,
				FriendsTable.Friend.USERID);
		sFriendsProjectionMap.put(FriendsTable.Friend.NICK_NAME,
				FriendsTable.Friend.NICK_NAME);
	}

	/**
	 * 生成contentvalues
	 */
	public static ContentValues generateContentValues(User tempuser) {
		// Returns null for a null user. Only non-empty fields are put, so an update with these
		// values leaves the other columns unchanged. Gender and sina are never set here.
		ContentValues cv = new ContentValues();
		if (null == tempuser) {
			cv = null;
			return cv;
		}
		if (!TextUtils.isEmpty(tempuser.getId())) {
			cv.put(FriendsTable.Friend.USERID, tempuser.getId());
		}
		if (!TextUtils.isEmpty(tempuser.getmAccount())) {
			cv.put(FriendsTable.Friend.ACCOUNT, tempuser.getmAccount());
		}
		if (!TextUtils.isEmpty(tempuser.getUserName())) {
			cv.put(FriendsTable.Friend.NICK_NAME, tempuser.getUserName());
		}
		if (!TextUtils.isEmpty(tempuser.getPinyin())) {
			String pinyin = onlywordAndNum(tempuser.getPinyin());
			if (!TextUtils.isEmpty(pinyin)) {
				cv.put(FriendsTable.Friend.NICK_NAME_PINYIN, pinyin);
				// The group is the first character of the cleaned pinyin, with case kept. "Li
				// Ming" becomes "LiMing" with group "L"; "123abc" becomes "{123abc" with group
				// "{".
				cv.put(FriendsTable.Friend.GROUP, pinyin.substring(0, 1));
			}
		}
		if (!TextUtils.isEmpty(tempuser.getPhoto())) {
			cv.put(FriendsTable.Friend.PHOTO, tempuser.getPhoto());
		}
		if (!TextUtils.isEmpty(tempuser.getPhone())) {
			cv.put(FriendsTable.Friend.PHONE, tempuser.getPhone());
		}
		if (!TextUtils.isEmpty(tempuser.getEmail())) {
			cv.put(FriendsTable.Friend.EMAIL, tempuser.getEmail());
		}
		if (!TextUtils.isEmpty(tempuser.getSignature())) {
			cv.put(FriendsTable.Friend.SIGNATURE, tempuser.getSignature());
		}
		return cv;
	}

	/**
	 * Returns null for null or empty input. Otherwise removes every character that is not an ASCII
	 * letter or digit.
	 */
	public static String onlywordAndNum(String value) {
		if (TextUtils.isEmpty(value)) {
			return null;
		}
		// Keep only ASCII letters and digits
		Pattern p = Pattern.compile("[^a-zA-Z0-9]");
		value = p.matcher(value).replaceAll("").trim();

		// "{" comes right after "z" in ASCII, so values that are empty after cleaning, or that
		// start with a digit, sort after every letter in ascending order.
		if (TextUtils.isEmpty(value)) {
			// Nothing left: use a placeholder character
			value = "{";
		} else if (value.charAt(0) >= '0' && value.charAt(0) <= '9') {
			// Values starting with a digit get the same prefix
			value = "{" + value;
		}

		return value;
	}

	public void shutDown() {
		// The instance is cleared before the open helper is closed; the next getInstance opens the
		// database again under the current user's file name.
		mDB = null;
		mOpenHelper.close();
	}

}
