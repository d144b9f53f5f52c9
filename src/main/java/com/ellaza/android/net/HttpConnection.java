/*
 * Describes an HTTP request that is set up entirely through setters and then started by execute,
 * reporting its result, status code and chunked progress to three separate listeners.
 */
package com.ellaza.android.net;

public interface HttpConnection {
	void setRequestType(int type);

	void setRequestMethod(int method);

	void setRequestUrl(String url);

	void setHttpListener(HttpConnectionListener listener);

	void setHttpHandlerListener(HttpHandlerStateListener listener);

	void setPostData(byte[] data);

	void execute();

	void setCacheStyle(short cacheStyle);

	void setStateChangeListener(HttpStateListener listener);

	void setStateId(int id);

	void setUseCache(boolean bUseCache);

	void setUseGzip(boolean useGzip);
}
