/*
 * Adds and detects a home-screen shortcut to StartActivity, matched by the app's label, using the
 * stock launcher's favorites provider and its INSTALL_SHORTCUT broadcast. Also starts view, dial
 * and email intents.
 */
package com.peltemex.mgt.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.activity.StartActivity;

public class UiUtil {

	/**
	 * If no provider answers this URI, the query returns null, which isShortcutExist treats as no
	 * shortcut.
	 */
	private static final Uri LAUNCHER_FAVORITES = Uri.parse("content://com.android.launcher.settings/favorites?notify=true");

	public static int sdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * 桌面上是否已有本应用的快捷方式（按名称查启动器的favorites；读不到时为false）
	 */
	public static boolean isShortcutExist(Context context) {
		Cursor c = context.getContentResolver().query(LAUNCHER_FAVORITES, new String[] { "title" }, "title=?",
				new String[] { appName(context) }, null);
		// Matching is by title only, so any favorite with the same label counts as present.
		boolean exist = c != null && c.getCount() > 0;
		if (c != null) {
			c.close();
		}
		return exist;
	}

	/**
	 * 请求启动器添加启动StartActivity的桌面快捷方式
	 */
	public static void addShortcut(Activity activity) {
		Intent launch = new Intent(Intent.ACTION_MAIN);
		launch.addCategory(Intent.CATEGORY_LAUNCHER);
		// The shortcut always opens StartActivity as a launcher entry, whichever activity created
		// it.
		launch.setClassName(activity, StartActivity.class.getName());

		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, appName(activity));
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(activity, R.drawable.icon));
		// Asks the launcher not to add a second shortcut with the same name.
		shortcut.putExtra("duplicate", false);
		activity.sendBroadcast(shortcut);
	}

	/** The launcher label of the application. */
	private static String appName(Context context) {
		// The same label serves as the shortcut name and as the title that isShortcutExist looks
		// up, so the two stay consistent.
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	/**
	 * startActivity throws ActivityNotFoundException when no app handles the URL's scheme.
	 */
	public static void startSinaIntent(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public static void startDialer(Context context, String phone) {
		context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
	}

	public static void startEmailIntent(Context context, String address) {
		context.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address)));
	}
}
