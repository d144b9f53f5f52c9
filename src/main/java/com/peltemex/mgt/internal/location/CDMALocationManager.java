/*
 * Builds the cell-tower part of the location request for CDMA phones. The serving base station and
 * the neighbouring cells are added to cellJSONArray, which is then attached as "cell_towers".
 * ChinaMobileLocationManager supplies the rest of the request and performs the lookup.
 */
package com.peltemex.mgt.internal.location;

import android.content.Context;
import android.telephony.NeighboringCellInfo;
import android.telephony.cdma.CdmaCellLocation;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CDMALocationManager extends ChinaMobileLocationManager {
    private static final String TAG = "CDMALocationManager";
    private static final boolean DEBUG = false;

    public CDMALocationManager(Context context, int networktype) {
        super(context, networktype);
        radio_type = "cdma";
    }

    /**
     * The base station id becomes cell_id, the network id becomes location_area_code and the
     * system id becomes mnc. mcc and the home network code come from the first three and next two
     * characters of the operator string, so "12345" gives 123 and 45. Any exception, such as a
     * wrong cell type or a short operator string, is swallowed and no serving cell is added. A
     * base station id of -1 skips both the cell and the home fields.
     */
    public void buildCdmaCellJSON() {
        try {
            CdmaCellLocation ccl = (CdmaCellLocation) telManager.getCellLocation();
            long cellid = ccl.getBaseStationId();
            int lac = ccl.getNetworkId();
            mcc = Integer.valueOf(telManager.getNetworkOperator().substring(0, 3));
            int hmnc = Integer.valueOf(telManager.getNetworkOperator().substring(3, 5));
            mnc = ccl.getSystemId();

            if (cellid != -1l) {
                mRequestData.put("home_mobile_country_code", mcc);
                mRequestData.put("home_mobile_network_code", hmnc);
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

    @Override
    public void buildCellJSON() {
        // The serving cell goes first because it sets mcc and mnc, which the neighbour entries
        // copy.
        buildCdmaCellJSON();
        buildNeighorCellJSON();
        try {
            mRequestData.put("cell_towers", cellJSONArray);
        } catch (JSONException e) {
        }
    }

    public void buildNeighorCellJSON() {
        try {
            // A null list throws inside the try, and no neighbours are added.
            List<NeighboringCellInfo> cellList = telManager.getNeighboringCellInfo();
            for (NeighboringCellInfo info : cellList) {
                // Only the low 16 bits are kept. Entries whose raw id is -1 or whose masked id is
                // 0 are skipped.
                int ncellid = info.getCid() & 0xffff;
                if (info.getCid() != -1 && ncellid != 0 && ncellid != Integer.MAX_VALUE) {
                    JSONObject data = new JSONObject();
                    data.put("cell_id", ncellid);
                    // rssi 20 gives 20 * 2 - 133 = -93.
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
