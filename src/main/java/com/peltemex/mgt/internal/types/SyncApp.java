/*
 * Pairs an app name with an isBangding string and keeps a map from string keys to further SyncApp
 * entries.
 */
package com.peltemex.mgt.internal.types;

import java.util.HashMap;
import java.util.Map;

public class SyncApp implements MaopaoType{
	
	String appName;
	String isBangding;
	/**
	 * Each instance starts with its own empty HashMap, and getMap returns that same map, so
	 * callers can change it in place; setMap replaces it wholesale.
	 */
	Map<String ,SyncApp> map = new HashMap<String, SyncApp>();
	
	
	
	
	
	
	/**
	 * @return the map
	 */
	public Map<String, SyncApp> getMap() {
		return map;
	}

	/**
	 * @param map the map to set
	 */
	public void setMap(Map<String, SyncApp> map) {
		this.map = map;
	}

	public String getAppName() {
		return appName;
	}
	public void setAppName(String appName) {
		this.appName = appName;
	}
	public String getIsBangding() {
		return isBangding;
	}
	public void setIsBangding(String isBangding) {
		this.isBangding = isBangding;
	}

	

}
