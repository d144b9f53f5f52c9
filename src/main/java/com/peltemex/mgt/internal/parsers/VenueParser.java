/*
 * Builds a Venue from one venue element by walking its children in order and matching each one by
 * tag name. Text children are stored as strings. The category child goes to a CategoryParser, and
 * the specials child goes to a GroupParser that runs a SpecialParser on each of its children.
 * Unknown children are skipped whole.
 */
package com.peltemex.mgt.internal.parsers;

import com.peltemex.mgt.internal.error.MaopaoCredentialsException;
import com.peltemex.mgt.internal.error.MaopaoError;
import com.peltemex.mgt.internal.error.MaopaoParseException;
import com.peltemex.mgt.internal.types.Group;
import com.peltemex.mgt.internal.types.Venue;

import java.io.IOException;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * <venue>
 *   <id>12</id>
 *   <name>地点名</name>
 *   <address>地址</address>
 *   <crossstreet>路口</crossstreet>
 *   <geolat>39.9</geolat>
 *   <geolong>116.4</geolong>
 *   <city>北京</city>
 *   <state>北京</state>
 *   <zip>100000</zip>
 *   <phone>010-1234</phone>
 *   <distance>120m</distance>
 *   <category>[CategoryParser]</category>
 *   <specials><special>[SpecialParser]</special>...</specials>
 * </venue>
 *
 * All children are optional; unknown ones are skipped.
 */
public class VenueParser extends AbstractParser<Venue> {
	private static final boolean DEBUG = false;
	private static final Logger LOG = Logger.getLogger(VenueParser.class
			.getCanonicalName());

	@Override
	public Venue parseInner(XmlPullParser parser)
			throws XmlPullParserException, IOException, MaopaoError,
			MaopaoParseException, MaopaoCredentialsException {
		parser.require(XmlPullParser.START_TAG, null, null);

		Venue venue = new Venue();
		// nextTag returns END_TAG on reaching the venue's closing tag, which ends the loop. Each
		// branch must leave the parser on its child's end tag so that the next call lands on the
		// following sibling. A tag that appears twice keeps its last value.
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			String name = parser.getName();
			if ("id".equals(name)) {
				venue.setId(parser.nextText());
			} else if ("name".equals(name)) {
				venue.setName(parser.nextText());
			} else if ("address".equals(name)) {
				venue.setAddress(parser.nextText());
			} else if ("crossstreet".equals(name)) {
				venue.setCrossstreet(parser.nextText());
			} else if ("geolat".equals(name)) {
				// Coordinates are kept as the received text, and nothing here checks that they are
				// numbers, so "39.9" and an empty string are stored alike.
				venue.setGeolat(parser.nextText());
			} else if ("geolong".equals(name)) {
				venue.setGeolong(parser.nextText());
			} else if ("city".equals(name)) {
				venue.setCity(parser.nextText());
			} else if ("state".equals(name)) {
				venue.setState(parser.nextText());
			} else if ("zip".equals(name)) {
				venue.setZip(parser.nextText());
			} else if ("phone".equals(name)) {
				venue.setPhone(parser.nextText());
			} else if ("distance".equals(name)) {
				venue.setDistance(parser.nextText());
			} else if ("category".equals(name)) {
				venue.setCategory(new CategoryParser().parse(parser));
			} else if ("specials".equals(name)) {
				// The Group built by GroupParser becomes the venue's specials, with one entry per
				// special child.
				venue.setSpecials((Group) new GroupParser(new SpecialParser()).parse(parser));
			} else {
				skipSubTree(parser);
			}
		}

		return venue;
	}
}
