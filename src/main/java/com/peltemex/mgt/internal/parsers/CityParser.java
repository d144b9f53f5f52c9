/*
 * Reads a city element's id and name into a City and skips other children.
 */
package com.peltemex.mgt.internal.parsers;

import com.peltemex.mgt.internal.error.MaopaoError;
import com.peltemex.mgt.internal.error.MaopaoParseException;
import com.peltemex.mgt.internal.types.City;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * <city>
 *   <id>1</id>
 *   <name>北京</name>
 * </city>
 */
public class CityParser extends AbstractParser<City> {

	@Override
	public City parseInner(XmlPullParser parser) throws XmlPullParserException,
			IOException, MaopaoError, MaopaoParseException {
		parser.require(XmlPullParser.START_TAG, null, null);

		City city = new City();
		// Loops over the children until nextTag() reaches the city end tag; an empty city element
		// returns a City with nothing set.
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			String name = parser.getName();
			if ("id".equals(name)) {
				city.setId(parser.nextText());
			} else if ("name".equals(name)) {
				city.setName(parser.nextText());
			} else {
				// skipSubTree consumes the unknown child through its end tag.
				skipSubTree(parser);
			}
		}
		return city;
	}
}
