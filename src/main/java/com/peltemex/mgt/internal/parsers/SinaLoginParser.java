/*
 * Parses a SinaLogin reply element. It copies account, message, password and username as strings
 * and turns status into a boolean. Unrecognised children are skipped, and the loop ends at the
 * element's end tag.
 */
package com.peltemex.mgt.internal.parsers;

import com.peltemex.mgt.internal.error.MaopaoCredentialsException;
import com.peltemex.mgt.internal.error.MaopaoError;
import com.peltemex.mgt.internal.error.MaopaoParseException;
import com.peltemex.mgt.internal.types.SinaLogin;

import java.io.IOException;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SinaLoginParser extends AbstractParser<SinaLogin> {
	private final static Logger LOG = Logger.getLogger(UserParser.class.getCanonicalName());
	private final static boolean DEBUG = false;
	private static final String TAG = "UserParser";

	public SinaLoginParser() {
	}

	@Override
	public SinaLogin parseInner(XmlPullParser parser) throws XmlPullParserException, IOException,
			MaopaoError, MaopaoParseException, MaopaoCredentialsException {
		// require throws unless the current event is a start tag.
		parser.require(XmlPullParser.START_TAG, null, null);
		SinaLogin sinalogin = new SinaLogin();

		while (parser.nextTag() == XmlPullParser.START_TAG) {
			String name = parser.getName();

			if ("account".equals(name)) {
				sinalogin.setAccount(parser.nextText());
			} else if ("message".equals(name)) {
				sinalogin.setMessage(parser.nextText());
			} else if ("password".equals(name)) {
				sinalogin.setPassword(parser.nextText());
			} else if ("status".equals(name)) {
				// The text is trimmed before comparing, so "1" surrounded by whitespace counts as
				// true. Any other value, including "true", counts as false.
				sinalogin.setStatus(parser.nextText().trim().equals("1") ? true : false);
			} else if ("username".equals(name)) {
				sinalogin.setUsername(parser.nextText());
			} else {
				// Whole subtrees of unknown children are skipped, keeping the loop at the child
				// level.
				skipSubTree(parser);
			}
		}

		return sinalogin;
	}
}
