/*
 * Shows nearby users as a sectioned list so the current user can add them as friends, view their
 * details, or approve or deny their requests. It loads in one of two modes. In partial mode,
 * ready-made user groups and section titles come in through the intent. In location mode, it waits
 * for one location fix and then runs a background search. Row callbacks start AsyncTasks through
 * StateHolder, which owns the current results and the running flags. Each task's completion
 * handler removes the affected user from the results and refreshes the adapter. Location listening
 * follows mAwaitingLocation: it is re-registered in onResume and removed on every pause.
 */
package com.peltemex.mgt.internal.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.peltemex.mgt.Maopao;
import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.app.LoadableListActivity;
import com.peltemex.mgt.internal.control.ClickAction;
import com.peltemex.mgt.internal.location.LocationUtils;
import com.peltemex.mgt.internal.types.Group;
import com.peltemex.mgt.internal.types.User;
import com.peltemex.mgt.internal.widget.NearbyStrangersListAdapter;
import com.peltemex.mgt.internal.widget.SeparatedListAdapter;
import com.peltemex.mgt.util.NotificationsUtil;
import com.peltemex.mgt.util.UserUtils;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * 进入寻找好友时，用于推荐好友的类
 */
public class NearByRecommendFriendActivity extends LoadableListActivity {
	private static final String TAG = "NearByRecommendFriendActivity";
	private static final boolean DEBUG = false;

	/**
	 * Id passed to showDialog and matched in onCreateDialog to build the join prompt.
	 */
	private static final int DIALOG_JOIN_FIND_FRIEND = 13;

	/**
	 * Values read from INTENT_EXTRA_RECOMMEND_USERS_LOAD_TYPE. Partial shows the groups carried in
	 * the intent; location searches around a fresh location fix.
	 */
	public static final int LOAD_TYPE_PARTIAL = 0;
	public static final int LOAD_TYPE_LOCATION = 1;

	public static final String INTENT_EXTRA_RECOMMEND_USERS_LOAD_TYPE = "com.peltemex.mgt.internal"
			+ ".NearByRecommendFriendActivity.INTENT_EXTRA_RECOMMEND_USERS_LOAD_TYPE";

	/**
	 * Serializable ArrayList of user groups; entry i is paired with entry i of the section-title
	 * list below.
	 */
	public static final String INTENT_EXTRA_RECOMMEND_USERS_PARTIAL = "com.peltemex.mgt.internal"
			+ ".NearByRecommendFriendActivity.INTENT_EXTRA_RECOMMEND_USERS_PARTIAL";
	public static final String INTENT_EXTRA_RECOMMEND_USERS_PARTIAL_SECTION = "com.peltemex.mgt.internal"
			+ ".NearByRecommendFriendActivity.INTENT_EXTRA_RECOMMEND_USERS_PARTIAL_SECTION";

	/**
	 * Holds the shown results, the load type and the task flags that keep each kind of request to
	 * one at a time.
	 */
	private StateHolder mStateHolder = new StateHolder();
	private SeparatedListAdapter mListAdapter;
	/**
	 * Registered with the application while a fix is awaited and removed once a fix arrives, on
	 * cancel, or on pause.
	 */
	private SearchLocationObserver mSearchLocationObserver = new SearchLocationObserver();
	ListView mListView;

	/**
	 * Last fix delivered by SearchLocationObserver; NearbyStrangersTask reads it in its background
	 * work.
	 */
	private Location mLocation;
	/**
	 * Created lazily by startProgressBar and nulled by stopProgressBar, so the next search builds
	 * a new dialog with its cancel listener.
	 */
	private ProgressDialog mDlgProgress;
	/**
	 * True from startSearchNearbyUsers until a fix arrives or the progress dialog is cancelled;
	 * onResume uses it to re-register, because onPause always removes the observer.
	 */
	private boolean mAwaitingLocation;

