/*
 * Merges fixes from a CellLocationProvider and, optionally, from the platform's LocationManager
 * providers. Each fix goes through a StarGeoTask that asks Maopao for replacement coordinates, and
 * the outcome is published to java.util.Observable observers, as a Location or as null when a
 * lookup fails. Both listeners lead to StateHolder.startTask, which allows one StarGeoTask at a
 * time and drops fixes that arrive while one runs. The task's result goes to updateLocation, which
 * accepts a fix when none is held, when 20 seconds or more have passed since the last accepted
 * fix, or when the jump is no farther than 100 per elapsed second. register must be called before
 * any updates arrive, and unregister stops them.
 */
package com.peltemex.mgt.internal.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.peltemex.mgt.Maopao;
import com.peltemex.mgt.internal.activity.MaopaoApplication;
import com.peltemex.mgt.internal.types.StarGeo;
import com.peltemex.mgt.util.GpsTools;
import com.ellaza.android.location.CellLocationProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Observable;

public class BestLocationListener extends Observable implements LocationListener {
    private static final String TAG = "BestLocationListener";
    private static final boolean DEBUG = false;
    private static final boolean TESTDEBUG = false;

    /**
     * Five minutes in milliseconds; isAccurateEnough rejects a fix older than this.
     */
    public static final long LOCATION_UPDATE_MAX_DELTA_THRESHOLD = 5 * 60 * 1000;
    public static final long LOCATION_UPDATE_MIN_TIME = 0;
    public static final long LOCATION_UPDATE_MIN_DISTANCE = 0;
    public static final long SLOW_LOCATION_UPDATE_MIN_TIME = 5 * 60 * 1000 ;
    public static final long SLOW_LOCATION_UPDATE_MIN_DISTANCE = 50;
    /**
     * Distance allowed per elapsed second in updateLocation, in whatever unit GpsTools.Distance
     * returns; 10 seconds after the last accepted fix, a jump of up to 1000 passes.
     */
    public static final long LOCATION_TWO_GEO_MAX_SPEED = 100;
    /**
     * isDistanceEnough needs strictly more than this between two fixes.
     */
    public static final long LOCATION_TWO_GEO_MIN_DISTANCE = 200;
    public static final int REQUESTED_FIRST_SEARCH_MAX_TIMEOUT = 10 * 1000;
    public static final int REQUESTED_FIRST_SEARCH_MAX_DELTA_THRESHOLD = 5 * 60 * 1000;
    /**
     * Twenty seconds in milliseconds, compared in whole seconds (20) in updateLocation; once this
     * much time has passed, any new fix is accepted without the distance check.
     */
    public static final int REQUESTED_SEARCH_MAX_DELTA_THRESHOLD = 20 * 1000;
    /**
     * Inclusive upper bound on a fix's reported accuracy in isAccurateEnough.
     */
    public static final float REQUESTED_FIRST_SEARCH_ACCURACY_IN_METERS = 500F;
    private Context mContext;
    private StateHolder mStateHolder;
    /**
     * True while the platform providers are registered on gpsLocationListener. unregister removes
     * them only when this is set, and an out-of-range cell fix re-registers them only when it is
     * set.
     */
    private boolean mIsUseGPS;
    /**
     * Last accepted fix. It is null before the first one, after clearLastKnownLocation, or when
     * updateLastKnownLocation(Location) is given null.
     */
    private Location mLastLocation;
    /**
     * Wall-clock milliseconds of the last onBestLocationChanged. updateLastKnownLocation(Location)
     * does not touch it, so the 20-second window still counts from the last notification.
     */
    private long mlastUpdateTime;
    CellLocationProvider cellProvider;

    /**
     * Creates the cell provider but does not start it; nothing arrives until register is called.
     */
    public BestLocationListener(Context context) {
        mContext = context;
        cellProvider = new CellLocationProvider(mContext);
        mStateHolder = new StateHolder();
        mIsUseGPS = false;
    }

    /**
     * Callback from the cell provider, which registerMapbar subscribes this object to.
     */
    public void onLocationChanged(Location location) {
        Location newLocation;
        // Only fixes with latitude from 1 to 90 and longitude from 1 to 180 pass; latitude 0.5,
        // for example, fails. A failing fix stops the cell provider and cancels any StarGeoTask.
        // If GPS mode is on, it also registers the platform providers again.
        if (location.getLatitude() < 1 || location.getLongitude() < 1 || location.getLatitude() > 90 || location.getLongitude() > 180) {
            LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            unregisterMapbar();
            if (this.isUseGPS()) {
                mIsUseGPS = true;
                registerGps(locationManager);
            }
        } else {
            // The copy is needed because StarGeoTask overwrites the latitude and longitude of the
            // object it is given, so the caller's Location stays untouched. startTask drops the
            // copy if a task is already running.
            newLocation = new Location(LocationManager.NETWORK_PROVIDER);
            newLocation.set(location);
            mStateHolder.startTask(newLocation);
        }
    }

