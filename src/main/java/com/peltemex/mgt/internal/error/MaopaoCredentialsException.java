package com.peltemex.mgt.internal.error;

/**
 * Thrown when the server refuses the stored account and password.
 */
public class MaopaoCredentialsException extends MaopaoException {
	private static final long serialVersionUID = 1L;

	public MaopaoCredentialsException(String message) {
		super(message);
	}
}
