package com.peltemex.mgt.internal.types;

/**
 * The account name found for a device id.
 */
public class UserName implements MaopaoType {
	private String mUsername;

	public String getUsername() {
		return mUsername;
	}

	public void setUsername(String username) {
		mUsername = username;
	}
}
