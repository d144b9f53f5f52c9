/*
 * Reads one XML element into a SyncApp, taking the binding flag and the name from the isbinding
 * and name children and skipping any other child along with its subtree. Values are stored as raw
 * text, and a repeated child overwrites the earlier one.
 */
package com.peltemex.mgt.internal.parsers;

import com.peltemex.mgt.internal.error.MaopaoCredentialsException;
import com.peltemex.mgt.internal.error.MaopaoError;
import com.peltemex.mgt.internal.error.MaopaoParseException;
import com.peltemex.mgt.internal.types.SyncApp;

import java.io.IOException;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AppParser extends AbstractParser<SyncApp> {
	private static final Logger LOG = Logger.getLogger(AppParser.class
			.getCanonicalName());

	private static final boolean DEBUG = false;
	public AppParser() {

	}


	@Override
	public SyncApp parseInner(XmlPullParser parser) throws XmlPullParserException,
	IOException, MaopaoError, MaopaoParseException, MaopaoCredentialsException {

		// Any element name is accepted as the wrapper; the only check is that the parser is on a
		// start tag.
		parser.require(XmlPullParser.START_TAG, null, null);
		
		SyncApp syncApp = new SyncApp();
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			
			String name = parser.getName();
			if ("isbinding".equals(name)) {
				syncApp.setIsBangding(parser.nextText());
			}  else if ("name".equals(name)) {
			    syncApp.setAppName(parser.nextText());
			}  else {
				skipSubTree(parser);
			}
		}
		return syncApp;
	}
}
