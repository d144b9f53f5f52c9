/*
 * Resolves a position from radio data over HTTP. getCurrentLocation builds a JSON request from
 * version fields, cell towers supplied by the subclass's buildCellJSON, and Wi-Fi scan results. It
 * posts the request to a fixed URL, keeps the body as a string and pulls latitude and longitude
 * out with a regular expression. Subclasses fill cellJSONArray and the cell fields of mRequestData
 * using the shared static telManager and the mcc, mnc and radio_type fields. The whole sequence
 * runs synchronously on the calling thread.
 */
package com.peltemex.mgt.internal.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ChinaMobileLocationManager implements MaoPaoLocationManager {
    private static final String TAG = "ChinaMobileLocationManager";
    private static final boolean DEBUG = false;

    // 获取电话服务
    static TelephonyManager telManager;
    // 数据服务接口
    static String url = "http://www.google.com/loc/json";
    /**
     * Lines of the response body joined without separators.
     */
    public String mResponse = "";
    /**
     * Lives as long as the object, so keys from an earlier request stay unless a later request
     * overwrites them.
     */
    protected JSONObject mRequestData = new JSONObject();
    // 负责存放小区信息
    protected JSONArray cellJSONArray = new JSONArray();
    protected int mcc;
    protected int mnc;
    /**
     * Network type passed in by the caller; GSMLocationManagerUtils uses it to pick radio_type and
     * the width of the cell id.
     */
    protected int mNetworkType;
    protected String radio_type;
    private WifiManager mWifiManager;
    /**
     * Scan results read once in the constructor and reused by every later request; null if the
     * platform returns null.
     */
    private List<ScanResult> mWifiInfo;

    // 构造函数，初始化先关数据
    public ChinaMobileLocationManager(Context context, int networktype) {
        // telManager is static, so each new instance replaces the one that every instance uses.
        telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        mWifiInfo = mWifiManager.getScanResults();
        mNetworkType = networktype;
    }

    /**
     * Returns null when the request failed, or when latitude or longitude is missing or cannot be
     * parsed.
     */
    public Location getCurrentLocation() {
        requestLocationUpdate();
        Location location;
        // mResponse is cleared before each request and set only after a complete successful read.
        if ("".equals(mResponse)) {
            location = null;
        } else {
            location = new Location(LocationManager.NETWORK_PROVIDER);
            try {
                String temp;
                // Longitude is read only after a latitude is found, so a response missing either
                // key yields null rather than a half-filled Location.
                temp = getStringFromRes("latitude");
                if (!TextUtils.isEmpty(temp)) {
                    double latitude = Double.valueOf(temp);
                    location.setLatitude(latitude);

                    temp = getStringFromRes("longitude");
                    if (!TextUtils.isEmpty(temp)) {
                        double longitude = Double.valueOf(temp);
                        location.setLongitude(longitude);
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }

            } catch (Exception e) {
                return null;
            }
        }
        return location;
    }

    private void buildVersionJSON() {
        try {
            // Written on every request; put replaces the earlier values.
            mRequestData.put("version", "1.1.0");
            mRequestData.put("request_address", true);
        } catch (JSONException e) {

        }
    }

    private void requestLocationUpdate() {
        // Clearing first means a failed HTTP call leaves the response empty, and the new array
        // keeps towers from an earlier call out of this request. Cell and Wi-Fi data are built
        // before the post because doHttpRequest sends mRequestData as it stands.
        mResponse = "";
        cellJSONArray = new JSONArray();
        buildVersionJSON();
        buildCellJSON();
        buildWifiJSON();
        doHttpRequest();

    }

    public void buildWifiJSON() {
        // With Wi-Fi off nothing is written, so a "wifi_towers" array from an earlier request
        // stays in mRequestData. With Wi-Fi on but no scan results, an empty array is sent.
        if (mWifiManager.isWifiEnabled()) {
            JSONArray wifiJSONArray = new JSONArray();
            try {
                if (mWifiInfo != null && mWifiInfo.size() > 0) {
                    for (int index = 0; index < mWifiInfo.size(); index++) {
                        ScanResult tmpInfo = mWifiInfo.get(index);
                        JSONObject data = new JSONObject();
                        data.put("ssid", tmpInfo.SSID);
                        data.put("mac_address", tmpInfo.BSSID);
                        data.put("signal_strength", tmpInfo.level);
                        data.put("age", 0);
                        wifiJSONArray.put(data);
                    }
                }
                mRequestData.put("wifi_towers", wifiJSONArray);
            } catch (JSONException e) {

            }
        }
    }

    /**
     * Any failure, from building the entity to reading the body, is swallowed and leaves mResponse
     * empty. The connection manager is shut down in every case.
     */
    private void doHttpRequest() {
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            HttpPost post = new HttpPost(url);
            StringEntity se = new StringEntity(mRequestData.toString());
            post.setEntity(se);
            HttpResponse resp = client.execute(post);
            HttpEntity entity = resp.getEntity();

            BufferedReader br = new BufferedReader(new InputStreamReader(entity.getContent()));
            try {
                StringBuffer sb = new StringBuffer();
                String line = null;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                mResponse = sb.toString();
            } finally {
                br.close();
            }
        } catch (Exception e) {

        } finally {
            client.getConnectionManager().shutdown();
        }
    }

    private String getStringFromRes(String key) {
        String strs = "";
        // Matches the key, a quote and a colon, then everything up to the next comma. For
        // {"latitude":39.9,"longitude":116.4,"accuracy":30}, the latitude match is latitude":39.9
        // and the part after the colon is 39.9. Only the first match is used, and no match gives
        // an empty string.
        Pattern pattern = Pattern.compile(key + "\":[^,]+");
        Matcher matcher = pattern.matcher(mResponse);
        if (matcher.find()) {
            String temp = matcher.group();
            strs = temp.split(":")[1];
        }
        return strs;
    }

    /**
     * Implementations add towers to cellJSONArray and attach them to mRequestData. It is called
     * after cellJSONArray is replaced and before the Wi-Fi data is added.
     */
    public abstract void buildCellJSON();
}