    public void onProviderDisabled(String provider) {
    }

    public void onProviderEnabled(String provider) {
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.d(TAG, "onStatusChanged: " + provider + status);
    }

    /**
     * setChanged must come first: java.util.Observable ignores notifyObservers unless the changed
     * flag is set, and it clears the flag after notifying.
     */
    synchronized public void onBestLocationChanged(Location location) {
        mLastLocation = location;
        mlastUpdateTime = new Date().getTime();
        setChanged();
        notifyObservers(location);// 通知obeservers
    }

    /**
     * Returns true as soon as any enabled provider other than the passive one has a last-known
     * fix, whatever kind of provider it is. Returns false when none has one or the list is empty.
     */
    synchronized public boolean IsGPSEnable() {
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        List<String> matchingProviders;
        matchingProviders = locationManager.getProviders(true);
        Location location;
        for (int i = 0, j = matchingProviders.size(); i < j; i++) {
            String provider = matchingProviders.get(i);
            if (!locationManager.isProviderEnabled(provider) || provider.equals(LocationManager.PASSIVE_PROVIDER)) {
                continue;
            }
            location = locationManager.getLastKnownLocation(provider);
            if (location != null)
                return true;
        }
        return false;

    }

    synchronized public Location getLastKnownLocation() {
        return mLastLocation;
    }

    synchronized public void clearLastKnownLocation() {
        mLastLocation = null;
    }

    /**
     * A null fix notifies observers with null and keeps mLastLocation. The first non-null fix is
     * always accepted. Later fixes go through the time and distance checks below, and a rejected
     * fix produces no notification.
     */
    public void updateLocation(Location location) {
        if (location != null && mLastLocation == null) {
            onBestLocationChanged(location);
        } else {
            if (location == null) {
                setChanged();
                notifyObservers(null);
            } else {
                long currentTimestamp = new Date().getTime();
                long currentLocationDelta = currentTimestamp - location.getTime();
                long oldLocationDelta = currentTimestamp - mLastLocation.getTime();
                // Integer division: 19.9 seconds counts as 19 and 0.9 seconds as 0. At 0 seconds
                // maxDistance is 0, so only a fix at the same point passes.
                long intervalSeconds = (currentTimestamp - mlastUpdateTime) / 1000;
                // Example: 25 seconds since the last accepted fix is at least 20, so the fix is
                // published without measuring distance.
                if (intervalSeconds >= REQUESTED_SEARCH_MAX_DELTA_THRESHOLD / 1000) {
                    onBestLocationChanged(location);
                } else {
                    double realDistance = GpsTools.Distance(mLastLocation.getLatitude(), mLastLocation.getLongitude(),
                            location.getLatitude(), location.getLongitude());
                    // farthest distance plausible at the maximum speed since the last update
                    double maxDistance = LOCATION_TWO_GEO_MAX_SPEED * intervalSeconds;
                    // Example: 10 seconds gives maxDistance 1000. A fix 1500 away is dropped, and
                    // mLastLocation and mlastUpdateTime stay as they were.
                    if (realDistance <= maxDistance) {
                        onBestLocationChanged(location);
                    }

                }
            }
        }
    }

    /**
     * True only for a non-null fix that has an accuracy value of at most 500 and is under five
     * minutes old by the device clock. A fix with accuracy 300 taken six minutes ago returns
     * false.
     */
    public boolean isAccurateEnough(Location prelocation) {
        boolean ret = false;
        ret = null != prelocation && prelocation.hasAccuracy()
                && prelocation.getAccuracy() <= REQUESTED_FIRST_SEARCH_ACCURACY_IN_METERS
                && (new Date().getTime()) - prelocation.getTime() < LOCATION_UPDATE_MAX_DELTA_THRESHOLD;
        return ret;
    }

