package com.peltemex.mgt.internal.parsers;

import com.peltemex.mgt.internal.error.MaopaoError;
import com.peltemex.mgt.internal.error.MaopaoParseException;
import com.peltemex.mgt.internal.types.Rank;

import java.io.IOException;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses a Rank element. It reads the city, message and position children as plain strings and
 * skips everything else. The whole element is consumed up to its end tag.
 */
public class RankParser extends AbstractParser<Rank> {
	private final static Logger LOG = Logger.getLogger(RankParser.class.getCanonicalName());
	private final static boolean DEBUG = false;

	public RankParser() {
	}

	@Override
	public Rank parseInner(XmlPullParser parser) throws XmlPullParserException, IOException,
			MaopaoError, MaopaoParseException {
		// Throws unless the current event is a start tag, which the child loop depends on.
		parser.require(XmlPullParser.START_TAG, null, null);

		Rank rank = new Rank();
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			String name = parser.getName();

			if ("city".equals(name)) {
				rank.setCity(parser.nextText());
			} else if ("message".equals(name)) {
				rank.setMessage(parser.nextText());
			} else if ("position".equals(name)) {
				// position is kept as text, so ordering or numeric checks happen elsewhere.
				rank.setPosition(parser.nextText());
			} else {
				// Unknown children, including nested ones, are passed over whole so the loop stays
				// on sibling level.
				skipSubTree(parser);
			}
		}

		return rank;
	}
}
