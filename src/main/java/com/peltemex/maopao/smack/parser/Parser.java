/*
 * Contract for reading one Maopao type from the current position of an XmlPullParser;
 * AbstractParser implements it as a final method that wraps stream and XML errors.
 */
package com.peltemex.maopao.smack.parser;

import com.peltemex.maopao.smack.types.MaopaoType;
import com.peltemex.smack.maopao.smack.error.MaopaoError;
import com.peltemex.smack.maopao.smack.error.MaopaoParseException;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Interface definition for all the maopao parser types.
 * 
 */
public interface Parser<T extends MaopaoType> {
	public T parse(XmlPullParser parser) throws IOException,
			XmlPullParserException, MaopaoError, MaopaoParseException;

}
