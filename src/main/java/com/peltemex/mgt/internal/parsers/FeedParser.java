/*
 * Parses a single feed. If the current element is named feed, its sinceid attribute is stored and
 * a GroupParser with a CheckinParser turns each child into a CheckinParser item in a Group;
 * otherwise null is returned.
 */
package com.peltemex.mgt.internal.parsers;

import com.peltemex.mgt.internal.error.MaopaoCredentialsException;
import com.peltemex.mgt.internal.error.MaopaoError;
import com.peltemex.mgt.internal.error.MaopaoParseException;
import com.peltemex.mgt.internal.types.Feed;
import com.peltemex.mgt.internal.types.Group;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 
 * 获取单条动态[id]详细
 * <?xml version="1.0" encoding="GBK"?> 
 *   <feed sinceid="66678">
 *    <checkin  type="1">
 *     [动态信息--动态] 
 *    </checkin>
 *   </feed>
 * 
 *
 */
public class FeedParser extends AbstractParser<Feed> {

	@Override
	protected Feed parseInner(XmlPullParser parser) throws IOException,
			XmlPullParserException, MaopaoError, MaopaoParseException,
			MaopaoCredentialsException {

		// Unlike the list parsers, this makes no nextTag call first, so the caller must already
		// have the parser on the root start tag.
		parser.require(XmlPullParser.START_TAG, null, null);
		Feed feed = null;
		String nodeName = parser.getName();

		if ("feed".equals(nodeName)) {
			feed = new Feed();
			feed.setSinceid(parser.getAttributeValue(null, "sinceid"));
			feed.setCheckin((Group) new GroupParser(new CheckinParser())
					.parse(parser));
		}

		return feed;
	}

}
