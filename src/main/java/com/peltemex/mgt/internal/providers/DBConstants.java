/*
 * Holds the table names, column names, content URIs and sort orders for the notification
 * provider's tables, with one nested class per table that cannot be instantiated. Each content URI
 * is built from AUTHORITY plus a path segment, so changing AUTHORITY moves all of them together.
 * The synchronized-message table also carries prebuilt selection strings, each paired with an
 * argument array whose length equals that string's number of placeholders, so callers can filter
 * messages by groups of types.
 */
package com.peltemex.mgt.internal.providers;

import android.net.Uri;
import android.provider.BaseColumns;

import com.peltemex.mgt.internal.types.SynchroMessage;

public final class DBConstants {
    private static final boolean DEBUG = false;
    /**
     * The provider tag name
     */
    private static final String TAG = "Notify";

    /**
     * The provider authority
     */
    public static final String AUTHORITY =
        "com.peltemex.mgt.internal.providers.NotifyProvider";
    // This class cannot be instantiated
    private DBConstants() {}

    /**
     * Messages table
     */
    public static final class NotifyMessageTable implements BaseColumns {
        // This class cannot be instantiated
        private NotifyMessageTable() {}

        /**
         * The URI path below is the same as this table name; in SynchroMessageTable the two
         * differ.
         */
        public static final String TABLE_NAME = "messages";

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
                + "/messages");
        
        /**
         * DEFAULT_SORT_ORDER below repeats the literal "created" rather than using this constant,
         * so renaming the column means editing both.
         */
        public static final String CREATED_DATE = "created";
        
        public static final String TYPE="type";
        
