/*
 * Location request with no cell data: buildCellJSON adds nothing, so only the version fields and
 * Wi-Fi scan results are sent, and radio_type stays unset.
 */
package com.peltemex.mgt.internal.location;

import android.content.Context;

public class UnknownCellLocationManager extends ChinaMobileLocationManager {
    private static final String TAG = "UnknownCellLocationManager";
    private static final boolean DEBUG = false;

    public UnknownCellLocationManager(Context context, int networktype) {
        super(context, networktype);

    }

    @Override
    public void buildCellJSON() {
        // no cell information is available
    }

}
