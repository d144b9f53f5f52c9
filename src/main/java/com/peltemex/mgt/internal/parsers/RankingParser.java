package com.peltemex.mgt.internal.parsers;

import com.peltemex.mgt.internal.error.MaopaoCredentialsException;
import com.peltemex.mgt.internal.error.MaopaoError;
import com.peltemex.mgt.internal.error.MaopaoParseException;
import com.peltemex.mgt.internal.types.Group;
import com.peltemex.mgt.internal.types.Ranking;
import com.peltemex.mgt.internal.types.User;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Builds a Ranking from a list of group elements. Each group child is parsed into a Group of users
 * by a GroupParser wrapping a UserParser, then appended to the ranking's group list in document
 * order. Other children are skipped.
 */
public class RankingParser extends AbstractParser<Ranking> {

	String TAG = "RankingParser";
	private final static boolean DEBUG = false;

	public RankingParser() {
	}

	@Override
	protected Ranking parseInner(XmlPullParser parser) throws XmlPullParserException, IOException,
			MaopaoError, MaopaoParseException, MaopaoCredentialsException {
		parser.require(XmlPullParser.START_TAG, null, null);

		Ranking ranking = new Ranking();
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			// A fresh empty Group is made every turn. It is only kept when the child is a group
			// element, because it is replaced by the parsed result before being added.
			Group<User> group = new Group<User>();
			String name = parser.getName();
			if ("group".equals(name)) {
				group = (Group<User>) new GroupParser(new UserParser()).parse(parser);
				// Groups are appended in the order they appear. An element with no group children
				// leaves the list as the Ranking created it.
				ranking.getGroupList().add(group);
			} else {
				skipSubTree(parser);
			}
		}
		return ranking;
	}
}
