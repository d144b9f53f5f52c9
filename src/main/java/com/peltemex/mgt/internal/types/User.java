/*
 * Carries a user's profile as the server sends it: every field has a setter, and the fields the
 * screens read also have getters. Part of the profile is parcelled for passing between Android
 * components. writeToParcel writes eighteen flagged strings and then the stats behind a presence
 * int, and the private constructor reached through CREATOR reads them in the same order. Every
 * other field of a User rebuilt from a parcel comes back null, or 0 for the recommended-friends
 * count.
 */
package com.peltemex.mgt.internal.types;

import android.os.Parcel;
import android.os.Parcelable;

import com.peltemex.mgt.internal.util.ParcelUtils;

/**
 * A user as the server describes him. The parcel keeps what the screens show (the strings and
 * stats); the lists, city, settings and the other setter-only parts are not parceled.
 */
public class User implements MaopaoType, Parcelable {
	private String mId;
	private String mUserName;
	private String mPhoto;
	private String mGender;
	private String mSignature;
	private String mEmail;
	private String mPhone;
	/**
	 * Points come as text, and nothing in this class parses them.
	 */
	private String mPoints;
	private String mFriendstatus;
	private String mMatchby;
	private String mAccount;
	private String mTencent;
	private String mSinausername;
	private String mTSina;
	private String mPinyin;
	private String mRecommandtime;
	private String mRemark;
	private String mValidateText;
	/**
	 * The only field that is not a string and still survives parcelling.
	 */
	private Stats mStats;
	private City mCity;
	private Group<Badge> mBadges;
	private Group<Checkin> mPictures;
	private Checkin mCheckin;
	/**
	 * mCheckins, mCreated, mDeleteflag and the other strings from here down are not written to the
	 * parcel, unlike the strings above.
	 */
	private String mCheckins;
	private String mCreated;
	private String mDeleteflag;
	private String mFacebook;
	private String mFanFou;
	private Group<User> mFriendsInCommon;
	private Grade mGrade;
	private String mLastname;
	private Group<Venue> mMayorships;
	private String mModifyflag;
	/**
	 * A plain int, so a parcelled copy reads 0 here, not null.
	 */
	private int mRecommendfriendscount;
	private Settings mSettings;
	private Types mTypes;

	public User() {
	}

