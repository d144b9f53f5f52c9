/*
 * Holds a rank as three strings, the city, a message and a position, which are set through setters
 * and never read back by this class.
 */
package com.peltemex.mgt.internal.types;

/**
 * A user's rank in a city.
 */
public class Rank implements MaopaoType {
	private String mCity;
	private String mMessage;
	private String mPosition;

	public void setCity(String city) {
		mCity = city;
	}

	public void setMessage(String message) {
		mMessage = message;
	}

	public void setPosition(String position) {
		mPosition = position;
	}
}
