/*
 * Reads friend counts from the current element. The all, pending and common values become
 * Integers, and a commonuser child is parsed as a Group of users through GroupParser and
 * UserParser. Any other child goes to skipSubTree.
 */
package com.peltemex.mgt.internal.parsers;

import com.peltemex.mgt.internal.error.MaopaoCredentialsException;
import com.peltemex.mgt.internal.error.MaopaoError;
import com.peltemex.mgt.internal.error.MaopaoParseException;
import com.peltemex.mgt.internal.types.FriendCount;
import com.peltemex.mgt.internal.types.Group;

import java.io.IOException;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**

* 得到各类好友数目
* 
* <?xml version="1.0" encoding="GBK"?> 
*<counts>
*	<all>3</all>
*	<pending>2</pending>
*	<common>0</common>
*<commonuser>[用户信息]</commonuser>
* </counts>
*/

public class FriendCountParser extends AbstractParser<FriendCount>{
	private static final boolean DEBUG = false;
	private static final Logger LOG = Logger.getLogger(FriendCountParser.class.getCanonicalName());
	
	 @Override
    protected FriendCount parseInner(XmlPullParser parser)
	 throws IOException, XmlPullParserException, MaopaoError,
	 MaopaoParseException, MaopaoCredentialsException {
		 parser.require(XmlPullParser.START_TAG, null, null);
			FriendCount friendcount = new FriendCount();

			while (parser.nextTag() == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if ("all".equals(name)) {
					// Integer.valueOf throws NumberFormatException for empty or non-numeric text,
					// such as a blank all element, and that exception is not caught here.
					friendcount.setAll(Integer.valueOf(parser.nextText()));
				} else if ("pending".equals(name)) {
					friendcount.setPending(Integer.valueOf(parser.nextText()));
				} else if ("common".equals(name)) {
					friendcount.setCommon(Integer.valueOf(parser.nextText()));
				} else if("commonuser".equals(name)){
					// GroupParser reads commonuser's type attribute and parses each of its child
					// elements as a user, stopping at the commonuser end tag so this loop
					// continues.
					GroupParser parserCommonuser = new GroupParser(new UserParser());
					friendcount.setCommonuser((Group)parserCommonuser.parse(parser));
				}else {
					skipSubTree(parser);
				}
			}

			return friendcount;
	 }

}
