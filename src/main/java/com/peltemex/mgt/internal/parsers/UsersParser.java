/*
 * Builds a Users result from the element the parser is currently on: it takes the optional sinceid
 * attribute from that element, then passes the same element to nested GroupParsers so that its
 * contents are read as groups of users.
 */
package com.peltemex.mgt.internal.parsers;

import com.peltemex.mgt.internal.error.MaopaoCredentialsException;
import com.peltemex.mgt.internal.error.MaopaoError;
import com.peltemex.mgt.internal.error.MaopaoParseException;
import com.peltemex.mgt.internal.types.Group;
import com.peltemex.mgt.internal.types.Users;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UsersParser extends AbstractParser<Users> {
    private static final boolean DEBUG = false;
    private static final Logger LOG = Logger.getLogger(UsersParser.class.getCanonicalName());

    @Override
    protected Users parseInner(final XmlPullParser parser) throws IOException, XmlPullParserException, MaopaoError, MaopaoParseException, MaopaoCredentialsException {
        // No require call is made here, so the caller must already have the parser on the start
        // tag; getAttributeValue returns null when sinceid is absent.
        final Users type = new Users();
        LOG.log(Level.FINE, parser.getName());
        // Read the sinceid attribute if present
        type.setSinceid(parser.getAttributeValue(null, "sinceid"));
        // Read the results
        type.setUsers((Group) new GroupParser(new GroupParser(new UserParser())).parse(parser));
        return type;
    }

}
