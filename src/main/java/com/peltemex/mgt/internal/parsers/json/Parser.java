package com.peltemex.mgt.internal.parsers.json;

import com.peltemex.mgt.internal.types.Group;
import com.peltemex.mgt.internal.types.MaopaoType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This interface is implemented by parsers to transform JSON data into
 * objects or groups of objects.
 * 
 */
public interface Parser<T extends MaopaoType> {

	T parse(JSONObject json) throws JSONException;

	/**
	 * Returns a raw Group. Parsers that only handle single objects throw JSONException here.
	 */
	Group parse(JSONArray json) throws JSONException;
}
