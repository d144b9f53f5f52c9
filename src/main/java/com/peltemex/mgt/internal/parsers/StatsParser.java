/*
 * Collects the counters of one stats element into a single Stats object, one child element at a
 * time. Most counters are parsed from element text into integers, while rank, points and herenow
 * stay as strings. The beenhere, mayor and friendcount children are handed to their own parsers,
 * each of which consumes that child's subtree. Unrecognized children are skipped whole, so extra
 * children do not stop the loop.
 */
package com.peltemex.mgt.internal.parsers;

import com.peltemex.mgt.internal.error.MaopaoCredentialsException;
import com.peltemex.mgt.internal.error.MaopaoError;
import com.peltemex.mgt.internal.error.MaopaoParseException;
import com.peltemex.mgt.internal.types.Stats;

import java.io.IOException;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class StatsParser extends AbstractParser<Stats> {
	private static final boolean DEBUG = false;
	private static final Logger LOG = Logger.getLogger(StatsParser.class
			.getCanonicalName());

	@Override
	public Stats parseInner(XmlPullParser parser) throws XmlPullParserException,
			IOException, MaopaoError, MaopaoParseException,
			MaopaoCredentialsException {

		parser.require(XmlPullParser.START_TAG, null, null);
		Stats stats = new Stats();

		// Children may come in any order; a child that appears twice overwrites the value set by
		// its first occurrence.
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			String name = parser.getName();
			if ("beenhere".equals(name)) {

				stats.setBeenhere(new BeenhereParser().parse(parser));
			} else if ("checkins".equals(name)) {
				// Integer.parseInt and Integer.valueOf both throw NumberFormatException on empty
				// or non-numeric text. Nothing here catches it, so one bad counter aborts the
				// whole stats parse.
				stats.setCheckins(Integer.parseInt(parser.nextText()));
			} else if ("herenow".equals(name)) {
				// herenow is kept as raw text, unlike the friendherenow and strangerherenow counts
				// below.
				stats.setHereNow(parser.nextText());
			} else if ("mayor".equals(name)) {
				stats.setMayor(new MayorParser().parse(parser));
			} else if ("mayorcount".equals(name)) {
				stats.setMayorcount(Integer.valueOf(parser.nextText()));
			} else if ("badgecount".equals(name)) {
				stats.setBadgecount(Integer.valueOf(parser.nextText()));
			} else if ("tipcount".equals(name)) {
				stats.setTipcount(Integer.valueOf(parser.nextText()));
			} else if ("todocount".equals(name)) {
				stats.setTodocount(Integer.valueOf(parser.nextText()));
			} else if ("checkincount".equals(name)) {
				stats.setCheckincount(Integer.valueOf(parser.nextText()));
			} else if ("friendcount".equals(name)) {
				stats.setFriendcount(new FriendCountParser().parse(parser));
			} else if ("commentcount".equals(name)) {
				stats.setCommentcount(Integer.parseInt(parser.nextText()));
			} else if ("diggcount".equals(name)) {
				stats.setDiggcount(Integer.parseInt(parser.nextText()));
			} else if ("unique_vistors".equals(name)) {
				// The tag name is matched exactly as spelled, unique_vistors.
				stats.setVistorsCount(Integer.parseInt(parser.nextText()));
			} else if ("piccount".equals(name)) {
				stats.setPiccount(Integer.parseInt(parser.nextText()));
			} else if ("rank".equals(name)) {
				stats.setRank(parser.nextText());
			} else if ("points".equals(name)) {
				stats.setPoints(parser.nextText());
			} else if ("friendherenow".equals(name)) {
				stats.setFriendherenow(Integer.parseInt(parser.nextText()));
			} else if ("strangerherenow".equals(name)) {
				stats.setStrangerherenow(Integer.parseInt(parser.nextText()));
			} else {
				skipSubTree(parser);
			}
		}
		return stats;
	}
}
