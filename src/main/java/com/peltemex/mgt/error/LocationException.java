/*
 * Exception whose message handle shows to the user unchanged; the no-argument form uses a fixed
 * default text.
 */
package com.peltemex.mgt.error;

public class LocationException extends MaopaoedException {
    private static final long serialVersionUID = 1L;

    public LocationException() {
        super("\u65e0\u6cd5\u786e\u5b9a\u4f60\u7684\u4f4d\u7f6e.");
    }

    public LocationException(final String message) {
        super(message);
    }
}
