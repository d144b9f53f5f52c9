/*
 * Reads a check-in result: the message text, a single mayor, and lists of scores, badges and
 * specials. Each list is read by a GroupParser with the per-item parser. Children can come in any
 * order, and missing ones leave their fields unset.
 */
package com.peltemex.mgt.internal.parsers;

import com.peltemex.mgt.internal.error.MaopaoCredentialsException;
import com.peltemex.mgt.internal.error.MaopaoError;
import com.peltemex.mgt.internal.error.MaopaoParseException;
import com.peltemex.mgt.internal.types.CheckinResult;
import com.peltemex.mgt.internal.types.Group;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * <checkinresult>
 *   <message>签到成功</message>
 *   <scoring><score>[ScoreParser]</score>...</scoring>
 *   <badges><badge>[BadgeParser]</badge>...</badges>
 *   <specials><special>[SpecialParser]</special>...</specials>
 *   <mayor>[MayorParser]</mayor>
 * </checkinresult>
 *
 * The root's name is not checked. Every child is optional.
 */
public class CheckinResultParser extends AbstractParser<CheckinResult> {

	@Override
	public CheckinResult parseInner(XmlPullParser parser)
			throws XmlPullParserException, IOException, MaopaoError,
			MaopaoParseException, MaopaoCredentialsException {
		parser.require(XmlPullParser.START_TAG, null, null);

		CheckinResult result = new CheckinResult();
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			String name = parser.getName();
			if ("message".equals(name)) {
				result.setMessage(parser.nextText());
			} else if ("scoring".equals(name)) {
				// GroupParser's result is cast to the raw Group the setter takes; the items come
				// from ScoreParser.
				result.setScoring((Group) new GroupParser(new ScoreParser()).parse(parser));
			} else if ("badges".equals(name)) {
				result.setBadges((Group) new GroupParser(new BadgeParser()).parse(parser));
			} else if ("specials".equals(name)) {
				result.setSpecials((Group) new GroupParser(new SpecialParser()).parse(parser));
			} else if ("mayor".equals(name)) {
				result.setMayor(new MayorParser().parse(parser));
			} else {
				// Skips unknown children with all their nested elements, keeping the loop on the
				// result's own level.
				skipSubTree(parser);
			}
		}
		return result;
	}
}
