package com.peltemex.mgt.internal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.*;
import android.location.*;
import android.telephony.TelephonyManager;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.peltemex.mgt.Maopao;
import com.peltemex.mgt.internal.activity.*;
import com.peltemex.mgt.internal.types.*;

import java.util.concurrent.Callable;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

/** Venues: nearby list, venue page, map page, corrections, check-ins, adding a venue, tips, specials, points. */
@RunWith(RobolectricTestRunner.class)
public class VenueTest {
	/**
	 * Rebuilt in setUp and stopped in tearDown, so no server, database or AsyncTask queue carries
	 * over between tests.
	 */
	private Stage stage;
	private MaopaoApplication app;
	private Maopao me;
	private String meId;

	@Before
	public void setUp() throws Exception {
		stage = new Stage();
		app = stage.app;
		me = app.getMaopao();
		meId = stage.signIn("venueme");
		// Enables the GPS provider, the one from which stage.fix reports its fix.
		shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	@After
	public void tearDown() {
		stage.stop();
	}

	private LocationManager locations() {
		return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	}

	/** The app knows where it is, as after MainActivity's start (it asks for location updates). */
	private void located() throws Exception {
		// Gives the app a known location: it asks for updates, takes one fix, and waits until the
		// app has stored it. Later steps such as the add-venue map read app.getLastKnownLocation
		// after the updates are removed.
		app.requestLocationUpdates(true);
		stage.fix();
		await(true, () -> app.getLastKnownLocation() != null);
		app.removeLocationUpdates();
	}

	/** Runs the main looper (background tasks get real time) until actual gives expected; then checks it. */
	private static <T> void await(T expected, Callable<T> actual) throws Exception {
		// The result of until is ignored on purpose: if time runs out, the assertEquals below
		// fails and shows the last value. Until gives up only once both 100000 ms of device time
		// and 20 s of real time have passed, and it returns as soon as the value matches.
		Stage.until(() -> expected.equals(actual.call()), 100000);
		assertEquals(expected, actual.call());
	}

	private static void toast(String text) throws Exception {
		// Matches the latest toast only. A test that expects the same text twice must call
		// ShadowToast.reset in between, or the earlier toast would satisfy the wait at once.
		await(text, ShadowToast::getTextOfLatestToast);
	}

	/** Another account, through the API; befriended with me when friend is true. */
	private Maopao account(String name, boolean friend) throws Exception {
		// The account is registered through the API, and its own id is read back with user(null,
		// …). For a friend, the request goes to meId first, so that me has a request to approve.
		Maopao m = stage.account(name);
		String id = m.user(null, false, false, null).getId();
		if (friend) {
			m.friendSendrequest(meId, "", null);
			me.friendApprove(id);
		}
		return m;
	}

	/** m checks in at venue vid in public; the check-in's id, as the venue's check-ins give it. */
	private static String checkin(Maopao m, String vid, String words) throws Exception {
		// The second argument differs on every call. The id is found by matching the shout among
		// the venue's check-in groups, and the first match wins. Null comes back when no row
		// carries these words.
		m.checkin(null, "s" + System.nanoTime(), vid, null, words, "2", null, null, null);
		for (Group<Checkin> group : m.venueCheckins(vid, "30", null))
			for (Checkin c : group)
				if (words.equals(c.getShout()))
					return c.getId();
		return null;
	}

	/** The venue so named, as the API gives it (北京站 is venue 2 of the stand-in's file, 全聚德 3). */
	private Venue venue(String name) throws Exception {
		return me.venues(new Maopao.Location("39.9", "116.4"), name, null, null).get(0).get(0);
	}

	private static <T extends Activity> T show(Class<T> c, Intent i) {
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/**
	 * Passes the whole Venue as a parcelable extra under the screen's own key.
	 */
	private <T extends Activity> T show(Class<T> c, String key, Venue v) {
		return show(c, new Intent(app, c).putExtra(key, v));
	}

	private static String name(Object item) {
		// Gives a row item's visible text. Section headers are Strings, which give null here, so
		// names leaves them out and tap never hits them.
		return item instanceof Venue ? ((Venue) item).getName() : item instanceof Tip ? ((Tip) item).getText()
				: item instanceof Checkin ? ((Checkin) item).getShout()
						: item instanceof User ? ((User) item).getUserName() : null;
	}

	/** The names of the list's rows (section headers left out), each followed by a comma. */
	private static String names(ListView list) {
		// Example: rows [header "好友_…", check-in "又来了", check-in "第一次来"] give "又来了,第一次来,". A list
		// with no adapter, or with no named rows, gives "".
		String s = "";
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			if (name(list.getAdapter().getItem(i)) != null)
				s += name(list.getAdapter().getItem(i)) + ",";
		return s;
	}

	private static void tap(ListView list, String name) {
		// Positions count the header rows too, so i is the adapter position that performItemClick
		// expects. On a miss, the failure lists the names that are present.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (name.equals(name(list.getAdapter().getItem(i)))) {
				list.performItemClick(null, i, 0);
				return;
			}
		fail(name + " not in " + names(list));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/** Taps the view and gives the screen it asked for. */
	private static Intent open(Activity a, int id) {
		a.findViewById(id).performClick();
		return next(a);
	}

	private static String target(Intent i) {
		// For a short class name of the form ".activity.X", this leaves just X, which the tests
		// compare with the plain activity name.
		return i.getComponent().getShortClassName().replace(".activity.", "");
	}

	@Test
	public void nearbyVenuesByDistanceOpenTheVenue() throws Exception {
		MainActivity main = show(MainActivity.class, new Intent());
		// The venues tab is the second child of the menu bar. It is tapped with a down and an up
		// touch at (0,0) rather than with performClick.
		View venuesTab = ((ViewGroup) main.findViewById(R.id.Menu_Container)).getChildAt(1);
		venuesTab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		venuesTab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		// Called after the tap, so that the current tab spec is the venues tab.
		NearbyVenuesActivity nearby = (NearbyVenuesActivity) Stage.tab(main);
		// the first fix comes after the tab has started: its task waits for it
		stage.fix();
		ListView list = nearby.getListView();
		await("北京站,全聚德(前门店),三里屯太古里,798艺术区,北京大学,南京路步行街,", () -> names(list));

		tap(list, "全聚德(前门店)");
		// The venue page is looked up on main, because Stage.tab made main the parent of the
		// nearby screen.
		VenueActivity page = (VenueActivity) Stage.follow(main);
		assertEquals("全聚德(前门店)", text(page, R.id.venueName));
		assertEquals("东城区前门大街30号", text(page, R.id.venueAddress));
		assertEquals("餐饮", text(page, R.id.venueCategory));
	}

	@Test
	public void venuePageFromAnIdAndItsLinks() throws Exception {
		// The friend's check-in at venue 2 also makes "mayorfan" its mayor, as the mayor label
		// asserted below shows.
		String seen = checkin(account("mayorfan", true), "2", "候车中");
		// as a check-in's page or a mayor message opens it: the venue id only
		VenueActivity page = show(VenueActivity.class,
				new Intent(app, VenueActivity.class).putExtra(VenueActivity.INTENT_EXTRA_VENUE_ID, "2"));
		ListView list = (ListView) page.findViewById(R.id.venueList);
		// The page loads the venue from the id, so its list is waited for before any view is read.
		await("候车中,", () -> names(list));
		assertEquals("北京站", text(page, R.id.venueName));
		assertEquals("地主：mayorfan", text(page, R.id.venueMayor));
		assertEquals(View.GONE, page.findViewById(R.id.venueSpecial).getVisibility());

		// The check-in button passes the id and name as string extras. The four links below pass
		// the whole Venue parcel instead.
		Intent here = open(page, R.id.venueCheckinBtn);
		assertEquals("CheckinActivity", target(here));
		assertEquals("2", here.getStringExtra("venueId"));
		assertEquals("北京站", here.getStringExtra("venueName"));
		int[] links = { R.id.venueMapBtn, R.id.venueCheckinsBtn, R.id.venueTipsBtn, R.id.venueReportBtn };
		String[] keys = { VenueWebMapActivity.INTENT_EXTRA_VENUE, VenueCheckinsActivity.INTENT_EXTRA_VENUE,
				VenueTipsActivity.INTENT_EXTRA_VENUE, ReportVenueErrorActivity.INTENT_EXTRA_VENUE };
		for (int i = 0; i < links.length; i++) {
			Intent link = open(page, links[i]);
			// The extra's key, with everything up to "internal." and from ".INTENT" on removed,
			// must name the screen opened.
			assertEquals(keys[i].replaceAll(".*internal\\.|\\.INTENT.*", ""), target(link));
			assertEquals("2", ((Venue) link.getParcelableExtra(keys[i])).getId());
		}
		assertEquals("mayorfan", ((User) open(page, R.id.venueMayor).getParcelableExtra(UserDetailsActivity.EXTRA_USER_PARCEL)).getUserName());
		tap(list, "候车中");
		// The row opens the same check-in id that the checkin helper found through the API.
		assertEquals(seen, next(page).getStringExtra("checkinId"));
	}

	@Test
	public void mapPageDialsShowsTipsAndReports() throws Exception {
		Venue v = venue("北京站");
		// Gives venue 2 a phone number, passing the venue's own coordinates back unchanged.
		me.venueEdit("2", null, null, null, null, null, null, "010-51019999",
				new Maopao.Location(v.getGeolat(), v.getGeolong()), null);
		// The venue is fetched again so that the parcel carries the new phone number.
		VenueWebMapActivity map = show(VenueWebMapActivity.class, VenueWebMapActivity.INTENT_EXTRA_VENUE, venue("北京站"));
		String html = shadowOf((WebView) map.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
		// The map page embeds the coordinates as quoted strings that are passed to parseFloat.
		assertTrue(html, html.contains("parseFloat(\"39.903\")") && html.contains("parseFloat(\"116.427\")"));
		Intent dial = open(map, R.id.venuePhone);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:010-51019999", dial.getDataString());
		assertEquals("2", ((Venue) open(map, R.id.venueTip).getParcelableExtra(VenueTipsActivity.INTENT_EXTRA_VENUE)).getId());

		// 更多: report an error, report closed, report duplicate
		map.findViewById(R.id.titleRightBtn).performClick();
		// Item 0 of the 更多 menu only opens the error form. Items 1 and 2 each need the dialog's
		// positive button and then end in the thanks toast.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("ReportVenueErrorActivity", target(next(map)));
		for (int item = 1; item <= 2; item++) {
			ShadowToast.reset();
			map.findViewById(R.id.titleRightBtn).performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			toast("感谢您提交错误，我们将及时审核!");
		}
	}

	@Test
	public void correctVenueDetails() throws Exception {
		located();
		ReportVenueErrorActivity form = show(ReportVenueErrorActivity.class, ReportVenueErrorActivity.INTENT_EXTRA_VENUE,
				venue("北京站"));
		// The category row is disabled until the form has loaded its categories.
		await(true, () -> form.findViewById(R.id.ReportCategoryLayout).isEnabled());
		assertEquals("交通", text(form, R.id.ReportVenueCategoryTextView));
		form.findViewById(R.id.ReportCategoryLayout).performClick();
		ListView categories = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.categoryPickerListView);
		assertEquals(5, categories.getAdapter().getCount());
		// Row 3 of the 5 categories is 休闲娱乐.
		categories.performItemClick(null, 3, 3);
		Stage.run(100);
		assertEquals("休闲娱乐", text(form, R.id.ReportVenueCategoryTextView));

		EditText name = (EditText) form.findViewById(R.id.ReportActivityNameEditText);
		// A name of spaces only is refused at once with a toast, without waiting on the looper.
		name.setText("  ");
		form.findViewById(R.id.ReportActivityButton).performClick();
		assertEquals("地点名称不能为空", ShadowToast.getTextOfLatestToast());
		name.setText("北京火车站");
		form.findViewById(R.id.ReportActivityButton).performClick();
		toast("提交成功");
		// The correction keeps the id and stores the new name and category, so searching by the
		// new name finds venue 2.
		Venue after = venue("北京火车站");
		assertEquals("2", after.getId());
		assertEquals("休闲娱乐", after.getCategory().getNodeName());
	}

	@Test
	public void venueCheckinsFriendsFirst() throws Exception {
		String again = checkin(account("regular", true), "2", "又来了");
		checkin(account("stranger", false), "2", "第一次来");
		VenueCheckinsActivity page = show(VenueCheckinsActivity.class, VenueCheckinsActivity.INTENT_EXTRA_VENUE,
				venue("北京站"));
		ListView list = page.getListView();
		await("又来了,第一次来,", () -> names(list));
		// Row 0 is the friends' section header, so the friend's check-in comes before the
		// stranger's.
		assertTrue(((String) list.getAdapter().getItem(0)).startsWith("好友_"));
		tap(list, "又来了");
		assertEquals(again, next(page).getStringExtra("checkinId"));
		tap(list, "第一次来");
		// A stranger's row opens no screen and shows a toast instead.
		assertEquals("你们还不是好友，成为好友才能查看历史！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void addVenueThenItIsNearbyAndFound() throws Exception {
		located();
		// the search the nearby list opens found nothing: its footer adds the venue
		Intent query = new Intent(app, NormalSearchActivity.class).putExtra("venueName", "雕刻时光");
		NormalSearchActivity search = show(NormalSearchActivity.class, query);
		// The footer that adds a venue appears only after the search for 雕刻时光 comes back empty.
		await(true, () -> search.findViewById(R.id.addVenueLay).isShown());
		assertEquals("", names((ListView) search.findViewById(R.id.list)));
		AddVenueActivity form = show(AddVenueActivity.class, open(search, R.id.addVenueLay));
		assertEquals("雕刻时光", text(form, R.id.nameEditText));
		await(true, () -> form.findViewById(R.id.addVenueCategoryLayout).isEnabled());
		form.findViewById(R.id.addVenueCategoryLayout).performClick();
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.categoryPickerListView)).performItemClick(null, 0, 0);
		Stage.run(100);
		assertEquals("餐饮", text(form, R.id.addVenueCategoryTextView));

		// the address form: Robolectric's Geocoder finds no address, so the user types it
		Intent toAddress = open(form, R.id.addVenueAddressLayout);
		AddVenueAddressActivity address = show(AddVenueAddressActivity.class, toAddress);
		Stage.run(500);
		((EditText) address.findViewById(R.id.addressEditText)).setText("东城区毛家湾胡同1号");
		address.findViewById(R.id.addAddressButton).performClick();
		// The address screen's result is handed to the form by hand, as the system would on
		// return.
		shadowOf(form).receiveResult(toAddress, Activity.RESULT_OK, shadowOf(address).getResultIntent());
		assertEquals("东城区毛家湾胡同1号", text(form, R.id.addVenueAddressTextView));

		// the map marks where the user is
		AddVenuesMapActivity map = show(AddVenuesMapActivity.class, open(form, R.id.addVenueMapLayout));
		// Overlay 1 holds the user's mark: a single item within 0.01° of the fix, its E6 latitude
		// divided by 1e6 to get degrees.
		ItemizedOverlay<?> mark = (ItemizedOverlay<?>) ((MapView) map.findViewById(R.id.mapView_addvenue)).getOverlays().get(1);
		assertEquals(1, mark.size());
		assertEquals(app.getLastKnownLocation().getLatitude(), mark.getCenter().getLatitudeE6() / 1e6, 0.01);

		form.findViewById(R.id.addVenueButton).performClick();
		toast("地点添加成功");
		// the new venue's page: its name and address, and its map
		Intent toPage = next(form);
		assertEquals("VenueActivity", target(toPage));
		VenueActivity page = show(VenueActivity.class, toPage);
		assertEquals("雕刻时光", text(page, R.id.venueName));
		assertEquals("东城区毛家湾胡同1号", text(page, R.id.venueAddress));
		VenueWebMapActivity venueMap = show(VenueWebMapActivity.class, open(page, R.id.venueMapBtn));
		String html = shadowOf((WebView) venueMap.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("parseFloat(\"" + app.getLastKnownLocation().getLatitude() + "\")"));

		ListView nearby = show(NearbyVenuesActivity.class, new Intent()).getListView();
		// The new venue lies at the fix and so is listed first, ahead of 北京站.
		await(true, () -> names(nearby).startsWith("雕刻时光,北京站,"));
		ListView found = (ListView) show(NormalSearchActivity.class, query).findViewById(R.id.list);
		await("雕刻时光,", () -> names(found));
	}

	/** A friend's tip at 北京站 and a stranger's at 三里屯, left through the stand-in's setter. */
	private void tips() throws Exception {
		stage.server.addTip(account("tipster", true).user(null, false, false, null).getId(), "2", "二楼有热水");
		stage.server.addTip(account("tourist", false).user(null, false, false, null).getId(), "1", "周末人多");
	}

	@Test
	public void nearbyTipsFromTheNearbyListAndATip() throws Exception {
		tips();
		located();
		NearbyVenuesActivity nearby = show(NearbyVenuesActivity.class, new Intent());
		TipsActivity tips = show(TipsActivity.class, open(nearby, R.id.nearbyTipsLay));
		ListView list = tips.getListView();
		await("二楼有热水,周末人多,", () -> names(list));
		// The friend's tip comes first, under the header of friends' tips.
		assertTrue(((String) list.getAdapter().getItem(0)).startsWith("好友的贴士_"));

		tap(list, "二楼有热水");
		TipActivity one = (TipActivity) Stage.follow(tips);
		assertEquals("二楼有热水", text(one, R.id.tipActivityText));
		assertEquals("tipster", text(one, R.id.tipActivityUser));
		assertEquals("北京站", text(one, R.id.tipActivityVenue));
		assertEquals("2", open(one, R.id.tipActivityVenue).getStringExtra(VenueActivity.INTENT_EXTRA_VENUE_ID));
		one.findViewById(R.id.titleLeftBtn).performClick();
		// The back button returns the tip as an OK result, under EXTRA_TIP_RETURNED rather than
		// under EXTRA_TIP_PARCEL, which carries it in.
		assertEquals(Activity.RESULT_OK, shadowOf(one).getResultCode());
		assertEquals("二楼有热水", ((Tip) shadowOf(one).getResultIntent().getParcelableExtra(TipActivity.EXTRA_TIP_RETURNED)).getText());
	}

	@Test
	public void venueTipsKeepThisVenuesTips() throws Exception {
		tips();
		// Only the 北京站 tip may appear here: the stranger's tip belongs to venue 1.
		VenueTipsActivity page = show(VenueTipsActivity.class, VenueTipsActivity.INTENT_EXTRA_VENUE, venue("北京站"));
		await("二楼有热水,", () -> names(page.getListView()));
		tap(page.getListView(), "二楼有热水");
		assertEquals("二楼有热水", ((Tip) next(page).getParcelableExtra(TipActivity.EXTRA_TIP_PARCEL)).getText());
	}

	@Test
	public void specialOpensItsVenue() throws Exception {
		// a venue's own special, as the API gives it, shows on its page and opens
		stage.server.addSpecial("2", "冒泡送站台票");
		VenueActivity station = show(VenueActivity.class, VenueActivity.INTENT_EXTRA_VENUE, venue("北京站"));
		assertEquals("优惠：冒泡送站台票", text(station, R.id.venueSpecial));
		assertEquals("SpecialMessageActivity", target(open(station, R.id.venueSpecial)));

		checkin(me, "3", "吃烤鸭");
		// no API answer carries a special naming another venue: the venue is given one as a merchant would
		Special special = new Special();
		special.setMessage("冒泡送烤鸭饼");
		special.setIsMatch("1");
		special.setVenue(venue("全聚德(前门店)"));
		Group<Special> specials = new Group<Special>();
		specials.add(special);
		Venue here = venue("北京站");
		here.setSpecials(specials);
		VenueActivity page = show(VenueActivity.class, VenueActivity.INTENT_EXTRA_VENUE, here);
		assertEquals("优惠：冒泡送烤鸭饼", text(page, R.id.venueSpecial));

		SpecialMessageActivity sp = show(SpecialMessageActivity.class, open(page, R.id.venueSpecial));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("欢迎前往目的地", ((TextView) dialog.findViewById(R.id.textViewSpecialTitle)).getText().toString());
		dialog.findViewById(R.id.buttonSpecialMessage).performClick();
		// The dialog's button opens the venue that the special names, not the venue whose page
		// showed it.
		VenueActivity there = (VenueActivity) Stage.follow(sp);
		await("全聚德(前门店)", () -> text(there, R.id.venueName));
		// 全聚德 has no special of its own, so the field stays hidden.
		assertEquals(View.GONE, there.findViewById(R.id.venueSpecial).getVisibility());
	}

	@Test
	public void weeklyPointsFriendsAndAll() throws Exception {
		// Check-in counts: pointfriend 2, venueme 1 and pointstranger 3. The expected orders below
		// follow these counts.
		Maopao friend = account("pointfriend", true);
		checkin(friend, "2", "a");
		checkin(friend, "3", "b");
		checkin(me, "2", "c");
		Maopao other = account("pointstranger", false);
		for (String vid : new String[] { "1", "2", "3" })
			checkin(other, vid, "d");
		// the "me" tab's points button
		UserDetailsActivity mine = show(UserDetailsActivity.class, new Intent(app, UserDetailsActivity.class)
				.putExtra(UserDetailsActivity.EXTRA_USER_NONE, meId).putExtra(UserDetailsActivity.EXTRA_ISMAIN, true));
		Stage.run(1000);
		StatsActivity stats = show(StatsActivity.class, open(mine, R.id.userPointsBtn));
		await("pointfriend,venueme,", () -> names((ListView) stats.findViewById(R.id.list_stats)));
		((RadioGroup) stats.findViewById(R.id.stat_radio)).getChildAt(1).performClick();
		ListView all = (ListView) stats.findViewById(R.id.list_stats_all);
		await("pointstranger,pointfriend,venueme,", () -> names(all));
		// Row 0 is the top user, whose details open with the User parcel.
		all.performItemClick(null, 0, 0);
		assertEquals("pointstranger", ((User) next(stats).getParcelableExtra(UserDetailsActivity.EXTRA_USER_PARCEL)).getUserName());
	}
}
