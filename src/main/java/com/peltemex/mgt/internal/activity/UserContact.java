/*
 * Shows the signed-in user's friends from a local database as an alphabetical, sectioned list with
 * a letter scrollbar, a live search list, and a separate screen for answering pending friend
 * requests. onCreate reads the intent extras and picks one mode: pending requests
 * (PendingFriendsTask), a search intent (doMySearch) or the full list (FriendsTask syncs with the
 * server, queries the database and builds the section indexer off the UI thread). The set*View
 * methods switch which of the loading, contact, search and pending panels is visible. Deletes,
 * approvals and denials run as AsyncTasks that call the server and then update the local database,
 * list and adapters. ensureUI must inflate the layout before any task or search runs, because each
 * of them touches the views.
 */
package com.peltemex.mgt.internal.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.peltemex.mgt.Maopao;
import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.control.ClickAction;
import com.peltemex.mgt.internal.control.UITitleBar;
import com.peltemex.mgt.internal.providers.FriendDBHelper;
import com.peltemex.mgt.internal.providers.FriendsDBSynchronous;
import com.peltemex.mgt.internal.providers.FriendsTable;
import com.peltemex.mgt.internal.providers.SortedCursor;
import com.peltemex.mgt.internal.types.Group;
import com.peltemex.mgt.internal.types.ResponseData;
import com.peltemex.mgt.internal.types.User;
import com.peltemex.mgt.internal.widget.FriendActionableListAdapter;
import com.peltemex.mgt.internal.widget.FriendsSectionIndexer;
import com.peltemex.mgt.internal.widget.HighlightSearchText;
import com.peltemex.mgt.internal.widget.IndexScrollBar;
import com.peltemex.mgt.internal.widget.LoadingImgView;
import com.peltemex.mgt.internal.widget.SegmentedButton;
import com.peltemex.mgt.util.AsyncLoadImage;
import com.peltemex.mgt.util.FocusChangedUtils;
import com.peltemex.mgt.util.NotificationsUtil;
import com.peltemex.mgt.util.StringUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class UserContact extends Activity {
	static final String TAG = "UserContact";
	static final boolean DEBUG = false;
	/**
	 * Boolean extra. When it is present, the activity shows pending friend requests instead of the
	 * contact list.
	 */
	public static final String EXTRA_HAVEPENDING = "com.peltemex.mgt.internalUserContact.EXTRA_HAVEPENDING";
	public static final String EXTRA_ATFRIEND = "com.peltemex.mgt.internalUserContact.EXTRA_ATFRIEND";
	public static final int MENU_SEARCH = 1;
	private static final int MENU_DELETE = 0;
	/**
	 * Also gates the approve and deny button handlers, so they do nothing outside pending mode.
	 */
	public boolean havepending = false;
	public int mode;
	public boolean scrolling;
	SegmentedButton headbutton;
	Maopao maopao;
	MaopaoApplication mpApp;
	private FriendDBHelper friendDBHelper;
	/**
	 * mAdapter drives the full list and searchAdapter drives search results. onDestroy releases
	 * both cursors with changeCursor(null).
	 */
	FriendAdapter mAdapter, searchAdapter;
	FriendActionableListAdapter pendingAdapter;
	private FriendsTask mTaskFriends;
	/**
	 * Holds the approve and deny tasks so cancelTasks can cancel them. Each task removes itself,
	 * and any task already marked done, in onPostExecute.
	 */
	private List<TaskUpdateFollower> mTasksUpdateFollowers = new ArrayList<TaskUpdateFollower>();
	ListView contactlv, searchlv, pendinglv;
	TextView mEmptyText,has_new_recommond;
	IndexScrollBar scrollbar;
	int scrollstate = 0;
	UITitleBar titlebar;
	View contactframe, header, searchView;
	LinearLayout loadingView;
	ProgressBar mEmptyProgress;
	EditText et_search;
	/**
	 * Pending requests from the server. A row is removed here as soon as the user answers it,
	 * before the server call finishes.
	 */
	Group<User> mFollowers;
	/**
	 * Set when a friend is deleted while the search list is showing, so returnContactList knows to
	 * requery the main list's cursor.
	 */
	boolean dataChanged = false;
	/**
	 * Read from the "deletefriendable" preference. When it is true, onFriendsTaskComplete attaches
	 * the long-press delete menu to both lists.
	 */
	boolean deleteable = false;
	ImageView  returnbtn;
	boolean atfriend=false;
	/**
	 * Taken from the intent and cleared when the add-friends screen opens. onResume shows the
	 * banner only while this flag and haveNewRecommend_display are both true.
	 */
	private boolean haveNewRecommend = false;
	private boolean haveNewRecommend_display = true;

	/**
	 * Forwarded to FindFriendsActivity only when it is not empty. A null extra is turned into ""
	 * so the isEmpty check holds.
	 */
	public String userDetailTime="";

	/**
	 * Registered in onCreate and unregistered in onDestroy, so a logout broadcast closes this
	 * screen in any mode.
	 */
	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};
	/**
	 * Shared by the contact list and the search list. Both hold cursors with nickname, account and
	 * userid columns.
	 */
	private AdapterView.OnItemClickListener ContactItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
			if(atfriend){
				Cursor c = (Cursor) parent.getAdapter().getItem(position);
		    	int NAMECOLUMN = c.getColumnIndex("nickname");
		    	int ACCOUNTCOLUMN = c.getColumnIndex("account");
		    	String name=c.getString(NAMECOLUMN);
		    	String account=c.getString(ACCOUNTCOLUMN);
		    	// For example, nickname "Ann" and account "ann01" give "@Ann (ann01)".
		    	String atStr="@"+name+" ("+account+")";
		    	Intent intent=new Intent();
				intent.putExtra("atStr",atStr);
				setResult(Activity.RESULT_OK,intent);
				finish();
			}else{
				// Only the id is filled in. The details screen receives a User that carries
				// nothing else.
				User user=new User();
		    	Cursor c = (Cursor) parent.getAdapter().getItem(position);
		    	int IDCOLUMN = c.getColumnIndex("userid");
		    	user.setId(String.valueOf(c.getLong(IDCOLUMN)));

		    	Intent intent = new Intent(UserContact.this, UserDetailsActivity.class);
		        intent.putExtra("com.peltemex.mgt.internal.UserDetailsActivity.EXTRA_USER_PARCEL", user);
		        UserContact.this.startActivity(intent);
			}

		}
	};

	private AdapterView.OnItemLongClickListener ContactItemLongClickListener = new AdapterView.OnItemLongClickListener(){

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
                                       final int position, long id) {
			// The cursor is moved back to the tapped position inside the dialog. getView moves the
			// same cursor while rows redraw, so it may point at another row by the time the user
			// picks an option.
			final Cursor cc=(Cursor) parent.getAdapter().getItem(position);

			final AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(UserContact.this);
			dlgBuilder.setTitle("操作")
					.setItems(new String[]{"删除好友", "取消"},
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
                                                    int which) {
									// Choice 0 deletes the friend and choice 1 only closes the
									// dialog.
									if (which == 0) {
										cc.moveToPosition(position);
										startDeleteTask(cc);

									} else if(which==1) {
										dialog.dismiss();
									}
								}
							});
			dlgBuilder.create().show();
			return true;
		}
	};

	/**
	 * Handles the two buttons on a pending-request row. Button 1 approves at once, and button 2
	 * asks for confirmation before it denies.
	 */
	private FriendActionableListAdapter.ButtonRowClickHandler mButtonRowClickHandler =
			new FriendActionableListAdapter.ButtonRowClickHandler() {
		@Override
		public void onBtnClickBtn1(final User user) {
			if(havepending){
				updateFollowerStatus(user,true);
			}
		}

		@Override
		public void onBtnClickBtn2(final User user) {
			if(havepending){
				AlertDialog dialog = new AlertDialog.Builder(UserContact.this).create();
			    dialog.setTitle("提示信息");
			    dialog.setMessage("是否拒绝好友请求?");
			    dialog.setButton2("取消", (DialogInterface.OnClickListener)null);
			    dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							updateFollowerStatus(user,false);
							}
						});
			    dialog.show();
			}
		}
	};

	/**
	 * startTaskUpdateFollower drops the user from mFollowers first, so the adapter refresh already
	 * shows the shorter list. When the last request is gone, the empty view shows the no-results
	 * text. The application flag is set so other screens refresh their friend-request data.
	 */
	private void updateFollowerStatus(final User user, final boolean isApprove) {
		startTaskUpdateFollower(user, isApprove);
		if(havepending){
			pendingAdapter.notifyDataSetChanged();
			if(mFollowers.size() == 0){
	    	    setEmptyView(null);
	    	}
			mpApp.setFriendRequestRefresh(true);
		}
	}
	/**
	 * Removes only the first row whose id matches, then starts the server call. The task is kept
	 * so cancelTasks can stop it.
	 */
	public void startTaskUpdateFollower(User follower,boolean isApprove) {
		/* Delete the row from the follower */
		for (User it : mFollowers) {
			if (it.getId().equals(follower.getId())) {
				mFollowers.remove(it);
				// Leaving the for-each right after the removal keeps the iterator from advancing
				// over a modified list, which would throw ConcurrentModificationException.
				break;
			}
		}

		TaskUpdateFollower task = new TaskUpdateFollower(follower.getId(), isApprove);
		task.execute();
		mTasksUpdateFollowers.add(task);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerReceiver(mLoggedOutReceiver,new IntentFilter("com.peltemex.mgt.internal.action.LOGGED_OUT"));
		friendDBHelper = FriendDBHelper.getInstance(this);
		mpApp = (MaopaoApplication) this.getApplication();
		maopao = mpApp.getMaopao();
		SharedPreferences prefers = PreferenceManager.getDefaultSharedPreferences(mpApp);
		deleteable = prefers.getBoolean("deletefriendable", false);

		Intent intent = getIntent();
		Bundle bd=intent.getExtras();
		// The three extras are independent. A missing key leaves the field's default in place.
		if(bd!=null&&bd.containsKey("com.peltemex.mgt.internal.RecommendFriend.recommandtime")){
			userDetailTime = bd.getString("com.peltemex.mgt.internal.RecommendFriend.recommandtime");
			if(userDetailTime == null) userDetailTime="";
		}
		if(bd!=null&&bd.containsKey("haveNewRecommend")){
			haveNewRecommend = bd.getBoolean("haveNewRecommend");
		}

		if(bd!=null&&bd.containsKey(EXTRA_ATFRIEND)){
	    	atfriend=bd.getBoolean(EXTRA_ATFRIEND);
	    }
		// The pending extra takes priority over the search action, which takes priority over the
		// normal list. Each branch calls ensureUI first because the tasks and doMySearch use the
		// views it binds.
		if(bd!=null&&bd.containsKey(EXTRA_HAVEPENDING)){
	    	havepending=bd.getBoolean(EXTRA_HAVEPENDING);
	    	ensureUI();
	        startPendingViewTask();
	    }else{
	    	if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
	    		String query=intent.getStringExtra(SearchManager.QUERY);
	    		ensureUI();
	        	doMySearch(query);
	    	}else{
	    		ensureUI();
	        	startTaskFriends();
	    	}
	    }
	}

	@Override
	protected void onResume(){
		super.onResume();

		// Runs on every resume, so the banner hides after startAddFriendsActivity clears
		// haveNewRecommend.
		if(haveNewRecommend && haveNewRecommend_display){
			has_new_recommond.setVisibility(View.VISIBLE);
		}else{
			has_new_recommond.setVisibility(View.GONE);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		unregisterReceiver(mLoggedOutReceiver);
		// pendingAdapter exists only if the pending task returned rows, so it is null-checked. The
		// same applies to the two cursor adapters.
		if (pendingAdapter!=null) {
			pendingAdapter.removeObserver();
		}

		if(mAdapter!=null){
    		mAdapter.changeCursor(null);
    	}
    	if(searchAdapter != null){
    		searchAdapter.changeCursor(null);
    	}

		// Cancels the running tasks before the database helper is shut down on the next line.
		cancelTasks();
		friendDBHelper.shutDown();
	}

	/**
	 * Returns true only when q is not empty and the database returned a cursor. The first search
	 * creates the adapter in search mode, without separators or an indexer. Later searches swap in
	 * the new cursor, which CursorAdapter.changeCursor does by closing the old one, and scroll
	 * back to the top.
	 */
	public boolean doMySearch(String q){
    	if (!TextUtils.isEmpty(q)){
	    	scrollstate=0;
	        returnbtn.setVisibility(View.VISIBLE);
	        Cursor mCursor = friendDBHelper.search(FriendsTable.Friend.SEARCH_PROJECTION, q);
			if (mCursor != null) {
				setSearchView();
		    	if(searchAdapter==null){
		    		searchAdapter=new FriendAdapter(this, mCursor, false, true, null);
		    		searchlv.setAdapter(searchAdapter);
		    	}else{
		    		searchAdapter.changeCursor(mCursor);
		    		searchlv.setSelection(0);
		    	}
		    	return true;
			}
    	}
    	return false;
    }
	/**
	 * Turns a letter touched on the index scrollbar into a list position. A result of -1, or one
	 * past the row count, is ignored.
	 */
	class MyScroll implements IndexScrollBar.MyScroller{
		@Override
		public void scroll(String sectionStr) {
			if(mAdapter!=null){
				int p = mAdapter.getFriendsSectionIndexer().getPositionForSectionString(sectionStr);
				if(p > -1 && p < mAdapter.getCount()){
					contactlv.setSelection(p);
				}
			}
		}
	}

	/**
	 * A non-empty cursor becomes the main list. A null or empty cursor is closed, and the empty
	 * view shows either the exception's message with a toast or a hint text. A sync error is
	 * reported only when the query gives no rows.
	 */
	private void onFriendsTaskComplete(Cursor c,Exception ex,FriendsSectionIndexer indexer) {

		if (c != null && c.getCount() > 0) {
			if(deleteable){
				contactlv.setOnItemLongClickListener(ContactItemLongClickListener);
				searchlv.setOnItemLongClickListener(ContactItemLongClickListener);
			}
			setResultView();
			mAdapter = new FriendAdapter(this, c, true, false, indexer);
			contactlv.setAdapter(mAdapter);
		} else {
			if (c != null) {
				c.close();
			}
			if(ex != null){
				setEmptyView(ex.getMessage());
				NotificationsUtil.ToastReasonForFailure(this, ex);
			}else{
				setEmptyView("你还没有好友哦，快去寻找好友吧");
			}
		}
	}

	/**
	 * Asks the database for a row count for each of the 27 characters from 'a' (97) to '{' (123),
	 * and relabels '{' as "#". Only letters with rows are kept, in upper case. For example, 3 rows
	 * under a, 0 under b and 5 under '{' give sections [A, #] and counts [3, 5]. With no rows at
	 * all, the indexer gets one "" section with count 0. This makes 27 database calls, so
	 * FriendsTask runs it in the background.
	 */
	public FriendsSectionIndexer initSection() {
		LinkedList<String> sectionList = new LinkedList<String>();
		LinkedList<Integer> countList = new LinkedList<Integer>();

		for(int i = 0; i < 27; i++){
			String c = Character.toString((char)(i + 97));
			int cnt = friendDBHelper.getGroupCount(c);
			if(cnt > 0){
				if("{".equals(c)) c = "#";
				sectionList.add(c.toUpperCase());
				countList.add(cnt);
			}
		}

		Object[] sections;
		if(sectionList.size() > 0){
			sections = sectionList.toArray();
		}else{
			sections = new Object[]{""};
		}

		Object[] counts;
		if(countList.size() > 0){
			counts = countList.toArray();
		}else{
			counts = new Integer[]{0};
		}

		return new FriendsSectionIndexer(sections,counts);
	}

	public void startTaskFriends() {
		// Stored so cancelTasks can cancel it. The pending task below is not stored.
		mTaskFriends = new FriendsTask();
		mTaskFriends.execute();
	}

	public void startPendingViewTask() {
		PendingFriendsTask pt=new PendingFriendsTask();
		pt.execute();
	}

    /**
     * Called by the return button and when the search text becomes empty. If a delete happened
     * during the search, the main cursor is requeried before the list is shown again. The search
     * cursor is released and the keyboard is hidden.
     */
    public void returnContactList(){
    	if(dataChanged && mAdapter != null){
    		Cursor c = mAdapter.getCursor();
    		c.requery();
			mAdapter.notifyDataSetChanged();
			dataChanged = false;
    	}
    	setResultView();
    	if(searchAdapter!=null){
    		searchAdapter.changeCursor(null);
    	}
    	InputMethodManager input=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    	input.hideSoftInputFromWindow(et_search.getWindowToken(), 0);
    	returnbtn.setVisibility(View.GONE);
    }

	/**
	 * Inflates the layout, binds every view field, and sets up the title bar for the current mode.
	 * It must run before any method that touches these fields.
	 */
	public void ensureUI() {
		setContentView(R.layout.usercontact_activity);

		has_new_recommond = (TextView) findViewById(R.id.has_new_recommond);
		has_new_recommond.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				startAddFriendsActivity();
			}
		});
		FocusChangedUtils.setViewFocusChanged(has_new_recommond);
		contactframe = findViewById(R.id.contactframe);

				scrollbar=(IndexScrollBar)findViewById(R.id.scrollbar);
    	scrollbar.setFocusable(true);
    	scrollbar.setScroller(new MyScroll());
		mEmptyProgress = (ProgressBar) findViewById(R.id.emptyProgress);
		mEmptyText = (TextView) findViewById(R.id.emptyText);
        header=findViewById(R.id.header);
        contactlv=(ListView) findViewById(R.id.contactlist);
        searchView=findViewById(R.id.searchview);
        returnbtn=(ImageView)findViewById(R.id.returnbtn);
        returnbtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Clearing the text also fires the watcher below, which calls returnContactList
				// for the empty text.
				et_search.setText(null);
				returnContactList();
			}

        });
        FocusChangedUtils.expandTouchArea(returnbtn, 10, 10,10,10);
        et_search = (EditText) searchView.findViewById(R.id.searchInput);
        et_search.addTextChangedListener(new TextWatcher(){

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Every keystroke runs a new database search, and empty text returns to the full
				// list.
				if(!TextUtils.isEmpty(et_search.getText().toString())){
					doMySearch(et_search.getText().toString());
				} else{
					returnContactList();

				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

        });
        pendinglv = (ListView) findViewById(R.id.pendinglist);
        pendinglv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Rows in the pending list are User objects, not cursor rows. Only the id and user
				// name are copied into the User sent to the details screen.
				User user = (User)parent.getAdapter().getItem(position);
				if(user != null){
					User u = new User();
					u.setId(user.getId());
					u.setUserName(user.getUserName());
					Intent i = new Intent(UserContact.this, UserDetailsActivity.class);
					i.putExtra("com.peltemex.mgt.internal.UserDetailsActivity.EXTRA_USER_PARCEL", u);
					UserContact.this.startActivity(i);
				}
			}
        });
        titlebar=(UITitleBar)findViewById(R.id.titleBar);
		titlebar.setLeftBtnClickListener(new ClickAction(){
			public void dealClickAction(View view){
				finish();
			}
		});
		titlebar.initRightBtn(null, -1, -1, false);
		titlebar.initTitleContent("冒泡好友", -1, -1);
        contactlv.setOnItemClickListener(ContactItemClickListener);

        contactlv.setFocusable(true);
        searchlv=(ListView)findViewById(R.id.searchlist);
        searchlv.setOnItemClickListener(ContactItemClickListener);
        loadingView=(LinearLayout)findViewById(R.id.loadableListHolder);
        // In pending mode the search box is hidden and no right-button listener is set. Otherwise
        // the right button opens the add-friends screen.
        if(havepending){
			titlebar.initTitleContent("处理好友请求", -1, -1);
			searchView.setVisibility(View.GONE);
			titlebar.initRightBtn(null, -1, R.drawable.usercontat_addfriend, false);
		}else{
			 searchView.setVisibility(View.VISIBLE);
			titlebar.initRightBtn(null, -1, R.drawable.usercontat_addfriend, true);
			titlebar.setRightBtnClickListener(new ClickAction(){

				@Override
				public void dealClickAction(View view) {
					startAddFriendsActivity();
				}});
		}

	}
