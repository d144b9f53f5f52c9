/*
 * Builds a HotPic from the XML element the parser is on. It walks the element's child tags in
 * order and copies the text of id and picurl into the matching setters. Any other child is handed
 * to the inherited skipSubTree.
 */
package com.peltemex.mgt.internal.parsers;

import com.peltemex.mgt.internal.error.MaopaoError;
import com.peltemex.mgt.internal.error.MaopaoParseException;
import com.peltemex.mgt.internal.types.HotPic;

import java.io.IOException;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HotPicParser extends AbstractParser<HotPic> {
	private final static Logger LOG = Logger.getLogger(HotPicParser.class.getCanonicalName());
	private final static boolean DEBUG = false;

	public HotPicParser() {
	}

	@Override
	public HotPic parseInner(XmlPullParser parser) throws XmlPullParserException, IOException, MaopaoError,
			MaopaoParseException {

		// Fails fast with an XmlPullParserException unless the parser sits on a start tag, which
		// is the element whose children are read below.
		parser.require(XmlPullParser.START_TAG, null, null);
		HotPic hotpic = new HotPic();
		// nextTag returns END_TAG when the enclosing element closes, which ends the loop. nextText
		// leaves the parser on each child's end tag, so the next nextTag moves on to the following
		// sibling.
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			String name = parser.getName();

			if ("id".equals(name)) {
				hotpic.setId(parser.nextText());
			} else if ("picurl".equals(name)) {
				hotpic.setPicUrl(parser.nextText());
			} else {
				skipSubTree(parser);
			}
		}

		return hotpic;
	}
}
