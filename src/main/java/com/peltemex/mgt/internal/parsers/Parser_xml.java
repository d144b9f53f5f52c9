/*
 * Contract for parsers that turn XML from an XmlPullParser into a MaopaoType subtype. It offers
 * two parse overloads, one of which takes an extra gzip flag, and both declare the same three
 * project exceptions.
 */
package com.peltemex.mgt.internal.parsers;

import com.peltemex.mgt.internal.error.MaopaoCredentialsException;
import com.peltemex.mgt.internal.error.MaopaoError;
import com.peltemex.mgt.internal.error.MaopaoParseException;
import com.peltemex.mgt.internal.types.MaopaoType;

import org.xmlpull.v1.XmlPullParser;

public interface Parser_xml<T extends MaopaoType> {
	public T parse(XmlPullParser parser) throws MaopaoError, MaopaoParseException,
			MaopaoCredentialsException;

	public T parse(XmlPullParser parser, boolean gzip) throws MaopaoError, MaopaoParseException,
			MaopaoCredentialsException;
}
