/*
 * Builds a VenueCheckins result by stepping from the current position to the next tag, taking that
 * tag's optional sinceid attribute and parsing that element as groups of groups of checkins.
 */
package com.peltemex.mgt.internal.parsers;

import com.peltemex.mgt.internal.error.MaopaoCredentialsException;
import com.peltemex.mgt.internal.error.MaopaoError;
import com.peltemex.mgt.internal.error.MaopaoParseException;
import com.peltemex.mgt.internal.types.Group;
import com.peltemex.mgt.internal.types.VenueCheckins;

import java.io.IOException;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VenueCheckinsParser extends AbstractParser<VenueCheckins> {
    private static final boolean DEBUG = false;
    private static final Logger LOG = Logger.getLogger(VenueCheckinsParser.class.getCanonicalName());

    @Override
    protected VenueCheckins parseInner(final XmlPullParser parser) throws IOException, XmlPullParserException, MaopaoError, MaopaoParseException, MaopaoCredentialsException {
        // Unlike UsersParser, the attribute is read after nextTag, so sinceid comes from the
        // element after the one parseInner was called on; an absent attribute yields null.
        final VenueCheckins type = new VenueCheckins();

        // Advance to the next tag
        parser.nextTag();
        // The sinceid attribute
        type.setSinceid(parser.getAttributeValue(null, "sinceid"));
        // Read each group
        type.setCheckins((Group) new GroupParser(new GroupParser(new CheckinParser())).parse(parser));

        return type;
    }
}
