/*
 * Shows the locally stored private-message conversations as a paged list inside a tab parent,
 * reading more rows from the database on a background task when the user reaches the end of the
 * list. StateHolder owns the loaded rows, the total count and the running task, and it is handed
 * back through onRetainNonConfigurationInstance so a configuration change keeps both.
 * PrivateMessageStateTask reads one page at the current list size, appends it on the UI thread and
 * reports to onTaskSynchroMessageComplete, which updates the footer and the empty view. Four
 * broadcast receivers reload or patch the list, or close the screen.
 */
package com.peltemex.mgt.internal.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.app.LoadableListActivity;
import com.peltemex.mgt.internal.providers.MaoPaoDBHelper;
import com.peltemex.mgt.internal.types.Group;
import com.peltemex.mgt.internal.types.PrivateMessageState;
import com.peltemex.mgt.internal.widget.PrivateMessageStateAdapter;
import com.peltemex.mgt.util.NotificationsUtil;

public class PrivateMessageListActivity extends LoadableListActivity {
	private static final String TAG ="PrivateMessageListActivity";
	private static final boolean DEBUG = false;
	
	/**
	 * True only between onResume and onPause; the new-message receiver uses it to decide whether
	 * to reset the pending private count.
	 */
	private boolean mIsCurrentActivity = true;
	
	public static final String ACTION_PRIVATE_MESSAGE_UPDATE = "private_message_update";
	final static int DIALOG_OPERATE_OPTIONS = 1010;
	
	private SharedPreferences mPrefs;
	MaopaoApplication mApplication;
	
	private PrivateMessageStateAdapter mListAdapter;
	private SynchroMessageTabActivity mParentActivity;

	private StateHolder mStateHolder;
	private ListView mListView;
	private boolean isMarkRead = true;
	private View mFooterView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
        // Each receiver registered here is unregistered in onDestroy, so the two sets must be kept
        // paired.
        registerReceiver(mLoggedOutReceiver, new IntentFilter("com.peltemex.mgt.internal.action.LOGGED_OUT"));
        registerReceiver(mSynchroNewReceiver, new IntentFilter("com.maopao.new.message"));
        registerReceiver(mSynchroUpdateReceiver, new IntentFilter(ACTION_PRIVATE_MESSAGE_UPDATE));
        registerReceiver(mSynchroSendReceiver, new IntentFilter("private_message_send"));
		
        mApplication = (MaopaoApplication)getApplication();
        mPrefs = mApplication.getPrefs();
        
		// Non-null only when the activity is rebuilt after a configuration change and the previous
		// instance returned its StateHolder.
		final Object data = getLastNonConfigurationInstance();
		mParentActivity = (SynchroMessageTabActivity)getParent();
        
		// Must run before either branch, because both the restore path and task completion use
		// mListAdapter, mListView and mFooterView.
		ensureUi();

