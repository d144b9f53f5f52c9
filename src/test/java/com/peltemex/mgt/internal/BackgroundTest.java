package com.peltemex.mgt.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.widget.ListView;
import android.widget.TextView;

import com.peltemex.mgt.Maopao;
import com.peltemex.mgt.internal.activity.FriendRequestsActivity;
import com.peltemex.mgt.internal.activity.MainActivity;
import com.peltemex.mgt.internal.activity.MaopaoApplication;
import com.peltemex.mgt.internal.activity.NotifyMessageListActivity;
import com.peltemex.mgt.internal.activity.PreferenceActivity;
import com.peltemex.mgt.internal.activity.SynchroMessageTabActivity;
import com.peltemex.mgt.internal.activity.UserDetailsFriendsActivity;
import com.peltemex.mgt.internal.app.ConnectionReceiver;
import com.peltemex.mgt.internal.app.MaopaoedService;
import com.peltemex.mgt.internal.app.OnBootReceiver;
import com.peltemex.mgt.internal.app.PingsOnAlarmReceiver;
import com.peltemex.mgt.internal.app.PingsService;
import com.peltemex.mgt.internal.app.ShowNotifyMessageReceiver;
import com.peltemex.mgt.internal.app.WakefulService;
import com.peltemex.mgt.internal.appwidget.FriendsAppWidgetProvider;
import com.peltemex.mgt.internal.preferences.Preferences;
import com.peltemex.mgt.util.MD5;
import com.peltemex.mgt.util.MaopaoDomainDetector;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.acra.ACRA;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.ApiServer;
import standin.CellServer;
import standin.PushServer;

