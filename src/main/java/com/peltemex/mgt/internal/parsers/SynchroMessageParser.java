/*
 * Turns one message element into a SynchroMessage. The type attribute on the element itself is
 * read before any child is consumed. Each child is then mapped to a setter: text fields are
 * copied, numeric fields are parsed, and user, private-message and group children are delegated to
 * their own parsers. The locals only carry each value on its way to its setter; the message object
 * is the sole result.
 */
package com.peltemex.mgt.internal.parsers;

import com.peltemex.mgt.internal.error.MaopaoCredentialsException;
import com.peltemex.mgt.internal.error.MaopaoError;
import com.peltemex.mgt.internal.error.MaopaoParseException;
import com.peltemex.mgt.internal.types.Group;
import com.peltemex.mgt.internal.types.SynchroMessage;

import java.io.IOException;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SynchroMessageParser extends AbstractParser<SynchroMessage> {
	private static final boolean DEBUG = false;
	private static final Logger LOG = Logger
			.getLogger(SynchroMessageParser.class.getCanonicalName());

	@Override
	public SynchroMessage parseInner(XmlPullParser parser)
			throws XmlPullParserException, IOException, MaopaoError,
			MaopaoParseException, MaopaoCredentialsException {
		parser.require(XmlPullParser.START_TAG, null, null);
		String id = null;
		String type = null;
		String picurl = null;
		String shout = null;
		Integer diggcount = null;
		String text = null;
		String msgtime = null;
		String msgid = null;
		int usercount = 0;// 可能认识的人数
		SynchroMessage message = new SynchroMessage();
		// Attributes must be read while the parser is still on this start tag, because after
		// nextTag getAttributeValue looks at the child instead.
		type = parser.getAttributeValue(null, "type");
		message.setType(type);
		while (parser.nextTag() == XmlPullParser.START_TAG) {

			String name = parser.getName();
			if ("id".equals(name)) {
				id = parser.nextText();
				message.setCustomID(id);
			} else if ("picurl".equals(name)) {
				picurl = parser.nextText();
				message.setPicurl(picurl);
			} else if ("shout".equals(name)) {
				shout = parser.nextText();
				message.setShout(shout);
			} else if ("diggcount".equals(name)) {
				// Integer.valueOf throws NumberFormatException on non-numeric text, which ends the
				// whole message parse.
				diggcount = Integer.valueOf(parser.nextText());
				message.setDiggcount(diggcount);
			} else if ("text".equals(name)) {
				text = parser.nextText();
				message.setOriginalText(text);
			} else if ("msgtime".equals(name)) {
				msgtime = parser.nextText();
				message.setCreateTime(msgtime);
			} else if ("user".equals(name)) {
				message.setUser(new UserParser().parse(parser));
			} else if ("prvmsg".equals(name)) {
				message.setPrivateMessage(new PrivateMessagePaser().parse(parser));
			} else if ("diggusers".equals(name)) {
				// diggusers is parsed as a group of users, whereas groupusers below is a group
				// whose items are themselves groups of users.
				message.setDiggUsers((Group) new GroupParser(new UserParser())
						.parse(parser));
			} else if ("msgid".equals(name)) {
				msgid = parser.nextText();
				message.setMessageID(msgid);
			} else if ("groupusers".equals(name)) {
				message.setRecommendUser((Group) new GroupParser(
						new GroupParser(new UserParser())).parse(parser));
			} else if ("status".equals(name)) {
				// Only the exact text 1 marks the message as read; 0, empty text or any other
				// value leaves isRead false.
				String statusTmp = parser.nextText();
				boolean isRead = false;
				if (statusTmp.equals("1"))
					isRead = true;

				message.setIsRead(isRead);
			} else if ("usercount".equals(name)) {
				usercount = Integer.parseInt(parser.nextText());
				message.setStrangersCount(usercount);
			} else {
				skipSubTree(parser);
			}
		}
		return message;
	}

}
