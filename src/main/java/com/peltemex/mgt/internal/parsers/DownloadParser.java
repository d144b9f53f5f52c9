/*
 * Reads version, url, desc and market text from the children of the current element into a
 * Download, skipping any other child through skipSubTree.
 */
package com.peltemex.mgt.internal.parsers;

import com.peltemex.mgt.internal.error.MaopaoCredentialsException;
import com.peltemex.mgt.internal.error.MaopaoError;
import com.peltemex.mgt.internal.error.MaopaoParseException;
import com.peltemex.mgt.internal.types.Download;

import java.io.IOException;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses update information from the ver, url, desc and market child
 * elements.
 */
public class DownloadParser extends AbstractParser<Download> {

	private static final boolean DEBUG = false;
	private static final Logger LOG = Logger.getLogger(Download.class
			.getCanonicalName());

	@Override
	protected Download parseInner(XmlPullParser parser) throws IOException,
			XmlPullParserException, MaopaoError, MaopaoParseException,
			MaopaoCredentialsException {

		// Throws XmlPullParserException when called while the parser is not on a start tag.
		parser.require(XmlPullParser.START_TAG, null, null);

		Download download = new Download();

		// Each pass handles one child. When nextTag returns END_TAG, the enclosing element is
		// finished and the Download is returned with whatever fields were seen, so a missing child
		// leaves its setter uncalled.
		while (parser.nextTag() == XmlPullParser.START_TAG) {

			String tag = parser.getName();
			if ("ver".equals(tag)) {
				download.setVer(parser.nextText());
			} else if ("url".equals(tag)) {
				download.setUrl(parser.nextText());
			} else if ("desc".equals(tag)) {
				download.setDesc(parser.nextText());
			} else if ("market".equals(tag)) {
				download.setMarket(parser.nextText());
			} else {
				skipSubTree(parser);
			}

		}
		return download;

	}

}
