/*
 * Wraps each server operation as one typed method: it picks an endpoint path and a parser,
 * flattens its arguments into alternating name/value strings and hands them to MaopaoHttpApi's
 * get, post, checkinGet or multipart, which returns the parsed object or throws. Booleans and ints
 * become strings through String.valueOf, and a Location is split into geolat and geolong by lat
 * and lng, so a null location drops both parameters. The only state is the MaopaoHttpApi given to
 * the constructor and the static MAOPAO_API_DOMAIN, which MaopaoHttpApi reads each time it builds
 * a URL, so a domain change takes effect on the next request.
 */
package com.peltemex.mgt;

import com.peltemex.mgt.internal.activity.MaopaoApplication;
import com.peltemex.mgt.internal.error.MaopaoException;
import com.peltemex.mgt.internal.parsers.CategoryParser;
import com.peltemex.mgt.internal.parsers.CheckinCommentsParser;
import com.peltemex.mgt.internal.parsers.CheckinParser;
import com.peltemex.mgt.internal.parsers.CheckinResultParser;
import com.peltemex.mgt.internal.parsers.CheckinsParser;
import com.peltemex.mgt.internal.parsers.DataParser;
import com.peltemex.mgt.internal.parsers.DiggsParser;
import com.peltemex.mgt.internal.parsers.DownloadParser;
import com.peltemex.mgt.internal.parsers.FeedParser;
import com.peltemex.mgt.internal.parsers.GroupParser;
import com.peltemex.mgt.internal.parsers.HistoryParser;
import com.peltemex.mgt.internal.parsers.HotPicParser;
import com.peltemex.mgt.internal.parsers.MessageParser;
import com.peltemex.mgt.internal.parsers.NewFriendsParser;
import com.peltemex.mgt.internal.parsers.RankingParser;
import com.peltemex.mgt.internal.parsers.ResponseDataParser;
import com.peltemex.mgt.internal.parsers.ResponseSyncParser;
import com.peltemex.mgt.internal.parsers.SettingsParser;
import com.peltemex.mgt.internal.parsers.SinaLoginParser;
import com.peltemex.mgt.internal.parsers.StarGeoParser;
import com.peltemex.mgt.internal.parsers.SyncAppParser;
import com.peltemex.mgt.internal.parsers.SynchroMessagesParser;
import com.peltemex.mgt.internal.parsers.TipParser;
import com.peltemex.mgt.internal.parsers.UserPageParser;
import com.peltemex.mgt.internal.parsers.UserParser;
import com.peltemex.mgt.internal.parsers.UsernamesParser;
import com.peltemex.mgt.internal.parsers.VenueCheckinsParser;
import com.peltemex.mgt.internal.parsers.VenueParser;
import com.peltemex.mgt.internal.types.Category;
import com.peltemex.mgt.internal.types.Checkin;
import com.peltemex.mgt.internal.types.CheckinComments;
import com.peltemex.mgt.internal.types.CheckinResult;
import com.peltemex.mgt.internal.types.Checkins;
import com.peltemex.mgt.internal.types.Data;
import com.peltemex.mgt.internal.types.Diggs;
import com.peltemex.mgt.internal.types.Download;
import com.peltemex.mgt.internal.types.Feed;
import com.peltemex.mgt.internal.types.Friends;
import com.peltemex.mgt.internal.types.Group;
import com.peltemex.mgt.internal.types.History;
import com.peltemex.mgt.internal.types.HotPic;
import com.peltemex.mgt.internal.types.MessageData;
import com.peltemex.mgt.internal.types.Ranking;
import com.peltemex.mgt.internal.types.ResponseData;
import com.peltemex.mgt.internal.types.ResponseSync;
import com.peltemex.mgt.internal.types.Settings;
import com.peltemex.mgt.internal.types.SinaLogin;
import com.peltemex.mgt.internal.types.StarGeo;
import com.peltemex.mgt.internal.types.SyncApp;
import com.peltemex.mgt.internal.types.SynchroMessages;
import com.peltemex.mgt.internal.types.Tip;
import com.peltemex.mgt.internal.types.User;
import com.peltemex.mgt.internal.types.UserName;
import com.peltemex.mgt.internal.types.UserPage;
import com.peltemex.mgt.internal.types.Venue;
import com.peltemex.mgt.internal.types.VenueCheckins;

