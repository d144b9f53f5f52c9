/*
 * Adds fields to ACRA crash reports. collect returns a map with a UserAgent entry and an
 * Authorization entry in HTTP Basic form, built from the stored login name and password. UserAgent
 * is the app version, or the package-name default when the version is empty.
 */
package com.peltemex.mgt.error;

import android.text.TextUtils;
import android.util.Log;

import com.peltemex.mgt.internal.activity.MaopaoApplication;
import com.peltemex.mgt.util.Base64Coder;

import java.util.HashMap;
import java.util.Map;

import org.acra.ACRA;
import org.acra.collector.ICollector;

public class MaopaoLogCollector implements ICollector {
	
	private static final String DEFAULT_CLIENT_VERSION = "com.peltemex.mgt.internal";
	private MaopaoApplication app ;
	public MaopaoLogCollector( MaopaoApplication app ){
		this.app = app ;
	}
	@Override
	public Map<?, ?> collect() {
		Map<String, String> info = new HashMap<String, String>();
		String mClientVersion =  TextUtils.isEmpty(app.getVersion()) ? DEFAULT_CLIENT_VERSION : app.getVersion();
		info.put("UserAgent", mClientVersion );
		String accountName = app.getUserLoginName();
		try {
			StringBuilder infoBuilder = new StringBuilder();
			infoBuilder.append(accountName).append(":").append(app.getPassWord());
			info.put("Authorization", "Basic " + Base64Coder.encodeString(infoBuilder.toString()));
		} catch (Exception e) {
			Log.d(ACRA.LOG_TAG, "collect authentication infomation failed!!!");
		}
		return info;
	}

}
