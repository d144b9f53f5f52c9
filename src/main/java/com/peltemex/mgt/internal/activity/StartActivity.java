/*
 * Splash screen that checks for network access and plays a logo zoom animation. It then either
 * reuses an existing session or logs in with the device id in the background. Success leads to
 * MainActivity, anything else to RegisterActivity. onCreate sets mpApp and mHandler before
 * ensureUI, because the later steps use both. When the animation ends it starts prepareToStartup,
 * whose onPostExecute posts the navigation through mHandler so the splash stays for at least the
 * requested delay. onDestroy clears mHandler so a pending navigation cannot run after the activity
 * is gone.
 */
package com.peltemex.mgt.internal.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.peltemex.mgt.Maopao;
import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.widget.Workspace;

public class StartActivity extends Activity{

	private static boolean DEBUG = true;
	private static String TAG = "StartActivity";
	
	Maopao maopao;
	MaopaoApplication mpApp;
	View start_icon;
    private SharedPreferences myPreferences;
    String version;
    
    private Workspace leadViewPager;
    private LayoutInflater mInflater;

    ImageView logo;

    Handler mHandler;

    Exception mReson;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        mpApp = (MaopaoApplication)getApplication();
        maopao = mpApp.getMaopao();
		
		//get current version
        mHandler = new Handler();
        version = MaopaoApplication.getVer(this);
		
		ensureUI();
    }

    @Override
    protected void onDestroy()
    {
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
    
    public void ensureUI(){
        // The title feature must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.start_activity);
		// Without a network, the activity shows a toast and finishes without attempting a login.
		if(mpApp.isNetworkAvailable())
		{
			myPreferences = (SharedPreferences)((MaopaoApplication) getApplication()).getPrefs();
			myPreferences.getString("lastversion", "");
			start_icon = findViewById(R.id.start_icon);
			logo = (ImageView)findViewById(R.id.mplogo);
			Animation mpLogoAnimation = AnimationUtils.loadAnimation(this, R.anim.maopao_zoom_out);
			logo.setAnimation(mpLogoAnimation);
			
			mpLogoAnimation.setAnimationListener(new Animation.AnimationListener(){
	
				@Override
		     	public void onAnimationEnd(Animation animation) {
		            logo.setVisibility(View.VISIBLE);
		            start_icon.setVisibility(View.VISIBLE);
		        	// Login starts only once the animation has finished, with a 1500 ms minimum
		        	// splash time.
		        	new prepareToStartup(1500).execute();
		     	}
	
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
	
				@Override
				public void onAnimationStart(Animation animation) {
					
				}
			});
		}
		else
		{
			Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
			finish();
		}
    }

    private boolean prepareTaskRunning = false;

    /**
     * Runs the login off the UI thread. It returns true when the app is already ready or the
     * device-id login succeeds; delay is the minimum total time before navigation.
     */
    class prepareToStartup extends AsyncTask<Void, Void, Boolean>
    {
        private long delay = 1500;//milliseconds
        private long time = 0;

        public prepareToStartup(int delay)
        {
            this.delay = delay;
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean found = false;
            try {
                time = System.currentTimeMillis();

                // isReady short-circuits, so an existing session makes no login call. An exception
                // leaves found false, which routes to registration, and is kept in mReson for
                // logging.
                found = mpApp.isReady() ? true : mpApp.loginWithDeviceId(null);
                
               }
               catch (Exception e)
               {
                   if(DEBUG)Log.d(TAG, e.toString());
                  mReson = e;
               }
            return  found;
        }
        
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);

            if(mReson != null)
            {
                if(DEBUG)Log.d(TAG, mReson.toString());
            }
            // elapsed milliseconds since the task started
            time = System.currentTimeMillis() - time;
            // Waits only for what is left of delay. With delay 1500 and a 400 ms login, navigation
            // is posted after 1100 ms; a 2000 ms login posts it at 0.
            final long mDelay = time > delay ? 0 :  delay - time;

            if (result)
            {
                mHandler.postDelayed(new Runnable()
                {
                    public void run()
                    {
                      Intent i = new Intent(StartActivity.this, MainActivity.class);
                      startActivity(i);
              		  // Finishing here removes the splash from the back stack, so Back does not
              		  // return to it.
              		  finish();
                    }
                }, mDelay);
            }
            else
            {
            	mHandler.postDelayed(new Runnable(){
            		public void run(){
                        Intent i = new Intent(StartActivity.this, RegisterActivity.class);
                        startActivity(i);
                		finish();
            		}
                },mDelay);
                
            }
            prepareTaskRunning = false;
        }
    }

}
