/*
 * Models one message, built either from a database Cursor row or from a Parcel, and turns it into
 * display text. The type string decides its shape: digg messages carry a group of users packed
 * into one username column, while other types carry a single User. getShowText and
 * getFirstLineText branch on the same type constants to choose what to show. writeToParcel and the
 * Parcel constructor share one field order, with presence flags and counts for the optional parts,
 * and must be edited together.
 */
package com.peltemex.mgt.internal.types;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.peltemex.mgt.internal.util.ParcelUtils;

public class SynchroMessage implements MaopaoType, Parcelable
{
	/**
	 * Type constants are compared with mType through equals, so a stored type must match them
	 * exactly, case included.
	 */
	public static final String MESSAGE_GROUP_COMMENT = "comment";
	public static final String MESSAGE_GROUP_PRIVATE = "private";
	public static final String MESSAGE_GROUP_SYSTEM = "system";
	public static String MESSAGE_TYPE_CHECKIN = "checkin";
	public static String MESSAGE_TYPE_DIGG = "digg";
	public static String MESSAGE_TYPE_REPLY = "reply";
	public static String MESSAGE_TYPE_COMMENT = "comment";
	
	//private
	public static String MESSAGE_TYPE_PRIVATE = "privatemsg";
	public static String MESSAGE_TYPE_FRIENDREQUEST = "friendrequest";
	public static String MESSAGE_TYPE_FRIENDANSWER = "friendanswer";
	//system
	public static String MESSAGE_TYPE_MAYOR = "mayor";
	public static String MESSAGE_TYPE_BADGE = "badge";
	public static String MESSAGE_TYPE_SYSTEM = "system";
	public static String MESSAGE_TYPE_DELETE = "delete";
	public static String MESSAGE_TYPE_RECOMMEND = "recommend";
	/**
	 * Separators for the packed username column of a digg row. String.split takes them as regular
	 * expressions, but they contain only letters and digits, so they match literally.
	 */
	public static String MESSAGE_USERS_SPLIT = "0x11";
	public static String MESSAGE_NAME_AND_ID_SPLIT = "0x12";
	private Group<User> mDiggsUser;
	private int mStrangersCount;
	private Group<Group<User>> mRecommendUser;
	private User mUser;
	private String mMessageID;
	private String mType;
	private String mCustomId;
	private String mPicurl;
	private String mShout;
	private int mDiggcount;
	private boolean mIsRead =false;
	private String mOriginalText;
	private String mCreateTime;
	private PrivateMessage mPrivateMessage;

