package com.peltemex.smack.maopao.smack.error;

/**
 * Error of the push message parsers (com.peltemex.maopao.smack.parser).
 */
public class MaopaoError extends Exception {
	private static final long serialVersionUID = 1L;
}
