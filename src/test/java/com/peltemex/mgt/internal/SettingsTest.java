/*
 * Checks the settings screen and the screens behind its rows: profile and avatar editing,
 * passwords, binding to outside services, the push schedule, update checks and the exit dialogs.
 * setUp signs in "me" through Stage; settings() reaches the list the way a user does and keeps the
 * main screen in the field main, which editProfileAndAvatar reads after saving. click finds a
 * preference row by key, binds it and clicks it; dialog waits for a non-progress alert, ok presses
 * its positive button and drains the main looper, and back passes a called screen's result to its
 * caller. Exits through System.exit are either intercepted or never reached.
 */
package com.peltemex.mgt.internal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.peltemex.mgt.Maopao;
import com.peltemex.mgt.internal.activity.MainActivity;
import com.peltemex.mgt.internal.activity.MaopaoApplication;
import com.peltemex.mgt.internal.activity.ModifyUserActivity;
import com.peltemex.mgt.internal.activity.NearbyVenuesActivity;
import com.peltemex.mgt.internal.activity.PingsSettingsActivity;
import com.peltemex.mgt.internal.activity.PreferenceActivity;
import com.peltemex.mgt.internal.activity.RegisterActivity;
import com.peltemex.mgt.internal.activity.TellKaixinActivity;
import com.peltemex.mgt.internal.activity.TellOthersActivity;
import com.peltemex.mgt.internal.activity.UpdateActivity;
import com.peltemex.mgt.internal.app.ConnectionReceiver;
import com.peltemex.mgt.internal.app.PingsService;
import com.peltemex.mgt.internal.types.SyncApp;
import com.peltemex.mgt.internal.types.User;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Profile, settings and updates: the settings screen, profile and avatar, passwords, binding, push schedule, update, quit. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private Stage stage;
	private MaopaoApplication app;
	private String meId;
	/**
	 * Set by settings() and some tests; editProfileAndAvatar reads the menu from it after saving.
	 */
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		stage = new Stage();
		app = stage.app;
		meId = stage.signIn("me");
	}

	@After
	public void tearDown() {
		stage.stop();
	}

	/** The settings screen as the user reaches it: main tabs, the "me" tab, its title's settings button. */
	private PreferenceActivity settings() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Tab 3 is the "me" tab; its title button opens the settings container, whose current tab
		// holds the list.
		main.getTabHost().setCurrentTab(3);
		Activity me = Stage.tab(main);
		me.findViewById(R.id.titleRightBtn).performClick();
		PreferenceActivity p = (PreferenceActivity) Stage.tab((TabActivity) Stage.follow(me));
		// Half a second lets the list bind its rows before a test clicks them.
		Stage.run(500);
		return p;
	}

	/** The row of key, bound as the list shows it, tapped. */
	static View click(PreferenceActivity p, String key) {
		ListView list = p.getListView();
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++)
			if (key.equals(((Preference) a.getItem(i)).getKey())) {
				// The row is bound fresh from the adapter and passed to the click; returning it
				// lets callers read the text it was bound with.
				View row = a.getView(i, null, list);
				list.performItemClick(row, i, a.getItemId(i));
				return row;
			}
		throw new AssertionError("no row " + key);
	}

	/** Runs the looper until a dialog other than a progress one shows, and returns it. */
	private static AlertDialog dialog() throws Exception {
		Callable<Boolean> shown = () -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// ProgressDialog is an AlertDialog, so it is excluded to skip busy indicators shown
			// while a request runs.
			return d != null && !(d instanceof ProgressDialog) && d.isShowing();
		};
		if (!Stage.until(shown, 40000))
			throw new AssertionError("no dialog");
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void ok(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the tasks the click posted, so its effects are visible when ok returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the looper until the toast shows (Stage.until, 40 s of device time), then checks it. */
	private static void toast(String text) throws Exception {
		Stage.until(() -> text.equals(ShadowToast.getTextOfLatestToast()), 40000);
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Hands what a screen started for a result returns back to its caller. */
	private static void back(Activity caller, Activity callee, Intent request) {
		// The callee's result code and data reach the caller as if the callee had finished.
		shadowOf(caller).receiveResult(request, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
	}

	@Test
	public void settingsRowsOpenTheirScreens() throws Exception {
		PreferenceActivity p = settings();
		// Each pair is a key and the expected screen: the activity's short name, or the action for
		// intents with no component.
		String[][] rows = { { "friend_add", "AddFriendsActivity" }, { "modify_user", "ModifyUserActivity" },
				{ "friend_requests", "FriendRequestsActivity" }, { "tell_others", "TellOthersActivity" },
				{ "pings_on", "PingsSettingsActivity" }, { "pings_message", "SynchroMessageTabActivity" },
				{ "feedback_email", Intent.ACTION_SENDTO }, { "feedback_phone", Intent.ACTION_DIAL } };
		for (String[] row : rows) {
			click(p, row[0]);
			Intent next = shadowOf(p).getNextStartedActivity();
			// The short class name is relative to the package, for example
			// ".activity.AddFriendsActivity", so cutting ".activity." leaves "AddFriendsActivity".
			assertEquals(row[0], row[1], next.getComponent() == null ? next.getAction()
					: next.getComponent().getShortClassName().substring(".activity.".length()));
		}
		click(p, "tell_others");
		// The tell-others screen gets the user's id under "useId".
		assertEquals(meId, shadowOf(p).getNextStartedActivity().getStringExtra("useId"));
		click(p, "gosina_user");
		// The bind page URL holds the test server's port and the user id.
		assertEquals("http://127.0.0.1:" + stage.server.port() + "/bind/tsina?uid=" + meId,
				shadowOf(p).getNextStartedActivity().getDataString());
		click(p, "profile_settings");
		Dialog profile = ShadowDialog.getLatestDialog();
		// The profile dialog shows the signed-in user's id.
		assertEquals(meId, text(profile.getWindow().getDecorView(), R.id.settings_user_info_label_user_id));
		// The version row's text is its label followed by the app's version number.
		assertEquals(p.getString(R.string.preference_activity_maopao_version) + app.getVersion_num(),
				text(click(p, "maopao_version"), R.id.preferencetext));

		// the toggles: the picture one starts on and flips; auto approve asks, then reaches the stand-in
		assertTrue(app.getPrefs().getBoolean("show_small_img", false));
		// A click flips the stored boolean from true to false.
		click(p, "show_small_img");
		assertFalse(app.getPrefs().getBoolean("show_small_img", true));
		click(p, "auto_approve");
		// Confirming sends the setting; the toast reports success and the preference is stored.
		ok(dialog());
		toast("设置成功！");
		assertTrue(app.getPrefs().getBoolean("auto_approve", false));
		Maopao bob = MaopaoApplication.createMaopao(app);
		bob.newRegister("bob", "dev-bob");
		bob.setCredentials("bob", "^dev-bob");
		// With auto approve on, a request from a new account comes back already as "friend".
		assertEquals("friend", bob.friendSendrequest(meId, "", null).getFriendstatus());

		click(p, "logout");
		ok(dialog());
		// Logout from the settings lands on the register chooser with no session left.
		assertEquals(RegisterActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
		assertFalse(app.isReady());
	}

	/** The first tab chosen in the settings (冒泡) puts the nearby venues in tab 0 at the next main screen. */
	@Test
	public void startupTabChosenInTheSettings() throws Exception {
		PreferenceActivity p = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
		click(p, "startup_tab");
		Stage.run(100); // the list's dialog is laid out: its choice closes it through its window
		// Item 1 of the choice dialog stores "nearby".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Stage.run(100);
		assertEquals("nearby", app.getPrefs().getString("startup_tab", null));
		// A new main screen now opens on the nearby venues tab.
		assertEquals(NearbyVenuesActivity.class, Stage.tab(Robolectric.buildActivity(MainActivity.class).setup().get()).getClass());
	}

	@Test
	public void editProfileAndAvatar() throws Exception {
		PreferenceActivity p = settings();
		click(p, "modify_user");
		Activity m = Stage.follow(p);
		type(m, R.id.modify_user_activity_username, "小明\ue057"); // with an emoji, a private-use character
		type(m, R.id.modify_user_activity_phone, "13800000000");
		type(m, R.id.modify_user_activity_email, "ming@example.com");
		m.findViewById(R.id.sign).performClick();
		// Peeked, not taken, so the request stays queued for Stage.follow while the test keeps it
		// for back.
		Intent request = shadowOf(m).peekNextStartedActivityForResult().intent;
		Activity sign = Stage.follow(m);
		type(sign, R.id.edittext, "天天冒泡");
		sign.findViewById(R.id.titleRightBtn).performClick();
		// Hands the signature screen's result back to the edit screen.
		back(m, sign, request);
		// a new avatar from the gallery, then the crop
		File pic = new File(app.getCacheDir(), "pick.png");
		FileOutputStream out = new FileOutputStream(pic);
		// A 300×300 PNG written to the cache folder serves as the image the gallery returns.
		Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		m.findViewById(R.id.modify_user_activity_photo).performClick();
		// Item 1 of the photo dialog picks from the gallery with ACTION_GET_CONTENT.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		request = shadowOf(m).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
		// The pick returns the file's URI; the edit screen then starts the crop screen for a
		// result.
		shadowOf(m).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));
		request = shadowOf(m).peekNextStartedActivityForResult().intent;
		Activity crop = Stage.follow(m);
		crop.findViewById(R.id.crop_done).performClick();
		back(m, crop, request);

		// Saving sends the fields, the signature and the cropped photo together.
		m.findViewById(R.id.titleRightBtn).performClick();
		toast("修改资料成功");
		User user = app.getMaopao().user(null, false, false, null);
		assertEquals("小明\ue057", user.getUserName());
		assertEquals("13800000000", user.getPhone());
		assertEquals("ming@example.com", user.getEmail());
		assertEquals("天天冒泡", user.getSignature());
		// The photo now has a URL under /files/ on the server, and the app keeps the same URL.
		assertTrue(user.getPhoto(), user.getPhoto().contains("/files/"));
		assertEquals(user.getPhoto(), app.getUserPhotoUrl());
		ViewGroup meButton = (ViewGroup) ((ViewGroup) main.findViewById(R.id.Menu_Container)).getChildAt(4);
		assertEquals("小明", ((TextView) meButton.getChildAt(1)).getText().toString()); // the emoji filtered out
	}

	@Test
	public void addThenChangePassword() throws Exception {
		Activity m = Robolectric.buildActivity(ModifyUserActivity.class).setup().get();
		// With no password set, the button opens the screen that sets one.
		m.findViewById(R.id.modify_user_activity_changePassword).performClick();
		Activity add = Stage.follow(m);
		type(add, R.id.password, "abcd");
		type(add, R.id.password_perform, "abcd");
		add.findViewById(R.id.titleRightBtn).performClick();
		toast("设置密码成功");

		// With a password set, the same button opens the change screen.
		m.findViewById(R.id.modify_user_activity_changePassword).performClick();
		Activity change = Stage.follow(m);
		type(change, R.id.old_passwd_text, "zzzz");
		type(change, R.id.new_password_text, "efgh");
		type(change, R.id.password_confirm_text, "efgh");
		change.findViewById(R.id.titleRightBtn).performClick();
		// A wrong old password is refused with a toast right away.
		assertEquals("旧密码不正确！", ShadowToast.getTextOfLatestToast());
		type(change, R.id.old_passwd_text, "abcd");
		change.findViewById(R.id.titleRightBtn).performClick();
		toast("修改密码成功");
		// A new client signing in with the new password gets the same user.
		Maopao again = MaopaoApplication.createMaopao(app);
		again.setCredentials("me", "efgh");
		assertEquals(meId, again.user(null, false, false, null).getId()); // the new one logs in
	}

	private String bound(String site) throws Exception {
		// Scans syncApp's services for the named one and returns its binding flag, "1" bound and
		// "0" not; null if the service is absent.
		for (SyncApp a : app.getMaopao().syncApp(meId).getMap().values())
			if (a.getAppName().equals(site))
				return a.getIsBangding();
		return null;
	}

	/** The drawable the list shows on the right of a service: wpz unbound, ytb bound. */
	private static int mark(Button b) {
		// Compound drawables come as left, top, right, bottom, so index 2 is the right one; its
		// resource id tells which mark is shown.
		return shadowOf(b.getCompoundDrawables()[2]).getCreatedFromResId();
	}

	@Test
	public void bindAndUnbindForSync() throws Exception {
		ActivityController<TellOthersActivity> others = Robolectric.buildActivity(TellOthersActivity.class,
				new Intent().putExtra("useId", meId)).setup();
		Button sina = (Button) others.get().findViewById(R.id.btn_tell_sina);
		sina.performClick();
		Activity oauth = Stage.follow(others.get());
		// The shadow WebView records the URL it was asked to load, without fetching it.
		String page = shadowOf((WebView) oauth.findViewById(R.id.webView)).getLastLoadedUrl();
		assertEquals("http://127.0.0.1:" + stage.server.port() + "/bind/tsina?uid=" + meId, page);
		// the web view's part: the stand-in's sign-in page binds on opening
		HttpURLConnection c = (HttpURLConnection) new URL(page).openConnection();
		// A 200 means the page was served, and the binding is then checked through syncApp.
		assertEquals(200, c.getResponseCode());
		c.disconnect();
		assertEquals("1", bound("tsina"));

		// back on the list, syncApp shows the binding; a bound service is cancelled
		others.pause().resume();
		Stage.until(() -> mark(sina) == R.drawable.ytb, 40000);
		assertEquals(R.drawable.ytb, mark(sina));
		// Clicking a bound service asks to cancel the binding.
		sina.performClick();
		ok(dialog());
		toast("取消成功！");
		assertEquals(R.drawable.wpz, mark(sina));
		assertEquals("0", bound("tsina"));

		// This screen takes the user id under the extra "userId".
		Activity kaixin = Robolectric.buildActivity(TellKaixinActivity.class, new Intent().putExtra("userId", meId)).setup().get();
		type(kaixin, R.id.kaixinCount, "ming");
		type(kaixin, R.id.kaixinPassword, "secret");
		// Syncing with an account name and password binds the kaixin001 service.
		kaixin.findViewById(R.id.to_kaixin).performClick();
		toast("同步成功！");
		assertEquals("1", bound("kaixin001"));
	}

	@Test
	public void pushScheduleAsThePushServiceReadsIt() throws Exception {
		Activity pings = Robolectric.buildActivity(PingsSettingsActivity.class).setup().get();
		ListView list = (ListView) pings.findViewById(R.id.pingsSettingsListView);
		Intent connectivity = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		list.performItemClick(null, 1, 1); // 关闭推送
		assertEquals("设置成功！", ShadowToast.getTextOfLatestToast());
		// The connectivity receiver, run directly, starts PingsService only while push is on.
		new ConnectionReceiver().onReceive(app, connectivity);
		assertNull(shadowOf(app).getNextStartedService());
		list.performItemClick(null, 0, 0); // 总是推送
		new ConnectionReceiver().onReceive(app, connectivity);
		assertEquals(PingsService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void updateCheckedAtStartDownloadsAndInstalls() throws Exception {
		// an SD card, with the maopao folder the app's image cache makes at start
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new File(Environment.getExternalStorageDirectory(), "maopao").mkdirs();
		// With auto_download on, the update check runs as the main screen starts.
		app.getPrefs().edit().putBoolean("auto_download", true).commit();
		stage.server.setLatestVersion("2.1", "修正;新功能", false);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog offer = dialog();
		// Release notes joined by ";" are shown one per line.
		assertEquals("修正\n新功能", shadowOf(offer).getMessage().toString());
		ok(offer);
		// Confirming opens the update screen, which downloads the file and then finishes.
		Activity update = Stage.follow(main);
		Stage.until(() -> update.isFinishing(), 40000);
		File apk = new File(Environment.getExternalStorageDirectory(), "maopao/download/Maopao_New_Houli.apk");
		// The downloaded file holds the body the test server serves for 2.1.
		assertEquals("maopao 2.1", new String(java.nio.file.Files.readAllBytes(apk.toPath()), "UTF-8"));
		Intent install = shadowOf(update).getNextStartedActivity();
		// The install intent points at the file with the package archive MIME type.
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void manualUpdateCheck() throws Exception {
		PreferenceActivity p = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
		// The same version as installed: the manual check only toasts that there is no update.
		stage.server.setLatestVersion(app.getVersion_num(), "", false);
		click(p, "manual_download");
		toast(p.getString(R.string.manual_update_result));
		// Compared part by part, 10 > 2, while plain string order would put "10.0" before "2.0".
		stage.server.setLatestVersion("10.0", "新版本", false); // newer than 2.0 part by part
		click(p, "manual_download");
		ok(dialog());
		Intent update = shadowOf(p).getNextStartedActivity();
		// The update screen gets the download URL for version 10.0.
		assertEquals("http://127.0.0.1:" + stage.server.port() + "/download/maopao-10.0.apk",
				update.getStringExtra(UpdateActivity.EXTRA_UPDATE_URL));

		// in the market too: the market is offered; choosing it opens its search, then the app exits
		stage.server.setLatestVersion("9.1", "新版本", true);
		click(p, "manual_download");
		AlertDialog offer = dialog();
		// With the market flag on, the positive button is labelled for the market.
		assertEquals(p.getString(R.string.update_market), offer.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		SecurityManager none = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() { // the exit is stopped, as the test's process must go on
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}

			// Every other permission check passes, so only the exit is stopped.
			public void checkPermission(java.security.Permission perm) {
			}
		});
		try {
			ok(offer);
			// Reaching this line means no exit was attempted.
			fail("no exit");
		} catch (SecurityException exit) {
		} finally {
			// The previous security manager is restored however the block ends.
			System.setSecurityManager(none);
		}
		// The market search for the app's package was started before the exit.
		assertEquals("market://search?q=pname:com.peltemex.mgt.internal", shadowOf(p).getNextStartedActivity().getDataString());
	}

	/** Both answers end in System.exit, so no button is pressed: the dialogs BACK offers are checked. */
	@Test
	public void backOffersTheShortcutFirstThenConfirmsTheExit() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first BACK is handled and offers the shortcut, because isShortcut is not yet set.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.shortcut_title), shadowOf(offer).getMessage().toString());
		// Dismissed without an answer, since both answers exit.
		offer.dismiss();
		// either answer stores that the offer was made, before the exit
		app.getPrefs().edit().putBoolean("isShortcut", true).commit();
		// With the offer recorded, BACK asks to confirm the exit instead.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals("确定要退出冒泡吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