import java.io.File;
import java.io.IOException;

/**
 * The Maopao API. Each call is one request to "http://" + MAOPAO_API_DOMAIN + "/maopao/v2.0/" + path:
 * reads are GET with query parameters, writes are form-encoded POST, null values are left out.
 */
@SuppressWarnings("unchecked")
public class Maopao {

	/**
	 * Host and port of the server. It is public, static and not final, so setMaopaoApiDomain or
	 * any direct write changes it for every Maopao instance at once.
	 */
	public static String MAOPAO_API_DOMAIN = "api.sample-one.example:80";

	/**
	 * Every method delegates here; the credentials from setCredentials and the tracked check-in
	 * request are kept in this object, not in Maopao.
	 */
	private final MaopaoHttpApi mHttpApi;

	/**
	 * Several Maopao objects built on one MaopaoHttpApi share its login pair and its single
	 * abortable check-in request.
	 */
	public Maopao(MaopaoHttpApi httpApi) {
		mHttpApi = httpApi;
	}

	/**
	 * Only version and app reach the transport: version becomes the User-Agent when it is not
	 * null, and app supplies the preferences that execute falls back on for credentials.
	 */
	public static MaopaoHttpApi createHttpApi(String version, boolean debug, MaopaoApplication app) {
		return new MaopaoHttpApi(version, app);
	}

	/**
	 * Requests already built keep the URL they were given; only later calls see the new domain.
	 */
	public static void setMaopaoApiDomain(String domain) {
		MAOPAO_API_DOMAIN = domain;
	}

	/**
	 * Stored on the shared transport. If either value is null or empty, each request reads the
	 * phone and password preferences instead, and Basic authorization is sent only when the
	 * resulting pair is complete.
	 */
	public void setCredentials(String login, String password) {
		mHttpApi.setCredentials(login, password);
	}

	// ---- account

	public User user(String uid, boolean mayor, boolean badges, Location location) throws MaopaoException,
			IOException {
		// mayor and badges are sent as the strings true or false; with a null location both geolat
		// and geolong are missing from the query, so the server gets no position at all.
		return mHttpApi.get("user", new UserParser(), "uid", uid, "mayor", String.valueOf(mayor), "badges",
				String.valueOf(badges), "geolat", lat(location), "geolong", lng(location));
	}

	public UserName findUserByDeviceId(String deviceId) throws MaopaoException, IOException {
		// With a null deviceId no pair survives, so the URL ends at the path with no query string.
		return mHttpApi.get("finduser/bydeviceid", new UsernamesParser(), "deviceid", deviceId);
	}

	public ResponseData newRegister(String account, String deviceId) throws MaopaoException, IOException {
		// May run before any credentials are set; execute then sends no Authorization header
		// unless both the phone and password preferences hold values.
		return mHttpApi.post("newregister", new ResponseDataParser(), "account", account, "deviceid", deviceId);
	}

	public ResponseData registerDevice(String uid, String deviceId) throws MaopaoException, IOException {
		// Authenticates with whatever credentials execute finds at the moment of the call.
		return mHttpApi.post("device/register", new ResponseDataParser(), "uid", uid, "deviceid", deviceId);
	}

	public SinaLogin loginWithOther(String account, String password, String site) throws MaopaoException,
			IOException {
		// Sends the account, password and site as form fields; the answer is read by
		// SinaLoginParser.
		return mHttpApi.post("login/other", new SinaLoginParser(), "account", account, "password", password,
				"site", site);
	}

	public ResponseData modifyPassWord(String password) throws MaopaoException, IOException {
		// Changes the password on the server only: the stored login pair and the preferences are
		// not touched here, so later requests keep sending the old password until setCredentials
		// is called.
		return mHttpApi.post("user/password", new ResponseDataParser(), "password", password);
	}

