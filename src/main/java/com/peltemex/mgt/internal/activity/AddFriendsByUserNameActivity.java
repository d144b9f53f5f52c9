/*
 * Lets the user search for people by name, page through the results, send someone a friend
 * request, or approve or deny a pending request from them. The search button or a QUERY extra sets
 * the static query and calls startSearch, which hands off to StateHolder. StateHolder launches
 * AsyncTasks whose onPostExecute calls back into the matching on...TaskComplete method, and that
 * method updates the list adapter and switches between the loading, empty and result views.
 * StateHolder keeps the accumulated users, the paging since-id and the running flags, and
 * onRetainNonConfigurationInstance returns it so it survives a configuration change. Its tasks are
 * detached from the old activity before that handover and re-attached in onCreate.
 */
package com.peltemex.mgt.internal.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.peltemex.mgt.Maopao;
import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.control.ClickAction;
import com.peltemex.mgt.internal.control.UITitleBar;
import com.peltemex.mgt.internal.types.Group;
import com.peltemex.mgt.internal.types.User;
import com.peltemex.mgt.internal.types.UserPage;
import com.peltemex.mgt.internal.widget.RecommandListAdapter;
import com.peltemex.mgt.util.NotificationsUtil;
import com.peltemex.mgt.util.UserUtils;

/**
 * Search results activity.  Allows users to search friends by name.
 */
public class AddFriendsByUserNameActivity extends Activity {
    private static final String TAG = "AddFriendsByUserName";
    private static final boolean DEBUG = false;

    /**
     * Read in onCreate only when no state was retained; if present, a search starts at once with
     * its value.
     */
    public static final String QUERY    = "com.peltemex.mgt.internal.AddFriendsByUserName.QUERY";
    public static final String INPUT_TYPE = "com.peltemex.mgt.internal.AddFriendsByUserName.INPUT_TYPE";
	public static final String SEARCHTYPE="com.peltemex.mgt.internal.AddFriendsByUserName.SEARCH_TYPE";
	public static int SEARCH_WHAT = 0;
	

    public static final int INPUT_TYPE_NAME = 6;

