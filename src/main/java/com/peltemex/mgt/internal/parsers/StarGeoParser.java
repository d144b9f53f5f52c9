/*
 * Builds a StarGeo from one element whose children hold coordinates and a place description. The
 * text of geolat and geolong goes to the matching setters, and the location text goes to the
 * address field. Any other child is skipped with its subtree, and the loop stops at the element's
 * own end tag.
 */
package com.peltemex.mgt.internal.parsers;

import com.peltemex.mgt.internal.error.MaopaoCredentialsException;
import com.peltemex.mgt.internal.error.MaopaoError;
import com.peltemex.mgt.internal.error.MaopaoParseException;
import com.peltemex.mgt.internal.types.StarGeo;

import java.io.IOException;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class StarGeoParser extends AbstractParser<StarGeo> {

	private static final boolean DEBUG = false;
	private static final Logger LOG = Logger.getLogger(SpecialParser.class
			.getCanonicalName());

	@Override
	public StarGeo parseInner(XmlPullParser parser)
			throws XmlPullParserException, IOException, MaopaoError,
			MaopaoParseException, MaopaoCredentialsException {
		parser.require(XmlPullParser.START_TAG, null, null);

		StarGeo geoObject = new StarGeo();

		while (parser.nextTag() == XmlPullParser.START_TAG) {
			String name = parser.getName();
			if ("geolat".equals(name)) {
				// Coordinates stay as raw text; nothing here parses them as numbers.
				geoObject.setGeoLat(parser.nextText());
			} else if ("geolong".equals(name)) {
				geoObject.setGeoLong(parser.nextText());
			} else if ("location".equals(name)) {
				geoObject.setAddress(parser.nextText());
			} else {
				skipSubTree(parser);
			}
		}
		return geoObject;
	}
}