	public ResponseData modifyUserInfo(String name, String email, String phone, String gender, String password,
			String account, String signature) throws MaopaoException, IOException {
		// Fields passed as null are not sent, so a call with only name set posts a single pair out
		// of the seven possible.
		return mHttpApi.post("user/update", new ResponseDataParser(), "name", name, "email", email, "phone",
				phone, "gender", gender, "password", password, "account", account, "signature", signature);
	}

	// multipart: username, password, photo (photo.png)
	public ResponseData uploadPhoto(byte[] photo, String username, String password) throws MaopaoException,
			IOException {
		// checkin is false, so stopCheckinClient cannot abort this upload; the file part is always
		// named photo.png and its content type is guessed from that name.
		return mHttpApi.multipart(false, "user/photo", new ResponseDataParser(), "photo.png", photo, "username",
				username, "password", password);
	}

	public ResponseData postLocation(String geolat, String geolong, String deviceId, String uid)
			throws MaopaoException, IOException {
		// Coordinates go out exactly as the caller formatted them, unlike the Location-based
		// calls.
		return mHttpApi.post("location", new ResponseDataParser(), "geolat", geolat, "geolong", geolong,
				"deviceid", deviceId, "uid", uid);
	}

	public StarGeo getStarGeo(String geolat, String geolong) throws MaopaoException, IOException {
		// A GET whose only parameters are the two coordinate strings.
		return mHttpApi.get("stargeo", new StarGeoParser(), "geolat", geolat, "geolong", geolong);
	}

	// ---- settings

	public ResponseData autoApproveFriendRequest(boolean autoapprove) throws MaopaoException, IOException {
		// The flag travels as true or false.
		return mHttpApi.post("settings/autoapprove", new ResponseDataParser(), "autoapprove",
				String.valueOf(autoapprove));
	}

	public Settings setPings(String pings) throws MaopaoException, IOException {
		// The answer is parsed into Settings rather than the plain ResponseData of the other
		// settings writes.
		return mHttpApi.post("settings/pings", new SettingsParser(), "pings", pings);
	}

	public ResponseData nearbyFriendCommend(String onoff) throws MaopaoException, IOException {
		// onoff is passed through unchanged; a null value posts an empty body.
		return mHttpApi.post("settings/nearbyfriendcommend", new ResponseDataParser(), "onoff", onoff);
	}

	public Download UpdateSoftware(String softPid) throws MaopaoException, IOException {
		// softPid is sent as the softpid query parameter, and the answer is parsed as a Download.
		return mHttpApi.get("updatesoftware", new DownloadParser(), "softpid", softPid);
	}

	// ---- check-ins and feed

	public Checkin CheckinDetail(String id) throws MaopaoException, IOException {
		// A GET by id parsed into a single Checkin.
		return mHttpApi.get("checkin/detail", new CheckinParser(), "id", id);
	}

	public Checkin activityDetail(String id) throws MaopaoException, IOException {
		// Uses the same CheckinParser as CheckinDetail, so an activity comes back as a Checkin;
		// only the path differs.
		return mHttpApi.get("activity/detail", new CheckinParser(), "id", id);
	}

	public Checkins checkins(String sinceId) throws MaopaoException, IOException {
		// sinceid pages through the results; a null sinceId sends the bare path.
		return mHttpApi.get("checkins", new CheckinsParser(), "sinceid", sinceId);
	}

	public Feed getCheckins(String sinceId) throws MaopaoException, IOException {
		// Despite its name this reads the feed endpoint and returns a Feed; checkins above reads
		// the checkins endpoint with the same sinceid parameter.
		return mHttpApi.get("feed", new FeedParser(), "sinceid", sinceId);
	}

	public History history(String limit, String uid, String sinceId) throws MaopaoException, IOException {
		// Parameters go out in the order limit, uid, sinceid, and any that are null are missing
		// from the query.
		return mHttpApi.get("history", new HistoryParser(), "limit", limit, "uid", uid, "sinceid", sinceId);
	}

