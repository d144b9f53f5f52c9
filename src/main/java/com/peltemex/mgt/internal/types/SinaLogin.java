package com.peltemex.mgt.internal.types;

/**
 * Answer of the sign-in through another site: on success the account and password to sign in
 * with.
 */
public class SinaLogin implements MaopaoType {
	private boolean mStatus;
	private String mAccount;
	private String mPassword;
	private String mMessage;
	private String mUsername;

	public boolean getStatus() {
		return mStatus;
	}

	public void setStatus(boolean status) {
		mStatus = status;
	}

	public String getAccount() {
		return mAccount;
	}

	public void setAccount(String account) {
		mAccount = account;
	}

	public String getPassword() {
		return mPassword;
	}

	public void setPassword(String password) {
		mPassword = password;
	}

	public void setMessage(String message) {
		mMessage = message;
	}

	public void setUsername(String username) {
		mUsername = username;
	}
}
