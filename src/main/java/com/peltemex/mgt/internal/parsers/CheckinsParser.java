/*
 * Builds a Checkins result from a check-in list response. It steps onto the root element and keeps
 * its sinceid attribute. It then hands that same element to a two-level GroupParser, whose
 * children are each parsed as a group of CheckinParser items.
 */
package com.peltemex.mgt.internal.parsers;

import com.peltemex.mgt.internal.error.MaopaoCredentialsException;
import com.peltemex.mgt.internal.error.MaopaoError;
import com.peltemex.mgt.internal.error.MaopaoParseException;
import com.peltemex.mgt.internal.types.Checkins;
import com.peltemex.mgt.internal.types.Group;

import java.io.IOException;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * <checkins sinceid="26337627">
 *    <checkin "type=动态" />
 * </checkins>
 *
 * 通过动态列表解析
 */
public class CheckinsParser extends AbstractParser<Checkins> {

    private static final boolean DEBUG = false;
    private static final Logger LOG = Logger.getLogger(CheckinsParser.class
            .getCanonicalName());

    @Override
    protected Checkins parseInner(XmlPullParser parser)
            throws IOException, XmlPullParserException, MaopaoError,
            MaopaoParseException, MaopaoCredentialsException {
        Checkins checkins = new Checkins();
        // Moves from the document start onto the root start tag, so sinceid is read from the root
        // and GroupParser begins on that element.
        parser.nextTag();
        checkins.setSinceid(parser.getAttributeValue(null, "sinceid"));
        checkins.setCheckin((Group) new GroupParser(new GroupParser(
                new CheckinParser())).parse(parser));
        return checkins;
    }
}