	public SynchroMessage()
	{

	}
	/**
	 * Needs the cursor positioned on a row that has every column read below. The type column must
	 * be non-null because it is dereferenced first. mStrangersCount, mRecommendUser and
	 * mPrivateMessage are left unset here.
	 */
	public SynchroMessage(Cursor dataCursor)
	{
		mType = dataCursor.getString(dataCursor.getColumnIndex("type"));
		// A non-digg row describes one sender; friend request and answer rows also reuse picurl as
		// that sender's photo.
		if(!mType.equals(MESSAGE_TYPE_DIGG)){
			mUser = new User();
			mUser.setUserName(dataCursor.getString(dataCursor.getColumnIndex("username")));
			mUser.setId(dataCursor.getString(dataCursor.getColumnIndex("userid")));
			if(mType.equals(MESSAGE_TYPE_FRIENDREQUEST) || mType.equals(MESSAGE_TYPE_FRIENDANSWER)){
				mUser.setPhoto(dataCursor.getString(dataCursor.getColumnIndex("picurl")));
			}
		}else{
			mDiggsUser = new Group<User>();
			// Splits first into entries on MESSAGE_USERS_SPLIT, then each entry into name and id
			// on MESSAGE_NAME_AND_ID_SPLIT. For example, amy{N}7{U}bob{N}9, with {U} and {N}
			// marking the two separators, yields amy with id 7 and bob with id 9. Each entry must
			// contain the name separator, or reading index 1 throws
			// ArrayIndexOutOfBoundsException.
			String []NameAndIDs = dataCursor.getString(dataCursor.getColumnIndex("username")).split(MESSAGE_USERS_SPLIT);
			for(int i=0; i < NameAndIDs.length; ++i){
				String []nameAndid = NameAndIDs[i].split(MESSAGE_NAME_AND_ID_SPLIT);
				User tempUser = new User();
				tempUser.setUserName(nameAndid[0]);
				tempUser.setId(nameAndid[1]);
				mDiggsUser.add(tempUser);
			}
		}
		mMessageID = dataCursor.getString(dataCursor.getColumnIndex("messageid"));
		mCustomId = dataCursor.getString(dataCursor.getColumnIndex("customid"));	
		mPicurl = dataCursor.getString(dataCursor.getColumnIndex("picurl"));
		mShout = dataCursor.getString(dataCursor.getColumnIndex("shout"));
		mDiggcount = dataCursor.getInt(dataCursor.getColumnIndex("diggcount"));
		// Only 1 counts as read; 0 or any other value reads as unread.
		mIsRead = (1==dataCursor.getInt(dataCursor.getColumnIndex("readflag"))) ? true : false;
		mOriginalText = dataCursor.getString(dataCursor.getColumnIndex("OriginalText"));
		mCreateTime = dataCursor.getString(dataCursor.getColumnIndex("created"));
	}
	/**
	 * Optional user and private message are each preceded by an int flag, where 1 means present.
	 * Digg users and each recommend group are preceded by their size. Both groups always come back
	 * non-null, and empty when the writer had null. The read flag is not in this layout, so it
	 * comes back false.
	 */
	public SynchroMessage(Parcel in)
	{
		mCustomId = ParcelUtils.readStringFromParcel(in);
		mType = ParcelUtils.readStringFromParcel(in);
		mPicurl = ParcelUtils.readStringFromParcel(in);
		mShout = ParcelUtils.readStringFromParcel(in);
		mDiggcount = in.readInt();
		int userExist = in.readInt();
		if(userExist == 1){
			mUser = in.readParcelable(User.class.getClassLoader());
		}
		mOriginalText = ParcelUtils.readStringFromParcel(in);
		mCreateTime = ParcelUtils.readStringFromParcel(in);
		mDiggsUser = new Group<User>();
		int numUsers= in.readInt();
		for(int i=0; i < numUsers; ++i){
			User user = in.readParcelable(User.class.getClassLoader());
			mDiggsUser.add(user);
		}
		mMessageID = ParcelUtils.readStringFromParcel(in);
		mStrangersCount = in.readInt();
		mRecommendUser = new Group<Group<User>>();
		int recommendUsersGroupNum= in.readInt();
		// Example: two groups of 2 and 0 users arrive as 2, then 2, user, user, then 0.
		for(int i=0; i < recommendUsersGroupNum; ++i){
			int userSize = in.readInt();
			Group<User> groupUser = new Group<User>();
			for(int index=0; index < userSize; ++index){
				User user = in.readParcelable(User.class.getClassLoader());
				groupUser.add(user);
			}
			mRecommendUser.add(groupUser);
		}
		int privateMessageExit = in.readInt();
		if(privateMessageExit == 1){
			mPrivateMessage = in.readParcelable(PrivateMessage.class.getClassLoader());
		}
	}
	/**
	 * Writes the layout the Parcel constructor reads, writing a size of 0 for a null group, so the
	 * reader rebuilds it as an empty group.
	 */
	public void writeToParcel(Parcel out, int flags)
	{
		ParcelUtils.writeStringToParcel(out, mCustomId);
		ParcelUtils.writeStringToParcel(out, mType);
		ParcelUtils.writeStringToParcel(out, mPicurl);
		ParcelUtils.writeStringToParcel(out, mShout);
		out.writeInt(mDiggcount);
		if(mUser != null){
			out.writeInt(1);
			out.writeParcelable(mUser, flags);
		}else{
			out.writeInt(0);
		}
		ParcelUtils.writeStringToParcel(out, mOriginalText);
		ParcelUtils.writeStringToParcel(out, mCreateTime);
		if(mDiggsUser != null){
			out.writeInt(mDiggsUser.size());
			for(int i=0; i < mDiggsUser.size(); ++i)
				out.writeParcelable((User)mDiggsUser.get(i), flags);
		}else{
			out.writeInt(0);
		}
		ParcelUtils.writeStringToParcel(out, mMessageID);
		out.writeInt(mStrangersCount);
		if(mRecommendUser != null){
			out.writeInt(mRecommendUser.size());
			Group<User> groupUser;
			for(int i=0; i < mRecommendUser.size(); ++i){
				groupUser = mRecommendUser.get(i);
				int userSize = groupUser.size();
				out.writeInt(userSize);
				for(int index = 0; index < userSize; ++index){
					out.writeParcelable((User)(groupUser.get(index)), flags);
				}
			}
		}else{
			out.writeInt(0);
		}
		if(mPrivateMessage != null){
			out.writeInt(1);
			out.writeParcelable(mPrivateMessage, flags);
		}else{
			out.writeInt(0);
		}
	}

	public int describeContents()
	{
		return 0;
	}
	