        public static final String CONTENT="content";
        
        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "created desc";
    }
    /**
     * Private message conversations table
     */
    public static final class PrivateMessageTable implements BaseColumns {
        // This class cannot be instantiated
        private PrivateMessageTable() {}

        public static final String TABLE_NAME = "privatemessage";

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
                + "/privatemessage");
        
        public static final String USERID ="userid";
        
        public static final String USERNAME ="username";
        
        public static final String USERPHOTO="userphoto";
        
        public static final String LASTMSGID="lastmsgid";
        
        public static final String UNREADCOUNT="unreadcount";
        
        public static final String FREE1="free1";
        
        public static final String FREE2="free2";
        
        public static final String FREE3="free3";
        
        public static final String FREE4="free4";
        
        public static final String LAST_DATE="last_date";
        
        /**
         * Also a literal copy of LAST_DATE, giving the most recent conversation first.
         */
        public static final String DEFAULT_SORT_ORDER = "last_date desc";
    }
    /**
     * Private message details table
     */
    public static final class PrivateMessageDetailTable implements BaseColumns {
        // This class cannot be instantiated
        private PrivateMessageDetailTable() {}

        public static final String TABLE_NAME = "privatemessagedetail";

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
                + "/privatemessagedetail");
        
        public static final String USERID ="userid";
        
        /**
         * The constant is MESSAGEID but the column is "msgid"; SQL should use the constant rather
         * than a string typed from the name.
         */
        public static final String MESSAGEID="msgid"; 
        
        public static final String CONTENT ="content";
        
        public static final String PICURL="picurl";
        
        public static final String READFLAG ="readflag";
        
        /**
         * Unlike the other tables, this created-date column is "create_date", and the sort order
         * below depends on that exact string.
         */
        public static final String CREATED_DATE ="create_date";
        
        public static final String FREE1="free1";
        
        public static final String FREE2="free2";
        
        public static final String FREE3="free3";
        
        public static final String FREE4="free4";
        
        public static final String TYPE="type";
        
        
        public static final String DEFAULT_SORT_ORDER = "create_date desc";
    }
    /**
     * Since id table
     */
    public static final class SinceIDTable implements BaseColumns {
        // This class cannot be instantiated
        private SinceIDTable() {}

        /**
         * This class defines no CONTENT_URI, only a table name and one column besides those from
         * BaseColumns.
         */
        public static final String TABLE_NAME = "sinceid";

        public static final String LASTSINCEID = "lastsinceid";
    }
    /**
     * Synchronized messages table
     */
    public static final class SynchroMessageTable implements BaseColumns {
        // This class cannot be instantiated
        private SynchroMessageTable() {}

        /**
         * The table is "synchromessage" but the CONTENT_URI path is "synchromessages", so neither
         * can be derived from the other.
         */
        public static final String TABLE_NAME = "synchromessage";

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
                + "/synchromessages");
        
        public static final String USERID ="userid";
        
        public static final String CUSTOMID="customid";
        
        public static final String USERNAME ="username";
        
        public static final String PICURL ="picurl";
        
        public static final String SHOUT="shout";
        
        public static final String CREATED_DATE ="created";
        
        /**
         * Mixed-case column name; SQLite treats column names without regard to case, so
         * "originaltext" refers to the same column.
         */
        public static final String ORIGINALTEXT="OriginalText";
        
        public static final String TYPE="type";
        
        public static final String READFLAG ="readflag";
        
        public static final String DIGGCOUNT ="diggcount";
        
        /**
         * Expands to "created desc,readflag asc": newest first, and among rows with the same time,
         * the lower readflag value first.
         */
        public static final String DEFAULT_SORT_ORDER = CREATED_DATE + " desc," +READFLAG+" asc";

		public static final String MESSAGEID = "messageid";
		
		/**
		 * Five placeholders joined by OR, for example "type= ? or type= ? ...", bound in order to
		 * the five values of SYSTEM_MESSAGE_WHERE_CLAUSE_ARGS; adding a type means adding both a
		 * placeholder and a value.
		 */
		public static final String SYSTEM_MESSAGE_WHERE_CLAUSE =TYPE+"= ? or "+TYPE+"= ? or "+TYPE+"= ? or "+TYPE+"= ? or "+TYPE+"= ?";
		
		/**
		 * Three placeholders, matching the three values of COMMENT_MESSAGE_WHERE_CLAUSE_ARGS in
		 * order.
		 */
		public static final String COMMENT_MESSAGE_WHERE_CLAUSE =TYPE+"= ? or "+TYPE+"= ? or "+TYPE+"= ?";
		
		public static final String[] SYSTEM_MESSAGE_WHERE_CLAUSE_ARGS ={SynchroMessage.MESSAGE_TYPE_BADGE,SynchroMessage.MESSAGE_TYPE_FRIENDANSWER,
			SynchroMessage.MESSAGE_TYPE_FRIENDREQUEST,SynchroMessage.MESSAGE_TYPE_MAYOR,SynchroMessage.MESSAGE_TYPE_SYSTEM};
		
		public static final String[] COMMENT_MESSAGE_WHERE_CLAUSE_ARGS ={SynchroMessage.MESSAGE_TYPE_DIGG,SynchroMessage.MESSAGE_TYPE_COMMENT,
            	SynchroMessage.MESSAGE_TYPE_REPLY};
		
		/**
		 * Eight values: the five system types followed by the three comment types, in that order.
		 * A selection used with this array must have eight placeholders.
		 */
		public static final String[] ALL_MESSAGE_WHERE_CLAUSE_ARGS ={SynchroMessage.MESSAGE_TYPE_BADGE,SynchroMessage.MESSAGE_TYPE_FRIENDANSWER,
			SynchroMessage.MESSAGE_TYPE_FRIENDREQUEST,SynchroMessage.MESSAGE_TYPE_MAYOR,SynchroMessage.MESSAGE_TYPE_SYSTEM,SynchroMessage.MESSAGE_TYPE_DIGG,SynchroMessage.MESSAGE_TYPE_COMMENT,
        	SynchroMessage.MESSAGE_TYPE_REPLY};
		
    }
    
    
}
