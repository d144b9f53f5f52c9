/*
 * Keeps one user's message data in a SQLite database whose file name comes from the application's
 * user id. It holds notify messages, a single since-id row, synchronized messages, and private
 * conversations, which are split into one summary row per user in privatemessage and one row per
 * message in privatemessagedetail. Each method fetches a readable or writable database from
 * DBHelper into the shared m_DB field, so callers should check IsReady first. A sync goes through
 * storeSynchroMessageAndSinceid, which runs the since-id update and the storing of each
 * non-recommend message in one transaction. Private messages go through storePrivateMessage; other
 * messages go through generateSynchroMessage and updateSynchroMessage. Most methods catch
 * exceptions and return false, 0, -1 or null instead of throwing.
 */
package com.peltemex.mgt.internal.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.peltemex.mgt.internal.activity.MaopaoApplication;
import com.peltemex.mgt.internal.types.Group;
import com.peltemex.mgt.internal.types.PrivateMessage;
import com.peltemex.mgt.internal.types.SynchroMessage;
import com.peltemex.mgt.internal.types.SynchroMessages;
import com.peltemex.mgt.internal.types.User;

public class MaoPaoDBHelper
{
	/**
	 * Rows per page for the paged queries, which build the limit string "offset,20"; for example,
	 * offset 40 returns rows 41 to 60 of the sorted result.
	 */
	public static final int PAGE_SIZE = 20;
	private static final boolean DEBUG = false;
	private static final String TAG = "MaoPaoDBHelper";
	private static final int DATABASE_VERSION = 12;
	private SQLiteDatabase m_DB;
	private DataBaseHelper DBHelper;
	/**
	 * This is static and set by the constructor before DataBaseHelper is built, so the most recent
	 * constructor call with a user id decides the file used by the next helper.
	 */
	private static String DATABASE_NAME = null;
	private static boolean isLock = false;
	private int MAX_DATA_EXPIRED_DAY = 30;
	/**
	 * Number of newest synchromessage rows that deleteSynchroMessage leaves alone.
	 */
	private int MAX_DATA_COUNT = 1000;
	private Context mContext;

	/**
	 * When the application has no user id, DBHelper stays null and IsReady returns false; methods
	 * then hit the null helper inside their try blocks and return their default values.
	 */
	public MaoPaoDBHelper(Context ctx)
	{
		MaopaoApplication app = (MaopaoApplication) ctx.getApplicationContext();
		if(!TextUtils.isEmpty(app.getUserId_2()))
		{
			DATABASE_NAME = "maopao_" + app.getUserId_2() + ".db";
			mContext = ctx;
			open();
		}
	}

	/**
	 * Creating an SQLiteOpenHelper does not open the file; that happens on the first
	 * getReadableDatabase or getWritableDatabase call, which also runs onCreate or onUpgrade.
	 */
	private void open()
	{
		DBHelper = new DataBaseHelper(mContext);
	}

	public boolean IsReady()
	{
		return DBHelper != null;
	}

	public void close()
	{
		if (DBHelper != null)
			DBHelper.close();
	}

	/**
	 * Drops the helper after closing it, so IsReady reports false until a new MaoPaoDBHelper is
	 * made.
	 */
	public void clearCache()
	{
		close();
		DBHelper = null;
	}

	public DataBaseHelper getDBInstance()
	{
		return DBHelper;
	}

	/**
	 * Uses "content" as the null-column hack so an empty ContentValues still inserts a row;
	 * returns true only when SQLite gives back a positive row id.
	 */
	public boolean insertNotifyMessage(ContentValues values)
	{
		boolean result = false;
		try
		{
			m_DB = DBHelper.getWritableDatabase();
			long i = m_DB
					.insert("messages",
							"content",
							values);
			if (i > 0)
			{
				Log.d(TAG, "insert NotifyMessage successful.");
				result = true;
			}
		}
		catch (Exception e)
		{
		}
		return result;
	}

	public int deleteNotifyMessage(String where, String[] whereArgs)
	{
		int deleted = 0;
		try
		{
			m_DB = DBHelper.getWritableDatabase();
			deleted = m_DB.delete(
					"messages", where,
					whereArgs);
		}
		catch (Exception e)
		{
		}
		return deleted;
	}

	/**
	 * Returns rows from the messages table, newest created first; the caller owns the cursor and
	 * must close it, and gets null on error.
	 */
	public Cursor query(String selection, String[] selectionArgs)
	{
		Cursor cursor = null;
		try
		{
			m_DB = DBHelper.getReadableDatabase();
			cursor = m_DB
					.query("messages",
							null, selection, selectionArgs, null, null,
							"created desc");
		}
		catch (Exception e)
		{
		}
		return cursor;
	}

