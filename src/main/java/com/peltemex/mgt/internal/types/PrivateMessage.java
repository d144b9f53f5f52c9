/*
 * Represents one private message together with the other user in the conversation, built either
 * from a database Cursor row or from a Parcel. The Cursor constructor copies named columns into
 * the fields and into a new User. The Parcel constructor and writeToParcel share one fixed field
 * order, with a 0/1 marker before the optional user and the read flag stored as an int.
 */
package com.peltemex.mgt.internal.types;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.peltemex.mgt.internal.util.ParcelUtils;

public class PrivateMessage implements MaopaoType,Parcelable {
	
	
	/**
	 * Possible values for mType; the class stores mType as given and never checks it against
	 * these.
	 */
	public final static int USER_TYPE_SENDER = 0;
	public final static int USER_TYPE_RECEIVER = 1;

    public static final Parcelable.Creator<PrivateMessage> CREATOR = new Parcelable.Creator<PrivateMessage>() { 
    	
        public PrivateMessage createFromParcel(Parcel in) { 
            return new PrivateMessage(in); 
        }   
  
        public PrivateMessage[] newArray(int size) { 
            return new PrivateMessage[size]; 
        } 
    }; 
    
	
	private String mId;
	private String mPhotoUrl;
	
	private String mMessage;
	private int mType;
	private String mCreateTime;
	private boolean mIsRead;
	
	
	private User mTargetUser;
	
	public PrivateMessage(){
	}
	
	public PrivateMessage(Cursor dataCursor){
		// A null cursor leaves every field at its default, including a null target user.
		if(dataCursor != null){
			mTargetUser = new User();
			// Each column is looked up by name, so the query behind the cursor must supply userid,
			// username, userphoto, msgid, content, type, picurl, create_date and readflag.
			mTargetUser.setId(dataCursor.getString(dataCursor
					.getColumnIndex("userid")));
			mTargetUser.setUserName(dataCursor.getString(dataCursor
					.getColumnIndex("username")));
			mTargetUser.setPhoto(dataCursor.getString(dataCursor
					.getColumnIndex("userphoto")));
			mId = dataCursor.getString(dataCursor
					.getColumnIndex("msgid"));
			mMessage = dataCursor.getString(dataCursor
					.getColumnIndex("content"));
			mType = dataCursor.getInt(dataCursor
					.getColumnIndex("type"));
			mPhotoUrl = dataCursor.getString(dataCursor
					.getColumnIndex("picurl"));
			mCreateTime = dataCursor.getString(dataCursor
					.getColumnIndex("create_date"));
			// Only the value 1 means read, so 0 or 2 both give false.
			mIsRead = dataCursor.getInt(dataCursor
					.getColumnIndex("readflag")) == 1;
		}
	}
    
    /**
     * Private, so outside code builds from a Parcel only through CREATOR. The read order is: id,
     * message, user marker and user, type, photo URL, create time, then read flag.
     */
    private PrivateMessage(Parcel in) { 
    	mId =  ParcelUtils.readStringFromParcel(in);
    	mMessage = ParcelUtils.readStringFromParcel(in);
    	// A marker of 1 means a user follows; any other value leaves mTargetUser null.
    	if (in.readInt() == 1) {
    		mTargetUser = in.readParcelable(User.class.getClassLoader());
    	}
        mType = in.readInt();
        mPhotoUrl = ParcelUtils.readStringFromParcel(in);
        mCreateTime = ParcelUtils.readStringFromParcel(in);
        mIsRead = in.readInt() == 1;
    } 
	
	@Override
    public int describeContents() { 
        return 0; 
    } 
	
	 @Override
	    public void writeToParcel(Parcel out, int flags) { 
	    	ParcelUtils.writeStringToParcel(out, mId);
	    	ParcelUtils.writeStringToParcel(out, mMessage);
	    	
	    	// The marker tells the reader whether a parcelable user follows, so a null user
	    	// round-trips as null.
	    	if (mTargetUser != null) {
	    		out.writeInt(1);
	    		out.writeParcelable(mTargetUser, flags);
	    	}else {
	    		out.writeInt(0);
	    	}
	        out.writeInt(mType);
	        ParcelUtils.writeStringToParcel(out, mPhotoUrl);
	        ParcelUtils.writeStringToParcel(out, mCreateTime);
	        
	        // The boolean is written as 1 or 0 to match the == 1 test in the Parcel constructor.
	        if (mIsRead) {
	        	out.writeInt(1);
	        }else {
	        	out.writeInt(0);
	        }
	    }

	public User getTargetUser() {
		return mTargetUser;
	}

	public void setTargetUser(User mTargetUser) {
		this.mTargetUser = mTargetUser;
	}

	public boolean isIsRead() {
		return mIsRead;
	}

	public void setIsRead(boolean mIsRead) {
		this.mIsRead = mIsRead;
	}

	public String getMessage() {
		return mMessage;
	}

	public void setMessage(String mMessage) {
		this.mMessage = mMessage;
	}

	public int getType() {
		return mType;
	}

	public void setType(int mType) {
		this.mType = mType;
	}

	public String getCreateTime() {
		return mCreateTime;
	}

	public void setCreateTime(String createtime) {
		this.mCreateTime = createtime;
	}

	public String getId() {
		return mId;
	}

	public void setId(String mId) {
		this.mId = mId;
	}

	public String getPhotoUrl() {
		return mPhotoUrl;
	}

	public void setPhotoUrl(String photoUrl) {
		this.mPhotoUrl = photoUrl;
	}
}
