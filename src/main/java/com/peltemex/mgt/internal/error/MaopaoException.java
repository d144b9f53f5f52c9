package com.peltemex.mgt.internal.error;

/**
 * Base of the app's own checked exceptions. getMessage() is the text shown to the user.
 */
public class MaopaoException extends Exception {
	private static final long serialVersionUID = 1L;

	public MaopaoException(String message) {
		super(message);
	}
}
