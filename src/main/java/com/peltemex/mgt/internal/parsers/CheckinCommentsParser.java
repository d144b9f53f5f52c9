/*
 * Builds a CheckinComments from a wrapper element: first its sinceid attribute, then a group of
 * comments read by a GroupParser that parses each item with a CommentParser. It advances with
 * nextTag first and does not check the wrapper with require.
 */
package com.peltemex.mgt.internal.parsers;

import com.peltemex.mgt.internal.error.MaopaoCredentialsException;
import com.peltemex.mgt.internal.error.MaopaoError;
import com.peltemex.mgt.internal.error.MaopaoParseException;
import com.peltemex.mgt.internal.types.CheckinComments;
import com.peltemex.mgt.internal.types.Group;

import java.io.IOException;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CheckinCommentsParser extends AbstractParser<CheckinComments> {
	private static final Logger LOG = Logger.getLogger(CheckinCommentsParser.class.getCanonicalName());

	@SuppressWarnings("unused")
	private static final boolean DEBUG = false;
	
	public CheckinCommentsParser() {
	}

	@Override
	protected CheckinComments parseInner(XmlPullParser parser) throws IOException,
	XmlPullParserException, MaopaoError, MaopaoParseException, MaopaoCredentialsException {

		CheckinComments checkinComments = new CheckinComments();
		parser.nextTag();
		// getAttributeValue returns null when the attribute is absent, so sinceid may be null.
		checkinComments.setSinceid(parser.getAttributeValue(null,"sinceid"));
		GroupParser groupParser = new GroupParser(new CommentParser());
		checkinComments.setComments((Group) groupParser.parse(parser));
		return checkinComments;
	}

}