	public Group<HotPic> hotPics(String sinceId, String count) throws MaopaoException, IOException {
		// A GroupParser wrapped around HotPicParser yields a Group of HotPic items.
		return mHttpApi.get("hotpics", new GroupParser(new HotPicParser()), "sinceid", sinceId, "count", count);
	}

	// multipart: sessionid, vid, geolat, geolong, words, isprivate, toother, sourcetype, photo (the file, when any)
	public CheckinResult checkin(MaopaoApplication app, String sessionId, String vid, Location location,
			String words, String isPrivate, String toOther, String imagePath, String sourceType)
			throws MaopaoException, IOException {
		// A null or empty path means no photo: fileName and data both stay null, and multipart
		// writes only the text fields. Otherwise the whole file is read into memory first, so a
		// missing or unreadable file fails with an IOException before anything is sent.
		File file = (imagePath == null || imagePath.length() == 0) ? null : new File(imagePath);
		// checkin true makes this the request that stopCheckinClient aborts; the file part takes
		// the file's own name, and its content type is guessed from that name's extension.
		return mHttpApi.multipart(true, "checkin", new CheckinResultParser(), file == null ? null : file.getName(),
				file == null ? null : MaopaoHttpApi.readFile(file), "sessionid", sessionId, "vid", vid, "geolat",
				lat(location), "geolong", lng(location), "words", words, "isprivate", isPrivate, "toother",
				toOther, "sourcetype", sourceType);
	}

	// the result of the check-in posted with this sessionid
	public CheckinResult checkLastStaus(String sessionId) throws MaopaoException, IOException {
		// Goes through checkinGet, so this status query is also the tracked request that
		// stopCheckinClient can abort while it waits.
		return mHttpApi.checkinGet("checkin/laststatus", new CheckinResultParser(), "sessionid", sessionId);
	}

	public void stopCheckinClient() {
		// Aborts whichever checkin or checkLastStaus request is in flight; when none is, nothing
		// happens, and a second call finds the reference already cleared.
		mHttpApi.abortCheckin();
	}

	public Data DeleteCheckin(String id, String reason) throws MaopaoException, IOException {
		// Returns Data from DataParser, unlike the other writes, which return ResponseData.
		return mHttpApi.post("checkin/delete", new DataParser(), "id", id, "reason", reason);
	}

	public ResponseData addComment(String targetId, String type, String text) throws MaopaoException,
			IOException {
		// targetid, type and text are posted as form fields.
		return mHttpApi.post("comment/add", new ResponseDataParser(), "targetid", targetId, "type", type, "text",
				text);
	}

	public CheckinComments checkinComments(String id, String type, String limit, String sinceId)
			throws MaopaoException, IOException {
		// id and type select what the comments belong to; limit and sinceid page through them.
		return mHttpApi.get("comments", new CheckinCommentsParser(), "id", id, "type", type, "limit", limit,
				"sinceid", sinceId);
	}

	public ResponseData delcomment(String id, String checkinId) throws MaopaoException, IOException {
		// Both ids are posted; checkinid is left out when null.
		return mHttpApi.post("comment/del", new ResponseDataParser(), "id", id, "checkinid", checkinId);
	}

	public Diggs checkinDiggs(String id, String type, String limit, String sinceId) throws MaopaoException,
			IOException {
		// Takes the same id, type, limit and sinceid parameters as checkinComments, parsed into
		// Diggs.
		return mHttpApi.get("diggs", new DiggsParser(), "id", id, "type", type, "limit", limit, "sinceid",
				sinceId);
	}

	public ResponseData dig(String id, String type, String action) throws MaopaoException, IOException {
		// action is passed through as given.
		return mHttpApi.post("dig", new ResponseDataParser(), "id", id, "type", type, "action", action);
	}

	public ResponseData concern(String id, String op) throws MaopaoException, IOException {
		// op is passed through unchanged with the target id.
		return mHttpApi.post("concern", new ResponseDataParser(), "id", id, "op", op);
	}

	// ---- venues and tips

