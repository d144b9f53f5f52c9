/*
 * Carries three friend counters (all, pending, common) and a group of common users, and can be
 * passed as a Parcelable. writeToParcel writes the three ints, then a user count and that many
 * users, and the Parcel constructor reads them back in the same order through CREATOR.
 */
package com.peltemex.mgt.internal.types;

import android.os.Parcel;
import android.os.Parcelable;

public class FriendCount implements MaopaoType, Parcelable{
	public static final Parcelable.Creator<FriendCount> CREATOR = new Parcelable.Creator<FriendCount>(){

		@Override
		public FriendCount createFromParcel(Parcel in) {
			return new FriendCount(in);
		}

		@Override
		public FriendCount[] newArray(int size) {
			return new FriendCount[size];
		}
		
	};
	private int all;
	private int pending;
	private int common;
	private Group<User> commonuser;
	public int getAll() {
		return all;
	}
	public void setAll(int all) {
		this.all = all;
	}
	public int getPending() {
		return pending;
	}
	public void setPending(int pending) {
		this.pending = pending;
	}
	public int getCommon() {
		return common;
	}
	public void setCommon(int common) {
		this.common = common;
	}
	public Group<User> getCommonuser() {
		return commonuser;
	}
	public void setCommonuser(Group<User> commonuser) {
		this.commonuser = commonuser;
	}

	public FriendCount(){
		
	}
	
	/**
	 * Reads fields in the exact order writeToParcel writes them; changing one side alone shifts
	 * every later value.
	 */
	public FriendCount(Parcel in){
		this.all=in.readInt();
		this.pending=in.readInt();
		this.common=in.readInt();
		
		int myCommonuserCount;
		
		this.commonuser=new Group<User>();
		
		// The count prefix drives the loop, and each user is rebuilt with User's class loader; a
		// count of zero yields an empty, non-null group.
		myCommonuserCount=in.readInt();
		for(int i=0;i<myCommonuserCount;i++){
			User myUser=in.readParcelable(User.class.getClassLoader());
			this.commonuser.add(myUser);
		}
		
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
		dest.writeInt(this.all);
		dest.writeInt(this.pending);
		dest.writeInt(this.common);
		
		
		// A null group is written as count zero, so the reader still finds a count and rebuilds an
		// empty group rather than null.
		if(this.commonuser!=null){
			dest.writeInt(this.commonuser.size());
			for(int i=0;i<this.commonuser.size();i++){
				dest.writeParcelable(this.commonuser.get(i), flags);
			}
		}else{
			dest.writeInt(0);
		}
		
	}
}
