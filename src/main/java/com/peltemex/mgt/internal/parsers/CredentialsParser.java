/*
 * Reads an OAuth token and token secret from the child elements of the current element into a
 * Credentials object, passing any other child to skipSubTree.
 */
package com.peltemex.mgt.internal.parsers;

import com.peltemex.mgt.internal.error.MaopaoError;
import com.peltemex.mgt.internal.error.MaopaoParseException;
import com.peltemex.mgt.internal.types.Credentials;

import java.io.IOException;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * <?xml version="1.0" encoding="GBK"?> <oauth_token>
 * OAUTH_TOKEN</oauth_token> <oauth_token_secret>
 * OAUTH_TOKEN_SECRET</oauth_token_secret>
 */
public class CredentialsParser extends AbstractParser<Credentials> {

	private static final boolean DEBUG = false;
	private static final Logger LOG = Logger.getLogger(CredentialsParser.class
			.getCanonicalName());

	@Override
	public Credentials parseInner(XmlPullParser parser)
			throws XmlPullParserException, IOException, MaopaoError,
			MaopaoParseException {

		// Fails with XmlPullParserException unless the parser is on a start tag, which the loop
		// below treats as the enclosing element.
		parser.require(XmlPullParser.START_TAG, null, null);

		Credentials cre = new Credentials();
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			String name = parser.getName();
			if ("oauth_token".equals(name)) {
				// nextText leaves the parser on the matching end tag, so the next nextTag call
				// reaches the following sibling.
				cre.setOauthToken(parser.nextText());
			} else if ("oauth_token_secret".equals(name)) {
				cre.setOauthTokenSecret(parser.nextText());
			} else {
				skipSubTree(parser);
			}
		}

		return cre;

	}
}
