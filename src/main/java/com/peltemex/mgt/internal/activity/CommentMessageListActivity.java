/*
 * Lists the "comment" group of synchronized messages kept in the local database, paging them into
 * a ListView as the user scrolls and marking them read while this tab is shown. A StateHolder,
 * retained across configuration changes, keeps the loaded messages, the total count and the
 * loading flags, and starts a SynchroMessageTask that reads the next page off the UI thread and
 * reports back through onTaskSynchroMessageComplete. Each page is queried with the current list
 * size as its offset, so pages must be appended in order. A new-message broadcast clears the list
 * and reloads the first page, and a logout broadcast closes the activity.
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
import com.peltemex.mgt.internal.types.SynchroMessage;
import com.peltemex.mgt.internal.types.SynchroMessages;
import com.peltemex.mgt.internal.widget.SynchroMessageAdapter;
import com.peltemex.mgt.util.NotificationsUtil;

public class CommentMessageListActivity extends LoadableListActivity {

	MaopaoApplication mApplication;
	private static final boolean DEBUG = false;
	private static final String TAG = "CommentMessageListActivity";
	/**
	 * True between onResume and onPause; markMessageRead only writes to the database while this is
	 * set.
	 */
	private boolean mIsCurrentActivity = true;
	private SynchroMessageAdapter mListAdapter;
	private View mFooterView;
	private ListView mListView;
	private StateHolder mStateHolder;
	private SharedPreferences mPrefs;
	/**
	 * Starts true and is set false by StateHolder.getMessagesDataFromDB as soon as a loaded
	 * message is unread; markMessageRead sets it back to true after the database update.
	 */
	private boolean  isMarkRead = true;
	private SynchroMessageTabActivity mParentActivity;
	private Handler mHandler = new Handler();
	
	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};
	
	/**
	 * Reloads only when no load task is running and either this is the first run or the stored
	 * unread comment count is positive. The total is fetched first so hasMoreInfo is right, the
	 * list is cleared so the query offset becomes 0, and the first page is read here on the UI
	 * thread, where runOnUiThread runs at once and the returned group already holds that page.
	 */
	private BroadcastReceiver mSynchroNewReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int message_count =  mPrefs.getInt("message_temp_count_comment", 0);
			boolean messageIsFirstRun =  intent.getBooleanExtra("message_is_first_run", true);
			if(!mStateHolder.getIsRunningTask() && (messageIsFirstRun  || message_count > 0) ){
				InitTotalMessageCount();//初始化消息总条数
				mStateHolder.clear();
				putSearchResultsInAdapter(mStateHolder.getMessagesDataFromDB());
				markMessageRead();
			}
		}

	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		registerReceiver(mLoggedOutReceiver, new IntentFilter("com.peltemex.mgt.internal.action.LOGGED_OUT"));
		registerReceiver(mSynchroNewReceiver, new IntentFilter("com.maopao.new.message"));
		
		// A StateHolder is handed back only after a configuration change; reusing it keeps the
		// loaded messages and rebinds any running task to this instance.
		Object retained = this.getLastNonConfigurationInstance();
		mApplication = (MaopaoApplication) getApplication();
		mPrefs = mApplication.getPrefs();
		// This activity is expected to run inside SynchroMessageTabActivity; the cast fails
		// otherwise.
		mParentActivity = (SynchroMessageTabActivity)getParent();
		
		// The adapter and list must exist before either branch below binds data into them.
		ensureUi();

		if (retained != null && retained instanceof StateHolder) {
			mStateHolder = (StateHolder) retained;
			mStateHolder.setActivity(this);
			//如果有数据就直接展示
			putSearchResultsInAdapter(mStateHolder.getMessage());
		}
		else {
			mStateHolder = new StateHolder(this);
			startLoadDBDataTask();
		}

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mIsCurrentActivity = true;
		markMessageRead();
	};
	
	/**
	 * Returns false without calling super, so no key is handled by this activity itself and the
	 * event is reported as unhandled.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}
	/**
	 * Asks the parent tab activity to refresh the label of its third group button (index 2);
	 * failures are swallowed so a missing parent does not crash this tab.
	 */
	private 	Runnable refreshMessageCountRunnable = new Runnable() {
        public void run() {
        	try {
        		mParentActivity.initGroupButtonText(2);
			} catch (Exception e) {
			}
        }
    };
	 
	//延迟刷新父页面的消息数
	private void disabeledMessagePrompt(){
		// Removing any pending refresh first means several calls within two seconds lead to a
		// single refresh.
		mHandler.removeCallbacks(refreshMessageCountRunnable);
		mHandler.postDelayed(refreshMessageCountRunnable,  2 * 1000);
	}
	
	private void markMessageRead(){
		// Runs only when the tab is visible and unread messages were loaded. After 100 ms it marks
		// in the database as many comment messages as are held in the list, resets the stored
		// unread comment count to 0 and schedules the parent's count refresh; isMarkRead is set
		// only if the database update succeeds.
		if(mIsCurrentActivity && !isMarkRead){
			Handler mHandler = new Handler();
	        mHandler.postDelayed(new Runnable() {
	            public void run() {
	            	try {
	            		MaoPaoDBHelper dbheHelper = new MaoPaoDBHelper(CommentMessageListActivity.this);
    					dbheHelper.markGroupUnReadSynchroMessage(mStateHolder.getMessage().size(),"comment");
    					dbheHelper.close();
    					isMarkRead = true;
    					SharedPreferences.Editor editor = mPrefs.edit();
    					editor.putInt("message_temp_count_comment", 0);
    					editor.commit();
    					disabeledMessagePrompt();
					} catch (Exception e) {
					}
                        
	            }
	        }, 100);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Handler mHandler = new Handler();
        // Posted rather than run at once, so the in-memory messages are flagged read and redrawn
        // after the pause returns, and only when the last load found unread ones.
        mHandler.post(new Runnable() {
            public void run() {
            	try {
            		if(mStateHolder.hasNewMessage()){
						mStateHolder.updateMessage();
						mListAdapter.setGroup(mStateHolder.getMessage());
						mStateHolder.setHasNewMessage(false);
            		}
				} catch (Exception e) {
				}
                    
            }
        });
		mIsCurrentActivity = false;
		// Tasks and the adapter observer are released only when the activity really ends, not on a
		// pause before a configuration change, since the holder and its task survive that.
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
		// Hands the holder to the next instance, which picks it up in onCreate.
		return mStateHolder;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters both receivers registered in onCreate; onDestroy is their single matching
		// point.
		unregisterReceiver(mSynchroNewReceiver);
		unregisterReceiver(mLoggedOutReceiver);
	}

	private void ensureUi() {

		mtitleBar.setVisibility(View.GONE);
		mListAdapter = new SynchroMessageAdapter(this, ((MaopaoApplication)getApplication()).getImgMan());
		mListView = getListView();
		mListView.setSmoothScrollbarEnabled(true);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            	// Opens a different screen by message type: friend answers and requests open the
            	// user, mayor messages the venue by custom ID, badges the user's badges, and
            	// comment, digg, reply and system messages the check-in with custom ID and
            	// fromType 6. Other types do nothing.
            	SynchroMessage  message =  (SynchroMessage)parent.getItemAtPosition(position);
            	if(message.getType().equals(SynchroMessage.MESSAGE_TYPE_FRIENDANSWER) || message.getType().equals(SynchroMessage.MESSAGE_TYPE_FRIENDREQUEST)){
            		//户友用户
                	Intent intent  = new Intent(CommentMessageListActivity.this,UserDetailsActivity.class);
	            	intent.putExtra("com.peltemex.mgt.internal.UserDetailsActivity.EXTRA_USER_ID", message.getUser().getId());
                	startActivity(intent);
            	}else if(message.getType().equals(SynchroMessage.MESSAGE_TYPE_MAYOR)){
            		 Intent intent = new Intent(CommentMessageListActivity.this, VenueActivity.class);
                     intent.putExtra("com.peltemex.mgt.internal.VenueActivity.INTENT_EXTRA_VENUE_ID", message.getCustomID());
                	startActivity(intent);
            	}else if(message.getType().equals(SynchroMessage.MESSAGE_TYPE_BADGE)){
            		Intent intent = new Intent(CommentMessageListActivity.this, BadgesActivity.class);
		             	
		             	intent.putExtra("com.peltemex.mgt.internal.BadgesActivity.EXTRA_USER_ID",message.getUser().getId());
		             	intent.putExtra("com.peltemex.mgt.internal.BadgesActivity.EXTRA_USER_NAME",message.getUser().getUserName());
		             	startActivity(intent);
            	}else if(message.getType().equals(SynchroMessage.MESSAGE_TYPE_COMMENT) || message.getType().equals(SynchroMessage.MESSAGE_TYPE_DIGG) || message.getType().equals(SynchroMessage.MESSAGE_TYPE_REPLY) || message.getType().equals(SynchroMessage.MESSAGE_TYPE_SYSTEM)){
            			Intent intent = new Intent(CommentMessageListActivity.this,CheckinDetailsNewActivity.class);
                        intent.putExtra("fromType", 6);
                        intent.putExtra("checkinId", message.getCustomID());
                        startActivity(intent);
            	}
            }
        });
		// The footer is added as not selectable and shows that more rows are loading; it stays
		// only while hasMoreInfo is true.
		mFooterView = LayoutInflater.from(this).inflate(R.layout.footerlist, null);
		mListView.addFooterView(mFooterView , null, false);
		mListView.setAdapter(mListAdapter);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
				// totalItemCount includes the footer, so this fires once the footer scrolls into
				// view. For example, with 20 rows and a footer, showing items 12 to 20 gives 12 +
				// 9 = 21 = total. startLoadDBDataTask ignores repeats while a load is in progress.
				if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount > 0) {
					if (hasMoreInfo()) startLoadDBDataTask();
				}
			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
		});
		
		mListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Covers keyboard or trackball navigation: selecting the last data row, which sits
				// just above the footers, loads the next page.
				if (position == parent.getCount() -1 -mListView.getFooterViewsCount() && hasMoreInfo()) {
					startLoadDBDataTask();
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});

	}

	private boolean hasMoreInfo() {
		return mStateHolder.hasMoreInfo();
	}
	/**
	 * Chooses between the list and the empty view from the adapter's count, so it must run after
	 * the adapter has the new data.
	 */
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
	
	 private void InitTotalMessageCount(){
     	MaoPaoDBHelper dbheHelper = new MaoPaoDBHelper(this);
 		// Total number of comment messages in the database, which hasMoreInfo compares with the
 		// number loaded.
 		mStateHolder.setTotalMessageCount(dbheHelper.getGroupSynchroMessageCount("comment"));//总消息数
 		dbheHelper.close();
	 }
	 
	/**
	 * Runs on the UI thread once a load ends. On success the footer goes once everything is
	 * loaded, and a partial load binds fully the first time and afterwards only swaps the
	 * adapter's group. On failure a toast shows the reason. The shared running flag is cleared
	 * last, so a new-message broadcast cannot reload while this completion is still rebinding.
	 */
	private void onTaskSynchroMessageComplete(Exception ex) {
		if (null == ex) {
			if(!hasMoreInfo() && mListView.getFooterViewsCount()>0  && mFooterView != null){
				mListView.removeFooterView(mFooterView);//没有更多消息，移除加载提示
			}
			if(mStateHolder.getLoadType() == StateHolder.LOAD_TYPE_PARTIAL){
				
				if(!mStateHolder.isBindData()){//如果是第一次绑定数据
					putSearchResultsInAdapter(mStateHolder.getMessage());
				}else{
					mListAdapter.setGroup(mStateHolder.getMessage());
				}
				mStateHolder.setIsOnLoadData(false);
			}
		} else{
			NotificationsUtil.ToastReasonForFailure(CommentMessageListActivity.this, ex);
			mStateHolder.setIsOnLoadData(false);
		}
		
		ensureSearchResults();
		markMessageRead();
		
		mStateHolder.setIsRunningTask(false);
	}
	

	/**
	 * Binds a group and marks the holder as bound, so later loads only swap the group. The footer
	 * is removed and, when more remain, a freshly inflated one is added, and the adapter is set
	 * again after the footer change.
	 */
	public void putSearchResultsInAdapter(Group<SynchroMessage> searchResults) {
		//绑定list adapter
		mListAdapter.setGroup(searchResults);
		mStateHolder.setOnBind(true);//标记为已经数据绑定
		
		if(hasMoreInfo()){
			mListView.removeFooterView(mFooterView);
			mFooterView = LayoutInflater.from(this).inflate(R.layout.footerlist, null);
			mListView.addFooterView(mFooterView , null, false);
		} else {
			mListView.removeFooterView(mFooterView);
		}
		mListView.setAdapter(mListAdapter);
	}

	/**
	 * Starts a task of the given load type only when none is running; otherwise it just ends the
	 * title bar's network activity indicator.
	 */
	private void startTask(int reqeustType) {
		//避免并发执行
		if (!mStateHolder.getIsRunningTask()) {
			mStateHolder.setLoadType(reqeustType);
			mStateHolder.startTaskSynchroMessage();
		}else{
			mtitleBar.onNetworkActivityEnd();
		}
	}
	/**
	 * 启动异步task,从数据库取数据
	 */
	private void startLoadDBDataTask() {
		//避免重复加载
		if (!mStateHolder.getIsOnLoadData() ) {
			mStateHolder.setIsOnLoadData(true);
			mStateHolder.setLoadType(StateHolder.LOAD_TYPE_PARTIAL);
			mStateHolder.startTaskSynchroMessage();
		}
	}

	/**
	 * Survives configuration changes and owns the list data shared with the adapter. The running
	 * flag is kept in a static field of MaopaoApplication, so it is shared by every activity that
	 * reads it, not just this instance.
	 */
	private class StateHolder {
		public static final int LOAD_TYPE_PARTIAL = 1;//只从数据字段取数
		public static final int LOAD_TYPE_REFRESH = 0;//刷新
		private Group<SynchroMessage> mSynchroMessage;
		private String mSinceID;
		private SynchroMessageTask mTaskSynchroMessage;
		private CommentMessageListActivity mActivity;
		private int mTotalMessageCount = 0;
		private boolean mHasNew = false;//有新消息的标志
		private  int mLoadType;//载入类型
		boolean mHasMore;
		boolean mRanOnce;//是否已绑定数据
		public boolean mIsOnLoadData;//是否正在加载数据

		public StateHolder(CommentMessageListActivity activity) {
			mActivity = activity;
			mSynchroMessage = new Group<SynchroMessage>();
			mRanOnce  =false;
			mTotalMessageCount = 0;
			mIsOnLoadData = false;
		}

		/**
		 * Rebinds the holder and any task still running to a new activity, so completion reaches
		 * the live instance.
		 */
		private void setActivity(CommentMessageListActivity activity) {
			mActivity = activity;
			if (mTaskSynchroMessage != null) {
				mTaskSynchroMessage.setActivity(activity);
			}
		}
		
		public void setLoadType(int type){
			mLoadType = type;
		}
		
		public int getLoadType(){
			return mLoadType;
		}

		public boolean hasNewMessage(){
			return mHasNew;
		}
		
		public void setHasNewMessage(boolean has){
			mHasNew = has;
		}
		
		public void clear(){
			mSynchroMessage.clear();
		}
		
		public void setTotalMessageCount(int count){
			mTotalMessageCount = count;
		}
		/**
		 * For example, with 25 messages in the database and 20 loaded, 25 > 20 gives true; after
		 * the last 5 are loaded 25 > 25 gives false and the footer is removed.
		 */
		public boolean hasMoreInfo(){
			return mTotalMessageCount > mSynchroMessage.size();
		}
		
	    /**
	     * Only flags the in-memory copies; the database is updated separately by markMessageRead.
	     */
	    public void updateMessage(){
	        for(SynchroMessage message:mSynchroMessage){
	        	message.setIsRead(true);
	        }
	    }

		/**
		 * Opens and closes a database helper for a single store call and returns its result.
		 */
		public boolean storeSynchroMessageAndSinceid(SynchroMessages checkins) {
			boolean result = false;
			//更新sinceid,添加消息到消息表
        	MaoPaoDBHelper dbheHelper = new MaoPaoDBHelper(mActivity.getApplicationContext());
        	result = dbheHelper.storeSynchroMessageAndSinceid(checkins);
        	dbheHelper.close();
			return result;
		}
		/**
		 * 从数据库查询并添加到message对像，返回
		 * @return Group<SynchroMessage>
		 */
		public Group<SynchroMessage> getMessagesDataFromDB() {
			// Reads the page after the messages already held, using the list size as the offset.
			// Any unread message sets mHasNew and clears the activity's isMarkRead, so the next
			// markMessageRead writes to the database.
			Cursor dataCursor = null;
			final Group<SynchroMessage> page = new Group<SynchroMessage>();
			MaoPaoDBHelper dbheHelper = new MaoPaoDBHelper(mActivity.getApplicationContext());
			try {
				dataCursor = dbheHelper.queryGroupSynchroMessage(mSynchroMessage.size(),"comment");
				if( dataCursor.moveToFirst()){//取第1条
					SynchroMessage message= new SynchroMessage(dataCursor);
					if(!message.IsRead()){
						mHasNew = true;
						mActivity.isMarkRead = false;
					}
					page.add(message);
					while (dataCursor.moveToNext()) {
						SynchroMessage message1= new SynchroMessage(dataCursor);
						if(!message1.IsRead()){
							mHasNew = true;
							mActivity.isMarkRead = false;
						}
						page.add(message1);
					}
					
				} 
			}finally {
				//关闭游标
				if (dataCursor != null && !dataCursor.isClosed()){
					try {
						dataCursor.close();
					}catch(Exception e){
						
					}
				}
				if (dbheHelper != null){
					try {
						dbheHelper.close();
					}catch(Exception e){
						
					}
				}
			}
			
			
			// The shared list is appended and the adapter updated only on the UI thread. From a
			// background thread that happens later, so the returned group may not yet include this
			// page.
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
			return  mIsOnLoadData;
		}
        public void cancelAllTasks() {
        	if (mTaskSynchroMessage != null) {
				mTaskSynchroMessage.cancel(true);
				mTaskSynchroMessage = null;
			}
        	MaopaoApplication.SYNCHRO_MESSAGE_REQUEST_RUNNING = false;
		}
        
		/**
		 * Sets the shared running flag before execution so other callers see a load in progress;
		 * it is cleared in onTaskSynchroMessageComplete or cancelAllTasks.
		 */
		public void startTaskSynchroMessage() {
			MaopaoApplication.SYNCHRO_MESSAGE_REQUEST_RUNNING = true;
			mTaskSynchroMessage = new SynchroMessageTask(mActivity);
			mTaskSynchroMessage.execute();
		}
		 
		/**
		 * 是否已经绑定到列表
		 * @return true or false
		 */
		public boolean isBindData() {
			return mRanOnce;
		}
        
		/**
		 * Marks the holder as bound whatever value is passed.
		 */
		public void setOnBind(boolean isBind){
			mRanOnce = true;
		}
	}

    /**
     * 获取数据task
     *
     */
	private class SynchroMessageTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Replaced through setActivity after a configuration change, so onPostExecute calls the
		 * current activity.
		 */
		private CommentMessageListActivity mActivity;

		private Exception mReason;

		public SynchroMessageTask(CommentMessageListActivity activity) {
			mActivity = activity;

		}
        
		public  void setActivity(CommentMessageListActivity activity) {
			mActivity = activity;
		}
		/**
		 * Any exception is caught and stored, then reported on the UI thread. The total count is
		 * read only before the first bind; later pages reuse it.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			try {
				//第一次绑定数据，获取消息总条数
				if(!CommentMessageListActivity.this.mStateHolder.isBindData()){
					CommentMessageListActivity.this.InitTotalMessageCount();
				}
				// The holder is reached through the enclosing activity; after a configuration
				// change it is the same retained holder the new instance uses.
				CommentMessageListActivity.this.mStateHolder.getMessagesDataFromDB();
			} catch (Exception e) {
				mReason = e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (mActivity != null) {
				mActivity.onTaskSynchroMessageComplete(mReason);
			}
		}
	}
}
