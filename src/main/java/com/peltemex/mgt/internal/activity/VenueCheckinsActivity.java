/*
 * Shows a venue's checkins as a sectioned list, with one section for each non-empty inner group
 * returned by the venueCheckins call. Loaded data and the background task live in a StateHolder
 * that onRetainNonConfigurationInstance hands to the next instance, so a rotation redraws retained
 * results instead of refetching. Loading starts with startTask, which cancels any earlier task and
 * launches TaskCheckins. That task's onPreExecute marks the holder busy, and its onPostExecute
 * stores the results and rebuilds the adapter. An observer on the checkin action manager refetches
 * after a checkin is deleted and patches counts in place after a comment or digg, while a
 * logged-out broadcast closes the screen.
 */
package com.peltemex.mgt.internal.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.Toast;

import com.peltemex.mgt.Maopao;
import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.app.LoadableListActivity;
import com.peltemex.mgt.internal.control.ClickAction;
import com.peltemex.mgt.internal.types.Checkin;
import com.peltemex.mgt.internal.types.Group;
import com.peltemex.mgt.internal.types.User;
import com.peltemex.mgt.internal.types.Venue;
import com.peltemex.mgt.internal.widget.SeparatedListAdapter;
import com.peltemex.mgt.internal.widget.VenueCheckinListAdapter;
import com.peltemex.mgt.util.CheckinActionManager;
import com.peltemex.mgt.util.NotificationsUtil;
import com.peltemex.mgt.util.UserUtils;

import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

/**
 * VenueCheckinsActivity lists the checkins at a venue, grouped into sections.
 * 
 */
public class VenueCheckinsActivity extends LoadableListActivity {

	public static final String TAG = "VenueCheckinsActivity";
	public static final boolean DEBUG = false;
	
	/**
	 * Key for the Venue parcel the launching intent must carry; without it, and with no retained
	 * holder, onCreate logs an error and finishes.
	 */
	public static final String INTENT_EXTRA_VENUE = "com.peltemex.mgt.internal.VenueCheckinsActivity.INTENT_EXTRA_VENUE";
	
	private static final int MENU_REFRESH = 0;

	private static final int ACTIVITY_CHECKIN = 200;
	
	private Observer mCheckinsObserver = new CheckinsObserver();
	ListView mListView;
	private SeparatedListAdapter mListAdapter;

	private StateHolder mStateHolder;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so the screen closes whenever the
	 * logged-out broadcast arrives while it exists.
	 */
	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {
		@Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
	};
		
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

        registerReceiver(mLoggedOutReceiver, new IntentFilter("com.peltemex.mgt.internal.action.LOGGED_OUT"));

        // A retained StateHolder takes precedence over the intent, so results and the task
        // reference survive a configuration change without a new request.
        Object retained = getLastNonConfigurationInstance();
        if (retained != null && retained instanceof StateHolder) {
        	mStateHolder = (StateHolder) retained;
        } else {    
        	if(!getIntent().hasExtra(INTENT_EXTRA_VENUE)) {
	        	Log.e(TAG, "VenueCheckinsActivity requires a venue parcel its intent extras.");
	        	finish();
	        	return;
        	}
        	mStateHolder = new StateHolder((Venue) getIntent().getExtras().getParcelable(INTENT_EXTRA_VENUE));
        }
       
        ((MaopaoApplication)getApplication()).getCheckinActionManager().addObserver(mCheckinsObserver);
        
