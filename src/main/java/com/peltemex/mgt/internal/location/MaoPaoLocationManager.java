package com.peltemex.mgt.internal.location;

import android.location.Location;

/**
 * Defines APIs for a manager of current location.
 */
public interface MaoPaoLocationManager {
    /**
     * Fetches the current location, or returns null if it is unavailable.
     */
    Location getCurrentLocation();
}
