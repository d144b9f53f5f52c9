/*
 * Shows a private message conversation with one user and loads its rows from the local database a
 * page at a time as the list is scrolled to the end. StateHolder keeps the loaded messages, the
 * total row count and the PrivateMessageState from the intent, and survives configuration changes.
 * PrivateMessageChatTask reads a page off the UI thread and reports to
 * onTaskSynchroMessageComplete. New-message and sent-message broadcasts reload from the first
 * page. Loading an unread row arms markMessageRead, which marks the rows read in the database and
 * broadcasts an update.
 */
package com.peltemex.mgt.internal.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.app.LoadableListActivity;
import com.peltemex.mgt.internal.control.ClickAction;
import com.peltemex.mgt.internal.control.UITitleBar;
import com.peltemex.mgt.internal.providers.MaoPaoDBHelper;
import com.peltemex.mgt.internal.types.Group;
import com.peltemex.mgt.internal.types.PrivateMessage;
import com.peltemex.mgt.internal.types.PrivateMessageState;
import com.peltemex.mgt.internal.types.User;
import com.peltemex.mgt.internal.widget.PrivateMessageChatAdapter;
import com.peltemex.mgt.util.NotificationsUtil;

public class PrivateMessageChatActivity extends LoadableListActivity {
	private static final String TAG = "PrivateMessageChatActivity";
	private static final boolean DEBUG = false;
	/**
	 * Key of the extra that carries the conversation's PrivateMessageState; the update broadcast
	 * reuses the same key.
	 */
	public final static String EXTRA_MESSAGE_STATE_PARCEL ="com.peltemex.mgt.internal.SendPrivateMessageActivity.EXTRA_MESSAGE_USER_PARCEL";
	MaopaoApplication mApplication;

	private PrivateMessageChatAdapter mListAdapter;
	private StateHolder mStateHolder;
	private View mFooterView;
	/**
	 * True from onResume until a non-finishing onPause, so marking as read only happens while the
	 * screen is in front.
	 */
	private boolean mIsCurrentActivity = true;
	/**
	 * Cleared when a loaded row is unread and set again once the database marking succeeds.
	 */
	private boolean isMarkRead =true;
	private boolean mHasReadNewMessage=false;

	private ListView mListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered here and unregistered in onDestroy, so these receivers still act while the
		// screen is paused.
		registerReceiver(mLoggedOutReceiver, new IntentFilter(
				"com.peltemex.mgt.internal.action.LOGGED_OUT"));
		registerReceiver(mSynchroNewReceiver, new IntentFilter(
				"com.maopao.new.message"));
		registerReceiver(mSynchroSendReceiver, new IntentFilter(
				"private_message_send"));
		
		
		// A StateHolder retained across a configuration change is reused; any other value starts a
		// fresh conversation.
		final Object data = getLastNonConfigurationInstance();
		mApplication = (MaopaoApplication)getApplication();
		ensureUi();
		if (data == null || !(data instanceof StateHolder)) {
			mStateHolder = new StateHolder(this);
			final Bundle extras = getIntent().getExtras();
			if (extras == null) {
				finish();
			} else {
				if (extras.containsKey(EXTRA_MESSAGE_STATE_PARCEL)) {
					mStateHolder.setState((PrivateMessageState) extras
							.get(EXTRA_MESSAGE_STATE_PARCEL));
				}
				startLoadDBDataTask();
			}
		} else {
			// The holder and its running task are pointed at this new instance, so their callbacks
			// update the current views.
			mStateHolder = (StateHolder) getLastNonConfigurationInstance();
			mStateHolder.mActivity = this;
			if (mStateHolder.mTaskPrivateMessageState != null) mStateHolder.mTaskPrivateMessageState.setActivity(this);
			this.putSearchResultsInAdapter(mStateHolder.getMessage());
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		mIsCurrentActivity = true;
		markMessageRead();
	}

