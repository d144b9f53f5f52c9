package com.ellaza.android.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;

import com.peltemex.mgt.internal.activity.MaopaoApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Cell and Wi-Fi positioning for BestLocationListener. enableLocation looks the position up once
 * in the background through MaopaoApplication.lookupChinaMobileLocation (the cell managers of
 * internal.location) and reports it to the listeners on the main thread. A failed lookup is
 * reported as 0,0, which BestLocationListener takes for a failed cell fix.
 */
public class CellLocationProvider {

	private Context mContext;
	private List<LocationListener> mListeners = new ArrayList<LocationListener>();
	private LookupTask mTask;

	public CellLocationProvider(Context context) {
		mContext = context;
	}

	/**
	 * The lookup always uses both the cell towers and the Wi-Fi scan, and satellite fixes come from
	 * BestLocationListener's own GPS listener, so the three requirements change nothing.
	 */
	public void requiresCell() {
	}

	public void requiresNetwork() {
	}

	public void requiresSatellite() {
	}

	public void addLocationListener(LocationListener listener) {
		mListeners.add(listener);
	}

	public void clearLocationListener() {
		mListeners.clear();
	}

	public void enableLocation() {
		disableLocation();
		mTask = new LookupTask();
		mTask.execute();
	}

	public void disableLocation() {
		if (mTask != null) {
			mTask.cancel(true);
			mTask = null;
		}
	}

	private class LookupTask extends AsyncTask<Void, Void, Location> {
		@Override
		protected Location doInBackground(Void... params) {
			return ((MaopaoApplication) mContext.getApplicationContext()).lookupChinaMobileLocation();
		}

		@Override
		protected void onPostExecute(Location location) {
			mTask = null;
			if (location == null) {
				location = new Location(LocationManager.NETWORK_PROVIDER);
			}
			location.setTime(System.currentTimeMillis());
			// A listener may clear the list while it is told (BestLocationListener does on failure).
			for (LocationListener listener : new ArrayList<LocationListener>(mListeners)) {
				listener.onLocationChanged(location);
			}
		}
	}
}
