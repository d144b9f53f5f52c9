package com.peltemex.mgt.internal.parsers.json;

import com.peltemex.mgt.internal.types.Group;
import com.peltemex.mgt.internal.types.MaopaoType;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a decorator parser that will wrap another parser with additional
 * Group envelope decompression. The Group parsers are more advanced since the
 * return type is now complicated with a list and possibility of optional
 * parameters.
 * 
 */
public class GroupParser extends AbstractParser<Group> {

	/**
	 * This can be another GroupParser, so nested JSON arrays become nested Groups.
	 */
	private Parser<? extends MaopaoType> mSubParser;

	/**
	 * Set the sub parser for this Group parser to use with each array object.
	 * 
	 * @param subParser
	 *            - the Parser to use as a delegate, this object can be another
	 *            Group parser for multidim arrays
	 */
	public GroupParser(Parser<? extends MaopaoType> subParser) {
		mSubParser = subParser;
	}

	/**
	 * @throws JSONException
	 *             - if the Json object does not match expected structure.
	 */
	@Override
	public Group<MaopaoType> parse(JSONObject json) throws JSONException {
		Group<MaopaoType> result = new Group<>();

		// The JSON data looks like {label:[data, data, data.....]}
		for (Iterator<String> it = json.keys(); it.hasNext();) {
			String key = it.next();
			if (key.equals("type")) {
				result.setType(json.getString(key));
			} else {
				Object obj = json.get(key);

				// There should always be an array.
				if (obj instanceof JSONArray) {
					JSONArray array = (JSONArray) obj;
					parse(result, array);
				} else {

					// Any non-array value under a key other than "type" aborts the whole parse.
					throw new JSONException("Could not parse data.");
				}
			}
		}

		return result;
	}

	@Override
	public Group parse(JSONArray json) throws JSONException {
		Group<MaopaoType> result = new Group<>();

		parse(result, json);

		return result;
	}

	private void parse(Group arrayToAdd, JSONArray jsonArray)
			throws JSONException {
		// Call the delegate parser to parse each object of the array. If
		// the delegate parser is also a Group parser then recursion will
		// happen.
		for (int i = 0, l = jsonArray.length(); i < l; i++) {
			Object object = jsonArray.get(i);
			MaopaoType type;
			// Each element must be an object or an array; arrays go to the sub parser's array
			// overload.
			if (object instanceof JSONArray) {
				type = mSubParser.parse((JSONArray) object);
			} else {
				type = mSubParser.parse((JSONObject) object);
			}
			arrayToAdd.add(type);
		}
	}
}
