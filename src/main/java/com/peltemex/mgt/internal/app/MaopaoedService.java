package com.peltemex.mgt.internal.app;

import android.app.IntentService;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;

import com.peltemex.mgt.internal.activity.MaopaoApplication;
import com.peltemex.mgt.internal.appwidget.FriendsAppWidgetProvider;

/**
 * Background service for widget related work. Most of the application state
 * for this service is kept in the application object
 * 
 */
public class MaopaoedService extends IntentService {

    private static final String TAG   = "MaopaoedService";
    private static final boolean DEBUG = false;

    public MaopaoedService() {
        // The name is given to the IntentService worker thread, which handles one intent at a
        // time.
        super("MaopaoedService");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction());
    }

    private void updateWidgets() {
        // The cast requires the application class to be MaopaoApplication.
        MaopaoApplication maopaoed = (MaopaoApplication) getApplication();
        // 如果登陆成功, 报到
        if (maopaoed.isReady()) {
            try {
                // Any failure of the checkins call returns early, so widget ids are not looked up.
                maopaoed.getMaopao().checkins("-1");
            } catch (Exception e) {
                return;
            }
        }
        
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(this,
                FriendsAppWidgetProvider.class));
        
        for(int i=0;i<appWidgetIds.length;i++){
        }
    }
}
