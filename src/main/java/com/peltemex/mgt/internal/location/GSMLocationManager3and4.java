/*
 * Adds neighbouring GSM cells for platform API levels below 5, taking the low 16 bits of each
 * neighbour's cell id value as the cell id and the upper bits as its location area code.
 * GSMLocationManagerUtils.getGsmLocationManager chooses this class.
 */
package com.peltemex.mgt.internal.location;

import android.content.Context;
import android.telephony.NeighboringCellInfo;

import java.util.List;

import org.json.JSONObject;

public class GSMLocationManager3and4 extends GSMLocationManagerUtils {
    private static final String TAG = "GSMLocationManager3and4";
    private static final boolean DEBUG = false;

    public GSMLocationManager3and4(Context c, int networktype) {
        super(c, networktype);
    }

    @Override
    public void buildNeighorCellJSON() {
        try {
            List<NeighboringCellInfo> cellList = telManager.getNeighboringCellInfo();
            for (NeighboringCellInfo info : cellList) {
                // Example: a raw id of 458757 (0x00070005) gives cell_id 5 here and
                // location_area_code 7 below. A raw id of -1 or a masked id of 0 is skipped, and a
                // null list throws inside the try and adds nothing.
                int ncellid = info.getCid() & 0xffff;
                if (info.getCid() != -1 && ncellid != 0 && ncellid != Integer.MAX_VALUE) {
                    JSONObject data = new JSONObject();
                    data.put("cell_id", ncellid);
                    data.put("signal_strength", info.getRssi() * 2 - 133);
                    data.put("location_area_code", info.getCid() >> 16);
                    data.put("mobile_country_code", mcc);
                    data.put("mobile_network_code", mnc);
                    cellJSONArray.put(data);
                }
            }
        } catch (Exception e) {
        }
    }

}
