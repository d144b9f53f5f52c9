/*
 * Checked exception that only carries a message; package-private, so only classes in this package
 * can use it directly.
 */
package com.peltemex.mgt.error;

class MaopaoedException extends Exception {
	private static final long serialVersionUID = 1L;

	public MaopaoedException(final String message) {
		super(message);
	}
}