	/**
	 * Reads in the order writeToParcel writes: the strings, then a flag and the stats.
	 */
	private User(Parcel in) {
		// Each read consumes the flag int and, when that int is 1, the string. Swapping two lines
		// here without swapping them in writeToParcel would shift every later field by one.
		mId = ParcelUtils.readStringFromParcel(in);
		mUserName = ParcelUtils.readStringFromParcel(in);
		mPhoto = ParcelUtils.readStringFromParcel(in);
		mGender = ParcelUtils.readStringFromParcel(in);
		mSignature = ParcelUtils.readStringFromParcel(in);
		mEmail = ParcelUtils.readStringFromParcel(in);
		mPhone = ParcelUtils.readStringFromParcel(in);
		mPoints = ParcelUtils.readStringFromParcel(in);
		mFriendstatus = ParcelUtils.readStringFromParcel(in);
		mMatchby = ParcelUtils.readStringFromParcel(in);
		mAccount = ParcelUtils.readStringFromParcel(in);
		mTencent = ParcelUtils.readStringFromParcel(in);
		mSinausername = ParcelUtils.readStringFromParcel(in);
		mTSina = ParcelUtils.readStringFromParcel(in);
		mPinyin = ParcelUtils.readStringFromParcel(in);
		mRecommandtime = ParcelUtils.readStringFromParcel(in);
		mRemark = ParcelUtils.readStringFromParcel(in);
		mValidateText = ParcelUtils.readStringFromParcel(in);
		// The stats come after all eighteen strings. A 0 flag leaves mStats null.
		if (in.readInt() == 1) {
			mStats = in.readParcelable(Stats.class.getClassLoader());
		}
	}

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}

	public String getUserName() {
		return mUserName;
	}

	public void setUserName(String userName) {
		mUserName = userName;
	}

	public String getPhoto() {
		return mPhoto;
	}

	public void setPhoto(String photo) {
		mPhoto = photo;
	}

	public String getGender() {
		return mGender;
	}

	public void setGender(String gender) {
		mGender = gender;
	}

	public String getSignature() {
		return mSignature;
	}

	public void setSignature(String signature) {
		mSignature = signature;
	}

	public String getEmail() {
		return mEmail;
	}

	public void setEmail(String email) {
		mEmail = email;
	}

	public String getPhone() {
		return mPhone;
	}

	public void setPhone(String phone) {
		mPhone = phone;
	}

	public String getPoints() {
		return mPoints;
	}

	public void setPoints(String points) {
		mPoints = points;
	}

	public String getFriendstatus() {
		return mFriendstatus;
	}

	public void setFriendstatus(String friendstatus) {
		mFriendstatus = friendstatus;
	}

	public String getMatchby() {
		return mMatchby;
	}

	public void setMatchby(String matchby) {
		mMatchby = matchby;
	}

	public String getmAccount() {
		return mAccount;
	}

	public void setmAccount(String account) {
		mAccount = account;
	}

	public String getmTencent() {
		return mTencent;
	}

	public void setmTencent(String tencent) {
		mTencent = tencent;
	}

	public String getSinausername() {
		return mSinausername;
	}

	public void setSinausername(String sinausername) {
		mSinausername = sinausername;
	}

	public String getTSina() {
		return mTSina;
	}

	public void setTSina(String tSina) {
		mTSina = tSina;
	}

	public String getPinyin() {
		return mPinyin;
	}

	public void setPinyin(String pinyin) {
		mPinyin = pinyin;
	}

	public String getRecommandtime() {
		return mRecommandtime;
	}

	public void setRecommandtime(String recommandtime) {
		mRecommandtime = recommandtime;
	}

	public String getRemark() {
		return mRemark;
	}

	public void setRemark(String remark) {
		mRemark = remark;
	}

	public String getValidateText() {
		return mValidateText;
	}

	public void setValidateText(String validateText) {
		mValidateText = validateText;
	}

	/**
	 * Returns the object itself, not a copy, so changing it changes this user's stats.
	 */
	public Stats getStats() {
		return mStats;
	}

	public void setStats(Stats stats) {
		mStats = stats;
	}

	public City getCity() {
		return mCity;
	}

	public void setCity(City city) {
		mCity = city;
	}

	/**
	 * Returns the group held by this user, so adding to or removing from it changes this user's
	 * badges.
	 */
	public Group<Badge> getBadges() {
		return mBadges;
	}

	public void setBadges(Group<Badge> badges) {
		mBadges = badges;
	}

	public void setPictures(Group<Checkin> pictures) {
		mPictures = pictures;
	}

	public void setCheckin(Checkin checkin) {
		mCheckin = checkin;
	}

	public void setCheckins(String checkins) {
		mCheckins = checkins;
	}

	public void setCreated(String created) {
		mCreated = created;
	}

	public void setDeleteflag(String deleteflag) {
		mDeleteflag = deleteflag;
	}

	public void setFacebook(String facebook) {
		mFacebook = facebook;
	}

	public void setFanFou(String fanFou) {
		mFanFou = fanFou;
	}

	public void setFriendsInCommon(Group<User> friendsInCommon) {
		mFriendsInCommon = friendsInCommon;
	}

	public void setGrade(Grade grade) {
		mGrade = grade;
	}

	public void setLastname(String lastname) {
		mLastname = lastname;
	}

	public void setMayorships(Group<Venue> mayorships) {
		mMayorships = mayorships;
	}

	public String getModifyflag() {
		return mModifyflag;
	}

	public void setModifyflag(String modifyflag) {
		mModifyflag = modifyflag;
	}

	public void setRecommendfriendscount(int recommendfriendscount) {
		mRecommendfriendscount = recommendfriendscount;
	}

	/**
	 * The settings, like the types and the other setter-only fields, are not written to a parcel,
	 * so they are lost when a User passes through one.
	 */
	public void setSettings(Settings settings) {
		mSettings = settings;
	}

	public void setTypes(Types types) {
		mTypes = types;
	}

	@Override
	public int describeContents() {
		// Returns 0 because the parcel holds only strings, ints and the stats parcelable.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Each call writes 1 and then the string, or 0 alone for null. A null field therefore
		// comes back as null, not as an empty string.
		ParcelUtils.writeStringToParcel(out, mId);
		ParcelUtils.writeStringToParcel(out, mUserName);
		ParcelUtils.writeStringToParcel(out, mPhoto);
		ParcelUtils.writeStringToParcel(out, mGender);
		ParcelUtils.writeStringToParcel(out, mSignature);
		ParcelUtils.writeStringToParcel(out, mEmail);
		ParcelUtils.writeStringToParcel(out, mPhone);
		ParcelUtils.writeStringToParcel(out, mPoints);
		ParcelUtils.writeStringToParcel(out, mFriendstatus);
		ParcelUtils.writeStringToParcel(out, mMatchby);
		ParcelUtils.writeStringToParcel(out, mAccount);
		ParcelUtils.writeStringToParcel(out, mTencent);
		ParcelUtils.writeStringToParcel(out, mSinausername);
		ParcelUtils.writeStringToParcel(out, mTSina);
		ParcelUtils.writeStringToParcel(out, mPinyin);
		ParcelUtils.writeStringToParcel(out, mRecommandtime);
		ParcelUtils.writeStringToParcel(out, mRemark);
		ParcelUtils.writeStringToParcel(out, mValidateText);
		// The stats are written behind a 1 only when set. A 0 alone tells the constructor to leave
		// mStats null.
		if (mStats != null) {
			out.writeInt(1);
			out.writeParcelable(mStats, flags);
		} else {
			out.writeInt(0);
		}
	}

	/**
	 * Android calls createFromParcel to rebuild a User, as Tip's constructor does for a tip's
	 * author.
	 */
	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {

		public User createFromParcel(Parcel in) {
			return new User(in);
		}

		public User[] newArray(int size) {
			return new User[size];
		}
	};
}
