/*
 * On any broadcast received, builds a MaoPaoAlarm aimed at PingsOnAlarmReceiver and registers the
 * ACTIVE schedule: first alarm 30 seconds later, then every ten minutes.
 */
package com.peltemex.mgt.internal.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 开机启动
 * 
 */
public class OnBootReceiver extends BroadcastReceiver {
    public static final String TAG = "OnBootReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        MaoPaoAlarm mAlarm = new MaoPaoAlarm(context,
                PingsOnAlarmReceiver.class);
        mAlarm.registerAlarm(MaoPaoAlarm.State.ACTIVE);
    }

}
