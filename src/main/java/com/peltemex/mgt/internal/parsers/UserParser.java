/*
 * Builds a User from one XML element by walking its direct child elements in a single pass and
 * dispatching on each child's tag name. Text children are copied straight into setters. Nested
 * structures such as badges, pictures, mayorships, city, settings, types, grade, stats and common
 * friends go to other parsers, some wrapped in GroupParser. Every branch must leave the parser on
 * its child's end tag, because the loop relies on nextTag to reach the next sibling.
 */
package com.peltemex.mgt.internal.parsers;

import android.text.TextUtils;

import com.peltemex.mgt.internal.error.MaopaoCredentialsException;
import com.peltemex.mgt.internal.error.MaopaoError;
import com.peltemex.mgt.internal.error.MaopaoParseException;
import com.peltemex.mgt.internal.types.Group;
import com.peltemex.mgt.internal.types.User;

import java.io.IOException;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UserParser extends AbstractParser<User> {
    private static final boolean DEBUG = false;
    private static final String TAG = UserParser.class.getSimpleName();
    private static final Logger LOG = Logger.getLogger(UserParser.class.getCanonicalName());

    @Override
    public User parseInner(XmlPullParser parser) throws XmlPullParserException, IOException, MaopaoError,
                                                        MaopaoParseException, MaopaoCredentialsException {
        String name;
        // Throws XmlPullParserException unless the parser sits on a start tag of any name or
        // namespace, so the loop below reads that element's children.
        parser.require(XmlPullParser.START_TAG, null, null);
        User type = new User();
        // nextTag skips whitespace and returns START_TAG for the next child, or END_TAG once the
        // user element closes, which ends the loop; other content such as non-whitespace text
        // makes it throw.
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            name = parser.getName();
            if ("badges".equals(name)) {
                // Badges come as a group element: GroupParser runs BadgeParser over its children,
                // and the result is cast to Group before it is stored.
                type.setBadges((Group) new GroupParser(new BadgeParser()).parse(parser));
            } else if ("pictures".equals(name)) {
                type.setPictures((Group) new GroupParser(new CheckinParser()).parse(parser));
            } else if ("account".equals(name)) {
                // nextText returns the element's text and leaves the parser on its end tag, as the
                // loop requires; it throws if the element has child elements.
                type.setmAccount(parser.nextText());
            } else if ("checkin".equals(name)) {
                type.setCheckin(new CheckinParser().parse(parser));
            } else if ("created".equals(name)) {
                type.setCreated(parser.nextText());
            } else if ("email".equals(name)) {
                type.setEmail(parser.nextText());
            } else if ("city".equals(name)) {
                type.setCity(new CityParser().parse(parser));
            } else if ("facebook".equals(name)) {
                type.setFacebook(parser.nextText());
            } else if ("username".equals(name)) {
                type.setUserName(parser.nextText());
            } else if ("userName".equals(name)) {
                // Both spellings fill the same field, so when both tags appear, the one later in
                // the document wins.
                type.setUserName(parser.nextText());
            } else if ("friendstatus".equals(name)) {
                type.setFriendstatus(parser.nextText());
            } else if ("gender".equals(name)) {
                type.setGender(parser.nextText());
            } else if ("id".equals(name)) {
                type.setId(parser.nextText());
            } else if ("uid".equals(name)) {
                // uid fills the same id as the id tag; with both present, the later value is kept.
                type.setId(parser.nextText());
            } else if ("lastname".equals(name)) {
                type.setLastname(parser.nextText());
            } else if ("mayor".equals(name)) {
                type.setMayorships((Group) new GroupParser(new VenueParser()).parse(parser));
            } else if ("phone".equals(name)) {
                type.setPhone(parser.nextText());
            } else if ("photo".equals(name)) {
                type.setPhoto(parser.nextText());
            } else if ("matchby".equals(name)) {
                type.setMatchby(parser.nextText());
            } else if ("settings".equals(name)) {
                type.setSettings(new SettingsParser().parse(parser));
            } else if ("points".equals(name)) {
                type.setPoints(parser.nextText());
            } else if ("checkins".equals(name)) {
                type.setCheckins(parser.nextText());
            } else if ("tsina".equals(name)) {
                type.setTSina(parser.nextText());
            } else if ("sinausername".equals(name)) {
                type.setSinausername(parser.nextText());
            } else if ("tencent".equals(name)) {
                type.setmTencent(parser.nextText());
            } else if ("fanfou".equals(name)) {
                type.setFanFou(parser.nextText());
            } else if ("types".equals(name)) {
                type.setTypes(new TypesParser().parse(parser));
            } else if ("grade".equals(name)) {
                type.setGrade(new GradeParser().parse(parser));
            } else if ("stats".equals(name)) {
                type.setStats(new StatsParser().parse(parser));
            } else if ("text".equals(name)) {
                type.setValidateText(parser.nextText());
            } else if ("commonfriend".equals(name)) {
                // Common friends are users too, so a new UserParser is nested inside GroupParser;
                // the recursion goes as deep as the XML nesting.
                type.setFriendsInCommon((Group) new GroupParser(new UserParser()).parse(parser));
            } else if ("modifyflag".equals(name)) {
                type.setModifyflag(parser.nextText());
            } else if ("pinyin".equals(name)) {
                type.setPinyin(parser.nextText());
            } else if ("recommandtime".equals(name)) {
                type.setRecommandtime(parser.nextText());
            } else if ("recommandfriendscount".equals(name)) {
                String recommandfriendscount = parser.nextText();
                // Empty or missing text leaves the count unchanged; text such as "12" is stored as
                // 12, and non-numeric text makes Integer.parseInt throw NumberFormatException.
                if (!TextUtils.isEmpty(recommandfriendscount)) {
                    type.setRecommendfriendscount(Integer.parseInt(recommandfriendscount));
                }
            } else if ("deleteflag".equals(name)) {
                type.setDeleteflag(parser.nextText());
            } else if ("signature".equals(name)) {
                type.setSignature(parser.nextText());
            } else if ("remark".equals(name)) {
                type.setRemark(parser.nextText());
            } else {
                // Unrecognised children go to skipSubTree, so the next nextTag call starts after
                // them.
                skipSubTree(parser);
            }
        }
        // Reached with the parser on the user element's end tag; fields whose tags were absent
        // keep whatever User's constructor gave them.
        return type;
    }
}
