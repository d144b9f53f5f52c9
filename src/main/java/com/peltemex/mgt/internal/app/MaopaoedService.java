/*
 * Handles widget update intents on the IntentService worker thread: when the application is ready
 * it fetches check-ins with the argument "-1", joins them into one block of text and writes it
 * into every FriendsAppWidgetProvider widget. Intents with any other action are ignored.
 */
package com.peltemex.mgt.internal.app;

import android.app.IntentService;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.RemoteViews;

import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.activity.MaopaoApplication;
import com.peltemex.mgt.internal.appwidget.FriendsAppWidgetProvider;
import com.peltemex.mgt.internal.types.Checkin;
import com.peltemex.mgt.internal.types.Checkins;
import com.peltemex.mgt.internal.types.Group;

/**
 * Background service for widget related work. Most of the application state
 * for this service is kept in the application object
 * 
 */
public class MaopaoedService extends IntentService {

    private static final String TAG   = "MaopaoedService";
    private static final boolean DEBUG = false;

    public MaopaoedService() {
        super("MaopaoedService");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())) {
            updateWidgets();
        }
    }

    private void updateWidgets() {
        MaopaoApplication maopaoed = (MaopaoApplication) getApplication();
        Checkins checkins = null;
        // 如果登陆成功, 报到
        if (maopaoed.isReady()) {
            try {
                // A failing fetch returns before any widget is touched, so widgets keep their old
                // text; when the application is not ready, checkins stays null and every widget
                // gets empty text.
                checkins = maopaoed.getMaopao().checkins("-1");
            } catch (Exception e) {
                return;
            }
        }
        
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(this,
                FriendsAppWidgetProvider.class));
        
        // The newest check-ins, one a line: "name: venue shout".
        StringBuilder text = new StringBuilder();
        if (checkins != null && checkins.getCheckin() != null) {
            // Day groups are flattened in order, and a newline goes only before entries after the
            // first. For example, two check-ins give "A: Park hi" and "B: " on two lines, where B
            // has no venue and no shout.
            for (Group<Checkin> day : checkins.getCheckin()) {
                for (Checkin checkin : day) {
                    if (text.length() > 0) {
                        text.append("\n");
                    }
                    // Each check-in needs a non-null user; a missing venue just drops the venue
                    // name and its trailing space.
                    text.append(checkin.getUser().getUserName()).append(": ");
                    if (checkin.getVenue() != null) {
                        text.append(checkin.getVenue().getName()).append(" ");
                    }
                    text.append(checkin.getShout() == null ? "" : checkin.getShout());
                }
            }
        }
        for(int i=0;i<appWidgetIds.length;i++){
            // A fresh RemoteViews is built for each widget id, each holding the same text.
            RemoteViews views = FriendsAppWidgetProvider.views(this);
            views.setTextViewText(R.id.widgetCheckins, text);
            appWidgetManager.updateAppWidget(appWidgetIds[i], views);
        }
    }
}
