/*
 * Builds a Tip from one tip element of a pull-parsed XML stream, reading its children in a single
 * loop. Text children are copied as strings. The user and venue children are handed to a fresh
 * UserParser and VenueParser while the parser sits on their start tag. Any other child is skipped
 * whole, so the loop ends only at the tip's own closing tag.
 */
package com.peltemex.mgt.internal.parsers;

import com.peltemex.mgt.internal.error.MaopaoCredentialsException;
import com.peltemex.mgt.internal.error.MaopaoError;
import com.peltemex.mgt.internal.error.MaopaoParseException;
import com.peltemex.mgt.internal.types.Tip;

import java.io.IOException;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * <tip>
 *   <id>7</id>
 *   <text>这里的咖啡不错</text>
 *   <created>2012-05-01 12:30:00</created>
 *   <hastodo>false</hastodo>
 *   <user>[UserParser]</user>
 *   <venue>[VenueParser]</venue>
 * </tip>
 *
 * hastodo is true/false. Unknown children are skipped.
 */
public class TipParser extends AbstractParser<Tip> {
	private static final boolean DEBUG = false;
	private static final Logger LOG = Logger.getLogger(TipParser.class
			.getCanonicalName());

	@Override
	public Tip parseInner(XmlPullParser parser)
			throws XmlPullParserException, IOException, MaopaoError,
			MaopaoParseException, MaopaoCredentialsException {
		// Throws XmlPullParserException unless the parser sits on a start tag, which is the
		// element whose children are read below.
		parser.require(XmlPullParser.START_TAG, null, null);

		Tip tip = new Tip();
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			String name = parser.getName();
			if ("id".equals(name)) {
				tip.setId(parser.nextText());
			} else if ("text".equals(name)) {
				tip.setText(parser.nextText());
			} else if ("created".equals(name)) {
				tip.setCreated(parser.nextText());
			} else if ("hastodo".equals(name)) {
				// Boolean.valueOf is true only for "true" in any letter case, so "TRUE" gives
				// true, while "1", "yes" or empty text give false.
				tip.setHasTodo(Boolean.valueOf(parser.nextText()));
			} else if ("user".equals(name)) {
				tip.setUser(new UserParser().parse(parser));
			} else if ("venue".equals(name)) {
				tip.setVenue(new VenueParser().parse(parser));
			} else {
				skipSubTree(parser);
			}
		}

		return tip;
	}
}
