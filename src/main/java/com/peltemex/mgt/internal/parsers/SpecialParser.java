/*
 * Reads one special element into a Special. It first requires the parser to sit on a start tag,
 * then walks each direct child, copying the text of id, message, type, kind and accord into the
 * matching setters. A venue child is handed to a fresh VenueParser, which consumes that whole
 * subtree. Any other child is skipped together with its subtree, so the loop ends when nextTag
 * reaches the closing tag of the special element.
 */
package com.peltemex.mgt.internal.parsers;

import com.peltemex.mgt.internal.error.MaopaoCredentialsException;
import com.peltemex.mgt.internal.error.MaopaoError;
import com.peltemex.mgt.internal.error.MaopaoParseException;
import com.peltemex.mgt.internal.types.Special;

import java.io.IOException;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SpecialParser extends AbstractParser<Special> {
	private static final boolean DEBUG = false;
	private static final Logger LOG = Logger.getLogger(SpecialParser.class
			.getCanonicalName());

	@Override
	public Special parseInner(XmlPullParser parser)
			throws XmlPullParserException, IOException, MaopaoError,
			MaopaoParseException, MaopaoCredentialsException {
		parser.require(XmlPullParser.START_TAG, null, null);

		Special special = new Special();

		while (parser.nextTag() == XmlPullParser.START_TAG) {
			String name = parser.getName();
			if ("id".equals(name)) {
				special.setId(parser.nextText());
			} else if ("message".equals(name)) {
				special.setMessage(parser.nextText());
			} else if ("type".equals(name)) {
				special.setType(parser.nextText());
			} else if ("venue".equals(name)) {
				special.setVenue(new VenueParser().parse(parser));
			} else if ("kind".equals(name)) {
				special.setKind(parser.nextText());
			} else if ("accord".equals(name)) {
				// The accord text is stored unchanged as a string; no conversion happens here.
				special.setIsMatch(parser.nextText());
			} else {
				skipSubTree(parser);
			}
		}

		return special;
	}

}
