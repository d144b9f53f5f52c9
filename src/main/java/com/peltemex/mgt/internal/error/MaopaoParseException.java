package com.peltemex.mgt.internal.error;

/**
 * Thrown when an answer can't be read as the expected XML.
 */
public class MaopaoParseException extends MaopaoException {
	private static final long serialVersionUID = 1L;

	public MaopaoParseException(String message) {
		super(message);
	}
}
