/*
 * Reads a MessageData from one element by copying its text, url and type children into setters.
 * Other children are skipped. Parsing stops at the element's own end tag.
 */
package com.peltemex.mgt.internal.parsers;

import com.peltemex.mgt.internal.error.MaopaoError;
import com.peltemex.mgt.internal.error.MaopaoParseException;
import com.peltemex.mgt.internal.types.MessageData;

import java.io.IOException;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MessageParser extends AbstractParser<MessageData> {
	private final static Logger LOG = Logger.getLogger(DataParser.class.getCanonicalName());
	private final static boolean DEBUG = false;

	public MessageParser() {
	}

	@Override
	protected MessageData parseInner(XmlPullParser parser) throws IOException,
			XmlPullParserException, MaopaoError, MaopaoParseException {
		// Guards the loop: it throws if the caller has not positioned the parser on a start tag.
		parser.require(XmlPullParser.START_TAG, null, null);
		MessageData message = new MessageData();

		// The children may come in any order. A repeated child overwrites the earlier value,
		// because each match calls its setter again.
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			String name = parser.getName();

			if ("text".equals(name)) {
				message.setText(parser.nextText());
			} else if ("url".equals(name)) {
				message.setUrl(parser.nextText());
			} else if ("type".equals(name)) {
				message.setType(parser.nextText());
			} else {
				// Skipping the whole subtree of an unknown child is what keeps the next nextTag on
				// a sibling rather than inside that child.
				skipSubTree(parser);
			}
		}
		return message;
	}
}
