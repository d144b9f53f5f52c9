/*
 * Builds a Mayors result from a response made of a wrapper and a venue list. It steps one tag
 * inward and reads the sinceid attribute from that tag. It then hands the same position to a
 * GroupParser that uses a VenueParser for each item.
 */
package com.peltemex.mgt.internal.parsers;

import com.peltemex.mgt.internal.error.MaopaoCredentialsException;
import com.peltemex.mgt.internal.error.MaopaoError;
import com.peltemex.mgt.internal.error.MaopaoParseException;
import com.peltemex.mgt.internal.types.Group;
import com.peltemex.mgt.internal.types.Mayors;

import java.io.IOException;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MayorsParser extends AbstractParser<Mayors> {
	private final static Logger LOG = Logger.getLogger(MayorsParser.class.getCanonicalName());
	private final static boolean DEBUG = false;

	public MayorsParser() {
		super();
	}

	@Override
	protected Mayors parseInner(XmlPullParser parser) throws IOException, XmlPullParserException,
			MaopaoError, MaopaoParseException, MaopaoCredentialsException {
		Mayors mayors = new Mayors();

		parser.nextTag(); // skip root tag
		// The attribute is read from the tag that nextTag just reached, not from the skipped root.
		// XmlPullParser returns null when that tag has no sinceid.
		mayors.setSinceid(parser.getAttributeValue(null, "sinceid"));
		// The group parser starts on the same tag whose attribute was just read. The result is
		// cast to a raw Group before it is stored.
		mayors.setVenues((Group) new GroupParser(new VenueParser()).parse(parser));

		return mayors;
	}
}
