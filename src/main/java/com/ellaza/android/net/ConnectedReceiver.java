/*
 * Single shared helper around the system connectivity service. startUsingNetworkFeature registers
 * a connectivity-change broadcast receiver once, which forwards each event to the current
 * listener, and then requests the mobile "wap" feature. destroy unregisters that receiver and
 * releases the feature, and featureRequested and featureStarted keep both steps from running
 * twice.
 */
package com.ellaza.android.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

public class ConnectedReceiver {

	private static ConnectedReceiver instance;
	private Context context;
	private ConnectivityManager connectivityManager;

	private boolean featureStarted = false;
	private boolean featureRequested = false;
	private IntentFilter intentFilter;
	private BroadcastReceiver receiver;
	ConnectionListener connectionListener;

	private ConnectedReceiver(Context context) {
		this.context = context;
		connectivityManager = (ConnectivityManager) this.context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public static ConnectedReceiver getInstance(Context context) {
		if (instance == null) {
			// Only the first context passed is kept; later calls ignore their argument.
			instance = new ConnectedReceiver(context);
		}

		return instance;
	}

	public void setConnectionListener(ConnectionListener listener) {
		connectionListener = null;
		this.connectionListener = listener;
	}

	public boolean isStartFeature() {
		return featureStarted;
	}

	public ConnectivityManager getConnectivityManager() {
		return connectivityManager;
	}

	/**
	 * The receiver is registered at most once until destroy() is called, guarded by featureRequested,
	 * even when this method is called repeatedly.
	 */
	public void startUsingNetworkFeature() {
		if (!featureRequested) {
			featureRequested = true;

			if (context != null) {
				intentFilter = new IntentFilter();
				intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
				receiver = new BroadcastReceiver() {

					@Override
					public void onReceive(Context context, Intent intent) {
						// The listener is read at each broadcast, so it may be set or replaced
						// after registration, and events arriving while it is null are dropped.
						if (connectionListener != null) {
							connectionListener.onReceive(context, intent);
						}

					}
				};
				context.registerReceiver(receiver, intentFilter);
			}
		}

		// Releasing any earlier request first keeps repeated calls from stacking up requests made
		// by this object.
		stopUsingNetworkFeature();
		featureStarted = true;

		connectivityManager.startUsingNetworkFeature(
				ConnectivityManager.TYPE_MOBILE, "wap");
	}

	public void stopUsingNetworkFeature() {
		if (featureStarted) {
			featureStarted = false;
			connectivityManager.stopUsingNetworkFeature(
					ConnectivityManager.TYPE_MOBILE, "wap");
		}
	}

	public void destroy() {
		if (featureRequested) {
			featureRequested = false;
			try {
				if (context != null) {
					// Any failure here is printed and ignored so the feature is still stopped
					// below.
					context.unregisterReceiver(receiver);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Runs even when no receiver was registered, so a started feature is always released.
		stopUsingNetworkFeature();
	}
}
