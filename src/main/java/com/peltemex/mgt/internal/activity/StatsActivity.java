/*
 * Weekly ranking screen with two tabs, friends and everyone, each with its own ListView and
 * StatListItemAdapter. A radio group switches the visible list and starts LoadStatsTask for a tab
 * only while that tab's adapter is null. The task fetches a Ranking for its scope in the
 * background, sorts the first group by points, and installs the adapter for the scope it started
 * with. Tapping a row opens UserDetailsActivity with that User. A logged-out broadcast finishes
 * the screen, and onDestroy releases both adapters.
 */
package com.peltemex.mgt.internal.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.peltemex.mgt.Maopao;
import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.control.ClickAction;
import com.peltemex.mgt.internal.control.UITitleBar;
import com.peltemex.mgt.internal.preferences.Preferences;
import com.peltemex.mgt.internal.types.Group;
import com.peltemex.mgt.internal.types.Ranking;
import com.peltemex.mgt.internal.types.User;
import com.peltemex.mgt.internal.widget.StatListItemAdapter;
import com.peltemex.mgt.util.AsyncLoadImage;

import java.util.Collections;
import java.util.Comparator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StatsActivity extends Activity {
	public static final String TAG = "StatsActivity";
	public static final boolean DEBUG = false;
	protected static Logger log = Logger.getLogger(StatsActivity.class.toString());
	StatListItemAdapter adapter, adapter_all;

	private ProgressDialog mProgressDialog;
	public ListView  list_stat, list_all;
	public RadioGroup rp;

	ProgressBar loadingPro;
	
	/**
	 * Scope passed to getPoints, either "friend" or "all". Each load keeps the scope it started
	 * with, so its result goes to that scope's tab.
	 */
	String friend = "friend";
	AsyncLoadImage imgtool;

	Handler mHandler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stats_activity);
		
		imgtool = ((MaopaoApplication)getApplication()).getImageLoadTool();
		UITitleBar uiTitleBar=(UITitleBar) findViewById(R.id.titleBar);
         if (uiTitleBar != null) {
             uiTitleBar.setLeftBtnClickListener(new ClickAction() {
                 public void dealClickAction(View v) {
                     finish();
                 }
             });

             uiTitleBar.initTitleContent("周排行", -1, -1);
            
         }
         
		registerReceiver(mLoggedOutReceiver, new IntentFilter("com.peltemex.mgt.internal.action.LOGGED_OUT"));
		log.log(Level.FINE, "onCreate!");
		
		loadingPro = (ProgressBar) findViewById(R.id.loading);
		rp = (RadioGroup) findViewById(R.id.stat_radio);

		// A tab is loaded only while it has no adapter; otherwise its cached list is only
		// refreshed.
		rp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (rp.getCheckedRadioButtonId() == R.id.stat_radio_friend) {
					friend = "friend";
					list_stat.setVisibility(View.VISIBLE);
					list_all.setVisibility(View.GONE);
					if (adapter == null)
						new LoadStatsTask().execute();
					else
						adapter.notifyDataSetChanged();
				} else {
					friend = "all";
					list_stat.setVisibility(View.GONE);
					list_all.setVisibility(View.VISIBLE);
					if (adapter_all == null)
						new LoadStatsTask().execute();
					else
						adapter_all.notifyDataSetChanged();
				}
			}
		});
		mHandler = new Handler();
		// This listener reads list_stat and list_all, so both lists must be found before any check
		// change fires it.
		list_stat = (ListView) findViewById(R.id.list_stats);
		list_stat.setFocusableInTouchMode(true);
		
		list_stat.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(
					AdapterView<?> parent, View view, int position, long id) {
				// Each row is a User, which is passed on as a parcel extra.
				Object item = parent.getAdapter().getItem(position);
				Intent i = new Intent(StatsActivity.this, UserDetailsActivity.class);
				final User user = (User) item;
	
				i.putExtra("com.peltemex.mgt.internal.UserDetailsActivity.EXTRA_USER_PARCEL", user);
				startActivity(i);
			}
		});
		list_all = (ListView) findViewById(R.id.list_stats_all);
		list_all.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(
					AdapterView<?> parent, View view, int position, long id) {
				Object item = parent.getAdapter().getItem(position);
				Intent i = new Intent(StatsActivity.this, UserDetailsActivity.class);
				final User user = (User) item;
	
				i.putExtra("com.peltemex.mgt.internal.UserDetailsActivity.EXTRA_USER_PARCEL", user);
				startActivity(i);
			}
		});
		// This check comes after both lists are found, because it can fire the change listener
		// that uses them.
		rp.check(R.id.stat_radio_friend);
		new LoadStatsTask().execute();
	}
	
	/**
	 * One ProgressDialog is created on first use and reused on later calls.
	 */
	private ProgressDialog showProgressDialog()
    {
        if (mProgressDialog == null)
        {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.loading_dialog_message));
            dialog.setIndeterminate(true);
            dialog.setCancelable(true);
            mProgressDialog = dialog;
        }
        mProgressDialog.show();
        return mProgressDialog;
    }

	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mLoggedOutReceiver);
		
		// Each adapter is released only if its tab was loaded.
		if (adapter != null) {
			adapter.removeObserver();
			adapter.clear();
		}
		if (adapter_all != null) {
			adapter_all.removeObserver();
			adapter_all.clear();
		}

	}

    /**
     * An IllegalArgumentException from dismiss is ignored.
     */
    private void dismissProgressDialog()
    {
        try
        {
            mProgressDialog.dismiss();
        }
        catch (IllegalArgumentException e)
        {
        }
    }

	private class LoadStatsTask extends AsyncTask<Void, Void, Ranking> {
    	public Exception mReason;
    	/**
    	 * The scope is captured when the task is created, so a tab switch during the load does not
    	 * send this result to the other tab.
    	 */
    	private final String mScope = friend;
    	
		@Override
		protected void onPostExecute(Ranking result) {
			loadingPro.setVisibility(View.GONE);
			if (friend.equals("friend")) {
				list_stat.setVisibility(ListView.VISIBLE);
				list_stat.requestFocusFromTouch();
			} else {
				list_all.setVisibility(ListView.VISIBLE);
				list_all.requestFocusFromTouch();
			}
	        // For a null result, the caught exception's message is shown if there is one,
	        // otherwise a generic message. An empty group list installs no new adapter.
	        if (result == null) {
	            if (mReason == null) {
	                //show toast
	                Toast.makeText(StatsActivity.this, "数据暂时无法获取!",Toast.LENGTH_SHORT).show();
	            } else {
	                Toast.makeText(StatsActivity.this, mReason.getMessage(), Toast.LENGTH_SHORT).show();
	            }
	        } else if(result.getGroupList().size()>0) {
	        	Group<User> group = (Group<User>) result.getGroupList().get(0);
				// Sorts by points from highest to lowest; for example, "12", "30", "30" become 30,
				// 30, 12. Every points value must parse as an integer.
				Collections.sort(group, new Comparator<User>() {
					public int compare(User user1, User user2) {
						int n1 = Integer.parseInt(user1.getPoints());
						int n2 = Integer.parseInt(user2.getPoints());
						if (n1 > n2)
							return -1;
						else if (n1 < n2)
							return 1;
						else
							return 0;
					}
				});
				if (mScope.equals("friend")) {
					adapter = new StatListItemAdapter(StatsActivity.this, group, imgtool);
					list_stat.setAdapter(adapter);
					list_stat.setSelection(0);

				} else {
					adapter_all = new StatListItemAdapter(StatsActivity.this, group, imgtool);
					list_all.setAdapter(adapter_all);
					list_all.setSelection(0);
				}
	        }
		}
		
		@Override
		protected void onPreExecute() {
			loadingPro.setVisibility(View.VISIBLE);
			list_stat.setVisibility(ListView.GONE);
			list_all.setVisibility(ListView.GONE);
			
		}
		
		@Override
		protected void onCancelled() {

	        dismissProgressDialog();
			
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected Ranking doInBackground(Void... params) {
			// The user id comes from default shared preferences. Any failure is stored in mReason
			// for onPostExecute and leaves rank null.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(StatsActivity.this);
			MaopaoApplication app = (MaopaoApplication) getApplication();
			Maopao fpp = app.getMaopao();
	        Ranking rank = null;
			try {
				Log.d("StatsActivity", mScope);
				rank = fpp.getPoints(Preferences.getUserId(prefs), null, mScope, null);

	        } catch (Exception e) {
	        	Log.d("StatsActivity", e.toString());
	            mReason = e;
	        }
	        
			return rank;
		}

	}
}
