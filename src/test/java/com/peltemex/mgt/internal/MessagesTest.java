/*
 * Drives the app's message features end to end under Robolectric: setUp signs in "me" through
 * Stage and makes a second account, bob, whose client sends the messages, friend requests and
 * comments that "me" then receives. Each test builds screens, moves device time forward with
 * Stage.run or waits with until, and checks what the sync left behind: shared preference counters,
 * MaoPaoDBHelper tables, notifications, the title badge and list rows. news and main wait on the
 * app's new-message broadcast, rows renders a list as "first line|text;" for exact comparison, and
 * click opens the screen a row of a given message type asks for.
 */
package com.peltemex.mgt.internal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.peltemex.mgt.Maopao;
import com.peltemex.mgt.internal.activity.MainActivity;
import com.peltemex.mgt.internal.activity.MaopaoApplication;
import com.peltemex.mgt.internal.activity.NotifyMessageListActivity;
import com.peltemex.mgt.internal.activity.SynchroMessageTabActivity;
import com.peltemex.mgt.internal.app.ShowNotifyMessageReceiver;
import com.peltemex.mgt.internal.providers.MaoPaoDBHelper;
import com.peltemex.mgt.internal.types.SynchroMessage;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Messages: the message centre, private chat, the foreground sync, push notices, the pop-up notice. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
	private Stage stage;
	private MaopaoApplication app;
	/**
	 * me is the app's own client, signed in as "me"; bob is a separate account's client whose only
	 * job is to produce incoming traffic for "me".
	 */
	private Maopao me, bob;
	private String meId, bobId;

	@Before
	public void setUp() throws Exception {
		stage = new Stage();
		app = stage.app;
		me = app.getMaopao();
		meId = stage.signIn("me");
		bob = stage.account("bob");
		// The id that rows and intents about bob are expected to carry, read from the user record
		// bob's own client returns.
		bobId = bob.user(null, false, false, null).getId();
	}

	@After
	public void tearDown() {
		stage.stop();
	}

	/** Runs the looper until done holds, as Stage.until does, with 30 s of device time. */
	private static void until(Callable<Boolean> done) throws Exception {
		// Asserting the result turns a timeout into a test failure instead of letting the test go
		// on with stale state.
		assertTrue(Stage.until(done, 30000));
	}

	/** Runs until the app's message sync has broadcast its news n times. */
	private void news(int n) throws Exception {
		// The shadow keeps every broadcast sent since the test began, so the count is cumulative:
		// news(2) after news(1) waits for one more sync, not two.
		until(() -> {
			int c = 0;
			for (Intent i : shadowOf(app).getBroadcastIntents())
				if ("com.maopao.new.message".equals(i.getAction()))
					c++;
			return c >= n;
		});
	}

	/** The main screen, past its first message sync (10 s after creation). */
	private MainActivity main() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The first sync runs about 10 s after creation (foregroundSync shows nothing at 9 s), so
		// the clock is moved past it before waiting for its broadcast.
		Stage.run(10000);
		news(1);
		return main;
	}

	private static void tap(View v) {
		// A down then an up at (0,0), the pair a finger tap delivers; used on MainActivity's menu
		// buttons instead of performClick.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	/** "first line|text" of each row shown. */
	private static String rows(ListView list) {
		// Only laid-out children are read, not the adapter, so the string reflects what is on
		// screen; children without tvFirstlineText are skipped. A row "bob" with text "你好" yields
		// "bob|你好;".
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView first = (TextView) list.getChildAt(i).findViewById(R.id.tvFirstlineText);
			if (first != null)
				b.append(first.getText()).append('|')
						.append(((TextView) list.getChildAt(i).findViewById(R.id.tvShowText)).getText()).append(';');
		}
		return b.toString();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Clicks the row holding the message of this type; gives the screen it asks for. */
	private Intent click(ListView list, String type) {
		// The adapter is searched for the type, but the click goes to child view i, which matches
		// adapter position i only while the list is shown from its first row.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof SynchroMessage && type.equals(((SynchroMessage) item).getType())) {
				list.performItemClick(list.getChildAt(i), i, i);
				// Taken from the application's queue of started screens, so each call consumes one
				// intent.
				return shadowOf(app).getNextStartedActivity();
			}
		}
		// No row of that type: the failure names the missing type.
		throw new AssertionError(type);
	}

	/** The delayed first sync, then the 20 s alarm, store, count, broadcast and notify. */
	@Test
	public void foregroundSync() throws Exception {
		// Both arrive on the server before the main screen exists, so the first sync must pick up
		// one private message and one system message.
		bob.sendMessageByText(meId, "晚上一起吃饭");
		bob.friendSendrequest(meId, "我是bob", null);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Activity feed = Stage.tab(main);
		// At 9 s the delayed first sync has not yet run, so nothing has been counted.
		Stage.run(9000);
		assertEquals(0, app.getPrefs().getInt("notification_synchromessage_count", 0));
		Stage.run(1000);
		news(1);
		// A little more time lets the broadcast's receivers update the badge before it is read.
		Stage.run(100);
		MaoPaoDBHelper db = new MaoPaoDBHelper(app);
		assertEquals(1, db.getGroupSynchroMessageUnReadCount("private"));
		assertEquals(1, db.getGroupSynchroMessageUnReadCount("system"));
		db.close();
		// The total counter adds the groups, 1 private + 1 system = 2, and the feed's title badge
		// shows the same "2".
		assertEquals(2, app.getPrefs().getInt("notification_synchromessage_count", 0));
		assertEquals(1, app.getPrefs().getInt("message_temp_count_private", 0));
		assertEquals("2", text(feed, R.id.titleMessageCount));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification id 2 carries the new-message notice; its content intent opens the message
		// centre.
		Notification n = shadowOf(nm).getNotification(2);
		assertEquals("你有新消息", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(SynchroMessageTabActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		// The last scheduled alarm with the refresh action is kept; its 20 s repeat is the
		// foreground sync interval.
		ShadowAlarmManager.ScheduledAlarm alarm = null;
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.getScheduledAlarms())
			if ("com.maopao.refresh.message".equals(shadowOf(a.operation).getSavedIntent().getAction()))
				alarm = a;
		assertEquals(20000, alarm.interval);
		bob.sendMessageByText(meId, "到了吗");
		// Firing the alarm's PendingIntent directly runs the next sync without waiting 20 s of
		// device time.
		alarm.operation.send();
		news(2);
		Stage.run(100);
		// One more private message: the badge goes from 2 to 3 and the private counter from 1 to
		// 2.
		assertEquals("3", text(feed, R.id.titleMessageCount));
		assertEquals(2, app.getPrefs().getInt("message_temp_count_private", 0));
	}

	/** People near with nearby recommendation on raise the banner for 10 s; a tap opens them. */
	@Test
	public void recommendBanner() throws Exception {
		// A third account made with the app's factory; its password is "^" followed by its device
		// id, the form device-id sign-in stores.
		Maopao cat = MaopaoApplication.createMaopao(app);
		cat.newRegister("cat", "dev-cat");
		cat.setCredentials("cat", "^dev-cat");
		// Both accounts opt in to nearby recommendation and report positions about 0.001 degrees
		// apart, so each is near the other.
		cat.nearbyFriendCommend("on");
		cat.postLocation("39.9100", "116.4000", "dev-cat", null);
		me.nearbyFriendCommend("on");
		me.postLocation("39.9110", "116.4010", "dev-me", meId);
		MainActivity main = main();
		View banner = main.findViewById(R.id.StrangersView);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals("附近有1个人你可能认识", text(main, R.id.mainActivityStrangersCount));
		// The click asks for the recommendation screen and hides the banner in the same step.
		banner.performClick();
		assertEquals("com.peltemex.mgt.internal.activity.NearByRecommendFriendActivity",
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals(View.GONE, banner.getVisibility());
	}

	/** The message tab, its three groups with unread counts, the links of the rows, deleting a conversation. */
	@Test
	public void messageCentre() throws Exception {
		// The check-in at venue "1" is what yields the mayor and badge system messages clicked
		// further down.
		me.checkin(app, "s1", "1", null, "午饭", "2", "0", null, null);
		String checkin = me.history(null, meId, null).getHistory().get(0).getId();
		bob.friendSendrequest(meId, "我是bob", null);
		bob.addComment(checkin, "checkin", "看起来不错");
		bob.sendMessageByText(meId, "你好");
		MainActivity main = main();
		Activity feed = Stage.tab(main);
		Stage.run(100);
		// Five unread in all: three system (friend request, mayor, badge), one comment and one
		// private message, matching the three group labels below.
		assertEquals("5", text(feed, R.id.titleMessageCount));
		// Menu child 3 is the message tab; it is touched rather than clicked.
		tap(((ViewGroup) main.findViewById(R.id.Menu_Container)).getChildAt(3));
		SynchroMessageTabActivity centre = (SynchroMessageTabActivity) Stage.tab(main);
		assertEquals("系统(3)", text(centre, R.id.messageGroupSystem));
		assertEquals("评论(1)", text(centre, R.id.messageGroupComment));
		assertEquals("私信(1)", text(centre, R.id.messageGroupPrivate));
		Stage.run(100);
		// Opening the centre clears the total counter and hides the feed's badge.
		assertEquals(0, app.getPrefs().getInt("notification_synchromessage_count", -1));
		assertEquals(View.GONE, feed.findViewById(R.id.titleMessageCount).getVisibility());

		final ListView list = (ListView) Stage.tab(centre).findViewById(android.R.id.list);
		until(() -> rows(list).contains("bob|我是bob;"));
		// After 2.5 s on the list the system rows count as read, so the group label loses its
		// "(3)".
		Stage.run(2500);
		assertEquals("系统", text(centre, R.id.messageGroupSystem));
		// Each system row opens its own screen with its own extra: bob's user id, the venue id
		// "1", and the badge owner's own id.
		assertEquals(bobId, click(list, "friendrequest").getStringExtra("com.peltemex.mgt.internal.UserDetailsActivity.EXTRA_USER_ID"));
		assertEquals("1", click(list, "mayor").getStringExtra("com.peltemex.mgt.internal.VenueActivity.INTENT_EXTRA_VENUE_ID"));
		assertEquals(meId, click(list, "badge").getStringExtra("com.peltemex.mgt.internal.BadgesActivity.EXTRA_USER_ID"));

		centre.findViewById(R.id.messageGroupComment).performClick();
		final ListView comments = (ListView) Stage.tab(centre).findViewById(android.R.id.list);
		until(() -> rows(comments).length() > 0);
		Stage.run(2500);
		assertEquals("bob|看起来不错;", rows(comments));
		Intent detail = click(comments, "comment");
		// Comment rows open the detail screen with fromType 6 and the commented check-in's id.
		assertEquals(6, detail.getIntExtra("fromType", -1));
		assertEquals(checkin, detail.getStringExtra("checkinId"));
		assertEquals("评论", text(centre, R.id.messageGroupComment));

		centre.findViewById(R.id.messageGroupPrivate).performClick();
		final ListView privates = (ListView) Stage.tab(centre).findViewById(android.R.id.list);
		until(() -> rows(privates).length() > 0);
		// The " [1]" after the name is the conversation's unread count.
		assertEquals("bob [1]|你好;", rows(privates));
		privates.performItemClick(privates.getChildAt(0), 0, 0);
		// Item 1 of the row's dialog, confirmed with the positive button, deletes the whole
		// conversation, after which the list is empty and the label shows no count.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until(() -> rows(privates).isEmpty());
		assertEquals("私信", text(centre, R.id.messageGroupPrivate));
	}

	/** The chat opened from the private list, read marks, a reply refused when empty or too long, then sent. */
	@Test
	public void privateChat() throws Exception {
		bob.sendMessageByText(meId, "明天见");
		main();
		// The content intent of notification 2 opens the centre the same way tapping the notice
		// does.
		Intent fromNotice = shadowOf(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(2).contentIntent).getSavedIntent();
		SynchroMessageTabActivity centre = Robolectric.buildActivity(SynchroMessageTabActivity.class, fromNotice)
				.setup().get();
		centre.findViewById(R.id.messageGroupPrivate).performClick();
		final ListView privates = (ListView) Stage.tab(centre).findViewById(android.R.id.list);
		until(() -> rows(privates).length() > 0);
		privates.performItemClick(privates.getChildAt(0), 0, 0);
		// Item 0 of the row's dialog opens the conversation screen.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Activity chat = Stage.follow(centre);
		final ListView talk = (ListView) chat.findViewById(android.R.id.list);
		// Opening the chat marks bob's message read, so the private row loses its " [1]" and the
		// group label its count.
		until(() -> rows(privates).equals("bob|明天见;"));
		assertEquals("bob|明天见;", rows(talk));
		assertEquals("私信", text(centre, R.id.messageGroupPrivate));

		chat.findViewById(R.id.titleRightBtn).performClick();
		final Activity send = Stage.follow(chat);
		EditText input = (EditText) send.findViewById(R.id.et_message);
		// Sending with an empty box is refused at once with a toast.
		send.findViewById(R.id.titleRightBtn).performClick();
		assertEquals("私信内容不能为空", ShadowToast.getTextOfLatestToast());
		// 141 characters against a limit of 140: the counter shows 140 - 141 = -1.
		input.setText(new String(new char[141]).replace('\0', '好'));
		assertEquals("-1", text(send, R.id.tv_text_limit));
		send.findViewById(R.id.titleRightBtn).performClick();
		until(() -> "私信不能超过140个字".equals(ShadowToast.getTextOfLatestToast()));
		// The over-long reply is refused and the send screen stays open.
		assertFalse(send.isFinishing());
		input.setText("好的");
		// The cursor is put after "好的", so the first face chosen from the grid is inserted at the
		// end of the text.
		input.setSelection(2);
		send.findViewById(R.id.ib_face_keyboard).performClick();
		GridView faces = (GridView) send.findViewById(R.id.gridView);
		faces.performItemClick(null, 0, 0);
		send.findViewById(R.id.titleRightBtn).performClick();
		until(() -> send.isFinishing());
		assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
		// The chat lists newest first: the reply from "我" above bob's earlier message.
		assertEquals("我|好的\ue001;bob|明天见;", rows(talk));
		// bob's own sync confirms the server received the text with the face and has "me" as its
		// sender.
		SynchroMessage got = bob.synchroMessages(null, "off").getMessages().get(0);
		assertEquals("好的\ue001", got.getPrivateMessage().getMessage());
		assertEquals(meId, got.getUser().getId());
	}

	/** Push notices stored as the push service stores them, listed from the notice; MESSAGE_REFRESH reloads. */
	@Test
	public void pushNoticeList() throws Exception {
		notice("bob在公园冒泡了", 1, "notification_checkins_count", "2012-05-01 10:00:00");
		// An explicit broadcast to the receiver, which builds the notice from the stored last
		// message text.
		Intent notify = new Intent("notify").setClass(app, ShowNotifyMessageReceiver.class);
		app.sendBroadcast(notify);
		Stage.run(100);
		// Push notices use notification id 1, apart from the message notice's id 2.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		assertEquals("bob在公园冒泡了", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Activity notices = Robolectric.buildActivity(NotifyMessageListActivity.class,
				shadowOf(n.contentIntent).getSavedIntent()).setup().get();
		Stage.run(100);
		ListView list = (ListView) notices.findViewById(android.R.id.list);
		assertEquals(1, list.getChildCount());
		// Opening the list clears the counter the notice was stored under.
		assertEquals(0, app.getPrefs().getInt("notification_checkins_count", -1));

		// A second notice, created later and of type 6, under its own counter.
		notice("你获得了勋章：新手上路", 6, "notification_badge_count", "2012-05-01 10:05:00");
		app.sendBroadcast(notify);
		Stage.run(100);
		// The open list reloads on the broadcast and shows the later notice first.
		assertEquals(2, list.getChildCount());
		assertEquals("你获得了勋章：新手上路", ((TextView) list.getChildAt(0).findViewById(R.id.messageItemLine1)).getText().toString());
		notices.findViewById(R.id.titleLeftBtn).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	/** A notice as PingsService.updateMessagCache stores it: the count, the last text, the row. */
	private void notice(String body, int type, String count, String created) {
		// commit writes synchronously, so the receiver sees the counter and the last text as soon
		// as it runs.
		app.getPrefs().edit().putInt(count, 1).putString("notification_last_message", body).commit();
		MaoPaoDBHelper db = new MaoPaoDBHelper(app);
		ContentValues values = new ContentValues();
		values.put("content", body);
		values.put("created", created);
		values.put("type", type);
		db.insertNotifyMessage(values);
		db.close();
	}

	/** A pop notice fetched as the main screen starts is shown at its next start; its link opens in the browser. */
	@Test
	public void systemPopNotice() throws Exception {
		stage.server.addNotice("pop", "冒泡新版本上线了", "http://example.com/new");
		// The first start only fetches the pop notice; it is shown at a later start.
		Robolectric.buildActivity(MainActivity.class).setup();
		stage.fix();
		// Waits until the fetched notice is held in the app's list.
		until(() -> app.getMessage_Pop().size() > 0);
		Robolectric.buildActivity(MainActivity.class).setup();
		android.app.Dialog pop = ShadowDialog.getLatestDialog();
		assertTrue(pop.isShowing());
		assertEquals("冒泡新版本上线了", ((TextView) pop.findViewById(R.id.messagedialogContentTextView)).getText().toString());
		// The detail button opens the link as a view intent, closes the dialog and removes the
		// notice from the app's list.
		pop.findViewById(R.id.messagedialogDetailButton).performClick();
		Stage.run(100);
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals("http://example.com/new", view.getDataString());
		assertFalse(pop.isShowing());
		assertEquals(0, app.getMessage_Pop().size());
	}
}
