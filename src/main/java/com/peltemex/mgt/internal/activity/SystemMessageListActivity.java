/*
 * Shows the "system" group of synchronized messages from the local database as a paged list inside
 * a tab parent, and opens a detail screen that depends on each message's type. On first creation a
 * SynchroMessageTask reads the total count and the next page in the background, and
 * onTaskSynchroMessageComplete binds the adapter, adjusts the footer and marks messages read.
 * Scrolling to the end, or selecting the last row, loads another page while hasMoreInfo holds. A
 * new-message broadcast reloads the list from the start, and a logout broadcast finishes the
 * activity. StateHolder keeps the loaded messages and the running task across configuration
 * changes.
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
import com.peltemex.mgt.internal.providers.MaoPaoDBHelper;
import com.peltemex.mgt.internal.types.Group;
import com.peltemex.mgt.internal.types.SynchroMessage;
import com.peltemex.mgt.internal.types.SynchroMessages;
import com.peltemex.mgt.internal.widget.SynchroMessageAdapter;
import com.peltemex.mgt.util.NotificationsUtil;

public class SystemMessageListActivity extends LoadableListActivity {
	// UI
	private ListView mListView;
	private View mFooterView;
	private SharedPreferences mPrefs;

	/**
	 * True between onResume and onPause; markMessageRead does nothing while it is false, so
	 * messages loaded in the background stay unread.
	 */
	private boolean mIsCurrentActivity = true;
	/**
	 * Cleared by getMessagesDataFromDB whenever a loaded row is unread, and set back only after
	 * markMessageRead's database update returns.
	 */
	private boolean isMarkRead = true;
	/**
	 * Used only by disabeledMessagePrompt to schedule refreshMessageCountRunnable.
	 */
	private Handler mHandler = new Handler();
	private SynchroMessageAdapter mListAdapter;
	/**
	 * Returned from onRetainNonConfigurationInstance, so after a rotation the new instance gets
	 * the same loaded list and task back.
	 */
	private StateHolder mStateHolder;
	private SynchroMessageTabActivity mParentActivity;

	MaopaoApplication mApplication;
	private static final String TAG = "SystemMessageListActivity";
	private static final boolean DEBUG = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		registerReceiver(mLoggedOutReceiver, new IntentFilter(
				"com.peltemex.mgt.internal.action.LOGGED_OUT"));

		registerReceiver(mSynchroNewReceiver, new IntentFilter(
				"com.maopao.new.message"));

		// Restore the former state if necessary
		Object retained = getLastNonConfigurationInstance();
		mApplication = ((MaopaoApplication) getApplication());
		mPrefs = mApplication.getPrefs();
		mParentActivity = (SynchroMessageTabActivity) getParent();

		// Must run before the restore below, because putSearchResultsInAdapter uses mListAdapter
		// and mListView.
		ensureUi();

		if (retained != null && (retained instanceof StateHolder)) {
			mStateHolder = (StateHolder) retained;
			// Points the holder and any running task at this new instance so their callbacks do
			// not reach the destroyed one.
			mStateHolder.mActivity = this;
			if (mStateHolder.mTaskSynchroMessage != null) {
				mStateHolder.mTaskSynchroMessage.setActivity(this);
			}

			// Shows the cached messages without querying the database again.
			putSearchResultsInAdapter(mStateHolder.getMessage());
		} else {
			mStateHolder = new StateHolder(this);
			startLoadDBDataTask();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mIsCurrentActivity = true;

		markMessageRead();

	}

	/**
	 * Debounces the tab count refresh: each call cancels the pending one and schedules a new one
	 * 2000 ms later, so a burst of calls ends in a single refresh.
	 */
	private void disabeledMessagePrompt() {
		mHandler.removeCallbacks(refreshMessageCountRunnable);
		mHandler.postDelayed(refreshMessageCountRunnable, 2000);
	}

	/**
	 * After 100 ms, passes the number of loaded messages and the "system" group to the database
	 * helper, resets the pending count preference and schedules a tab count refresh.
	 */
	private void markMessageRead() {

		if (mIsCurrentActivity == false)// 不是当前Activity
			return;

		if (isMarkRead == false) { // 有未读消息

			Handler mHandler = new Handler();
			mHandler.postDelayed(new Runnable() {
				public void run() {
					try {
						MaoPaoDBHelper dbheHelper = new MaoPaoDBHelper(
								SystemMessageListActivity.this);
						dbheHelper.markGroupUnReadSynchroMessage(
								mStateHolder.getMessage().size(),
								"system");
						dbheHelper.close();
						// If any call above throws, the flag stays false, so the next call to
						// markMessageRead tries again.
						isMarkRead = true;
						SharedPreferences.Editor editor = mPrefs.edit();
						// With this count at 0, the new-message receiver ignores broadcasts that
						// are not a first run until the count rises again.
						editor.putInt(
								"message_temp_count_system",
								0);
						editor.commit();
						disabeledMessagePrompt();

					} catch (Exception ex) {

					}
				}
			}, 100);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The posted work runs after onPause returns. It changes only the in-memory read flags, so
		// the list stops showing those rows as new.
		Handler mHandler = new Handler();
		mHandler.post(new Runnable() {
			public void run() {
				try {
					// 如果有新消息，则表示可能页面一直处于前台，则标记为已读
					if (mStateHolder.hasNewMessage()) {
						mStateHolder.updateMessage();
						mListAdapter.setGroup(mStateHolder.getMessage());
						mStateHolder.setHasNewMessage(false);
					}

				} catch (Exception ex) {

				}
			}
		});
		mIsCurrentActivity = false;
		// Tasks are cancelled only when finishing; on a configuration change the task keeps
		// running inside the retained StateHolder.
		if (isFinishing()) {
			mStateHolder.cancelAllTasks();
			mListAdapter.removeObserver();

		}
	}

	@Override
	public int getNoSearchResultsStringId() {

		return (R.string.no_message_results);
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
	}

	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	/**
	 * Reloads only when no sync task is running and either the broadcast is a first run (true if
	 * the extra is missing) or the pending count is positive. For example, extra false with count
	 * 0 is ignored.
	 */
	private BroadcastReceiver mSynchroNewReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			int message_count = mPrefs.getInt(
					"message_temp_count_system", 0);
			boolean messageIsFirstRun = intent.getBooleanExtra(
					"message_is_first_run", true);
			if (mStateHolder.getIsRunningTask() == false
					&& (messageIsFirstRun || message_count > 0)) {
				InitTotalMessageCount();
				// Clearing first makes the next query start at offset 0, so the list is rebuilt
				// from the start. Here the query runs on the UI thread, so runOnUiThread appends
				// the rows at once.
				mStateHolder.clear();
				putSearchResultsInAdapter(mStateHolder
						.getMessagesDataFromDB());
				markMessageRead();
			}
		}
	};

	private void ensureUi() {
		// The title bar is inherited and not used on this tab.
		mtitleBar.setVisibility(View.GONE);

		mListAdapter = new SynchroMessageAdapter(this,
				((MaopaoApplication) getApplication()).getImgMan());
		mListView = getListView();
		mListView.setSmoothScrollbarEnabled(true);

		// listview 点击
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				SynchroMessage item = (SynchroMessage) parent
						.getItemAtPosition(position);
				// Friend answers and requests open the user, mayor opens the venue by custom id,
				// and badge opens the user's badges. Comment, digg, reply and system open the
				// checkin details with the custom id. Any other type does nothing.
				if (item.getType().equals(
						SynchroMessage.MESSAGE_TYPE_FRIENDANSWER)
						|| item.getType().equals(
								SynchroMessage.MESSAGE_TYPE_FRIENDREQUEST)) {
					Intent intentFriend = new Intent(
							SystemMessageListActivity.this,
							UserDetailsActivity.class);
					intentFriend.putExtra(
							"com.peltemex.mgt.internal.UserDetailsActivity.EXTRA_USER_ID",
							item.getUser().getId());
					startActivity(intentFriend);
				} else if (item.getType().equals(
						SynchroMessage.MESSAGE_TYPE_MAYOR)) {
					// 成为管理员
					Intent intentVenue = new Intent(
							SystemMessageListActivity.this,
							VenueActivity.class);
					intentVenue.putExtra("com.peltemex.mgt.internal.VenueActivity.INTENT_EXTRA_VENUE_ID",
							item.getCustomID());

					startActivity(intentVenue);
				} else if (item.getType().equals(SynchroMessage.MESSAGE_TYPE_BADGE)) {
					// 获得勋章
					Intent intentBadge = new Intent(
							SystemMessageListActivity.this,
							BadgesActivity.class);
					intentBadge.putExtra(
							"com.peltemex.mgt.internal.BadgesActivity.EXTRA_USER_ID",
							item.getUser().getId());
					intentBadge.putExtra(
							"com.peltemex.mgt.internal.BadgesActivity.EXTRA_USER_NAME",
							item.getUser().getUserName());

					startActivity(intentBadge);
				} else if (item.getType().equals(SynchroMessage.MESSAGE_TYPE_COMMENT)
						|| item.getType().equals(SynchroMessage.MESSAGE_TYPE_DIGG)
						|| item.getType().equals(SynchroMessage.MESSAGE_TYPE_REPLY)
						|| item.getType().equals(SynchroMessage.MESSAGE_TYPE_SYSTEM)) {
					// 消息详情
					Intent intent = new Intent(SystemMessageListActivity.this,
							CheckinDetailsNewActivity.class);
					intent.putExtra("fromType", 6);
					intent.putExtra("checkinId", item.getCustomID());
					startActivity(intent);
					
				}
			}
		});

		// listview Footer
		mFooterView = LayoutInflater.from(this).inflate(R.layout.footerlist,
				null);
		// The footer is added before setAdapter, which older platform versions require, and it is
		// not selectable.
		mListView.addFooterView(mFooterView, null, false);

		mListView.setAdapter(mListAdapter);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// True when the last visible row is the last row, footer included. For example,
				// first 10 + visible 8 == total 18 triggers a load. onScroll fires repeatedly, so
				// startLoadDBDataTask's own flag is what prevents overlapping loads.
				if ((firstVisibleItem + visibleItemCount) == totalItemCount
						&& totalItemCount > 0) {
					boolean loadMore = hasMoreInfo();

					if (loadMore) {
						startLoadDBDataTask();
					}
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
		});

		mListView
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// Index of the last data row: with 20 messages and 1 footer the count is
						// 21, so position 19 triggers a load.
						if (position == parent.getCount() - 1 - mListView.getFooterViewsCount()) {
							boolean loadMore = hasMoreInfo();
							if (loadMore) {
								startLoadDBDataTask();
							}
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});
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

	/**
	 * Holds the loaded group, the database total, the read and load flags and the current task.
	 */
	private class StateHolder {

		/**
		 * The one list the adapter shows: each page is appended to it, and clear empties it before
		 * a full reload.
		 */
		Group<SynchroMessage> mSynchroMessage;
		private SystemMessageListActivity mActivity;
		private String mSinceID;
		/**
		 * Filled by InitTotalMessageCount; hasMoreInfo compares it with the loaded size.
		 */
		private int mTotalMessageCount = 0;

		private boolean mHasNew = false;

		public static final int LOAD_TYPE_REFRESH = 0;
		public static final int LOAD_TYPE_PARTIAL = 1;

		boolean mRanOnce, mHasMore;
		private SynchroMessageTask mTaskSynchroMessage;
		private int mLoadType;
		/**
		 * Guards against overlapping page loads; onTaskSynchroMessageComplete clears it after a
		 * partial load or a failure.
		 */
		public boolean mIsOnLoadData;

		public void setLoadType(int type) {
			mLoadType = type;
		}

		public int getLoadType() {
			return mLoadType;
		}

		public boolean hasNewMessage() {
			return mHasNew;
		}

		public void setHasNewMessage(boolean has) {
			mHasNew = has;
		}

		public void clear() {
			mSynchroMessage.clear();
		}

		public void setTotalMessageCount(int count) {
			mTotalMessageCount = count;
		}

		/**
		 * For example, a total of 25 with 20 loaded gives true, and 25 loaded gives false.
		 */
		public boolean hasMoreInfo() {
			return mTotalMessageCount > mSynchroMessage.size();
		}

		public void updateMessage() {
			for (SynchroMessage msg : mSynchroMessage) {
				msg.setIsRead(true);
			}
		}

		public StateHolder(SystemMessageListActivity activity) {
			mActivity = activity;
			mSynchroMessage = new Group<SynchroMessage>();
			mRanOnce = false;
			mTotalMessageCount = 0;
			mIsOnLoadData = false;
		}

		public boolean storeSynchroMessageAndSinceid(SynchroMessages messages) {
			MaoPaoDBHelper dbheHelper = new MaoPaoDBHelper(
					mActivity.getApplicationContext());

			boolean result = dbheHelper.storeSynchroMessageAndSinceid(messages);
			dbheHelper.close();
			return result;
		}

		/**
		 * Uses the current list size as the query offset, so each call fetches the next page. Rows
		 * go into a separate page list, and they are appended to the shared group only on the UI
		 * thread. When called from the task, the group it returns may not hold the new page yet.
		 */
		public Group<SynchroMessage> getMessagesDataFromDB() {
			MaoPaoDBHelper dbheHelper = new MaoPaoDBHelper(
					mActivity.getApplicationContext());
			Cursor dataCursor = null;
			final Group<SynchroMessage> page = new Group<SynchroMessage>();
			try {
				dataCursor = dbheHelper.queryGroupSynchroMessage(
						mSynchroMessage.size(),
						"system");

				// An empty cursor gives an empty page, but the adapter is still rebound below.
				if (dataCursor.moveToFirst()) {

					SynchroMessage synchroMsg = new SynchroMessage(dataCursor);

					// read status of message
					if (synchroMsg.IsRead() == false) {
						mHasNew = true;
						mActivity.isMarkRead = false;
					}

					page.add(synchroMsg);

					while (dataCursor.moveToNext()) {

						SynchroMessage dataRecord = new SynchroMessage(
								dataCursor);

						if (dataRecord.IsRead() == false) {
							mHasNew = true;

							mActivity.isMarkRead = false;
						}

						page.add(dataRecord);

					}
				}

			} finally {

				// Closes the cursor and helper even when the query or row parsing throws; the
				// exception then reaches the task's doInBackground.
				if (dataCursor != null && !dataCursor.isClosed()) {
					try {
						dataCursor.close();
					} catch (Exception e) {
					}
				}

				if (dbheHelper != null) {
					try {
						dbheHelper.close();
					} catch (Exception ex) {

					}
				}
			}

			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					for (SynchroMessage m : page) {
						mSynchroMessage.add(m);
					}
					mActivity.mListAdapter.setGroup(mSynchroMessage);
				}
			});
			return mSynchroMessage;
		}

		public Group<SynchroMessage> getMessage() {
			return mSynchroMessage;
		}

		public String getSinceID() {
			return mSinceID;
		}

		/**
		 * This flag is static on the application, so the new-message receiver sees the same value
		 * as the task.
		 */
		public void setIsRunningTask(boolean isRunning) {

			MaopaoApplication.SYNCHRO_MESSAGE_REQUEST_RUNNING = isRunning;
		}

		public boolean getIsRunningTask() {

			return MaopaoApplication.SYNCHRO_MESSAGE_REQUEST_RUNNING;
		}

		public void setIsOnLoadData(boolean running) {
			mIsOnLoadData = running;
		}

		public boolean getIsOnLoadData() {
			return mIsOnLoadData;
		}

		public void cancelAllTasks() {
			if (mTaskSynchroMessage != null) {
				mTaskSynchroMessage.cancel(true);
				mTaskSynchroMessage = null;
			}

			// Clearing the shared flag keeps a cancelled task from blocking later reloads by the
			// receiver.
			MaopaoApplication.SYNCHRO_MESSAGE_REQUEST_RUNNING = false;
		}

		public void startTaskSynchroMessage() {

			// Set before execute so the receiver already sees a task running.
			MaopaoApplication.SYNCHRO_MESSAGE_REQUEST_RUNNING = true;
			mTaskSynchroMessage = new SynchroMessageTask(mActivity);
			mTaskSynchroMessage.execute();
		}

		public boolean isBindData() {
			return this.mRanOnce;
		}

		public void setOnBind(boolean isBind) {
			mRanOnce = true;
		}
	}

	/**
	 * Loads messages from the database in a background thread so that we
	 * don't block the UI.
	 */

	private class SynchroMessageTask extends
			AsyncTask<Void, Void, Void> {

		/**
		 * setActivity replaces it after recreation, so onPostExecute reports to the current
		 * instance.
		 */
		private SystemMessageListActivity mActivity;
		/**
		 * Any exception from the background work is kept here and handed over on the UI thread.
		 */
		private Exception mReason;
		private String mSinceid;

		public SynchroMessageTask(SystemMessageListActivity activity) {

			mActivity = activity;
		}

		public void setActivity(SystemMessageListActivity activity) {
			mActivity = activity;
		}

		@Override
		protected Void doInBackground(Void... params) {

			try {

				// 初始化消息总数
				if (mStateHolder.isBindData() == false) {
					InitTotalMessageCount();
				}

				mStateHolder.getMessagesDataFromDB();

			} catch (Exception e) {
				mReason = e;
			}

			return (null);
		}

		@Override
		protected void onPostExecute(Void result) {
			if (mActivity != null) {
				mActivity.onTaskSynchroMessageComplete(mReason);
			}
		}
	}

	/**
	 * Runs on whatever thread calls it: the background task or the UI thread for the receiver.
	 */
	private void InitTotalMessageCount() {
		MaoPaoDBHelper dbheHelper = new MaoPaoDBHelper(this);

		mStateHolder.setTotalMessageCount(dbheHelper
				.getGroupSynchroMessageCount("system"));
		dbheHelper.close();
	}

	/**
	 * Runs on the UI thread. For partial loads, the first completion sets up the footer and
	 * adapter, and later ones only swap the group. Every path updates the empty view, marks
	 * messages read and clears the shared running flag.
	 */
	private void onTaskSynchroMessageComplete(Exception ex) {

		if (ex == null) {

			if (!hasMoreInfo() && mListView.getFooterViewsCount() > 0
					&& mFooterView != null) {
				mListView.removeFooterView(mFooterView);
			}

			if (mStateHolder.getLoadType() == StateHolder.LOAD_TYPE_PARTIAL) {
				if (mStateHolder.isBindData() == false) {
					putSearchResultsInAdapter(mStateHolder.getMessage());
				} else {
					mListAdapter.setGroup(mStateHolder.getMessage());
				}

				mStateHolder.setIsOnLoadData(false);
			}

		} else {
			NotificationsUtil.ToastReasonForFailure(this, ex);
			mStateHolder.setIsOnLoadData(false);
		}

		ensureSearchResults();

		markMessageRead();

		mStateHolder.setIsRunningTask(false);

	}

	public void putSearchResultsInAdapter(Group<SynchroMessage> searchResults) {
		mListAdapter.setGroup(searchResults);

		mStateHolder.setOnBind(true);

		// When more pages remain, the old footer is swapped for a freshly inflated one; setAdapter
		// is called after the footer changes.
		if (hasMoreInfo()) {

			mListView.removeFooterView(mFooterView);

			mFooterView = LayoutInflater.from(this).inflate(
					R.layout.footerlist, null);
			mListView.addFooterView(mFooterView, null, false);
		} else {
			mListView.removeFooterView(mFooterView);
		}

		mListView.setAdapter(mListAdapter);
	}

	private void startTask(int reqeustType) {
		if (mStateHolder.getIsRunningTask() == false) {
			mStateHolder.setLoadType(reqeustType);
			mStateHolder.startTaskSynchroMessage();
		} else {
			// When a task is already running, no new one starts and the title bar's
			// onNetworkActivityEnd is called.
			mtitleBar.onNetworkActivityEnd();
		}
	}

	private void startLoadDBDataTask() {
		// Checks only the page-load flag, not the shared running flag. It sets the partial type so
		// that completion binds the results.
		if (mStateHolder.getIsOnLoadData() == false) {
			mStateHolder.setIsOnLoadData(true);
			mStateHolder.setLoadType(StateHolder.LOAD_TYPE_PARTIAL);

			mStateHolder.startTaskSynchroMessage();
		}
	}

	/**
	 * Runs on the main thread through mHandler and calls the parent tab's initGroupButtonText(1);
	 * exceptions such as a missing parent are ignored.
	 */
	private Runnable refreshMessageCountRunnable = new Runnable() {
		public void run() {
			try {
				mParentActivity.initGroupButtonText(1);
			} catch (Exception ex) {

			}
		}
	};
}
