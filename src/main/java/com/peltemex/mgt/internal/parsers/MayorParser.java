/*
 * Turns one XML element into a Mayor. Four text children are stored as plain strings. A nested
 * user element is delegated to a fresh UserParser reading the same stream. Unknown children are
 * skipped so that the loop keeps moving through sibling tags until the parent's end tag.
 */
package com.peltemex.mgt.internal.parsers;

import com.peltemex.mgt.internal.error.MaopaoCredentialsException;
import com.peltemex.mgt.internal.error.MaopaoError;
import com.peltemex.mgt.internal.error.MaopaoParseException;
import com.peltemex.mgt.internal.types.Mayor;

import java.io.IOException;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MayorParser extends AbstractParser<Mayor> {
	private final static Logger LOG = Logger.getLogger(MayorParser.class.getCanonicalName());
	private final static boolean DEBUG = false;

	public MayorParser() {
	}

	@Override
	public Mayor parseInner(XmlPullParser parser) throws XmlPullParserException, IOException,
			MaopaoError, MaopaoParseException, MaopaoCredentialsException {

		parser.require(XmlPullParser.START_TAG, null, null);

		Mayor mayor = new Mayor();
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			String name = parser.getName();

			// checkins and count are kept as raw text with no number conversion here, so malformed
			// numbers pass through unchanged.
			if ("checkins".equals(name)) {
				mayor.setCheckins(parser.nextText());
			} else if ("count".equals(name)) {
				mayor.setCount(parser.nextText());
			} else if ("message".equals(name)) {
				mayor.setMessage(parser.nextText());
			} else if ("type".equals(name)) {
				mayor.setType(parser.nextText());
			} else if ("user".equals(name)) {
				// The nested parser consumes the whole user subtree on the shared XmlPullParser.
				// It must leave the stream positioned so that the next nextTag finds the following
				// sibling.
				mayor.setUser(new UserParser().parse(parser));
			} else {
				skipSubTree(parser);
			}
		}

		return mayor;
	}
}
