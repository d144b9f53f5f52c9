/*
 * Carries three tip counts, total, friend and my, and passes them through an Android Parcel as
 * three ints. The private Parcel constructor, reached through CREATOR, reads them back in the same
 * order writeToParcel writes them.
 */
package com.peltemex.mgt.internal.types;

import android.os.Parcel;
import android.os.Parcelable;

public class TipStats implements MaopaoType, Parcelable
{

	private static final boolean DEBUG = false;
	private static final String TAG = "TipStats";
	/**
	 * Counts start at zero, so a TipStats made with the no-argument constructor reports zeros
	 * until set.
	 */
	private int mTotalCount = 0;
	private int mFriendCount = 0;
	private int mMyCount = 0;

	public TipStats()
	{

	}

	private TipStats(Parcel in)
	{
		mTotalCount = in.readInt();
		mFriendCount = in.readInt();
		mMyCount = in.readInt();
	}

	public int getTotalCount()
	{
		return mTotalCount;
	}

	public void setTotalCount(int totalCount)
	{
		mTotalCount = totalCount;
	}

	public int getFriendCount()
	{
		return mFriendCount;
	}

	public void setFriendCount(int friendCount)
	{
		mFriendCount = friendCount;
	}

	public int getMyCount()
	{
		return mMyCount;
	}

	public void setMyCount(int myCount)
	{
		mMyCount = myCount;
	}

	public int describeContents()
	{
		return 0;
	}

	/**
	 * The order must stay total, friend, my to match the Parcel constructor; swapping two writes
	 * swaps those values on read.
	 */
	public void writeToParcel(Parcel dest, int flags)
	{

		dest.writeInt(mTotalCount);
		dest.writeInt(mFriendCount);
		dest.writeInt(mMyCount);
	}

	public static final Parcelable.Creator<TipStats> CREATOR = new Parcelable.Creator<TipStats>()
	{

		public TipStats createFromParcel(Parcel in)
		{
			return new TipStats(in);
		}

		public TipStats[] newArray(int size)
		{
			return new TipStats[size];
		}
	};
}
