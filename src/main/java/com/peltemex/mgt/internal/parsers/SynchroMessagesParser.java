/*
 * Reads a batch of messages held in an outer element. It steps once with nextTag onto the first
 * child and takes that child's sinceid attribute. It then hands the same element to a GroupParser,
 * which builds each entry with SynchroMessageParser. The step must come before the attribute read,
 * since on the outer tag the attribute would be looked up on the wrong element.
 */
package com.peltemex.mgt.internal.parsers;

import com.peltemex.mgt.internal.error.MaopaoCredentialsException;
import com.peltemex.mgt.internal.error.MaopaoError;
import com.peltemex.mgt.internal.error.MaopaoParseException;
import com.peltemex.mgt.internal.types.Group;
import com.peltemex.mgt.internal.types.SynchroMessages;

import java.io.IOException;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SynchroMessagesParser extends AbstractParser<SynchroMessages> {
	private static final Logger LOG = Logger
			.getLogger(SynchroMessagesParser.class.getCanonicalName());

	@Override
	protected SynchroMessages parseInner(XmlPullParser parser)
			throws IOException, XmlPullParserException, MaopaoError,
			MaopaoParseException, MaopaoCredentialsException {
		SynchroMessages messages = new SynchroMessages();
		parser.nextTag(); // Go to groups
		messages.setSinceid(parser.getAttributeValue(null, "sinceid"));// 上次拉取时使用的sinceid
		messages.setMessages((Group) new GroupParser(
				new SynchroMessageParser()).parse(parser));
		return messages;
	}
}
