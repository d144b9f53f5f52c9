/*
 * Reads a generic ResponseData reply. Text fields are copied as they are. The status, count and
 * hasdigged children are converted to typed values. Unknown children are skipped until the
 * element's end tag.
 */
package com.peltemex.mgt.internal.parsers;

import com.peltemex.mgt.internal.error.MaopaoError;
import com.peltemex.mgt.internal.error.MaopaoParseException;
import com.peltemex.mgt.internal.types.ResponseData;

import java.io.IOException;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 
 * 数据返回解析
 */
public class ResponseDataParser extends AbstractParser<ResponseData> {

	private final static boolean DEBUG = false;
	private final static Logger LOG = Logger.getLogger(DataParser.class.getCanonicalName());

	public ResponseDataParser() {
	}

	@Override
	protected ResponseData parseInner(XmlPullParser parser) throws IOException,
			XmlPullParserException, MaopaoError, MaopaoParseException {

		parser.require(XmlPullParser.START_TAG, null, null);

		ResponseData response = new ResponseData();

		while (parser.nextTag() == XmlPullParser.START_TAG) {
			String name = parser.getName();

			if ("message".equals(name)) {
				response.setMessage(parser.nextText());
			} else if ("status".equals(name)) {
				// Status is true only when the text is exactly "1". A padded value such as " 1" or
				// the text "true" gives false.
				response.setStatus("1".equals(parser.nextText()));
			} else if ("id".equals(name)) {
				response.setId(parser.nextText());
			} else if ("count".equals(name)) {
				// Integer.parseInt throws NumberFormatException on empty or non-numeric text,
				// ending the parse.
				response.setCount(Integer.parseInt(parser.nextText()));
			} else if ("hasdigged".equals(name)){
				// Boolean.valueOf gives true only for "true" in any letter case. Any other text,
				// including "1", gives false.
				response.setHasdigged(Boolean.valueOf(parser.nextText()));
			}else {
				skipSubTree(parser);
			}
		}
		return response;
	}
}
