/*
 * Collects what a check-in returns: a message, point scores, badges, specials and mayorship news,
 * each set through a plain setter. Any group or the mayor reads null until it is set.
 */
package com.peltemex.mgt.internal.types;

/**
 * The answer to a check-in: message, points, new badges, specials met and mayorship news.
 */
public class CheckinResult implements MaopaoType {
	private String mMessage;
	private Group<Score> mScoring;
	private Group<Badge> mBadges;
	private Group<Special> mSpecials;
	private Mayor mMayor;

	public String getMessage() {
		return mMessage;
	}

	public void setMessage(String message) {
		mMessage = message;
	}

	public Group<Score> getScoring() {
		return mScoring;
	}

	public void setScoring(Group<Score> scoring) {
		mScoring = scoring;
	}

	public Group<Badge> getBadges() {
		return mBadges;
	}

	public void setBadges(Group<Badge> badges) {
		mBadges = badges;
	}

	public Group<Special> getSpecials() {
		return mSpecials;
	}

	public void setSpecials(Group<Special> specials) {
		mSpecials = specials;
	}

	public Mayor getMayor() {
		return mMayor;
	}

	public void setMayor(Mayor mayor) {
		mMayor = mayor;
	}
}
