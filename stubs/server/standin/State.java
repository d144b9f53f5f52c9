/*
 * Stand-in for the app's own HTTP API server (see ApiServer): the in-memory state it answers from
 * (accounts, friends and requests, venues, check-ins, comments, digs, tips, messages, files) and the
 * rules the app implies (points, badges, mayors, visibility, since-ids, push events).
 */
package standin;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class State {
	static final class User {
		final int id;
		String account, password, deviceId, name, gender = "male", email = "", phone = "", signature = "", photo = "";
		final String created = now();
		String recommandtime = "", pings = "on", nearby = "on";
		Double lat, lng;
		boolean autoApprove;
		final Map<String, String> apps = new LinkedHashMap<>(), appPasswords = new HashMap<>();
		final Set<Integer> friends = new LinkedHashSet<>();
		final Map<Integer, String> remarks = new HashMap<>();
		final List<Integer> badges = new ArrayList<>();
		int points;

		User(int id) {
			this.id = id;
		}
	}

	record Category(int id, String name) {
	}

	static final class Venue {
		final int id;
		String name, address = "", crossstreet = "", city = "", state = "", zip = "", phone = "";
		double lat, lng;
		int category;
		User mayor;
		int closeReports, repeatReports;
		/** The venue's specials (offers): their messages, in its venue XML and the result of each check-in here. */
		final List<String> specials = new ArrayList<>();

		Venue(int id) {
			this.id = id;
		}
	}

	static final class Checkin {
		final int id;
		final User user;
		final Venue venue;
		final String shout, pic, vis, created = now();
		final Double lat, lng;
		String client;
		boolean deleted;
		final List<Comment> comments = new ArrayList<>();
		final List<Dig> digs = new ArrayList<>();
		final Set<Integer> concerned = new HashSet<>();
		final List<String> reports = new ArrayList<>();

		Checkin(int id, User user, Venue venue, String shout, String pic, String vis, Double lat, Double lng) {
			this.id = id;
			this.user = user;
			this.venue = venue;
			this.shout = shout;
			this.pic = pic;
			this.vis = vis;
			this.lat = lat;
			this.lng = lng;
		}
	}

	static final class Comment {
		final int id;
		final Checkin checkin;
		final User user, to;
		final String created = now();
		String text;
		boolean deleted;

		Comment(int id, Checkin checkin, User user, User to, String text) {
			this.id = id;
			this.checkin = checkin;
			this.user = user;
			this.to = to;
			this.text = text;
		}
	}

	record Dig(int id, User user, String created) {
	}

	record Tip(int id, User user, Venue venue, String text, String created) {
	}

	/** A message for the message centre (SynchroMessage); prv = {id, time, text, type} of a private one. */
	static final class Msg {
		final int id;
		final User to, from;
		final String type, time = now();
		String custom = "", pic = "", shout = "", text = "";
		List<User> diggers = List.of();
		/** The people a "recommend" message suggests. */
		List<User> near = List.of();
		String[] prv;

		Msg(int id, User to, String type, User from) {
			this.id = id;
			this.to = to;
			this.type = type;
			this.from = from;
		}
	}

	record Req(User from, User to, String text, String source) {
	}

	/** A change to someone's friend list, for friends/newinfo since-ids. */
	record Change(int seq, User of, User friend, boolean deleted) {
	}

	record Notice(String type, String text, String url) {
	}

	/** What a check-in earned, kept by session id for checkin/laststatus. */
	static final class Result {
		String message;
		Checkin checkin;
		final List<String[]> scores = new ArrayList<>();
		final List<Integer> badges = new ArrayList<>();
		boolean newMayor;
	}

	/** name, description; earned at: 1 check-in, 1 photo, 10 check-ins. */
	static final String[][] BADGES = { { "新手上路", "第一次冒泡" }, { "摄影师", "第一次分享照片" }, { "冒泡达人", "冒泡10次" } };
	static final String[] SITES = { "tsina", "tencent", "renren", "douban", "kaixin001", "fanfou" };

	final Map<Integer, User> users = new LinkedHashMap<>();
	final Map<Integer, Venue> venues = new LinkedHashMap<>();
	final Map<Integer, Category> categories = new LinkedHashMap<>();
	final Map<Integer, Checkin> checkins = new LinkedHashMap<>();
	final Map<Integer, Comment> comments = new HashMap<>();
	final Map<String, Result> sessions = new HashMap<>();
	final Map<String, byte[]> files = new HashMap<>();
	final List<Tip> tips = new ArrayList<>();
	final List<Msg> msgs = new ArrayList<>();
	final List<Req> reqs = new ArrayList<>();
	final List<Change> changes = new ArrayList<>();
	final List<Notice> notices = new ArrayList<>();
	final List<Map<String, String>> crashes = new ArrayList<>();
	String latestVer = "0", latestDesc = "";
	boolean latestMarket;
	PushSink push;
	private final Map<String, Integer> seqs = new HashMap<>();

	/** The next id of a kind of thing (user, venue, checkin, comment, dig, tip, msg, change, file). */
	int next(String kind) {
		return seqs.merge(kind, 1, Integer::sum);
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	// ---- accounts and friends

	User newUser(String account, String deviceId) {
		User u = new User(next("user"));
		u.account = account;
		u.name = account;
		bindDevice(u, deviceId);
		users.put(u.id, u);
		return u;
	}

	void bindDevice(User u, String deviceId) {
		for (User o : users.values())
			if (deviceId != null && deviceId.equals(o.deviceId))
				o.deviceId = null;
		u.deviceId = deviceId;
	}

	User byAccount(String account) {
		for (User u : users.values())
			if (u.account.equals(account))
				return u;
		return null;
	}

	/** The account's user when the password is its own or "^" + the device id bound to it. */
	User login(String account, String password) {
		User u = byAccount(account);
		if (u == null || password == null)
			return null;
		return password.equals(u.password) || (u.deviceId != null && password.equals("^" + u.deviceId)) ? u : null;
	}

	/** friendstatus of u as viewer sees it: friend, pendingthem (viewer asked), pendingyou (u asked), or null. */
	String relation(User viewer, User u) {
		if (viewer == null || viewer == u)
			return null;
		if (viewer.friends.contains(u.id))
			return "friend";
		if (request(viewer, u) != null)
			return "pendingthem";
		return request(u, viewer) != null ? "pendingyou" : null;
	}

	Req request(User from, User to) {
		for (Req r : reqs)
			if (r.from() == from && r.to() == to)
				return r;
		return null;
	}

	void befriend(User a, User b) {
		reqs.removeIf(r -> r.from() == a && r.to() == b || r.from() == b && r.to() == a);
		a.friends.add(b.id);
		b.friends.add(a.id);
		changed(a, b, false);
		changed(b, a, false);
	}

	void unfriend(User a, User b) {
		a.friends.remove(b.id);
		b.friends.remove(a.id);
		changed(a, b, true);
		changed(b, a, true);
	}

	void changed(User of, User friend, boolean deleted) {
		changes.add(new Change(next("change"), of, friend, deleted));
	}

	/** A profile change shows in the friends' incremental friend lists. */
	void profileChanged(User u) {
		for (int f : u.friends)
			changed(users.get(f), u, false);
	}

	int lastChange(User of) {
		int last = 0;
		for (Change c : changes)
			if (c.of() == of)
				last = c.seq();
		return last;
	}

	// ---- check-ins

	boolean canSee(User viewer, Checkin c) {
		return !c.deleted && (c.user == viewer || "2".equals(c.vis)
				|| "0".equals(c.vis) && viewer != null && viewer.friends.contains(c.user.id));
	}

	List<Checkin> visible(User viewer, java.util.function.Predicate<Checkin> filter) {
		List<Checkin> list = new ArrayList<>();
		for (Checkin c : checkins.values())
			if (canSee(viewer, c) && filter.test(c))
				list.add(0, c);
		return list;
	}

	List<Checkin> of(User u) {
		List<Checkin> list = new ArrayList<>();
		for (Checkin c : checkins.values())
			if (c.user == u && !c.deleted)
				list.add(c);
		return list;
	}

	int count(User u, Venue v) {
		int n = 0;
		for (Checkin c : of(u))
			if (c.venue == v)
				n++;
		return n;
	}

	Result checkin(User u, Venue v, String words, String pic, String vis, Double lat, Double lng) {
		Checkin c = new Checkin(next("checkin"), u, v, words, pic, vis, lat, lng);
		checkins.put(c.id, c);
		Result r = new Result();
		r.checkin = c;
		r.scores.add(new String[] { "冒泡一次", "1" });
		if (v != null && count(u, v) == 1)
			r.scores.add(new String[] { "第一次来到" + v.name, "2" });
		if (pic != null)
			r.scores.add(new String[] { "分享照片", "1" });
		for (String[] s : r.scores)
			u.points += Integer.parseInt(s[1]);
		List<Checkin> mine = of(u);
		long photos = mine.stream().filter(x -> x.pic != null).count();
		boolean[] earned = { true, photos > 0, mine.size() >= 10 };
		for (int b = 0; b < BADGES.length; b++) {
			if (earned[b] && !u.badges.contains(b)) {
				u.badges.add(b);
				r.badges.add(b);
				Msg m = message(u, "badge", u, "你获得了勋章：" + BADGES[b][0]);
				m.custom = String.valueOf(b + 1);
				event(u, 6, m.text);
			}
		}
		if (v != null && v.mayor != u && (v.mayor == null || count(u, v) > count(v.mayor, v))) {
			v.mayor = u;
			r.newMayor = true;
			Msg m = message(u, "mayor", u, "你成为了" + v.name + "的市长");
			m.custom = String.valueOf(v.id);
			event(u, 7, m.text);
		}
		r.message = v == null ? "冒泡成功" : "在" + v.name + "冒泡成功";
		if (!"1".equals(vis))
			for (int f : u.friends)
				event(users.get(f), 1, u.name + (v == null ? "冒泡了" : "在" + v.name + "冒泡了"));
		return r;
	}

	// ---- messages and push

	Msg message(User to, String type, User from, String text) {
		Msg m = new Msg(next("msg"), to, type, from);
		m.text = text;
		msgs.add(m);
		return m;
	}

	/** A comment, reply or dig message about check-in c for its owner (or the replied-to user). */
	Msg about(User to, String type, User from, Checkin c, String text) {
		Msg m = message(to, type, from, text);
		m.custom = String.valueOf(c.id);
		m.pic = c.pic == null ? "" : c.pic;
		m.shout = c.shout == null ? "" : c.shout;
		event(to, 4, text);
		return m;
	}

	void event(User to, int type, String body) {
		if (push != null)
			push.push(String.valueOf(to.id), "<body>" + Xml.esc(body) + "</body><peltemex type=\"" + type
					+ "\" time=\"" + now() + "\"></peltemex>");
	}

	// ---- places

	static double distance(double lat1, double lng1, double lat2, double lng2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double a = Math.pow(Math.sin((p2 - p1) / 2), 2)
				+ Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
		return 6371000 * 2 * Math.asin(Math.sqrt(a));
	}

	<T> Comparator<T> byDistance(double lat, double lng, java.util.function.Function<T, Venue> venue) {
		return Comparator.comparingDouble(t -> distance(lat, lng, venue.apply(t).lat, venue.apply(t).lng));
	}

	Venue nearest(double lat, double lng) {
		return venues.values().stream().min(byDistance(lat, lng, v -> v)).orElse(null);
	}

	/** GPS (WGS-84) to the shifted map coordinates used in China (GCJ-02, the "星际坐标"). */
	static double[] toMars(double lat, double lng) {
		if (lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271)
			return new double[] { lat, lng };
		double x = lng - 105.0, y = lat - 35.0, pi = Math.PI, a = 6378245.0, ee = 0.00669342162296594323;
		double common = (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
		double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x)) + common
				+ (20.0 * Math.sin(y * pi) + 40.0 * Math.sin(y / 3.0 * pi)) * 2.0 / 3.0
				+ (160.0 * Math.sin(y / 12.0 * pi) + 320 * Math.sin(y * pi / 30.0)) * 2.0 / 3.0;
		double dLng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x)) + common
				+ (20.0 * Math.sin(x * pi) + 40.0 * Math.sin(x / 3.0 * pi)) * 2.0 / 3.0
				+ (150.0 * Math.sin(x / 12.0 * pi) + 300.0 * Math.sin(x / 30.0 * pi)) * 2.0 / 3.0;
		double rad = lat / 180.0 * pi, magic = 1 - ee * Math.sin(rad) * Math.sin(rad), sq = Math.sqrt(magic);
		return new double[] { lat + dLat * 180.0 / (a * (1 - ee) / (magic * sq) * pi),
				lng + dLng * 180.0 / (a / sq * Math.cos(rad) * pi) };
	}

	/**
	 * Reads the venue file: lines "C|id|name" (a category) and "V|name|lat|lng|category id|address|city"
	 * (a venue); '#' starts a comment. From the working directory (venues.txt or stubs/server/venues.txt)
	 * or the class path.
	 */
	void load() {
		try {
			InputStream in = null;
			for (String p : new String[] { "venues.txt", "stubs/server/venues.txt" })
				if (in == null && Files.isRegularFile(Path.of(p)))
					in = Files.newInputStream(Path.of(p));
			if (in == null)
				in = State.class.getResourceAsStream("/venues.txt");
			if (in == null)
				return;
			BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			for (String line; (line = r.readLine()) != null;) {
				String[] f = line.trim().split("\\|");
				if (f[0].equals("C")) {
					categories.put(Integer.valueOf(f[1]), new Category(Integer.parseInt(f[1]), f[2]));
				} else if (f[0].equals("V")) {
					Venue v = new Venue(next("venue"));
					v.name = f[1];
					v.lat = Double.parseDouble(f[2]);
					v.lng = Double.parseDouble(f[3]);
					v.category = Integer.parseInt(f[4]);
					v.address = f[5];
					v.city = f[6];
					venues.put(v.id, v);
				}
			}
			r.close();
		} catch (Exception e) {
			throw new IllegalStateException("venues.txt: " + e, e);
		}
	}
}
