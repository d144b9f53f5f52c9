package com.peltemex.mgt.internal.error;

/**
 * Thrown when the server answers with an error element; the message is the server's text.
 */
public class MaopaoError extends MaopaoException {
	private static final long serialVersionUID = 1L;

	public MaopaoError(String message) {
		super(message);
	}
}
