/*
 * Wraps AlarmManager to schedule broadcasts: repeating alarms to the receiver class given to the
 * constructor, and two one-shot alarms to ShowNotifyMessageReceiver told apart by the notify and
 * synchro actions. registerAlarm picks one of four repeating schedules by State and remembers the
 * last state, so asking for the same state twice sets nothing the second time. The cancel methods
 * remove the matching PendingIntent.
 */
package com.peltemex.mgt.internal.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.Calendar;

/**
 * 闹钟类
 */

public class MaoPaoAlarm {

    public static final String  ALARM_ACTION_TYPE_NOTIFY        = "notify";
    public static final String  ALARM_ACTION_TYPE_SYNCHRO       = "synchro"; 

    private static final boolean DEBUG                          = false;

    private static final String TAG                             = "MaoPaoAlarm";

    private Context             mContext;

    private AlarmManager        mAm;
    /**
     * The one PendingIntent behind every repeating schedule, so registering a new schedule
     * replaces the previous one in AlarmManager instead of adding a second alarm.
     */
    private PendingIntent       mAs;
    private PendingIntent       mNotifyAs;
    private PendingIntent       mSynchroAs;
    
    private static final int    INTERVAL_CHANGE_DELAY           = 10;  // 10 seconds
    private static final int    INTERVAL_FAST_DELAY             = 1;   // 1 seconds
    /**
     * 10 * 60 * 1000 = 600000 ms, ten minutes.
     */
    private static final long   INTER_STANDBY                   = 10 * 60 * 1000L;
    private static final int    SERVICE_ACTIVITY_HOUR           = 8;   // 08:00
    private static final int    SERVICE_SHUTDOWN_HOUR           = 20;  // 20:00
    private static final long   INTERVAL_ACTIVE                 = 10 * 60 * 1000L;
    private static final long   INTERVAL_ACTIVE_DELAY           = 30 * 1000L;
    
    public enum State {
        LOW,        // 闹钟从8:00开始，每10分钟唤醒一次
        ACTIVE,     // 闹钟30秒后开始，每10分钟唤醒一次
        FAST,       // 闹钟1秒后开始，每10分钟唤醒一次
        CHANGE,     // 闹钟10秒后开始，每10分钟唤醒一次
    };

    /**
     * Null until the first registerAlarm; cancelAlarm does not clear it, so registerAlarm with the
     * state last registered returns false and sets no alarm.
     */
    private State mCurrentState = null;
    
    public MaoPaoAlarm(Context context, Class<? extends BroadcastReceiver> cls){
        mAm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        mContext = context;
        Intent i = new Intent(context,cls);
        mAs = PendingIntent.getBroadcast(context, 0, i, 0);
        Intent notifyIntent = new Intent(context, ShowNotifyMessageReceiver.class);
        notifyIntent.setAction(ALARM_ACTION_TYPE_NOTIFY);
        // Both one-shot intents share request code 0 and the same receiver, but their actions
        // differ, so they are distinct PendingIntents and cancelling one leaves the other set.
        mNotifyAs = PendingIntent.getBroadcast(context, 0, notifyIntent, 0);
        
        Intent synchroIntent = new Intent(context, ShowNotifyMessageReceiver.class);
        synchroIntent.setAction(ALARM_ACTION_TYPE_SYNCHRO);
        mSynchroAs = PendingIntent.getBroadcast(context, 0, synchroIntent, 0);
    }
    
    public void cancelAlarm() {
        mAm.cancel(mAs);
    }
    
    public void cancelNotifyAlarm() {
        mAm.cancel(mNotifyAs);
    }
    
    /**
     * Repeats on mAs every INTER_STANDBY (ten minutes), first firing the given number of seconds
     * from now; it does not update mCurrentState.
     */
    public void registerDelayNotifyAlarm(int second) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, second);
        final long startTime = calendar.getTimeInMillis();
        mAm.setRepeating(AlarmManager.RTC_WAKEUP,
                startTime, INTER_STANDBY, mAs);
    }
    
    public void registerNotifyAlarm() {
        Calendar calendar = Calendar.getInstance();
        // One-shot alarm five seconds from now, on the wall clock.
        calendar.add(Calendar.SECOND, 5);
        final long startTime = calendar.getTimeInMillis();
        mAm.set(AlarmManager.RTC_WAKEUP,
                startTime, mNotifyAs);
    }
    
    public void cancelSynchroAlarm() {
        mAm.cancel(mSynchroAs);
    }
    
    public void registerSynchroAlarm() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, 5);
        final long startTime = calendar.getTimeInMillis();
        mAm.set(AlarmManager.RTC_WAKEUP,
                startTime, mSynchroAs);
    }

    private void registerActiveAlarm() {
        // Uses the elapsed-realtime clock, so wall-clock changes do not move it: first fire 30000
        // ms from now, then every 600000 ms.
        long startTime = SystemClock.elapsedRealtime() + INTERVAL_ACTIVE_DELAY;
        mAm.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, startTime, INTERVAL_ACTIVE, mAs);
    }
    
    private void registerChangeAlarm() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, INTERVAL_CHANGE_DELAY);
        final long startTime = calendar.getTimeInMillis();
        mAm.setRepeating(AlarmManager.RTC_WAKEUP,
                startTime, INTERVAL_ACTIVE, mAs);
    }
    
    private void registerFastAlarm() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, INTERVAL_FAST_DELAY);
        final long startTime = calendar.getTimeInMillis();
        mAm.setRepeating(AlarmManager.RTC_WAKEUP,
                startTime, INTERVAL_ACTIVE, mAs);
    }
    
    private void registerStandbyAlarm() {
        Calendar calendar = Calendar.getInstance();
        // MILLISECOND is left at its current value, so the start is 08:00:00 today plus the
        // current milliseconds; when it is already past 08:00, for example 14:30, the start lies
        // in the past, AlarmManager fires at once, and it then repeats every ten minutes.
        calendar.set(Calendar.HOUR_OF_DAY, SERVICE_ACTIVITY_HOUR);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        // 今天8:00
        final long startTime = calendar.getTimeInMillis();
        
        mAm.setRepeating(AlarmManager.RTC_WAKEUP,
                startTime, INTERVAL_ACTIVE, mAs);
    }

    
    /**
     * 设置工作模式以及启动定时器
     * 
     * @param workState
     */
    public boolean registerAlarm(State workState) {
        boolean result = false;
        // Returns false without touching AlarmManager when the requested state equals the one last
        // registered.
        if (mCurrentState == workState)
            return result;

        switch (workState) {
        case LOW:
            registerStandbyAlarm();
            break;
        case ACTIVE:
            registerActiveAlarm();
            break;
        case FAST:
            registerFastAlarm();
            break;
        case CHANGE:
            registerChangeAlarm();
            break;
        default:
            // nothing
            break;
        }

        // Reached for every other state, so it returns true and records the new state.
        result = true;
        mCurrentState = workState;
        return result;
    }

    public State getCurrentState() {
        return mCurrentState;
    }
}
