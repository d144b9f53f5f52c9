/*
 * Builds a status-bar notification whose tap opens the subclass's getIntent(). create() picks a
 * channel-based builder on Android 8 and later, wraps the intent in a PendingIntent, and fills
 * icon, title and text from the overridable getters. The title defaults to the app label, which
 * also names the channel.
 */
package com.peltemex.mgt.internal.app.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.peltemex.mgt.internal.R;

/**
 * 系统提示栏消息的构造基类：图标、标题、消息文字，点击时打开getIntent()
 */
public abstract class SystemNotificationBuilderBase implements SystemNotificationBuilder {

	/** Android 8 and later post only through a channel. */
	private static final String CHANNEL_ID = "maopao_message";

	private Context mContext;
	private String mMessage;

	public SystemNotificationBuilderBase(Context context) {
		this(context, null);
	}

	public SystemNotificationBuilderBase(Context context, String message) {
		mContext = context;
		// May be null through the one-argument constructor, which leaves the notification without
		// text or ticker.
		mMessage = message;
	}

	protected Context getContext() {
		return mContext;
	}

	protected abstract Intent getIntent();

	protected int getIcon() {
		return R.drawable.notification_icon;
	}

	/** The application's label. */
	protected String getContentTitle() {
		return appLabel();
	}

	private String appLabel() {
		return mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()).toString();
	}

	public Notification create() {
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationManager manager = (NotificationManager) mContext
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// The channel is registered on every call, before the builder that names it is made; a
			// notification posted to a channel that was never created is not shown on Android 8
			// and later.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					appLabel(), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(mContext, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(mContext);
		}
		// Request code 0 is shared by every notification built here, so FLAG_UPDATE_CURRENT puts
		// the latest extras into an earlier matching PendingIntent. Android 12 and later require a
		// mutability flag such as FLAG_IMMUTABLE.
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, getIntent(),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		return builder.setSmallIcon(getIcon()).setContentTitle(getContentTitle()).setContentText(mMessage)
				.setTicker(mMessage).setContentIntent(contentIntent).setAutoCancel(true)
				.setWhen(System.currentTimeMillis()).build();
	}
}
