/*
 * Shows the people who dug one checkin, which arrives as a parcelable intent extra, as a paged
 * list. TaskDiggs fetches each page off the main thread through the application's Maopao client
 * and hands the result back to onTaskDiggsComplete, which appends it to the StateHolder. The
 * StateHolder is returned from onRetainNonConfigurationInstance, so rows, the since id and a
 * running task survive recreation, and the task is pointed at the new activity. A non-empty since
 * id from the last response means more pages exist; reaching the list end then loads the next
 * page. The title bar's right button resets paging and reloads, and a logout broadcast closes the
 * screen.
 */
package com.peltemex.mgt.internal.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.peltemex.mgt.Maopao;
import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.app.LoadableListActivity;
import com.peltemex.mgt.internal.control.ClickAction;
import com.peltemex.mgt.internal.types.Checkin;
import com.peltemex.mgt.internal.types.Dig;
import com.peltemex.mgt.internal.types.Diggs;
import com.peltemex.mgt.internal.types.Group;
import com.peltemex.mgt.internal.types.User;
import com.peltemex.mgt.internal.widget.DiggsListAdapter;
import com.peltemex.mgt.util.NotificationsUtil;

public class CheckinDigListActivity extends LoadableListActivity {
	private static final String TAG = "CheckinDigListActivity";
	private static final boolean DEBUG = false;

	public static final String INTENT_EXTRA_CHECKIN = "com.peltemex.mgt.internal.CheckinDigListActivity.INTENT_EXTRA_CHECKIN";

	private DiggsListAdapter mListAdapter;
	private StateHolder mStateHolder;
	ListView mListView;
	private View mFooterView;
	
	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Closes this screen on logout; the receiver is unregistered in onPause when the
		// activity is finishing, and otherwise in onDestroy.
		registerReceiver(mLoggedOutReceiver, new IntentFilter("com.peltemex.mgt.internal.action.LOGGED_OUT"));
		
		Object retained = getLastNonConfigurationInstance();
		// A retained holder means this is a recreation, so the running task is re-pointed here;
		// otherwise its result would go to the old, destroyed instance.
		if (retained != null && retained instanceof StateHolder) {
			mStateHolder = (StateHolder) retained;
			if (mStateHolder.mSearchTask != null) {
				mStateHolder.mSearchTask.setActivity(this);
			}
		} else {
			
			// The checkin must be passed to us as an intent extra
			if (!getIntent().hasExtra(INTENT_EXTRA_CHECKIN)) {
				Log.e(TAG, "CheckinDigListActivity requires a checkin id  intent extras.");
				// Finishing inside onCreate goes straight to onDestroy, where isFinishing() is
				// true, so neither lifecycle path would unregister the receiver; onPause would
				// also fail on the still-null adapter.
				unregisterReceiver(mLoggedOutReceiver);
				finish();
				return;
			}
			
			mStateHolder = new StateHolder((Checkin)getIntent().getExtras().getParcelable(INTENT_EXTRA_CHECKIN));
		}
		ensureUi();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Cleanup happens only when the activity is really leaving; on a configuration change the
		// task and results must live on in the retained holder.
		if (isFinishing()) {
			mStateHolder.cancelAllTasks();
			mListAdapter.removeObserver();
			unregisterReceiver(mLoggedOutReceiver);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A non-finishing destroy is a recreation that onPause skipped, so unregistering here
		// covers that case without unregistering twice.
		if (!isFinishing()) {
			unregisterReceiver(mLoggedOutReceiver);
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return mStateHolder;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private void ensureUi() {
		mtitleBar.setIsNetWorkAction(true);
		
		mtitleBar.setLeftBtnClickListener(new ClickAction() {

			@Override
			public void dealClickAction(View v) {
				 CheckinDigListActivity.this.finish();
			}
			
		});
		
		mtitleBar.setRightBtnClickListener(new ClickAction() {

			@Override
			public void dealClickAction(View v) {
				// init clears the since id and the bind flag, so the next completion takes the
				// not-bound branch, which clears the old rows before adding the fresh first page.
				if(!mStateHolder.getIsRunningTask()){
					mStateHolder.init();
					mStateHolder.startTask(CheckinDigListActivity.this);
				}else {
					mtitleBar.onNetworkActivityEnd();
				}
			}
			
		});
		
		mListAdapter = new DiggsListAdapter(this, ((MaopaoApplication)getApplication()).getImgMan());
		mListAdapter.setOnDigListClickListener(new DiggsListAdapter.OnDigListClickListener() {
		
			@Override
			public void onClickUser(User paramUser,String friendIndex) {
				Intent userDetailsIntent = new Intent(CheckinDigListActivity.this, UserDetailsActivity.class);
				userDetailsIntent.putExtra("com.peltemex.mgt.internal.UserDetailsActivity.EXTRA_USER_PARCEL", paramUser);
				userDetailsIntent.putExtra("com.peltemex.mgt.internal.UserDetailsActivity.INTENT_EXTRA_BEHAVIOUR_ANALY_ORIGIN", "8:"+friendIndex);
				startActivity(userDetailsIntent);
			}
			
		});
		
		mListView = getListView();
		mListView.setSmoothScrollbarEnabled(true);
		
		mFooterView = LayoutInflater.from(this).inflate(R.layout.footerlist, null);
		mListView.addFooterView(mFooterView, null, false);
			
		mListView.setAdapter(mListAdapter);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
				// totalItemCount includes the footer, so this fires when the footer row is on
				// screen: first 5 plus 6 visible equals 11 total means the bottom is shown.
				if ((firstVisibleItem + visibleItemCount) == totalItemCount
						&& hasMoreInfo() && totalItemCount > 0) {					
					startTask();
				}
			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
		});
		
		mListView.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// With 11 entries and one footer, position 9 is the last dig row, so selecting it
				// with a key or trackball loads the next page.
				if (position == parent.getCount() -1 -mListView.getFooterViewsCount() && hasMoreInfo()) {
					startTask();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
			
		});
		
