package com.ellaza.android.net;

import android.content.Context;
import android.content.Intent;

/**
 * Gets the connectivity broadcasts that ConnectedReceiver registers for.
 */
public interface ConnectionListener {
	void onReceive(Context context, Intent intent);
}
