/*
 * Base for parsers that build a Maopao type from an XmlPullParser. parse hands the work to the
 * subclass's parseInner, logs any IOException or XmlPullParserException at FINE, and rethrows it
 * as a MaopaoParseException that carries only the original message. MaopaoError and
 * MaopaoParseException pass through unchanged. skipSubTree lets subclasses step over an element
 * they do not read.
 */
package com.peltemex.maopao.smack.parser;

import com.peltemex.maopao.smack.types.MaopaoType;
import com.peltemex.smack.maopao.smack.error.MaopaoError;
import com.peltemex.smack.maopao.smack.error.MaopaoParseException;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class AbstractParser<T extends MaopaoType> implements Parser<T> {
	private static final Logger LOG = Logger.getLogger(AbstractParser.class
			.getCanonicalName());

	/**
	 * Final, so no subclass can bypass the wrapping; subclasses supply their logic through
	 * parseInner instead.
	 */
	@Override
	public final T parse(XmlPullParser parser) throws IOException,
			XmlPullParserException, MaopaoError, MaopaoParseException {
		try {
			return parseInner(parser);
		} catch (IOException e) {
			LOG.log(Level.FINE, "IOException", e);
			throw new MaopaoParseException(e.getMessage());
		} catch (XmlPullParserException e) {
			LOG.log(Level.FINE, "XmlPullParserException", e);
			throw new MaopaoParseException(e.getMessage());
		}
	}

	/**
	 * Skip the current element.
	 * 
	 * @param parser
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	public static void skipSubTree(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		// The parser must be on a START_TAG, or require throws XmlPullParserException before
		// anything is consumed.
		parser.require(XmlPullParser.START_TAG, null, null);
		int level = 1;
		// Counts nesting depth so the loop stops on the starting element's own END_TAG. For
		// example, <a><b/></a> gives depths 1, 2, 1, 0 and leaves the parser on </a>.
		while (level > 0) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.END_TAG) {
				--level;
			} else if (eventType == XmlPullParser.START_TAG) {
				++level;
			}
		}
	}

	protected abstract T parseInner(XmlPullParser parser) throws IOException,
			XmlPullParserException, MaopaoError, MaopaoParseException;

}
