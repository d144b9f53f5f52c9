/*
 * Defines column names, content URIs, MIME types and projections for the friends database that
 * FriendDBHelper manages. AUTHORITY is the authority FriendDBHelper registers in its UriMatcher,
 * so Friend.CONTENT_URI and its "friends/#" children resolve there.
 */
package com.peltemex.mgt.internal.providers;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * 好友列表数据库表
 * 
 * 
 */
public  class FriendsTable
{

	/**
	 * The provider authority
	 */
	public static final String AUTHORITY = "com.peltemex.mgt.internal.providers.FriendProvider";

	// This class cannot be instantiated
	private FriendsTable() {}
	
    /**
     * Columns of the table FriendDBHelper uses to hold at most one since-id row.
     */
    public static final class SinceId implements BaseColumns{
    	private SinceId()
    	{
    		// This class cannot be instantiated
    	}
    	/**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
                + "/sinceid");
        public static final String SINCEID = "sinceid";
        
        /**
         * storeSinceId looks up _ID through this projection, so dropping _ID would make
         * getColumnIndex return -1.
         */
        public static final String[] PART_PROJECTION = new String[] {
            SinceId._ID,
            SINCEID};
        
        
        
    }
    public static final class Friend implements BaseColumns {

        // This class cannot be instantiated
        private Friend() {}

        public static final String ACCOUNT="account";
        public static final String USERID = "userid";
        public static final String NICK_NAME = "nickname";
        public static final String NICK_NAME_PINYIN = "nickname_pinyin"; 
        public static final String PHOTO = "photo";
        public static final String EMAIL = "email";
        public static final String GENDER = "gender";
        /**
         * The column is named "mgroup"; a bare "group" would clash with the SQL keyword GROUP.
         */
        public static final String GROUP = "mgroup";
        public static final String SINA = "sina";
        public static final String PHONE ="phone";
        public static final String SIGNATURE="signature";
        
        
        
        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
                + "/friends");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of friends.
         */
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.maopao.friend";

        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single
         * friend.
         */
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.maopao.friend";

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = NICK_NAME_PINYIN +" ASC";

        /**
         * Order used by the prefix query in FriendDBHelper.search.
         */
        public static final String NICKNAME_ORDER = NICK_NAME +" ASC";
        
        
        
        
        /**
         * The sync code uses this projection only to test whether a row with the given userid
         * exists.
         */
        public static final String[] PART_PROJECTION = new String[] {
            Friend._ID,
            ACCOUNT,
            USERID,
            NICK_NAME,
            PHOTO,
            SIGNATURE
            };
        
        /**
         * Every column in the friends table except gender and mgroup.
         */
        public static final String[] SEARCH_PROJECTION = new String[]{
        	Friend._ID,
        	ACCOUNT,
        	USERID,
        	NICK_NAME,
        	NICK_NAME_PINYIN,
        	SIGNATURE,
        	EMAIL,
        	PHONE,
        	SINA,
        	PHOTO
        
        };
        
        public static final String[] DETAIL_PROJECTION = new String[]{
        	Friend._ID,
        	
        	USERID,
        	NICK_NAME,
        	NICK_NAME_PINYIN,
        	PHOTO,
        	EMAIL,
        	PHONE,
        	SINA
        };
        
        /**
         * _ID plus the one-character group that generateContentValues takes from the cleaned
         * pinyin.
         */
        public static final String[] GROUP_PROJECTION = new String[]{
        	Friend._ID,
        	GROUP
        };
        
        
        
        
        
        }
}
