/*
 * Profile screen that works out from its extras which user to show. It fills a header with photo,
 * name, signature, stats and action buttons, and lists recent check-ins below it. UserTask loads
 * the user and history off the UI thread. StateHolder keeps the id, user, self flag, history and
 * task across configuration changes, and onTaskComplete copies results into it before
 * ensureUserInfo and putHistoryInAdapter redraw. ensureUi must run first because it creates the
 * header views those two methods fill. On one's own profile the screen also reloads on the refresh
 * broadcast and when onResume finds the application's history flag set.
 */
package com.peltemex.mgt.internal.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.peltemex.mgt.Maopao;
import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.control.ClickAction;
import com.peltemex.mgt.internal.control.UITitleBar;
import com.peltemex.mgt.internal.types.Checkin;
import com.peltemex.mgt.internal.types.Group;
import com.peltemex.mgt.internal.types.History;
import com.peltemex.mgt.internal.types.Stats;
import com.peltemex.mgt.internal.types.User;
import com.peltemex.mgt.internal.types.UserDetailHistoryItem;
import com.peltemex.mgt.internal.widget.LoadingImgView;
import com.peltemex.mgt.internal.widget.UserDetailCheckinHistoryAdapter;
import com.peltemex.mgt.internal.widget.UserdetailStrangerAdapter;
import com.peltemex.mgt.util.NotificationsUtil;
import com.peltemex.mgt.util.StringUtils;
import com.peltemex.mgt.util.UserUtils;

/**
 * 用户资料页，也是主界面"我"的标签页。用户取自Maopao.user(uid)（自己时uid为null），
 * 最近冒泡取自Maopao.history；好友和自己按日期分行显示，陌生人显示图片格子。
 */
public class UserDetailsActivity extends Activity {
	static final String TAG = "UserDetailsActivity";
	static final boolean DEBUG = false;

	public static final String EXTRA_USER_PARCEL = "com.peltemex.mgt.internal.UserDetailsActivity.EXTRA_USER_PARCEL";
	/**
	 * A plain user id; it is looked at only when no user parcel is given.
	 */
	public static final String EXTRA_USER_ID = "com.peltemex.mgt.internal.UserDetailsActivity.EXTRA_USER_ID";
	/**
	 * onCreate does not test this key: having neither a parcel nor an id is what selects the
	 * signed-in user.
	 */
	public static final String EXTRA_USER_NONE = "com.peltemex.mgt.internal.UserDetailsActivity.EXTRA_USER_NONE";
	public static final String EXTRA_SHOW_ADD_FRIEND_OPTIONS = "com.peltemex.mgt.internal.UserDetailsActivity.EXTRA_SHOW_ADD_FRIEND_OPTIONS";
	/**
	 * A non-null origin on its own turns on the add-friend option, and it is passed along when a
	 * request is sent.
	 */
	public static final String INTENT_EXTRA_BEHAVIOUR_ANALY_ORIGIN = "com.peltemex.mgt.internal.UserDetailsActivity.INTENT_EXTRA_BEHAVIOUR_ANALY_ORIGIN";
	/**
	 * Set by the main screen; it forces the self view and leaves the left button without a back
	 * action.
	 */
	public static final String EXTRA_ISMAIN = "com.peltemex.mgt.internal.UserDetailsActivity.EXTRA_ISMAIN";

	/**
	 * Request code for SignatureInputActivity; an OK result marks the friend request as sent.
	 */
	private static final int ACTIVITY_ADD_FRIEND = 300;

	private UITitleBar mtitleBar;
	private ListView mListView;
	private StateHolder mStateHolder;
	private boolean mIsMain;
	private boolean mShowAddFriend;
	private String mOrigin;

