/*
 * Stores an OAuth token and its token secret as strings, each set through its own setter.
 */
package com.peltemex.mgt.internal.types;

/**
 * OAuth token pair (&lt;oauth_token&gt;, &lt;oauth_token_secret&gt;).
 */
public class Credentials implements MaopaoType {
	private String mOauthToken;
	private String mOauthTokenSecret;

	public void setOauthToken(String oauthToken) {
		mOauthToken = oauthToken;
	}

	public void setOauthTokenSecret(String oauthTokenSecret) {
		mOauthTokenSecret = oauthTokenSecret;
	}
}