	/**
	 * Kept in a field so onSendFriendRequestTaskComplete can dismiss it after a successful send.
	 */
	private SendFriendRquestDialog requestDialog;
	/**
	 * 用户列表项的回调函数：
	 * onBtnClickDecision 同意或拒绝好友请求
	 * onBtnClickAdd 加好友
	 * onInfoAreaClick 查看用户详细
	 */
	private NearbyStrangersListAdapter.ButtonRowClickHandler mButtonRowClickHandler = new NearbyStrangersListAdapter.ButtonRowClickHandler() {

		@Override
		public void onBtnClickAdd(User user, String friendIndex) {
			userAdd(user, friendIndex);
		}

		@Override
		public void onInfoAreaClick(User user, String friendIndex) {
			userInfo(user, friendIndex);
		}

		@Override
		public void onBtnClickDecision(User user, String friendIndex) {
			// Decisions work by user id only, so the row index is not passed on.
			userDecision(user);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registered before any early finish, so the unconditional unregister in onDestroy always
		// has a matching registration.
		registerReceiver(mLoggedOutReceiver, new IntentFilter(
				"com.peltemex.mgt.internal.action.LOGGED_OUT")); // 监听注销动作

		Bundle intentExtras = getIntent().getExtras(); // 获取启动该activity时传入的数据
		if (intentExtras != null) {
			if (intentExtras.containsKey(INTENT_EXTRA_RECOMMEND_USERS_LOAD_TYPE)) {
				int loadtype = intentExtras
						.getInt(INTENT_EXTRA_RECOMMEND_USERS_LOAD_TYPE);
				mStateHolder.setLoadType(loadtype);
				// Must run before any loading, because it creates mListAdapter, which
				// putSearchResultsInAdapter clears and detaches.
				ensureUi();
				if (mStateHolder.getLoadType() == LOAD_TYPE_LOCATION) {
					if (DEBUG)
						Log.d(TAG, "startSearchNearbyUsers");
					startSearchNearbyUsers();
				} else {
					// 用于保存所有Grouo<User>
					Group<Group<User>> IntentResults = new Group<Group<User>>();

					// Partial mode needs both the groups and the section titles; if either is
					// missing, the activity finishes.
					if (intentExtras
							.containsKey(INTENT_EXTRA_RECOMMEND_USERS_PARTIAL)) {
						@SuppressWarnings("unchecked")
						// 返回Grouo<User>数组
						ArrayList<Group<User>> SpecialResults = (ArrayList<Group<User>>) getIntent()
								.getSerializableExtra(
										INTENT_EXTRA_RECOMMEND_USERS_PARTIAL);
						if (intentExtras
								.containsKey(INTENT_EXTRA_RECOMMEND_USERS_PARTIAL_SECTION)) {
							// 返回String数组
							ArrayList<String> sections = (ArrayList<String>) getIntent()
									.getSerializableExtra(
											INTENT_EXTRA_RECOMMEND_USERS_PARTIAL_SECTION);

							// Groups and titles are paired by index, and the title list sets the
							// length. For example, titles ["A","B"] with two groups yield two
							// groups typed "A" and "B"; the group list must be at least as long as
							// the title list.
							for (int i = 0; i < sections.size(); i++) {
								Group<User> group = new Group<User>();

								group.setType(sections.get(i));
								// The copy carries the section title as its type, which
								// putSearchResultsInAdapter uses as the section header.
								group.addAll(SpecialResults.get(i));

								IntentResults.add(group);
							}
							mStateHolder.setResults(IntentResults);

							// Set up our adapter.
							putSearchResultsInAdapter(mStateHolder.getResults());
							return;
						} else {
							finish();
							return;
						}
					} else {
						finish();
						return;
					}
				}
			}
		} else {
			// No intent extras, there's nothing to do here.
			if (DEBUG)
				Log.d(TAG, "finish because INTENT_EXTRA_RECOMMEND_USERS_LOAD_TYPE is empty");
			finish();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		// Only the join prompt is built here; any other id returns null.
		switch (id) {
		case DIALOG_JOIN_FIND_FRIEND:
			AlertDialog.Builder joinbuilder = new AlertDialog.Builder(this);
			joinbuilder
					.setTitle("加入在这里寻找好友")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setMessage(getResources().getString(R.string.nearby_friend_join))
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Saves join_find_friends as true, then swaps the right title
									// button from join to refresh, the same state ensureUi sets up
									// for an already joined user.
									SharedPreferences mPreferences = ((MaopaoApplication) getApplication())
											.getPrefs();
									SharedPreferences.Editor editor = mPreferences
											.edit();
									editor.putBoolean("join_find_friends", true);
									editor.commit();

									mtitleBar.initRightBtn(null, -1,
											R.drawable.refresh_button, true);
									mtitleBar.setIsNetWorkAction(true);

									// Joining starts a location search straight away, without a
									// second tap.
									startSearchNearbyUsers();
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// 点击“取消”后不做任何操作
								}
							});
			dialog = joinbuilder.create();
			break;

		}
		return dialog;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (DEBUG)
			Log.d(TAG, "onResume");
		// The observer was removed in onPause, so an unfinished wait for a fix must resume here.
		if (mAwaitingLocation) {
			((MaopaoApplication) getApplication()).requestLocationUpdates(mSearchLocationObserver);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (DEBUG)
			Log.d(TAG, "onPause: " + this.hashCode());
		// Tasks and the adapter observer are torn down only when finishing; the logout receiver
		// is unregistered in onDestroy. Location updates are removed on every pause.
		if (this.isFinishing()) {
			if (DEBUG)
				Log.d(TAG, "Unregistering for location updates: " + this.hashCode());
			// cancelAllTasks cancels only the nearby search; send and decision tasks keep running
			// and report back through mActivity.
			mStateHolder.cancelAllTasks();
			mListAdapter.removeObserver();
		}
		((MaopaoApplication) getApplication()).removeLocationUpdates(mSearchLocationObserver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Balances the registerReceiver call that opens onCreate.
		unregisterReceiver(mLoggedOutReceiver);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Sets up the title bar for the current load type. In partial mode, the right button is either
	 * join or refresh depending on the application's join flag. It also installs an empty
	 * SeparatedListAdapter.
	 */
	private void ensureUi() {
		switch (mStateHolder.getLoadType()) {
		case LOAD_TYPE_PARTIAL:
			if (!((MaopaoApplication) getApplication()).IsJoinFindFriends())
				mtitleBar.initRightBtn(null, -1, R.drawable.join_button, true);
			else {
				mtitleBar.setIsNetWorkAction(true);
				mtitleBar.initRightBtn(null, -1, R.drawable.refresh_button,
						true);
			}
			break;
		case LOAD_TYPE_LOCATION:
			mtitleBar.setIsNetWorkAction(true);
			mtitleBar
					.initRightBtn(null, -1, R.drawable.refresh_button, true);
			break;

		}

		mtitleBar.initTitleImage(-1, true);

		mtitleBar.setLeftBtnClickListener(new ClickAction() {
			@Override
			public void dealClickAction(View view) {
				finish();
			}
		});

		mtitleBar.setRightBtnClickListener(new ClickAction() {
			@Override
			public void dealClickAction(View view) {
				// The load type is read at click time. An unjoined partial user gets the join
				// dialog instead of a search.
				switch (mStateHolder.getLoadType()) {
				case LOAD_TYPE_PARTIAL:
					if (((MaopaoApplication) getApplication())
							.IsJoinFindFriends()) {
						startSearchNearbyUsers();
					} else {
						showDialog(DIALOG_JOIN_FIND_FRIEND);
					}
					break;
				case LOAD_TYPE_LOCATION:
					startSearchNearbyUsers();
					break;
				}
			}
		});

		// This first adapter is only a placeholder; putSearchResultsInAdapter replaces it each
		// time results are shown.
		mListView = getListView();
		mListAdapter = new SeparatedListAdapter(this);
		mListView.setSmoothScrollbarEnabled(true);
		mListView.setAdapter(mListAdapter);

	}

	/**
	 * Reuses an open dialog by updating its text. Cancelling it stops location updates, cancels
	 * the search and ends the title bar activity indicator.
	 */
	private void startProgressBar(String title, String message) {
		if (mDlgProgress == null) {
			mDlgProgress = ProgressDialog.show(this, title, message);
			mDlgProgress.setCancelable(true);
			mDlgProgress
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (DEBUG)
								Log.d(TAG, "Location update request cancelled.");

							((MaopaoApplication) getApplication())
									.removeLocationUpdates(mSearchLocationObserver);
							// Clearing the flag keeps onResume from re-registering for a search
							// the user abandoned.
							mAwaitingLocation = false;
							
							mStateHolder.cancelAllTasks();
							mtitleBar.onNetworkActivityEnd();
						}
					});
		} else {
			mDlgProgress.setTitle(title);
			mDlgProgress.setMessage(message);
		}