        ensureUi();
    }
	
	@Override
	public void onPause() {	   
    	super.onPause();
	}
	
	@Override
    protected void onDestroy() {        
        super.onDestroy();
        
        if(mCheckinsObserver != null){
        	((MaopaoApplication)getApplication()).removeCheckinActionObservable(mCheckinsObserver);
        }
        
        if (mStateHolder != null) {
        	// Cancels any in-flight fetch and clears the running flag; a cancelled AsyncTask does
        	// not deliver onPostExecute, so no result reaches this finished activity.
        	mStateHolder.cancelAllTasks();
        }

        if (mListAdapter != null) {
        	mListAdapter.removeObserver();
        }
        unregisterReceiver(mLoggedOutReceiver);
    }
	
	@Override
    public Object onRetainNonConfigurationInstance() {      
        // The next instance's onCreate receives this holder from getLastNonConfigurationInstance.
        return mStateHolder;
    }
	
	private void ensureUi(){
		mtitleBar.setIsNetWorkAction(true);
		
		mtitleBar.setLeftBtnClickListener(new ClickAction() {
			@Override
			public void dealClickAction(View object) {
				finish();
			}
		});
		
		mtitleBar.setRightBtnClickListener(new ClickAction() {
			@Override
			public void dealClickAction(View object) {
				// Refresh starts a fetch only when none is running; otherwise it just ends the
				// title bar's network indicator.
				if (!mStateHolder.getIsRunningTask()) {
					mStateHolder.startTask(VenueCheckinsActivity.this);
				} else {
					mtitleBar.onNetworkActivityEnd();
				}
				
			}
		});   
        		
		// set up the sectioned list adapter
        mListAdapter = new SeparatedListAdapter(this);
        mListView = getListView();
        mListView.setSmoothScrollbarEnabled(true);
        mListView.setOnItemClickListener(new OnItemClickListener() {
        	@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only friends or the current user open the checkin detail, with fromType 6 and
				// the checkin id; anyone else gets a toast saying they must be friends to see the
				// history.
				Checkin checkin = (Checkin) parent.getAdapter().getItem(position);
				if(UserUtils.isFriend(checkin.getUser()) || UserUtils.isSelf(checkin.getUser())){
					Intent intent = new Intent(VenueCheckinsActivity.this, CheckinDetailsNewActivity.class);
					intent.putExtra("fromType", 6);
					intent.putExtra("checkinId", checkin.getId());
					startActivity(intent);
				}else{
					Toast.makeText(VenueCheckinsActivity.this, "你们还不是好友，成为好友才能查看历史！", Toast.LENGTH_SHORT).show();
				}
			}
		});
        
        setTitle(getString(R.string.venue_checkins_activity_title, mStateHolder.getVenue().getName()));
        // A fresh holder starts with an empty group, so zero results means nothing has been loaded
        // yet and a fetch starts; otherwise the retained results are redrawn.
        if (mStateHolder.getResults().size() == 0) {
        	startTask();
        } else {
        	putSearchResultsInAdapter(mStateHolder.getResults());
        }
    }
	
	/**
	 * Cancels before starting, so the holder tracks at most one TaskCheckins; with no holder
	 * nothing happens.
	 */
	private void startTask() {
		if (mStateHolder != null) {
			mStateHolder.cancelAllTasks();
			mStateHolder.startTask(this);
		}
	}
	
	private void onStartTaskCheckins() {
		// if the adapter is set up, set the is running flag
        if (mListAdapter != null) {
			mStateHolder.setIsRunningTask(true);	
        }

        mtitleBar.onNetworkActivityStart();
		setProgressBarIndeterminateVisibility(true);
	}
	
	/**
	 * On success the results replace the holder's data and the list is rebuilt. Null results,
	 * which is what the task returns after an exception, leave the old list and toast the reason.
	 * cancelAllTasks then drops the task reference and resets the running flag, so refresh can
	 * start again.
	 */
	private void onTaskCheckinsComplete(Group<Group<Checkin>> results, Exception ex) {
        if (results != null) {
        	mStateHolder.setResults(results);
        	putSearchResultsInAdapter(mStateHolder.getResults());
        } else {
			NotificationsUtil.ToastReasonForFailure(this, ex);
        }
                
        mtitleBar.onNetworkActivityEnd();
        setProgressBarIndeterminateVisibility(false);
        mStateHolder.cancelAllTasks();
	}
	
	private boolean hasMoreInfo() {
		// TextUtils.isEmpty treats null and an empty since id alike, so both mean no more info.
		return !TextUtils.isEmpty(mStateHolder.getSinceID());
	}
	
	/**
     * Rebuilds the list sections from the given checkin groups, or shows the empty view.
     *
     * @param searchResults
     */
    public void putSearchResultsInAdapter(Group<Group<Checkin>> searchResults) {
    	
    	// remove the observers on the old adapter before clearing it
    	mListAdapter.removeObserver();
    	mListAdapter.clear();
    	
    	// Each non-empty inner group becomes one section keyed by its type, and empty groups are
    	// skipped; for example, groups of sizes 4, 0 and 2 give two sections.
    	if(searchResults != null && searchResults.size() > 0){
    		int size = searchResults.size();
    		for(int i = 0;i < size;i ++){
    			Group<Checkin> list = searchResults.get(i);
    			
    			if(list.size() > 0){
        	        // Each section gets its own VenueCheckinListAdapter, all sharing the
        	        // application's image manager.
        	        VenueCheckinListAdapter adapter = new VenueCheckinListAdapter(this, ((MaopaoApplication)getApplication()).getImgMan());
        	        adapter.setOnCheckinClickListener(new VenueCheckinListAdapter.OnCheckinClickListener() {
						@Override
						public void onClickDetail(Checkin checkin) {
							Intent intent = new Intent(VenueCheckinsActivity.this, CheckinDetailsNewActivity.class);
							intent.putExtra("fromType", 6);
							intent.putExtra("checkinId", checkin.getId());
							startActivity(intent);	
						}
						
						@Override
						public void onClickUser(User user) {
							// A user tap opens that user's details as a parcel, with add-friend
							// options enabled.
							Intent intent = new Intent(VenueCheckinsActivity.this, UserDetailsActivity.class);
							intent.putExtra("com.peltemex.mgt.internal.UserDetailsActivity.EXTRA_USER_PARCEL", user);
							intent.putExtra("com.peltemex.mgt.internal.UserDetailsActivity.EXTRA_SHOW_ADD_FRIEND_OPTIONS", true);
							startActivity(intent);
						}
					});
        	        adapter.setGroup(list);
        	        mListAdapter.addSection(list.getType(), adapter);
    			}
    		}
    		
    		mListView.setAdapter(mListAdapter);
    		
    	}else{
    		setEmptyView();
    	}
    	
    }
    
    /**
     * Patches the matching checkin in the holder's groups, then tells the outer adapter to redraw.
     */
    private void updateCheckin(Checkin checkin){
    	mStateHolder.updateCheckin(checkin);
    	mListAdapter.notifyDataSetChanged();
    }
    
    /**
     * Static, so the task holds the activity only through the explicit mActivity field, which
     * setActivity can replace.
     */
    private static class TaskCheckins extends AsyncTask<String, Void, Group<Group<Checkin>>> {

    	private VenueCheckinsActivity mActivity;
    	private Exception mReason;
    	
    	public TaskCheckins(VenueCheckinsActivity activity) {
    		mActivity = activity;
    	}
    	
		@Override
		protected void onPreExecute() {
			mActivity.onStartTaskCheckins();
		}

		@Override
		protected Group<Group<Checkin>> doInBackground(String... params) {
			Group<Group<Checkin>> checkins = null;
			try {
				MaopaoApplication maopaoApp = ((MaopaoApplication) mActivity.getApplication());
				Maopao maopao = maopaoApp.getMaopao();
				// Parameters arrive in the order StateHolder.startTask passes them: venue id,
				// "30", then null.
				checkins = maopao.venueCheckins(params[0], params[1], params[2]);
 			} catch (Exception ex) {
 				// Any failure is kept and null is returned, so onPostExecute sends the exception
 				// to the failure toast.
 				mReason = ex;
			}
			return checkins;
		}

		@Override
		protected void onPostExecute(Group<Group<Checkin>> results) {
			if (mActivity != null) {
				mActivity.onTaskCheckinsComplete(results, mReason);
			}
		}
		
		public void setActivity(VenueCheckinsActivity activity) {
			mActivity = activity;
		}
    }
    
	/**
     * Simple state holder for holding data to configuration changes.
     *
     */
    private static class StateHolder {
    	private boolean mIsRunningTask;
    	private boolean mOnbind;
    	private Venue mVenue;
    	private String mSinceid;
    	/**
    	 * Groups of checkins, one per list section; it starts empty so ensureUi knows to fetch.
    	 */
    	private Group<Group<Checkin>> mCheckinsAll;
    	private Intent mPreparedResult;
    	private TaskCheckins mSearchTask;
        
        public StateHolder(final Venue venue) {
        	mIsRunningTask = false;
        	mVenue = venue;
        	mOnbind = false;
        	mPreparedResult = null;
        	mSearchTask = null;
        	mCheckinsAll = new Group<Group<Checkin>>();
        }

        public void updateCheckin(Checkin checkin){
        	Iterator<Group<Checkin>> iter1 = mCheckinsAll.iterator();
        	while(iter1.hasNext()){
        		Group<Checkin> group = iter1.next();
        		Iterator<Checkin> iter2 = group.iterator();
        		while(iter2.hasNext()){
        			Checkin c = iter2.next();
        			// The break leaves only the inner loop, so a matching id in later groups is
        			// also updated. Only comment count, digg count and the digged flag are copied.
        			if(c.getId().equals(checkin.getId())){
        				c.getStats().setCommentcount(checkin.getStats().getCommentcount());
        				c.getStats().setDiggcount(checkin.getStats().getDiggcount());
        				c.setDigged(checkin.HasDigged());
        				break;
        			}
        		}
        	}
        }
        
        public Group<Group<Checkin>> getResults(){
        	return mCheckinsAll;
        }
        
        public boolean isBindData() {
        	return mOnbind;
        }
        
        public void setOnBind(boolean onbind) {
        	mOnbind = true;
        }
        
        public Intent getPreparedResult() {
        	return mPreparedResult;
        }
        
        public void setSinceID(String sinceid){
        	this.mSinceid = sinceid;
        }
        
        public String getSinceID() {
        	return mSinceid;
        }
        
        /**
         * Execute the search task.
         *
         * @param caller
         */
        public void startTask(VenueCheckinsActivity caller) {
        	mSearchTask = new TaskCheckins(caller);
        	// Calls venueCheckins with this venue's id, the string "30" and a null third argument.
        	mSearchTask.execute(mVenue.getId(), "30", null);
        }
        
        public void setPreparedResult(Intent preparedResult) {
        	mPreparedResult = preparedResult;
        }
        
        public void setResults(Group<Group<Checkin>> results) {
        	// Callers must pass non-null results; onTaskCheckinsComplete calls this only when
        	// results are non-null.
        	mCheckinsAll = results;
        	
        	Iterator<Group<Checkin>> iterGroup = results.iterator();
        	while(iterGroup.hasNext()){
        		Group<Checkin> group = iterGroup.next();
        		Iterator<Checkin> iterCheckin = group.iterator();
        		while(iterCheckin.hasNext()){
        			Checkin checkin = iterCheckin.next();
        			// Every checkin is stamped with the holder's venue, replacing whatever venue
        			// it arrived with.
        			checkin.setVenue(mVenue);
        		}
        	}
        }
        
        public void setIsRunningTask(boolean isRunningTask) {
        	mIsRunningTask = isRunningTask;
        }
        
        public Venue getVenue() {
        	return mVenue;
        }

        public void setVenue(Venue venue) {
        	mVenue = venue;
        }
        
        public boolean getIsRunningTask() {
        	return mIsRunningTask;
        }
        
        public void cancelAllTasks() {
        	if (mSearchTask != null) {
        		mSearchTask.cancel(true);
        		mSearchTask = null;
        	}
        	// The running flag is reset even when no task exists.
        	mIsRunningTask = false;
        }
    }
	
	private final class CheckinsObserver implements Observer{
		@Override
		public void 
		update(Observable observable, Object data) {
			// The observable is assumed to be a CheckinActionManager. On DelCheckin a refetch
			// starts unless one is already running. On Comment or Dig, data must be the changed
			// Checkin, which is patched in place. Other action types are ignored.
			final CheckinActionManager tmpObservable = ( CheckinActionManager) observable;
			final CheckinActionManager.ActionType actionType = tmpObservable.getActionType();
			if(actionType == CheckinActionManager.ActionType.DelCheckin){
				if(!mStateHolder.getIsRunningTask()){
        			mStateHolder.startTask(VenueCheckinsActivity.this);
        		}
			}else if(actionType == CheckinActionManager.ActionType.Comment || 
					actionType == CheckinActionManager.ActionType.Dig){
				updateCheckin((Checkin)data);
			}
		}
	}
	
}
