/*
 * Reads one XML element into a Beenhere holding two flags taken from the friends and me children,
 * and skips every other child along with its subtree.
 */
package com.peltemex.mgt.internal.parsers;

import com.peltemex.mgt.internal.error.MaopaoError;
import com.peltemex.mgt.internal.error.MaopaoParseException;
import com.peltemex.mgt.internal.types.Beenhere;

import java.io.IOException;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BeenhereParser extends AbstractParser<Beenhere> {
    private static final Logger LOG = Logger.getLogger(BeenhereParser.class.getCanonicalName());
    @SuppressWarnings("unused")
    private static final boolean DEBUG = false;
    public BeenhereParser() {}
    
    @Override
    public Beenhere parseInner(XmlPullParser parser) throws XmlPullParserException,
            IOException, MaopaoError, MaopaoParseException {
        // Accepts any element name as the wrapper.
        parser.require(XmlPullParser.START_TAG, null, null);

        Beenhere beenhere = new Beenhere();
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            String name = parser.getName();             
            if ("friends".equals(name)) {
                // Boolean.valueOf gives true only for the text true in any letter case; empty text
                // or anything else becomes false.
                beenhere.setFriends(Boolean.valueOf(parser.nextText()));
            } else if ("me".equals(name)) {
                beenhere.setMe(Boolean.valueOf(parser.nextText()));
            } else {
                skipSubTree(parser);
            }
        }
        return beenhere;
    }
}
