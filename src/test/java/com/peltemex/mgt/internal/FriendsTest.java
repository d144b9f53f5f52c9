/*
 * Drives the app's friend screens under Robolectric against accounts created through the Maopao
 * API, and checks both what the screens show and what the API reports afterwards. Each test gets a
 * new Stage with "me" signed in. Helper accounts come from account(), which can also complete a
 * request-and-approve handshake. Tests build activities, wait with until() for asynchronous loads
 * to fill views, then click rows or buttons. They read back view text, the next started intent, or
 * the API, and reach the screens a click opens through Stage.follow, Stage.tab or the shadow's
 * next started intent.
 */
package com.peltemex.mgt.internal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.peltemex.mgt.Maopao;
import com.peltemex.mgt.internal.activity.*;
import com.peltemex.mgt.internal.providers.FriendDBHelper;
import com.peltemex.mgt.internal.providers.FriendsDBSynchronous;
import com.peltemex.mgt.internal.types.User;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Friends and people: user pages, friend lists and requests, finding and adding friends, cards. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
	/**
	 * Rebuilt in setUp for every test, and app and me are read from it, so each test starts with
	 * its own signed-in client.
	 */
	private Stage stage;
	private MaopaoApplication app;
	private Maopao me;
	/**
	 * The id returned by signing in as "me"; other accounts address their friend requests to it.
	 */
	private String meId;

	@Before
	public void setUp() throws Exception {
		// Order matters: the stage must exist before its app and client can be read, and signing
		// in comes last.
		stage = new Stage();
		app = stage.app;
		me = app.getMaopao();
		meId = stage.signIn("me");
	}

	@After
	public void tearDown() {
		// Pairs with the stage built in setUp, so each test stops exactly the stage it created.
		stage.stop();
	}

	/** Another account, through the API; befriended with me when friend is true. */
	private Maopao account(String name, boolean friend) throws Exception {
		Maopao m = stage.account(name);
		// A null user argument reads the account's own profile, which gives the id that me needs
		// in order to approve.
		String id = m.user(null, false, false, null).getId();
		if (friend) {
			// Friendship takes both steps: the other account asks me with an empty note, and me
			// approves by that account's id. With friend false the account exists but nothing is
			// pending.
			m.friendSendrequest(meId, "", null);
			me.friendApprove(id);
		}
		return m;
	}

	private static String id(Maopao m) throws Exception {
		// Makes the same own-profile call as account(), so each use is one more API round trip.
		return m.user(null, false, false, null).getId();
	}

	/** Runs the looper until the condition holds (Stage.until, with a minute of device time). */
	private static void until(Callable<Boolean> done) throws Exception {
		Stage.until(done, 60000);
	}

	private static String text(View v, int id) {
		// Assumes the view with that id is a TextView. A missing id fails with
		// NullPointerException, and another view type fails with ClassCastException.
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** The names in the friend list's rows. */
	private static String names(ListView list) {
		StringBuilder b = new StringBuilder();
		// Reads only the rows currently laid out as children. Each name gets a trailing comma, so
		// rows bob and zoe give "bob,zoe,".
		for (int i = 0; i < list.getChildCount(); i++)
			b.append(text(list.getChildAt(i), R.id.friendListItemName)).append(',');
		return b.toString();
	}

	/** The row of the list whose view idName shows name. */
	private static View row(ListView list, int idName, String name) {
		// Rows without an idName view, such as header rows, are skipped. The first match wins, and
		// no match fails the test with AssertionError.
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getChildAt(i).findViewById(idName) != null && name.equals(text(list.getChildAt(i), idName)))
				return list.getChildAt(i);
		throw new AssertionError("no row " + name);
	}

	/** Clicks the view and names the screen it asked host for (null for none). */
	private static String click(Activity from, Activity host, int id) {
		from.findViewById(id).performClick();
		// Intents are read from host, which can differ from the clicked activity: myPage clicks on
		// the tab page but reads from main.
		Intent next = shadowOf(host).getNextStartedActivity();
		// Returns null when the click started nothing. Otherwise it strips ".activity." from the
		// short class name, so ".activity.UserCard" becomes "UserCard".
		return next == null ? null : next.getComponent().getShortClassName().replace(".activity.", "");
	}

	/** Writes the note in the send-request dialog just shown and sends it. */
	private static void send(String note) throws Exception {
		// Takes the most recent dialog, so it must follow directly the click that opened the
		// send-request dialog. It waits for dismissal so that callers can check the request
		// afterwards.
		final Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.sendFriendRequestDialogText)).setText(note);
		d.findViewById(R.id.sendFriendRequestDialogButton).performClick();
		until(() -> !d.isShowing());
	}

	private UserDetailsActivity page(String id, User parcel) {
		Intent in = new Intent(app, UserDetailsActivity.class);
		// The page can open in one of two ways: by an id extra alone, or by a User parcel plus the
		// origin extra "3:1". With a parcel, no id extra is put.
		if (parcel == null)
			in.putExtra(UserDetailsActivity.EXTRA_USER_ID, id);
		else
			in.putExtra(UserDetailsActivity.EXTRA_USER_PARCEL, parcel).putExtra(
					UserDetailsActivity.INTENT_EXTRA_BEHAVIOUR_ANALY_ORIGIN, "3:1");
		// setup() runs create, start and resume, so the page has begun loading; callers still wait
		// with until before reading it.
		return Robolectric.buildActivity(UserDetailsActivity.class, in).setup().get();
	}

	/** The A-Z list after a full sync, search, delete; the next sync is incremental. */
	@Test
	public void friendsList() throws Exception {
		// the long-press delete is offered once it is ticked in the settings
		SettingsTest.click(Robolectric.buildActivity(PreferenceActivity.class).setup().get(), "deletefriendable");
		Maopao zoe = account("zoe", true);
		account("bob", true);
		ActivityController<UserContact> c = Robolectric.buildActivity(UserContact.class).setup();
		final ListView list = (ListView) c.get().findViewById(R.id.contactlist);
		// Waits for the first full load to lay out rows.
		until(() -> list.getChildCount() > 0);
		// Rows are ordered by name, bob before zoe, and row 1 carries zoe's "Z" section header.
		assertEquals("bob,zoe,", names(list));
		assertEquals("Z", text(list.getChildAt(1), R.id.sectionHeader));
		EditText search = (EditText) c.get().findViewById(R.id.searchInput);
		// "zo" matches only zoe, and the results go to the separate searchlist view.
		search.setText("zo");
		final ListView found = (ListView) c.get().findViewById(R.id.searchlist);
		until(() -> found.getChildCount() > 0);
		assertEquals("zoe,", names(found));
		// Clearing the search returns to the main list before the long-press on row 0, which is
		// bob.
		search.setText("");
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		// Item 0 of the long-press dialog is chosen; the toast and a friend count of one from the
		// API confirm that bob was removed.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals(1, me.friendsnewinfo("all", null, null).getUsers().size());
		// A short run lets the list redraw, so only zoe is left.
		Stage.run(100);
		assertEquals("zoe,", names(list));
		c.pause().stop().destroy();

		// The rename and the new friend happen between the two screens, so the second list must
		// reflect both: "amy,zed,".
		zoe.modifyUserInfo("zed", null, null, null, null, null, null);
		account("amy", true);
		final ListView again = (ListView) Robolectric.buildActivity(UserContact.class).setup().get()
				.findViewById(R.id.contactlist);
		until(() -> again.getChildCount() > 0);
		assertEquals("amy,zed,", names(again));
	}

	/** cat and dan ask me; the list shows both: cat approved, dan denied; the stand-in agrees. */
	private void decide(final ListView list) throws Exception {
		// Waits for exactly the two requests made by asked(). Btn1 acts on cat's row at once,
		// while Btn2 on dan's row opens a dialog whose positive button confirms.
		until(() -> list.getChildCount() == 2);
		row(list, R.id.friendActionableListItemName, "cat").findViewById(R.id.friendActionableListItemBtn1).performClick();
		Stage.run(100);
		row(list, R.id.friendActionableListItemName, "dan").findViewById(R.id.friendActionableListItemBtn2).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Done once me has no pending requests. Then cat's status is "friend" and dan's is null.
		until(() -> me.friendRequests().isEmpty());
		assertEquals("friend", me.user(id(cat), false, false, null).getFriendstatus());
		assertNull(me.user(id(dan), false, false, null).getFriendstatus());
	}

	/**
	 * Set by asked() and read by decide(), so decide needs asked() to have run earlier in the same
	 * test.
	 */
	private Maopao cat, dan;

	private void asked() throws Exception {
		(cat = account("cat", false)).friendSendrequest(meId, "hi", null);
		(dan = account("dan", false)).friendSendrequest(meId, "", null);
	}

	/** The pending requests in UserContact (its @-picker is CheckinTest's). */
	@Test
	public void pendingRequests() throws Exception {
		asked();
		// MainActivity is built only after both requests exist, so its badge can count them: "2".
		final TextView badge = (TextView) Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.info_user);
		until(() -> badge.getVisibility() == View.VISIBLE); // the main screen counts them on the user button
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("2", badge.getText().toString());
		// The pending extra is set to true; decide then works on this screen's pendinglist view.
		Intent in = new Intent(app, UserContact.class).putExtra(UserContact.EXTRA_HAVEPENDING, true);
		decide((ListView) Robolectric.buildActivity(UserContact.class, in).setup().get().findViewById(R.id.pendinglist));
	}

	/** FriendRequestsActivity, approve and deny. */
	@Test
	public void friendRequests() throws Exception {
		asked();
		// Runs the same decide() on FriendRequestsActivity's own list, which holds both screens to
		// one outcome.
		decide(Robolectric.buildActivity(FriendRequestsActivity.class).setup().get().getListView());
	}

	/** My page as MainActivity's last tab, and its links. */
	@Test
	public void myPage() throws Exception {
		account("bob", true);
		// One friend and one pending request give counts of (1) on the two buttons.
		account("cat", false).friendSendrequest(meId, "", null);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The fifth child of the menu container (index 4) is touched with a down then an up event
		// to open my page.
		View meTab = ((ViewGroup) main.findViewById(R.id.Menu_Container)).getChildAt(4);
		meTab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		meTab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		// Stage.tab gives the activity now shown in main's tab, here the user page.
		final UserDetailsActivity mine = (UserDetailsActivity) Stage.tab(main);
		until(() -> text(mine, R.id.userFriendsBtn).startsWith("好友("));
		assertEquals("好友(1)", text(mine, R.id.userFriendsBtn));
		assertEquals("好友请求(1)", text(mine, R.id.userRequestsBtn));
		int[] links = { R.id.userFriendsBtn, R.id.userRequestsBtn, R.id.userBadgesBtn, R.id.userHistoryBtn,
				R.id.userPointsBtn, R.id.userCardBtn, R.id.userEditBtn, R.id.titleRightBtn };
		String[] to = { "UserContact", "UserContact", "BadgesActivity", "UserHistoryActivity", "StatsActivity",
				"UserCard", "ModifyUserActivity", "PreferenceActivityContainer" };
		// links and to are parallel arrays: the click at index i must start the screen to[i], with
		// main as host.
		for (int i = 0; i < links.length; i++)
			assertEquals(to[i], click(mine, main, links[i]));
	}

	/** Another user's page from an id, its links, the common friends and the badges. */
	@Test
	public void othersPage() throws Exception {
		// bob and cat become friends of me and of each other, so cat is the single common friend
		// of me and bob.
		Maopao bob = account("bob", true), cat = account("cat", true);
		bob.friendSendrequest(id(cat), "", null);
		cat.friendApprove(id(bob));
		bob.checkin(app, "s1", "1", null, "hi", "0", "0", null, null);
		final UserDetailsActivity page = page(id(bob), null);
		until(() -> text(page, R.id.userFriendsBtn).startsWith("共同"));
		assertEquals("bob", text(page, R.id.userName));
		assertEquals("共同好友(1)", text(page, R.id.userFriendsBtn));
		// bob is already a friend, so the add button is hidden.
		assertEquals(View.GONE, page.findViewById(R.id.userAddFriendBtn).getVisibility());
		// The page is a standalone activity here, so it is both the clicked activity and the host.
		assertEquals("SendPrivateMessageActivity", click(page, page, R.id.userMessageBtn));
		assertEquals("UserCard", click(page, page, R.id.userCardBtn));
		assertEquals("UserHistoryActivity", click(page, page, R.id.userHistoryBtn));
		page.findViewById(R.id.userFriendsBtn).performClick();
		// Stage.follow yields the screen the page just started, here the list of common friends.
		ListView common = ((ListActivity) Stage.follow(page)).getListView();
		Stage.run(100);
		row(common, R.id.addFriendListItemName, "cat");
		page.findViewById(R.id.userBadgesBtn).performClick();
		final GridView badges = (GridView) Stage.follow(page).findViewById(R.id.badgesGrid);
		until(() -> badges.getChildCount() > 0);
		// The first cell of the badge grid must show the asserted badge name once the grid fills.
		assertEquals("新手上路", text(badges.getChildAt(0), R.id.badgeName));
	}

	/** A stranger's page from a parcel; a request with a note through SignatureInputActivity. */
	@Test
	public void requestWithNote() throws Exception {
		Maopao dan = account("dan", false);
		User parcel = new User();
		parcel.setId(id(dan));
		parcel.setUserName("dan");
		// No id extra is sent; the parcel carries the id and the name.
		final UserDetailsActivity page = page(null, parcel);
		until(() -> page.findViewById(R.id.userAddFriendBtn).getVisibility() == View.VISIBLE);
		page.findViewById(R.id.userAddFriendBtn).performClick();
		// The add button starts SignatureInputActivity, which is then built from that very intent.
		Intent ask = shadowOf(page).getNextStartedActivity();
		final Activity sign = Robolectric.buildActivity(SignatureInputActivity.class, ask).setup().get();
		((EditText) sign.findViewById(R.id.edittext)).setText("我是你邻居");
		sign.findViewById(R.id.titleRightBtn).performClick();
		// Once sign is finishing, dan already holds the request with the note, before the page
		// receives any result.
		until(() -> sign.isFinishing());
		assertEquals("我是你邻居", dan.friendRequests().get(0).getValidateText());
		// The result is handed back by hand with the intent sign set; only then is the add button
		// hidden and the toast shown.
		shadowOf(page).receiveResult(ask, Activity.RESULT_OK, shadowOf(sign).getResultIntent());
		assertEquals(View.GONE, page.findViewById(R.id.userAddFriendBtn).getVisibility());
		assertEquals("好友请求已发送", ShadowToast.getTextOfLatestToast());
	}

	/** A friend's card from the user page; the remark saved at the stand-in and shown on the card. */
	@Test
	public void cardAndRemark() throws Exception {
		String bob = id(account("bob", true));
		final UserDetailsActivity page = page(bob, null);
		// Waits for the page to load before opening the card.
		until(() -> text(page, R.id.userFriendsBtn).startsWith("共同"));
		page.findViewById(R.id.userCardBtn).performClick();
		Activity card = Stage.follow(page);
		assertEquals("冒号：bob", text(card, R.id.account));
		card.findViewById(R.id.remark).performClick();
		// Follows the same pattern as requestWithNote: the remark editor is built from the started
		// intent, finishes, and its result is passed back to the card.
		Intent edit = shadowOf(card).getNextStartedActivity();
		final Activity remark = Robolectric.buildActivity(ModifyUserRemark.class, edit).setup().get();
		((EditText) remark.findViewById(R.id.remark)).setText("老鲍");
		remark.findViewById(R.id.titleRightBtn).performClick();
		until(() -> remark.isFinishing());
		shadowOf(card).receiveResult(edit, Activity.RESULT_OK, shadowOf(remark).getResultIntent());
		assertEquals("老鲍", text(card, R.id.remark_text));
		// The remark must show on the card and also come back from the API for bob.
		assertEquals("老鲍", me.user(bob, false, false, null).getRemark());
	}

	/** Find friends after registration; an empty query is not sent; a request sent, one decided. */
	@Test
	public void findFriends() throws Exception {
		Maopao cat = account("cat", false);
		account("carl", false).friendSendrequest(meId, "", null);
		// EXTRA_MODE 1 makes the tab show its pushFriendFlow_completed view.
		Intent after = new Intent(app, FindFriendsActivity.class).putExtra(FindFriendsActivity.EXTRA_MODE, 1);
		FindFriendsActivity find = Robolectric.buildActivity(FindFriendsActivity.class, after).setup().get();
		Activity add = Stage.tab(find);
		assertEquals(View.VISIBLE, add.findViewById(R.id.pushFriendFlow_completed).getVisibility());
		// A search with an empty field starts nothing, so click returns null.
		assertNull(click(add, find, R.id.btnSearch));
		((EditText) add.findViewById(R.id.editTextView)).setText("ca");
		add.findViewById(R.id.btnSearch).performClick();
		// The results screen is built from the intent the search click started.
		ActivityController<AddFriendsByUserNameActivity> found = Robolectric.buildActivity(AddFriendsByUserNameActivity.class,
				shadowOf(find).getNextStartedActivity()).setup();
		final ListView shown = (ListView) found.get().findViewById(R.id.addFriendResultsListView);
		// More than one row is expected, since "ca" matches both cat and carl.
		until(() -> shown.getChildCount() > 1);
		found.recreate(); // turned: the results stay
		// recreate replaces the views, so the list must be looked up again.
		final ListView list = (ListView) found.get().findViewById(R.id.addFriendResultsListView);
		until(() -> list.getChildCount() > 1);
		row(list, R.id.addFriendListItemName, "cat").findViewById(R.id.addFriendListItemAddButton).performClick();
		send("你好");
		assertEquals("你好", cat.friendRequests().get(0).getValidateText());
		// After the request, cat's row is gone and only carl's remains.
		assertEquals(1, list.getCount());
		row(list, R.id.addFriendListItemName, "carl").findViewById(R.id.addFriendListItemAddButton).performClick();
		// carl asked me, so his row opens a dialog; choosing item 0 leaves me with one friend.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// each row leaves the list once its request is sent or decided
		until(() -> list.getCount() == 0);
		assertEquals(0, list.getCount());
		assertEquals(1, me.friendsnewinfo("all", null, null).getUsers().size());
	}

	/** Find friends' second tab locates me and lists the people near; a row opens the user; a request. */
	@Test
	public void nearbyStrangers() throws Exception {
		Maopao cat = account("cat", false);
		cat.postLocation("39.9100", "116.4000", "dev-cat", null);
		FindFriendsActivity find = Robolectric.buildActivity(FindFriendsActivity.class).setup().get();
		find.getTabHost().setCurrentTab(1);
		final ListView list = ((ListActivity) Stage.tab(find)).getListView();
		// The simulated device fix is 0.001 degrees from cat's posted position on each axis. It is
		// fed in only after the tab is showing.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(39.9110);
		here.setLongitude(116.4010);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		until(() -> list.getChildCount() > 1);
		View row = row(list, R.id.nearbyStrangersListItemName, "cat");
		row.findViewById(R.id.nearbyStrangersListItemClickableArea).performClick();
		// Compared by full class name, because the row click starts the user page from find.
		assertEquals(UserDetailsActivity.class.getName(), shadowOf(find).getNextStartedActivity().getComponent().getClassName());
		row.findViewById(R.id.nearbyStrangersListItemAddButton).performClick();
		send("附近的");
		assertEquals("附近的", cat.friendRequests().get(0).getValidateText());
	}

	/** The people of MainActivity's recommendation banner; one is asked. */
	@Test
	public void recommended() throws Exception {
		Maopao cat = account("cat", false);
		cat.postLocation("39.9100", "116.4000", "dev-cat", null);
		// Both positions are posted through the API before MainActivity is built, so its banner
		// can find cat.
		me.postLocation("39.9110", "116.4010", "dev-me", meId);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final View banner = main.findViewById(R.id.StrangersView);
		// The banner becomes visible only after the nearby people have loaded.
		until(() -> banner.getVisibility() == View.VISIBLE);
		banner.performClick();
		ListView list = ((ListActivity) Stage.follow(main)).getListView();
		Stage.run(100);
		row(list, R.id.nearbyStrangersListItemName, "cat").findViewById(R.id.nearbyStrangersListItemAddButton).performClick();
		// An empty note still sends a request, so cat holds exactly one.
		send("");
		assertEquals(1, cat.friendRequests().size());
	}
}