/**
 * 加好友
 */
private void startAddFriendsActivity(){
	// Forwards the recommend time when there is one. Clearing haveNewRecommend hides the banner on
	// the next onResume.
	Intent intent = new Intent(this,FindFriendsActivity.class);
	if(!TextUtils.isEmpty(userDetailTime)){
		intent.putExtra("com.peltemex.mgt.internal.RecommendFriend.recommandtime", userDetailTime);
	}
	startActivity(intent);
	haveNewRecommend = false;
}
  /**
   * Reads userid from the cursor's current row, so the caller must move the cursor to the chosen
   * row first. A null cursor does nothing.
   */
  public void startDeleteTask(Cursor c){
    	if(c != null){
    		int idnum=c.getColumnIndex("userid");
        	String uid = c.getString(idnum);
    		new DeleteFriendTask().execute(uid);
    	}
    }
	/**
	 * Deletes on the server first. The local row is removed only when the response has a true
	 * status. An exception is stored in mReason and the task returns false.
	 */
	class DeleteFriendTask extends AsyncTask<String, Void, Boolean> {
		Exception mReason;
		@Override
		protected Boolean doInBackground(String... params) {
			String id=params[0];
			try{
				ResponseData result=maopao.deleteFriend(id);
				if(result!=null&&result.status()){
					// A userid that is not numeric makes Long.valueOf throw, and the catch below
					// turns that into a failure.
					Uri i= ContentUris.withAppendedId(FriendsTable.Friend.CONTENT_URI, Long.valueOf(id));
					friendDBHelper.delete(i, null, null);
					return true;
				}
			}catch(Exception e){
				mReason=e;
				return false;
			}
			return false;
		}

		@Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	    }

		@Override
	    protected void onPostExecute(Boolean result) {
			if(result){
				Toast.makeText(UserContact.this, "删除成功", Toast.LENGTH_LONG).show();
				// Refreshes whichever list is visible. After a delete from search, the hidden main
				// cursor is stale, so dataChanged marks it for a requery in returnContactList.
				if(contactlv.getVisibility()==View.VISIBLE){
					if(mAdapter!=null){
						Cursor c=mAdapter.getCursor();
						c.requery();
						mAdapter.notifyDataSetChanged();
					}
				}else if(searchlv.getVisibility()==View.VISIBLE){
					if(searchAdapter!=null){
						dataChanged = true;
						int current = searchlv.getSelectedItemPosition();
						Cursor c=searchAdapter.getCursor();
						c.requery();
						searchAdapter.notifyDataSetChanged();
					}
				}
				mpApp.setFriendRequestRefresh(true);
			}else{
				NotificationsUtil.ToastReasonForFailure(UserContact.this, mReason);
			}
		}
	}
    /**
     * Cancels the friends task and every approve or deny task still held. AsyncTask.cancel(true)
     * may interrupt a running background call.
     */
    public void cancelTasks() {
		if (mTaskFriends != null) {
			mTaskFriends.cancel(true);
		}
		if (mTasksUpdateFollowers != null) {
			for (TaskUpdateFollower it : mTasksUpdateFollowers) {
				it.cancel(true);
			}
		}
	}
    /**
     * The next four methods each show one panel and hide the others: pending list, contact list,
     * search list, or the loading and empty area.
     */
    public void setPendingResult(){
    	loadingView.setVisibility(View.GONE);
    	contactlv.setVisibility(View.GONE);
    	contactframe.setVisibility(View.GONE);
    	searchlv.setVisibility(View.GONE);
        searchView.setVisibility(View.GONE);
    	pendinglv.setVisibility(View.VISIBLE);
    }
    public void setResultView(){
    	loadingView.setVisibility(View.GONE);
    	pendinglv.setVisibility(View.GONE);
    	searchlv.setVisibility(View.GONE);
        searchView.setVisibility(View.VISIBLE);
    	contactlv.setVisibility(View.VISIBLE);
    	contactframe.setVisibility(View.VISIBLE);

    }
    public void setSearchView(){
    	loadingView.setVisibility(View.GONE);
    	pendinglv.setVisibility(View.GONE);
    	searchlv.setVisibility(View.VISIBLE);
        searchView.setVisibility(View.VISIBLE);
    	contactlv.setVisibility(View.GONE);
    	contactframe.setVisibility(View.GONE);
    }
    public void setEmptyView(String er){
    	pendinglv.setVisibility(View.GONE);
		contactlv.setVisibility(View.GONE);
		contactframe.setVisibility(View.GONE);
		loadingView.setVisibility(View.VISIBLE);
		searchlv.setVisibility(View.GONE);
		mEmptyProgress.setVisibility(View.GONE);
		// A null message shows the no-search-results string.
		if(er == null){
			mEmptyText.setText(R.string.no_search_results);
		}else{
			mEmptyText.setText(er);
		}
    }
    public void setLoadingView(String msg){
    	contactframe.setVisibility(View.GONE);
    	pendinglv.setVisibility(View.GONE);
		contactlv.setVisibility(View.GONE);
		searchlv.setVisibility(View.GONE);
		loadingView.setVisibility(View.VISIBLE);
		mEmptyProgress.setVisibility(View.VISIBLE);
		// An empty message falls back to the loading string.
		if(!TextUtils.isEmpty(msg)){
			mEmptyText.setText(msg);
		}else{
			mEmptyText.setText(R.string.loading);
		}
    }
	/**
	 * Overrides getView directly, so CursorAdapter's own getView, which would call newView and
	 * bindView, is not used for these rows. It also serves as the SectionIndexer that forwards to
	 * mIndexer.
	 */
	class FriendAdapter extends CursorAdapter implements SectionIndexer {
		private LayoutInflater mInflater;
        TextView sectionheader=null;
    	FriendsSectionIndexer mIndexer;
        int NAMECOLUMN,PHOTOCOLUMN,IDCOLUMN,SIGNCOLUMN;
        boolean showPhoto;
        boolean haveSeperate;
        boolean searchMode;
        private Cursor cr;
		class ViewHolder {
			TextView name, sectionHeader,matchby,signatureText;
			LoadingImgView headView;
			View section;
			String userid;
		}
		private AsyncLoadImage imgtool;
		public FriendAdapter(Context context, Cursor c, boolean haveSeperate, boolean searchMode, FriendsSectionIndexer indexer){
			super(context, c);
			this.searchMode=searchMode;
			imgtool=mpApp.getImageLoadTool();
			showPhoto=getCount()<2000;
		    // Column indexes are read only when the cursor has a first row. For an empty cursor
		    // they stay 0.
		    if(getCursor().moveToFirst()){
		    	NAMECOLUMN = getCursor().getColumnIndex("nickname");
		        PHOTOCOLUMN = getCursor().getColumnIndex("photo");
		        IDCOLUMN = getCursor().getColumnIndex("userid");
		        SIGNCOLUMN = getCursor().getColumnIndex("signature");
		    }
		   	mInflater = LayoutInflater.from(context);
		   	this.haveSeperate = haveSeperate;
		   	// The main list builds an indexer on this thread only when none is passed in. The
		   	// search adapter passes false and null, so mIndexer stays null and the section methods
		   	// return null or 0, which means no headers.
		   	if(indexer == null && haveSeperate){
		   	    mIndexer = initSection();

		   	}else{
		   	    mIndexer = indexer;
		   	}
		   }
		public FriendsSectionIndexer getFriendsSectionIndexer(){
	    	return mIndexer;
	    }

	    @Override
	    public Object[] getSections() {
		    return mIndexer != null ? mIndexer.getSections() : null;
	    }

	    @Override
	    public int getPositionForSection(int section) {
		    return mIndexer != null ? mIndexer.getPositionForSection(section) : 0;
	    }

	    @Override
	    public int getSectionForPosition(int position) {
		    return mIndexer != null ? mIndexer.getSectionForPosition(position) : 0;
	    }

		@Override
		public int getCount() {
			return super.getCount();
		}

		@Override
		public Object getItem(int position) {
			return  super.getItem(position);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewholder;
			if (convertView == null) {
				viewholder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.usercontact_list_item,null);
                viewholder.name = (TextView)convertView.findViewById(R.id.friendListItemName);
                viewholder.headView=(LoadingImgView)convertView.findViewById(R.id.headView);
                viewholder.sectionHeader=(TextView)convertView.findViewById(R.id.sectionHeader);
                viewholder.section=convertView.findViewById(R.id.section);
                viewholder.matchby=(TextView)convertView.findViewById(R.id.friendListItemMatchby);
                viewholder.signatureText = (TextView)convertView.findViewById(R.id.signatureText);
				convertView.setTag(viewholder);
			}else{
				viewholder = (ViewHolder)convertView.getTag();
				// A recycled row may still show the previous row's signature, section header or
				// match line, so these are reset before binding.
				viewholder.signatureText.setVisibility(View.GONE);
			}
			viewholder.section.setVisibility(View.GONE);
			viewholder.matchby.setVisibility(View.GONE);
			// Not null only for the first row of a section, so each letter header appears once.
			String t=getSectionString(position);
            if(t != null){
            	viewholder.section.setVisibility(View.VISIBLE);
            	viewholder.sectionHeader.setText(t);
    	    }
          	if (getCursor().moveToPosition(position)) {
          		String uname = getCursor().getString(NAMECOLUMN);
          		String signature = getCursor().getString(SIGNCOLUMN);
          		if (!TextUtils.isEmpty(uname)){
          			SpannableString userSs=new SpannableString(uname);
          			StringUtils.develiverSpannable(userSs,UserContact.this,viewholder.name.getTextSize());
              		viewholder.name.setText(userSs);
          		}else{
          			viewholder.name.setText(null);
          		}

          		if(!TextUtils.isEmpty(signature)){
          			viewholder.signatureText.setVisibility(View.VISIBLE);
          			viewholder.signatureText.setText(signature);
          		}else{
          			viewholder.signatureText.setVisibility(View.GONE);
          		}

          		if(searchMode){
        	    	// Search mode relies on the cursor being a SortedCursor and on the current
        	    	// search text. Highlight type 0 replaces the name itself. Any other type shows
        	    	// the match on the separate matchby line.
        	    	HighlightSearchText match=((SortedCursor)getCursor()).getHighlightString(et_search.getEditableText().toString());
        	    	if(match!=null){
        	    		if(match.getType()==0){
                			viewholder.matchby.setVisibility(View.GONE);
                			SpannableString userSs=new SpannableString(match.getStyle());
                			StringUtils.develiverSpannable(userSs,UserContact.this,viewholder.name.getTextSize());
                    		viewholder.name.setText(userSs);
        	    		}
            			else{
            				viewholder.matchby.setVisibility(View.VISIBLE);
            				viewholder.matchby.setText(match.getStyle());
            			}
        	    	}
        	    }
          		String photo = getCursor().getString(PHOTOCOLUMN);
          		viewholder.headView.showImg(photo, 50, R.drawable.blank, R.drawable.blank, true);
        	}
          	return convertView;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return mInflater.inflate(R.layout.friend_list_item,null);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

        }

		@Override
        public void changeCursor(Cursor cursor) {
            super.changeCursor(cursor);
        }

		/**
		 * Checks every section and returns its label when the position is where that section
		 * starts, looked up through getSectionForPosition. Otherwise it returns null. The loop
		 * runs for every row that is drawn.
		 */
		public String getSectionString(int position){
	    	String s = null;
			if(getSections() != null){
		    	for(int i = 0; i < getSections().length; i++){
					if(position == getPositionForSection(i)){
						return String.valueOf(getSections()[getSectionForPosition(position)]);
					}
				}
            }
			return s;
		}
	}
    /**
     * Fetches pending requests in the background and stores any exception. In onPostExecute, a
     * non-empty result becomes mFollowers and the adapter's group. A null or empty result shows
     * the empty view, with a toast only when an exception was caught.
     */
    class PendingFriendsTask extends AsyncTask<String, Void, Group<User>> {
    	private Exception mReason;
		@Override
		protected Group<User> doInBackground(String... params) {
			Group<User> group=null;
			try{
				group=maopao.friendRequests();
			}catch(Exception e){
				mReason=e;
			}
			return group;
		}
		@Override
	    protected void onPreExecute() {
	       setLoadingView(null);
	    }
		@Override
		protected void onPostExecute(Group<User> result) {
			if (result!=null&&result.size()>0) {
				setPendingResult();
				mFollowers = result;
	            pendingAdapter = new FriendActionableListAdapter(
	                    UserContact.this, mButtonRowClickHandler);
	            pendinglv.setAdapter(pendingAdapter);
	            pendingAdapter.setGroup(result);
	            pendingAdapter.notifyDataSetChanged();
			} else {
				setEmptyView(null);
				if(mReason != null){
					NotificationsUtil.ToastReasonForFailure(UserContact.this, mReason);
				}
			}
		}

	}

    /**
     * If the local database has no friends yet, publishProgress switches to a first-load message.
     * A sync failure is stored but the local query still runs, so cached friends can still appear.
     * The indexer is built here, off the UI thread, and passed to the adapter.
     */
    private class FriendsTask extends AsyncTask<String, Void, Cursor> {
		private Exception mReason;
		FriendsSectionIndexer mIndexer;

		@Override
		protected void onPreExecute() {
			setLoadingView(null);
		}

		@Override
		protected Cursor doInBackground(String... params) {
			Uri uri = FriendsTable.Friend.CONTENT_URI;

			if(friendDBHelper.getFriendsCount() <= 0){
				publishProgress();
			}

			try{
				// 同步后台联系人数据
				FriendsDBSynchronous.getInstance(UserContact.this).updateFriendDB();
			}catch(Exception e){
				mReason = e;
			}

			Cursor mCursor = friendDBHelper.query(uri,FriendsTable.Friend.PART_PROJECTION,null,null,null);
			mIndexer = initSection();

			return mCursor;
		}

		@Override
		protected void onPostExecute(Cursor c) {

			onFriendsTaskComplete(c,mReason, mIndexer);
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			setLoadingView("第一次加载可能需要很长时间，请耐心等待..");
		}

		/**
		 * On API levels where the default onCancelled(Cursor) calls onCancelled(), the override
		 * below closes the cursor and then calls super, which leads here and shows the empty view
		 * with any stored error.
		 */
		@Override
		protected void onCancelled() {
			onFriendsTaskComplete(null,mReason,mIndexer);
		}

		@Override
		protected void onCancelled(Cursor c) {
			if (c != null) {
				c.close();
			}
			super.onCancelled(c);
		}
	}

	/**
	 * Sends one approve or deny call for a single user id. mDone marks the task as finished so
	 * that later tasks can drop it from mTasksUpdateFollowers.
	 */
	private class TaskUpdateFollower extends AsyncTask<Void, Void, User> {
		private boolean mDone;
		private Exception mReason;
		private String mUserId;
		private boolean mApprove;

		public TaskUpdateFollower(String userId, boolean approve) {
			mUserId = userId;
			mApprove = approve;
			mDone = false;
		}

		@Override
		protected void onPreExecute() {
		}
		@Override
		protected User doInBackground(Void... params) {
			try{
				User user;
				if (mApprove) {
					user = maopao.friendApprove(mUserId);
				} else {
					user = maopao.friendDeny(mUserId);
				}
				return user;
			}catch(Exception e){
				mReason = e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(User user) {
				// Only a caught exception is reported. A null user with no exception gives no
				// message.
				if (mReason != null) {
					NotificationsUtil.ToastReasonForFailure(UserContact.this, mReason);
				}
				mTasksUpdateFollowers.remove(this);
				// Walks backward so that removing by index does not skip the next element.
				for (int i = mTasksUpdateFollowers.size() - 1; i > -1; --i) {
					if (mTasksUpdateFollowers.get(i).getIsDone()) {
						mTasksUpdateFollowers.remove(i);
					}
				}
				// Set after the pruning, so a task never removes itself through the done check,
				// only through the remove(this) call above.
				mDone = true;
		}

		public boolean getIsDone() {
			return mDone;
		}
	}
}
