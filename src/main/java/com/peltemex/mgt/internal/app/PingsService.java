/*
 * Keeps an XMPP session with a notification server and turns incoming chat messages into stored
 * counters, database rows, alarms and notifications. doWakefulWork starts a NotifyWorkThread,
 * which under a shared lock builds the connection from NotificationServerConfig and keeps trying
 * to log in. Once login succeeds, setXMPPConnection registers a packet listener. That listener
 * passes each message through deliverMessage to updateMessagCache. When the connection closes, the
 * listener posts the disconnect to a private handler thread and schedules a delayed alarm whose
 * delay doubles up to a cap. onDestroy disconnects on that same thread and then stops its looper.
 */
package com.peltemex.mgt.internal.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.peltemex.maopao.smack.types.PelteMexMessage;
import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.activity.MainActivity;
import com.peltemex.mgt.internal.activity.MaopaoApplication;
import com.peltemex.mgt.internal.app.notification.NotificationServerConfig;
import com.peltemex.mgt.internal.providers.MaoPaoDBHelper;
import com.peltemex.mgt.internal.types.NotifyMessage;
import com.peltemex.mgt.util.MD5;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;

public class PingsService extends WakefulService {

	public static final String TAG = "PingsService";

	private static final boolean DEBUG = false;
	/**
	 * The retry delay starts here and doubles on each retry, up to MAX_RETRY_INTERNAL; the value
	 * is passed as-is to registerDelayNotifyAlarm.
	 */
	private static final int DEFAULT_RETRY_INTERNAL = 8;
	private static final int MAX_RETRY_INTERNAL = 180;
	private static final int MESSAGE_EXPIRE = 5;
	/**
	 * Failed login attempts allowed per work thread before connect stops the service.
	 */
	private static final int MAOPAO_NOTIFY_RETRY = 10;
	public static final int NOTIFICATION_ID_CHECKINS = 15;
	public static final boolean LOG = false;

	private int mRetryInternal = DEFAULT_RETRY_INTERNAL;
	private Handler mWorkHandler;

	private MaopaoApplication mApplication;

	private Thread workingThread;
	private NotifyConnectionListener mConnectionListener;
	private ConnectionConfiguration mConfig;

	private NotificationServerConfig mServerConfig;
	private XMPPConnection mConnection;
	/**
	 * Set to true only after login and listener setup succeed; NotifyWorkThread.run skips building
	 * a connection while it is true, and disconnectFromNotificationServer clears it.
	 */
	private boolean IsConnection;
	/**
	 * Shared by every NotifyWorkThread so only one connect loop runs at a time.
	 */
	private final Object mConnectLock = new Object();

