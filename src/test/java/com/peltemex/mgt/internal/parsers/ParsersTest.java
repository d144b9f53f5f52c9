/*
 * Checks that each XML answer parser turns a sample answer into the matching typed object, and
 * that answers which fail are reported as errors. Every test builds its input as a string and goes
 * through the shared parse helper, which gives each call a fresh pull parser with an XML
 * declaration in front. The USER fixture is reused inside the check-in and mayor answers, so the
 * user parser is tested on its own and when nested in other elements. No test depends on another,
 * because no parser state is kept between calls.
 */
package com.peltemex.mgt.internal.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.peltemex.mgt.internal.error.MaopaoError;
import com.peltemex.mgt.internal.error.MaopaoException;
import com.peltemex.mgt.internal.error.MaopaoParseException;
import com.peltemex.mgt.internal.types.Checkin;
import com.peltemex.mgt.internal.types.CheckinResult;
import com.peltemex.mgt.internal.types.Checkins;
import com.peltemex.mgt.internal.types.Group;
import com.peltemex.mgt.internal.types.MaopaoType;
import com.peltemex.mgt.internal.types.SyncApp;
import com.peltemex.mgt.internal.types.User;
import com.peltemex.mgt.internal.types.Venue;

import java.io.StringReader;

import org.junit.Test;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Answers go in at the document start, as the HTTP layer hands them over.
 */
public class ParsersTest {

