package com.peltemex.mgt.internal.parsers.json;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * This parser extracts an array of strings from the given JSONArray.
 * 
 */
public class StringArrayParser {

	/**
	 * An empty array yields an empty list, and the order follows the array.
	 */
	public static List<String> parse(JSONArray json) throws JSONException {
		List<String> array = new ArrayList<String>();
		for (int i = 0, l = json.length(); i < l; ++i) {
			array.add(json.getString(i));
		}
		return array;
	}
}
