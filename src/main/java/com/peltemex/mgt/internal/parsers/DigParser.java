/*
 * Fills a Dig from the created, id and text child values and from a nested user element, which a
 * fresh UserParser consumes; unrecognised children go to skipSubTree. DiggsParser's GroupParser
 * calls this once for each child of the diggs root.
 */
package com.peltemex.mgt.internal.parsers;

import com.peltemex.mgt.internal.error.MaopaoCredentialsException;
import com.peltemex.mgt.internal.error.MaopaoError;
import com.peltemex.mgt.internal.error.MaopaoParseException;
import com.peltemex.mgt.internal.types.Dig;

import java.io.IOException;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses a single dig from its created, id, text and user child elements.
 */
public class DigParser extends AbstractParser<Dig> {

	private static final boolean DEBUG = false;
	private static final Logger LOG = Logger.getLogger(DigParser.class
			.getCanonicalName());

	@Override
	public Dig parseInner(XmlPullParser parser) throws XmlPullParserException,
			IOException, MaopaoError, MaopaoParseException,
			MaopaoCredentialsException {

		// The parser must already be on the dig start tag, where GroupParser's own nextTag loop
		// leaves it.
		parser.require(XmlPullParser.START_TAG, null, null);
		Dig dig = new Dig();

		// The loop stops at the first end tag nextTag meets, which is the dig end tag once every
		// child has been consumed.
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			String name = parser.getName();
			if ("created".equals(name)) {
				dig.setCreated(parser.nextText());
			} else if ("id".equals(name)) {
				dig.setId(parser.nextText());
			} else if ("text".equals(name)) {
				dig.setText(parser.nextText());
			} else if ("user".equals(name)) {
				UserParser userparser = new UserParser();
				dig.setUser(userparser.parse(parser));
			} else {
				skipSubTree(parser);
			}
		}
		return dig;
	}

}
