/*
 * Base for single-object parsers: subclasses supply only the JSONObject overload, while an array
 * always throws here unless a subclass overrides that method, as GroupParser does.
 */
package com.peltemex.mgt.internal.parsers.json;

import com.peltemex.mgt.internal.types.Group;
import com.peltemex.mgt.internal.types.MaopaoType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractParser<T extends MaopaoType> implements Parser<T> {

	@SuppressWarnings("rawtypes")
	@Override
	public Group parse( JSONArray json )
		throws JSONException {
		throw new JSONException( "Unexpected JSONArray parse type encountered." );
	}

	@Override
	public abstract T parse( JSONObject json ) throws JSONException;
}