	/**
	 * Reads only the first sinceid row and returns null when the table is empty or the read fails.
	 */
	public String getLastSinceID() throws Exception
	{
		String sinceID = null;
		Cursor result = null;
		try
		{
			m_DB = DBHelper.getReadableDatabase();
			result = m_DB.query("sinceid",
					null, null, null, null, null, null);
			if (result.moveToFirst())
			{
				int columnIndex = result
						.getColumnIndex("lastsinceid");
				sinceID = result.getString(columnIndex);
			}
		}
		catch (Exception e)
		{

		}
		finally
		{
			if (result != null)
				result.close();
		}
		return sinceID;
	}

	/**
	 * The update has no where clause, so it rewrites every sinceid row; the insert runs only when
	 * no row matched, which means the table was empty, so this method keeps the table at one row.
	 */
	public boolean updateLastSinceID(String sinceid)
	{
		try
		{
			m_DB = DBHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("lastsinceid",
					sinceid);

			int effectRows = m_DB.update(
					"sinceid", values,
					null, null);
			if (effectRows != 0)
				return true;
			long i = m_DB.insert(
					"sinceid",
					"lastsinceid",
					values);
			if (i > 0) {
				Log.d(TAG, "insert SinceIDTable successful.");
				return true;
			}
			return false;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * The msgid is put straight into the selection, so "123" becomes "msgid=123". A failed query
	 * returns true, which makes storePrivateMessage treat the message as already stored and skip
	 * it.
	 */
	private boolean IsExistsPrivateMessage(String msgid)
	{
		Cursor dataCursor = null;
		try
	    {
			m_DB = DBHelper.getReadableDatabase();
            dataCursor = m_DB.query("privatemessagedetail", 
	    				null, 
	    				"msgid=" + msgid, 
	    				null,
	    				null, null, null);			    

            return  dataCursor.moveToFirst();
	    }
		catch (Exception e)
	    {
			return true;
	    }
		finally
		{
			if (dataCursor != null)
				dataCursor.close();
		}
	}

	/**
	 * Copies the sender id and message fields into one detail row, with readflag stored as 1 or 0;
	 * the read state may already have been forced to true by updatePrivateMessagesState.
	 */
	public boolean insertPriateMessageDetail(SynchroMessage message)
	{
		try
		{
			boolean result = true;
			m_DB = DBHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			User user = message.getUser();
			PrivateMessage messageInfo = message.getPrivateMessage();
			values.put("userid",
					user.getId());
			values.put("create_date",
					messageInfo.getCreateTime());
			values.put("picurl",
					messageInfo.getPhotoUrl());
			values.put("msgid",
					messageInfo.getId());
			values.put("readflag",
					message.IsRead() ? 1 : 0);
			values.put("content",
					messageInfo.getMessage());	
			values.put("type",
					messageInfo.getType());		
			long i = m_DB
					.insert("privatemessagedetail",
							"free1",
							values);
			if (i > 0)
			{
				Log.d(TAG, "insert insertPriateMessageDetail successful.");
				result = true;
			}
			else
			{
				result = false;
			}
			return result;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Deletes matching message rows and returns true only if at least one row was removed.
	 */
	public boolean deletePrivateMessageDetail(String whereClause,
			String[] whereArgs)
	{
		boolean result = false;
		try
		{
			m_DB = DBHelper.getWritableDatabase();
			int effectRows = m_DB.delete(
					"privatemessagedetail",
					whereClause, whereArgs);
			if (effectRows > 0)
			{
				Log.d(TAG, "deletePrivateMessageDetail successful.");
				result = true;
			}
		}
		catch (Exception e)
		{
		}
		return result;
	}

	/**
	 * Deletes matching conversation summary rows; the detail rows of those users are not touched
	 * here.
	 */
	public boolean deletePrivateMessageState(String whereClause,
			String[] whereArgs)
	{
		boolean result = false;
		try
		{
			m_DB = DBHelper.getWritableDatabase();
			int effectRows = m_DB
					.delete("privatemessage",
							whereClause, whereArgs);
			if (effectRows > 0)
			{
				Log.d(TAG, "deletePrivateMessageState successful.");
				result = true;
			}
		}
		catch (Exception e)
		{
		}
		return result;
	}

	public boolean insertPrivateMessageState(ContentValues values)
	{
		boolean result = false;
		try
		{
			m_DB = DBHelper.getWritableDatabase();
			long i = m_DB
					.insert("privatemessage",
							"free1",
							values);
			if (i > 0)
			{
				Log.d(TAG, "insert PrivateMessage successful.");
				result = true;
			}
		}
		catch (Exception e)
		{
		}
		return result;
	}

	/**
	 * An offset of -1 makes getPrivateMessageStateList skip the limit clause and return every
	 * conversation.
	 */
	public Cursor getAllPrivateMessageStateList()
	{
		return getPrivateMessageStateList(null, null, -1);
	}

	/**
	 * Joins each summary row to the detail row of its last message, so every conversation carries
	 * that message's content. A conversation whose lastmsgid has no detail row is left out. The
	 * caller's selection is wrapped in parentheses so an OR inside it cannot escape the join
	 * condition. An offset of 20 gives the limit "20,20"; -1 gives no limit.
	 */
	public Cursor getPrivateMessageStateList(String selection,
			String[] selectionArgs, int offSet)
	{
		Cursor cursor = null;
		try
		{
			m_DB = DBHelper.getReadableDatabase();
			String tables = "privatemessage a,privatemessagedetail b";
			String[] columns = new String[]
			{ "a.userid",
					"a.username",
					"a.userphoto",
					"a.unreadcount",
					"b.content",
					"a.last_date",
					"a.lastmsgid" };
			String defaultWhereclause = "a.lastmsgid=b.msgid";
			if (selection != null)
			{
				defaultWhereclause += " and (" + selection + ")";
			}
			if (offSet == -1)
				cursor = m_DB.query(tables, columns, defaultWhereclause,
						selectionArgs, null, null,
						"last_date desc");
			else
				cursor = m_DB.query(tables, columns, defaultWhereclause,
						selectionArgs, null, null,
						"last_date desc",
						offSet + "," + PAGE_SIZE);
		}
		catch (Exception e)
		{
		}
		return cursor;
	}

	/**
	 * Builds the selection "a.userid=<userid>" against the joined detail table and returns one
	 * page of that user's messages.
	 */
	public Cursor getPrivateMessageDetailListByUser(String userid, int offSet)
	{
		Cursor cursor = null;
		try
		{
			m_DB = DBHelper.getReadableDatabase();
			String selection = "a.userid="
					+ userid;
			cursor = this.getPrivateMessageDetailList(selection, null, offSet);
		}
		catch (Exception e)
		{
		}
		return cursor;
	}

	/**
	 * Joins each message to its sender's summary row by userid, adding name, photo and unread
	 * count. The selection is appended without parentheses, so a caller passing an OR clause must
	 * bracket it itself. Results are always paged, newest create_date first.
	 */
	public Cursor getPrivateMessageDetailList(String selection,
			String[] selectionArgs, int offSet)
	{
		Cursor cursor = null;
		try
		{
			m_DB = DBHelper.getReadableDatabase();
			String tables = "privatemessagedetail a,privatemessage b";
			String[] columns = new String[]
			{ "a.userid",
					"b.username",
					"b.userphoto",
					"b.unreadcount",
					"a.content",
					"a.picurl",
					"a.readflag",
					"a.msgid",
	                "a.type",
	                "a._id",
	                "a.create_date"};
			String defaultWhereclause = "a.userid=b.userid";
			if (selection != null)
			{
				defaultWhereclause += " and " + selection;
			}
			cursor = m_DB.query(tables, columns, defaultWhereclause,
					selectionArgs, null, null,
					"create_date desc",
					offSet + "," + PAGE_SIZE);
		}
		catch (Exception e)
		{
		}
		return cursor;
	}

	/**
	 * Sums the unread counters kept in the summary rows rather than counting unread detail rows,
	 * so it depends on those counters staying in step with readflag.
	 */
	public int getAllUnReadPrivateMessageCount()
	{
		int datacount = 0;
		Cursor dataCursor = null;
		try
		{
			m_DB = DBHelper.getReadableDatabase();
			dataCursor = m_DB.rawQuery("select sum(unreadcount) from privatemessage", null);
			if (dataCursor.moveToFirst())
			{
				datacount = dataCursor.getInt(0);
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			if (dataCursor != null)
				dataCursor.close();
		}
		return datacount;
	}

	/**
	 * Counts all detail rows of one user, read or not, using "userid=<userid>" as the filter.
	 */
	public int getPrivateMessageDetailCountByUser(String userid)
	{
		int count = 0;
		try
		{
			m_DB = DBHelper.getReadableDatabase();
			String selection = "userid="
					+ userid;
			count = getPrivateMessageDetailCount(selection, null);
		}
		catch (Exception e)
		{
		}
		return count;
	}

	/**
	 * Appends the optional selection as a where clause; the selection args bind into it through
	 * rawQuery.
	 */
	public int getPrivateMessageDetailCount(String selection,
			String[] selectionArgs)
	{
		int datacount = 0;
		Cursor dataCursor = null;
		try
		{
			m_DB = DBHelper.getReadableDatabase();
			String sql = "select count(*) from privatemessagedetail";
			if (selection != null)
				sql += " where " + selection;
			dataCursor = m_DB.rawQuery(sql, selectionArgs);
			if (dataCursor.moveToFirst())
			{
				datacount = dataCursor.getInt(0);
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			if (dataCursor != null)
				dataCursor.close();
		}
		return datacount;
	}

	/**
	 * Counts conversations (summary rows), not individual private messages.
	 */
	public int getAllPrivateMessageStateCount()
	{
		int datacount = 0;
		Cursor dataCursor = null;
		try
		{
			m_DB = DBHelper.getReadableDatabase();
			dataCursor = m_DB.rawQuery("select count(*) from privatemessage", null);
			if (dataCursor.moveToFirst())
			{
				datacount = dataCursor.getInt(0);
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			if (dataCursor != null)
				dataCursor.close();
		}
		return datacount;
	}

	/**
	 * Within one transaction, this marks the unread rows among the user's newest offset messages
	 * as read and lowers the summary's unreadcount by the number changed. It returns the new
	 * count. For example, if the count is 5 and 3 of the newest 20 rows were unread, 3 rows
	 * change, 2 is stored, and 2 is returned. It returns -1 when nothing changed, the summary row
	 * is missing, its update fails, or an error occurs. Those paths end the transaction without
	 * marking it successful, which rolls back the readflag changes.
	 */
	public int markUnReadPrivateMessage(String userid, int offset)
	{
		ContentValues values = new ContentValues();
		values.put("readflag", 1);
		int effectRows = 0;
		int unreadCount = 0;
		Cursor tempCursor = null;
		try
		{
			m_DB = DBHelper.getWritableDatabase();
            m_DB.beginTransaction();
			// marks the newest "offset" messages of the user as read
			String whereClause = "readflag=0 and (_id in (select _id from privatemessagedetail where userid="
					+ userid + " order by create_date desc LIMIT 0,"
					+ offset + "))";
			effectRows = m_DB.update(
					"privatemessagedetail", values,
					whereClause, null);
			if (effectRows > 0)
			{
				tempCursor = m_DB.query(
						"privatemessage",
						new String[]
						{ "unreadcount" },
						"userid=" + userid,
						null, null, null, null);
				if (tempCursor.moveToFirst())
				{
					unreadCount = tempCursor
							.getInt(tempCursor
									.getColumnIndex("unreadcount"))
							- effectRows;
					ContentValues tmpvalues = new ContentValues();
					tmpvalues
							.put("unreadcount",
									unreadCount);
					effectRows = m_DB.update(
							"privatemessage", tmpvalues,
							"userid=" + userid,
							null);
					if (effectRows == 0)
						return -1;
				}
				else
				{
					return -1;
				}
				// The transaction is marked successful only after both updates succeed; the
				// endTransaction in finally then commits them together.
				m_DB.setTransactionSuccessful();
				return unreadCount;
			}
			else
			{
				return -1;
			}
		}
		catch (Exception e)
		{
			if(m_DB.inTransaction())
				m_DB.endTransaction();
			return -1;
		}
		finally
		{
			if (tempCursor != null)
				tempCursor.close();
			if(m_DB.inTransaction())
				m_DB.endTransaction();
		}
	}

	/**
	 * Upserts the sender's summary row with the latest name, photo, date and message id. For an
	 * existing row, the unread count goes up by one only when the message is unread; a new row
	 * starts at 1 or 0. Forcing type 1 messages to read also changes the flag that
	 * insertPriateMessageDetail later writes, so those detail rows get readflag 1.
	 */
	public boolean updatePrivateMessagesState(SynchroMessage message)
	{
		Cursor tempCursor = null;
		try
		{
			m_DB = DBHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			User user = message.getUser();
			PrivateMessage messageInfo = message.getPrivateMessage();
			// messages of type 1 are always counted as read
			if (messageInfo.getType() == 1) {
				message.setIsRead(true);
			}
			values.put("userid", user.getId());
			values.put("username",
					user.getUserName());
			values.put("userphoto",
					user.getPhoto());
			values.put("last_date",
					messageInfo.getCreateTime());
			values.put("lastmsgid",
					messageInfo.getId());
			// The user id is placed unquoted into the selection, as in the other userid lookups of
			// this class.
			tempCursor = m_DB.query(
					"privatemessage",
					new String[]
					{ "unreadcount" },
					"userid=" + user.getId(),
					null, null, null, null);
			if (tempCursor.moveToFirst())
			{
				int unReadCount = 0;
				if (!message.IsRead())
					unReadCount = tempCursor
							.getInt(tempCursor
									.getColumnIndex("unreadcount")) + 1;
				else
					unReadCount = tempCursor
							.getInt(tempCursor
									.getColumnIndex("unreadcount"));

				values.put(
						"unreadcount",
						unReadCount);
				int effectRows = m_DB
						.update("privatemessage",
								values, "userid="
										+ user.getId(), null);
				if (effectRows == 0)
					return false;
			}
			else
			{
				if (!message.IsRead())
					values.put(
							"unreadcount",
							1);
				else
					values.put(
							"unreadcount",
							0);
				return insertPrivateMessageState(values);
			}
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			if (tempCursor != null)
				tempCursor.close();
		}
	}

	/**
	 * Synchronized on this object, like storeSynchroMessageAndSinceid. A duplicate msgid returns
	 * true with no writes. Otherwise the summary is updated before the detail row is inserted, so
	 * a failed insert leaves the counter raised. Inside storeSynchroMessageAndSinceid that change
	 * is rolled back, because the outer transaction is never marked successful.
	 */
	public synchronized boolean storePrivateMessage(SynchroMessage message)
	{
		try
		{
			if (IsExistsPrivateMessage(message.getPrivateMessage().getId()))
				return true;
			if (!updatePrivateMessagesState(message))
			{
				return false;
			}
			if (!insertPriateMessageDetail(message))
			{
				return false;
			}
			else
			{
				return true;
			}
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Fills the columns every sync type shares. A delete message stops there. A digg message
	 * stores its users in the username column as name, MESSAGE_NAME_AND_ID_SPLIT, id and
	 * MESSAGE_USERS_SPLIT for each user, then trims the final separator; users a/1 and b/2 give
	 * "a", split, "1", users-split, "b", split, "2". Other types add the sender and the original
	 * text, and friend request or answer messages replace picurl with the sender's photo.
	 */
	private ContentValues generateSynchroMessage(SynchroMessage item)
	{
		ContentValues values = new ContentValues();
		values.put("readflag",
				item.IsRead() ? 1 : 0);
		values.put("created",
				item.getCreateTime());
		values.put("type",
				item.getType());
		values.put("messageid",
				item.getMessageID());
		values.put("customid",
				item.getCustomID());
		values.put("picurl",
				item.getPicurl());
		values.put("shout",
				item.getShout());
		values.put("diggcount",
				item.getDiggcount());
		if (!item.getType()
				.equals(SynchroMessage.MESSAGE_TYPE_DELETE))
		{
			if (item.getType()
					.equals(SynchroMessage.MESSAGE_TYPE_DIGG))
			{
				StringBuilder namesBuilder = new StringBuilder();
				for (User user : item.getDiggUsers())
				{
					namesBuilder.append(user.getUserName());
					namesBuilder.append(SynchroMessage.MESSAGE_NAME_AND_ID_SPLIT);
					namesBuilder.append(user.getId());
					namesBuilder.append(SynchroMessage.MESSAGE_USERS_SPLIT);
				}
				if (namesBuilder.length() > 0)
				{
					values.put(
							"username",
							namesBuilder.substring(
									0,
									namesBuilder.length()
											- SynchroMessage.MESSAGE_USERS_SPLIT.length()));
				}
				return values;
			}
			values.put("userid", item.getUser()
					.getId());
			values.put("username",
					item.getUser()
							.getUserName());
			values.put("OriginalText",
					item.getOriginalText());
			if (item.getType().equals(
					SynchroMessage.MESSAGE_TYPE_FRIENDREQUEST)
					|| item.getType().equals(
							SynchroMessage.MESSAGE_TYPE_FRIENDANSWER))
				values.put("picurl", item
						.getUser().getPhoto());
		}
		return values;
	}

	/**
	 * Recommend messages are skipped. The loop stops at the first failed store and returns false,
	 * while a null or empty group counts as stored and returns true.
	 */
	private boolean storeSynchroMessage(Group<SynchroMessage> messages)
	{
		boolean stored = false;
		try
		{
			if (messages != null && messages.size() > 0)
			{
				for (SynchroMessage item : messages)
				{
					if (item.getType().equals(
							SynchroMessage.MESSAGE_TYPE_RECOMMEND))
						continue;
					if (item.getType().equals(
							SynchroMessage.MESSAGE_TYPE_PRIVATE))
					{
						boolean success = storePrivateMessage(item);
						if (!success)
							return stored;
					}
					else
					{
						boolean result = updateSynchroMessage(generateSynchroMessage(item));
						if (!result)
							return stored;
					}
				}
			}
			stored = true;
		}
		catch (Exception e)
		{
		}
		return stored;
	}

	/**
	 * Because SQLiteOpenHelper hands back the same database object from getWritableDatabase, every
	 * nested write joins this transaction. It is marked successful only when both the since-id and
	 * all messages were stored; otherwise endTransaction rolls back both, so the since-id never
	 * moves past messages that were not saved.
	 */
	public synchronized boolean storeSynchroMessageAndSinceid(
			SynchroMessages messages)
	{
		boolean result = false;
		try
		{
			m_DB = DBHelper.getWritableDatabase();
            m_DB.beginTransaction();
			if (!updateLastSinceID(messages.getSinceid()))
			{
				result = false;
			}
			else if (!storeSynchroMessage(messages.getMessages()))
			{
				result = false;
			}
			else
			{
				result = true;
			}
			if (result)
			{
				m_DB.setTransactionSuccessful();
			}
			return result;
		}
		catch (Exception e)
		{
			if(m_DB.inTransaction())
				m_DB.endTransaction();
			return false;
		}
		finally
		{
			if(m_DB.inTransaction())
				m_DB.endTransaction();
		}
	}

	/**
	 * The caller's selection is bracketed after "readflag=0 and", so an OR-ed type list stays
	 * bound to the unread filter. Rows are counted by loading a cursor and calling getCount.
	 */
	private int getSynchroMessageUnReadCount(String selection,
			String[] selectionArgs)
	{
		Cursor dataCursor = null;
		int datacount = 0;
		try
		{
			m_DB = DBHelper.getReadableDatabase();
			dataCursor = m_DB.query(
					"synchromessage",
					null,
					"readflag=0 and (" + selection + ")", selectionArgs, null,
					null, null);
			datacount = dataCursor.getCount();

		}
		catch (Exception e)
		{
		}
		finally
		{
			if (dataCursor != null)
				dataCursor.close();
		}
		return datacount;
	}

	/**
	 * The system and comment groups count unread synchromessage rows of the types listed in
	 * DBConstants. The private group sums the summary counters, and any other name gives 0.
	 */
	public int getGroupSynchroMessageUnReadCount(String messageType)
	{
		if (messageType
				.equals("system"))
			return getSynchroMessageUnReadCount(
					"type= ? or type= ? or type= ? or type= ? or type= ?",
					DBConstants.SynchroMessageTable.SYSTEM_MESSAGE_WHERE_CLAUSE_ARGS);
		else if (messageType
				.equals("comment"))
			return getSynchroMessageUnReadCount(
					"type= ? or type= ? or type= ?",
					DBConstants.SynchroMessageTable.COMMENT_MESSAGE_WHERE_CLAUSE_ARGS);
		else if (messageType
				.equals("private"))
			return getAllUnReadPrivateMessageCount();
		return 0;
	}

	/**
	 * For the private group this counts conversations, not messages; an unknown group name gives
	 * 0.
	 */
	public int getGroupSynchroMessageCount(String messageType)
	{
		if (messageType
				.equals("system"))
			return getSynchroMessageCount(
					"type= ? or type= ? or type= ? or type= ? or type= ?",
					DBConstants.SynchroMessageTable.SYSTEM_MESSAGE_WHERE_CLAUSE_ARGS);
		else if (messageType
				.equals("comment"))
			return getSynchroMessageCount(
					"type= ? or type= ? or type= ?",
					DBConstants.SynchroMessageTable.COMMENT_MESSAGE_WHERE_CLAUSE_ARGS);
		else if (messageType
				.equals("private"))
			return getAllPrivateMessageStateCount();
		return 0;
	}

	/**
	 * Counts by materialising the matching rows in a cursor; a null selection counts the whole
	 * table.
	 */
	public int getSynchroMessageCount(String selection, String[] selectionArgs)
	{
		Cursor dataCursor = null;
		int datacount = 0;
		try
		{
			m_DB = DBHelper.getReadableDatabase();
			dataCursor = m_DB.query(
					"synchromessage", null,
					selection, selectionArgs, null, null, null);
			datacount = dataCursor.getCount();
		}
		catch (Exception e)
		{
		}
		finally
		{
			if (dataCursor != null)
				dataCursor.close();
		}
		return datacount;
	}

	/**
	 * Returns a page for the named group, or null for an unknown name; the private group pages
	 * conversation summaries instead of synchromessage rows.
	 */
	public Cursor queryGroupSynchroMessage(int offSet, String groupType)
	{
		Cursor cursor = null;
		if (groupType
				.equals("system"))
			cursor = querySynchroMessage(
					"type= ? or type= ? or type= ? or type= ? or type= ?",
					DBConstants.SynchroMessageTable.SYSTEM_MESSAGE_WHERE_CLAUSE_ARGS,
					offSet);
		else if (groupType
				.equals("comment"))
			cursor = querySynchroMessage(
					"type= ? or type= ? or type= ?",
					DBConstants.SynchroMessageTable.COMMENT_MESSAGE_WHERE_CLAUSE_ARGS,
					offSet);
		else if (groupType
				.equals("private"))
			cursor = this.getPrivateMessageStateList(null, null, offSet);

		return cursor;
	}

	/**
	 * Sorts newest first, and among rows with the same created value puts unread rows before read
	 * ones.
	 */
	public Cursor querySynchroMessage(String selection,
			String[] selectionArgs, int offSet)
	{
		Cursor cursor = null;

		try
		{
			m_DB = DBHelper.getReadableDatabase();
			cursor = m_DB.query(
					"synchromessage",
					null,
					selection,
					selectionArgs,
					null,
					null,
					"created desc,readflag asc", offSet + "," + PAGE_SIZE);

		}
		catch (Exception e)
		{
		}
		return cursor;
	}

	/**
	 * Returns every unread sync message without paging, in the same order as querySynchroMessage.
	 */
	public Cursor queryUnReadSynchroMessage()
	{
		Cursor cursor = null;

		try
		{
			m_DB = DBHelper.getReadableDatabase();
			cursor = m_DB.query("synchromessage",
					null, "readflag=0",
					null, null, null, "created desc,readflag asc");

		}
		catch (Exception e)
		{
		}
		return cursor;
	}

	public boolean insertSynchroMessage(ContentValues values)
	{
		boolean result = false;
		try
		{
			m_DB = DBHelper.getWritableDatabase();
			long i = m_DB.insert(
					"synchromessage",
					"shout", values);
			if (i > 0)
			{
				Log.d(TAG, "insert SynchroMessage successful.");
				result = true;
			}
		}
		catch (Exception e)
		{
		}
		return result;
	}

	/**
	 * Returns false when nothing was unread, because it reports only whether any row changed.
	 */
	public boolean markAllSynchroMessageRead()
	{
		boolean result = false;
		ContentValues values = new ContentValues();
		values.put("readflag", 1);
		try
		{
			m_DB = DBHelper.getWritableDatabase();
			int effectRows = m_DB.update(
					"synchromessage", values,
					"readflag=0",
					null);
			if (effectRows != 0)
				result = true;
		}
		catch (Exception e)
		{
		}
		return result;
	}

	/**
	 * Passes offSet on as the count argument. The private group and unknown names return true
	 * without touching any row.
	 */
	public boolean markGroupUnReadSynchroMessage(int offSet, String groupType)
	{
		if (groupType
				.equals("system"))
		{
			return markUnReadSynchroMessage(
					"type= ? or type= ? or type= ? or type= ? or type= ?",
					DBConstants.SynchroMessageTable.SYSTEM_MESSAGE_WHERE_CLAUSE_ARGS,
					offSet);
		}
		else if (groupType
				.equals("comment"))
		{
			return markUnReadSynchroMessage(
					"type= ? or type= ? or type= ?",
					DBConstants.SynchroMessageTable.COMMENT_MESSAGE_WHERE_CLAUSE_ARGS,
					offSet);
		}
		return true;
	}

	/**
	 * The type filter is bracketed after "readflag=0 and" so its ORs cannot match read rows; the
	 * update covers every unread row that matches.
	 */
	public boolean markUnReadSynchroMessage(String whereclause,
			String[] whereArgs, int count)
	{
		boolean result = false;
		ContentValues values = new ContentValues();
		values.put("readflag", 1);
		try
		{
			m_DB = DBHelper.getWritableDatabase();
			int effectRows = m_DB.update(
					"synchromessage", values,
					"readflag=0 and (" + whereclause + ")", whereArgs);
			if (effectRows != 0)
				result = true;
		}
		catch (Exception e)
		{
		}
		return result;
	}

	/**
	 * Reports whether at least one unread sync message exists, by checking if the query has a
	 * first row; errors give false.
	 */
	public boolean hasNewMessage()
	{
		Cursor dataCursor = null;
		try
		{
			m_DB = DBHelper.getReadableDatabase();
			dataCursor = m_DB.query(
					"synchromessage", null,
					"readflag=0",
					null, null, null, null);

			return dataCursor.moveToFirst();
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			if (dataCursor != null && !dataCursor.isClosed()){
				dataCursor.close();
			}
		}
	}
	
	/**
	 * Marks read every sync row whose type and customid both match, and returns true if any row
	 * changed.
	 */
	public boolean markSynchroMessageRead(String type, String customid)
	{
		boolean result = false;
		String[] params = new String[]
		{ type, customid };
		ContentValues values = new ContentValues();
		values.put("readflag", 1);
		try
		{
			m_DB = DBHelper.getWritableDatabase();
			int effectRows = m_DB.update(
					"synchromessage", values,
					"type=? and customid=?",
					params);
			if (effectRows != 0)
				result = true;
		}
		catch (Exception e)
		{
		}
		return result;
	}

	/**
	 * Any earlier row with the same non-empty messageid is deleted first, so a re-sent message
	 * replaces its old copy. A delete message stops after that step and returns true. A digg
	 * message updates the existing row with the same type and customid and inserts only if none
	 * matched. Every other type leaves effectRows at 0 and so is always inserted. For example, a
	 * digg for customid 42 that is already stored updates one row and inserts nothing.
	 */
	private boolean updateSynchroMessage(ContentValues values)
	{
		String messageType = values
				.getAsString("type");
		String customID = values
				.getAsString("customid");
		String messageID = values
				.getAsString("messageid");
		String[] params = new String[]
		{ messageType, customID };
		try
		{
			m_DB = DBHelper.getWritableDatabase();
			boolean result = true;
			if (!TextUtils.isEmpty(messageID)){
				m_DB.delete(
						"synchromessage",
						"messageid=?",
						new String[]{messageID});
			}
			if (!messageType
					.equals(SynchroMessage.MESSAGE_TYPE_DELETE))
			{
				int effectRows = 0;
				if (messageType
						.equals(SynchroMessage.MESSAGE_TYPE_DIGG))
				{
					effectRows = m_DB
							.update(
									"synchromessage",
									values,
									"type=? and customid=?", params);
				}
				if (effectRows == 0)
				{
					//not exist
					result = insertSynchroMessage(values);
				}
			}
			return result;
		}
		catch (Exception e)
		{
		}
		return false;
	}

	/**
	 * The subquery skips the first MAX_DATA_COUNT rows in display order and takes up to 3000 after
	 * them; only the read rows in that window are deleted. With 1500 rows, rows 1001 to 1500 are
	 * candidates and any unread ones stay. Returns true unless the delete throws.
	 */
	public boolean deleteSynchroMessage()
	{
		boolean result = false;
		try
		{
			m_DB = DBHelper.getWritableDatabase();
			// keeps the newest MAX_DATA_COUNT messages, older read ones are removed
			String whereClause = "readflag=1 and _id in (select _id from synchromessage order by created desc,readflag asc LIMIT "
					+ MAX_DATA_COUNT + ",3000)";
			m_DB.delete("synchromessage",
					whereClause, null);
			result = true;
		}
		catch (Exception e)
		{
		}
		return result;
	}

	/**
	 * Reads the static DATABASE_NAME at construction time, so the name must be set before a helper
	 * is built.
	 */
	public static class DataBaseHelper extends SQLiteOpenHelper
	{
		DataBaseHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Each statement uses IF NOT EXISTS so onUpgrade can call this after dropping only some
		 * tables. An SQLException is logged and not rethrown, so any tables already created stay
		 * in place.
		 */
		@Override
		public void onCreate(SQLiteDatabase db)
		{
			try
			{
				Log.d(TAG, "create table");
				db.execSQL("CREATE TABLE IF NOT EXISTS messages ("
						+ "_id INTEGER PRIMARY KEY,"
						+ "content TEXT,"
						+ "type INTEGER,"
						+ "created TEXT"
						+ ");");
				db.execSQL("CREATE TABLE IF NOT EXISTS sinceid ("
						+ "_id INTEGER PRIMARY KEY,"
						+ "lastsinceid TEXT"
						+ ");");
				db.execSQL("CREATE TABLE IF NOT EXISTS synchromessage ("
						+ "_id INTEGER PRIMARY KEY,"
						+ "messageid TEXT,"
						+ "customid TEXT,"
						+ "type TEXT,"
						+ "picurl TEXT,"
						+ "OriginalText TEXT,"
						+ "username TEXT,"
						+ "userid TEXT,"
						+ "shout TEXT,"
						+ "diggcount INTEGER,"
						+ "readflag INTEGER,"
						+ "created TEXT"
						+ ");");
				db.execSQL("CREATE TABLE IF NOT EXISTS privatemessagedetail ("
						+ "_id INTEGER PRIMARY KEY,"
						+ "msgid TEXT,"
						+ "content TEXT,"
						+ "picurl TEXT,"
		                + "type INTEGER,"
						+ "userid TEXT,"
						+ "readflag INTEGER,"
						+ "free1 TEXT,"
						+ "free2 TEXT,"
						+ "free3 INTEGER,"
						+ "free4 INTEGER,"
						+ "create_date TEXT"
						+ ");");
				db.execSQL("CREATE TABLE IF NOT EXISTS privatemessage ("
						+ "_id INTEGER PRIMARY KEY,"
						+ "userid TEXT ,"
						+ "username TEXT,"
						+ "userphoto TEXT,"
						+ "lastmsgid TEXT,"
						+ "unreadcount INTEGER,"
						+ "free1 TEXT,"
						+ "free2 TEXT,"
						+ "free3 INTEGER,"
						+ "free4 INTEGER,"
						+ "last_date TEXT"
						+ ");");
			}
			catch (SQLException e)
			{
				Log.e(TAG, e.getMessage());
			}
		}

		/**
		 * Only the messages, sinceid and synchromessage tables are dropped. The two
		 * private-message tables survive the upgrade, and the following onCreate leaves them as
		 * they were.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS messages");
			db.execSQL("DROP TABLE IF EXISTS sinceid");
			db.execSQL("DROP TABLE IF EXISTS synchromessage");
			onCreate(db);
		}
	}

}