	private void sendUpdateIntent(){
		if(this.mHasReadNewMessage){
			Intent mIntent=new Intent();
			mIntent.putExtra(
					EXTRA_MESSAGE_STATE_PARCEL,
					mStateHolder.getState());
			mIntent.setAction("private_message_update");
			sendBroadcast(mIntent);
		}
	}
	
	private void markMessageRead(){
		// Runs only in the foreground and only while loaded unread rows are still unmarked.
		if (this.mIsCurrentActivity
				&& !this.isMarkRead) {
			Handler mHandler = new Handler();
			// The handler is created on the main thread, so the marking runs there about 500 ms
			// later.
			mHandler.postDelayed(new Runnable() {
				public void run() {
					try {
						MaoPaoDBHelper dbheHelper = new MaoPaoDBHelper(
								PrivateMessageChatActivity.this);
						int unReadConut = dbheHelper.markUnReadPrivateMessage(
								PrivateMessageChatActivity.this.mStateHolder
										.getState().getUserId(),
										PrivateMessageChatActivity.this.mStateHolder
										.getMessage().size());
						dbheHelper.close();
						// A result of -1 leaves isMarkRead false, so the next onResume, reload or
						// completed page tries again.
						if(unReadConut!=-1){
							PrivateMessageChatActivity.this.isMarkRead =true;
							PrivateMessageChatActivity.this.mStateHolder.getState().setUnReadConut(unReadConut);
							sendUpdateIntent();
						}
						final SharedPreferences.Editor editor = mApplication.getPrefs().edit();
						// The stored temporary private-message count is reset even when the
						// marking returned -1.
						editor.putInt("message_temp_count_private", 0);
						editor.commit();
					} catch (Exception e) {
					}
				}
			}, 500);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// When finishing, the task is cancelled and the app-wide running flag is cleared.
		// Otherwise the in-memory rows are flagged read, so the list shows them as read on return.
		if (isFinishing()) {
			mStateHolder.cancelAllTasks();

		} else {
			mIsCurrentActivity = false;
			Handler mHandler = new Handler();
			mHandler.post(new Runnable() {
				public void run() {
					try {
						if(PrivateMessageChatActivity.this.mStateHolder.hasNewMessage()){
							PrivateMessageChatActivity.this.mStateHolder.updateMessage();
							PrivateMessageChatActivity.this.mListAdapter.setGroup(PrivateMessageChatActivity.this.mStateHolder.getMessage());
							PrivateMessageChatActivity.this.mStateHolder.setHasNewMessage(false);
						}
					} catch (Exception e) {
					}
				}
			});
		}
	}

	@Override
	public int getNoSearchResultsStringId() {
		return R.string.no_message_results;
	}

	/**
	 * Handing back the holder keeps the loaded messages and the running task across a rotation.
	 */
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
		unregisterReceiver(mSynchroSendReceiver);
	}

	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	private BroadcastReceiver mSynchroNewReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Ignored while any message task is running. This runs on the UI thread, so
			// runOnUiThread inside getMessagesDataFromDB adds the first page at once and the
			// returned list already holds it.
			if (!mStateHolder.getIsRunningTask()) {
				InitTotalMessageCount();
				mStateHolder.clear();
				putSearchResultsInAdapter(mStateHolder.getMessagesDataFromDB());
				markMessageRead();
			}
		}
	};
	
	private BroadcastReceiver mSynchroSendReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Unlike the new-message receiver, this reloads even while a task is running.
			InitTotalMessageCount();
			mStateHolder.clear();
			putSearchResultsInAdapter(mStateHolder.getMessagesDataFromDB());
		}
	};

	private void ensureUiTitle() {
		mtitleBar = (UITitleBar) findViewById(R.id.titleBar);
		mtitleBar.setIsNetWorkAction(false);
		mtitleBar.setLeftBtnClickListener(new ClickAction() {
			@Override
			public void dealClickAction(View view) {
				PrivateMessageChatActivity.this.finish();
				}
		});
		// The reply button opens SendPrivateMessageActivity with a User built from the
		// conversation state.
		mtitleBar.initRightBtn("回复",-1,R.drawable.title_button,true);
		mtitleBar.setRightBtnClickListener(new ClickAction() {
			@Override
			public void dealClickAction(View view) {
				User mUser = new User();
				mUser.setId(mStateHolder.getState().getUserId());
				mUser.setUserName(mStateHolder.getState().getUserName());
				mUser.setPhoto(mStateHolder.getState().getUserPhoto());
				Intent mIntent = new Intent(
						PrivateMessageChatActivity.this,
						SendPrivateMessageActivity.class);
				mIntent
						.putExtra(
								"com.peltemex.mgt.internal.SendPrivateMessageActivity.EXTRA_SEND_MESSAGE_USER_PARCEL",
								mUser);
				startActivity(mIntent);
			}
		});
	}

	private void ensureUi() {
		mListAdapter = new PrivateMessageChatAdapter(this);
		mListView = this.getListView();
		mListView.setSmoothScrollbarEnabled(true);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
			}
		});
		mFooterView = LayoutInflater.from(this).inflate(
				R.layout.footerlist, null);
		// The footer is added before setAdapter, as older ListView versions require.
		mListView.addFooterView(mFooterView, null, false);
		mListView.setAdapter(mListAdapter);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// The end of the list has been reached, for example 10 + 5 == 15 rows including
				// the footer, so the next page loads if the database holds more.
				if (firstVisibleItem + visibleItemCount == totalItemCount
						&& totalItemCount > 0) {
					if (hasMoreInfo()) {
						startLoadDBDataTask();
					}
				}
			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
		});
		mListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						// Keypad selection of the last data row triggers the same load. With 20
						// rows and 1 footer, the count is 21 and the load fires at position 19.
						if (position == parent.getCount() - 1 - mListView.getFooterViewsCount()) {
							if (hasMoreInfo()) {
								startLoadDBDataTask();
							}
						}
					}

					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		ensureUiTitle();
	}

	private boolean hasMoreInfo() {
		return mStateHolder.hasMoreInfo();
	}

	private void ensureSearchResults() {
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
		MaoPaoDBHelper dbheHelper = new MaoPaoDBHelper(
				PrivateMessageChatActivity.this);
		// The per-user total in the database is what hasMoreInfo compares against.
		mStateHolder.setTotalMessageCount(dbheHelper
				.getPrivateMessageDetailCountByUser(this.mStateHolder.getState()
						.getUserId()));
		dbheHelper.close();
	}

	private void onTaskSynchroMessageComplete(Exception reason) {
		if (reason == null) {
			// The footer is removed once every row is loaded.
			if (!this.hasMoreInfo() && this.mListView.getFooterViewsCount() > 0 && mFooterView != null) {
				this.mListView.removeFooterView(mFooterView);
			}
			if (this.mStateHolder.getLoadType() == StateHolder.LOAD_TYPE_PARTIAL) {
				// The first page goes through putSearchResultsInAdapter to set up the footer;
				// later pages only refresh the adapter.
				if (!this.mStateHolder.isBindData()) {
					this.putSearchResultsInAdapter(mStateHolder.getMessage());
				} else {
					mListAdapter.setGroup(mStateHolder.getMessage());
				}
				// Clearing the guard lets the next scroll start another page load.
				this.mStateHolder.setIsOnLoadData(false);
			}
		} else {
			NotificationsUtil.ToastReasonForFailure(this, reason);
			this.mStateHolder.setIsOnLoadData(false);
		}
		ensureSearchResults();
		markMessageRead();
		// Clears the app-wide flag that the new-message receiver and startTask check.
		mStateHolder.setIsRunningTask(false);
	}

	public void putSearchResultsInAdapter(Group<PrivateMessage> searchResults) {
		mListAdapter.setGroup(searchResults);
		mStateHolder.setOnBind(true);
		if (this.hasMoreInfo()) {
			// The footer is removed and inflated again, so exactly one fresh footer stays while
			// rows remain.
			this.mListView.removeFooterView(mFooterView);
			this.mFooterView = LayoutInflater.from(this).inflate(
					R.layout.footerlist, null);
			this.mListView.addFooterView(mFooterView, null, false);
		} else {
			this.mListView.removeFooterView(mFooterView);
		}
		this.mListView.setAdapter(mListAdapter);
	}

	/**
	 * Unlike startLoadDBDataTask, this is guarded by the app-wide running flag and, when busy,
	 * ends the title bar's network indicator.
	 */
	private void startTask(int reqeustType) {
		if (!mStateHolder.getIsRunningTask()) {
			mStateHolder.setLoadType(reqeustType);
			mStateHolder.startTaskSynchroMessage();
		}else{
			this.mtitleBar.onNetworkActivityEnd();
		}
	}

	private void startLoadDBDataTask() {
		// Only one page load at a time; the flag is cleared in onTaskSynchroMessageComplete.
		if (!mStateHolder.getIsOnLoadData()) {
			mStateHolder.setIsOnLoadData(true);
			mStateHolder.setLoadType(StateHolder.LOAD_TYPE_PARTIAL);
			mStateHolder.startTaskSynchroMessage();
		}
	}

	/**
	 * Holds the conversation data outside the activity, so it can be retained through
	 * onRetainNonConfigurationInstance.
	 */
	private class StateHolder {
		public static final int LOAD_TYPE_REFRESH = 0;
		public static final int LOAD_TYPE_PARTIAL = 1;
		public boolean mIsOnLoadData;
		boolean mHasMore;
		Group<PrivateMessage> mPrivateMessageDetail;
		private PrivateMessageChatTask mTaskPrivateMessageState;
		private String mSinceID;
		private PrivateMessageState mState;
		private int mTotalMessageCount = 0;
		private int mLoadType;
		private boolean mHasNew=false;
		private PrivateMessageChatActivity mActivity;
		boolean mRanOnce;

		public StateHolder(PrivateMessageChatActivity activity) {
			mActivity = activity;
			mPrivateMessageDetail = new Group<PrivateMessage>();
			mRanOnce = false;
			mTotalMessageCount = 0;
			mIsOnLoadData = false;
		}

		public void setLoadType(int type) {
			mLoadType = type;
		}

		public int getLoadType() {
			return mLoadType;
		}
		
		public boolean hasNewMessage(){
			return this.mHasNew;
		}

		public PrivateMessageState getState() {
			return mState;
		}

		public void setState(PrivateMessageState state) {
			mState = state;
		}
		
		public void setHasNewMessage(boolean has){
			this.mHasNew = has;
		}

		public void clear() {
			mPrivateMessageDetail.clear();
		}

		public void setTotalMessageCount(int count) {
			mTotalMessageCount = count;
		}

		public boolean hasMoreInfo() {
			// With a total of 25 and 20 loaded this is true; with 25 loaded, or a total of 0, it
			// is false.
			return mTotalMessageCount > mPrivateMessageDetail.size();
		}
		
		public void updateMessage(){
			// Changes only the in-memory rows; the database is marked by markMessageRead.
			for(PrivateMessage message:this.mPrivateMessageDetail){
				message.setIsRead(true);
			}
		}

		public Group<PrivateMessage> getMessagesDataFromDB() {
			// The query starts at the number of rows already loaded, so each call fetches the
			// following page.
			final int offset = mPrivateMessageDetail.size();
			final Group<PrivateMessage> page = new Group<PrivateMessage>();
			MaoPaoDBHelper dbheHelper = new MaoPaoDBHelper(
					PrivateMessageChatActivity.this);
			Cursor dataCursor = null;
			try {
				dataCursor = dbheHelper.getPrivateMessageDetailListByUser(this
						.getState().getUserId(), offset);
				if (dataCursor.moveToFirst()) {
					PrivateMessage mPrivateMessage = new PrivateMessage(
							dataCursor);
					// Any unread row sets the flags that make markMessageRead and sendUpdateIntent
					// act.
					if(!mPrivateMessage.isIsRead()){
						mActivity.mHasReadNewMessage =true;
						this.mHasNew=true;
						mActivity.isMarkRead =false;
					}
					page.add(mPrivateMessage);
					while (dataCursor.moveToNext()) {
						PrivateMessage nextMessage = new PrivateMessage(
								dataCursor);
						if(!nextMessage.isIsRead()){
							mActivity.mHasReadNewMessage =true;
							this.mHasNew =true;
							mActivity.isMarkRead =false;
						}
						page.add(nextMessage);
					}
				}
			} finally {
				// Cursor and helper are closed even when reading throws, and errors from closing
				// are ignored.
				if (dataCursor != null && !dataCursor.isClosed()) {
					try {
						dataCursor.close();
					} catch (Exception ex) {
					}
				}
				if (dbheHelper != null) {
					try {
						dbheHelper.close();
					} catch (Exception ex2) {
					}
				}
			}
			// The list is changed on the UI thread only; a page read before a reload is dropped.
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					// For example, with an offset of 20, a reload that cleared the list to 0 makes
					// the sizes differ, so the page is discarded.
					if (mPrivateMessageDetail.size() == offset) {
						mPrivateMessageDetail.addAll(page);
						mActivity.mListAdapter.setGroup(mPrivateMessageDetail);
					}
				}
			});
			// When called off the UI thread, the returned list may not hold the new page yet.
			return this.mPrivateMessageDetail;
		}

		public Group<PrivateMessage> getMessage() {
			return this.mPrivateMessageDetail;
		}

		public String getSinceID() {
			return mSinceID;
		}

		public void setIsRunningTask(boolean isRunning) {
			// The flag is static on MaopaoApplication, so it is shared by every instance of this
			// screen.
			MaopaoApplication.SYNCHRO_MESSAGE_REQUEST_RUNNING = isRunning;
		}

		public boolean getIsRunningTask() {
			return MaopaoApplication.SYNCHRO_MESSAGE_REQUEST_RUNNING;
		}

		public void setIsOnLoadData(boolean running) {
			this.mIsOnLoadData = running;
		}

		public boolean getIsOnLoadData() {
			return this.mIsOnLoadData;
		}

		public void cancelAllTasks() {
			if (mTaskPrivateMessageState != null) {
				mTaskPrivateMessageState.cancel(true);
				mTaskPrivateMessageState = null;
			}
			MaopaoApplication.SYNCHRO_MESSAGE_REQUEST_RUNNING = false;
		}

		public void startTaskSynchroMessage() {
			MaopaoApplication.SYNCHRO_MESSAGE_REQUEST_RUNNING = true;
			mTaskPrivateMessageState = new PrivateMessageChatTask(mActivity);
			mTaskPrivateMessageState.execute();
		}

		public boolean isBindData() {
			return this.mRanOnce;
		}

		public void setOnBind(boolean isBind) {
			this.mRanOnce = true;
		}
	}

	/**
	 * Counts the user's total before the first bind, then reads one page. Any exception is kept
	 * and passed to onTaskSynchroMessageComplete on the UI thread, which shows it as a toast.
	 */
	private class PrivateMessageChatTask extends
			AsyncTask<Void, Void, Void> {
		private Exception mReason;
		private PrivateMessageChatActivity mActivity;

		public PrivateMessageChatTask(PrivateMessageChatActivity activity) {
			mActivity = activity;
		}

		public void setActivity(PrivateMessageChatActivity activity) {
			mActivity = activity;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				if (!PrivateMessageChatActivity.this.mStateHolder.isBindData()) {
					PrivateMessageChatActivity.this.InitTotalMessageCount();
				}
				PrivateMessageChatActivity.this.mStateHolder.getMessagesDataFromDB();
			} catch (Exception e) {
				mReason = e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			// mActivity is swapped to the new instance after a rotation, so the result reaches the
			// live screen.
			if (mActivity != null) {
				mActivity.onTaskSynchroMessageComplete(mReason);
			}
		}
	}
}
