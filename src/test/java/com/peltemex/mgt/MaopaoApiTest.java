/*
 * Runs Maopao's API methods end to end against an ApiServer created and started before each test
 * and stopped after it. setUp points the application at that server through Stage.point before
 * reading its Maopao, so each test's calls reach one server that holds the accounts, friendships
 * and check-ins the test builds up. The helpers register accounts, switch the signed-in identity,
 * make two users friends and post a photo check-in. A call acts as whichever account the last
 * setCredentials named, so the order of helper calls decides who does what.
 */
package com.peltemex.mgt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.peltemex.mgt.internal.Stage;
import com.peltemex.mgt.internal.activity.MaopaoApplication;
import com.peltemex.mgt.internal.error.MaopaoCredentialsException;
import com.peltemex.mgt.internal.error.MaopaoError;
import com.peltemex.mgt.internal.preferences.Preferences;
import com.peltemex.mgt.internal.types.Checkin;
import com.peltemex.mgt.internal.types.Group;
import com.peltemex.mgt.internal.types.SynchroMessage;
import com.peltemex.mgt.internal.types.User;
import com.peltemex.mgt.internal.types.Venue;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ApiServer;

/** Each API area through a real Maopao against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MaopaoApiTest {
	/**
	 * Used for every location-based call, so venue lookups and check-ins agree on which venues are
	 * near.
	 */
	private static final Maopao.Location BEIJING = new Maopao.Location("39.90300", "116.42700");

	private ApiServer server;
	private MaopaoApplication app;
	private Maopao maopao;

	@Before
	public void setUp() throws Exception {
		server = new ApiServer(0);
		server.start();
		app = (MaopaoApplication) RuntimeEnvironment.getApplication();
		// Runs before getMaopao is read, so the field holds the application's Maopao as it is
		// after pointing.
		Stage.point(app, server);
		maopao = app.getMaopao();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Registers a device-id account and signs in as it; returns the user id. */
	private String signUp(String account) throws Exception {
		// Registers with device id "dev-" plus the account; as then signs in with that id behind a
		// leading "^".
		assertTrue(maopao.newRegister(account, "dev-" + account).status());
		return as(account);
	}

	private String as(String account) throws Exception {
		// Every later call acts as this account until the next setCredentials.
		maopao.setCredentials(account, "^dev-" + account);
		// Fetching the current user both checks the credentials (wrongPassword relies on it
		// throwing) and yields the id.
		return maopao.user(null, false, false, null).getId();
	}

	/**
	 * a sends the request signed in as a, then b approves signed in as b; it returns still signed
	 * in as b, so callers switch back with as when they need a.
	 */
	private void befriend(String a, String aId, String b, String bId) throws Exception {
		as(a);
		maopao.friendSendrequest(bId, "你好", "3:1");
		as(b);
		maopao.friendApprove(aId);
	}

	private Venue nearbyVenue() throws Exception {
		// Takes the first venue of the first group; tests rely on the server having at least one
		// venue near BEIJING.
		return maopao.venues(BEIJING, null, null, null).get(0).get(0);
	}

	/** Checks in with a photo at a nearby venue; returns the session id. */
	private String checkinWithPhoto(String words) throws Exception {
		// A small file in the cache directory gives checkin a real photo path to upload.
		File photo = new File(app.getCacheDir(), "photo.jpg");
		FileOutputStream out = new FileOutputStream(photo);
		out.write(new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9 });
		out.close();
		// The suffix is the length of the words, so check-ins with words of different lengths get
		// distinct sessions; "午饭" gives ":2".
		String session = "2024-05-01 12:00:00:" + words.length();
		assertNotNull(maopao.checkin(app, session, nearbyVenue().getId(), BEIJING, words, "0", "0",
				photo.getPath(), null));
		maopao.stopCheckinClient();
		// The session is the key a caller later hands to checkLastStaus.
		return session;
	}

	// ---- account

	@Test
	public void deviceIdAccount() throws Exception {
		assertTrue(maopao.newRegister("xiaoming", "dev-1").status());
		assertEquals("xiaoming", maopao.findUserByDeviceId("dev-1").getUsername());
		// the device-id login keeps its credentials in the preferences only
		SharedPreferences.Editor editor = app.getPrefs().edit();
		// No setCredentials was called, so the user call below only succeeds if Maopao reads these
		// stored credentials.
		Preferences.storeLoginAndPassword(editor, "xiaoming", "^dev-1");
		editor.commit();
		assertEquals("xiaoming", maopao.user(null, false, false, null).getmAccount());
	}

	@Test
	public void loginWithPassword() throws Exception {
		String id = signUp("xiaohong");
		// After the change, loginUser must succeed with the new password rather than the device-id
		// form.
		assertTrue(maopao.modifyPassWord("mima123").status());
		assertTrue(Preferences.loginUser(maopao, "xiaohong", "mima123", BEIJING, app.getPrefs().edit()));
		assertEquals(id, Preferences.getUserId(app.getPrefs()));
	}

	@Test(expected = MaopaoCredentialsException.class)
	public void wrongPassword() throws Exception {
		signUp("xiaohong");
		maopao.setCredentials("xiaohong", "wrong");
		maopao.user(null, false, false, null);
	}

	// ---- venues

	@Test
	public void venues() throws Exception {
		signUp("xiaoming");
		assertFalse(maopao.venues(BEIJING, null, null, null).get(0).isEmpty());
		assertEquals("北京站", maopao.venues(BEIJING, "北京站", null, null).get(0).get(0).getName());
		assertFalse(maopao.categories().isEmpty());
		String vid = nearbyVenue().getId();
		assertTrue(maopao.venueEdit(vid, "北京站", "毛家湾胡同甲13号", null, "北京", null, null, null, BEIJING,
				null).status());
		assertTrue(maopao.venueClose(vid).status());
	}

	@Test(expected = MaopaoError.class)
	public void unknownVenue() throws Exception {
		signUp("xiaoming");
		// An id the server does not know surfaces as MaopaoError.
		maopao.venueCheckins("no-such-venue", "30", null);
	}

	// ---- check-ins

	@Test
	public void checkinWithPhotoThenStatusAndHistory() throws Exception {
		String id = signUp("xiaoming");
		String session = checkinWithPhoto("到北京站了");
		assertNotNull(maopao.checkLastStaus(session));
		maopao.stopCheckinClient();
		// The only check-in in this history, so index 0 is the one just posted.
		Checkin mine = maopao.history(null, id, null).getHistory().get(0);
		assertEquals("到北京站了", mine.getShout());
		// A non-empty picture URL shows the photo went up with the check-in.
		assertFalse(mine.getPicurl().length() == 0);
	}

	@Test
	public void feedAndDetail() throws Exception {
		String a = signUp("xiaoming");
		String b = signUp("xiaohong");
		befriend("xiaoming", a, "xiaohong", b);
		// Posts as xiaohong, since befriend leaves the second account signed in; xiaoming then
		// reads it in the feed.
		checkinWithPhoto("好天气");
		as("xiaoming");
		Checkin seen = maopao.getCheckins(null).getCheckins().get(0);
		assertEquals("好天气", seen.getShout());
		assertFalse(maopao.checkins(null).getCheckin().isEmpty());
		assertEquals(seen.getId(), maopao.CheckinDetail(seen.getId()).getId());
	}

	@Test
	public void commentDigConcernDelete() throws Exception {
		String id = signUp("xiaoming");
		checkinWithPhoto("午饭");
		String cid = maopao.history(null, id, null).getHistory().get(0).getId();
		assertTrue(maopao.addComment(cid, "checkin", "好吃吗").status());
		// The only comment, so index 0 is the one just added.
		String commentId = maopao.checkinComments(cid, "checkin", null, null).getComments().get(0).getId();
		assertTrue(maopao.dig(cid, "checkin", "add").status());
		assertFalse(maopao.checkinDiggs(cid, "checkin", null, null).getDiggs().isEmpty());
		assertTrue(maopao.concern(cid, "add").status());
		assertTrue(maopao.delcomment(commentId, cid).status());
		// The deleted comment is still listed, now carrying the delete flag.
		assertTrue(maopao.checkinComments(cid, "checkin", null, null).getComments().get(0).getDeleteflag());
		assertTrue(maopao.DeleteCheckin(cid, "").status());
		assertTrue(maopao.history(null, id, null).getHistory().isEmpty());
	}

	// ---- friends

	@Test
	public void friends() throws Exception {
		String a = signUp("xiaoming");
		String b = signUp("xiaohong");
		String c = signUp("xiaogang");
		as("xiaoming");
		maopao.friendSendrequest(b, "我是小明", "3:1");
		as("xiaogang");
		maopao.friendSendrequest(b, "我是小刚", "3:1");
		as("xiaohong");
		// Both requests, from xiaoming and xiaogang, wait on xiaohong.
		assertEquals(2, maopao.friendRequests().size());
		maopao.friendApprove(a);
		maopao.friendDeny(c);
		// Approving and denying each remove a request from the pending list.
		assertTrue(maopao.friendRequests().isEmpty());
		Group<User> friends = maopao.friendsnewinfo("all", null, null).getUsers();
		assertEquals(1, friends.size());
		// Only the approved account became a friend.
		assertEquals(a, friends.get(0).getId());
		assertTrue(maopao.friendRemark(b, a, "老同学").status());
		// Finds the denied account, so the name search is not limited to friends.
		assertFalse(maopao.findFriendsByName("xiaogang", "30", null).getUsers().isEmpty());
		assertTrue(maopao.deleteFriend(a).status());
		assertTrue(maopao.friendsnewinfo("all", null, null).getUsers().isEmpty());
	}

	// ---- private messages

	@Test
	public void privateMessage() throws Exception {
		String a = signUp("xiaoming");
		String b = signUp("xiaohong");
		befriend("xiaoming", a, "xiaohong", b);
		as("xiaoming");
		assertTrue(maopao.sendMessageByText(b, "晚上一起吃饭？").status());
		as("xiaohong");
		boolean found = false;
		// The synced list may hold entries without a private message, hence the null check.
		for (SynchroMessage m : maopao.synchroMessages(null, "off").getMessages())
			found |= m.getPrivateMessage() != null && "晚上一起吃饭？".equals(m.getPrivateMessage().getMessage());
		assertTrue(found);
	}

	// ---- update

	@Test
	public void updateSoftware() throws Exception {
		signUp("xiaoming");
		assertNotNull(maopao.UpdateSoftware(app.getSoft_Pid()).getVer());
	}
}
