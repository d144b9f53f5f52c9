/*
 * Turns an exception into feedback for the user. handle tests the exception against a fixed order
 * of types and passes one message to the caller's ShowException. The exception is
 * MaopaoCredentialsException: it shows a toast instead, clears the default preferences, logs the
 * user out, cancels the ping alarm and notifications 1 and 2, broadcasts a logged-out action and
 * opens LoginActivity.
 */
package com.peltemex.mgt.error;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.activity.LoginActivity;
import com.peltemex.mgt.internal.activity.MaopaoApplication;
import com.peltemex.mgt.internal.app.MaoPaoAlarm;
import com.peltemex.mgt.internal.app.PingsOnAlarmReceiver;
import com.peltemex.mgt.internal.error.MaopaoCredentialsException;
import com.peltemex.mgt.internal.error.MaopaoException;
import com.peltemex.mgt.internal.preferences.Preferences;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class ExceptionHandle {

	private final static boolean DEBUG = false;
	private final static String TAG = ExceptionHandle.class.getSimpleName();

	/**
	 * exception in ui Thread show toast
	 * 
	 * @param context
	 * @param e
	 *            Exception
	 * @param exceptionShow
	 *            Business Class ExceptionShow
	 */
	public static void handle(Context context, Exception e,
			ShowException exceptionShow) {
		// A null exception gets the same fixed text as the final else branch, so exceptionShow is
		// always called except in the credentials branch.
		if (e == null) {
			exceptionShow.show("\u51fa\u73b0\u672a\u77e5\u9519\u8bef\uff0c \u8bf7\u7a0d\u540e\u518d\u8bd5!");
		} else if (e instanceof SocketTimeoutException) {
			exceptionShow.show(context.getString(R.string.server_connection_timeout));// 服务器连接超时
		} else if (e instanceof SocketException) {
			exceptionShow.show("\u670d\u52a1\u5668\u6ca1\u6709\u54cd\u5e94\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u3002");// 服务器没有响应
		} else if (e instanceof IOException && !(e instanceof UnsupportedEncodingException)) {
			exceptionShow.show("\u65e0\u6cd5\u8bbf\u95ee\u670d\u52a1\u5668\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\uff01");
		} else if (e instanceof LocationException) {
			exceptionShow.show(e.getMessage());
			// 异常登录
		} else if (e instanceof MaopaoCredentialsException) {

			// This branch bypasses exceptionShow and toasts directly on the context.
			Toast.makeText(context, "\u7528\u6237\u540d\u6216\u5bc6\u7801\u9519\u8bef.", Toast.LENGTH_SHORT).show();
			SharedPreferences mPrefs = PreferenceManager
					.getDefaultSharedPreferences(context);

			// logout Maopao, and cancel all notifications
			mPrefs.edit().clear().commit();
			// The application context must be a MaopaoApplication, or this cast throws
			// ClassCastException and the remaining logout steps are skipped.
			Preferences.logoutUser(((MaopaoApplication) context
					.getApplicationContext()).getMaopao(), mPrefs);
			MaoPaoAlarm mAlarm = new MaoPaoAlarm(context,
					PingsOnAlarmReceiver.class);
			mAlarm.cancelAlarm();
			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(1);
			notificationManager.cancel(2);
			// broadcast the logout
			context.sendBroadcast(new Intent(
					"com.peltemex.mgt.internal.action.LOGGED_OUT"));
			Intent intent = new Intent(context,
					LoginActivity.class);
			context.startActivity(intent);

		} else if (e instanceof MaopaoException) {
			String message;
			// A MaopaoException without a message falls back to a fixed default text, so show
			// never receives null from this branch.
			if (e.getMessage() == null) {
				message = "\u8bf7\u6c42\u5931\u8d25\uff0c\u8bf7\u7a0d\u5019\u518d\u8bd5\uff01";
			} else {
				message = e.getMessage();
			}
			exceptionShow.show(message);
		} else if (e instanceof UnsupportedEncodingException) {
			exceptionShow.show("\u6587\u4ef6\u4e0a\u4f20\u65f6\u53d1\u751f\u7f16\u7801\u9519\u8bef!");
		} else {
			exceptionShow.show("\u51fa\u73b0\u672a\u77e5\u9519\u8bef\uff0c \u8bf7\u7a0d\u540e\u518d\u8bd5!");
		}
	}

	public interface ShowException {
		public abstract void show(String message);
	}
}
