/*
 * Shows a screen with three buttons, each opening another activity for result under one shared
 * request code, and closes itself when any of them returns RESULT_OK. On creation it also
 * registers an observer for location updates with the application object. The first update
 * unregisters the observer and asks StateHolder to start a background task. That task sends the
 * last known latitude and longitude, the device id and the user id through the Maopao client.
 * StateHolder keeps the single task and a running flag, and onDestroy cancels the task and clears
 * the flags.
 */
package com.peltemex.mgt.internal.activity;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.peltemex.mgt.Maopao;
import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.types.ResponseData;
import com.peltemex.mgt.util.FocusChangedUtils;

import java.util.Observable;
import java.util.Observer;

/**
 * 注册界面，供用户选择注册方式
 */
public class RegisterActivity extends Activity {

    private static final String TAG = "RegisterActivity";
    private static boolean DEBUG = true;

    /**
     * One request code is shared by all three buttons, so onActivityResult cannot tell which
     * screen returned; any of them returning RESULT_OK closes this one.
     */
    public static int ACTIVITY_RESULT_LOGIN = 1;
    Button registerButton; // 注册按钮
    Button loginWithAccount; // 帐号登录按钮
    Button loginWithSina;

    String deviceId;

    Maopao maopao = null;
    MaopaoApplication mpapp = null;

    private StateHolder mStateHolder;

    Exception mReson = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        mpapp = (MaopaoApplication) getApplication();
        maopao = mpapp.getMaopao();
        // Read once here and used later by PostLocationTask on its background thread.
        deviceId = mpapp.getDeviceId_2();

        ((MaopaoApplication)getApplication()).requestLocationUpdates(mSearchLocationObserver);
        // The location observer calls mStateHolder, so it must exist before the first update is
        // delivered.
        mStateHolder = new StateHolder();
        // Builds the layout and wires the buttons; see ensureUI for the required call order.
        ensureUI();
    }
    
    @Override
    protected void onPause() {
        // Location updates are stopped whenever the activity leaves the foreground; onCreate is
        // the only place that registers the observer, so updates do not restart when it comes
        // back.
        super.onPause();
        ((MaopaoApplication)getApplication()).removeLocationUpdates(mSearchLocationObserver);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a running post task so it does not outlive the activity, and resets the running
        // flags.
        mStateHolder.cancelAllTasks();
    }

    /**
     * 初始化注册页面UI
     */
    public void ensureUI() {

        // Must run before setContentView, because Android rejects window feature requests once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.registeractivity);

        registerButton = (Button) findViewById(R.id.registeractivity_inputbox_button);
        loginWithAccount = (Button) findViewById(R.id.registeractivity_loginWithAccount);
        loginWithAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(RegisterActivity.this, LoginActivity.class),
                        ACTIVITY_RESULT_LOGIN);
            }
        });
        loginWithSina = (Button) findViewById(R.id.registeractivity_loginWithSinaAccount);
        loginWithSina.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(RegisterActivity.this,
                        LoginWithSinaActivity.class), ACTIVITY_RESULT_LOGIN);
            }
        });

        android.view.View.OnClickListener listener = new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(RegisterActivity.this, Register.class),
                        ACTIVITY_RESULT_LOGIN);
            }
        };
        registerButton.setOnClickListener(listener);

        FocusChangedUtils.setViewFocusChanged(loginWithAccount);
        FocusChangedUtils.setViewFocusChanged(loginWithSina);
        FocusChangedUtils.setViewFocusChanged(registerButton);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // For example, LoginActivity finishing with RESULT_OK closes this screen too;
        // RESULT_CANCELED leaves it open.
        if (requestCode == ACTIVITY_RESULT_LOGIN && resultCode == RESULT_OK)
            finish();
    }


	/**
	 * A single instance is kept so that the same reference can be passed to both the add and the
	 * remove calls on the application.
	 */
	private LocationObserver mSearchLocationObserver = new LocationObserver();
    /**
     * Observer used to receive location updates; posts the location once.
     */
    private class LocationObserver implements Observer {
        @Override
        public void update(Observable observable, Object data) {
            // Unregisters itself first so later updates are not delivered here; the running flag
            // in StateHolder guards the start as well.
            Log.d(TAG, "request location successful.");

            ((MaopaoApplication)getApplication()).removeLocationUpdates(mSearchLocationObserver);
            mStateHolder.startTaskPostLocation();
        }
    }
    
    /**
     * Owns the one PostLocationTask and the flag that prevents a second task from starting.
     */
    private class StateHolder {
        private PostLocationTask mLocationTask;
        boolean mIsRunningPostLocationTask = false;
        
        public StateHolder() {
            
        }
        
        public boolean getIsRunningPostLocationTask() {
            return mIsRunningPostLocationTask;
        }
        
        public void setIsRunningPostLocationTask(boolean isRunning) {
            mIsRunningPostLocationTask = isRunning;
        }
        
        public void cancelAllTasks() {
            if (mLocationTask != null) {
                mLocationTask.cancel(true);
                mLocationTask = null;
            }
            mIsRunningPostLocationTask = false;
            // Clears a static flag on the application class, so other code reading it sees no
            // request running.
            MaopaoApplication.SYNCHRO_MESSAGE_REQUEST_RUNNING = false;
        }
        
        public void startTaskPostLocation() {
            // Once set, the flag is cleared only by cancelAllTasks, so further calls do nothing
            // until then.
            if (!mIsRunningPostLocationTask) {
                mIsRunningPostLocationTask = true;
                mLocationTask = new PostLocationTask();
                mLocationTask.execute();
            }
        }
    }
    
    //update user's location to server
    private class PostLocationTask extends AsyncTask<Void, Void, ResponseData> {
        private Exception mReason;

        public PostLocationTask() {
        }
        @Override
        protected ResponseData doInBackground(Void... params) {

            // Stays null when there is no last known location or when the request throws, and
            // onPostExecute then logs nothing.
            ResponseData response = null;

            try {
            	Location location = mpapp.getLastKnownLocation();
            	if(location!=null){
	                Maopao maopao = mpapp.getMaopao();
	                // Coordinates are sent as decimal strings from String.valueOf, for example a
	                // latitude of 39.9 becomes "39.9".
	                response = maopao.postLocation(String.valueOf(location.getLatitude()),
	                		String.valueOf(location.getLongitude()),deviceId,mpapp.getUserId_2());
            	}
            } catch (Exception e) {
                // 记录发生的错误
                if (DEBUG) {
                    Log.d(TAG, "PostLocationTask: Exception request postLocation request.", e);
                }
                mReason = e;
            }
            return response;
        }

        @Override
        protected void onPostExecute(ResponseData result) {
            if (DEBUG) {
                Log.d(TAG, "PostLocationTask: onPostExecute()");
            }
            // A null result means no location was available or the request failed.
            if (result != null ) {
            	 if (DEBUG) {
                 	Log.d(TAG, result.getMessage() );
                 }
            }
        }
    }

}
