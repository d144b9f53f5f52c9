/*
 * Maps one message element to a PrivateMessage. It copies id, time, text and picurl as strings
 * into their setters. The type child is converted to an Integer. Unrecognised children are
 * skipped, and the loop ends at the element's end tag.
 */
package com.peltemex.mgt.internal.parsers;

import com.peltemex.mgt.internal.error.MaopaoCredentialsException;
import com.peltemex.mgt.internal.error.MaopaoError;
import com.peltemex.mgt.internal.error.MaopaoParseException;
import com.peltemex.mgt.internal.types.PrivateMessage;

import java.io.IOException;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PrivateMessagePaser extends AbstractParser<PrivateMessage> {
	private final static Logger LOG = Logger.getLogger(PrivateMessagePaser.class.getCanonicalName());
	private final static boolean DEBUG = false;
	private static final String TAG = "PrivateMessagePaser";

	public PrivateMessagePaser() {
	}

	@Override
	public PrivateMessage parseInner(XmlPullParser parser) throws XmlPullParserException,
			IOException, MaopaoError, MaopaoParseException, MaopaoCredentialsException {
		// The parser must be on the message's start tag. Otherwise require throws before any
		// object is created.
		parser.require(XmlPullParser.START_TAG, null, null);

		PrivateMessage message = new PrivateMessage();
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			String name = parser.getName();

			if ("id".equals(name)) {
				message.setId(parser.nextText());
			} else if ("time".equals(name)) {
				// The time text is passed to setCreateTime as an unconverted string.
				message.setCreateTime(parser.nextText());
			} else if ("text".equals(name)) {
				message.setMessage(parser.nextText());
			} else if ("picurl".equals(name)) {
				message.setPhotoUrl(parser.nextText());
			} else if ("type".equals(name)) {
				// Integer.valueOf throws NumberFormatException for empty or non-numeric text, such
				// as "" or "x". That aborts this parse, because only the declared checked
				// exceptions are listed.
				message.setType(Integer.valueOf(parser.nextText()));
			} else {
				// Skipping the unknown child in full keeps nested tags from being read as message
				// fields.
				skipSubTree(parser);
			}
		}

		return message;
	}
}
