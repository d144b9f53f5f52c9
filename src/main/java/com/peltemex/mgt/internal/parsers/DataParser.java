/*
 * Extracts cityid, message and status from the children of the current element into a Data object.
 * Every other child, such as userid or server_time, is handed to skipSubTree, so only these three
 * values reach the result.
 */
package com.peltemex.mgt.internal.parsers;

import com.peltemex.mgt.internal.error.MaopaoError;
import com.peltemex.mgt.internal.error.MaopaoParseException;
import com.peltemex.mgt.internal.types.Data;

import java.io.IOException;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * <?xml version="1.0" encoding="GBK"?>
 * <dispatch>
	<userid>1</userid>
	<status>1</status><min1>4</min1>
	<min2>4</min2>
	<semaphore>5</semaphore>
	<auth_domain>2012-06-12</auth_domain>
	<request_url>/users/update_cache</request_url>
	<last_domain>2012-06-12</last_domain>
	<cityid>3</cityid>
	<message>update</message>
	<server_time>2012-06-11 23:15</server_time>
	<internalcache2.3>CACHE_KEY</internalcache2.3>
	<lastcityid>3</lastcityid>
* </dispatch>
 * 
 *
 */
public class DataParser extends AbstractParser<Data> {

    private static final boolean DEBUG = false;
    private static final Logger LOG = Logger
            .getLogger(DataParser.class.getCanonicalName());

    @Override
    public Data parseInner(XmlPullParser parser)
            throws XmlPullParserException, IOException, MaopaoError,
            MaopaoParseException {
        // Requires a start tag as the current event; the while loop then consumes children until
        // the enclosing end tag.
        parser.require(XmlPullParser.START_TAG, null, null);
        Data data = new Data();

        while (parser.nextTag() == XmlPullParser.START_TAG) {
            String name = parser.getName();
            if ("cityid".equals(name)) {
                // The city id is stored as raw text, with no numeric conversion.
                data.setCityid(parser.nextText());
            } else if ("message".equals(name)) {
                data.setMessage(parser.nextText());
            } else if ("status".equals(name)) {
                // Status is true only when the text is exactly 1; 0, an empty element or padded
                // text such as a space before the 1 all give false.
                if ("1".equals(parser.nextText())) {
                    data.setStatus(true);
                } else {
                    data.setStatus(false);
                }
            } else {
                skipSubTree(parser);
            }
        }
        return data;
    }
}
