/*
 * Holds a user's settings as the server sends them, filled through setters; only pings can be read
 * back here.
 */
package com.peltemex.mgt.internal.types;

/**
 * A user's settings as the server keeps them.
 */
public class Settings implements MaopaoType {
	private String mFeedsKey;
	private String mPings;
	private String mNearbyRecommend;
	/**
	 * The three sharing flags and auto-approve are boxed Booleans, so each stays null, not false,
	 * until a setter gives it a value.
	 */
	private Boolean mSendtofacebook;
	private Boolean mSendtotwitter;
	private Boolean mSendtoSina;
	private Boolean mAutoApprove;

	public void setFeedsKey(String feedsKey) {
		mFeedsKey = feedsKey;
	}

	public String getPings() {
		return mPings;
	}

	public void setPings(String pings) {
		mPings = pings;
	}

	public void setNearbyRecommend(String nearbyRecommend) {
		mNearbyRecommend = nearbyRecommend;
	}

	public void setSendtofacebook(Boolean sendtofacebook) {
		mSendtofacebook = sendtofacebook;
	}

	public void setSendtotwitter(Boolean sendtotwitter) {
		mSendtotwitter = sendtotwitter;
	}

	public void setSendtoSina(Boolean sendtoSina) {
		mSendtoSina = sendtoSina;
	}

	public void setAutoApprove(Boolean autoApprove) {
		mAutoApprove = autoApprove;
	}
}
