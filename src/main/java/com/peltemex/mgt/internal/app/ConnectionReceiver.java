/*
 * Reacts to a broadcast by checking the network: when it is up, PingsService is not already
 * running, PingsService.isPingsTime allows it and the application is ready, it takes a static wake
 * lock and starts PingsService; when the network is down it stops PingsService.
 */
package com.peltemex.mgt.internal.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.peltemex.mgt.internal.activity.MaopaoApplication;

/**
 * 监听与服务器的连接状态改变
 */
public class ConnectionReceiver extends BroadcastReceiver {
    private static final String TAG = "ConnectionReceiver";
    private static final boolean DEBUG = false;

    private MaopaoApplication mApplication;


    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG,"ConnectionReceiver test.");
        // Reassigned on every broadcast, and the cast requires the app's Application class to be
        // MaopaoApplication.
        mApplication = (MaopaoApplication)context.getApplicationContext();
        
        //Check PingsService
        
        boolean pingsIsRuning = mApplication.IsPingsServiceRunning();
        if(pingsIsRuning) Log.i(TAG,"PingsService is already running.");
        
        if(mApplication.isNetworkAvailable()) {
                if(!pingsIsRuning && PingsService.isPingsTime(context) && mApplication.isReady()) {
                WakefulService.acquireStaticLock(context);//持有唤醒锁后启动服务
                context.startService(new Intent(context,PingsService.class));
            }
        }
        else {//停止服务
            context.stopService(new Intent(context,PingsService.class));
        }
        
    }

}
