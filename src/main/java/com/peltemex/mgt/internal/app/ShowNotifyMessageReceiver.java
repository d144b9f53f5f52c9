/*
 * Turns broadcasts into status-bar notifications, and only when the application reports ready. The
 * action "notify" sums the counters stored in preferences, the ones PingsService writes, builds
 * one summary line from them and posts it with a refresh broadcast. The action "synchro" starts
 * the application's sync task, and its callback posts a sync notification if a stored count is
 * positive. Any other action is ignored.
 */
package com.peltemex.mgt.internal.app;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.peltemex.mgt.internal.activity.MaopaoApplication;
import com.peltemex.mgt.internal.app.notification.NormalMessageNotificationBuilder;
import com.peltemex.mgt.internal.app.notification.SyncNotificationBuilder;
import com.peltemex.mgt.internal.providers.MaoPaoDBHelper;
import com.peltemex.mgt.internal.types.Group;
import com.peltemex.mgt.internal.types.SynchroMessage;
import com.peltemex.mgt.internal.types.SynchroMessages;

public class ShowNotifyMessageReceiver extends BroadcastReceiver {

	private static final String TAG = "ShowNotifyMessageReceiver";
	public static final int NOTIFY_MESSAGE_ID = 1;
	public static final int SYNCHRO_MESSAGE_ID = 2;

	public static final String ACTION_NEW_MESSAGE = "com.maopao.new.message";
	public static final String ACTION_UPDATE_MESSAGE = "com.maopao.update.message";

	private Context mContext;
	private MaopaoApplication mApplication;
	private StateHolder mStateHolder = new StateHolder();

	private static final boolean DEBUG = false;
	// 分割符号
	private static final String MESSAGE_SEPARATOR = ",";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Context and application are taken again on each broadcast, and the action string itself
		// is used as the message type.
		mApplication = (MaopaoApplication) context.getApplicationContext();
		mContext = context;
		if (mApplication.isReady()) {
			String messagetype = intent.getAction();
			showNotifyMessage(messagetype);
		}
	}

	private void showNotifyMessage(String messagetype) {
		if (messagetype.equals("notify")) {
			String message = buildNotifyMessage();
			if (!TextUtils.isEmpty(message)) {
				NormalMessageNotificationBuilder notificationBuilder = new NormalMessageNotificationBuilder(mContext,
						message);
				NotificationManager manager = (NotificationManager) mContext
						.getSystemService(Context.NOTIFICATION_SERVICE);
				manager.notify(NOTIFY_MESSAGE_ID, notificationBuilder.create());
				// Tells other components to refresh their message views after the notification is
				// posted.
				mContext.sendBroadcast(new Intent("com.peltemex.mgt.internal.MESSAGE_REFRESH"));
			}
		} else if (messagetype.equals("synchro")) {
			startTask();
		}
	}

	// 同步消息任务
	private void startTask() {
		mApplication.startSynchroMessageTask(new MaopaoApplication.SynchroMessageTaskAction() {

			@Override
			public void OnTaskComplete(SynchroMessages result, Exception ex) {
				onTaskSynchroMessageComplete(result, ex);
			}

		}, "off");
	}

	// 拼消息
	private synchronized String buildNotifyMessage() {
		// 消息通知
		String lastmessge = mApplication.getPrefs().getString("notification_last_message", null);
		int temp_checkins_count = mApplication.getPrefs().getInt("notification_checkins_count", 0);
		int temp_friendrequest_count = mApplication.getPrefs().getInt("notification_friendrequest_count", 0);
		int temp_comments_count = mApplication.getPrefs().getInt("notification_comments_count", 0);
		int temp_digs_count = mApplication.getPrefs().getInt("notification_digs_count", 0);
		int temp_privatemessages_count = mApplication.getPrefs().getInt("notification_privatemessage_count", 0);
		int temp_badgemessages_count = mApplication.getPrefs().getInt("notification_badge_count", 0);
		int temp_mayormessages_count = mApplication.getPrefs().getInt("notification_mayor_count", 0);
		int totalMessageCount = temp_checkins_count + temp_friendrequest_count + temp_comments_count + temp_digs_count
				+ temp_privatemessages_count + temp_badgemessages_count + temp_mayormessages_count;

		StringBuffer buffer = new StringBuffer();
		if (totalMessageCount > 1) {
			if (temp_checkins_count > 0) {
				buffer.append(temp_checkins_count + "条冒泡");
				buffer.append(MESSAGE_SEPARATOR);
			}

			if (temp_friendrequest_count > 0) {
				buffer.append(temp_friendrequest_count + "条好友请求");
				buffer.append(MESSAGE_SEPARATOR);
			}

			if (temp_comments_count > 0) {
				buffer.append(temp_comments_count + "条评论");
				buffer.append(MESSAGE_SEPARATOR);
			}

			if (temp_digs_count > 0) {
				buffer.append(temp_digs_count + "条赞");
				buffer.append(MESSAGE_SEPARATOR);
			}

			if (temp_privatemessages_count > 0) {
				buffer.append(temp_privatemessages_count + "条好友私信");
				buffer.append(MESSAGE_SEPARATOR);
			}

			if (temp_badgemessages_count > 0) {
				buffer.append("获得" + temp_badgemessages_count + "个勋章");
				buffer.append(MESSAGE_SEPARATOR);
			}
			if (temp_mayormessages_count > 0) {
				buffer.append("获得" + temp_mayormessages_count + "个地主");
				buffer.append(MESSAGE_SEPARATOR);
			}

			// A total above 1 means at least one count is positive, so the buffer is never empty
			// when the trailing separator is removed.
			lastmessge = buffer.deleteCharAt(buffer.length() - 1).toString();
		} else if (totalMessageCount != 1) {
			lastmessge = null;
		}

		return lastmessge;
	}

	/**
	 * Wraps the database write for sync results and the static running flag held on
	 * MaopaoApplication.
	 */
	private class StateHolder {
		private String mSinceID;
		boolean mRanOnce;
		Group<SynchroMessage> mSynchroMessage = new Group<SynchroMessage>();

		public StateHolder() {
		}

		// 写入同步消息和sinceid
		public boolean storeSynchroMessageAndSinceid(SynchroMessages synchroMessage) {
			// A helper is opened for each call and closed before returning.
			MaoPaoDBHelper dbheHelper = new MaoPaoDBHelper(mContext);
			boolean result = dbheHelper.storeSynchroMessageAndSinceid(synchroMessage);
			dbheHelper.close();
			return result;
		}

		public void setIsRunningTask(boolean isRunning) {
			MaopaoApplication.SYNCHRO_MESSAGE_REQUEST_RUNNING = isRunning;
		}

		public boolean getIsRunningTask() {
			return MaopaoApplication.SYNCHRO_MESSAGE_REQUEST_RUNNING;
		}
	}

	// 同步任务完成后显示通知
	private void onTaskSynchroMessageComplete(SynchroMessages result, Exception ex) {
		// A notification is posted only when the task returned a result and the stored sync count
		// is positive; the exception argument is not checked.
		String text;
		if (result != null) {
			int message_cache = mApplication.getPrefs().getInt("notification_synchromessage_count", 0);
			if (message_cache > 0) {
				text = "你有新消息";
				SyncNotificationBuilder notificationBuilder = new SyncNotificationBuilder(mContext, text);
				NotificationManager manager = (NotificationManager) mContext
						.getSystemService(Context.NOTIFICATION_SERVICE);
				manager.notify(SYNCHRO_MESSAGE_ID, notificationBuilder.create());
			}
		}
	}

}
