/*
 * Fills a TipStats from the count, friendtipcount and mytipcount children of one element, parsing
 * each text value as an int and skipping all other children.
 */
package com.peltemex.mgt.internal.parsers;

import com.peltemex.mgt.internal.error.MaopaoCredentialsException;
import com.peltemex.mgt.internal.error.MaopaoError;
import com.peltemex.mgt.internal.error.MaopaoParseException;
import com.peltemex.mgt.internal.types.TipStats;

import java.io.IOException;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TipStatsParser extends AbstractParser<TipStats> {
	private static final boolean DEBUG = false;
	private static final Logger LOG = Logger.getLogger(TipStatsParser.class
			.getCanonicalName());

	@Override
	public TipStats parseInner(XmlPullParser parser)
			throws XmlPullParserException, IOException, MaopaoError,
			MaopaoParseException, MaopaoCredentialsException {
		parser.require(XmlPullParser.START_TAG, null, null);
		TipStats stats = new TipStats();
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			String name = parser.getName();
			if ("count".equals(name)) {
				// parseInt throws NumberFormatException on empty or non-numeric text, which
				// propagates out of parseInner. A counter whose child is absent is never set here.
				stats.setTotalCount(Integer.parseInt(parser.nextText()));
			} else if ("friendtipcount".equals(name)) {
				stats.setFriendCount(Integer.parseInt(parser.nextText()));
			} else if ("mytipcount".equals(name)) {
				stats.setMyCount(Integer.parseInt(parser.nextText()));
			} else {
				skipSubTree(parser);
			}
		}
		return stats;
	}

}