	/**
	 * Builds the body line. For digg, it joins names with a full-width comma, drops the trailing
	 * comma, and adds a suffix when mDiggcount exceeds the listed users: amy and bob with
	 * mDiggcount 5 give amy，bob plus the suffix. At least one digg user is required, since an
	 * empty builder makes the substring end -1. System returns the shout, the other listed types
	 * return the original text, and unmatched types such as privatemsg or delete return an empty
	 * string.
	 */
	public String getShowText() {
		String result = "";
		if(mType.equals(MESSAGE_TYPE_DIGG)){
			StringBuilder namesBuilder = new StringBuilder();
			for(User item : mDiggsUser){
				namesBuilder.append(item.getUserName()).append("，");
			}
			result = namesBuilder.substring(0, namesBuilder.length()-1);
			if(mDiggcount > mDiggsUser.size()){
				result += " ...等人";
			}
		}else if(mType.equals(MESSAGE_TYPE_REPLY)){
			result = mOriginalText;
		}else if(mType.equals(MESSAGE_TYPE_COMMENT)){
			result = mOriginalText;
		}else if(mType.equals(MESSAGE_TYPE_FRIENDREQUEST)){
			result = mOriginalText;
		}else if(mType.equals(MESSAGE_TYPE_FRIENDANSWER)){
			result = mOriginalText;
		}else if(mType.equals(MESSAGE_TYPE_MAYOR)){
			result = mOriginalText;
		}else if(mType.equals(MESSAGE_TYPE_BADGE)){
			result = mOriginalText;
		}else if(mType.equals(MESSAGE_TYPE_SYSTEM)){
			result = mShout;
		}else if(mType.equals(MESSAGE_TYPE_RECOMMEND)){
			result = mOriginalText;
		}
		
		return result;
	}
	
	/**
	 * Builds the heading line. Digg shows the count with a fixed suffix; mayor and unmatched
	 * types, recommend included, get fixed labels; the rest show mUser's name, so they need mUser
	 * set, which a digg row from the cursor lacks.
	 */
	public String getFirstLineText() {
		String result = "";
		if(mType.equals(MESSAGE_TYPE_DIGG)){
			result = mDiggcount+"人赞";
		}else if(mType.equals(MESSAGE_TYPE_REPLY)){
			result = mUser.getUserName();
		}else if(mType.equals(MESSAGE_TYPE_COMMENT)){
			result = mUser.getUserName();
		}else if(mType.equals(MESSAGE_TYPE_FRIENDREQUEST)){
			result = mUser.getUserName();
		}else if(mType.equals(MESSAGE_TYPE_FRIENDANSWER)){
			result = mUser.getUserName();
		}else if(mType.equals(MESSAGE_TYPE_MAYOR)){
			result = "系统消息";
		}else if(mType.equals(MESSAGE_TYPE_BADGE)){
			result = mUser.getUserName();
		}else if(mType.equals(MESSAGE_TYPE_SYSTEM)){
			result = mUser.getUserName();
		}else{
			result = "未知消息类型";
		}
		
		return result;
	}
	
	public String getCustomID()
	{
		return mCustomId;
	}

	public void setCustomID(String id)
	{
		mCustomId = id;
	}
	public String getType()
	{
		return mType;
	}
	public void setType(String type)
	{
		mType = type;
	}
	public String getPicurl()
	{
		return mPicurl;
	}
	public void setPicurl(String picurl)
	{
		mPicurl = picurl;
	}
	public String getShout()
	{
		return mShout;
	}
	public void setShout(String shout)
	{
		mShout = shout;
	}
	public int getDiggcount()
	{
		return mDiggcount;
	}
	public void setDiggcount(int diggcount)
	{
		mDiggcount = diggcount;
	}
	public boolean IsRead()
	{
		return mIsRead;
	}
	public void setIsRead(boolean isRead)
	{
		mIsRead = isRead;
	}
	public String getOriginalText()
	{
		return mOriginalText;
	}
	public void setOriginalText(String text)
	{
		mOriginalText = text;
	}
	public User getUser()
	{
		return mUser;
	}
	public void setUser(User user)
	{
		mUser = user;
	}
	public String getCreateTime()
	{
		return mCreateTime;
	}
	public void setCreateTime(String createtime)
	{
		mCreateTime = createtime;
	}
	public String getMessageID()
	{
		return mMessageID;
	}
	public void setMessageID(String msgid)
	{
		mMessageID = msgid;
	}
	public Group<User> getDiggUsers()
	{
		return mDiggsUser;
	}
	public void setDiggUsers(Group<User> users)
	{
		mDiggsUser = users;
	}
	public int getStrangersCount()
	{
		return mStrangersCount;
	}
	public void setStrangersCount(int strangersCount)
	{
		mStrangersCount = strangersCount;
	}
	public Group<Group<User>> getRecommendUser()
	{
		return mRecommendUser;
	}
	public void setRecommendUser(Group<Group<User>> recommendUser)
	{
		mRecommendUser = recommendUser;
	}
	public PrivateMessage getPrivateMessage()
	{
		return mPrivateMessage;
	}
	public void setPrivateMessage(PrivateMessage privateMessage)
	{
		mPrivateMessage = privateMessage;
	}

	/**
	 * Parcel uses this CREATOR to rebuild messages, including ones nested through writeParcelable.
	 */
	public static final Parcelable.Creator<SynchroMessage> CREATOR = new Parcelable.Creator<SynchroMessage>()
	{

		public SynchroMessage createFromParcel(Parcel in)
		{
			return new SynchroMessage(in);
		}

		public SynchroMessage[] newArray(int size)
		{
			return new SynchroMessage[size];
		}
	};
}
