package com.ellaza.android.net;

/**
 * Gets the HTTP status of each reply (200 for a cache hit), or the code standing for a failure
 * (413 out of memory, 400 bad argument, 500 I/O error, 503 anything else).
 */
public interface HttpHandlerStateListener {
	void setHttpResponseState(HttpHandler handler, int httpCode);
}
