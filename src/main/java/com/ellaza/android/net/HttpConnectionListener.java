package com.ellaza.android.net;

/**
 * Called on the handler's worker thread when a request ends; result is null on failure.
 */
public interface HttpConnectionListener {
	void downloadEnd(HttpHandler handler, Object result);
}