	public Group<Group<Venue>> venues(Location location, String q, String sinceId, String limit)
			throws MaopaoException, IOException {
		// Two nested GroupParsers give a group of groups of venues. With a null location and only
		// q set, the query carries just q, plus sinceid and limit when they are not null.
		return mHttpApi.get("venues", new GroupParser(new GroupParser(new VenueParser())), "geolat",
				lat(location), "geolong", lng(location), "q", q, "sinceid", sinceId, "limit", limit);
	}

	public Group<Category> categories() throws MaopaoException, IOException {
		// No parameters, so the URL has no query string.
		return mHttpApi.get("categories", new GroupParser(new CategoryParser()));
	}

	public VenueCheckins venueCheckinPhotos(String vid, String limit, String sinceId) throws MaopaoException,
			IOException {
		// Returns one VenueCheckins object, while venueCheckins below returns nested groups of
		// Checkin.
		return mHttpApi.get("venue/checkinphotos", new VenueCheckinsParser(), "vid", vid, "limit", limit,
				"sinceid", sinceId);
	}

	public Group<Group<Checkin>> venueCheckins(String vid, String limit, String sinceId) throws MaopaoException,
			IOException {
		// Nested GroupParsers around CheckinParser yield groups of groups of check-ins for the
		// venue.
		return mHttpApi.get("venue/checkins", new GroupParser(new GroupParser(new CheckinParser())), "vid", vid,
				"limit", limit, "sinceid", sinceId);
	}

	public ResponseData venueEdit(String vid, String name, String address, String crossstreet, String city,
			String state, String zip, String phone, Location location, String categoryId) throws MaopaoException,
			IOException {
		// Up to eleven form fields; geolat and geolong come from the Location, so a null location
		// leaves the position out of the edit while the other non-null fields are still sent.
		return mHttpApi.post("venue/edit", new ResponseDataParser(), "vid", vid, "name", name, "address",
				address, "crossstreet", crossstreet, "city", city, "state", state, "zip", zip, "phone", phone,
				"geolat", lat(location), "geolong", lng(location), "categoryid", categoryId);
	}

	public ResponseData venueClose(String vid) throws MaopaoException, IOException {
		// Posts only vid.
		return mHttpApi.post("venue/close", new ResponseDataParser(), "vid", vid);
	}

	public ResponseData venueRepeat(String vid) throws MaopaoException, IOException {
		// Posts only vid, to the repeat endpoint.
		return mHttpApi.post("venue/repeat", new ResponseDataParser(), "vid", vid);
	}

	public Group<Group<Tip>> tips(Location location, String sinceId, String uid, int limit)
			throws MaopaoException, IOException {
		// limit is an int and is always sent, even when it is 0, while the nullable strings and
		// the coordinates may drop out.
		return mHttpApi.get("tips", new GroupParser(new GroupParser(new TipParser())), "geolat", lat(location),
				"geolong", lng(location), "sinceid", sinceId, "uid", uid, "limit", String.valueOf(limit));
	}

	// ---- friends

	// parser: the caller's, or a plain NewFriendsParser when null
	public Friends friendsnewinfo(String allflag, String sinceId, NewFriendsParser parser) throws MaopaoException,
			IOException {
		// Whichever parser is used, its result is the Friends returned here.
		return mHttpApi.get("friends/newinfo", parser != null ? parser : new NewFriendsParser(), "allflag",
				allflag, "sinceid", sinceId);
	}

	public Group<User> friendRequests() throws MaopaoException, IOException {
		// No parameters; the answer is a group of users.
		return mHttpApi.get("friend/requests", new GroupParser(new UserParser()));
	}

	public User friendApprove(String uid) throws MaopaoException, IOException {
		// The answer is parsed into the approved User.
		return mHttpApi.post("friend/approve", new UserParser(), "uid", uid);
	}

	public User friendDeny(String uid) throws MaopaoException, IOException {
		// Same shape as friendApprove, posted to the deny endpoint.
		return mHttpApi.post("friend/deny", new UserParser(), "uid", uid);
	}

