/*
 * Shared GSM/WCDMA part of the request. The constructor fills mcc, mnc and radio_type.
 * buildCellJSON adds the serving cell and then the neighbours supplied by a subclass, and
 * getGsmLocationManager picks that subclass by platform API level.
 */
package com.peltemex.mgt.internal.location;

import android.content.Context;
import android.os.Build;
import android.telephony.gsm.GsmCellLocation;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class GSMLocationManagerUtils extends ChinaMobileLocationManager {
    private static final String TAG = "GSMLocationManager";
    private static final boolean DEBUG = false;

    public GSMLocationManagerUtils(Context c, int networktype) {
        super(c, networktype);
        // The operator string is split into three digits of country code and two of network code,
        // so "12345" gives 123 and 45. A shorter or non-numeric string throws out of the
        // constructor.
        mcc = Integer.valueOf(telManager.getNetworkOperator().substring(0, 3));
        mnc = Integer.valueOf(telManager.getNetworkOperator().substring(3, 5));
        // Network types 1 and 2 report "gsm"; every other type reports "wcdma".
        radio_type = "wcdma";
        if (mNetworkType == 2 || mNetworkType == 1) {
            radio_type = "gsm";
        }
    }

    public static GSMLocationManagerUtils getGsmLocationManager(Context c, int networktype) {
        // Build.VERSION.SDK is the API level as a string. Levels below 5 get the masked neighbour
        // ids, and 5 and above get the raw ones.
        if (new Integer(Build.VERSION.SDK).intValue() < 5) {
            return new GSMLocationManager3and4(c, networktype);
        } else {
            return new GSMLocationManager5(c, networktype);
        }

    }

    public void buildGSMCellJSON() {
        try {
            GsmCellLocation gcl = (GsmCellLocation) telManager.getCellLocation();
            // Type 3 keeps the whole id, and other types keep the low 16 bits: an id of 458757
            // gives 458757 for type 3 and 5 otherwise. The -1 check uses the unmasked id. A
            // non-GSM cell location or any other exception is swallowed, and no serving cell is
            // added.
            long cellid = (mNetworkType == 3 ? gcl.getCid() & 0xffffffff : gcl.getCid() & 0xffff);
            int lac = gcl.getLac();
            if (gcl.getCid() != -1) {
                mRequestData.put("home_mobile_country_code", mcc);
                mRequestData.put("home_mobile_network_code", mnc);
                mRequestData.put("radio_type", radio_type);
                JSONObject cellJSON = new JSONObject();
                cellJSON.put("cell_id", cellid);
                cellJSON.put("location_area_code", lac);
                cellJSON.put("mobile_country_code", mcc);
                cellJSON.put("mobile_network_code", mnc);
                cellJSON.put("age", 0);
                cellJSONArray.put(cellJSON);
            }
        } catch (Exception e) {
        }

    }

    public abstract void buildNeighorCellJSON();

    @Override
    public void buildCellJSON() {
        buildGSMCellJSON();
        buildNeighorCellJSON();
        try {
            mRequestData.put("cell_towers", cellJSONArray);
        } catch (JSONException e) {
        }
    }
}
