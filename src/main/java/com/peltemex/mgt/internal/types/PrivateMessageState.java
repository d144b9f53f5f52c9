/*
 * Summarizes one conversation for a message list: the other user's id, name and photo, the last
 * update time, the last message id and content, and an unread count. It is filled from a Cursor
 * row by column name or from a Parcel. writeToParcel writes the seven fields in the same order the
 * private Parcel constructor reads them. getFirstLineText and getShowText derive the display
 * strings from the stored fields.
 */
package com.peltemex.mgt.internal.types;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.peltemex.mgt.internal.util.ParcelUtils;

public class PrivateMessageState implements MaopaoType,Parcelable {
	
	
    public static final Parcelable.Creator<PrivateMessageState> CREATOR = new Parcelable.Creator<PrivateMessageState>() { 
        @Override 
        public PrivateMessageState createFromParcel(Parcel in) { 
            return new PrivateMessageState(in); 
        }   
  
        @Override 
        public PrivateMessageState[] newArray(int size) { 
            return new PrivateMessageState[size]; 
        } 
    }; 
	
	private String mUserId;
	private String mUserName;
	private String mLastUpdate;
	private String mLastMsgID;
	private int mUnReadConut;
	private String mUserPhoto;
	private String mLastMsgContent;
	
	
	public PrivateMessageState(){
		
	}
	
	/**
	 * Unlike PrivateMessage's Cursor constructor, there is no null check here. The cursor must be
	 * non-null, positioned on a row, and supply all seven named columns.
	 */
	public PrivateMessageState(Cursor dataCursor){
		mUserId = dataCursor.getString(dataCursor
				.getColumnIndex("userid"));
		mUserName = dataCursor.getString(dataCursor
				.getColumnIndex("username"));
		mLastUpdate = dataCursor.getString(dataCursor
				.getColumnIndex("last_date"));
		mLastMsgID = dataCursor.getString(dataCursor
				.getColumnIndex("lastmsgid"));
		// The unread count comes from an integer column; a SQL NULL would read as 0 through
		// getInt.
		mUnReadConut = dataCursor.getInt(dataCursor
				.getColumnIndex("unreadcount"));
		mUserPhoto = dataCursor.getString(dataCursor
				.getColumnIndex("userphoto"));
		mLastMsgContent = dataCursor.getString(dataCursor
				.getColumnIndex("content"));
	}
    
    
	public String getLastMsgContent() {
		return mLastMsgContent;
	}

	public void setLastMsgContent(String lastMsgContent) {
		this.mLastMsgContent = lastMsgContent;
	}

	public String getUserId() {
		return mUserId;
	}

	public void setUserId(String userId) {
		this.mUserId = userId;
	}

	public String getUserName() {
		return mUserName;
	}

	public void setUserName(String userName) {
		this.mUserName = userName;
	}

	public String getLastUpdate() {
		return mLastUpdate;
	}

	public void setLastUpdate(String lastUpdate) {
		this.mLastUpdate = lastUpdate;
	}

	public String getLastMsgID() {
		return mLastMsgID;
	}

	public void setLastMsgID(String lastMsgID) {
		this.mLastMsgID = lastMsgID;
	}

	public int getUnReadConut() {
		return mUnReadConut;
	}

	public void setUnReadConut(int unRReadConut) {
		this.mUnReadConut = unRReadConut;
	}
	
	public String getUserPhoto(){
		return mUserPhoto;
	}

	public void setUserPhoto(String userPhoto) {
		this.mUserPhoto = userPhoto;
	}

    /**
     * The unread count is appended in brackets only when it is positive: name "user1" with 3
     * unread gives "user1 [3]", and with 0 gives just "user1".
     */
    public String getFirstLineText() {
    	return mUnReadConut > 0 ? mUserName + " [" + mUnReadConut + "]" : mUserName;
    }
    
    /**
     * Returns the last message content as stored; it is null if never set.
     */
    public String getShowText(){
    	return mLastMsgContent;
    }

    /**
     * Read order must match writeToParcel exactly: four strings, the int count, then two strings.
     */
    private PrivateMessageState(Parcel in) { 
        mUserId=ParcelUtils.readStringFromParcel(in);
        mUserName = ParcelUtils.readStringFromParcel(in);
        mLastUpdate = ParcelUtils.readStringFromParcel(in);
        mLastMsgID = ParcelUtils.readStringFromParcel(in);
        mUnReadConut = in.readInt();
        mUserPhoto = ParcelUtils.readStringFromParcel(in);
        mLastMsgContent = ParcelUtils.readStringFromParcel(in);
    }
	
	@Override
    public int describeContents() { 
        return 0; 
    } 
	
	 @Override
	    public void writeToParcel(Parcel out, int flags) { 
		 
		 ParcelUtils.writeStringToParcel(out, mUserId);
		 ParcelUtils.writeStringToParcel(out, mUserName);
		 ParcelUtils.writeStringToParcel(out, mLastUpdate);
		 ParcelUtils.writeStringToParcel(out, mLastMsgID);
	     // The int sits between the fourth and fifth strings; moving it on one side only corrupts
	     // every later field.
	     out.writeInt(mUnReadConut);
	     ParcelUtils.writeStringToParcel(out, mUserPhoto);
	     ParcelUtils.writeStringToParcel(out, mLastMsgContent);
	    }
	
}
