/*
 * Reads a UserName from one XML element, keeping only the text of its username children and
 * skipping every other child so the loop can reach the element's end tag.
 */
package com.peltemex.mgt.internal.parsers;

import com.peltemex.mgt.internal.error.MaopaoCredentialsException;
import com.peltemex.mgt.internal.error.MaopaoError;
import com.peltemex.mgt.internal.error.MaopaoParseException;
import com.peltemex.mgt.internal.types.UserName;

import java.io.IOException;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UsernamesParser extends AbstractParser<UserName> {
    private static final boolean DEBUG = false;
    private static final String TAG = UsernamesParser.class.getSimpleName();
    private static final Logger LOG = Logger.getLogger(UsernamesParser.class.getCanonicalName());

    @Override
    public UserName parseInner(XmlPullParser parser) throws XmlPullParserException, IOException, MaopaoError,
                                                          MaopaoParseException, MaopaoCredentialsException {
        String name;
        parser.require(XmlPullParser.START_TAG, null, null);
        UserName type = new UserName();
        // The loop stops when nextTag reaches the enclosing end tag; each username child
        // overwrites the previous one, so with several children the last is kept.
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            name = parser.getName();
            if ("username".equals(name)) {
                type.setUsername(parser.nextText());
            } else {
                skipSubTree(parser);
            }
        }
        return type;
    }

}
