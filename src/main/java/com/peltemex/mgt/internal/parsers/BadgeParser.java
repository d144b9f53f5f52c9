/*
 * Reads one XML badge element into a Badge, copying the text of the description, icon, id, name
 * and unlock children, with unlock going to setLock. Unknown children are skipped whole, and a
 * missing child leaves its field unset.
 */
package com.peltemex.mgt.internal.parsers;

import com.peltemex.mgt.internal.error.MaopaoError;
import com.peltemex.mgt.internal.error.MaopaoParseException;
import com.peltemex.mgt.internal.types.Badge;

import java.io.IOException;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BadgeParser extends AbstractParser<Badge> {
    private static final Logger LOG = Logger.getLogger(BadgeParser.class.getCanonicalName());
    @SuppressWarnings("unused")
    private static final boolean DEBUG = false;
    public BadgeParser() {}

    @Override
	public Badge parseInner(XmlPullParser parser) throws XmlPullParserException,
			IOException, MaopaoError, MaopaoParseException {
        parser.require(XmlPullParser.START_TAG, null, null);
        
        Badge badge = new Badge();
        // nextTag ends the loop at the wrapper's end tag, and nextText leaves the parser on each
        // child's end tag, so the next nextTag reaches the sibling; any text between children must
        // be whitespace, or nextTag throws.
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            String name = parser.getName();
            if ("description".equals(name)) {
            	badge.setDescription(parser.nextText());
            } else if ("icon".equals(name)) {
            	badge.setIcon(parser.nextText());
            } else if ("id".equals(name)) {
            	badge.setId(parser.nextText());
            } else if ("name".equals(name)) {
            	badge.setName(parser.nextText());
            } else if ("unlock".equals(name)) {
            	badge.setLock(parser.nextText());
            } else {
                skipSubTree(parser);
            }
        }
        return badge;
    }

}
