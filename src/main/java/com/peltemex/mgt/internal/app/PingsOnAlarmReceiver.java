/*
 * Handles each alarm broadcast: when the network is available, PingsService.isPingsTime allows it
 * and the application is ready, it asks the application to run a message-sync task with the
 * argument "off". When the task reports at least one message and the preference
 * notification_synchromessage_count is above zero, a notification from SyncNotificationBuilder is
 * posted. The context and application are kept in fields so the completion callback can reach them
 * after onReceive has set them.
 */
package com.peltemex.mgt.internal.app;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.peltemex.mgt.internal.activity.MaopaoApplication;
import com.peltemex.mgt.internal.app.notification.SyncNotificationBuilder;
import com.peltemex.mgt.internal.providers.MaoPaoDBHelper;
import com.peltemex.mgt.internal.types.Group;
import com.peltemex.mgt.internal.types.SynchroMessage;
import com.peltemex.mgt.internal.types.SynchroMessages;

/**
 * 闹钟广播接收器，启动消息同步任务
 */
public class PingsOnAlarmReceiver extends BroadcastReceiver {

    private static final String TAG = "PingsOnAlarmReceiver";
    private static final boolean DEBUG = false;

    private MaopaoApplication mApplication;
    private Context mContext;
    
    private StateHolder mStateHolder = new StateHolder();

    @Override
    public void onReceive(Context context, Intent intent) {
        mApplication = (MaopaoApplication) context.getApplicationContext();
        // Kept for onTaskSynchroMessageComplete, which builds the notification from this context.
        mContext = context;
        if (mApplication.isNetworkAvailable()){

            if(PingsService.isPingsTime(context) && mApplication.isReady()){
                startTask();
            }
            
        }  
    }
    
    private void startTask(){
        mApplication.startSynchroMessageTask(new MaopaoApplication.SynchroMessageTaskAction() {

            public void OnTaskComplete(SynchroMessages result, Exception ex) {
                onTaskSynchroMessageComplete(result, ex);
            }
            
        }, "off");
    
    
    }
    
    private void onTaskSynchroMessageComplete(SynchroMessages result, Exception ex){

        // Only a non-null result holding at least one message can post a notification; ex is not
        // consulted, and a zero count in preferences suppresses it.
        if (result != null && result.getMessages().size() > 0) {
            int count = mApplication.getPrefs().getInt(
                    "notification_synchromessage_count", 0);
            if (count > 0) {
                
                SyncNotificationBuilder builder = new SyncNotificationBuilder(mContext,"你有新消息");
                NotificationManager nm = (NotificationManager) mContext
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                // The fixed id 2 makes each new notification replace the previous one instead of
                // stacking.
                nm.notify(2, builder.create());
                
            }
            
        }  
    
    }
    

    /**
     * Groups sync helpers: storing messages and their since-id through a MaoPaoDBHelper opened and
     * closed on each call, and reading or writing the static SYNCHRO_MESSAGE_REQUEST_RUNNING flag,
     * which is shared across the whole application.
     */
    private class StateHolder {
        boolean mRanOnce;
        Group<SynchroMessage> mSynchroMessage = new Group<SynchroMessage>();
        private String mSinceID;
        
        public StateHolder() {
        }
        public boolean storeSynchroMessageAndSinceid(SynchroMessages mess){
            boolean result = true;
            MaoPaoDBHelper dbHelper = new MaoPaoDBHelper(mContext);
            // The initial true is always overwritten by the helper's own result, and the helper is
            // closed before returning.
            result = dbHelper.storeSynchroMessageAndSinceid(mess);
            dbHelper.close();
            return result;
        }
        
        public String getSinceID() {
            return mSinceID;
        }
        public void setIsRunningTask(boolean isRunning) {
            MaopaoApplication.SYNCHRO_MESSAGE_REQUEST_RUNNING = isRunning;
       }
       public boolean getIsRunningTask() {
           return MaopaoApplication.SYNCHRO_MESSAGE_REQUEST_RUNNING;
       }
    }

}
