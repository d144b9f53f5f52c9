/*
 * Reads a friends list whose root element carries allflag and sinceid attributes. In the default
 * mode the whole user list is built in memory through a GroupParser. Once setFriendDB has supplied
 * a FriendDBHelper, users are instead parsed one by one and written to that helper in batches, so
 * setFriendDB must be called before parsing to select that path.
 */
package com.peltemex.mgt.internal.parsers;

import com.peltemex.mgt.internal.error.MaopaoCredentialsException;
import com.peltemex.mgt.internal.error.MaopaoError;
import com.peltemex.mgt.internal.error.MaopaoParseException;
import com.peltemex.mgt.internal.providers.FriendDBHelper;
import com.peltemex.mgt.internal.types.Friends;
import com.peltemex.mgt.internal.types.Group;
import com.peltemex.mgt.internal.types.User;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NewFriendsParser extends AbstractParser<Friends> {
	private final static Logger LOG = Logger.getLogger(FriendsParser.class.getCanonicalName());
	private final static boolean DEBUG = false;
	/**
	 * A single UserParser instance is reused for every user on the batched path.
	 */
	private UserParser userparser = new UserParser();

	//动态解析方式，解析的同时写入数据库
	private boolean dynamicParse = false;
	/**
	 * Set only through setFriendDB. It is read only when dynamicParse is true.
	 */
	private FriendDBHelper friendDB;

	public NewFriendsParser() {
		super();
	}

	@Override
	protected Friends parseInner(XmlPullParser parser) throws IOException,
			XmlPullParserException, MaopaoError, MaopaoParseException, MaopaoCredentialsException {
		Friends myFriends = new Friends();

		LOG.log(Level.FINE, parser.getName());

		// No require call is made: both attributes are read from whatever tag the parser currently
		// sits on, so the caller must leave it on the root element.
		myFriends.setAllflag(parser.getAttributeValue(null, "allflag"));
		myFriends.setSinceid(parser.getAttributeValue(null, "sinceid"));
		// Default path: users are returned inside the Friends object. On the database path the
		// Friends object carries only the two attributes, or is null after deleteAll.
		if (!dynamicParse) {
			myFriends
					.setUsers((Group<User>) new GroupParser(new UserParser()).parse(parser));
		} else {
			if (!parseAndInsert(parser)) {
				friendDB.deleteAll();
				myFriends = null;
			}
		}

		return myFriends;
	}

	//逐个解析用户，分批写入数据库
	public boolean parseAndInsert(XmlPullParser parser) throws XmlPullParserException, IOException,
			MaopaoParseException, MaopaoError, MaopaoCredentialsException {
		Group<User> users = new Group<User>();
		// Each loop turn moves to the next child start tag and parses one user. END_TAG from the
		// parent ends the loop.
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			User item = userparser.parse(parser);
			users.add(item);

			// A flush happens once the batch exceeds 1000, so each full batch holds 1001 users.
			// For example, 2500 users are written as 1001, 1001 and then 498 by the final flush
			// below.
			if (users.size() > 1000) {
				friendDB.insertUsers(users);
				users.clear();
			}
		}

		// Writes the remaining partial batch. With zero users no insert call is made.
		if (users.size() > 0) {
			friendDB.insertUsers(users);
			users.clear();
		}

		return true;
	}

	//设置动态解析
	public void setFriendDB(FriendDBHelper db) {
		// Passing null turns the database path off, but it leaves any previously stored helper in
		// friendDB.
		if (db == null) {
			dynamicParse = false;
		} else {
			friendDB = db;
			dynamicParse = true;
		}
	}
}