    /**
     * A missing current fix never counts as moved, and a missing previous fix always does.
     * Otherwise the two must be more than 200 apart.
     */
    public boolean isDistanceEnough(Location lastlocation, Location currentlocation) {
        if (currentlocation == null) {
            return false;
        }
        if (lastlocation == null) {
            return true;
        }
        double distance = GpsTools.Distance(lastlocation.getLatitude(), lastlocation.getLongitude(),
                currentlocation.getLatitude(), currentlocation.getLongitude());
        return distance > LOCATION_TWO_GEO_MIN_DISTANCE;
    }

    private boolean isUseGPS() {
        return mIsUseGPS;
    }

    /**
     * Old listeners are cleared and any running task cancelled before the cell, network and
     * satellite sources are requested, so this object is the only listener when location is
     * enabled.
     */
    private void registerMapbar() {
        cellProvider.clearLocationListener();
        mStateHolder.cancelAllTasks();
        cellProvider.requiresCell();
        cellProvider.requiresNetwork();
        cellProvider.requiresSatellite();
        cellProvider.addLocationListener(this);
        cellProvider.enableLocation();
    }

    /**
     * Also cancels any running StarGeoTask, which resets the running flag so the next fix can
     * start a new one.
     */
    private void unregisterMapbar() {
        cellProvider.clearLocationListener();
        cellProvider.disableLocation();
        mStateHolder.cancelAllTasks();
    }

    /**
     * Subscribes gpsLocationListener to every enabled provider except the passive one, with zero
     * minimum time and distance, so each fix the providers report is delivered.
     */
    private void registerGps(LocationManager locationManager) {
        List<String> matchingProviders;
        matchingProviders = locationManager.getProviders(true);
        for (int i = 0, j = matchingProviders.size(); i < j; i++) {
            String provider = matchingProviders.get(i);
            if (!locationManager.isProviderEnabled(provider) || provider.equals(LocationManager.PASSIVE_PROVIDER)) {
                continue;
            }
            locationManager.requestLocationUpdates(provider, LOCATION_UPDATE_MIN_TIME,
                    LOCATION_UPDATE_MIN_DISTANCE, gpsLocationListener);
        }
    }

    /**
     * Always starts the cell provider; the platform providers are added only when bUseGPS is true.
     * Calling it again while registered re-registers the cell provider with a cleared listener
     * list.
     */
    public void register(LocationManager locationManager, boolean bUseGPS) {
        registerMapbar();
        if (bUseGPS) {
            mIsUseGPS = true;
            registerGps(locationManager);
        }
    }

    /**
     * GPS mode is reset last, so a later register starts from the cell provider alone unless asked
     * for GPS.
     */
    public void unregister(LocationManager locationManager) {
        unregisterMapbar();
        if (this.isUseGPS()) {
            locationManager.removeUpdates(gpsLocationListener);
        }
        mIsUseGPS = false;
    }

    /**
     * Feeds each enabled provider's last-known fix, passive included, through updateLocation in
     * list order. The first non-null fix is accepted when none is held, and a provider with no fix
     * makes observers receive null.
     */
    synchronized public void updateLastKnownLocation(LocationManager locationManager) {
        List<String> matchingProviders;
        matchingProviders = locationManager.getProviders(true);
        Location location;
        for (int i = 0, j = matchingProviders.size(); i < j; i++) {
            String provider = matchingProviders.get(i);
            if (!locationManager.isProviderEnabled(provider)) {
                continue;
            }
            location = locationManager.getLastKnownLocation(provider);
            updateLocation(location);
        }

    }

    /**
     * Replaces the held fix without notifying observers or updating mlastUpdateTime.
     */
    synchronized public void updateLastKnownLocation(Location location) {
        mLastLocation = location;
    }

    public LocationListener gpsLocationListener = new LocationListener() {

        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.d(TAG, "onStatusChanged: " + provider + status);

        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }

