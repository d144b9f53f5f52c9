/*
 * Builds a Friends list from a users response. After stepping onto the root element it saves the
 * sinceid attribute. A GroupParser with a UserParser then parses each child of the root into the
 * users Group.
 */
package com.peltemex.mgt.internal.parsers;

import com.peltemex.mgt.internal.error.MaopaoCredentialsException;
import com.peltemex.mgt.internal.error.MaopaoError;
import com.peltemex.mgt.internal.error.MaopaoParseException;
import com.peltemex.mgt.internal.types.Friends;
import com.peltemex.mgt.internal.types.Group;

import java.io.IOException;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 
 * <?xml version="1.0" encoding="GBK"?> 
 *     <users sinceid="913850">
 *       <user type ="3"> 
 *        [用户信息]
 *       </user>
 *       .....
 *     </users>
 * 
 *
 */
public class FriendsParser extends AbstractParser<Friends>{
	 private static final boolean DEBUG = false;
	    private static final Logger LOG = Logger
	            .getLogger(FriendsParser.class.getCanonicalName());
	@Override
	protected Friends parseInner(XmlPullParser parser) throws IOException,
			XmlPullParserException, MaopaoError, MaopaoParseException,
			MaopaoCredentialsException {
		 Friends myFriends = new Friends();
         // Positions the parser on the root start tag, which both the sinceid read and
         // GroupParser's type attribute read depend on.
         parser.nextTag();
         myFriends.setSinceid(parser.getAttributeValue(null, "sinceid"));

         myFriends.setUsers((Group) new GroupParser(new UserParser())
                 .parse(parser));

         return myFriends;
	}

}
