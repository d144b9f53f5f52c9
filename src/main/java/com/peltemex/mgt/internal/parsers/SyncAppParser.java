/*
 * Gathers every app child of one element into a map, parsing each with AppParser and keying
 * entries from a counter. The map is set on the last parsed app, which is also the object the
 * method returns. With no app child, the result is a fresh SyncApp holding an empty map.
 */
package com.peltemex.mgt.internal.parsers;

import com.peltemex.mgt.internal.error.MaopaoCredentialsException;
import com.peltemex.mgt.internal.error.MaopaoError;
import com.peltemex.mgt.internal.error.MaopaoParseException;
import com.peltemex.mgt.internal.types.SyncApp;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SyncAppParser extends AbstractParser<SyncApp> {
	private static final boolean DEBUG = false;
	private static final Logger LOG = Logger.getLogger(SyncAppParser.class
			.getCanonicalName());
	/**
	 * The key counter lives on the parser instance and parseInner never resets it, so a second
	 * parse on the same instance continues numbering from the previous count.
	 */
	int i=0;
	@Override
	public SyncApp parseInner(XmlPullParser parser)
	throws XmlPullParserException, IOException, MaopaoError,
	MaopaoParseException, MaopaoCredentialsException {
		parser.require(XmlPullParser.START_TAG, null, null);
		Map<String,SyncApp> map =new HashMap<String,SyncApp>();
		SyncApp syncApp =new SyncApp();
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			final String name = parser.getName();

			if ("app".equals(name)) {
				syncApp = new AppParser().parse(parser);
			} else {
				skipSubTree(parser);
				continue;
			}
			// Every app child adds an entry, keyed "app" plus the counter (app0, app1, ...).
			map.put("app"+i, syncApp);
			i++;
		}
		syncApp.setMap(map);
		return syncApp;
	}
}
