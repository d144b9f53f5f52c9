package com.ellaza.android.net;

/**
 * Follows a chunked request (type 2). state: 0 error, 1 start, 2 non-200 reply, 3 a chunk of len
 * bytes in buf (reused after the call), 4 done.
 */
public interface HttpStateListener {
	void httpStateChanged(int stateId, int state, byte[] buf, int len);
}
