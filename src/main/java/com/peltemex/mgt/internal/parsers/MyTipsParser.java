/*
 * Builds MyTips from a wrapped response. It steps past the root, takes sinceid from the tag it
 * lands on, and parses a two-level structure. The outer GroupParser's items are themselves groups,
 * each parsed by an inner GroupParser whose items come from a TipParser.
 */
package com.peltemex.mgt.internal.parsers;

import com.peltemex.mgt.internal.error.MaopaoCredentialsException;
import com.peltemex.mgt.internal.error.MaopaoError;
import com.peltemex.mgt.internal.error.MaopaoParseException;
import com.peltemex.mgt.internal.types.Group;
import com.peltemex.mgt.internal.types.MyTips;

import java.io.IOException;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MyTipsParser extends AbstractParser<MyTips> {
	private final static Logger LOG = Logger.getLogger(MyTipsParser.class.getCanonicalName());
	private final static boolean DEBUG = false;

	public MyTipsParser() {
	}

	@Override
	protected MyTips parseInner(XmlPullParser parser) throws IOException, XmlPullParserException,
			MaopaoError, MaopaoParseException, MaopaoCredentialsException {
		MyTips mytips = new MyTips();

		parser.nextTag(); // skip root tag
		// getAttributeValue yields null if the reached tag has no sinceid attribute.
		mytips.setSinceid(parser.getAttributeValue(null, "sinceid"));
		// The nesting gives a group of groups of tips, not a flat list. The outer cast is to a raw
		// Group.
		mytips.setTips((Group) new GroupParser(new GroupParser(
				new TipParser())).parse(parser));

		return mytips;
	}
}
