/*
 * Generic list parser. It records the current element's type attribute on a new Group, then calls
 * the supplied sub-parser once for each child start tag and adds each result. Nesting works
 * because a sub-parser may itself be a GroupParser.
 */
package com.peltemex.mgt.internal.parsers;

import com.peltemex.mgt.internal.error.MaopaoCredentialsException;
import com.peltemex.mgt.internal.error.MaopaoError;
import com.peltemex.mgt.internal.error.MaopaoParseException;
import com.peltemex.mgt.internal.types.Group;
import com.peltemex.mgt.internal.types.MaopaoType;

import java.io.IOException;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 
 * <group type="xxx">
 * 
 *   <xxx>
 *    
 *   </xxx>
 *          
 * </group>
 * 
 */
public class GroupParser extends AbstractParser<Group> {

    private static final boolean DEBUG = false;
    private static final Logger LOG = Logger
            .getLogger(GroupParser.class.getCanonicalName());

    private Parser_xml<? extends MaopaoType> mSubParser;

    public GroupParser(Parser_xml<? extends MaopaoType> subparser) {
        this.mSubParser = subparser;
    }

    @Override
    public Group<MaopaoType> parseInner(XmlPullParser parser)
            throws XmlPullParserException, IOException, MaopaoParseException,
            MaopaoError, MaopaoCredentialsException {

        Group<MaopaoType> checkingroup = new Group<MaopaoType>();

        // Read before the loop, while the parser is still on the group's start tag; a missing
        // attribute gives null.
        checkingroup.setType(parser.getAttributeValue(null, "type"));

        while (parser.nextTag() == XmlPullParser.START_TAG) {

            // The sub-parser must consume the whole child and stop on its end tag, or nextTag
            // would not reach the next sibling.
            MaopaoType item = mSubParser.parse(parser);
            checkingroup.add(item);

        }

        return checkingroup;
    }

}