	private LoadingImgView photo;
	private TextView userName;
	private TextView signature;
	private TextView statsText;
	private Button friendsBtn;
	private Button requestsBtn;
	private Button badgesBtn;
	private Button addFriendBtn;

	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	/**
	 * 修改资料后刷新
	 */
	private BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only one's own profile reloads, and never while a load is already running.
			if (mStateHolder.mIsSelf && !mStateHolder.getIsRunningTask()) {
				mStateHolder.startTask(UserDetailsActivity.this);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerReceiver(mLoggedOutReceiver, new IntentFilter("com.peltemex.mgt.internal.action.LOGGED_OUT"));
		registerReceiver(mRefreshReceiver, new IntentFilter("com.peltemex.mgt.internal.action.userdetailrefresh"));
		setContentView(R.layout.user_details_activity);

		MaopaoApplication app = (MaopaoApplication) getApplication();
		Bundle extras = getIntent().getExtras();
		// Without extras there is nothing to show, so the screen closes before any view is set up;
		// onDestroy tolerates the state holder still being null.
		if (extras == null) {
			Log.e(TAG, "UserDetailsActivity requires a user in its intent extras.");
			finish();
			return;
		}
		mIsMain = extras.getBoolean(EXTRA_ISMAIN, false);
		mOrigin = extras.getString(INTENT_EXTRA_BEHAVIOUR_ANALY_ORIGIN);
		mShowAddFriend = extras.getBoolean(EXTRA_SHOW_ADD_FRIEND_OPTIONS, false) || mOrigin != null;

		Object retained = getLastNonConfigurationInstance();
		if (retained != null && retained instanceof StateHolder) {
			mStateHolder = (StateHolder) retained;
			mStateHolder.setActivity(this);
		} else {
			User user = null;
			String userId;
			boolean isSelf = false;
			// Resolution order: a user parcel gives both the user and the id, then a bare id, then
			// the signed-in user.
			if (extras.containsKey(EXTRA_USER_PARCEL)) {
				user = (User) extras.getParcelable(EXTRA_USER_PARCEL);
				userId = user.getId();
			} else if (extras.containsKey(EXTRA_USER_ID)) {
				userId = extras.getString(EXTRA_USER_ID);
			} else {
				// EXTRA_USER_NONE：自己的资料
				userId = app.getUserId_2();
				isSelf = true;
			}
			// A parcel or id that turns out to be the signed-in user, or the main-tab flag, also
			// switches to the self view, which then always takes the application's id and, if
			// present, its cached user.
			if (mIsMain || app.isMe(userId)) {
				isSelf = true;
			}
			if (isSelf) {
				userId = app.getUserId_2();
				if (app.getUser_2() != null) {
					user = app.getUser_2();
				}
			}
			mStateHolder = new StateHolder(userId, user, isSelf);
		}

		ensureUi();
		ensureUserInfo();
		// Three cases: a load carried over from a rotation only needs the spinner, a fresh state
		// starts its first load, and a retained state is redrawn from its stored history.
		if (mStateHolder.getIsRunningTask()) {
			mtitleBar.onNetworkActivityStart();
		} else if (!mStateHolder.mRanOnce) {
			mStateHolder.startTask(this);
		} else {
			putHistoryInAdapter();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 刚冒过泡，刷新自己的冒泡
		MaopaoApplication app = (MaopaoApplication) getApplication();
		// The flag is reset before the load starts, so a later resume does not reload again.
		if (mStateHolder.mIsSelf && app.isRefreshUserHistory() && !mStateHolder.getIsRunningTask()) {
			app.setRefreshUserHistory(false);
			mStateHolder.startTask(this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mLoggedOutReceiver);
		unregisterReceiver(mRefreshReceiver);
		// Only a real finish cancels the load; a rotation hands the task over to the next
		// instance.
		if (mStateHolder != null && isFinishing()) {
			mStateHolder.cancelAllTasks();
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Detaches the task before handing the state over; onPostExecute skips its callback while
		// no activity is attached.
		mStateHolder.setActivity(null);
		return mStateHolder;
	}

	/**
	 * 主界面双击"我"时回到顶部
	 */
	public void scrollToTop() {
		if (mListView != null) {
			mListView.setSelection(0);
		}
	}

	private void ensureUi() {
		mtitleBar = (UITitleBar) findViewById(R.id.titleBar);
		mtitleBar.setIsNetWorkAction(true);
		if (mIsMain) {
			mtitleBar.initLeftBtn(null, -1, -1, false);
		} else {
			mtitleBar.setLeftBtnClickListener(new ClickAction() {
				@Override
				public void dealClickAction(View v) {
					finish();
				}
			});
		}
		if (mStateHolder.mIsSelf) {
			// 设置
			mtitleBar.initRightBtn(null, -1, R.drawable.setting, true);
			mtitleBar.setRightBtnClickListener(new ClickAction() {
				@Override
				public void dealClickAction(View v) {
					startActivity(new Intent(UserDetailsActivity.this, PreferenceActivityContainer.class));
				}
			});
		}

		View header = LayoutInflater.from(this).inflate(R.layout.userdetail_headerview, null);
		photo = (LoadingImgView) header.findViewById(R.id.userPhoto);
		userName = (TextView) header.findViewById(R.id.userName);
		signature = (TextView) header.findViewById(R.id.userSignature);
		statsText = (TextView) header.findViewById(R.id.userStats);
		friendsBtn = (Button) header.findViewById(R.id.userFriendsBtn);
		requestsBtn = (Button) header.findViewById(R.id.userRequestsBtn);
		badgesBtn = (Button) header.findViewById(R.id.userBadgesBtn);
		addFriendBtn = (Button) header.findViewById(R.id.userAddFriendBtn);
		Button historyBtn = (Button) header.findViewById(R.id.userHistoryBtn);
		Button pointsBtn = (Button) header.findViewById(R.id.userPointsBtn);
		Button cardBtn = (Button) header.findViewById(R.id.userCardBtn);
		Button messageBtn = (Button) header.findViewById(R.id.userMessageBtn);
		Button editBtn = (Button) header.findViewById(R.id.userEditBtn);

		// Points and edit are offered only on one's own profile, and the private-message button
		// only on other users' profiles.
		boolean self = mStateHolder.mIsSelf;
		pointsBtn.setVisibility(self ? View.VISIBLE : View.GONE);
		editBtn.setVisibility(self ? View.VISIBLE : View.GONE);
		messageBtn.setVisibility(self ? View.GONE : View.VISIBLE);

		historyBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				User user = mStateHolder.mUser;
				Intent intent = new Intent(UserDetailsActivity.this, UserHistoryActivity.class);
				intent.putExtra(UserHistoryActivity.EXTRA_USER_ID, mStateHolder.mUserId);
				// Falls back to an empty name while the user is not loaded yet.
				intent.putExtra(UserHistoryActivity.EXTRA_USER_NAME, user != null && user.getUserName() != null ? user.getUserName() : "");
				if (user != null) {
					intent.putExtra(UserHistoryActivity.EXTRA_USER_PARCEL, user);
				}
				startActivity(intent);
			}
		});
		friendsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				User user = mStateHolder.mUser;
				// One's own profile opens the contact screen; another user's profile opens that
				// user's friend list.
				if (mStateHolder.mIsSelf) {
					Intent intent = new Intent(UserDetailsActivity.this, UserContact.class);
					if (user != null && !TextUtils.isEmpty(user.getRecommandtime())) {
						String seen = PreferenceManager.getDefaultSharedPreferences(UserDetailsActivity.this)
								.getString("recommendfriendtime", "");
						intent.putExtra("com.peltemex.mgt.internal.RecommendFriend.recommandtime", user.getRecommandtime());
						// Both times are compared as strings, so the recommendation counts as new
						// when its time sorts after the stored "recommendfriendtime" preference.
						intent.putExtra("haveNewRecommend", user.getRecommandtime().compareTo(seen) > 0);
					}
					startActivity(intent);
				} else {
					Intent intent = new Intent(UserDetailsActivity.this, UserDetailsFriendsActivity.class);
					intent.putExtra(UserDetailsFriendsActivity.EXTRA_USER_ID, mStateHolder.mUserId);
					if (user != null) {
						intent.putExtra(UserDetailsFriendsActivity.EXTRA_USER_PARCEL, user);
					}
					startActivity(intent);
				}
			}
		});
		requestsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UserDetailsActivity.this, UserContact.class);
				intent.putExtra(UserContact.EXTRA_HAVEPENDING, true);
				startActivity(intent);
			}
		});
		badgesBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				User user = mStateHolder.mUser;
				Intent intent = new Intent(UserDetailsActivity.this, BadgesActivity.class);
				intent.putExtra(BadgesActivity.EXTRA_USER_ID, mStateHolder.mUserId);
				if (user != null) {
					intent.putExtra(BadgesActivity.EXTRA_USER_NAME, user.getUserName());
				}
				startActivity(intent);
			}
		});
		pointsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(UserDetailsActivity.this, StatsActivity.class));
			}
		});
		cardBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The card, message and add-friend buttons do nothing until the user object is
				// loaded.
				if (mStateHolder.mUser != null) {
					UserCard.launch(UserDetailsActivity.this, mStateHolder.mUser);
				}
			}
		});
		messageBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mStateHolder.mUser != null) {
					Intent intent = new Intent(UserDetailsActivity.this, SendPrivateMessageActivity.class);
					intent.putExtra(SendPrivateMessageActivity.EXTRA_SEND_MESSAGE_USER_PARCEL, mStateHolder.mUser);
					startActivity(intent);
				}
			}
		});
		addFriendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mStateHolder.mUser != null) {
					SignatureInputActivity.launch(UserDetailsActivity.this, mStateHolder.mUser, mOrigin,
							ACTIVITY_ADD_FRIEND);
				}
			}
		});
		editBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ModifyUserActivity.lanunch(UserDetailsActivity.this, mStateHolder.mUser);
			}
		});

		mListView = (ListView) findViewById(R.id.userDetailsList);
		// The header is added before the first setAdapter, which older ListView versions require;
		// putHistoryInAdapter later swaps only the adapter.
		mListView.addHeaderView(header, null, false);
		mListView.setAdapter(new UserDetailCheckinHistoryAdapter(this));
	}

	private void ensureUserInfo() {
		User user = mStateHolder.mUser;
		// No user yet: a generic title and a blank photo are shown, and the friend, request and
		// add-friend buttons stay hidden until a load fills the user in.
		if (user == null) {
			mtitleBar.setTitle(mStateHolder.mIsSelf ? "我" : "用户资料");
			photo.showImg(null, 0, R.drawable.blank, R.drawable.blank, true);
			friendsBtn.setVisibility(View.GONE);
			requestsBtn.setVisibility(View.GONE);
			addFriendBtn.setVisibility(View.GONE);
			return;
		}
		mtitleBar.setTitle(user.getUserName());
		photo.showImg(user.getPhoto(), 80, R.drawable.blank, R.drawable.blank, true);
		if (user.getUserName() != null) {
			SpannableString ss = new SpannableString(user.getUserName());
			StringUtils.develiverSpannable(ss, this, userName.getTextSize());
			userName.setText(ss);
		}
		if (user.getSignature() != null) {
			SpannableString ss = new SpannableString(user.getSignature());
			StringUtils.develiverSpannable(ss, this, signature.getTextSize());
			signature.setText(ss);
		}

		Stats stats = user.getStats();
		// Missing points are shown as 0.
		String points = TextUtils.isEmpty(user.getPoints()) ? "0" : user.getPoints();
		int pending = 0;
		if (stats != null) {
			statsText.setText("冒泡 " + stats.getCheckincount() + "   地主 " + stats.getMayorcount()
					+ "   积分 " + points);
			badgesBtn.setText("勋章(" + stats.getBadgecount() + ")");
			if (stats.getFriendcount() != null) {
				// Example: a friend count with 2 pending shows 好友请求(2) on one's own profile; on
				// another user's profile the pending number is ignored and the friends button
				// shows the common count.
				pending = stats.getFriendcount().getPending();
				if (mStateHolder.mIsSelf) {
					friendsBtn.setText("好友(" + stats.getFriendcount().getAll() + ")");
				} else {
					friendsBtn.setText("共同好友(" + stats.getFriendcount().getCommon() + ")");
				}
			}
		} else {
			statsText.setText("积分 " + points);
		}
		friendsBtn.setVisibility(View.VISIBLE);
		if (mStateHolder.mIsSelf && pending > 0) {
			requestsBtn.setText("好友请求(" + pending + ")");
			requestsBtn.setVisibility(View.VISIBLE);
		} else {
			requestsBtn.setVisibility(View.GONE);
		}
		// The add-friend button needs the option turned on, another user who is not yet a friend,
		// and no request already sent from this screen.
		addFriendBtn.setVisibility(mShowAddFriend && !mStateHolder.mIsSelf && !UserUtils.isFriend(user)
				&& !mStateHolder.mRequestSent ? View.VISIBLE : View.GONE);
	}

	/**
	 * 好友和自己：按日期一行最多三个；陌生人：图片格子
	 */
	private void putHistoryInAdapter() {
		Group<Checkin> history = mStateHolder.mHistory;
		// Friends and oneself get the dated layout; anyone else, including a user not loaded yet,
		// gets the stranger grid from UserdetailStrangerAdapter.
		if (mStateHolder.mIsSelf || (mStateHolder.mUser != null && UserUtils.isFriend(mStateHolder.mUser))) {
			Group<UserDetailHistoryItem> items = new Group<UserDetailHistoryItem>();
			items.setType(history.getType());
			UserDetailHistoryItem row = null;
			String time = null;
			for (Checkin checkin : history) {
				// The day is the part of the created string before the first space; a check-in
				// with no time goes under an empty day.
				String day = checkin.getCreated() == null ? "" : checkin.getCreated().split(" ")[0];
				// A new day adds a header item (mode 0) and resets the row, so a row never mixes
				// check-ins from two days.
				if (time == null || !time.equals(day)) {
					time = day;
					UserDetailHistoryItem header = new UserDetailHistoryItem();
					header.mode = 0;
					header.time = day;
					header.items = null;
					items.add(header);
					row = null;
				}
				// Example: five check-ins on one day give a header, a row of three and a row of
				// two; a sixth check-in on the next day starts a new header and a new row.
				if (row == null || row.items.size() >= 3) {
					row = new UserDetailHistoryItem();
					row.mode = 1;
					row.time = day;
					items.add(row);
				}
				row.items.add(checkin);
			}
			UserDetailCheckinHistoryAdapter adapter = new UserDetailCheckinHistoryAdapter(this);
			adapter.setUser(mStateHolder.mUser);
			adapter.setGroup(items);
			mListView.setAdapter(adapter);
		} else {
			UserdetailStrangerAdapter adapter = new UserdetailStrangerAdapter(this);
			adapter.setUser(mStateHolder.mUser);
			adapter.setGroup(history);
			mListView.setAdapter(adapter);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ACTIVITY_ADD_FRIEND && resultCode == RESULT_OK) {
			mStateHolder.mRequestSent = true;
			addFriendBtn.setVisibility(View.GONE);
			Toast.makeText(this, "好友请求已发送", Toast.LENGTH_SHORT).show();
		}
	}

	private void onTaskComplete(User user, History history, Exception ex) {
		// Clears the running flag and sets mRanOnce, so a later rotation redraws from the stored
		// state instead of loading again.
		mStateHolder.setIsRunningTask(false);
		mStateHolder.mRanOnce = true;
		mtitleBar.onNetworkActivityEnd();
		// A null user keeps whatever was shown before; the id is taken from the loaded user only
		// when no id was known.
		if (user != null) {
			mStateHolder.mUser = user;
			if (mStateHolder.mUserId == null) {
				mStateHolder.mUserId = user.getId();
			}
		}
		if (history != null && history.getHistory() != null) {
			mStateHolder.mHistory = history.getHistory();
			// The history group's type is set to the response's sinceid, and putHistoryInAdapter
			// copies it to the dated list.
			mStateHolder.mHistory.setType(history.getSinceid());
		}
		// The toast comes after the partial results are stored, so a user loaded before a failing
		// history call is still shown.
		if (ex != null) {
			NotificationsUtil.ToastReasonForFailure(this, ex);
		}
		ensureUserInfo();
		putHistoryInAdapter();
	}

	private static class UserTask extends AsyncTask<Void, Void, User> {
		private UserDetailsActivity mActivity;
		private boolean mIsSelf;
		private String mUserId;
		private History mHistory;
		private Exception mReason;

		public UserTask(UserDetailsActivity activity, String userId, boolean isSelf) {
			mActivity = activity;
			mUserId = userId;
			mIsSelf = isSelf;
		}

		@Override
		protected void onPreExecute() {
			// Runs right after execute on the UI thread, while mActivity is still the activity
			// that started the task.
			mActivity.mtitleBar.onNetworkActivityStart();
		}

		@Override
		protected User doInBackground(Void... params) {
			User user = null;
			try {
				MaopaoApplication app = (MaopaoApplication) mActivity.getApplication();
				Maopao maopao = app.getMaopao();
				// 自己：uid为null
				user = maopao.user(mIsSelf ? null : mUserId, false, false, null);
				if (mIsSelf && user != null) {
					app.setUser(user);
				}
				// The history needs an id; if neither the stored id nor the loaded user supplies
				// one, no history is requested.
				String uid = mUserId != null ? mUserId : (user != null ? user.getId() : null);
				if (uid != null) {
					mHistory = maopao.history("32", uid, null);
				}
			} catch (Exception ex) {
				// An exception in either call ends the work; any user fetched before it is still
				// returned, along with the reason.
				mReason = ex;
			}
			return user;
		}

		@Override
		protected void onPostExecute(User user) {
			// Null while the activity sits between instances; the result is then dropped.
			if (mActivity != null) {
				mActivity.onTaskComplete(user, mHistory, mReason);
			}
		}

		public void setActivity(UserDetailsActivity activity) {
			mActivity = activity;
		}
	}

	private static class StateHolder {
		String mUserId;
		User mUser;
		boolean mIsSelf;
		boolean mRanOnce;
		boolean mRequestSent;
		/**
		 * Starts out empty, so putHistoryInAdapter has a group to read before the first load
		 * finishes.
		 */
		Group<Checkin> mHistory = new Group<Checkin>();
		private boolean mIsRunningTask;
		private UserTask mTask;

		public StateHolder(String userId, User user, boolean isSelf) {
			mUserId = userId;
			mUser = user;
			mIsSelf = isSelf;
		}

		public void startTask(UserDetailsActivity activity) {
			// The running flag is set here, before execute, so the broadcast receiver and the
			// onResume check see it at once.
			mIsRunningTask = true;
			mTask = new UserTask(activity, mUserId, mIsSelf);
			mTask.execute();
		}

		public boolean getIsRunningTask() {
			return mIsRunningTask;
		}

		public void setIsRunningTask(boolean isRunning) {
			mIsRunningTask = isRunning;
		}

		public void setActivity(UserDetailsActivity activity) {
			if (mTask != null) {
				mTask.setActivity(activity);
			}
		}

		public void cancelAllTasks() {
			if (mTask != null) {
				// The task is detached before it is cancelled so nothing reaches the activity, and
				// the running flag is cleared even when there is no task.
				mTask.setActivity(null);
				mTask.cancel(true);
				mTask = null;
			}
			mIsRunningTask = false;
		}
	}
}
