package com.peltemex.smack.maopao.smack.error;

/**
 * Thrown by the push message parsers when the XML can't be read.
 */
public class MaopaoParseException extends Exception {
	private static final long serialVersionUID = 1L;

	public MaopaoParseException(String message) {
		super(message);
	}
}
