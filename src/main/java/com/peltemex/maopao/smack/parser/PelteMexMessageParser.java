/*
 * Builds a PelteMexMessage from the current start tag, reading only its type and time attributes.
 * Nothing is consumed past that tag, because getAttributeValue does not advance the parser, so the
 * caller decides where parsing continues.
 */
package com.peltemex.maopao.smack.parser;

import com.peltemex.maopao.smack.types.PelteMexMessage;
import com.peltemex.maopao.smack.types.MaopaoType;
import com.peltemex.smack.maopao.smack.error.MaopaoError;
import com.peltemex.smack.maopao.smack.error.MaopaoParseException;

import java.io.IOException;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * peltemex message client parser
 * 
 */
public class PelteMexMessageParser extends AbstractParser<PelteMexMessage> {
	private static final Logger LOG = Logger.getLogger(PelteMexMessageParser.class
			.getCanonicalName());

	private Parser<? extends MaopaoType> mSubParser;

	public PelteMexMessageParser(Parser<? extends MaopaoType> subParser) {
		this.mSubParser = subParser;
	}

	public PelteMexMessageParser() {
	}

	public void setSubParser(Parser<? extends MaopaoType> subParser) {
		this.mSubParser = subParser;
	}

	protected PelteMexMessage parseInner(XmlPullParser parser)
			throws IOException, XmlPullParserException, MaopaoError,
			MaopaoParseException {

		PelteMexMessage peltemexMessage = new PelteMexMessage();

		// With a null namespace the attribute is matched by name alone. A missing attribute gives
		// null, and toXML then leaves that attribute out.
		peltemexMessage.setMessageType(parser.getAttributeValue(null, "type"));
		peltemexMessage.setCreateTime(parser.getAttributeValue(null, "time"));

		return peltemexMessage;
	}
}
