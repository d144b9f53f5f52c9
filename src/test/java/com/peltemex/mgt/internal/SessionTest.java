/*
 * Exercises how a user gets into and out of the app under Robolectric: the splash screen's
 * device-id sign-in, the chooser and its three routes, account and password sign-in, sign-up with
 * a nickname, logout, a credentials failure, the main tabs and the avatar cache. setUp gives the
 * telephony shadow the device id "dev-me" before app.setDeviceId reads it, so registration and
 * device-id sign-in use the same id. started polls the application's queue of started screens
 * while moving the looper forward, and waitShows, waitToast and broadcast check the views' text,
 * the latest toast and the LOGGED_IN and LOGGED_OUT broadcasts.
 */
package com.peltemex.mgt.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.preference.PreferenceActivity;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.peltemex.mgt.Maopao;
import com.peltemex.mgt.internal.activity.FindFriendsActivity;
import com.peltemex.mgt.internal.activity.LoginActivity;
import com.peltemex.mgt.internal.activity.LoginWithSinaActivity;
import com.peltemex.mgt.internal.activity.MainActivity;
import com.peltemex.mgt.internal.activity.MaopaoApplication;
import com.peltemex.mgt.internal.activity.PreferenceActivityContainer;
import com.peltemex.mgt.internal.activity.Register;
import com.peltemex.mgt.internal.activity.RegisterActivity;
import com.peltemex.mgt.internal.activity.StartActivity;
import com.peltemex.mgt.internal.preferences.Preferences;
import com.peltemex.mgt.util.ImgManager;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Start-up, splash, sign-in, sign-up, logout, the main tabs and the image cache. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SessionTest {
	/**
	 * Actions the app broadcasts when a session begins and ends; broadcast looks for them among
	 * everything sent since the test began.
	 */
	private static final String LOGGED_IN = "com.peltemex.mgt.internal.action.LOGGED_IN";
	private static final String LOGGED_OUT = "com.peltemex.mgt.internal.action.LOGGED_OUT";

	private Stage stage;
	private MaopaoApplication app;

	@Before
	public void setUp() {
		stage = new Stage();
		app = stage.app;
		// The shadow's device id has to be set first, because setDeviceId copies it into the app.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("dev-me");
		app.setDeviceId();
	}

	@After
	public void tearDown() {
		stage.stop();
	}

	/** This phone's account "me", signed in as StartActivity does it. */
	private String signedIn() throws Exception {
		// Registers "me" on this device's id, then signs in by device id as the splash does, and
		// returns the signed-in user's id.
		assertTrue(app.getMaopao().newRegister("me", "dev-me").status());
		assertTrue(app.loginWithDeviceId(null));
		return app.getUserId_2();
	}

	/** The next screen asked for (by any screen), waiting up to 50 s; null if none. */
	private Intent started() {
		// 200 polls of 250 ms each give 50 s of device time; the first intent found is returned
		// and consumed, and null means nothing was started in that time.
		for (int i = 0; i < 200; i++) {
			Stage.run(250);
			Intent in = shadowOf(app).getNextStartedActivity();
			if (in != null)
				return in;
		}
		return null;
	}

	private static String screen(Intent in) {
		// Null passes through so an assertion can show that no screen was started.
		return in == null ? null : in.getComponent().getClassName();
	}

	private static Activity open(Class<? extends Activity> c, Intent in) {
		return Robolectric.buildActivity(c, in).setup().get();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** The title bar's right button. */
	private static void titleRight(Activity a) {
		a.findViewById(R.id.titleRightBtn).performClick();
	}

	/** A finger on one of MainActivity's menu buttons. */
	private static void press(View v) {
		// A down then an up at (1,1), the touch pair the menu buttons act on.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	private static boolean shows(View v, String text) {
		// Depth-first search of the view tree for any text view whose text contains, not equals,
		// the given text.
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text))
			return true;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (shows(((ViewGroup) v).getChildAt(i), text))
					return true;
		return false;
	}

	private static void waitShows(Activity a, String text) throws Exception {
		// The wait's own result is ignored; the assertion after it fails with the activity's name
		// and the text that never appeared.
		Stage.until(() -> shows(a.getWindow().getDecorView(), text), 50000);
		assertTrue(a.getClass().getSimpleName() + " shows " + text, shows(a.getWindow().getDecorView(), text));
	}

	private static void waitToast(String text) throws Exception {
		Stage.until(() -> text.equals(ShadowToast.getTextOfLatestToast()), 50000);
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}

	private boolean broadcast(String action) {
		// Every broadcast since the test began is scanned, so an earlier LOGGED_IN still counts.
		for (Intent in : shadowOf(app).getBroadcastIntents())
			if (action.equals(in.getAction()))
				return true;
		return false;
	}

	@Test
	public void startUpLoadsTheStoredSession() throws Exception {
		signedIn();
		// The API domain is moved to another host before the simulated restart.
		Maopao.setMaopaoApiDomain("api.sample-one.example:80");
		app.onCreate(); // a new process, the login stored
		Stage.point(app, stage.server); // its detector's pick, then the stand-in again, before the looper runs
		// The expected id is "MP_A_" followed by the soft_pid meta-data value from the manifest.
		String pid = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData
				.get("soft_pid").toString();
		assertEquals("MP_A_" + pid, app.getSoft_Pid());
		// Start-up also makes the image cache folder on external storage.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "maopao/cache").isDirectory());
		assertTrue(broadcast(LOGGED_IN));
		// The stored login is used in the background; the user record arrives later, hence the
		// wait.
		Stage.until(() -> app.getUser_2() != null, 50000);
		assertEquals("me", app.getUser_2().getmAccount());
	}

	@Test
	public void splashLogsInByDeviceId() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// With no account on the server for this device the splash sends to the register chooser
		// and closes itself.
		Activity splash = open(StartActivity.class, launch);
		assertEquals(RegisterActivity.class.getName(), screen(started()));
		assertTrue(splash.isFinishing());

		// Once the device is registered the same launch signs in and opens the main screen.
		app.getMaopao().newRegister("me", "dev-me");
		splash = open(StartActivity.class, launch);
		assertEquals(MainActivity.class.getName(), screen(started()));
		assertTrue(app.isReady());
		assertEquals("me", app.getAccount());

		// With the default network inactive the splash only toasts and finishes; started() then
		// finds no screen in 50 s.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
		splash = open(StartActivity.class, launch);
		assertEquals("网络不可用", ShadowToast.getTextOfLatestToast());
		assertTrue(splash.isFinishing());
		assertNull(started());
	}

	@Test
	public void chooserOpensTheThreeWaysIn() {
		Activity chooser = open(RegisterActivity.class, null);
		// Each button starts its own sign-in screen, read from the chooser's own queue.
		chooser.findViewById(R.id.registeractivity_loginWithAccount).performClick();
		assertEquals(LoginActivity.class.getName(), screen(shadowOf(chooser).getNextStartedActivity()));
		chooser.findViewById(R.id.registeractivity_loginWithSinaAccount).performClick();
		assertEquals(LoginWithSinaActivity.class.getName(), screen(shadowOf(chooser).getNextStartedActivity()));
		chooser.findViewById(R.id.registeractivity_inputbox_button).performClick();
		Intent register = shadowOf(chooser).getNextStartedActivity();
		assertEquals(Register.class.getName(), screen(register));
		// a way in that succeeds closes the chooser
		shadowOf(chooser).receiveResult(register, Activity.RESULT_OK, null);
		assertTrue(chooser.isFinishing());
	}

	@Test
	public void loginWithAccountAndPassword() throws Exception {
		app.getMaopao().newRegister("me", "dev-me");
		// A second account with a real password, for the password route.
		stage.account("lisi").modifyPassWord("mima123");

		Activity login = open(LoginActivity.class, null);
		type(login, R.id.login_accountName, "me");
		titleRight(login); // no password: this phone's device id
		assertEquals(MainActivity.class.getName(), screen(started()));
		assertTrue(login.isFinishing());
		// Signing in by device id stores "^" followed by the device id, here "^dev-me", as the
		// password.
		assertEquals("^dev-me", app.getPassWord());

		login = open(LoginActivity.class, null);
		type(login, R.id.login_accountName, "lisi");
		// "mima" is only a prefix of the real password and must be rejected.
		type(login, R.id.login_password, "mima");
		titleRight(login);
		waitToast("用户名或密码错误.");
		// On failure the screen stays open and no session is made.
		assertFalse(login.isFinishing());
		assertFalse(app.isReady());

		type(login, R.id.login_password, "mima123");
		titleRight(login);
		assertEquals(MainActivity.class.getName(), screen(started()));
		// The session now belongs to lisi, and LOGGED_IN was sent.
		assertEquals("lisi", app.getAccount());
		assertTrue(broadcast(LOGGED_IN));
	}

	@Test
	public void loginWithSinaAccount() {
		Activity sina = open(LoginWithSinaActivity.class, null);
		type(sina, R.id.login_sina_activity_accountName, "weibo_li");
		type(sina, R.id.login_sina_activity_password, "wbpass");
		// The credentials entered become the session's user name.
		titleRight(sina);
		assertEquals(MainActivity.class.getName(), screen(started()));
		assertTrue(app.isReady());
		assertEquals("weibo_li", app.getUserName());
		assertTrue(broadcast(LOGGED_IN));
	}

	@Test
	public void registerThenNickname() throws Exception {
		Activity chooser = open(RegisterActivity.class, null);
		chooser.findViewById(R.id.registeractivity_inputbox_button).performClick();
		Activity register = Stage.follow(chooser);
		type(register, R.id.registeractivity_inputbox_edittext, "xiaoming "); // registered and signed in trimmed
		titleRight(register);
		Intent next = started();
		// After registering, the nickname screen comes next and the user is already signed in.
		assertEquals("com.peltemex.mgt.internal.activity.ModifyUsernameActivity", screen(next));
		assertTrue(app.isReady());
		// The screen is built from the class name in the intent, with that same intent.
		Activity nick = open(Class.forName(screen(next)).asSubclass(Activity.class), next);
		// The field starts with the trimmed account name.
		assertEquals("xiaoming", ((EditText) nick.findViewById(R.id.username)).getText().toString());

		// A single space counts as an empty name.
		type(nick, R.id.username, " ");
		titleRight(nick);
		assertEquals(app.getString(R.string.namenotnull), ShadowToast.getTextOfLatestToast());
		// 21 characters, one more than the namelength message allows.
		type(nick, R.id.username, "一二三四五六七八九十一二三四五六七八九十一");
		titleRight(nick);
		assertEquals(app.getString(R.string.namelength), ShadowToast.getTextOfLatestToast());
		// Neither refusal starts another screen.
		assertNull(shadowOf(nick).getNextStartedActivity());

		type(nick, R.id.username, "小明");
		titleRight(nick);
		next = started();
		assertEquals(FindFriendsActivity.class.getName(), screen(next));
		// The new nickname reached the server.
		assertEquals("小明", app.getMaopao().user(null, false, false, null).getUserName());
		assertFalse(open(FindFriendsActivity.class, next).isFinishing());
	}

	@Test
	public void logoutFromTheSettings() throws Exception {
		signedIn();
		// The settings list lives in the container's current tab.
		PreferenceActivityContainer container = (PreferenceActivityContainer) open(PreferenceActivityContainer.class, null);
		PreferenceActivity settings = (PreferenceActivity) Stage.tab(container);
		Stage.run(500);
		ListView list = settings.getListView();
		// The row is found by preference key in the adapter and clicked by position.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof android.preference.Preference && "logout".equals(((android.preference.Preference) item).getKey()))
				list.performItemClick(null, i, i);
		}
		Stage.run(500);
		// The positive button confirms the logout.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(RegisterActivity.class.getName(), screen(started()));
		assertFalse(app.isReady());
		// The stored account is reset to an empty string.
		assertEquals("", app.getAccount());
		assertTrue(broadcast(LOGGED_OUT));
	}

	@Test
	public void credentialsErrorLogsOut() throws Exception {
		Maopao other = stage.account("zhao");
		other.modifyPassWord("old");
		other.setCredentials("zhao", "old");
		// The app is signed in as zhao with the old password through Preferences.loginUser, given
		// the prefs editor.
		assertTrue(Preferences.loginUser(app.getMaopao(), "zhao", "old", null, app.getPrefs().edit()));
		other.modifyPassWord("new"); // changed on the other phone
		MainActivity main = (MainActivity) open(MainActivity.class, null);
		// The feed tab's first request then fails with the stale password, which ends the session
		// and opens the login screen.
		Stage.tab(main);
		waitToast("用户名或密码错误.");
		assertEquals(LoginActivity.class.getName(), screen(started()));
		assertFalse(app.isReady());
		assertTrue(broadcast(LOGGED_OUT));
	}

	@Test
	public void mainTabsShowTheirScreens() throws Exception {
		String meId = signedIn();
		Maopao hong = stage.account("xiaohong");
		String hongId = hong.user(null, false, false, null).getId();
		// A request from xiaohong approved by "me" makes them friends, so her check-in is expected
		// on the feed tab.
		hong.friendSendrequest(meId, "", null);
		app.getMaopao().friendApprove(hongId);
		// The first venue of the first result list near these coordinates.
		String vid = hong.venues(new Maopao.Location("39.903", "116.427"), null, null, null).get(0).get(0).getId();
		hong.checkin(null, "s1", vid, null, "在北京站等车", "2", null, null, null);
		hong.sendMessageByText(meId, "晚上一起吃饭");
		app.getMaopao().modifyUserInfo("李雷", null, null, null, null, null, null);
		// GPS is enabled so the nearby venues tab has a provider to use.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

		MainActivity main = (MainActivity) open(MainActivity.class, null);
		ViewGroup menu = (ViewGroup) main.findViewById(R.id.Menu_Container);
		// Tab 0, the feed, is current at start.
		waitShows(Stage.tab(main), "在北京站等车");
		press(menu.getChildAt(1));
		Activity venues = Stage.tab(main);
		assertEquals("NearbyVenuesActivity", venues.getClass().getSimpleName());
		stage.fix();
		waitShows(venues, "北京站");
		press(menu.getChildAt(3));
		TabActivity messages = (TabActivity) Stage.tab(main);
		// Inner tab 2 of the message tab is the private group.
		messages.getTabHost().setCurrentTab(2);
		waitShows(Stage.tab(messages), "晚上一起吃饭");
		press(menu.getChildAt(4));
		Activity me = Stage.tab(main);
		assertEquals("UserDetailsActivity", me.getClass().getSimpleName());
		waitShows(me, "李雷");
		// Menu child 2 starts the camera as a separate screen instead of switching tabs.
		press(menu.getChildAt(2));
		assertEquals("com.peltemex.mgt.internal.mpcamera.CameraActivity", screen(shadowOf(main).getNextStartedActivity()));
	}

	@Test
	public void avatarIsFetchedAndCached() throws Exception {
		signedIn();
		// A 12×7 red bitmap as PNG bytes; its size identifies it when it comes back.
		Bitmap b = Bitmap.createBitmap(12, 7, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xffff0000);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, png);
		assertTrue(app.getMaopao().uploadPhoto(png.toByteArray(), "me", app.getPassWord()).status());
		String url = app.getMaopao().user(null, false, false, null).getPhoto();

		MainActivity main = (MainActivity) open(MainActivity.class, null);
		press(((ViewGroup) main.findViewById(R.id.Menu_Container)).getChildAt(4));
		Activity me = Stage.tab(main);
		ImageView iv = (ImageView) me.findViewById(R.id.userPhoto).findViewById(R.id.imageView);
		// Waits until the shown drawable holds a bitmap 12 pixels wide, the downloaded one.
		Stage.until(() -> ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth() == 12, 50000);
		Bitmap shown = ((BitmapDrawable) iv.getDrawable()).getBitmap();
		assertEquals(12, shown.getWidth());
		assertEquals(7, shown.getHeight());
		// The cached file has exactly the uploaded PNG's byte count, so the image is stored as
		// downloaded, not re-encoded.
		assertEquals(png.size(), new File(ImgManager.getInstance().getFilePath(url)).length());
	}
}