		if (data == null || !(data instanceof StateHolder)) {
			mStateHolder = new StateHolder(this);
			startLoadDBDataTask();
		} else {
			mStateHolder = (StateHolder) data;
			// Repoint the retained holder and any running task at this new instance so completion
			// callbacks reach the live activity.
			mStateHolder.mActivity = this;
			if (mStateHolder.mTaskPrivateMessageState != null) {
				mStateHolder.mTaskPrivateMessageState.setActivity(this);
			}
			// Rebinds rows already loaded instead of querying the database again.
			putSearchResultsInAdapter(mStateHolder.getMessage());
		}		
	}
	
	@Override
    protected void onResume() {
		super.onResume();
		mIsCurrentActivity = true;
		
		// Always true here because the previous line sets it; opening the tab zeroes the stored
		// private pending count.
		if (mIsCurrentActivity) {
			SharedPreferences.Editor editor= mPrefs.edit();
			editor.putInt("message_temp_count_private", 0);
			editor.commit();
		}
	}
	
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key is reported as unhandled and super is not called.
        switch (keyCode) {
            default:
                return false;
        }
    }
	
	@Override
    public void onPause() {
		super.onPause();
	    mIsCurrentActivity = false;
		
		// Tasks are cancelled only when finishing; on a configuration change they keep running
		// inside the retained StateHolder.
		if (isFinishing()) {
			mStateHolder.cancelAllTasks();		
			mListAdapter.removeObserver();
		}
	}
	
	@Override
	public int getNoSearchResultsStringId() {
		return R.string.no_message_results;
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		return mStateHolder;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		unregisterReceiver(mSynchroNewReceiver);
		unregisterReceiver(mLoggedOutReceiver);
		unregisterReceiver(mSynchroUpdateReceiver);
		unregisterReceiver(mSynchroSendReceiver);
	}
	
	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog alertDialog = null;
    	AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
    	
        // Any id other than DIALOG_OPERATE_OPTIONS yields a null dialog.
        switch (id) {
        case DIALOG_OPERATE_OPTIONS:
        	AlertDialog.Builder builder = new AlertDialog.Builder(this); 
			builder.setTitle(R.string.attention_all)
		     	   .setMessage(R.string.delete_text)
		     	   .setNegativeButton(R.string.cancel, null)
		     	   .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			     		public void onClick(DialogInterface dialog, int item) {
			     			
			     		}
			     	});
			alertDialog = builder.create();
			break;
        }
        
        return alertDialog;
    }
	
	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			PrivateMessageListActivity.this.finish();
		}
	};
	
	private BroadcastReceiver mSynchroNewReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Number of private messages that arrived since the count was last reset to zero.
			int message_count = mPrefs.getInt("message_temp_count_private", 0);
			boolean messageIsFirstRun = intent.getBooleanExtra("message_is_first_run", true);
			
			// The running flag is a static on MaopaoApplication, so a load started by any instance
			// suppresses this refresh.
			if (mStateHolder.getIsRunningTask()) {
				return;
			}
			// Example: not first run with a pending count of 0 does nothing; a count of 3 reloads.
			if (messageIsFirstRun || message_count > 0) {
				//刷新界面
				InitTotalMessageCount();
				// Clearing first makes getMessagesDataFromDB use offset 0, so the first page is
				// read again from scratch.
				mStateHolder.clear();
				putSearchResultsInAdapter(mStateHolder.getMessagesDataFromDB());
				if (mIsCurrentActivity) {
					SharedPreferences.Editor editor= mPrefs.edit();
					editor.putInt("message_temp_count_private", 0);
					editor.commit();
				}	
			}
		}
	};
	
	private BroadcastReceiver mSynchroUpdateReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			
			// updateMessage copies the unread count from this parcel onto every loaded row with
			// the same user id.
			PrivateMessageState message = (PrivateMessageState)intent.getExtras().get("com.peltemex.mgt.internal.SendPrivateMessageActivity.EXTRA_MESSAGE_USER_PARCEL");
			notifyDataChange(message);
			mParentActivity.initGroupButtonText(3);
		}
	};
	
	private BroadcastReceiver mSynchroSendReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// Same reload as the new-message receiver, but unconditional and without the
			// running-task check.
			InitTotalMessageCount();
			mStateHolder.clear();
			putSearchResultsInAdapter(mStateHolder.getMessagesDataFromDB());
		}
	};
	
	private void ensureUi() {
		
		mtitleBar.setVisibility(View.GONE);
		mListAdapter = new PrivateMessageStateAdapter(this, ((MaopaoApplication)getApplication()).getImgMan());
		mListView=getListView();
        mListView.setSmoothScrollbarEnabled(true);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				PrivateMessageState message = (PrivateMessageState)parent.getItemAtPosition(position);
				mParentActivity.showOperateDialog(message);	
			}   	
        });
        
        mFooterView =  LayoutInflater.from(this).inflate(R.layout.footerlist, null);
        // The footer is added before setAdapter and marked not selectable; it shows while more
        // rows remain.
        mListView.addFooterView(mFooterView, null, false);
        mListView.setAdapter(mListAdapter);
        
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    				
    			// Example: first visible 5, 6 visible, 11 total (footer included) means the end is
    			// shown; the load guard stops repeat scroll events from starting several tasks.
    			if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount > 0) {
    				if (hasMoreInfo()) {    					
    					startLoadDBDataTask();
    				}
    			}
        	}
        });
        
        mListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Example: 11 items with one footer gives position 9, the last message row, so
				// keyboard selection of it also loads the next page.
				if (position == parent.getCount()-1-mListView.getFooterViewsCount()) {
					if (hasMoreInfo()) {
						startLoadDBDataTask();
					}
					
				}  				
			}

			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
	}
	
	private boolean hasMoreInfo() {
		
		return  mStateHolder.hasMoreInfo();
	}
	
	private void ensureSearchResults() {
		
		// Only adapter rows count here, so the footer never hides the empty view.
		if (mListAdapter.getCount() > 0) {
			setShowListView();
		} else {
			setEmptyView();
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		
		super.onNewIntent(intent);	
	}	
	
	
	private void InitTotalMessageCount() {
		MaoPaoDBHelper dbheHelper = new MaoPaoDBHelper(this);
		// The total private-message count in the database drives hasMoreInfo and the footer.
		mStateHolder.setTotalMessageCount(dbheHelper.getGroupSynchroMessageCount("private"));
		dbheHelper.close();
	}
	
	/**
	 * Holds everything that must survive a configuration change: loaded rows, total count, load
	 * flags and the page task.
	 */
	private class StateHolder {
		private PrivateMessageStateTask mTaskPrivateMessageState;
		
		Group<PrivateMessageState> mPrivateMessageState;
		private String mSinceID;
		private int mLoadType;
		private PrivateMessageListActivity mActivity;
		boolean mHasMore;
		/**
		 * Becomes true once rows have been bound; selects the first-bind path on task completion
		 * and skips reloading the total.
		 */
		boolean mRanOnce; //绑定数据标示
		private int mTotalMessageCount;
		private boolean mHasNew;
		/**
		 * Guards startLoadDBDataTask so only one page load is pending at a time.
		 */
		public boolean mIsOnLoadData;
		
        public StateHolder(PrivateMessageListActivity activity) {
        	mTotalMessageCount = 0;
        	mHasNew = false;
        	mActivity = activity;
        	mPrivateMessageState = new Group<PrivateMessageState>();
        	mRanOnce = false;
        	mTotalMessageCount = 0;
        	mIsOnLoadData = false;
		}
        
        public static final int LOAD_TYPE_REFRESH = 0;
        public static final int LOAD_TYPE_PARTIAL = 1;
        
        public void setLoadType(int requestType) {
			mLoadType = requestType;
		}
        
        public int getLoadType() {
			return mLoadType;
		}
        
        public boolean hasNewMessage() {
        	return mHasNew;
        }
        
        public void setHasNewMessage(boolean hasNew) {
        	mHasNew = hasNew;
        }
        
        public void clear() {
        	mPrivateMessageState.clear();
        }
        
        public void setTotalMessageCount(int count) {
        	mTotalMessageCount = count;
        }
        
        public boolean hasMoreInfo() {
        	
        	// Example: 25 messages in the database with 20 loaded gives true; 20 of 20 gives
        	// false.
        	return mTotalMessageCount > mPrivateMessageState.size();
        }
        
        public void updateMessage(PrivateMessageState message) {
        	for (PrivateMessageState item : mPrivateMessageState) {
        		if (item.getUserId().equals(message.getUserId())) {
        			item.setUnReadConut(message.getUnReadConut());
        		}
        	}
        }
        
		public Group<PrivateMessageState> getMessagesDataFromDB() {
			// Appends the next page to the live list itself, using its current size as the offset.
			return loadMessages(mPrivateMessageState.size(), mPrivateMessageState);
		}

		private Group<PrivateMessageState> loadMessages(int offset, Group<PrivateMessageState> target) {
			
			MaoPaoDBHelper dbheHelper = new MaoPaoDBHelper(mActivity.getApplicationContext());
	    	Cursor dataCursor = null;
	    	
			try {
				// The offset is the number of rows already held; page size is decided by the query
				// helper.
				dataCursor = dbheHelper.queryGroupSynchroMessage(offset, "private");
				
				// On an empty result moveToFirst is false and target is returned unchanged.
				if (dataCursor.moveToFirst())  
				{
					PrivateMessageState message = new PrivateMessageState(dataCursor);
					target.add(message);
					while(dataCursor.moveToNext())
					{
						message = new PrivateMessageState(dataCursor);
						target.add(message);	
					}
				}
			} finally {
				// Cursor and helper are closed even when reading throws; errors from closing are
				// swallowed.
				if (dataCursor != null && !dataCursor.isClosed()) {
					try {
						dataCursor.close();
					} catch (Exception ignore) {}
				}
				if (dbheHelper != null) {
					try {
						dbheHelper.close();
					} catch (Exception ignore) {
						
					}
				}			
			}
			
			return target;
		}
 
        public Group<PrivateMessageState> getMessage() {
			return mPrivateMessageState;
		}
        
        public String getSinceID() {
        	return mSinceID;
        }
        
        public void setIsRunningTask(boolean isRunning) {
       		// A static on the application object, shared by every instance of this screen.
       		MaopaoApplication.SYNCHRO_MESSAGE_REQUEST_RUNNING = isRunning;
        }
        
        public boolean getIsRunningTask() {
        	return MaopaoApplication.SYNCHRO_MESSAGE_REQUEST_RUNNING;	
        }
        
        public void setIsOnLoadData(boolean isRunning) {
        	mIsOnLoadData = isRunning;
        }
        
        public boolean getIsOnLoadData() {
        	return mIsOnLoadData;
        }
        
        public void cancelAllTasks() {
        	
        	if (mTaskPrivateMessageState != null) {
        		mTaskPrivateMessageState.cancel(true);
        		mTaskPrivateMessageState = null;
        	}
        	// Cleared on cancel so later loads are not blocked by a task that will never report
        	// back.
        	MaopaoApplication.SYNCHRO_MESSAGE_REQUEST_RUNNING = false;
        }
        
        public void startTaskSynchroMessage() {
        	// Set before execute so receivers checking the flag skip their reload while the page
        	// is read.
        	MaopaoApplication.SYNCHRO_MESSAGE_REQUEST_RUNNING = true;
        	mTaskPrivateMessageState = new PrivateMessageStateTask(mActivity);
        	mTaskPrivateMessageState.execute();
		}
        
        public boolean isBindData() {
        	return mRanOnce;
        }
        
        public void setOnBind(boolean ran) {
        	mRanOnce = true;
        }
	}
	
	private class PrivateMessageStateTask extends AsyncTask<Void, Void, Void> {
    	
    	private Exception mReason;
    	private PrivateMessageListActivity mActivity;
    	private int mOffset;
    	private Group<PrivateMessageState> mPage;
    	
    	public PrivateMessageStateTask(PrivateMessageListActivity activity) {
    		
            mActivity = activity;
    	}
    	
    	public void setActivity(PrivateMessageListActivity activity) {
            mActivity = activity;
        }
    	
        @Override
        protected void onPreExecute() {
            // Captured on the UI thread so the background read and the later size check use the
            // same offset.
            mOffset = mStateHolder.getMessage().size();
        }
        
        @Override
        protected Void doInBackground(Void... params) {
        	 try {
        		 // The total is read only before the first bind; afterwards the receivers refresh
        		 // it.
        		 if (!mStateHolder.isBindData()) { //只绑定一次
        			 InitTotalMessageCount();
        		 }
        		 // Reads into a fresh group so the list shown by the adapter is not changed off
        		 // the UI thread.
        		 mPage = mStateHolder.loadMessages(mOffset, new Group<PrivateMessageState>());
             } catch(Exception e) {
                 mReason = e;
             }
        	
            return null;
        }
        
        @Override
        protected void onPostExecute(Void msg)
        {
            // The page is dropped if the list changed size meanwhile, e.g. offset 20 but a
            // receiver reset it to 15, avoiding gaps or duplicates.
            if (mPage != null && mStateHolder.getMessage().size() == mOffset) {
                for (PrivateMessageState item : mPage) {
                    mStateHolder.getMessage().add(item);
                }
            }
            // Set at construction and replaced by setActivity after a configuration change.
            if (mActivity != null) {
                mActivity.onTaskSynchroMessageComplete(mReason);
            } 
        }
    }
	
	private void onTaskSynchroMessageComplete(Exception reason) {
		if (reason == null) {
			// Once everything is loaded the footer is removed so it no longer suggests more rows.
			if (!hasMoreInfo()) {
				if (mListView.getFooterViewsCount() > 0 && mFooterView != null) {
					mListView.removeFooterView(mFooterView);
				}
			}
			// startLoadDBDataTask always sets LOAD_TYPE_PARTIAL, so its loads clear the loading
			// flag here.
			if (mStateHolder.getLoadType() == StateHolder.LOAD_TYPE_PARTIAL) {
				if (!mStateHolder.isBindData()) {
					putSearchResultsInAdapter(mStateHolder.getMessage());
				} else {
					// After the first bind only the adapter's group is refreshed, leaving footer
					// and adapter in place.
					mListAdapter.setGroup(mStateHolder.getMessage());
				}
				
				mStateHolder.setIsOnLoadData(false);
			}
			
		} else {
			NotificationsUtil.ToastReasonForFailure(this, reason);
			mStateHolder.setIsOnLoadData(false);
		}
		ensureSearchResults();
		// Clearing the shared flag last lets receivers and later loads run again.
		mStateHolder.setIsRunningTask(false);
	}
	
	public void notifyDataChange(PrivateMessageState message) {
		
		mStateHolder.updateMessage(message);
		mListAdapter.notifyDataSetChanged();
	}
	
	public void putSearchResultsInAdapter(Group<PrivateMessageState> searchResults) {
    	mListAdapter.setGroup(searchResults);
    	mStateHolder.setOnBind(true);
    	
		// A fresh footer is inflated and added while more rows remain; with none left it is just
		// removed.
		if (hasMoreInfo()) {
            mListView.removeFooterView(mFooterView);
            mFooterView =  LayoutInflater.from(this).inflate(R.layout.footerlist, null);
    		mListView.addFooterView(mFooterView, null, false);
		} else {
            mListView.removeFooterView(mFooterView);
		}
    	// Setting the adapter again lets the list pick up the footer change.
    	mListView.setAdapter(mListAdapter);
    }
	
	private void startTask(int reqeustType)
    {
		if (!mStateHolder.getIsRunningTask()) {
			mStateHolder.setLoadType(reqeustType);
			
			mStateHolder.startTaskSynchroMessage();
		} else {
			// With a task already running none is started; only the title bar's network indicator
			// is ended.
			mtitleBar.onNetworkActivityEnd();
		}
    }
	
	private void startLoadDBDataTask() {
		// Repeated scroll or selection events are ignored until the pending load reports back.
		if (!mStateHolder.getIsOnLoadData() ) {
			mStateHolder.setIsOnLoadData(true);
			mStateHolder.setLoadType(StateHolder.LOAD_TYPE_PARTIAL);
			mStateHolder.startTaskSynchroMessage();
		}
	}
}
