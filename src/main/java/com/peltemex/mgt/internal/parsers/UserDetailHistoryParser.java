/*
 * Parses a history page into a UserDetailHistory that shares the caller's group. It steps to the
 * first child, records that child's sinceid attribute, attaches the group, and then lets
 * UserDetailHistoryGroupParser fill that same group with day rows built from the check-ins. The
 * group parser's return value is not used, because the rows land in the shared group, which
 * history already references.
 */
package com.peltemex.mgt.internal.parsers;

import com.peltemex.mgt.internal.error.MaopaoCredentialsException;
import com.peltemex.mgt.internal.error.MaopaoError;
import com.peltemex.mgt.internal.error.MaopaoParseException;
import com.peltemex.mgt.internal.types.Group;
import com.peltemex.mgt.internal.types.UserDetailHistory;
import com.peltemex.mgt.internal.types.UserDetailHistoryItem;

import java.io.IOException;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UserDetailHistoryParser extends AbstractParser<UserDetailHistory> {
	private static final boolean DEBUG = false;
	private static final Logger LOG = Logger
			.getLogger(UserDetailHistoryParser.class.getCanonicalName());
	Group<UserDetailHistoryItem> group = null;

	public UserDetailHistoryParser(Group<UserDetailHistoryItem> group) {
		this.group = group;
	}

	@Override
	protected UserDetailHistory parseInner(XmlPullParser parser)
			throws IOException, XmlPullParserException, MaopaoError,
			MaopaoParseException, MaopaoCredentialsException {
		UserDetailHistory history = new UserDetailHistory();
		parser.nextTag(); // Go to groups

		history.setSinceid(parser.getAttributeValue(null, "sinceid"));// 上次拉取时使用的sinceid

		history.setHistory(this.group);
		new UserDetailHistoryGroupParser(new CheckinParser(), this.group)
				.parse(parser);

		return history;
	}
}
