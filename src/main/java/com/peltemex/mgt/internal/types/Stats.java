/*
 * Holds a set of counters and related objects (check-in totals, here-now text, a Mayor,
 * per-category counts, a FriendCount, rank and points) and moves them through an Android Parcel.
 * Values are filled through setters, or rebuilt by CREATOR, which calls the private Parcel
 * constructor. That constructor reads fields in exactly the order writeToParcel writes them, so
 * the two lists must always change together.
 */
package com.peltemex.mgt.internal.types;

import android.os.Parcel;
import android.os.Parcelable;

import com.peltemex.mgt.internal.util.ParcelUtils;

public class Stats implements MaopaoType, Parcelable
{
	private Beenhere mBeenhere;
	private int mCheckins;
	private String mHereNow;
	private Mayor mMayor;
	/**
	 * The count fields start at zero, and the other ints default to zero by language rule, so a
	 * Stats built with the no-argument constructor reports zero for any count not set.
	 */
	private int mayorcount=0;
	private int badgecount=0;
	private int tipcount=0;
	private int todocount=0;
	private int checkincount=0;
	private FriendCount friendcount;
	private int commentcount=0;
	private int diggcount=0;
	private int mUnique_vistors=0;
	private int piccount=0;
	private String rank;
	private String isOk;
	private String points;
	private int mFriendherenow;
	private int mStrangerherenow;
	
	
	
	
	public int getStrangerherenow() {
		return mStrangerherenow;
	}
	public void setStrangerherenow(int strangerherenow) {
		mStrangerherenow = strangerherenow;
	}
	public int getFriendherenow() {
		return mFriendherenow;
	}
	public void setFriendherenow(int friendherenow) {
		mFriendherenow = friendherenow;
	}
	/**
	 * Leaves every reference field null and every count zero; callers fill it through setters.
	 */
	public Stats()
	{
		
	}
	/**
	 * Reads in the fixed order writeToParcel uses: Beenhere, check-ins, here-now, Mayor, then nine
	 * ints from mayorcount to piccount with friendcount between checkincount and commentcount,
	 * then rank, points and the two here-now ints. Inserting or moving a single read shifts every
	 * later value.
	 */
	private Stats(Parcel in)
	{
		
		// Each nested Parcelable is read with its own class loader so the Parcel can locate that
		// class's CREATOR.
		mBeenhere = in.readParcelable(Beenhere.class.getClassLoader());
		mCheckins = in.readInt();
		// Strings go through ParcelUtils, so writeToParcel must use the matching ParcelUtils write
		// for the same field and position.
		mHereNow = ParcelUtils.readStringFromParcel(in);
		mMayor = in.readParcelable(Mayor.class.getClassLoader());
		mayorcount=in.readInt();
		 badgecount=in.readInt();
		 tipcount=in.readInt();
		 todocount=in.readInt();
		 checkincount=in.readInt();
		 friendcount=in.readParcelable(FriendCount.class.getClassLoader());
		 commentcount=in.readInt();
		 diggcount=in.readInt();
		 mUnique_vistors=in.readInt();
		 piccount=in.readInt();
		rank=ParcelUtils.readStringFromParcel(in);
		 points=ParcelUtils.readStringFromParcel(in);
		mFriendherenow=in.readInt();
		mStrangerherenow=in.readInt();
	}

	public String getPoints() {
		return points;
	}
	public void setPoints(String points) {
		this.points = points;
	}
	public String getRank() {
		return rank;
	}
	public void setRank(String rank) {
		this.rank = rank;
	}
	public int getPiccount() {
		return piccount;
	}
	public void setPiccount(int piccount) {
		this.piccount = piccount;
	}

	public Beenhere getBeenhere()
	{
		return mBeenhere;
	}

	public void setBeenhere(Beenhere beenhere)
	{
		mBeenhere = beenhere;
	}

	public int getCheckins()
	{
		return mCheckins;
	}

	public void setCheckins(int checkins)
	{
		mCheckins = checkins;
	}

	public String getHereNow()
	{
		return mHereNow;
	}

	public void setHereNow(String herenow)
	{
		mHereNow = herenow;
	}

	public Mayor getMayor()
	{
		return mMayor;
	}

	public void setMayor(Mayor mayor)
	{
		mMayor = mayor;
	}


	public void setVistorsCount(int vistorscount)
	{
		mUnique_vistors = vistorscount;
	}

	public int getVistorsCount()
	{
		return mUnique_vistors;
	}

	/**
	 * Writes in the order the Parcel constructor reads; flags are passed on to the nested
	 * Parcelables.
	 */
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeParcelable(mBeenhere, flags);
		out.writeInt(mCheckins);
		ParcelUtils.writeStringToParcel(out, mHereNow);
		out.writeParcelable(mMayor, flags);
		out.writeInt(mayorcount);
		 out.writeInt(badgecount);
		 out.writeInt(tipcount);
		 out.writeInt(todocount);
		 out.writeInt(checkincount);
		 out.writeParcelable(friendcount, flags);
		 out.writeInt(commentcount);
		 out.writeInt(diggcount);	
		 out.writeInt(mUnique_vistors);
		 out.writeInt(piccount);
		 
		 ParcelUtils.writeStringToParcel(out, rank);
		 ParcelUtils.writeStringToParcel(out, points); 
		 out.writeInt(mFriendherenow);
		 out.writeInt(mStrangerherenow);
	}

	/**
	 * Returns 0 because no field holds a file descriptor.
	 */
	public int describeContents()
	{
		return 0;
	}

	/**
	 * Parcel looks up this static CREATOR to rebuild a Stats; newArray only allocates, leaving
	 * every slot null.
	 */
	public static final Parcelable.Creator<Stats> CREATOR = new Parcelable.Creator<Stats>()
	{

		public Stats createFromParcel(Parcel in)
		{
			return new Stats(in);
		}

		public Stats[] newArray(int size)
		{
			return new Stats[size];
		}
	};
	public int getMayorcount() {
		return mayorcount;
	}
	public void setMayorcount(int mayorcount) {
		this.mayorcount = mayorcount;
	}
	public int getBadgecount() {
		return badgecount;
	}
	public void setBadgecount(int badgecount) {
		this.badgecount = badgecount;
	}
	public int getTipcount() {
		return tipcount;
	}
	public void setTipcount(int tipcount) {
		this.tipcount = tipcount;
	}
	public int getTodocount() {
		return todocount;
	}
	public void setTodocount(int todocount) {
		this.todocount = todocount;
	}
	public FriendCount getFriendcount() {
		return friendcount;
	}
	public void setFriendcount(FriendCount friendcount) {
		this.friendcount = friendcount;
	}
	public int getCommentcount() {
		return commentcount;
	}
	public void setCommentcount(int commentcount) {
		this.commentcount = commentcount;
	}
	public int getDiggcount() {
		return diggcount;
	}
	public void setDiggcount(int diggcount) {
		this.diggcount = diggcount;
	}
	public int getCheckincount() {
		return checkincount;
	}
	public void setCheckincount(int checkincount) {
		this.checkincount = checkincount;
	}
	
}
