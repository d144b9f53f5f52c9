/*
 * Shows a toast that explains why a request failed, chosen by the exception's type, and for a
 * credentials failure also logs the user out and opens the login screen.
 */
package com.peltemex.mgt.util;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.peltemex.mgt.error.LocationException;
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

public class NotificationsUtil {

	private static final String TAG = "NotificationsUtil";
	private static final boolean DEBUG = false;
	
	/**
	 * Branch order matters: SocketTimeoutException and SocketException are tested before the
	 * broader IOException branch, and that branch skips UnsupportedEncodingException so it reaches
	 * its own upload-encoding message near the end. A null exception gets the generic
	 * unknown-error toast.
	 */
	public static void ToastReasonForFailure(Context context, Exception e) {
		if(e == null)
			Toast.makeText(context, "出现未知错误， 请稍后再试!", Toast.LENGTH_SHORT).show();
		else if (e instanceof SocketTimeoutException)
			Toast.makeText(context, R.string.server_connection_timeout, Toast.LENGTH_SHORT).show();
		else if (e instanceof SocketException)
				Toast.makeText(context,"服务器没有响应，请稍后再试。", Toast.LENGTH_SHORT).show();
		else if (e instanceof IOException && !(e instanceof UnsupportedEncodingException))
			Toast.makeText(context, "无法访问服务器，请稍后再试！", Toast.LENGTH_SHORT).show();
		else if(e instanceof LocationException)
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
		else if (e instanceof MaopaoCredentialsException){
			// Credentials failure: clears the default preferences, logs the user out, cancels the
			// ping alarm and notifications 1 and 2, broadcasts the logged-out action, then starts
			// LoginActivity.
			Toast.makeText(context, "用户名或密码错误.", Toast.LENGTH_SHORT).show();
			
			//用户登录后若需权限认证的服务器返回鉴权失败，需清楚登录状态
            SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            mPrefs.edit().clear().commit();
            
            // The application context must be a MaopaoApplication, or this cast throws.
            Preferences.logoutUser(((MaopaoApplication) context.getApplicationContext()).getMaopao(), mPrefs);
            MaoPaoAlarm mAlarm = new MaoPaoAlarm(context, PingsOnAlarmReceiver.class);
            mAlarm.cancelAlarm();
            
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(1);
            notificationManager.cancel(2);
            
            context.sendBroadcast(new Intent("com.peltemex.mgt.internal.action.LOGGED_OUT"));
            Intent intent = new Intent(context, LoginActivity.class);
            context.startActivity(intent);
		}
		else if (e instanceof MaopaoException){
			String info;
			int len;
			// A MaopaoException without a message gets a generic short toast; one with a message
			// shows that message as a long toast.
			if(e.getMessage() == null){
				info = "请求失败，请稍候再试！";
				len = Toast.LENGTH_SHORT;
			}else{
				info = e.getMessage();
				len = Toast.LENGTH_LONG;
			}
			Toast.makeText(context, info, len).show();
		}
		else if(e instanceof UnsupportedEncodingException){
            Toast.makeText(context, "文件上传时发生编码错误!", Toast.LENGTH_SHORT).show();
		}
		else{
			// Any other exception type falls through to the same generic message as a null
			// exception.
			Toast.makeText(context, "出现未知错误， 请稍后再试!", Toast.LENGTH_SHORT).show();
		}
	}
}