	public User friendSendrequest(String uid, String text, String sourceType) throws MaopaoException,
			IOException {
		// text and sourcetype are optional and dropped when null.
		return mHttpApi.post("friend/sendrequest", new UserParser(), "uid", uid, "text", text, "sourcetype",
				sourceType);
	}

	public ResponseData deleteFriend(String uid) throws MaopaoException, IOException {
		// Posts only uid.
		return mHttpApi.post("friend/delete", new ResponseDataParser(), "uid", uid);
	}

	public ResponseData friendRemark(String id, String friendId, String remark) throws MaopaoException,
			IOException {
		// Posts the remark under both ids; a null remark drops that field.
		return mHttpApi.post("friend/remark", new ResponseDataParser(), "id", id, "friendid", friendId, "remark",
				remark);
	}

	public UserPage findFriendsByName(String q, String limit, String sinceId) throws MaopaoException, IOException {
		// q is URL-encoded in UTF-8 by MaopaoHttpApi, so non-ASCII names can be passed as they
		// are.
		return mHttpApi.get("findfriends/byname", new UserPageParser(), "q", q, "limit", limit, "sinceid", sinceId);
	}

	public Group<Group<User>> nearbystrangers(Location location) throws MaopaoException, IOException {
		// A null location sends the bare path, with no position at all.
		return mHttpApi.get("nearbystrangers", new GroupParser(new GroupParser(new UserParser())), "geolat",
				lat(location), "geolong", lng(location));
	}

	public Ranking getPoints(String uid, String sinceId, String scope, String limit) throws MaopaoException,
			IOException {
		// All four parameters are strings, and any that are null are dropped from the query.
		return mHttpApi.get("points", new RankingParser(), "uid", uid, "sinceid", sinceId, "scope", scope, "limit",
				limit);
	}

	// ---- messages

	public Group<MessageData> messagecheck() throws MaopaoException, IOException {
		// No parameters; each element is parsed by MessageParser.
		return mHttpApi.get("messagecheck", new GroupParser(new MessageParser()));
	}

	public SynchroMessages synchroMessages(String sinceId, String type) throws MaopaoException, IOException {
		// sinceid and type go out as query parameters.
		return mHttpApi.get("synchromessages", new SynchroMessagesParser(), "sinceid", sinceId, "type", type);
	}

	public ResponseData sendMessageByText(String touid, String text) throws MaopaoException, IOException {
		// touid and text are posted as form fields.
		return mHttpApi.post("message/send", new ResponseDataParser(), "touid", touid, "text", text);
	}

	// ---- other sites

	public SyncApp syncApp(String uid) throws MaopaoException, IOException {
		// A GET keyed by uid, parsed into SyncApp.
		return mHttpApi.get("syncapp", new SyncAppParser(), "uid", uid);
	}

	public ResponseSync tellOthers(String uid, String app, String account, String password)
			throws MaopaoException, IOException {
		// The account and password for the other service are posted along with app.
		return mHttpApi.post("syncapp/bind", new ResponseSyncParser(), "uid", uid, "app", app, "account", account,
				"password", password);
	}

	public ResponseSync cancelSync(String uid, String app) throws MaopaoException, IOException {
		// Posts only uid and app; the answer is a ResponseSync, like tellOthers.
		return mHttpApi.post("syncapp/cancel", new ResponseSyncParser(), "uid", uid, "app", app);
	}

	/**
	 * Returns null for a null location so the geolat parameter is dropped; a Location whose geolat
	 * is null is dropped the same way.
	 */
	private static String lat(Location location) {
		return location == null ? null : location.geolat;
	}

	/**
	 * Mirrors lat for the geolong parameter.
	 */
	private static String lng(Location location) {
		return location == null ? null : location.geolong;
	}

	/**
	 * Holds coordinates as already formatted strings that are sent unchanged; with no numbers
	 * here, any rounding happens where the Location is built.
	 */
	public static class Location {
		public final String geolat;
		public final String geolong;

		public Location(String geolat, String geolong) {
			this.geolat = geolat;
			this.geolong = geolong;
		}
	}
}
