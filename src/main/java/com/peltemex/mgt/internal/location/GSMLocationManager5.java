/*
 * Adds neighbouring GSM cells for platform API levels 5 and above, using each neighbour's cell id
 * as given and its separate location area code. GSMLocationManagerUtils.getGsmLocationManager
 * chooses this class.
 */
package com.peltemex.mgt.internal.location;

import android.content.Context;
import android.telephony.NeighboringCellInfo;

import java.util.List;

import org.json.JSONObject;

public class GSMLocationManager5 extends GSMLocationManagerUtils {
    private static final String TAG = "GSMLocationManager3";
    private static final boolean DEBUG = false;

    public GSMLocationManager5(Context c, int networktype) {
        super(c, networktype);
    }

    @Override
    public void buildNeighorCellJSON() {
        try {
            List<NeighboringCellInfo> cellList = telManager.getNeighboringCellInfo();
            for (NeighboringCellInfo info : cellList) {
                // Ids of -1, 0 and Integer.MAX_VALUE are skipped. rssi 15 gives 15 * 2 - 133 =
                // -103. A null list throws inside the try and adds nothing.
                int ncellid = info.getCid();

                if (ncellid != -1 && ncellid != 0 && ncellid != Integer.MAX_VALUE) {
                    JSONObject data = new JSONObject();
                    data.put("cell_id", ncellid);
                    data.put("signal_strength", info.getRssi() * 2 - 133);
                    data.put("location_area_code", info.getLac());
                    data.put("mobile_country_code", mcc);
                    data.put("mobile_network_code", mnc);
                    cellJSONArray.put(data);
                }
            }
        } catch (Exception e) {
        }
    }
}