/** The background jobs, started where the system starts them: boot, connectivity, alarms, widget, the Application. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
	private Stage stage;
	private MaopaoApplication app;
	private PushServer push;
	private CellServer cells;

	@Before
	public void setUp() {
		stage = new Stage();
		app = stage.app;
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
	}

	@After
	public void tearDown() {
		if (push != null)
			push.stop();
		if (cells != null)
			cells.stop();
		stage.stop();
	}

	/** The push service logs in; pushes become the stored notices, the counters, the summary notification; a lost connection the back-off alarm. */
	@Test
	public void pushServiceTurnsPushesIntoNotices() throws Exception {
		String me = stage.signIn("bgpush");
		Maopao friend = stage.account("bgpal");
		PingsService service = startPushService();
		Field lock = WakefulService.class.getDeclaredField("mLockStatic");
		lock.setAccessible(true);
		assertFalse(((PowerManager.WakeLock) lock.get(null)).isHeld());
		assertEquals(MD5.md5("^dev-bgpush"), push.password(me));

		friend.sendMessageByText(me, "晚上一起吃饭");
		waitFor(() -> app.getPrefs().getInt("notification_privatemessage_count", 0) == 1);
		assertEquals("bgpal：晚上一起吃饭", app.getPrefs().getString("notification_last_message", null));
		app.getMaopao().checkin(app, "s1", "2", null, "到了", "2", null, null, null);
		waitFor(() -> app.getPrefs().getInt("notification_badge_count", 0) == 1
				&& app.getPrefs().getInt("notification_mayor_count", 0) == 1);
		ScheduledAlarm notify = alarm(ShowNotifyMessageReceiver.class, "notify");
		new ShowNotifyMessageReceiver().onReceive(app, shadowOf(notify.operation).getSavedIntent());
		Notification n = notification(1);
		assertEquals("1条好友私信,获得1个勋章,获得1个地主", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertTrue(shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> MaopaoApplication.INTENT_ACTION_MESSAGE_REFRESH.equals(i.getAction())));
		NotifyMessageListActivity list = Robolectric
				.buildActivity(NotifyMessageListActivity.class, opens(n, NotifyMessageListActivity.class)).setup().get();
		ListView lv = list.getListView();
		assertEquals(3, lv.getAdapter().getCount());
		// newest first; the three may share a second, so only the message's presence is certain
		StringBuilder contents = new StringBuilder();
		for (int i = 0; i < 3; i++) {
			Cursor row = (Cursor) lv.getAdapter().getItem(i);
			contents.append(row.getString(row.getColumnIndexOrThrow("content"))).append('\n');
		}
		assertTrue(contents.toString(), contents.toString().contains("bgpal：晚上一起吃饭\n"));

		push.drop(me);
		waitFor(() -> alarm(PingsOnAlarmReceiver.class, null) != null);
		ScheduledAlarm retry = alarm(PingsOnAlarmReceiver.class, null);
		long in = retry.triggerAtTime - System.currentTimeMillis();
		assertTrue("first retry after 16 s, was " + in, in > 13000 && in <= 16000);
		assertEquals(10 * 60 * 1000L, retry.interval);
		service.onDestroy();
	}

	/** Friend request and accept pushes reach their handlers, whose notifications open their screens; the sync follows. */
	@Test
	public void friendPushesOpenTheirScreens() throws Exception {
		String me = stage.signIn("bgreq");
		Maopao asker = stage.account("bgasker"), taker = stage.account("bgtaker");
		PingsService service = startPushService();

		asker.friendSendrequest(me, "", null);
		waitFor(() -> notification(2) != null);
		opens(notification(2), FriendRequestsActivity.class);

		app.getMaopao().friendSendrequest(taker.user(null, false, false, null).getId(), "", null);
		taker.friendApprove(me);
		waitFor(() -> notification(3) != null);
		Intent friends = opens(notification(3), UserDetailsFriendsActivity.class);
		assertEquals(me, friends.getStringExtra("com.peltemex.mgt.internal.UserDetailsFriendsActivity.EXTRA_USER_ID"));

		ScheduledAlarm synchro = alarm(ShowNotifyMessageReceiver.class, "synchro");
		new ShowNotifyMessageReceiver().onReceive(app, shadowOf(synchro.operation).getSavedIntent());
		waitFor(() -> SynchroMessageTabActivity.class.getName().equals(
				shadowOf(notification(2).contentIntent).getSavedIntent().getComponent().getClassName()));
		assertEquals(2, app.getPrefs().getInt("notification_synchromessage_count", 0));
		service.onDestroy();
	}

	/** Armed at boot and by MainActivity, the alarm syncs and notifies; logout cancels it. */
	@Test
	public void syncAlarmSyncsAndStopsAtLogout() throws Exception {
		String me = stage.signIn("bgsync");
		stage.account("bgsender").sendMessageByText(me, "你好");

		new OnBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		ScheduledAlarm ping = alarm(PingsOnAlarmReceiver.class, null);
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, ping.type);
		new PingsOnAlarmReceiver().onReceive(app, shadowOf(ping.operation).getSavedIntent());
		waitFor(() -> notification(2) != null);
		opens(notification(2), SynchroMessageTabActivity.class);

		Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> alarm(PingsOnAlarmReceiver.class, null).type == AlarmManager.RTC_WAKEUP);

		PreferenceActivity settings = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
		settings.onPreferenceTreeClick(settings.getPreferenceScreen(), settings.findPreference("logout"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Stage.run(100);
		assertFalse(app.isReady());
		assertNull(alarm(PingsOnAlarmReceiver.class, null));
	}

	/** A widget update shows the friends' recent check-ins. */
	@Test
	public void widgetShowsFriendsCheckins() throws Exception {
		String me = stage.signIn("bgwidget");
		Maopao friend = stage.account("bgwalker");
		friend.friendSendrequest(me, "", null);
		app.getMaopao().friendApprove(friend.user(null, false, false, null).getId());
		friend.checkin(app, "s1", "2", null, "等火车", "0", null, null, null);

		AppWidgetManager widgets = AppWidgetManager.getInstance(app);
		int id = shadowOf(widgets).createWidget(FriendsAppWidgetProvider.class, R.layout.friends_appwidget);
		Intent update = shadowOf(app).getNextStartedService();
		ServiceController<MaopaoedService> service = Robolectric.buildService(MaopaoedService.class, update).create()
				.startCommand(0, 1);
		waitFor(() -> text(shadowOf(widgets).getViewFor(id).findViewById(R.id.widgetCheckins)).contains("等火车"));
		assertEquals("bgwalker: 北京站 等火车",
				text(shadowOf(widgets).getViewFor(id).findViewById(R.id.widgetCheckins)));
		service.destroy();
	}

	/** MainActivity registers the device; the cell fix from the telephony shadow, placed by the geolocation service and shifted by getStarGeo, is posted. */
	@Test
	public void mainRegistersTheDeviceAndPostsTheCellFix() throws Exception {
		cells = new CellServer(CellServer.PORT);
		cells.start();
		Maopao before = MaopaoApplication.createMaopao(app);
		before.newRegister("bgloc", "dev-old");
		before.setCredentials("bgloc", "^dev-old");
		before.modifyPassWord("pw123");
		before.setCredentials("bgloc", "pw123");
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("dev-new");
		shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_GPRS);
		shadowOf(tm).setNetworkOperator("46000");
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(6188, 20001);
		shadowOf(tm).setCellLocation(cell);
		app.setDeviceId();
		assertTrue(Preferences.loginUser(app.getMaopao(), "bgloc", "pw123", null, app.getPrefs().edit()));

		Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> "上海".equals(before.user(null, false, false, null).getCity().getName()));
		assertEquals("bgloc", before.findUserByDeviceId("dev-new").getUsername());
		Location fix = app.getLastKnownLocation();
		assertEquals(31.2356, fix.getLatitude(), 0.005);
		assertEquals(121.4750, fix.getLongitude(), 0.01);
		// two more requests a second apart: each screen that asks is answered with the converted fix
		for (int i = 0; i < 2; i++) {
			List<Object> answers = new CopyOnWriteArrayList<Object>();
			app.requestLocationUpdates((o, answer) -> answers.add(answer));
			waitFor(() -> !answers.isEmpty());
			assertEquals(fix.getLatitude(), ((Location) answers.get(0)).getLatitude(), 1e-6);
			assertEquals(fix.getLongitude(), app.getLastKnownLocation().getLongitude(), 1e-6);
			Stage.run(1000);
		}
	}

	/** The detector stores a candidate host that resolves, and the app's API calls go there. */
	@Test
	public void domainDetectorPicksAResolvableCandidate() throws Exception {
		// stubs/hosts puts both candidates on 127.0.0.2; the start runs its API stand-in there
		ApiServer candidates = new ApiServer(InetAddress.getByName("127.0.0.2"), 80);
		candidates.start();
		Maopao old = app.getMaopao();
		try {
			new MaopaoDomainDetector(app).detect();
			// the detector stores the domain, then loads a new Maopao: the new one is the last step
			waitFor(() -> old != app.getMaopao());
			String picked = app.getPrefs().getString("MAOPAODOMAIN", null);
			assertTrue(picked, picked.equals("api.sample-one.example:80") || picked.equals("api.sample-two.example:80"));
			assertEquals(picked, Maopao.MAOPAO_API_DOMAIN);
			app.getMaopao().newRegister("bgdomain", "dev-domain");
			assertEquals("bgdomain", app.getMaopao().findUserByDeviceId("dev-domain").getUsername());
		} finally {
			candidates.stop();
		}
	}

	/** An uncaught exception posts the crash report with the collector's credentials to posterror. */
	@Test
	public void crashReportReachesTheApi() throws Exception {
		stage.signIn("bgcrash");
		// The app starts afresh, as in a new process (statics at their defaults, MAOPAODOMAIN stored);
		// ACRA's reporter lives in statics that outlive each test's Application; a recorder stands in
		// for the platform's handler.
		Field acra = ACRA.class.getDeclaredField("mApplication");
		acra.setAccessible(true);
		acra.set(null, null);
		Maopao.setMaopaoApiDomain("api.sample-one.example:80");
		Thread.UncaughtExceptionHandler platform = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
		});
		try {
			app.onCreate();
			Thread crash = new Thread(() -> {
				throw new IllegalStateException("后台出错");
			});
			crash.start();
			crash.join();
			waitFor(() -> !stage.server.crashReports().isEmpty());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(platform);
		}
		Map<String, String> report = stage.server.crashReports().get(0);
		assertTrue(report.get("info"), report.get("info").contains("LOG_FIELD:STACK_TRACE"));
		assertTrue(report.get("info").contains("IllegalStateException"));
		assertEquals("bgcrash", report.get("account"));
	}

	// ---- helpers

	/** The push stand-in, then a connectivity change starts the service as the system would; back once its presence is in. */
	private PingsService startPushService() throws Exception {
		push = new PushServer(PushServer.PORT);
		push.start();
		stage.server.setPushSink(push);
		new ConnectionReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(PingsService.class.getName(), started.getComponent().getClassName());
		PingsService service = Robolectric.buildService(PingsService.class, started).create().startCommand(0, 1).get();
		waitFor(() -> push.password(app.getUserId_2()) != null);
		return service;
	}

	private android.app.NotificationManager notifications() {
		return (android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private Notification notification(int id) {
		return shadowOf(notifications()).getNotification(id);
	}

	/** The intent a tap on the notification starts, checked to open the screen. */
	private static Intent opens(Notification n, Class<?> screen) {
		Intent i = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(screen.getName(), i.getComponent().getClassName());
		return i;
	}

	/** The scheduled alarm that broadcasts to the receiver with the action (null: none), or null. */
	private ScheduledAlarm alarm(Class<?> receiver, String action) {
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
			Intent i = shadowOf(a.operation).getSavedIntent();
			if (i.getComponent() != null && i.getComponent().getClassName().equals(receiver.getName())
					&& Objects.equals(action, i.getAction()))
				return a;
		}
		return null;
	}

	private static String text(Object view) {
		return ((TextView) view).getText().toString();
	}

	/** Runs the looper (background threads get time too) until the condition holds (Stage.until, 15 s of device time). */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		Stage.until(() -> {
			try {
				return condition.call();
			} catch (Exception e) {
				return false; // not yet
			}
		}, 15000);
		assertTrue("condition not met in time", condition.call());
	}
}
