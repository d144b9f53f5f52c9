/*
 * Reads a category element's id, iconurl and nodename children into a Category and skips any other
 * child.
 */
package com.peltemex.mgt.internal.parsers;

import com.peltemex.mgt.internal.error.MaopaoError;
import com.peltemex.mgt.internal.error.MaopaoParseException;
import com.peltemex.mgt.internal.types.Category;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * <category>
 *   <id>3</id>
 *   <iconurl>http://.../cafe.png</iconurl>
 *   <nodename>咖啡馆</nodename>
 * </category>
 */
public class CategoryParser extends AbstractParser<Category> {

	@Override
	public Category parseInner(XmlPullParser parser) throws XmlPullParserException,
			IOException, MaopaoError, MaopaoParseException {
		// Must start on the category start tag, where AbstractParser.parse leaves it.
		parser.require(XmlPullParser.START_TAG, null, null);

		Category category = new Category();
		// nextText() ends on each child's end tag, so nextTag() moves to the next child or to the
		// category end tag, which ends the loop.
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			String name = parser.getName();
			if ("id".equals(name)) {
				category.setId(parser.nextText());
			} else if ("iconurl".equals(name)) {
				category.setIconUrl(parser.nextText());
			} else if ("nodename".equals(name)) {
				category.setNodeName(parser.nextText());
			} else {
				skipSubTree(parser);
			}
		}
		return category;
	}
}
