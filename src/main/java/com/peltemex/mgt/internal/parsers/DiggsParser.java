/*
 * Parses a list of diggs. It steps onto the root element and stores its sinceid attribute. A
 * GroupParser with a DigParser then turns each child of that same root into a Dig inside a Group.
 */
package com.peltemex.mgt.internal.parsers;

import com.peltemex.mgt.internal.error.MaopaoCredentialsException;
import com.peltemex.mgt.internal.error.MaopaoError;
import com.peltemex.mgt.internal.error.MaopaoParseException;
import com.peltemex.mgt.internal.types.Diggs;
import com.peltemex.mgt.internal.types.Group;

import java.io.IOException;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 看谁顶了该动态 <diggs sinceid="66678"> <dig id="1234456" type="1" >55</dig>
 * </diggs>
 * 
 */
public class DiggsParser extends AbstractParser<Diggs> {

	private static final boolean DEBUG = false;
	private static final Logger LOG = Logger.getLogger(DiggsParser.class
			.getCanonicalName());

	@Override
	protected Diggs parseInner(XmlPullParser parser)
			throws IOException, XmlPullParserException, MaopaoError,
			MaopaoParseException, MaopaoCredentialsException {
		Diggs diggs = new Diggs();
		// Moves onto the root start tag, so that sinceid and the group's type attribute are both
		// read from the root element.
		parser.nextTag();
		diggs.setSinceid(parser.getAttributeValue(null, "sinceid"));
		diggs.setDiggs((Group) new GroupParser(new DigParser()).parse(parser));
		return diggs;
	}

}
