package com.peltemex.mgt.internal.parsers;

import com.peltemex.mgt.internal.error.MaopaoError;
import com.peltemex.mgt.internal.error.MaopaoParseException;
import com.peltemex.mgt.internal.types.Score;

import java.io.IOException;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Fills a Score from one element's icon, message and points children, all as strings. Other
 * children are skipped. Parsing ends at the element's closing tag.
 */
public class ScoreParser extends AbstractParser<Score> {
	private final static Logger LOG = Logger.getLogger(ScoreParser.class.getCanonicalName());
	private final static boolean DEBUG = false;

	public ScoreParser() {
	}

	@Override
	public Score parseInner(XmlPullParser parser) throws XmlPullParserException, IOException,
			MaopaoError, MaopaoParseException {
		// Ensures the parser is on a start tag before children are read, throwing otherwise.
		parser.require(XmlPullParser.START_TAG, null, null);

		Score score = new Score();
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			String name = parser.getName();

			if ("icon".equals(name)) {
				score.setIcon(parser.nextText());
			} else if ("message".equals(name)) {
				score.setMessage(parser.nextText());
			} else if ("points".equals(name)) {
				// points is stored as text. No numeric parsing happens here, so malformed values
				// are not rejected.
				score.setPoints(parser.nextText());
			} else {
				// Skips the full subtree of an unrecognised child so the following nextTag lands
				// on a sibling.
				skipSubTree(parser);
			}
		}

		return score;
	}
}