	@Override
	public void onCreate() {
		super.onCreate();

		Log.d(TAG, "onCreate.");
		mApplication = (MaopaoApplication) getApplication();
		mServerConfig = mApplication.getNotificationServerConfig();
		IsConnection = false;
		// Handler thread on which disconnects run, so they never run on the thread that reported
		// the closed connection.
		HandlerThread looper = new HandlerThread("MaoPao-PingsService");
		looper.start();
		mWorkHandler = new Handler(looper.getLooper());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void resetRetryInternal() {
		mRetryInternal = DEFAULT_RETRY_INTERNAL;
	}

	/**
	 * Synchronized on the service, the same monitor doWakefulWork holds. Types 1, 5, 6 and 7
	 * re-arm the notify alarm, bump a per-type counter and fall through to store the last body and
	 * a database row. For example, two type-5 messages take notification_privatemessage_count from
	 * 0 to 2. Types 2 and 3 re-arm the sync alarm and dispatch a notification straight away, type
	 * 4 only re-arms it, and these return without storing anything. Any other number is ignored. A
	 * type string that is not an integer throws NumberFormatException.
	 */
	private synchronized void updateMessagCache(Message message) {
		// 将消息缓存;
		SharedPreferences.Editor tmpEditor = mApplication.getPrefs().edit();
		int messagetype = Integer.parseInt(PelteMexMessage.from(message).getMessageType());
		MaoPaoAlarm mAlarm = new MaoPaoAlarm(PingsService.this, PingsOnAlarmReceiver.class);
		switch (messagetype) {
		case 1:
			// checkins
			mAlarm.cancelNotifyAlarm();
			mAlarm.registerNotifyAlarm();
			int checkin_cache = mApplication.getPrefs().getInt("notification_checkins_count", 0);
			checkin_cache++;
			tmpEditor.putInt("notification_checkins_count", checkin_cache);
			Log.i(TAG, "冒泡消息条数  " + checkin_cache);
			break;
		case 2:
			mAlarm.cancelSynchroAlarm();
			mAlarm.registerSynchroAlarm();
			new com.peltemex.mgt.internal.app.notification.NotificationManager(this)
					.dispatchNotification(new NotifyMessage(messagetype, message.getBody()));
			return;
		case 3:
			mAlarm.cancelSynchroAlarm();
			mAlarm.registerSynchroAlarm();
			new com.peltemex.mgt.internal.app.notification.NotificationManager(this)
					.dispatchNotification(new NotifyMessage(messagetype, message.getBody()));
			return;
		case 4:
			mAlarm.cancelSynchroAlarm();
			mAlarm.registerSynchroAlarm();
			return;
		case 5:
			mAlarm.cancelNotifyAlarm();
			mAlarm.registerNotifyAlarm();
			int privatemessage_cache = mApplication.getPrefs().getInt("notification_privatemessage_count", 0);
			privatemessage_cache++;
			tmpEditor.putInt("notification_privatemessage_count", privatemessage_cache);
			Log.i(TAG, "私信  " + privatemessage_cache);
			break;
		case 6:
			mAlarm.cancelNotifyAlarm();
			mAlarm.registerNotifyAlarm();
			int badgeemessage_cache = mApplication.getPrefs().getInt("notification_badge_count", 0);
			badgeemessage_cache++;
			tmpEditor.putInt("notification_badge_count", badgeemessage_cache);
			Log.i(TAG, "获得勋章  " + badgeemessage_cache);
			break;
		case 7:
			mAlarm.cancelNotifyAlarm();
			mAlarm.registerNotifyAlarm();
			int mayor_cache = mApplication.getPrefs().getInt("notification_mayor_count", 0);
			mayor_cache++;
			tmpEditor.putInt("notification_mayor_count", mayor_cache);
			Log.i(TAG, "获得市长消息  " + mayor_cache);
			break;
		default:
			return;
		}
		// Reached only by the counting types; commit writes synchronously before the database
		// insert.
		tmpEditor.putString("notification_last_message", message.getBody());
		tmpEditor.commit();

		// 保存数据库
		MaoPaoDBHelper dbhelp = new MaoPaoDBHelper(this);
		ContentValues values = new ContentValues();
		values.put("content", message.getBody());
		// The create time is stored as the raw string carried by the message.
		values.put("created", PelteMexMessage.from(message).getCreateTime());
		values.put("type", messagetype);// 添加类型
		dbhelp.insertNotifyMessage(values);
		dbhelp.close();
	}

	@Override
	void doWakefulWork(Intent intent) {
		Log.d(TAG, "doWakefulWork.");

		// Each start resets the backoff to its default, so a restart does not inherit the long
		// delay of earlier failures.
		synchronized (PingsService.this) {
			try {
				resetRetryInternal();
				connectNotificationServer();
			} catch (Exception e) {

			}
		}
	}

	private void connectNotificationServer() {
		if (mServerConfig != null) {
			// A new thread is started on every call; the shared lock and the IsConnection check
			// make later threads do nothing once a session exists.
			workingThread = new NotifyWorkThread(mServerConfig);
			workingThread.start();
		}
	}

	private void disconnectFromNotificationServer() {
		try {
			if (mConnection != null) {
				mConnection.removeConnectionListener(mConnectionListener);
				if (mConnection.isConnected()) {
					mConnection.disconnect();
					mConnection = null;
				}
			}
			if (workingThread != null) {
				workingThread.interrupt();
				workingThread = null;
			}
			// Clearing the flag lets the next NotifyWorkThread build a fresh connection.
			IsConnection = false;
		} catch (Exception e) {
		}
	}

	private final Runnable mDisConnectRunnable = new Runnable() {
		@Override
		public void run() {
			disconnectFromNotificationServer();
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();

		// 在工作线程上断开连接
		mWorkHandler.post(mDisConnectRunnable);
		mWorkHandler.post(new Runnable() {
			@Override
			public void run() {
				mWorkHandler.getLooper().quit();
			}
		});
	}

	/**
	 * Reads push_chose, defaulting to the first array entry, and compares it with the resource
	 * array, which needs at least three entries. The first value always allows pings. The third
	 * allows them only from local hour 8 on, so at 07:30 it returns false. Any other value returns
	 * false.
	 */
	public static boolean isPingsTime(Context context) {
		boolean shouldRun = true;
		String[] pushs = context.getResources().getStringArray(R.array.push_chose_values);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String push = prefs.getString("push_chose", pushs[0]);
		if (push.equals(pushs[0])) {
			shouldRun = true;
		} else if (push.equals(pushs[2])) {
			Date date = new Date();
			if (date.getHours() >= 8) {
				shouldRun = true;
			} else {
				shouldRun = false;
			}
		} else {
			shouldRun = false;
		}
		return shouldRun;
	}

	/**
	 * Doubles before checking the cap: 8→16→32→64→128, then 256 exceeds 180. That call returns 180
	 * and resets the delay to 8, so the next call gives 16 again.
	 */
	private int getNextRetryInternal() {
		mRetryInternal *= 2;
		if (mRetryInternal > MAX_RETRY_INTERNAL) {
			// reset wait internal to default value, wait the maximum this time
			resetRetryInternal();
			return MAX_RETRY_INTERNAL;
		}
		return mRetryInternal;
	}

	/**
	 * Replaces any pending alarm with one delayed by the next backoff step; failures are
	 * swallowed, so no retry is scheduled then.
	 */
	private void waitForRetry() {
		int retry_in = getNextRetryInternal();
		try {
			MaoPaoAlarm mAlarm = new MaoPaoAlarm(PingsService.this, PingsOnAlarmReceiver.class);
			mAlarm.cancelAlarm();
			mAlarm.registerDelayNotifyAlarm(retry_in);
		} catch (Exception e) {
		}
	}

	// 判断签到消息是否晚于最近一次刷新时间
	private boolean IsCheckinMessageAvailable(Date messageDate) {
		// Returns true when no refresh time is stored or it fails to parse; otherwise the message
		// must be strictly later, so an equal timestamp is rejected.
		boolean retflag = true;
		String recentRefreshTime = mApplication.getPrefs().getString("checkin_refresh_time", null);
		if (recentRefreshTime != null) {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date recentDate;
			try {
				recentDate = format.parse(recentRefreshTime);
			} catch (ParseException e) {
				return retflag;
			}
			retflag = messageDate.after(recentDate);
		}
		return retflag;
	}

	// deliver message
	private void deliverMessage(Message message) {
		// 签到消息只处理最近一次刷新之后的
		PelteMexMessage custommessage = PelteMexMessage.from(message);
		// A message that does not parse as PelteMexMessage is dropped without caching.
		if (custommessage != null) {
			// Only check-ins (type 1) are compared with the last refresh time.
			if (Integer.parseInt(custommessage.getMessageType()) == 1) {
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				try {
					Date messageDate;
					messageDate = format.parse(custommessage.getCreateTime());
					if (!IsCheckinMessageAvailable(messageDate))
						return;
				} catch (ParseException e) {
					// A check-in whose create time fails to parse is logged and still cached.
					Log.e(TAG, e.getMessage());
				}
			}

			updateMessagCache(message);
		}
	}

	private void setXMPPConnection(XMPPConnection xmppConn) {
		if (xmppConn != null) {
			mConnection = xmppConn;
			mConnection.addConnectionListener(mConnectionListener);

			// We should only be receiving messages
			PacketFilter filter = new MessageTypeFilter(Message.Type.chat);
			// The MessageTypeFilter limits the listener to chat-type messages, and messages
			// without a body are skipped.
			mConnection.addPacketListener(new PacketListener() {
				@Override
				public void processPacket(Packet packet) {
					Message message = (Message) packet;
					if (message.getBody() != null) {
						String fromName = StringUtils.parseBareAddress(message.getFrom());
						PelteMexMessage type = PelteMexMessage.from(message);
						if (type != null) {
							Log.i(TAG,
									fromName + "type:" + type.getMessageType() + " Thread id:"
											+ Thread.currentThread().getId());
							Log.i(TAG, fromName + "time:" + type.getCreateTime());
						}
						Log.i(TAG, "Got text [" + message.getBody() + "] from [" + fromName + "]");
						deliverMessage(message);
					}
				}
			}, filter);
			// Set last, after the listeners are attached.
			IsConnection = true;
		}
	}

	/**
	 * Posts a fixed sample notification with the pings layout, vibration and id -1; tapping it
	 * opens MainActivity.
	 */
	public static void generatePingsTest(Context context) {
		Intent intent = new Intent(context, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pi = PendingIntent.getActivity(context, 0, intent, 0);
		NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.pings_list_item);

		contentView.setTextViewText(R.id.text1, "Ping title line");
		contentView.setTextViewText(R.id.text2, "Ping message line 2");
		contentView.setTextViewText(R.id.text3, "Ping message line 3");

		Notification notification = new Notification(R.drawable.notification_icon, "Foursquare Checkin",
				System.currentTimeMillis());

		notification.contentView = contentView;
		notification.contentIntent = pi;
		notification.defaults |= Notification.DEFAULT_VIBRATE;

		mgr.notify(-1, notification);
	}

	/**
	 * Runs one connect loop on its own thread. The constructor runs on the caller's thread and
	 * overwrites the service's shared mConfig.
	 */
	private class NotifyWorkThread extends Thread {

		/**
		 * Counts failed attempts for this thread only and is never reset.
		 */
		private int mRetry = 0;

		private NotificationServerConfig mNotificationServerConfig;
		private Object mLock = mConnectLock;

		public NotifyWorkThread(NotificationServerConfig config) {
			mNotificationServerConfig = config;
			mConfig = new ConnectionConfiguration(mNotificationServerConfig.getHost(), mNotificationServerConfig.getPort());

			mConfig.setCompressionEnabled(false);
			mConfig.setSASLAuthenticationEnabled(false);
			// Smack's automatic reconnection is off, so recovery depends on the listener's
			// alarm-based retry.
			mConfig.setReconnectionAllowed(false);
			// Registers the PelteMexMessage extension provider so incoming packets carry the
			// parsed custom element that PelteMexMessage.from reads.
			ProviderManager.getInstance().addExtensionProvider(PelteMexMessage.ELEMENT, PelteMexMessage.NAMESPACE, PelteMexMessage.PROVIDER);
		}

		// 登录直到认证成功，网络不可用或重试次数用完时停止服务
		private void connect(XMPPConnection xmppConn) {
			// Each pass first checks the network, then the retry count, and stops the service if
			// either fails. Any exception adds one retry and sleeps 3 seconds, so ten failures
			// take about 30 seconds before the eleventh pass calls stopSelf. An interrupt during
			// the sleep ends the thread.
			while (!xmppConn.isAuthenticated()) {
				try {
					if (!mApplication.isNetworkAvailable()) {
						stopSelf();
						break;
					}

					if (mRetry >= MAOPAO_NOTIFY_RETRY) {
						stopSelf();
						break;
					}

					if (!xmppConn.isConnected()) {
						xmppConn.connect();
					}
					String userID = mApplication.getUserId_2();
					// The stored password is sent only after hashing with MD5.md5.
					String md5Password = MD5.md5(mApplication.getPassWord());
					xmppConn.login(userID, md5Password);

					Presence presence = new Presence(Presence.Type.available);
					// Sending available presence marks this session as online to the server.
					xmppConn.sendPacket(presence);

					setXMPPConnection(xmppConn);
					break;
				} catch (XMPPException e) {
					try {
						mRetry++;
						Thread.sleep(3000L);
					} catch (InterruptedException e1) {
						return;
					}
					continue;
				} catch (Exception e) {
					try {
						mRetry++;
						Thread.sleep(3000L);
					} catch (InterruptedException e1) {
						return;
					}
					continue;
				}
			}
		}

		@Override
		public void run() {
			// The lock is held for the whole loop, including its sleeps, so other work threads
			// block until this one finishes.
			synchronized (mLock) {
				if (!IsConnection) {
					// The listener must exist before connect, because setXMPPConnection registers
					// it on success.
					mConnectionListener = new NotifyConnectionListener(this);
					mConnection = new XMPPConnection(mConfig);
					connect(mConnection);
				}
			}
		}
	}

	/**
	 * Both close callbacks post the disconnect to the handler thread and schedule a backoff alarm;
	 * the reconnection callbacks do nothing because reconnection is disabled in the configuration.
	 */
	class NotifyConnectionListener implements ConnectionListener {
		private Runnable mRunnable;

		public NotifyConnectionListener(Runnable running) {
			mRunnable = running;
		}

		@Override
		public void connectionClosed() {
			mWorkHandler.post(mDisConnectRunnable);
			waitForRetry();
		}

		@Override
		public void connectionClosedOnError(Exception e) {
			mWorkHandler.post(mDisConnectRunnable);
			waitForRetry();
		}

		@Override
		public void reconnectingIn(int seconds) {
		}

		@Override
		public void reconnectionFailed(Exception e) {
		}

		@Override
		public void reconnectionSuccessful() {
		}
	}
}