    /**
     * Created or restored in onCreate before any search can start; every other method assumes it
     * is non-null.
     */
    private StateHolder mStateHolder;
    private EditText edittext;
    private RecommandListAdapter mListAdapter;
    private Button searchbtn;
    /**
     * Paging footer added once in ensureListView and removed once the state holder has no
     * since-id, meaning the server reported no further page.
     */
    private View mFooterView;
    /**
     * Static, so it is shared by all instances and outlives recreation;
     * StateHolder.startTaskFindFriends reads it as the search term for every page request,
     * including pages after a rotation.
     */
    public static String query ;	
    // UI elements
    private ListView mListView;
    /**
     * The empty panel, its spinner and its text are shared by setEmptyView, setLoadingView and
     * setResultView, which toggle them against the list.
     */
    public ProgressBar emptyProgress;
    public TextView tv;
    View emptyView;
    /**
     * Closes this screen when the logged-out broadcast arrives; registered in onCreate and
     * unregistered in onDestroy.
     */
    private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            finish();
        }
    };
    /**
     * Keeps the most recently shown request dialog so that onSendFriendRequestTaskComplete can
     * dismiss it after a successful send.
     */
    SendFriendRquestDialog requestDialog;
    // 定义常量
    public static final int NICKNAME = 0;
	public static final int EMAIL = 1;
	/**
	 * 编辑框编辑事件监听器 
	 */
    TextWatcher fieldValidatorTextWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        private boolean phoneNumberOrNameEditTextFieldIsValid() {
        	return !TextUtils.isEmpty(query);
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise the platform throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.add_friends_by_user_name_activity);

        // Paired with unregisterReceiver in onDestroy; both run once per instance.
        registerReceiver(mLoggedOutReceiver, new IntentFilter("com.peltemex.mgt.internal.action.LOGGED_OUT"));
        
        UITitleBar titlebar = (UITitleBar) findViewById(R.id.titleBar);
        //添加{@link UITitleBar}
        titlebar.initTitleContent(getResources().getString(R.string.friendsearchlabel), -1, -1);
        //添加监听器
    	titlebar.setLeftBtnClickListener(new ClickAction(){
    		//自定义点击监听器
    		@Override
    		public void dealClickAction(View v) {
    			finish();
    		}
        });
    	 // 初始化界面组件
        edittext = (EditText) findViewById(R.id.editTextView);
        searchbtn = (Button) findViewById(R.id.btnSearch);
        // Only an empty field is ignored; a string of spaces still starts a search.
        searchbtn.setOnClickListener(new View.OnClickListener() {

	  		@Override
	  		public void onClick(View arg0) {
	  			String condition = edittext.getText().toString();	  			
	  			if(!TextUtils.isEmpty(condition)) {
		  			// Must run before startSearch: clearing resets mRanOnce, so the loading view
		  			// is shown, and nulls the since-id, so the request asks for the first page of
		  			// the new query.
		  			mStateHolder.clear();
		  			query = condition;
		  			startSearch();
		  			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		  			imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
	  			}
	  		}});
        mListView = (ListView) findViewById(R.id.addFriendResultsListView);
        emptyView=findViewById(R.id.emptyView);
        emptyProgress=(ProgressBar)findViewById(R.id.emptyProgress);
   	    tv=(TextView)findViewById(R.id.emptyText);

        // Restore from previous state
        Object retained = getLastNonConfigurationInstance();
        if (retained != null && retained instanceof StateHolder) {
            mStateHolder = (StateHolder) retained;
            // The adapter and list listeners belong to this instance and must exist before
            // populateListFromStateHolder attaches the adapter.
            ensureListView();
            // Re-attach any tasks started by the previous instance so their results reach this one
            // rather than being dropped.
            mStateHolder.setActivityForTaskFindFriends(this);
            mStateHolder.setActivityForTaskFriendRequest(this);
            mStateHolder.setActivityForTaskSendDecision(this);

            // mRanOnce is true only after a page brought at least one user, so a rotation before
            // any result leaves the views as the layout defines them.
            if(mStateHolder.getRanOnce()) {
            	populateListFromStateHolder(mStateHolder.getUsersOnMaoPao());
            }
        } else {
            // No previous state, check to see if we've been launched with a query.
            mStateHolder = new StateHolder();
            ensureListView();
            if (getIntent().hasExtra(QUERY)) {
                query = getIntent().getStringExtra(QUERY);
                startSearch();
            }
        }

    }
    
    /**
     * Builds a fresh adapter wired to the row click handler, adds the paging footer and installs
     * two ways to fetch the next page. The adapter is attached to the list only later, in
     * populateListFromStateHolder; adding the footer first matters on older platform versions,
     * which reject addFooterView after setAdapter.
     */
    private void ensureListView() {
    	mListAdapter = new RecommandListAdapter(this, mButtonRowClickHandler, null
                , ((MaopaoApplication)getApplication()).getRemoteResourceManager());
    	mListView.setItemsCanFocus(true);
                
    	mListView.setDividerHeight(0);
		mFooterView = LayoutInflater.from(this).inflate(R.layout.footerlist, null);
		// Passing false makes the footer unselectable, so the selection listener below only ever
		// reports data rows.
		mListView.addFooterView(mFooterView, null, false);

		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Loads the next page once the last row, footer included, is on screen. Example:
				// first visible 10, visible 6, total 16 gives 16 == 16, so a page is requested if
				// a since-id exists. The running flag stops a second request while one is in
				// flight, and totalItemCount > 0 skips an empty list.
				if (((firstVisibleItem + visibleItemCount) == totalItemCount)
						&& hasMoreInfo() && (totalItemCount > 0)
						&& !mStateHolder.getIsRunningTaskFindFriends()) {
					startSearch();
				}
			}});
    	 
        // Selecting the last data row, for example with keys, also pages. With 30 users plus 1
        // footer, getCount() is 31, so the trigger position is 31 - 1 - 1 = 29.
        mListView.setOnItemSelectedListener(
            new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The footer is not selectable, so the last row is the final position before it.
                    if (position == parent.getCount()-1-mListView.getFooterViewsCount()) {
                        // Do the work to retrieve more items, but on a separate thread
                        if (hasMoreInfo()) {
                            startSearch();
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

    }

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();

        // Only when the activity is leaving for good; a pause for backgrounding keeps the
        // adapter's observer.
        if (isFinishing()) {
            mListAdapter.removeObserver();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        
        unregisterReceiver(mLoggedOutReceiver);
    }

    /**
     * Clearing the back-references keeps the retained holder from pointing at the outgoing
     * activity. A task that finishes in the gap sees a null activity and drops its result, and the
     * new instance's onCreate re-attaches the tasks.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Null out the owners references.
        mStateHolder.setActivityForTaskFindFriends(null);
        mStateHolder.setActivityForTaskFriendRequest(null);
        mStateHolder.setActivityForTaskSendDecision(null);

        return mStateHolder;
    }

    /**
     * Routes the adapter's per-row actions: the add button opens the request dialog, the info area
     * opens user details, and the decision button asks whether to approve or deny.
     */
    private RecommandListAdapter.ButtonRowClickHandler mButtonRowClickHandler = new RecommandListAdapter.ButtonRowClickHandler() 
    {
		@Override
		public void onBtnClickAdd(User user, String updateType) {
			userAdd(user, updateType);
		}

		@Override
		public void onInfoAreaClick(User user, String updateType) {
			userInfo(user, updateType);
		}
		
		@Override
		public void onBtnClickDecision(User user) {
			userDecision(user);
		}
	};

    private void approveFriendRequest(User user) {
    	startProgressBar(getResources().getString(R.string.friend_requests_activity_label)
    			, getResources().getString(R.string.friend_requests_progress_bar_approve_request));
    	mStateHolder.startTaskSendDecision(this, user.getId(), true); 
    }

    private void denyFriendRequest(User user) {
    	startProgressBar(getResources().getString(R.string.friend_requests_activity_label)
    			, getResources().getString(R.string.friend_requests_progress_bar_ignore_request));
    	mStateHolder.startTaskSendDecision(this, user.getId(), false); 
    }

    /**
     * Shows a single-choice dialog with nothing preselected (-1). Index 0 approves and index 1
     * denies, and the dialog closes after either choice. Cancelling with back leaves the request
     * untouched.
     */
    private void userDecision(final User user) {
    	String [] userConfirmCharSequences = {"同意","拒绝"};
 		
    	ArrayAdapter<String> adapter= new ArrayAdapter<String>(this,R.layout.spinnerstyle,userConfirmCharSequences);
		
        // 创建一个提示对话框
        AlertDialog.Builder dlgConfirmBuilder = new AlertDialog.Builder(this);
        // 创建Dialog
        dlgConfirmBuilder.create();
        // 设置对话框选择项   选项监听器
        dlgConfirmBuilder.setSingleChoiceItems(adapter, -1, 
        		new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Log.d(TAG, String.valueOf(which));
						switch (which) {
							case 0:
								approveFriendRequest(user);
								break;
							case 1:
								denyFriendRequest(user);
								break;
						}
						dialog.dismiss();
					}
        });        
        dlgConfirmBuilder.setCancelable(true);
        dlgConfirmBuilder.show();
    }    
    
    /**
     * Each call replaces requestDialog with a new dialog. The text typed into it is sent as the
     * request message, together with the user's id and the source type, and the dialog stays open
     * until the send succeeds.
     */
    private void userAdd(final User user, final String addFriendSourceType) {
    	requestDialog = new SendFriendRquestDialog(this);
    	requestDialog.setOnSendRequestClickListener(new SendFriendRquestDialog.OnSendRequestClickListener() {
			
			@Override
			public void onSendClick(String words) {
				startProgressBar(AddFriendsByUserNameActivity.this.getResources().getString(R.string.add_friends_activity_label)
						, AddFriendsByUserNameActivity.this.getResources().getString(R.string.add_friends_progress_bar_message_send_request));
            	mStateHolder.startTaskSendFriendRequest(AddFriendsByUserNameActivity.this, user.getId(), words, addFriendSourceType);
			}
		});
    	requestDialog.show();    		
    }
    
    /**
     * The details screen gets a new User carrying only the id and user name, plus an origin string
     * of "3:" followed by the update type; for example, updateType "2" gives "3:2". A null user
     * does nothing.
     */
    private void userInfo(final User user, final String updateType) {
        if (user != null) 
        {
        	User u=new User();
        	u.setId(user.getId());
        	u.setUserName(user.getUserName());
            Intent intent = new Intent(this, UserDetailsActivity.class);
            intent.putExtra("com.peltemex.mgt.internal.UserDetailsActivity.EXTRA_USER_PARCEL", u);
            intent.putExtra("com.peltemex.mgt.internal.UserDetailsActivity.INTENT_EXTRA_BEHAVIOUR_ANALY_ORIGIN", "3" + ":" + updateType);
            startActivity(intent);
        }
    }

    /**
     * The full-screen loading view is shown only until a page has brought users; later pages load
     * behind the list footer. Each call starts a new task with the current query and since-id.
     */
    private void startSearch() {
    	if (!mStateHolder.getRanOnce()) {
    		this.setLoadingView();
    	} 
    	mStateHolder.startTaskFindFriends(this);
	}

	private void startProgressBar(String title, String message) {
    }

    private void stopProgressBar() {
    }

    /**
     * Paging continues while the last page returned a non-empty since-id; null or "" ends it.
     */
    private boolean hasMoreInfo() {
        return (!TextUtils.isEmpty(mStateHolder.getSincedId()));
    }

    private void ensureTitle(boolean finished) {
        if (finished) {
            setTitle(getString(R.string.title_search_finished_noquery));
        } else {
            setTitle(getString(R.string.title_search_inprogress_noquery));
        }
    }
    
    /**
     * Binds the group to the adapter and attaches the adapter to the list, then marks the holder
     * as bound so that later pages only refresh the group. An empty group still binds, after a
     * no-matches toast.
     */
    private void populateListFromStateHolder(Group<User> users) {
    	if (users.size() == 0) {
    		Toast.makeText(AddFriendsByUserNameActivity.this, getResources().getString(R.string.add_friends_no_matches), Toast.LENGTH_SHORT).show();
    	}
        mListAdapter.setGroup(users);
        mStateHolder.setOnBind(true);
        mListAdapter.notifyDataSetChanged();
        if (!hasMoreInfo()) {
            // Removed before setAdapter when this is already the last page, so no paging footer
            // shows under a complete list.
            mListView.removeFooterView(mFooterView);
        }
    	mListView.setAdapter(mListAdapter);
    }

    /**
     * A returned page is appended to the holder's group, minus the signed-in user, and the
     * since-id is replaced with the server's. The first page binds the list; later pages refresh
     * the adapter's group. On failure, the exception is toasted and its message is shown in the
     * empty panel. With neither a page nor an error, the no-results text is shown. The running
     * flag is cleared in every case so that scrolling can request again.
     */
    private void onFindFriendsTaskComplete(UserPage userPage, Exception ex) {
    	if (userPage != null) {	    		
    		// Swaps the loading or empty panel for the list before it is filled.
    		setResultView();
    		mStateHolder.setUsersOnMaoPao(userPage.getUsers());
            mStateHolder.setSincedId(userPage.getSinceid());
            if (!mStateHolder.isBindData()) {
            	populateListFromStateHolder(mStateHolder.getUsersOnMaoPao());
            } else {
            	mListAdapter.setGroup(mStateHolder.getUsersOnMaoPao());
            }
            if (!hasMoreInfo()) {
            	mListView.removeFooterView(mFooterView);
            }        		
		} else if (ex != null) {
	    		NotificationsUtil.ToastReasonForFailure(AddFriendsByUserNameActivity.this, ex);
	    		// With an empty message the panel is left as it was, for example still showing the
	    		// loading text.
	    		if(!TextUtils.isEmpty(ex.getMessage())){
	    			setEmptyView(ex.getMessage());
	    		}
	    } else {
	    		setEmptyView(null);
	    }
	    
	    mStateHolder.setIsRunningTaskFindFriends(false);
    }

	/**
	 * On success, removes the first user with a matching id from the holder's group, refreshes the
	 * list, and toasts only for an approval. The finally block resets both decision flags even if
	 * the removal or the toast throws.
	 */
	private void onFriendRequestDecisionTaskComplete(User userToAdd, boolean isApprove, Exception ex) {
		try {
		    if (userToAdd != null) {
		    	//remove the user from the list
		    	int j = 0;
		    	for (User user : mStateHolder.getUsersOnMaoPao()) {
		    		if (user.getId().equals(userToAdd.getId())) {
		    			// Removing by index while iterating is safe only because the loop breaks
		    			// immediately after, before the iterator is used again.
		    			mStateHolder.getUsersOnMaoPao().remove(j);
		    			break;
		    		}
		    		j++;
		    	}
		        mListAdapter.notifyDataSetChanged();
		    	
	            if (isApprove) {
		        	Toast.makeText(AddFriendsByUserNameActivity.this
		        			, getResources().getString(R.string.friend_requests_approved, userToAdd.getUserName())
		        			, Toast.LENGTH_SHORT).show();
	            }
		    } else {
		    	NotificationsUtil.ToastReasonForFailure(AddFriendsByUserNameActivity.this, ex);
		    }
		} finally {
			mStateHolder.setIsRunningApprval(false);
			mStateHolder.setIsRunningIgnore(false);
			stopProgressBar();
		}
	}

	/**
	 * Same removal as after a decision: a successfully requested user leaves the results, a toast
	 * confirms the send and the dialog closes. On failure the reason is toasted and the dialog
	 * stays open for another try.
	 */
	private void onSendFriendRequestTaskComplete(User userToAdd, Exception ex) {
	    if (userToAdd != null) { 
	    	//remove the user from the list
	    	int j = 0;
	    	for (User user : mStateHolder.getUsersOnMaoPao()) {
	    		if (user.getId().equals(userToAdd.getId())) {
	    			// Breaking right after the remove keeps the for-each iterator from running
	    			// over a changed group.
	    			mStateHolder.getUsersOnMaoPao().remove(j);
	    			break;
	    		}
	    		j++;
	    	}
	        mListAdapter.notifyDataSetChanged();
	    	
        	Toast.makeText(AddFriendsByUserNameActivity.this, getResources().getString(R.string.add_friends_request_sent_ok), Toast.LENGTH_SHORT).show();
        	if (requestDialog != null) {
        		requestDialog.dismiss();
        	}
	    } else {
	    	NotificationsUtil.ToastReasonForFailure(AddFriendsByUserNameActivity.this, ex);
	    }
	    mStateHolder.setIsRunningTaskSendFriendRequest(false);
	    stopProgressBar();
	}

    // 异步任务类    查找朋友任务
    private static class FindFriendsTask extends AsyncTask<String, Void, UserPage> {
    	
    	private AddFriendsByUserNameActivity mActivity;
        private Exception mReason;
        private MaopaoApplication mApplication;

        public FindFriendsTask(AddFriendsByUserNameActivity activity) {
            super();
            mActivity = activity;
            // The Application is captured up front, so the background call does not need the
            // activity, which may be detached by then.
            mApplication = (MaopaoApplication) activity.getApplication();
        }

        public void setActivity(AddFriendsByUserNameActivity activity) {
            mActivity = activity;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected UserPage doInBackground(String... params) {
        	UserPage userPage = null;
			try {
				Maopao maopao = mApplication.getMaopao();
				// The params are the query, the page size "30" and the since-id, which is null for
				// the first page. Any exception is kept in mReason and null is returned, which the
				// completion handler treats as a failure.
				userPage = maopao.findFriendsByName(params[0], params[1], params[2]);
			} catch (Exception e) {
				mReason = e;
			}			
			return userPage;
        }

        @Override
        protected void onPostExecute(UserPage result) {
        	// A detached task (null activity) discards its result.
        	if (mActivity != null) {
                mActivity.onFindFriendsTaskComplete(result, mReason);
            }
        }

        /**
         * A cancellation is reported to the activity as a failure with its own message, so the
         * running flag is still cleared.
         */
        @Override
        protected void onCancelled() {
            if (mActivity != null) {
                mActivity.onFindFriendsTaskComplete(null, new Exception("Friend search cancelled."));
            }
        }
    }
    // 异步任务类  确定  拒绝  异步任务
    private static class SendFriendRequestDecisionTask extends AsyncTask<Void, Void, User> {
        private AddFriendsByUserNameActivity mActivity;
        private Exception mReason;
        private String mUserId;
        private boolean mIsApproving;

        public SendFriendRequestDecisionTask(AddFriendsByUserNameActivity activity, String userId, boolean isApproving) {
            super();
            mActivity = activity;
            mUserId = userId;
            mIsApproving = isApproving;
        }

        public void setActivity(AddFriendsByUserNameActivity activity) {
            mActivity = activity;
        }

        @Override
        protected User doInBackground(Void... params) {
            User userToAdd = null;
            try {
                MaopaoApplication foursquared = (MaopaoApplication) mActivity.getApplication();
                Maopao foursquare = foursquared.getMaopao();
                // mIsApproving chooses between the approve and deny calls; the returned user, or
                // null after an exception, goes to onFriendRequestDecisionTaskComplete.
                userToAdd = mIsApproving ? foursquare.friendApprove(mUserId) : foursquare.friendDeny(mUserId);
            } catch (Exception e) {
                mReason = e;
            }
            return userToAdd;
        }

        @Override
        protected void onPostExecute(User userToAdd) {
            if (mActivity != null) {
                mActivity.onFriendRequestDecisionTaskComplete(userToAdd, mIsApproving, mReason);
            }
        }

        @Override
        protected void onCancelled() {
            if (mActivity != null) {
                mActivity.onFriendRequestDecisionTaskComplete(null, mIsApproving, new Exception("Friend request cancelled."));
            }
        }
    }
    // 异步任务类   发送朋友请求任务
    private static class SendFriendRequestTask extends AsyncTask<String, Void, User> {
        private AddFriendsByUserNameActivity mActivity;
        private Exception mReason;

        public SendFriendRequestTask(AddFriendsByUserNameActivity activity) {
            super();
            mActivity = activity;
        }

        public void setActivity(AddFriendsByUserNameActivity activity) {
            mActivity = activity;
        }

        @Override
        protected void onPreExecute() {
            mActivity.startProgressBar(mActivity.getResources().getString(R.string.add_friends_activity_label)
            		, mActivity.getResources().getString(R.string.add_friends_progress_bar_message_send_request));
        }

        @Override
        protected User doInBackground(String... params) {
            User friendRequestRecipient = null;
            try {
                MaopaoApplication maopaoApp = (MaopaoApplication) mActivity.getApplication();
                Maopao maoapo = maopaoApp.getMaopao();
                // The params are the user id, the message text and the update type. The type is
                // prefixed here, so update type "2" is sent as "3:2".
                String addFriSourceType = "3:" + params[2];
                friendRequestRecipient = maoapo.friendSendrequest(params[0], params[1], addFriSourceType);
            } catch (Exception e) {
                mReason = e;
            }
            return friendRequestRecipient;
        }

        @Override
        protected void onPostExecute(User friendToAdd) {
        	if (mActivity != null) {
                mActivity.onSendFriendRequestTaskComplete(friendToAdd, mReason);
            }
        }

        @Override
        protected void onCancelled() {
        	if (mActivity != null) {
                mActivity.onSendFriendRequestTaskComplete(null, new Exception("Friend invitation cancelled."));
            }
        }
    }

    /**
     * A custom class that we use to store all of our state. This way we can keep our business object handling and data intact
     * across orientation change configurations.
     */
    private static class StateHolder {
        /**
         * Each task field holds the last task of its kind, so onCreate and
         * onRetainNonConfigurationInstance can re-attach or detach it.
         */
        FindFriendsTask mTaskFindFriends;
        SendFriendRequestTask mTaskSendFriendRequest;
        SendFriendRequestDecisionTask mTaskSendDecision;
        /**
         * True once the adapter has been attached to the list; it decides whether a finished page
         * binds the list or only refreshes the group.
         */
        private boolean mOnbind;
        /**
         * Accumulates every page of the current query; clear() empties it and the completion
         * handlers remove users from it.
         */
        Group<User> mUsersOnMaoPao;
        boolean mIsRunningTaskFindFriends;
        boolean mIsRunningTaskSendFriendRequest;
        boolean mIsRunningApproval;
        boolean mIsRunningIgnore;
        /**
         * Paging cursor taken from the last page; null before the first page and after clear().
         */
        String mSinceId;
        /**
         * Set when a page arrives with any users, even if the only one is the signed-in user and
         * the filter leaves nothing to add.
         */
        boolean mRanOnce;

        public StateHolder() {
        	mOnbind=false;
        	mUsersOnMaoPao = new Group<User>();
        	mIsRunningTaskFindFriends = false;
            mIsRunningTaskSendFriendRequest = false;
            mIsRunningApproval = false;
            mIsRunningIgnore = false;
            mRanOnce = false;
        }

        public String getSincedId() {
        	return mSinceId;
        }
        
        /**
         * This resets everything tied to the previous query. A search still running is detached
         * so its result is dropped; other running tasks are left alone.
         */
        public void clear(){
        	if (mTaskFindFriends != null) {
        		mTaskFindFriends.setActivity(null);
        	}
        	mUsersOnMaoPao.clear();
        	mOnbind=false;
        	mSinceId=null;
        	mRanOnce=false;
        }
        
        public void setSincedId(String sinceid) {
        	mSinceId = sinceid;
        }
        public Group<User> getUsersOnMaoPao() {
        	return mUsersOnMaoPao;
        }
        
        public boolean isBindData(){
        	return mOnbind;
        }
        
        public void setOnBind(boolean isBind){
        	mOnbind=true;
        }
        
        /**
         * Appends rather than replaces, so successive pages grow one list, and the signed-in user
         * is skipped. A null or empty page changes nothing, including mRanOnce. Example: a page of
         * 30 that includes the signed-in user adds 29 and sets mRanOnce.
         */
        public void setUsersOnMaoPao(Group<User> usersOnMaoPao) {
        	if (usersOnMaoPao != null && usersOnMaoPao.size() > 0) {
        		for (User user : usersOnMaoPao) {
        			if (!UserUtils.isSelf(user)) {
        				mUsersOnMaoPao.add(user);
        			}
        		}
                mRanOnce = true;
        	}
        }
        
        /**
         * The flag is set before execute so the scroll listener cannot start a second page while
         * this one runs. An AsyncTask can execute only once, so each page needs a new task; it
         * uses the static query, the page size "30" and the current since-id.
         */
        public void startTaskFindFriends(AddFriendsByUserNameActivity activity) {
        	mIsRunningTaskFindFriends = true;
        	mTaskFindFriends = new FindFriendsTask(activity);
        	mTaskFindFriends.execute(new String[] {query, "30", mSinceId});
        }

        public void startTaskSendFriendRequest(AddFriendsByUserNameActivity activity, String userId, String ValidatorText, String updateType) {
        	mIsRunningTaskSendFriendRequest = true;
        	mTaskSendFriendRequest = new SendFriendRequestTask(activity);
        	mTaskSendFriendRequest.execute(new String[] {userId, ValidatorText, updateType});
        }
        
        /**
         * Exactly one of the two flags is set for a decision, and the completion handler clears
         * both.
         */
        public void startTaskSendDecision(AddFriendsByUserNameActivity activity, String userId, boolean isApprove) {
        	mIsRunningApproval = isApprove;
        	mIsRunningIgnore = !isApprove;
        	mTaskSendDecision = new SendFriendRequestDecisionTask(activity, userId, isApprove);
        	mTaskSendDecision.execute();
        }

        /**
         * Null checks are needed because a task field stays null until its first task starts.
         */
        public void setActivityForTaskFindFriends(AddFriendsByUserNameActivity activity) {
            if (mTaskFindFriends != null) {
            	mTaskFindFriends.setActivity(activity);
            }
        }

        public void setActivityForTaskFriendRequest(AddFriendsByUserNameActivity activity) {
            if (mTaskSendFriendRequest != null) {
            	mTaskSendFriendRequest.setActivity(activity);
            }
        }

        public void setActivityForTaskSendDecision(AddFriendsByUserNameActivity activity) {
            if (mTaskSendDecision != null) {
            	mTaskSendDecision.setActivity(activity);
            }
        }

        public void setIsRunningTaskFindFriends(boolean isRunningTaskFindFriends) {
            mIsRunningTaskFindFriends = isRunningTaskFindFriends;
        }

        public void setIsRunningTaskSendFriendRequest(boolean isRunningTaskSendFriendRequest) {
            mIsRunningTaskSendFriendRequest = isRunningTaskSendFriendRequest;
        }

        public boolean getIsRunningTaskFindFriends() {
            return mIsRunningTaskFindFriends;
        }

        public boolean getIsRunningTaskSendFriendRequest() {
            return mIsRunningTaskSendFriendRequest;
        }

        public boolean getIsRunningApproval() {
        	return mIsRunningApproval;
        }
        
        public void setIsRunningApprval(boolean isRunningApproval) {
        	mIsRunningApproval = isRunningApproval;
        }
        
        public boolean getIsRunningIgnore() {
        	return mIsRunningIgnore;
        }
        
        public void setIsRunningIgnore(boolean isRunningIgnore) {
        	mIsRunningIgnore = isRunningIgnore;
        }
        
        public boolean getRanOnce() {
        	return mRanOnce;
        }
    }
    
    /**
     * 设置空试图
     */
    public void setEmptyView(String errorInfo) 
    {
    	mListView.setVisibility(View.GONE);
    	emptyView.setVisibility(View.VISIBLE);
    	emptyProgress.setVisibility(View.GONE);
    	if(TextUtils.isEmpty(errorInfo)){
    		tv.setText(R.string.no_search_results);
    	}
    	else{
    		tv.setText(errorInfo);
    	}
      
    	
    }
    /**
     * Hides the list and shows the empty panel with its spinner and the loading text; startSearch
     * uses it only before the first non-empty page.
     */
    public void setLoadingView() {
        Log.d("AddFriendsByUserName", "ooooooooooooooppppppppppppppppp");
    	                                      
        if (mListView != null) {
            Log.d("AddFriendsByUserName", "View.GONEView.GONEView.GONEView.GONEView.GONE");
        	mListView.setVisibility(View.GONE);
        }
    	
    	emptyView.setVisibility(View.VISIBLE);
    	emptyProgress.setVisibility(View.VISIBLE);
		tv.setText(R.string.loading);
    }
    
    /**
     * Reverses both panel states: the empty panel is hidden and the list is shown.
     */
    public void setResultView(){
    	emptyView.setVisibility(View.GONE);
    	mListView.setVisibility(View.VISIBLE);
    }
}
