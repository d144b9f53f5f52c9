/*
 * Reads a ResponseSync reply, keeping its message and status children as raw strings and skipping
 * everything else. The loop stops at the element's end tag.
 */
package com.peltemex.mgt.internal.parsers;

import com.peltemex.mgt.internal.error.MaopaoError;
import com.peltemex.mgt.internal.error.MaopaoParseException;
import com.peltemex.mgt.internal.types.ResponseSync;

import java.io.IOException;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 
 * 数据返回解析
 */
public class ResponseSyncParser extends AbstractParser<ResponseSync> {

	private final static boolean DEBUG = false;
	private final static Logger LOG = Logger.getLogger(DataParser.class.getCanonicalName());

	public ResponseSyncParser() {
	}

	@Override
	protected ResponseSync parseInner(XmlPullParser parser) throws IOException,
			XmlPullParserException, MaopaoError, MaopaoParseException {

		// require throws unless the parser is on a start tag, so callers must position it on the
		// response element first.
		parser.require(XmlPullParser.START_TAG, null, null);

		ResponseSync response = new ResponseSync();

		while (parser.nextTag() == XmlPullParser.START_TAG) {
			String name = parser.getName();

			if ("message".equals(name)) {
				response.setMessage(parser.nextText());
			} else if ("status".equals(name)) {
				// Unlike ResponseDataParser, status stays a string here, so "1" and "true" are not
				// interpreted.
				response.setStatus(parser.nextText());
			} else {
				skipSubTree(parser);
			}
		}
		return response;
	}
}
