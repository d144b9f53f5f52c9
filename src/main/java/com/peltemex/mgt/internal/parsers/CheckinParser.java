/*
 * Turns a checkin element into a Checkin. Text children go to setters as strings or booleans,
 * while user, venue, stats, comments and digs go to their own parsers. Each of those is called on
 * its start tag and returns on its end tag. The loop runs until the checkin's end tag, so child
 * order doesn't matter, and a repeated child overwrites the earlier value.
 */
package com.peltemex.mgt.internal.parsers;

import com.peltemex.mgt.internal.error.MaopaoCredentialsException;
import com.peltemex.mgt.internal.error.MaopaoError;
import com.peltemex.mgt.internal.error.MaopaoParseException;
import com.peltemex.mgt.internal.types.Checkin;
import com.peltemex.mgt.internal.types.Group;

import java.io.IOException;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * <checkin>
 *   <id>123</id>
 *   <created>2012-05-01 12:30:00</created>
 *   <shout>说的话</shout>
 *   <picurl>http://.../1.jpg</picurl>
 *   <public>1</public>
 *   <clientinfo>Android</clientinfo>
 *   <ismayor>false</ismayor>
 *   <hasdigged>false</hasdigged>
 *   <hasconcerned>false</hasconcerned>
 *   <isall>true</isall>
 *   <sinceid>456</sinceid>
 *   <user>[UserParser]</user>
 *   <venue>[VenueParser]</venue>
 *   <stats>[StatsParser]</stats>
 *   <comments><comment>[CommentParser]</comment>...</comments>
 *   <digs><dig>[DigParser]</dig>...</digs>
 * </checkin>
 *
 * The flags are true/false. All children are optional; unknown ones are skipped.
 */
public class CheckinParser extends AbstractParser<Checkin> {
	private static final boolean DEBUG = false;
	private static final Logger LOG = Logger.getLogger(CheckinParser.class
			.getCanonicalName());

	@Override
	public Checkin parseInner(XmlPullParser parser)
			throws XmlPullParserException, IOException, MaopaoError,
			MaopaoParseException, MaopaoCredentialsException {
		parser.require(XmlPullParser.START_TAG, null, null);

		Checkin checkin = new Checkin();
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			String name = parser.getName();
			if ("id".equals(name)) {
				checkin.setId(parser.nextText());
			} else if ("created".equals(name)) {
				checkin.setCreated(parser.nextText());
			} else if ("shout".equals(name)) {
				checkin.setShout(parser.nextText());
			} else if ("picurl".equals(name)) {
				checkin.setPicurl(parser.nextText());
			} else if ("public".equals(name)) {
				// Kept as raw text, unlike the boolean flags below.
				checkin.setPublic(parser.nextText());
			} else if ("clientinfo".equals(name)) {
				checkin.setClientinfo(parser.nextText());
			} else if ("ismayor".equals(name)) {
				// Boolean.valueOf gives true only for "true" in any case, so "1" or an empty
				// element gives false.
				checkin.setIsmayor(Boolean.valueOf(parser.nextText()));
			} else if ("hasdigged".equals(name)) {
				checkin.setDigged(Boolean.valueOf(parser.nextText()));
			} else if ("hasconcerned".equals(name)) {
				checkin.setHasConcerned(Boolean.valueOf(parser.nextText()));
			} else if ("isall".equals(name)) {
				checkin.setIsAll(Boolean.valueOf(parser.nextText()));
			} else if ("sinceid".equals(name)) {
				checkin.setSinceid(parser.nextText());
			} else if ("user".equals(name)) {
				// The nested parse() sees a start tag, not the document start, so it skips the
				// error check and goes straight to parseInner, ending on the user end tag.
				checkin.setUser(new UserParser().parse(parser));
			} else if ("venue".equals(name)) {
				checkin.setVenue(new VenueParser().parse(parser));
			} else if ("stats".equals(name)) {
				checkin.setStats(new StatsParser().parse(parser));
			} else if ("comments".equals(name)) {
				// GroupParser reads each comment child with CommentParser, and its result is cast
				// to the raw Group the setter takes.
				checkin.setComment((Group) new GroupParser(new CommentParser()).parse(parser));
			} else if ("digs".equals(name)) {
				checkin.setDigs((Group) new GroupParser(new DigParser()).parse(parser));
			} else {
				// Unknown children are skipped whole, nested elements included, so the loop stays
				// on the checkin's level.
				skipSubTree(parser);
			}
		}

		return checkin;
	}
}
