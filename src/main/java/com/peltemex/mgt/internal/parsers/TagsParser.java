/*
 * Collects the text of each tag child of the current element into a Tags collection, in document
 * order, and skips any other child. It does not call require first, so it relies on the caller
 * leaving the parser on the parent start tag.
 */
package com.peltemex.mgt.internal.parsers;

import com.peltemex.mgt.internal.error.MaopaoError;
import com.peltemex.mgt.internal.error.MaopaoParseException;
import com.peltemex.mgt.internal.types.Tags;

import java.io.IOException;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TagsParser extends AbstractParser<Tags> {
	private static final boolean DEBUG = false;
	private static final Logger LOG = Logger.getLogger(TagsParser.class
			.getCanonicalName());

	@Override
	public Tags parseInner(XmlPullParser parser) throws XmlPullParserException,
			IOException, MaopaoParseException, MaopaoError {
		Tags tags = new Tags();
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			String name = parser.getName();
			if ("tag".equals(name)) {
				tags.add(parser.nextText());
			} else {
				skipSubTree(parser);
			}
		}
		return tags;
	}
}
