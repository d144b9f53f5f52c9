/*
 * Lays out a list of check-ins as display rows grouped by day, inside a group supplied by the
 * caller. Each child is parsed by the sub-parser, and its day is the text before the first space
 * of its created value. A change of day appends a header row (mode 0, items null) followed by a
 * content row (mode 1). Check-ins from the same day fill the current content row up to three
 * before a new row is started. Because the caller owns the group, repeated parses append to it and
 * resume from its last row.
 */
package com.peltemex.mgt.internal.parsers;

import com.peltemex.mgt.internal.error.MaopaoCredentialsException;
import com.peltemex.mgt.internal.error.MaopaoError;
import com.peltemex.mgt.internal.error.MaopaoParseException;
import com.peltemex.mgt.internal.types.Checkin;
import com.peltemex.mgt.internal.types.Group;
import com.peltemex.mgt.internal.types.UserDetailHistoryItem;

import java.io.IOException;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UserDetailHistoryGroupParser extends
		AbstractParser<Group> {
	private static final boolean DEBUG = false;
	private static final Logger LOG = Logger
			.getLogger(UserDetailHistoryGroupParser.class.getCanonicalName());

	private Parser_xml<Checkin> mSubParser;
	Group<UserDetailHistoryItem> group = null;

	public UserDetailHistoryGroupParser(
			CheckinParser subParser,
			Group<UserDetailHistoryItem> group) {
		
		mSubParser = subParser;
		this.group = group;

	}

	@Override
	public Group<UserDetailHistoryItem> parseInner(XmlPullParser parser)
			throws XmlPullParserException, IOException, MaopaoParseException,
			MaopaoError, MaopaoCredentialsException {

		String time = null;
		UserDetailHistoryItem hItem = null;
		Checkin item;

		if (group == null)
			throw new MaopaoError("程序出错");

		// Resuming from the last row lets a page that continues the same day keep filling that row
		// instead of repeating the header.
		if (group.size() > 0) {
			hItem = group.get(group.size() - 1);
			time = hItem.time;
		}
		group.setType(parser.getAttributeValue(null, "type"));
		// Example: created days A, A, A, A, B give header A, a row of three, a row of one, header
		// B, and a row of one.
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			item = mSubParser.parse(parser);
			if (item != null) {
				String[] times = item.getCreated().split(" ");
				if (times != null && times.length > 0) {
					if (time == null) {
						time = times[0];
						UserDetailHistoryItem hItem1 = new UserDetailHistoryItem();
						hItem1.mode = 0;
						hItem1.time = time;
						hItem1.items = null;
						group.add(hItem1);

						hItem = new UserDetailHistoryItem();
						hItem.mode = 1;
						hItem.time = time;
						hItem.items.add(item);
						group.add(hItem);
					} else if (time.equals(times[0])) {
						// Same day: start a new row once the current one holds three items
						if (hItem != null) {
							if (hItem.items.size() >= 3) {
								hItem = new UserDetailHistoryItem();
								hItem.mode = 1;
								hItem.time = time;
								hItem.items.add(item);
								group.add(hItem);
							} else {
								hItem.items.add(item);
							}
						}
					} else {
						time = times[0];

						UserDetailHistoryItem hItem1 = new UserDetailHistoryItem();
						hItem1.mode = 0;
						hItem1.time = time;
						hItem1.items = null;
						group.add(hItem1);

						hItem = new UserDetailHistoryItem();
						hItem.mode = 1;
						hItem.time = time;
						hItem.items.add(item);
						group.add(hItem);
					}
				}
			}
		}

		return group;
	}
}
