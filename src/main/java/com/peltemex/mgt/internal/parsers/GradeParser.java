/*
 * Fills one Grade from the id, name, iconurl and description children of the current element,
 * keeping every value as raw text; unknown children go to skipSubTree.
 */
package com.peltemex.mgt.internal.parsers;

import com.peltemex.mgt.internal.error.MaopaoCredentialsException;
import com.peltemex.mgt.internal.error.MaopaoError;
import com.peltemex.mgt.internal.error.MaopaoParseException;
import com.peltemex.mgt.internal.types.Grade;

import java.io.IOException;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * <groups type="array"> 
 * <group>
 *          <id>101</id>
 *          <name>8级朋：就是朋，一切如命令</name>
 *          <iconurl>http://img.example/lv/8.gif</iconurl>
 *          <description></description>
 *         </group>
 *          ... 
 * </groups>
 * 
 * 
 */
public class GradeParser extends AbstractParser<Grade> {

    private static final boolean DEBUG = false;
    private static final Logger LOG = Logger
            .getLogger(GradeParser.class.getCanonicalName());

    @Override
    protected Grade parseInner(XmlPullParser parser)
            throws IOException, XmlPullParserException, MaopaoError,
            MaopaoParseException, MaopaoCredentialsException {
        // The parser must already be on the element's start tag, such as a single group item;
        // require throws XmlPullParserException otherwise.
        parser.require(XmlPullParser.START_TAG, null, null);
        Grade grade = new Grade();

        // Children may come in any order; the loop ends when nextTag meets the element's end tag,
        // where the parser is left for the caller.
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            String name = parser.getName();
            if ("id".equals(name)) {
                grade.setMId(parser.nextText());
            } else if ("name".equals(name)) {
                grade.setMName(parser.nextText());
            } else if ("iconurl".equals(name)) {
                grade.setMIconurl(parser.nextText());
            } else if ("description".equals(name)) {
                // An empty description element yields an empty string from nextText rather than
                // null.
                grade.setMDescription(parser.nextText());
            } else {
                skipSubTree(parser);
            }
        }
        return grade;
    }
}
