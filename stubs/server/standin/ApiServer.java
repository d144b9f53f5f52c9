/*
 * Stand-in for the app's own HTTP API server (the host Maopao.MAOPAO_API_DOMAIN names), for tests and
 * the start only. It serves every path com.peltemex.mgt.Maopao requests under /maopao/v2.0/ (GET with
 * query parameters, form-encoded or multipart POST, HTTP Basic account:password or account:"^"+device id),
 * answering the XML the app's parsers read from in-memory State: 400 <error>text</error> for an unknown
 * id or an empty required field, 401 for missing or wrong credentials. It also serves the uploaded files,
 * icons, the update file, the crash-report POST (posterror) and the OAuth bind pages TellOauthActivity
 * opens. JDK only (com.sun.net.httpserver), listening on 127.0.0.1 or the loopback address it is given.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

public class ApiServer {
	private static final String API = "/maopao/v2.0/";
	private static final int PAGE = 20;
	/** The badge and category icons: a 1x1 blue PNG. */
	private static final byte[] ICON = Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGNgYPgPAAEDAQAIicLsAAAAAElFTkSuQmCC");

	private final HttpServer server;
	private final State s = new State();

	/** A refusal: the HTTP status and the text of its &lt;error&gt;. */
	private static final class Refused extends RuntimeException {
		final int code;

		Refused(int code, String text) {
			super(text);
			this.code = code;
		}
	}

	private static Refused bad(String text) {
		return new Refused(400, text);
	}

	/** One request: its parameters, the uploaded file (multipart part "photo"), its user and its answer. */
	private final class Call {
		final Map<String, String> p = new HashMap<>();
		String fileName;
		byte[] file;
		State.User me;
		Xml x;
		String agent;

		String opt(String name) {
			String v = p.get(name);
			return v == null || v.trim().isEmpty() ? null : v.trim();
		}

		String need(String name) {
			String v = opt(name);
			if (v == null)
				throw bad("参数" + name + "不能为空");
			return v;
		}

		int num(String name, int def) {
			String v = opt(name);
			try {
				return v == null ? def : Integer.parseInt(v);
			} catch (NumberFormatException e) {
				throw bad("参数" + name + "有误");
			}
		}

		Double coord(String name) {
			String v = opt(name);
			try {
				return v == null ? null : Double.valueOf(v);
			} catch (NumberFormatException e) {
				throw bad("参数" + name + "有误");
			}
		}

		double at(String name) {
			need(name);
			return coord(name);
		}

		/** The location given, else the user's last one; null when neither is known. */
		double[] where() {
			Double lat = coord("geolat"), lng = coord("geolong");
			if (lat != null && lng != null)
				return new double[] { lat, lng };
			return me != null && me.lat != null ? new double[] { me.lat, me.lng } : null;
		}

		State.User user(String name) {
			State.User u = s.users.get(num(name, -1));
			if (u == null)
				throw bad("用户不存在");
			return u;
		}

		State.Checkin checkin(String name) {
			State.Checkin c = s.checkins.get(num(name, -1));
			if (c == null || !s.canSee(me, c))
				throw bad("该冒泡不存在");
			return c;
		}

		State.Venue venue(String name) {
			State.Venue v = s.venues.get(num(name, -1));
			if (v == null)
				throw bad("地点不存在");
			return v;
		}

		Xml ok(String message, Object id) {
			return x.response(true, message, id, null, null);
		}
	}

	public ApiServer(int port) {
		this(InetAddress.getLoopbackAddress(), port);
	}

	/** Binds address:port, waiting up to 30 s while another process holds it. */
	public ApiServer(InetAddress address, int port) {
		try {
			server = HttpServer.create();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		Binding.retrying(() -> server.bind(new InetSocketAddress(address, port), 0));
		server.createContext("/", this::handle);
		s.load();
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** The newest app version UpdateSoftware reports; desc lines are separated by ';'; market: it is in the market too. */
	public synchronized void setLatestVersion(String ver, String desc, boolean market) {
		s.latestVer = ver;
		s.latestDesc = desc;
		s.latestMarket = market;
	}

	/** Where the events go (for the push stand-in); null for none. */
	public synchronized void setPushSink(PushSink sink) {
		s.push = sink;
	}

	/** The crash reports POSTed to posterror, each as its form fields (and "account": the sender's, when its credentials hold). */
	public synchronized List<Map<String, String>> crashReports() {
		return new ArrayList<>(s.crashes);
	}

	/** A system notice for messagecheck (type friends, places, pop, tips or me). */
	public synchronized void addNotice(String type, String text, String url) {
		s.notices.add(new State.Notice(type, text, url));
	}

	/** A special (offer) of a venue, in its venue XML and the result of each check-in there (no API call writes specials). */
	public synchronized void addSpecial(String venueId, String message) {
		s.venues.get(Integer.valueOf(venueId)).specials.add(message);
	}

	/** A tip by a user at a venue (there is no API call that writes tips). */
	public synchronized void addTip(String userId, String venueId, String text) {
		s.tips.add(new State.Tip(s.next("tip"), s.users.get(Integer.valueOf(userId)),
				s.venues.get(Integer.valueOf(venueId)), text, State.now()));
	}

	public static void main(String[] args) {
		ApiServer api = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		api.start();
		System.out.println(api.port());
	}

	// ---- HTTP

	private synchronized void handle(HttpExchange ex) throws IOException {
		String host = ex.getRequestHeaders().getFirst("Host");
		String base = "http://" + (host != null ? host : "127.0.0.1:" + port());
		String path = ex.getRequestURI().getPath();
		Call c = new Call();
		try {
			read(ex, c);
			c.agent = ex.getRequestHeaders().getFirst("User-Agent");
			c.me = auth(ex.getRequestHeaders().getFirst("Authorization"), c);
			c.x = new Xml(s, c.me, base);
			if (path.startsWith(API)) {
				api(path.substring(API.length()), c);
				send(ex, 200, "text/xml; charset=UTF-8", c.x.toString().getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/files/") && s.files.containsKey(last(path))) {
				send(ex, 200, path.endsWith(".png") ? "image/png" : "image/jpeg", s.files.get(last(path)));
			} else if (path.startsWith("/icons/")) {
				send(ex, 200, "image/png", ICON);
			} else if (path.startsWith("/download/")) {
				send(ex, 200, "application/vnd.android.package-archive", ("maopao " + s.latestVer).getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 200, "text/html; charset=UTF-8", bindPage(ex.getRequestURI().toString()));
			}
		} catch (Refused r) {
			send(ex, r.code, "text/xml; charset=UTF-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><error>"
					+ Xml.esc(r.getMessage()) + "</error>").getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static String last(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	/** Query, form-encoded body and multipart body into c. */
	private static void read(HttpExchange ex, Call c) throws IOException {
		form(ex.getRequestURI().getRawQuery(), c.p);
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		if (type.startsWith("multipart/form-data")) {
			String all = new String(body, StandardCharsets.ISO_8859_1);
			String[] parts = all.split("--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
			for (String part : parts) {
				int split = part.indexOf("\r\n\r\n");
				if (split < 0)
					continue;
				String head = part.substring(0, split), value = part.substring(split + 4, part.length() - 2);
				String name = between(head, "name=\""), file = between(head, "filename=\"");
				if (file != null) {
					c.fileName = file;
					c.file = value.getBytes(StandardCharsets.ISO_8859_1);
				} else if (name != null) {
					c.p.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
				}
			}
		} else {
			form(new String(body, StandardCharsets.UTF_8), c.p);
		}
	}

	private static String between(String s, String start) {
		int i = s.indexOf(start);
		return i < 0 ? null : s.substring(i + start.length(), s.indexOf('"', i + start.length()));
	}

	private static void form(String raw, Map<String, String> into) {
		if (raw != null && !raw.isEmpty())
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
	}

	/** The user of the Basic credentials (or of the form's username/password); null when none or wrong. */
	private State.User auth(String header, Call c) {
		if (header != null && header.startsWith("Basic ")) {
			String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
			int colon = pair.indexOf(':');
			return colon < 0 ? null : s.login(pair.substring(0, colon), pair.substring(colon + 1));
		}
		return c.opt("username") == null ? null : s.login(c.opt("username"), c.opt("password"));
	}

	/**
	 * The OAuth bind page TellOauthActivity opens ("/" + R.string.{sina,renren,douban,tencent}_web_url +
	 * userId): the service is named in the path, the user id is the trailing digits; opening it binds.
	 */
	private byte[] bindPage(String uri) {
		String site = null;
		for (String k : new String[] { "sina:tsina", "tencent:tencent", "qq:tencent", "renren:renren", "douban:douban" })
			if (site == null && uri.toLowerCase().contains(k.split(":")[0]))
				site = k.split(":")[1];
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+)$").matcher(uri);
		State.User u = m.find() ? s.users.get(Integer.valueOf(m.group(1))) : null;
		if (site == null || u == null)
			throw new Refused(site == null ? 404 : 400, site == null ? "没有这个页面" : "用户不存在");
		u.apps.put(site, u.account);
		return ("<html><head><meta charset=\"UTF-8\"></head><body><p>" + site + "：绑定成功</p></body></html>")
				.getBytes(StandardCharsets.UTF_8);
	}

	// ---- the API

	private static final List<String> OPEN = List.of("finduser/bydeviceid", "newregister", "login/other", "location",
			"stargeo", "updatesoftware", "posterror", "categories");

	private void api(String path, Call c) {
		State.User me = c.me;
		Xml x = c.x;
		if (me == null && !OPEN.contains(path))
			throw new Refused(401, "用户名或密码错误");
		switch (path) {
		case "user" -> {
			State.User u = c.opt("uid") == null ? me : c.user("uid");
			if (u == me && c.coord("geolat") != null && c.coord("geolong") != null) {
				me.lat = c.coord("geolat");
				me.lng = c.coord("geolong");
			}
			x.user("user", u, true);
		}
		case "finduser/bydeviceid" -> {
			String device = c.need("deviceid");
			State.User u = s.users.values().stream().filter(o -> device.equals(o.deviceId)).findFirst().orElse(null);
			x.open("user").el("username", u == null ? "" : u.account).close("user");
		}
		case "newregister" -> {
			String account = c.need("account"), device = c.need("deviceid");
			if (s.byAccount(account) != null)
				throw bad("该账号已被注册");
			c.ok("注册成功", s.newUser(account, device).id);
		}
		case "device/register" -> {
			if (c.opt("uid") != null && c.user("uid") != me)
				throw bad("用户不符");
			s.bindDevice(me, c.need("deviceid"));
			c.ok("设备已注册", me.id);
		}
		case "login/other" -> {
			String account = c.need("account"), password = c.need("password"), site = c.p.getOrDefault("site", "tsina");
			State.User u = s.users.values().stream().filter(o -> account.equals(o.apps.get(site))).findFirst()
					.orElse(null);
			if (u == null) {
				u = s.newUser(s.byAccount(site + "_" + account) == null ? site + "_" + account : site + "_" + s.next("user"), null);
				u.name = account;
				u.apps.put(site, account);
			} else if (u.appPasswords.containsKey(site) && !password.equals(u.appPasswords.get(site))) {
				x.open("sinalogin").el("status", "0").el("message", "微博账号或密码错误").close("sinalogin");
				break;
			}
			u.appPasswords.put(site, password);
			if (u.password == null)
				u.password = password;
			x.open("sinalogin").el("status", "1").el("account", u.account).el("password", u.password)
					.el("username", u.name).el("message", "登录成功").close("sinalogin");
		}
		case "user/password" -> {
			me.password = c.need("password");
			c.ok("密码修改成功", me.id);
		}
		case "user/update" -> {
			String name = c.opt("name"), account = c.opt("account"), gender = c.opt("gender");
			if (name != null && name.length() > 20)
				throw bad("昵称不能超过20个字");
			if (account != null && !account.equals(me.account) && s.byAccount(account) != null)
				throw bad("该账号已被使用");
			if (name != null)
				me.name = name;
			if (account != null)
				me.account = account;
			if (gender != null)
				me.gender = "2".equals(gender) ? "female" : "male";
			if (c.opt("password") != null)
				me.password = c.opt("password");
			me.email = c.p.getOrDefault("email", me.email);
			me.phone = c.p.getOrDefault("phone", me.phone);
			me.signature = c.p.getOrDefault("signature", me.signature);
			s.profileChanged(me);
			c.ok("修改成功", me.id);
		}
		case "user/photo" -> {
			if (c.file == null)
				throw bad("请选择头像图片");
			me.photo = "u" + me.id + "_" + s.next("file") + ".png";
			s.files.put(me.photo, c.file);
			s.profileChanged(me);
			c.ok("头像上传成功", me.id);
		}
		case "location" -> {
			double lat = c.at("geolat"), lng = c.at("geolong");
			if (me != null) {
				me.lat = lat;
				me.lng = lng;
				List<State.User> near = new ArrayList<>();
				for (State.User o : s.users.values())
					if (o != me && o.lat != null && !me.friends.contains(o.id) && "on".equals(me.nearby)
							&& "on".equals(o.nearby) && State.distance(lat, lng, o.lat, o.lng) < 5000) {
						me.recommandtime = o.recommandtime = State.now();
						near.add(o);
					}
				// the people near are suggested in the next message sync (the banner of the main screen)
				if (!near.isEmpty())
					s.message(me, "recommend", null, "附近有" + near.size() + "个人你可能认识").near = near;
			}
			c.ok("位置已更新", null);
		}
		case "stargeo" -> {
			double[] m = State.toMars(c.at("geolat"), c.at("geolong"));
			State.Venue v = s.nearest(m[0], m[1]);
			boolean near = v != null && State.distance(m[0], m[1], v.lat, v.lng) < 1000;
			x.open("stargeo").el("geolat", String.format("%.6f", m[0])).el("geolong", String.format("%.6f", m[1]))
					.el("location", near ? v.city + v.address : "").close("stargeo");
		}
		case "settings/autoapprove" -> {
			me.autoApprove = Boolean.parseBoolean(c.need("autoapprove"));
			c.ok(me.autoApprove ? "已开启自动通过好友请求" : "已关闭自动通过好友请求", null);
		}
		case "settings/pings" -> {
			me.pings = c.need("pings");
			x.open("settings").el("pings", me.pings).el("autoapprove", me.autoApprove).el("nearbyrecommend", me.nearby)
					.close("settings");
		}
		case "settings/nearbyfriendcommend" -> {
			me.nearby = c.need("onoff");
			c.ok("设置成功", null);
		}
		case "updatesoftware" -> {
			x.open("download").el("ver", s.latestVer).el("url", x.base + "/download/maopao-" + s.latestVer + ".apk")
					.el("desc", s.latestDesc).el("market", s.latestMarket ? "1" : "0").close("download");
		}
		case "checkin/detail", "activity/detail" -> {
			c.need("id");
			State.Checkin ch = s.checkins.get(c.num("id", -1));
			if (ch == null || !s.canSee(me, ch))
				x.open("checkin").el("id", 0).close("checkin");
			else
				x.checkin("checkin", ch, true);
		}
		case "checkins" -> {
			days(x, "checkins", page(s.visible(me, ch -> ch.user == me || me.friends.contains(ch.user.id)), c, PAGE));
		}
		case "feed" -> {
			Page<State.Checkin> page = page(s.visible(me, ch -> ch.pic != null && (ch.user == me
					|| me.friends.contains(ch.user.id))), c, PAGE);
			x.open("feed", "sinceid", page.since());
			// with their comments and digs: the photo feed lists up to 10 of each under a photo
			page.items().forEach(ch -> x.checkin("checkin", ch, true));
			x.close("feed");
		}
		case "history" -> {
			State.User u = c.opt("uid") == null ? me : c.user("uid");
			list(x, "history", page(s.visible(me, ch -> ch.user == u), c, c.num("limit", PAGE)),
					ch -> x.checkin("checkin", ch, false));
		}
		case "hotpics" -> {
			List<State.Checkin> hot = s.visible(me, ch -> ch.pic != null && "2".equals(ch.vis));
			hot.sort(Comparator.comparingInt((State.Checkin ch) -> -(ch.digs.size() + ch.comments.size())));
			int from = Math.min(c.num("sinceid", 0), hot.size());
			x.open("hotpics");
			for (State.Checkin ch : hot.subList(from, Math.min(hot.size(), from + c.num("count", 48))))
				x.open("hotpic").el("id", ch.id).el("picurl", x.url("150x150/" + ch.pic)).close("hotpic");
			x.close("hotpics");
		}
		case "checkin" -> {
			String key = me.id + "|" + c.need("sessionid");
			State.Result r = s.sessions.get(key);
			if (r == null) {
				State.Venue v = c.opt("vid") == null ? null : c.venue("vid");
				String words = c.p.getOrDefault("words", "").trim(), vis = c.p.getOrDefault("isprivate", "2");
				if (v == null && words.isEmpty() && c.file == null)
					throw bad("请选择地点或输入冒泡内容");
				// the limit CheckinActivity's counter shows ("n/140"); a face is one char
				if (words.length() > 140)
					throw bad("冒泡内容不能超过140个字");
				if (!List.of("0", "1", "2").contains(vis))
					throw bad("参数isprivate有误");
				String pic = null;
				if (c.file != null) {
					pic = "p" + s.next("file") + (c.fileName.toLowerCase().endsWith(".png") ? ".png" : ".jpg");
					s.files.put(pic, c.file);
				}
				r = s.checkin(me, v, words, pic, vis, c.coord("geolat"), c.coord("geolong"));
				r.checkin.client = c.agent == null ? "网页" : c.agent.replaceAll(".*deviceinfo:", "");
				s.sessions.put(key, r);
			}
			x.result(r);
		}
		case "checkin/laststatus" -> {
			State.Result r = s.sessions.get(me.id + "|" + c.need("sessionid"));
			if (r == null)
				throw bad("没有这次冒泡");
			x.result(r);
		}
		case "checkin/delete" -> {
			State.Checkin ch = c.checkin("id");
			if (ch.user == me)
				ch.deleted = true;
			else
				ch.reports.add(c.p.getOrDefault("reason", ""));
			x.open("dispatch").el("status", "1").el("message", ch.user == me ? "删除成功" : "举报成功")
					.close("dispatch");
		}
		case "comment/add" -> {
			String text = c.need("text");
			State.Checkin ch;
			State.User to = null;
			if ("comment".equals(c.opt("type"))) {
				State.Comment parent = s.comments.get(c.num("targetid", -1));
				if (parent == null || parent.deleted || !s.canSee(me, parent.checkin))
					throw bad("该评论不存在");
				ch = parent.checkin;
				to = parent.user;
			} else {
				ch = c.checkin("targetid");
			}
			State.Comment cm = new State.Comment(s.next("comment"), ch, me, to, text);
			ch.comments.add(cm);
			s.comments.put(cm.id, cm);
			if (to != null && to != me)
				s.about(to, "reply", me, ch, text);
			List<State.User> told = new ArrayList<>(List.of(me));
			if (to != null)
				told.add(to);
			for (State.User u : s.users.values())
				if (!told.contains(u) && (u == ch.user || ch.concerned.contains(u.id)))
					s.about(u, "comment", me, ch, text);
			c.ok("评论成功", cm.id);
		}
		case "comments" -> {
			list(x, "comments", page(newestFirst(c.checkin("id").comments), c, c.num("limit", PAGE)), x::comment);
		}
		case "comment/del" -> {
			State.Comment cm = s.comments.get(c.num("id", -1));
			if (cm == null || cm.deleted)
				throw bad("该评论不存在");
			if (cm.user != me)
				throw bad("只能删除自己的评论");
			cm.deleted = true;
			c.ok("删除成功", cm.id);
		}
		case "diggs" -> {
			list(x, "diggs", page(newestFirst(c.checkin("id").digs), c, c.num("limit", PAGE)), x::dig);
		}
		case "dig" -> {
			State.Checkin ch = c.checkin("id");
			boolean add = !"del".equals(c.opt("action"));
			boolean had = ch.digs.removeIf(d -> d.user() == me);
			if (add) {
				ch.digs.add(new State.Dig(s.next("dig"), me, State.now()));
				if (!had && ch.user != me) {
					s.msgs.removeIf(m -> m.to == ch.user && "digg".equals(m.type) && m.custom.equals(String.valueOf(ch.id)));
					State.Msg m = s.about(ch.user, "digg", me, ch, me.name + "赞了你的冒泡");
					List<State.User> diggers = new ArrayList<>();
					for (State.Dig d : ch.digs)
						diggers.add(0, d.user());
					m.diggers = diggers;
				}
			}
			x.response(true, add ? "赞成功" : "已取消赞", ch.id, ch.digs.size(), add);
		}
		case "concern" -> {
			State.Checkin ch = c.checkin("id");
			boolean add = "add".equals(c.need("op"));
			if (add)
				ch.concerned.add(me.id);
			else
				ch.concerned.remove(me.id);
			c.ok(add ? "已关注" : "已取消关注", ch.id);
		}
		case "venues" -> {
			double[] p = c.where();
			String q = c.opt("q");
			List<State.Venue> list = new ArrayList<>(s.venues.values());
			if (q != null)
				list.removeIf(v -> !v.name.contains(q) && !v.address.contains(q));
			if (p != null)
				list.sort(s.byDistance(p[0], p[1], v -> v));
			x.open("venues").open("group", "type", q == null ? "附近的地点" : "搜索结果");
			for (State.Venue v : list.subList(0, Math.min(list.size(), c.num("limit", 30))))
				x.venue("venue", v, p == null ? null : p[0], p == null ? null : p[1]);
			x.close("group").close("venues");
		}
		case "categories" -> {
			x.open("categories");
			for (State.Category cat : s.categories.values())
				x.category(cat);
			x.close("categories");
		}
		case "venue/checkinphotos" -> {
			State.Venue v = c.venue("vid");
			days(x, "venuecheckins", page(s.visible(me, ch -> ch.venue == v && ch.pic != null), c, c.num("limit", PAGE)));
		}
		case "venue/checkins" -> {
			State.Venue v = c.venue("vid");
			sections(x, "venuecheckins", page(s.visible(me, ch -> ch.venue == v), c, c.num("limit", 30)).items(),
					ch -> ch.user == me || me.friends.contains(ch.user.id), "好友", "其他人", ch -> x.checkin("checkin", ch, false));
		}
		case "venue/edit" -> {
			State.Venue v;
			if (c.opt("vid") == null) {
				v = new State.Venue(s.next("venue"));
				v.name = c.need("name");
				c.at("geolat");
				c.at("geolong");
				s.venues.put(v.id, v);
			} else {
				v = c.venue("vid");
			}
			if (c.opt("categoryid") != null && !s.categories.containsKey(c.num("categoryid", -1)))
				throw bad("分类不存在");
			v.name = c.p.getOrDefault("name", v.name);
			v.address = c.p.getOrDefault("address", v.address);
			v.crossstreet = c.p.getOrDefault("crossstreet", v.crossstreet);
			v.city = c.p.getOrDefault("city", v.city);
			v.state = c.p.getOrDefault("state", v.state);
			v.zip = c.p.getOrDefault("zip", v.zip);
			v.phone = c.p.getOrDefault("phone", v.phone);
			v.category = c.num("categoryid", v.category);
			if (c.coord("geolat") != null && c.coord("geolong") != null) {
				v.lat = c.coord("geolat");
				v.lng = c.coord("geolong");
			}
			c.ok(c.opt("vid") == null ? "地点已创建" : "修改成功", v.id);
		}
		case "venue/close" -> {
			c.venue("vid").closeReports++;
			c.ok("感谢您的报告，我们会尽快处理", null);
		}
		case "venue/repeat" -> {
			c.venue("vid").repeatReports++;
			c.ok("感谢您的报告，我们会尽快处理", null);
		}
		case "tips" -> {
			double[] p = c.where();
			State.User of = c.opt("uid") == null ? null : c.user("uid");
			List<State.Tip> list = new ArrayList<>(s.tips);
			list.removeIf(t -> of != null && t.user() != of);
			if (p != null)
				list.sort(s.byDistance(p[0], p[1], State.Tip::venue));
			sections(x, "tips", list.subList(0, Math.min(list.size(), c.num("limit", 30))),
					t -> t.user() == me || me.friends.contains(t.user().id), "好友的贴士", "附近的贴士", x::tip);
		}
		case "friends/newinfo" -> {
			int since = c.num("sinceid", 0);
			boolean all = "all".equals(c.opt("allflag")) || since == 0;
			x.open("friends", "allflag", c.opt("allflag"), "sinceid", String.valueOf(s.lastChange(me)));
			if (all) {
				for (int f : me.friends)
					x.user("user", s.users.get(f), false);
			} else {
				Map<State.User, Boolean> changed = new LinkedHashMap<>();
				for (State.Change ch : s.changes)
					if (ch.of() == me && ch.seq() > since)
						changed.put(ch.friend(), ch.deleted() || !me.friends.contains(ch.friend().id));
				for (Map.Entry<State.User, Boolean> e : changed.entrySet())
					if (e.getValue())
						x.user("user", e.getKey(), false, "friendstatus", "delete");
					else
						x.user("user", e.getKey(), false);
			}
			x.close("friends");
		}
		case "friend/requests" -> {
			x.open("users");
			for (State.Req r : s.reqs)
				if (r.to() == me)
					x.user("user", r.from(), false, "text", r.text());
			x.close("users");
		}
		case "friend/approve" -> {
			State.User u = c.user("uid");
			if (s.request(u, me) == null)
				throw bad("没有该好友请求");
			s.befriend(u, me);
			s.message(u, "friendanswer", me, me.name + "通过了你的好友请求");
			s.event(u, 3, me.name + "通过了你的好友请求");
			x.user("user", u, false);
		}
		case "friend/deny" -> {
			State.User u = c.user("uid");
			if (!s.reqs.removeIf(r -> r.from() == u && r.to() == me))
				throw bad("没有该好友请求");
			x.user("user", u, false);
		}
		case "friend/sendrequest" -> {
			State.User u = c.user("uid");
			String text = c.p.getOrDefault("text", "");
			if (u == me)
				throw bad("不能添加自己为好友");
			if (me.friends.contains(u.id))
				throw bad("你们已经是好友了");
			if (s.request(u, me) != null || u.autoApprove) {
				State.User asked = s.request(u, me) != null ? u : me, other = asked == u ? me : u;
				s.befriend(me, u);
				s.message(asked, "friendanswer", other, other.name + "通过了你的好友请求");
				s.event(asked, 3, other.name + "通过了你的好友请求");
			} else {
				s.reqs.removeIf(r -> r.from() == me && r.to() == u);
				s.reqs.add(new State.Req(me, u, text, c.opt("sourcetype")));
				s.message(u, "friendrequest", me, text.isEmpty() ? me.name + "请求加你为好友" : text);
				s.event(u, 2, me.name + "请求加你为好友");
			}
			x.user("user", u, false);
		}
		case "friend/delete" -> {
			State.User u = c.user("uid");
			if (!me.friends.contains(u.id))
				throw bad("你们不是好友");
			s.unfriend(me, u);
			c.ok("已删除好友", u.id);
		}
		case "friend/remark" -> {
			State.User u = c.user("friendid");
			String remark = c.opt("remark");
			if (remark == null)
				me.remarks.remove(u.id);
			else
				me.remarks.put(u.id, remark);
			s.changed(me, u, false);
			c.ok("备注修改成功", u.id);
		}
		case "findfriends/byname" -> {
			String q = c.need("q").toLowerCase();
			List<State.User> all = new ArrayList<>();
			for (State.User u : s.users.values())
				if (u != me && (u.name.toLowerCase().contains(q) || u.account.toLowerCase().contains(q)))
					all.add(0, u);
			list(x, "users", page(all, c, c.num("limit", 30)), u -> x.user("user", u, false));
		}
		case "nearbystrangers" -> {
			double[] p = c.where();
			if (p == null)
				throw bad("无法获取位置");
			List<State.User> list = new ArrayList<>();
			for (State.User u : s.users.values())
				if (u != me && u.lat != null && "on".equals(u.nearby) && !me.friends.contains(u.id))
					list.add(u);
			list.sort(Comparator.comparingDouble(u -> State.distance(p[0], p[1], u.lat, u.lng)));
			sections(x, "users", list, u -> State.distance(p[0], p[1], u.lat, u.lng) < 1000, "1公里以内", "1公里以外",
					u -> x.user("user", u, false, "friendstatus", s.request(me, u) != null ? "have_send" : "not_friend",
							"matchby", "距离" + Math.round(State.distance(p[0], p[1], u.lat, u.lng)) + "米", "text", u.signature));
		}
		case "points" -> {
			List<State.User> list = new ArrayList<>();
			for (State.User u : s.users.values())
				if ("all".equals(c.opt("scope")) || u == me || me.friends.contains(u.id))
					list.add(u);
			list.sort(Comparator.comparingInt((State.User u) -> -u.points));
			x.open("ranking").open("group");
			for (State.User u : list)
				x.user("user", u, false);
			x.close("group").close("ranking");
		}
		case "messagecheck" -> {
			x.open("notices");
			for (State.Notice n : s.notices)
				x.open("notice").el("type", n.type()).el("text", n.text()).el("url", n.url()).close("notice");
			x.close("notices");
		}
		case "synchromessages" -> {
			int since = c.num("sinceid", 0), last = since;
			boolean only = "only".equals(c.opt("type"));
			List<State.Msg> list = new ArrayList<>();
			for (State.Msg m : s.msgs)
				if (m.to == me && m.id > since && (!only || "recommend".equals(m.type))) {
					list.add(m);
					last = Math.max(last, m.id);
				}
			x.open("maopao").open("messages", "sinceid", String.valueOf(last));
			for (State.Msg m : list)
				x.msg(m);
			x.close("messages").close("maopao");
		}
		case "message/send" -> {
			State.User to = c.user("touid");
			String text = c.need("text");
			if (to == me)
				throw bad("不能给自己发私信");
			// the limit SendPrivateMessageActivity's counter counts down from; it sends longer text all the same
			if (text.length() > 140)
				throw bad("私信不能超过140个字");
			State.Msg m = s.message(to, "privatemsg", me, text);
			m.prv = new String[] { String.valueOf(m.id), m.time, text, "0" };
			s.event(to, 5, me.name + "：" + text);
			c.ok("发送成功", m.id);
		}
		case "syncapp" -> {
			x.open("apps");
			for (String site : State.SITES)
				x.open("app").el("name", site).el("isbinding", me.apps.containsKey(site) ? "1" : "0").close("app");
			x.close("apps");
		}
		case "syncapp/bind" -> {
			String app = c.need("app");
			me.apps.put(app, c.need("account"));
			me.appPasswords.put(app, c.need("password"));
			x.open("responsesync").el("status", "1").el("message", "绑定成功").close("responsesync");
		}
		case "syncapp/cancel" -> {
			me.apps.remove(c.need("app"));
			x.open("responsesync").el("status", "1").el("message", "已取消同步").close("responsesync");
		}
		case "posterror" -> {
			Map<String, String> report = new LinkedHashMap<>(c.p);
			if (me != null)
				report.put("account", me.account); // whose credentials the collector's Authorization header carried
			s.crashes.add(report);
			c.ok("已收到", s.crashes.size());
		}
		default ->
			throw bad("未知的请求：" + path);
		}
	}

	private record Page<T>(List<T> items, String since) {
	}

	/** Of a newest-first list, the items older than the sinceid parameter, at most limit, and the next page's sinceid. */
	private static <T> Page<T> page(List<T> list, Call c, int limit) {
		int since = c.num("sinceid", 0);
		List<T> out = new ArrayList<>();
		for (T t : list)
			if (since <= 0 || id(t) < since)
				out.add(t);
		if (out.size() <= limit)
			return new Page<>(out, null);
		return new Page<>(out.subList(0, limit), String.valueOf(id(out.get(limit - 1))));
	}

	private static int id(Object o) {
		return o instanceof State.Checkin ch ? ch.id : o instanceof State.Comment cm ? cm.id
				: o instanceof State.Dig d ? d.id() : ((State.User) o).id;
	}

	private static <T> List<T> newestFirst(List<T> list) {
		List<T> copy = new ArrayList<>(list);
		java.util.Collections.reverse(copy);
		return copy;
	}

	/** An N-parser answer: &lt;maopao&gt;&lt;tag sinceid&gt;items&lt;/tag&gt;&lt;/maopao&gt;. */
	private static <T> void list(Xml x, String tag, Page<T> p, Consumer<T> write) {
		x.open("maopao").open(tag, "sinceid", p.since());
		p.items().forEach(write);
		x.close(tag).close("maopao");
	}

	/** An N-parser answer of check-ins grouped by day, a group per day, newest first. */
	private static void days(Xml x, String tag, Page<State.Checkin> p) {
		x.open("maopao").open(tag, "sinceid", p.since());
		String day = null;
		for (State.Checkin ch : p.items()) {
			String d = ch.created.substring(0, 10);
			if (!d.equals(day)) {
				if (day != null)
					x.close("group");
				x.open("group", "type", d);
				day = d;
			}
			x.checkin("checkin", ch, false);
		}
		if (day != null)
			x.close("group");
		x.close(tag).close("maopao");
	}

	/** A Group of two Groups (those first passes, the others), empty ones left out. */
	private static <T> void sections(Xml x, String root, List<T> list, Predicate<T> first, String firstType,
			String otherType, Consumer<T> write) {
		x.open(root);
		for (boolean f : new boolean[] { true, false }) {
			List<T> part = new ArrayList<>(list);
			part.removeIf(t -> first.test(t) != f);
			if (!part.isEmpty()) {
				x.open("group", "type", f ? firstType : otherType);
				part.forEach(write);
				x.close("group");
			}
		}
		x.close(root);
	}
}
