package com.peltemex.mgt.internal.parsers;

import com.peltemex.mgt.internal.error.MaopaoCredentialsException;
import com.peltemex.mgt.internal.error.MaopaoError;
import com.peltemex.mgt.internal.error.MaopaoParseException;
import com.peltemex.mgt.internal.types.MaopaoType;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Base of the XML parsers. The HTTP layer hands parse() a parser at the document start: parse()
 * moves onto the root element, and a root &lt;error&gt;text&lt;/error&gt; becomes a MaopaoError
 * with that text. Nested parsers are called on their element's start tag and start there.
 */
public abstract class AbstractParser<T extends MaopaoType> implements Parser_xml<T> {
	private static final Logger LOG = Logger.getLogger(AbstractParser.class
			.getCanonicalName());

	@Override
	public final T parse(XmlPullParser parser) throws MaopaoError,
			MaopaoParseException, MaopaoCredentialsException {
		try {
			if (parser.getEventType() == XmlPullParser.START_DOCUMENT) {
				parser.nextTag();
				if ("error".equals(parser.getName())) {
					throw new MaopaoError(parser.nextText());
				}
			}
			return parseInner(parser);
		} catch (IOException e) {
			LOG.log(Level.FINE, "IOException", e);
			throw new MaopaoParseException(e.getMessage());
		} catch (XmlPullParserException e) {
			LOG.log(Level.FINE, "XmlPullParserException", e);
			throw new MaopaoParseException(e.getMessage());
		} catch (RuntimeException e) {
			// Value conversions (Integer.parseInt and the like) on bad text.
			LOG.log(Level.FINE, "RuntimeException", e);
			throw new MaopaoParseException(e.getMessage());
		}
	}

	@Override
	public final T parse(XmlPullParser parser, boolean gzip) throws MaopaoError,
			MaopaoParseException, MaopaoCredentialsException {
		return parse(parser);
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
		parser.require(XmlPullParser.START_TAG, null, null);
		int level = 1;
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
			XmlPullParserException, MaopaoError, MaopaoParseException,
			MaopaoCredentialsException;

}
