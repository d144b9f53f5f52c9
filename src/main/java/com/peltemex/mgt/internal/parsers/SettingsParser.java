package com.peltemex.mgt.internal.parsers;

import com.peltemex.mgt.internal.error.MaopaoError;
import com.peltemex.mgt.internal.error.MaopaoParseException;
import com.peltemex.mgt.internal.types.Settings;

import java.io.IOException;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Turns a settings element into a Settings object. Three children are kept as strings, and four
 * sharing toggles are converted with Boolean.valueOf. Any other child is skipped until the
 * element's end tag.
 */
public class SettingsParser extends AbstractParser<Settings> {
	private final static Logger LOG = Logger.getLogger(SettingsParser.class.getCanonicalName());
	private final static boolean DEBUG = false;

	public SettingsParser() {
	}

	@Override
	public Settings parseInner(XmlPullParser parser) throws XmlPullParserException, IOException,
			MaopaoError, MaopaoParseException {
		// Throws unless the parser is on a start tag.
		parser.require(XmlPullParser.START_TAG, null, null);

		Settings settings = new Settings();
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			String name = parser.getName();

			if ("feeds_key".equals(name)) {
				settings.setFeedsKey(parser.nextText());
			} else if ("pings".equals(name)) {
				// pings is stored as a raw string, unlike the flag children below.
				settings.setPings(parser.nextText());
			} else if ("sendtofacebook".equals(name)) {
				// Boolean.valueOf yields true only for "true", ignoring case. So "1", "yes" or an
				// empty element all become false, which differs from the "1" check used by
				// ResponseDataParser.
				settings.setSendtofacebook(Boolean.valueOf(parser.nextText()));
			} else if ("sendtotwitter".equals(name)) {
				settings.setSendtotwitter(Boolean.valueOf(parser.nextText()));
			} else if ("sendtotsina".equals(name)) {
				settings.setSendtoSina(Boolean.valueOf(parser.nextText()));
			} else if ("autoapprove".equals(name)) {
				settings.setAutoApprove(Boolean.valueOf(parser.nextText()));
			} else if ("nearbyrecommend".equals(name)) {
				// nearbyrecommend is kept as text, not turned into a boolean.
				settings.setNearbyRecommend(parser.nextText());
			} else {
				skipSubTree(parser);
			}
		}
		return settings;
	}
}