        // A fix that arrives while a StarGeoTask runs is dropped. Otherwise the cell provider is
        // switched off, so from the first handled platform fix onward only the platform providers
        // feed the listener until register is called again.
        public void onLocationChanged(Location location) {
            Location newLocation;
            if (mStateHolder.getIsRunningTask()) {
                return;
            }
            unregisterMapbar();
            newLocation = new Location(LocationManager.NETWORK_PROVIDER);
            newLocation.set(location);
            mStateHolder.startTask(newLocation);
        }

    };

    // ************************HTTP获得星际坐标***************************
    private class StarGeoTask extends AsyncTask<Location, Void, Location> {
        private Exception mReason = null;

        public StarGeoTask() {
        }

        @Override
        public void onPreExecute() {
        }

        /**
         * Runs on a pool thread. Coordinates are formatted with five decimals in Locale.US, so the
         * separator is always a point: 39.123456 becomes 39.12346. A returned StarGeo's latitude
         * and longitude strings replace the fix's coordinates; a null StarGeo passes the fix on
         * unchanged. Any exception, including a string that cannot be parsed as a double, is kept
         * in mReason and the result is null.
         */
        @Override
        public Location doInBackground(Location... params) {
            Location mapbarLocation;
            Location tempLocation;
            mapbarLocation = params[0];
            try {
                Maopao maopao = ((MaopaoApplication) mContext.getApplicationContext()).getMaopao();
                StarGeo stargeo;
                stargeo = maopao.getStarGeo(String.format(Locale.US, "%.5f", mapbarLocation.getLatitude()),
                        String.format(Locale.US, "%.5f", mapbarLocation.getLongitude()));
                if (stargeo != null) {
                    mapbarLocation.setLatitude(Double.parseDouble(stargeo.getGeoLat()));
                    mapbarLocation.setLongitude(Double.parseDouble(stargeo.getGeoLong()));
                }
                tempLocation = mapbarLocation;
            } catch (Exception e) {
                mReason = e;
                tempLocation = null;
            }
            return tempLocation;
        }

        /**
         * Runs on the main thread. A failure is published as null, so observers see the outcome of
         * every lookup. The running flag is cleared afterwards so the next fix can start a task.
         */
        @Override
        protected void onPostExecute(Location location) {
            super.onPostExecute(location);

            if (mReason == null) {
                updateLocation(location);
            } else {
                updateLocation(null);
            }
            mStateHolder.setIsRunningTask(false);
        }

        /**
         * Only the task StateHolder still holds may clear the flag. cancelAllTasks already nulls
         * mTask and clears the flag, so a late cancellation of an old task cannot free the slot
         * while a newer task runs.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (mStateHolder.mTask == this) {
                mStateHolder.setIsRunningTask(false);
            }
        }
    }

    /**
     * Pushes a scripted track into a test provider. Each entry is "latitude,longitude,altitude",
     * such as "39.9,116.4,50", and is sent every three seconds with the current time as its
     * timestamp.
     */
    public class MockLocationProvider extends Thread {
        private String mocLocationProvider;
        private LocationManager locationManager;
        private String LOG_TAG = "faren";
        private ArrayList<String> mdata;

        public MockLocationProvider(LocationManager locationManager, String mocLocationProvider, ArrayList<String> data)
                throws IOException {
            this.locationManager = locationManager;
            this.mocLocationProvider = mocLocationProvider;
            mdata = data;
        }

        public void run() {

            // The sleep comes before each entry, so the first point appears after three seconds.
            // An interrupt is only printed, and the point is still sent.
            for (String data : mdata) {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // An entry with fewer than three fields or a non-numeric field throws here and
                // ends the thread, so the remaining entries are not sent.
                String[] loc = data.split(",");
                Double lat = Double.valueOf(loc[0]);
                Double lon = Double.valueOf(loc[1]);
                Double alt = Double.valueOf(loc[2]);
                Location location = new Location(mocLocationProvider);
                location.setLatitude(lat);
                location.setLongitude(lon);
                location.setAltitude(alt);
                Log.e(LOG_TAG, location.toString());
                location.setTime(System.currentTimeMillis());
                // The platform accepts this only for a provider already added as a test provider
                // on this LocationManager.
                locationManager.setTestProviderLocation(mocLocationProvider, location);
            }
        }

    }

    /**
     * Holds the single in-flight StarGeoTask; the flag, not mTask, decides whether a new fix may
     * start a task.
     */
    private class StateHolder {
        private boolean isTaskRunning;
        private StarGeoTask mTask;

        public StateHolder() {
            isTaskRunning = false;
        }

        /**
         * A fix offered while a task runs is discarded, not queued.
         */
        public void startTask(Location location) {
            if (!isTaskRunning) {
                isTaskRunning = true;
                mTask = new StarGeoTask();
                // Off the serial executor: screens wait in their own tasks for this fix.
                mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, location);
            }
        }

        public boolean getIsRunningTask() {
            return isTaskRunning;
        }

        public void setIsRunningTask(boolean isRunning) {
            isTaskRunning = isRunning;
        }

        /**
         * Cancels with interruption allowed and forgets the task; the flag is cleared even when no
         * task existed.
         */
        public void cancelAllTasks() {
            if (mTask != null) {
                mTask.cancel(true);
                mTask = null;
            }
            isTaskRunning = false;
        }
    }
}
