package com.peltemex.mgt.internal.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.activity.MainActivity;
import com.peltemex.mgt.internal.app.MaopaoedService;

/**
 * 好友动态桌面小部件。The header opens the app, the refresh icon asks MaopaoedService for an
 * update, as does every widget update.
 */
public class FriendsAppWidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		appWidgetManager.updateAppWidget(appWidgetIds, views(context));

		context.startService(updateIntent(context));
	}

	/** The widget's views with their clicks; MaopaoedService fills in the check-ins. */
	public static RemoteViews views(Context context) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.friends_appwidget);
		views.setOnClickPendingIntent(R.id.widgetHeader,
				PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0));
		views.setOnClickPendingIntent(R.id.widgetRefresh, PendingIntent.getService(context, 0, updateIntent(context), 0));
		return views;
	}

	private static Intent updateIntent(Context context) {
		Intent update = new Intent(context, MaopaoedService.class);
		update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		return update;
	}
}