		// On rotation the activity will be recreated but we can jump back in
		// if our search task is still running or already completed
		if (mStateHolder.getResults().size() == 0) {
			startTask();
		}else {
			putSearchResultsInAdapter(mStateHolder.getResults());
		}
	}
	
	private void startTask() {
		 // The flag is set before launching, so the many onScroll callbacks during one fling start
		 // only one request.
		 if (!mStateHolder.getIsRunningTask()) {
			 mStateHolder.setIsRunningTask(true);
			 mStateHolder.startTask(this);
		 }
	}

	private void onStartTaskCheckins() {
		if (mListAdapter != null) {
			mStateHolder.setIsRunningTask(true);
		}
		ensureTitle(false);
		setProgressBarIndeterminateVisibility(true);
	}

	private void onTaskDiggsComplete(Diggs diggs, Exception ex) {
		 
		if (diggs != null) {
			// The new since id decides hasMoreInfo for everything below, so it must be stored
			// first.
			mStateHolder.setSinceID(diggs.getSinceid());
			if (!hasMoreInfo() && mListView.getFooterViewsCount() > 0 ) {
				if (mFooterView != null) {
					mListView.removeFooterView(mFooterView);
				}
			}
			// The first result after a reset replaces the list; later pages are appended to the
			// same group, and the adapter is given it again.
			if (!mStateHolder.isBindData()) {
				mStateHolder.clear();
				mStateHolder.setResults(diggs.getDiggs());
				putSearchResultsInAdapter(mStateHolder.getResults());
			}else {
				mStateHolder.setResults(diggs.getDiggs());
				mListAdapter.setGroup(mStateHolder.getResults());
			}
		} else {
			/*
			 * Toast that loading the diggs failed. Show the reason in the toast 
			 */
 
			NotificationsUtil.ToastReasonForFailure(this, ex);
		}

		mtitleBar.onNetworkActivityEnd();
		
		// Resets the running flag and drops the finished task, which lets startTask run again;
		// cancelling a finished AsyncTask has no effect.
		mStateHolder.cancelAllTasks();
	}

	private void ensureTitle(boolean finished) {
		if (finished) {				
		    setTitle(getString(R.string.title_search_finished_noquery));
		} else {
 			setTitle(getString(R.string.title_search_inprogress_noquery));
		}
	}
		
	private boolean hasMoreInfo() {
		// A null or empty since id both mean the last page has been reached.
		return !TextUtils.isEmpty(mStateHolder.getSinceID());
	}
	
	private class TaskDiggs extends AsyncTask<String, Void, Diggs>{

		private CheckinDigListActivity mActivity;
		private Exception mReason;
		
		public TaskDiggs(CheckinDigListActivity activity) {
			mActivity = activity;
		}
		
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Diggs doInBackground(String... params) {
			Diggs diggs = null;
			try{
				// params: origin id, origin type, user id, since id
				 MaopaoApplication maopaoApp 
                 = (MaopaoApplication) mActivity.getApplication();
				 Maopao maopao = maopaoApp.getMaopao();
				 // An exception here leaves diggs null and stores the cause, so onPostExecute
				 // takes the failure branch with that reason.
				 diggs = maopao.checkinDiggs(params[0],params[1],params[2],params[3]);
		
			}catch (Exception e) {
				mReason =e;
			}
			return diggs;
		}
		
		@Override
		protected void onPostExecute(Diggs diggs) {
			if(mActivity != null)
				mActivity.onTaskDiggsComplete(diggs, mReason);
		}
		
		public void setActivity(CheckinDigListActivity activity) {
			mActivity = activity;
		}
	}
	
	/**
	 * Holds everything that must outlive a configuration change: the checkin, every loaded dig,
	 * the paging cursor and the task in flight.
	 */
	private class StateHolder {
		private TaskDiggs mSearchTask;
		private boolean mIsRunningTask = false;
		private boolean mOnbind = false;
		private Checkin mCheckin;
		private Group<Dig> mDiggsAll;
		private String mSinceid;

		public StateHolder(Checkin checkin) {
			mCheckin = checkin;
			
			mSearchTask = null;
			mDiggsAll = new Group<Dig>();
		}
		
		public Group<Dig> getResults() {
			return mDiggsAll;
		}
		public boolean isBindData() {
			return mOnbind;
		}
		
		public void setOnBind(boolean isBind) {
			mOnbind = true;
		}
		
		public void setSinceID(String sinceid) {
			mSinceid = sinceid;
		}
		
		public String getSinceID() {
			return mSinceid;
		}
		
		public void init() {
			mOnbind = false;
			mSinceid = null;
		}
		
		public void clear() {
			mDiggsAll.clear();
		}

		public void startTask(CheckinDigListActivity activity) {
			mSearchTask = new TaskDiggs(activity);
			// The origin type is fixed to checkin and the user id is passed as null; a null since
			// id asks for the first page.
			mSearchTask.execute(mCheckin.getId(),"checkin",null,mSinceid);
		}
		
		public void setResults(Group<Dig> results){
			// Null or empty pages are ignored and others are appended, so two pages of 20 give 40
			// rows.
			if (results != null && results.size() > 0) {
				mDiggsAll.addAll(results);
			}
		}
		
		public void setIsRunningTask(boolean isRunning) {
			mIsRunningTask = isRunning;
		}
		
		public void setCheckin(Checkin checkin) {
			mCheckin = checkin;
		}
		
		public Checkin getCheckin() {
			return mCheckin ;
		}
		
		public boolean getIsRunningTask() {
			return mIsRunningTask;
		}
		
		/**
		 * Also used after a normal completion, not only on exit, to clear the running state.
		 */
		public void cancelAllTasks() {
			if (mSearchTask != null) {
				mSearchTask.cancel(true);
				mSearchTask= null;
			}
			
			mIsRunningTask = false;
		}
	}
	
	public void putSearchResultsInAdapter(Group<Dig> searchResults) {
		mListAdapter.setGroup(searchResults);
		 
		mStateHolder.setOnBind(true);
	
		// While more pages exist the footer is removed and a fresh one added so exactly one footer
		// stays at the bottom; otherwise it is dropped.
		if (hasMoreInfo() ) {
			mListView.removeFooterView(mFooterView);
			mFooterView = LayoutInflater.from(this).inflate(R.layout.footerlist, null);
			mListView.addFooterView(mFooterView, null, false);
		} else {
			mListView.removeFooterView(mFooterView);
		}
		// The adapter is set again after the footer change so the list shows the current footer
		// state.
		mListView.setAdapter(mListAdapter);
	}
}
