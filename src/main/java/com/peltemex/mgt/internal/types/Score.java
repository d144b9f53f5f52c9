package com.peltemex.mgt.internal.types;

/**
 * One line of points in the check-in result; points is a whole number as text.
 */
public class Score implements MaopaoType {
	private String mIcon;
	private String mMessage;
	private String mPoints;

	public void setIcon(String icon) {
		mIcon = icon;
	}

	public String getMessage() {
		return mMessage;
	}

	public void setMessage(String message) {
		mMessage = message;
	}

	public String getPoints() {
		return mPoints;
	}

	public void setPoints(String points) {
		mPoints = points;
	}
}
