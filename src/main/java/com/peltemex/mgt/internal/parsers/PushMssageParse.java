/*
 * Fills a Message from a pushed XML payload by matching six child tags to string setters. Any
 * other tag is skipped. Reading ends when nextTag reports the parent's end tag.
 */
package com.peltemex.mgt.internal.parsers;

import com.peltemex.mgt.internal.error.MaopaoCredentialsException;
import com.peltemex.mgt.internal.error.MaopaoError;
import com.peltemex.mgt.internal.error.MaopaoParseException;
import com.peltemex.mgt.internal.types.Message;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PushMssageParse extends AbstractParser<Message> {

	@Override
	protected Message parseInner(XmlPullParser parser) throws IOException, XmlPullParserException,
			MaopaoError, MaopaoParseException, MaopaoCredentialsException {
		Message msg = new Message();

		// Unlike the sibling parsers, this one makes no require check. The first nextTag call
		// itself moves from the current position to the first child, so the caller must leave the
		// parser on the parent start tag.
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			String tagstr = parser.getName();

			if ("type".equals(tagstr)) {
				// The type is stored as raw text through setMessageType. No conversion is done
				// here.
				msg.setMessageType(parser.nextText());
			} else if ("message".equals(tagstr)) {
				msg.setMessage(parser.nextText());
			} else if ("uid".equals(tagstr)) {
				msg.setUserId(parser.nextText());
			} else if ("uname".equals(tagstr)) {
				msg.setUserName(parser.nextText());
			} else if ("vid".equals(tagstr)) {
				msg.setVenueId(parser.nextText());
			} else if ("vname".equals(tagstr)) {
				msg.setVenueName(parser.nextText());
			} else {
				skipSubTree(parser);
			}
		}
		return msg;
	}
}
