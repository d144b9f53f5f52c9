/*
 * Stand-in for the app's own HTTP API server (see ApiServer): writes its UTF-8 XML answers in the
 * element names the app's parsers (com.peltemex.mgt.internal.parsers) read, as seen by one viewer.
 */
package standin;

import java.util.List;

final class Xml {
	final StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
	private final State s;
	private final State.User me;
	final String base;

	Xml(State s, State.User viewer, String base) {
		this.s = s;
		this.me = viewer;
		this.base = base;
	}

	static String esc(String v) {
		return v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Opens tag with the attributes (name, value pairs; null values left out). */
	Xml open(String tag, String... attrs) {
		b.append('<').append(tag);
		for (int i = 0; i + 1 < attrs.length; i += 2)
			if (attrs[i + 1] != null)
				b.append(' ').append(attrs[i]).append("=\"").append(esc(attrs[i + 1])).append('"');
		b.append('>');
		return this;
	}

	Xml close(String tag) {
		b.append("</").append(tag).append('>');
		return this;
	}

	Xml el(String tag, Object value) {
		if (value != null)
			open(tag).b.append(esc(String.valueOf(value)));
		return value == null ? this : close(tag);
	}

	String url(String file) {
		return file == null || file.isEmpty() ? null : base + "/files/" + file;
	}

	// ---- simple answers

	Xml response(boolean status, String message, Object id, Integer count, Boolean hasdigged) {
		return open("response").el("status", status ? "1" : "0").el("message", message).el("id", id)
				.el("count", count).el("hasdigged", hasdigged).close("response");
	}

	// ---- users

	/** extra: more name, value children; a "friendstatus" among them replaces the viewer's relation. */
	Xml user(String tag, State.User u, boolean full, String... extra) {
		open(tag).el("id", u.id).el("account", u.account).el("username", u.name).el("gender", u.gender)
				.el("photo", url(u.photo)).el("signature", u.signature).el("points", u.points)
				.el("checkins", s.of(u).size()).el("created", u.created)
				.el("pinyin", u.name.chars().allMatch(c -> c < 128) ? u.name.toLowerCase() : u.account.toLowerCase());
		String rel = s.relation(me, u);
		boolean close = u == me || "friend".equals(rel);
		for (int i = 0; i + 1 < extra.length; i += 2)
			if (extra[i].equals("friendstatus"))
				rel = null;
		el("friendstatus", rel);
		for (int i = 0; i + 1 < extra.length; i += 2)
			el(extra[i], extra[i + 1]);
		if (me != null && me.remarks.containsKey(u.id))
			el("remark", me.remarks.get(u.id));
		if (close)
			el("email", u.email).el("phone", u.phone).el("tsina", u.apps.get("tsina"))
					.el("sinausername", u.apps.containsKey("tsina") ? u.name : null).el("tencent", u.apps.get("tencent"));
		if (full) {
			State.Venue near = u.lat == null ? null : s.nearest(u.lat, u.lng);
			if (near != null)
				open("city").el("id", near.city.hashCode() & 0xffff).el("name", near.city).close("city");
			el("recommandtime", u.recommandtime);
			if (u == me)
				open("settings").el("pings", u.pings).el("autoapprove", u.autoApprove)
						.el("nearbyrecommend", u.nearby).close("settings");
			stats(u);
			badges("badges", u.badges);
			open("mayor");
			for (State.Venue v : s.venues.values())
				if (v.mayor == u)
					venue("venue", v, null, null);
			close("mayor");
			List<State.Checkin> last = s.visible(me, c -> c.user == u);
			if (!last.isEmpty())
				checkin("checkin", last.get(0), false);
		}
		return close(tag);
	}

	Xml stats(State.User u) {
		List<State.Checkin> mine = s.of(u);
		int pending = 0, common = 0;
		for (State.Req r : s.reqs)
			if (r.to() == u)
				pending++;
		for (int f : u.friends)
			if (me != null && me != u && me.friends.contains(f))
				common++;
		open("stats").el("checkincount", mine.size()).el("checkins", mine.size())
				.el("mayorcount", s.venues.values().stream().filter(v -> v.mayor == u).count())
				.el("badgecount", u.badges.size())
				.el("tipcount", s.tips.stream().filter(t -> t.user() == u).count())
				.el("piccount", mine.stream().filter(c -> c.pic != null).count())
				.el("diggcount", mine.stream().mapToInt(c -> c.digs.size()).sum())
				.el("commentcount", mine.stream().mapToLong(c -> c.comments.stream().filter(x -> !x.deleted).count()).sum())
				.el("points", u.points);
		open("friendcount").el("all", u.friends.size()).el("pending", pending).el("common", common).open("commonuser");
		for (int f : u.friends)
			if (me != null && me != u && me.friends.contains(f))
				user("user", s.users.get(f), false);
		close("commonuser").close("friendcount");
		return close("stats");
	}

	Xml badges(String tag, List<Integer> ids) {
		open(tag);
		for (int b : ids)
			open("badge").el("id", b + 1).el("name", State.BADGES[b][0]).el("description", State.BADGES[b][1])
					.el("icon", base + "/icons/badge" + (b + 1) + ".png").el("unlock", "1").close("badge");
		return close(tag);
	}

	// ---- check-ins

	Xml checkin(String tag, State.Checkin c, boolean full) {
		long comments = c.comments.stream().filter(x -> !x.deleted).count();
		open(tag).el("id", c.id).el("created", c.created).el("shout", c.shout)
				.el("picurl", c.pic == null ? null : url("625x625/" + c.pic)).el("public", "2".equals(c.vis) ? "1" : "0")
				.el("clientinfo", c.client)
				.el("ismayor", c.venue != null && c.venue.mayor == c.user)
				.el("hasdigged", c.digs.stream().anyMatch(d -> d.user() == me))
				.el("hasconcerned", me != null && c.concerned.contains(me.id));
		user("user", c.user, false);
		if (c.venue != null)
			venue("venue", c.venue, null, null);
		open("stats").el("diggcount", c.digs.size()).el("commentcount", comments).close("stats");
		if (full) {
			List<State.Comment> newest = new java.util.ArrayList<>(c.comments);
			java.util.Collections.reverse(newest);
			if (newest.size() > 20)
				el("sinceid", newest.get(19).id);
			el("isall", true).open("comments");
			for (State.Comment x : newest.subList(0, Math.min(20, newest.size())))
				comment(x);
			close("comments").open("digs");
			for (State.Dig d : c.digs)
				dig(d);
			close("digs");
		}
		return close(tag);
	}

	Xml comment(State.Comment x) {
		open("comment").el("id", x.id).el("created", x.created)
				.el("text", x.deleted ? "该评论已被发表用户删除" : x.text).el("deleteflag", x.deleted);
		user("user", x.user, false);
		if (x.to != null)
			user("touser", x.to, false);
		return close("comment");
	}

	Xml dig(State.Dig d) {
		open("dig").el("id", d.id()).el("created", d.created()).el("text", "");
		return user("user", d.user(), false).close("dig");
	}

	Xml result(State.Result r) {
		open("checkinresult").el("message", r.message).open("scoring");
		for (String[] sc : r.scores)
			open("score").el("message", sc[0]).el("points", sc[1]).el("icon", "").close("score");
		close("scoring");
		badges("badges", r.badges);
		State.Venue v = r.checkin.venue;
		specials(v, true);
		if (v != null) {
			open("mayor").el("type", r.newMayor ? "new" : "nochange")
					.el("message", r.newMayor ? "你成为了" + v.name + "的市长" : v.mayor == r.checkin.user
							? "你是" + v.name + "的市长" : v.mayor.name + "是" + v.name + "的市长")
					.el("checkins", s.count(v.mayor, v)).el("count", s.count(v.mayor, v));
			user("user", v.mayor, false).close("mayor");
		}
		return close("checkinresult");
	}

	// ---- venues and tips

	Xml venue(String tag, State.Venue v, Double lat, Double lng) {
		open(tag).el("id", v.id).el("name", v.name).el("address", v.address).el("crossstreet", v.crossstreet)
				.el("geolat", v.lat).el("geolong", v.lng).el("city", v.city).el("state", v.state).el("zip", v.zip)
				.el("phone", v.phone);
		if (lat != null)
			el("distance", Math.round(State.distance(lat, lng, v.lat, v.lng)) + "m");
		State.Category cat = s.categories.get(v.category);
		if (cat != null)
			category(cat);
		return specials(v, false).close(tag);
	}

	/** A venue's specials; in a check-in's result each names its venue, in the venue's own XML none does. */
	Xml specials(State.Venue v, boolean withVenue) {
		open("specials");
		for (int i = 0; v != null && i < v.specials.size(); i++) {
			open("special").el("id", v.id + "-" + (i + 1)).el("message", v.specials.get(i)).el("type", "other");
			if (withVenue)
				venue("venue", v, null, null);
			close("special");
		}
		return close("specials");
	}

	Xml category(State.Category c) {
		return open("category").el("id", c.id()).el("nodename", c.name())
				.el("iconurl", base + "/icons/category" + c.id() + ".png").close("category");
	}

	Xml tip(State.Tip t) {
		open("tip").el("id", t.id()).el("text", t.text()).el("created", t.created()).el("hastodo", false);
		user("user", t.user(), false);
		return venue("venue", t.venue(), null, null).close("tip");
	}

	// ---- messages

	Xml msg(State.Msg m) {
		open("message", "type", m.type).el("msgid", m.id).el("id", m.custom).el("picurl", m.pic.isEmpty() ? "" : url("150x150/" + m.pic))
				.el("shout", m.shout).el("text", m.text).el("msgtime", m.time).el("status", "0")
				.el("diggcount", m.diggers.size());
		if (m.from != null)
			user("user", m.from, false);
		if (!m.diggers.isEmpty()) {
			open("diggusers");
			for (State.User u : m.diggers)
				user("user", u, false);
			close("diggusers");
		}
		if (!m.near.isEmpty()) {
			el("usercount", m.near.size()).open("groupusers").open("group", "type", "附近的人");
			for (State.User u : m.near)
				user("user", u, false);
			close("group").close("groupusers");
		}
		if (m.prv != null)
			open("prvmsg").el("id", m.prv[0]).el("time", m.prv[1]).el("text", m.prv[2]).el("type", m.prv[3])
					.el("picurl", "").close("prvmsg");
		return close("message");
	}

	@Override
	public String toString() {
		return b.toString();
	}
}
