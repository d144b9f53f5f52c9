/*
 * Reads a page of users. nextTag moves from the outer element to its first child, and that child's
 * sinceid attribute is stored before a GroupParser with UserParser consumes the child and builds
 * the user list. The attribute must be read before the group parse, since parsing moves the parser
 * past that start tag.
 */
package com.peltemex.mgt.internal.parsers;

import com.peltemex.mgt.internal.error.MaopaoCredentialsException;
import com.peltemex.mgt.internal.error.MaopaoError;
import com.peltemex.mgt.internal.error.MaopaoParseException;
import com.peltemex.mgt.internal.types.Group;
import com.peltemex.mgt.internal.types.UserPage;

import java.io.IOException;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UserPageParser extends AbstractParser<UserPage> {
	private static final boolean DEBUG = false;
	private static final Logger LOG = Logger
			.getLogger(UserPageParser.class.getCanonicalName());

	@Override
	protected UserPage parseInner(XmlPullParser parser) throws IOException,
			XmlPullParserException, MaopaoError, MaopaoParseException,
			MaopaoCredentialsException {
		UserPage users = new UserPage();
		parser.nextTag(); // Go to groups

		users.setSinceid(parser.getAttributeValue(null, "sinceid"));// 上次拉取时使用的sinceid
		users.setUsers((Group) new GroupParser(new UserParser()).parse(parser));

		return users;
	}
}