	/**
	 * A new pull parser is made for each call and no event is read before the parser gets it. The
	 * input is a StringReader of Java chars, so the UTF-8 named in the declaration does not decide
	 * how the Chinese text is decoded.
	 */
	private static <T extends MaopaoType> T parse(Parser_xml<T> p, String xml) throws Exception {
		XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
		xpp.setInput(new StringReader("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml));
		return p.parse(xpp);
	}

	/**
	 * The user's own <id> (7) comes before the <id> of the nested city (1), so the user id only
	 * stays "7" if the city is read as a separate object. The unknown <extra> element has a child,
	 * so the parser has to skip a whole subtree, not just one tag.
	 */
	private static final String USER = "<user><id>7</id><username>小明</username><gender>male</gender>"
			+ "<city><id>1</id><name>北京</name></city><extra><a>x</a></extra>"
			+ "<stats><checkins>12</checkins><points>30</points></stats><photo>http://p/7.png</photo></user>";

	@Test
	public void userWithCity() throws Exception {
		User u = parse(new UserParser(), USER);
		assertEquals("7", u.getId());
		assertEquals("小明", u.getUserName());
		assertEquals("1", u.getCity().getId());
		assertEquals("北京", u.getCity().getName());
		assertEquals(12, u.getStats().getCheckins());
		// read on after the skipped element and the nested ones
		assertEquals("http://p/7.png", u.getPhoto());
	}

	@Test
	public void groupedVenues() throws Exception {
		String xml = "<venues><group type=\"附近\"><venue><id>1</id><name>咖啡馆</name><distance>120m</distance>"
				+ "<category><id>3</id><iconurl>http://i/3.png</iconurl><nodename>餐饮</nodename></category></venue>"
				+ "<venue><id>2</id><name>书店</name></venue></group><group type=\"热门\"/></venues>";
		// GroupParser is not generic in the element type it returns, so the result is cast through
		// the raw Group. The outer parser reads each <group> with the inner GroupParser, and the
		// inner one reads each <venue> with VenueParser.
		Group<Group<Venue>> g = (Group<Group<Venue>>) (Group) parse(
				new GroupParser(new GroupParser(new VenueParser())), xml);
		assertEquals(2, g.size());
		assertEquals("附近", g.get(0).getType());
		assertEquals("热门", g.get(1).getType());
		// The second group is self-closing (<group type="热门"/>), so it has to come back as an
		// empty group that still has its type, not be dropped.
		assertEquals(0, g.get(1).size());
		Venue v = g.get(0).get(0);
		assertEquals("咖啡馆", v.getName());
		assertEquals("120m", v.getDistance());
		assertEquals("餐饮", v.getCategory().getNodeName());
		assertEquals("http://i/3.png", v.getCategory().getIconUrl());
		assertEquals("书店", g.get(0).get(1).getName());
	}

	@Test
	public void wrappedCheckinsWithCommentsAndPhotos() throws Exception {
		String checkin = "<checkin><id>9</id><created>2012-05-01 12:30:00</created><shout>好天气</shout>"
				+ "<picurl>http://p/9.jpg</picurl><public>1</public><hasdigged>true</hasdigged>" + USER
				+ "<venue><id>1</id><name>咖啡馆</name></venue><stats><commentcount>2</commentcount></stats>"
				+ "<comments><comment><id>c1</id><text>赞</text><user><id>8</id></user></comment>"
				+ "<comment><id>c2</id><text>同去</text><touser><id>8</id></touser></comment></comments>"
				+ "<digs><dig><id>d1</id><user><id>3</id></user></dig></digs></checkin>";
		// The check-ins sit inside a <maopao> wrapper. The sinceid attribute comes from <checkins>
		// and the day group's type comes from <group>.
		Checkins cs = parse(new CheckinsParser(),
				"<maopao><checkins sinceid=\"5\"><group type=\"今天\">" + checkin + "</group></checkins></maopao>");
		assertEquals("5", cs.getSinceid());
		assertEquals("今天", cs.getCheckin().get(0).getType());
		Checkin c = cs.getCheckin().get(0).get(0);
		assertEquals("9", c.getId());
		assertEquals("http://p/9.jpg", c.getPicurl());
		assertEquals("1", c.getPublic());
		// <hasdigged>true</hasdigged> is read as a boolean, but <public>1</public> stays the
		// string "1".
		assertTrue(c.HasDigged());
		assertEquals("小明", c.getUser().getUserName());
		assertEquals("咖啡馆", c.getVenue().getName());
		assertEquals(2, c.getStats().getCommentcount());
		assertEquals(2, c.getComment().size());
		// The first comment has only a <user> and the second has only a <touser>, so the two
		// elements must fill different fields.
		assertEquals("8", c.getComment().get(0).getUser().getId());
		assertEquals("同去", c.getComment().get(1).getText());
		assertEquals("8", c.getComment().get(1).getToUser().getId());
		assertEquals("3", c.getDigs().get(0).getUser().getId());
	}

	@Test
	public void checkinResult() throws Exception {
		CheckinResult r = parse(new CheckinResultParser(), "<checkinresult><message>签到成功</message>"
				+ "<scoring><score><message>首次到访</message><points>5</points></score>"
				+ "<score><message>照片</message><points>2</points></score></scoring>"
				+ "<badges><badge><id>1</id><name>新人</name><icon>http://b/1.png</icon></badge></badges>"
				+ "<specials><special><message>九折</message><accord>1</accord></special></specials>"
				+ "<mayor><type>new</type><message>你成了地主</message>" + USER + "</mayor></checkinresult>");
		assertEquals("签到成功", r.getMessage());
		assertEquals(2, r.getScoring().size());
		// A score's points stay a string ("2"), not an int.
		assertEquals("2", r.getScoring().get(1).getPoints());
		assertEquals("新人", r.getBadges().get(0).getName());
		assertEquals("http://b/1.png", r.getBadges().get(0).getIcon());
		// The special's <accord> element is what getIsMatch returns.
		assertEquals("1", r.getSpecials().get(0).getIsMatch());
		assertEquals("new", r.getMayor().getType());
		assertEquals("7", r.getMayor().getUser().getId());
	}

	@Test
	public void errorAnswer() throws Exception {
		// The answer has an <error> root instead of <user>. The parser has to throw, so reaching
		// fail() means the test fails.
		try {
			parse(new UserParser(), "<error>密码错误</error>");
			fail();
		} catch (MaopaoError e) {
			// The exception is caught as a MaopaoError and then has to be a MaopaoException, with
			// the text of the <error> element as its message.
			assertTrue(e instanceof MaopaoException);
			assertEquals("密码错误", e.getMessage());
		}
	}

	@Test
	public void syncAppsOnlyFromAppEntries() throws Exception {
		SyncApp apps = parse(new SyncAppParser(), "<apps><count>1</count><app><name>douban</name><isbinding>1</isbinding></app></apps>");
		// <count> sits beside the <app> entries but must not become an entry, so the map holds
		// exactly one app.
		assertEquals(1, apps.getMap().size());
		assertEquals("douban", apps.getMap().values().iterator().next().getAppName());
	}

	@Test(expected = MaopaoParseException.class)
	public void badNumberIsParseError() throws Exception {
		parse(new ResponseDataParser(), "<response><status>1</status><count>x</count></response>");
	}
}