		mDlgProgress.show();
	}

	/**
	 * Nulling the field makes the next startProgressBar build a fresh dialog instead of reusing a
	 * dismissed one.
	 */
	private void stopProgressBar() {
		if (mDlgProgress != null) {
			mDlgProgress.dismiss();
			mDlgProgress = null;
		}
	}

	/**
	 * Runs in this order: title bar indicator, set the flag and register the observer, clear the
	 * application's last known location, then show the progress dialog. The search itself starts
	 * from SearchLocationObserver once a fix arrives.
	 */
	private void startSearchNearbyUsers() {
		mtitleBar.onNetworkActivityStart();

		if (DEBUG)
			Log.d(TAG, "Requesting location updates");
		mAwaitingLocation = true;
		((MaopaoApplication) getApplication()).requestLocationUpdates(mSearchLocationObserver);

		((MaopaoApplication) getApplication()).clearLastKnownLocation();

		startProgressBar(getString(R.string.nearby_strangers_dialog_title),
		 getString(R.string.nearby_strangers_dialog_locating));
	}

	// approve friend requests 同意
	private void approveFriendRequest(User user) {
		// StateHolder drops the call while another approve or deny task is still running.
		mStateHolder.startTaskSendDecision(this, user.getId(), true);
	}

	// ignore friend request 拒绝
	private void denyFriendRequest(User user) {
		mStateHolder.startTaskSendDecision(this, user.getId(), false);
	}

	// 查看用户详细
	private void userInfo(User user, String friendIndex) {
		// Sends a stripped copy holding only id and user name. The origin extra is "3:" plus the
		// row index, so index "5" gives "3:5".
		if (user != null) {
			// two fields not null which are needed in the 
			// UserDetialActivity.java, they are id and user name
			User u = new User();
			u.setId(user.getId());
			u.setUserName(user.getUserName());
			Intent i = new Intent(this, UserDetailsActivity.class);
			i.putExtra("com.peltemex.mgt.internal.UserDetailsActivity.EXTRA_USER_PARCEL", u);
			i.putExtra("com.peltemex.mgt.internal.UserDetailsActivity.INTENT_EXTRA_BEHAVIOUR_ANALY_ORIGIN", "3:"+friendIndex);
			startActivity(i);
		}
	}

	// add user as a friend 加为好友
	private void userAdd(User user, final String friendIndex) {

		// A new dialog is built on every tap; the field keeps only the latest one.
		requestDialog = new SendFriendRquestDialog(this);
		requestDialog.setOnSendRequestClickListener(new SendFriendRquestDialog.OnSendRequestClickListener() {

			@Override
			public void onSendClick(String text) {
				// If a send is already running, StateHolder ignores this click and the dialog
				// stays open.
				mStateHolder.startTaskSendFriendRequest(
								NearByRecommendFriendActivity.this, user.getId(),
								text, friendIndex);

			}
		});
		requestDialog.show();

	}

	// 同意或拒绝用户的加好友请求
	private void userDecision(final User user) {
		// The order matters: the switch below treats position 0 as approve and position 1 as deny.
		final String[] userConfirmCharSequences = { "同意", "拒绝" };
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.spinnerstyle, userConfirmCharSequences); // 对话框的选项
		AlertDialog.Builder dlgConfirmBuilder = new AlertDialog.Builder(this);

		// A checked item of -1 means nothing is preselected, so the first tap picks the action.
		dlgConfirmBuilder.setSingleChoiceItems(adapter, -1,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Log.d(TAG, String.valueOf(which));
						switch (which) {
						case 0:
							approveFriendRequest(user);
							break;
						case 1:
							denyFriendRequest(user);
							break;
						default:
							break;
						}
						dialog.dismiss();
					}
				});

		dlgConfirmBuilder.setCancelable(true); // 对话框可取消
		dlgConfirmBuilder.show(); // 根据dlgConfirmBuilder构造对话框
	}

	// 审核该用户加好友申请后执行
	private void onFriendRequestDecisionTaskComplete(User user, boolean approve,
			Exception ex) {
		// The finally block clears both flags, so a new decision can start even if updating the
		// list or showing the toast throws.
		try {
			if (user != null) {
				// 同意或拒绝用户后刷新视图
				int position;
				// Removes the first entry with a matching id from each group. The break comes
				// right after remove, so the for-each iterator is not advanced past the change.
				for (Group<User> group : mStateHolder.getResults()) {
					position = 0;
					for (User u : group) {
						if (u.getId().equals(user.getId())) {
							group.remove(position);
							break;
						}
						position++;
					}
				}
				mListAdapter.notifyDataSetChanged();

				// Only approval shows a toast; a denied user is just dropped from the list.
				if (approve) { // 同意
					Toast
							.makeText(
									this,
									getResources()
											.getString(
													R.string.friend_requests_approved,
													user.getUserName()),
									Toast.LENGTH_SHORT).show();
				}
			} else {
				// A null user means the request failed or was cancelled; ex holds the reason.
				NotificationsUtil.ToastReasonForFailure(this, ex);
			}
		} finally {
			mStateHolder.setIsRunningApprval(false);
			mStateHolder.setIsRunningIgnore(false);
		}
	}

	// 无结果时显示的文字
	@Override
	public int getNoSearchResultsStringId() {
		return R.string.no_nearby_friend_result;
	}

	// 发送好友请求完成后执行
	private void onSendFriendRequestTaskComplete(User friendRequestRecipient,
			Exception ex) {
		if (friendRequestRecipient != null) {
			int position;
			for (Group<User> group : mStateHolder.getResults()) {
				position = 0;
				for (User u : group) {
					// Same removal as after a decision: the first match in each group, then stop
					// scanning that group.
					if (u.getId().equals(friendRequestRecipient.getId())) {
						group.remove(position);
						break;
					}
					position++;
				}
			}
			mListAdapter.notifyDataSetChanged();

			Toast.makeText(this,
					getResources().getString(R.string.add_friends_request_sent_ok),
					Toast.LENGTH_SHORT).show();
			// The dialog is dismissed only on success, so after a failure the user can send again
			// from the same dialog.
			requestDialog.dismiss();
		} else {
			NotificationsUtil.ToastReasonForFailure(this, ex);
		}
		// Reset on both success and failure, so the next send is accepted.
		mStateHolder.setIsRunningTaskSendFriendRequest(false);
	}

	// 发送加好友请求
	private static class SendFriendRequestTask extends
			AsyncTask<String, Void, User> {
		/**
		 * Static nested class; it reaches the activity only through this field and reports results
		 * via onSendFriendRequestTaskComplete.
		 */
		private NearByRecommendFriendActivity mActivity;
		private Exception mReason; // 服务器任何异常信息，将在一段文字中提示

		public SendFriendRequestTask(NearByRecommendFriendActivity activity) {
			mActivity = activity;
		}

		public void setActivity(NearByRecommendFriendActivity activity) {
			mActivity = activity;
		}

		@Override
		protected void onPreExecute() {
		}

		@SuppressWarnings("unused")
		@Override
		protected User doInBackground(String... params) {
			User user = null;
			try {
				MaopaoApplication maopaoApp = ((MaopaoApplication) mActivity
						.getApplication());
				Maopao maopao = maopaoApp.getMaopao();

				// Params come in the order userId, validation text, row index; the index becomes
				// the origin "3:"+index.
				String addFriSourceType = "3:"+params[2];
				user = maopao.friendSendrequest(params[0], params[1], addFriSourceType);
				if (DEBUG)
					Log.d(TAG, "Request added: " + user.getId());
			} catch (Exception e) {
				// On failure, user stays null and the exception is passed to the activity in
				// onPostExecute.
				mReason = e;
			}
			return user;
		}

		@Override
		protected void onPostExecute(User user) {
			if (mActivity != null) {
				mActivity.onSendFriendRequestTaskComplete(user, mReason);
			}
		}

		@Override
		protected void onCancelled() {
			if (mActivity != null) {
				mActivity
						.onSendFriendRequestTaskComplete(null, new Exception(
								"Friend invitation cancelled."));
			}
		}
	}

	/**
	 * 寻找附近用户的任务完成时运行.<br>
	 * 停止进度条，保存搜索结果并放入适配器.
	 * 
	 * @param searchResults
	 *            搜索到的所有用户组群,不为空时由setResults(searchResults)保存到StateHolder中
	 * @param ex
	 *            搜索过程中出现的异常，结果为空时提示给用户
	 */
	private void onNearbyStrangersTaskComplete(Group<Group<User>> searchResults, Exception ex) {
		// 任务完成，在这里停止等待滚动条变停止刷新
		stopProgressBar();
		mtitleBar.onNetworkActivityEnd();

		mStateHolder.setIsRunningNearbyStrangersTask(false);

		// On failure the earlier results are kept and shown again below.
		if (searchResults != null) {
			// 已经搜索来的所有用户组群
			mStateHolder.setResults(searchResults);
		} else {
			NotificationsUtil.ToastReasonForFailure(this, ex);
		}

		// Set up our adapter.
		putSearchResultsInAdapter(mStateHolder.getResults());
	}

	// 搜索附近的用户组群
	private class NearbyStrangersTask extends
			AsyncTask<String, Void, Group<Group<User>>> {

		/**
		 * Inner, non-static class: doInBackground reads the enclosing activity's mLocation.
		 */
		private NearByRecommendFriendActivity mActivity;
		private Exception mReason; // 任何搜索过程中没有实现而出现的异常，将会在对话框中弹出

		public NearbyStrangersTask(NearByRecommendFriendActivity activity) {
			mActivity = activity;
		}

		/* 当搜索附近好友时不需要任何post parameter */
		@Override
		protected void onPreExecute() {}

		// 用asyc执行后台一个长时间处理
		@Override
		protected Group<Group<User>> doInBackground(String... params) {

			Group<Group<User>> searchResults = null;

			try {
				MaopaoApplication maopaoApp = ((MaopaoApplication) mActivity.getApplication());
				Maopao maopao = maopaoApp.getMaopao();
				// Uses whatever mLocation holds when the background work runs.
				searchResults = maopao.nearbystrangers(LocationUtils.createMaopaoLocation(mLocation));
			} catch (Exception e) {
				mReason = e;
			}
			return searchResults;
		}

		@Override
		protected void onPostExecute(Group<Group<User>> searchResults) {
			if (mActivity != null) {
				mActivity.onNearbyStrangersTaskComplete(searchResults, mReason);
			}
		}

		public void setActivity(NearByRecommendFriendActivity activity) {
			mActivity = activity;
		}
	}

	private class SearchLocationObserver implements Observer {

		@Override
		public void update(Observable observable, Object data) {
			Location location = (Location) data;
			if (DEBUG)
				Log.d(TAG, "SearchLocationObserver: " + location);

			// A null update ends the activity rather than searching without a location.
			if (data == null) {
				NearByRecommendFriendActivity.this.finish();
				return;

			} else {
				// Got a location update; we only need this one fix, so stop
				// listening and start the search.

				mLocation = location;
				mAwaitingLocation = false;

				// The progress dialog stays open and now says the search is under way.
				mDlgProgress.setMessage(getString(R.string.nearby_strangers_dialog_finding));

				((MaopaoApplication) getApplication()).removeLocationUpdates(mSearchLocationObserver);

				// Each fix that reaches this point starts a new search task.
				mStateHolder.startNearbyStrangersTask(NearByRecommendFriendActivity.this);
			}
		}
	}

	// 同意或拒绝好友请求的任务
	// 参数一为提交给后台的任务参数
	// 参数二为在doInBackGround中处理提交来的任务时显示的进度等动画
	// 参数三为doInBackGround处理背景数据结束后，传递给onPostExecute的参数
	private static class SendFriendRequestDecisionTask extends
			AsyncTask<Void, Void, User> {
		private NearByRecommendFriendActivity mActivity;
		private Exception mReason; // 过程中出现的异常信息，将会以toast的方式显示出来

		private boolean mIsApproving;
		private String mUserId;

		public SendFriendRequestDecisionTask(NearByRecommendFriendActivity activity, String userId,
				boolean isApproving) {
			mActivity = activity;
			mUserId = userId;
			mIsApproving = isApproving;
		}

		public void setActivity(NearByRecommendFriendActivity activity) {
			this.mActivity = activity;
		}

		/* 在后台同意或拒绝好友申请 */
		@Override
		protected User doInBackground(Void... params) {
			User user = null;
			try {
				MaopaoApplication foursquared = ((MaopaoApplication) mActivity.getApplication());
				Maopao foursquare = foursquared.getMaopao();
				// The flag chosen at construction decides whether the approve or the deny call is
				// made.
				user = mIsApproving ? foursquare.friendApprove(mUserId) : foursquare
						.friendDeny(mUserId);
				if (DEBUG)
					Log.d(TAG, "Decision: " + user.getId() + "; approved = "
							+ mIsApproving);
			} catch (Exception e) {
				mReason = e;
			}
			return user;
		}

		// 当doInbackGround()完成后，用户界面的改变
		@Override
		protected void onPostExecute(User user) {
			if (mActivity != null) {
				mActivity.onFriendRequestDecisionTaskComplete(user, mIsApproving, mReason);

			}
		}

		// 任务被取消时回调
		@Override
		protected void onCancelled() {
			if (mActivity != null) {
				mActivity.onFriendRequestDecisionTaskComplete(null, mIsApproving, new Exception(
						"Friend request cancelled."));
			}
		}
	}

	/**
	 * Inner class holding the results and task state for the activity.
	 */
	private class StateHolder {
		private Group<Group<User>> mStrangersAll;
		private boolean mIsRunningNearbyStrangersTask;
		private NearbyStrangersTask mSearchTask;
		private int mLoadType;

		// 正在执行加好友任务
		boolean mIsRunningTaskSendFriendRequest;
		SendFriendRequestTask mTaskSendFriendRequest;
		SendFriendRequestDecisionTask mTaskSendDecision;

		boolean mIsRunningApproval;
		boolean mIsRunningIgnore;

		// 构造函数
		public StateHolder() {
			mIsRunningNearbyStrangersTask = false;
			mStrangersAll = new Group<Group<User>>();
			mIsRunningTaskSendFriendRequest = false;
			mIsRunningApproval = false;
			mIsRunningIgnore = false;
		}

		// 异步方法启动
		public void startTaskSendFriendRequest(
				NearByRecommendFriendActivity activity,
				String userId, String ValidatorText, String friendIndex) {

			// Only one friend request can be in flight at a time; a second call while one runs is
			// dropped, not queued.
			if (!mIsRunningTaskSendFriendRequest) { // 当前程序不执行任务
				mIsRunningTaskSendFriendRequest = true;
				mTaskSendFriendRequest = new SendFriendRequestTask(activity);
				mTaskSendFriendRequest.execute(userId, ValidatorText, friendIndex);
			}

		}

		// 是执行寻找陌生人任务
		public void startNearbyStrangersTask(NearByRecommendFriendActivity activity) {
			mSearchTask = new NearbyStrangersTask(activity);
			mSearchTask.execute();
		}

		// 同意或拒绝好友申请后执行
		public void startTaskSendDecision(NearByRecommendFriendActivity activity, String userId, boolean approve) {

			// Both flags false means idle. A started task sets exactly one of them from approve,
			// and onFriendRequestDecisionTaskComplete clears both.
			if (!mIsRunningApproval && !mIsRunningIgnore) {
				mIsRunningApproval = approve;
				mIsRunningIgnore = !approve;
				mTaskSendDecision = new SendFriendRequestDecisionTask(activity, userId, approve);
				mTaskSendDecision.execute();
			}
		}

		public void setResults(Group<Group<User>> results) {
			mStrangersAll = results;
		}

		public void setLoadType(int loadtype) {
			mLoadType = loadtype;
		}

		public int getLoadType() {
			return mLoadType;
		}

		// 正在寻找陌生人任务
		public void setIsRunningNearbyStrangersTask(boolean isRunning) {
			mIsRunningNearbyStrangersTask = isRunning;
		}

		public boolean getIsRunningNearbyStrangersTask() {
			return mIsRunningNearbyStrangersTask;
		}

		// 正在发送好友请求
		public void setIsRunningTaskSendFriendRequest(boolean isRunning) {
			mIsRunningTaskSendFriendRequest = isRunning;
		}

		public boolean getIsRunningTaskSendFriendRequest() {
			return mIsRunningTaskSendFriendRequest;
		}

		// 正在同意好友请求
		public boolean getIsRunningApproval() {
			return mIsRunningApproval;
		}

		public void setIsRunningApprval(boolean isRunning) {
			mIsRunningApproval = isRunning;
		}

		public boolean getIsRunningIgnore() {
			return mIsRunningIgnore;
		}

		public void setIsRunningIgnore(boolean isRunning) {
			mIsRunningIgnore = isRunning;
		}

		// 取消后台的搜索任务
		public void cancelAllTasks() {
			// Only the nearby search is cancelled; the other task fields are left alone.
			if (mSearchTask != null) {
				mSearchTask.cancel(true);
				mSearchTask = null;
			}
			mIsRunningNearbyStrangersTask = false;
		}

		// 当前保存的所有用户组群
		public Group<Group<User>> getResults() {
			return mStrangersAll;
		}
	}

	/**
	 * Rebuilds the list from scratch with one section per non-empty group, headed by that group's
	 * type.
	 */
	public void putSearchResultsInAdapter(
			Group<Group<User>> searchResults) {
		int datacount = 0; //接收到的用户数
		boolean hasself = false; 
		// The old adapter is cleared and detached before a new one replaces it.
		mListAdapter.clear();
		mListAdapter.removeObserver();
		mListAdapter = new SeparatedListAdapter(this);

		if (searchResults != null && searchResults.size() > 0) {
			int groupCount = searchResults.size();
			for (int groupsIndex = 0; groupsIndex < groupCount; groupsIndex++) {
				Group<User> users = searchResults.get(groupsIndex);
				// The count includes the current user if present, which the single-result check
				// below relies on.
				datacount += users.size();
				for (User user : users) {
					if (UserUtils.isSelf(user)) {
						// 记录结果中是否包含自己
						hasself = true;
						// The break only leaves the inner loop; later groups are still counted and
						// added.
						break;
					}
				}

				// An empty group adds nothing to the count and gets no section.
				if (users.size() > 0) {
					NearbyStrangersListAdapter groupAdapter = new NearbyStrangersListAdapter(
							this, mButtonRowClickHandler,
							((MaopaoApplication) getApplication()).getImgMan());
					groupAdapter.setGroup(users);
					mListAdapter.addSection(users.getType(), groupAdapter);
				}
			}

			// With no users, the new adapter is never attached; the list view keeps the old, now
			// cleared adapter and shows the empty view.
			if (datacount == 0) {
				setEmptyView();
				return;
			} else if (datacount == 1 && hasself) {
				// 只有dataCount为一且那一个是自己就提示无法搜索到好友
				Toast.makeText(this, R.string.no_nearby_friend_result, Toast.LENGTH_SHORT).show();
			}
			mListView.setAdapter(mListAdapter);
		} else {
			// A null or empty group list goes straight to the empty view.
			setEmptyView();
		}
	}

	// 广播监听注销
	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A logout broadcast closes this screen.
			finish();
		}
	};

}
