/*
 * Collects the text of each type child into a Types collection in document order and skips every
 * other child. It does not call require, so the caller must leave the parser on the parent start
 * tag.
 */
package com.peltemex.mgt.internal.parsers;

import com.peltemex.mgt.internal.error.MaopaoError;
import com.peltemex.mgt.internal.error.MaopaoParseException;
import com.peltemex.mgt.internal.types.Types;

import java.io.IOException;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TypesParser extends AbstractParser<Types> {
	private static final boolean DEBUG = false;
	private static final Logger LOG = Logger.getLogger(TagsParser.class
			.getCanonicalName());

	@Override
	public Types parseInner(XmlPullParser parser) throws XmlPullParserException,
			IOException, MaopaoParseException, MaopaoError {
		Types types = new Types();
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			String name = parser.getName();
			if ("type".equals(name)) {
				types.add(parser.nextText());
			} else {
				skipSubTree(parser);
			}
		}
		return types;
	}
}
