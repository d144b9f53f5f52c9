/*
 * Parses a user's history list. It moves onto the root element and stores its sinceid attribute. A
 * GroupParser with a CheckinParser then parses each child of that root into a CheckinParser item
 * held in the History Group.
 */
package com.peltemex.mgt.internal.parsers;

import com.peltemex.mgt.internal.error.MaopaoCredentialsException;
import com.peltemex.mgt.internal.error.MaopaoError;
import com.peltemex.mgt.internal.error.MaopaoParseException;
import com.peltemex.mgt.internal.types.Group;
import com.peltemex.mgt.internal.types.History;

import java.io.IOException;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 查看某个用户的历史 <history sinceid="26337627"> <checkin type="0" >[签到信息</checkin>
 * </history>
 * 
 * 通过动态列表解析
 * 
 */
public class HistoryParser extends AbstractParser<History> {

	private static final boolean DEBUG = false;
	private static final Logger LOG = Logger.getLogger(HistoryParser.class
			.getCanonicalName());

	@Override
	protected History parseInner(XmlPullParser parser)
			throws IOException, XmlPullParserException, MaopaoError,
			MaopaoParseException, MaopaoCredentialsException {

		History history = new History();
		// Moves onto the root start tag, from which both sinceid and the group type attribute are
		// read.
		parser.nextTag();
		history.setSinceid(parser.getAttributeValue(null, "sinceid"));
		history.setHistory((Group) new GroupParser(new CheckinParser())
				.parse(parser));
		return history;
	}

}
