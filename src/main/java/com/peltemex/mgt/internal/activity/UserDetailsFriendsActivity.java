/*
 * Shows a list of friends for a user. When the intent carries no user id, or the id belongs to the
 * signed-in user, FriendsTask fetches the user's own friend list in the background. Otherwise the
 * list is the common users already carried in the parcelled User's stats, with no network call.
 * Both paths end in putUsersInAdapter, which fills the adapter or shows the empty view. Every row
 * click opens UserDetailsActivity, and a logged-out broadcast closes the screen.
 */
package com.peltemex.mgt.internal.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.app.LoadableListActivity;
import com.peltemex.mgt.internal.control.ClickAction;
import com.peltemex.mgt.internal.types.Friends;
import com.peltemex.mgt.internal.types.Group;
import com.peltemex.mgt.internal.types.User;
import com.peltemex.mgt.internal.widget.RecommandListAdapter;
import com.peltemex.mgt.util.NotificationsUtil;

/**
 * 用户的好友。API只能取自己的好友列表(friendsnewinfo)；别人只能显示共同好友(用户资料里的commonuser)。
 */
public class UserDetailsFriendsActivity extends LoadableListActivity {
	static final String TAG = "UserDetailsFriendsActivity";

	/**
	 * The id extra picks the mode; the parcel extra is read only when the id belongs to someone
	 * other than the current user.
	 */
	public static final String EXTRA_USER_ID = "com.peltemex.mgt.internal.UserDetailsFriendsActivity.EXTRA_USER_ID";
	public static final String EXTRA_USER_PARCEL = "com.peltemex.mgt.internal.UserDetailsFriendsActivity.EXTRA_USER_PARCEL";

	private RecommandListAdapter mListAdapter;
	/**
	 * Kept so onDestroy can cancel a running fetch; onPostExecute clears it once the fetch has
	 * finished.
	 */
	private FriendsTask mFriendsTask;

	/**
	 * Registered in onCreate and unregistered in onDestroy, so it is live for the whole lifetime
	 * of the activity.
	 */
	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	/**
	 * 点哪里都进入用户资料，加好友也在那里
	 */
	private RecommandListAdapter.ButtonRowClickHandler mButtonRowClickHandler =
			new RecommandListAdapter.ButtonRowClickHandler() {
		@Override
		public void onBtnClickAdd(User user, String position) {
			startUserDetails(user, position);
		}

		// No position is passed here, so startUserDetails adds no origin extra for this button.
		@Override
		public void onBtnClickDecision(User user) {
			startUserDetails(user, null);
		}

		@Override
		public void onInfoAreaClick(User user, String position) {
			startUserDetails(user, position);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerReceiver(mLoggedOutReceiver, new IntentFilter("com.peltemex.mgt.internal.action.LOGGED_OUT"));

		mtitleBar.setLeftBtnClickListener(new ClickAction() {
			@Override
			public void dealClickAction(View v) {
				finish();
			}
		});
		mListAdapter = new RecommandListAdapter(this, mButtonRowClickHandler, null,
				((MaopaoApplication) getApplication()).getRemoteResourceManager());
		getListView().setItemsCanFocus(true);
		getListView().setAdapter(mListAdapter);

		MaopaoApplication app = (MaopaoApplication) getApplication();
		String userId = getIntent().getStringExtra(EXTRA_USER_ID);
		// A missing id is treated as the current user, so the own-friends fetch runs.
		if (userId == null || app.isMe(userId)) {
			mtitleBar.setTitle("我的好友");
			mtitleBar.setIsNetWorkAction(true);
			mFriendsTask = new FriendsTask();
			mFriendsTask.execute();
		} else {
			mtitleBar.setTitle("共同好友");
			User user = (User) getIntent().getParcelableExtra(EXTRA_USER_PARCEL);
			Group<User> common = null;
			// Any link in this chain may be null; a missing link leaves common null, which
			// putUsersInAdapter turns into the empty view.
			if (user != null && user.getStats() != null && user.getStats().getFriendcount() != null) {
				common = user.getStats().getFriendcount().getCommonuser();
			}
			putUsersInAdapter(common);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mLoggedOutReceiver);
		if (mFriendsTask != null) {
			mFriendsTask.cancel(true);
		}
	}

	@Override
	public int getNoSearchResultsStringId() {
		return R.string.user_details_friends_none;
	}

	private void putUsersInAdapter(Group<User> users) {
		// Null and empty groups are handled the same way: the adapter is left untouched and the
		// empty view is shown.
		if (users != null && users.size() > 0) {
			mListAdapter.setGroup(users);
			mListAdapter.notifyDataSetChanged();
		} else {
			setEmptyView();
		}
	}

	private void startUserDetails(User user, String position) {
		Intent intent = new Intent(this, UserDetailsActivity.class);
		intent.putExtra(UserDetailsActivity.EXTRA_USER_PARCEL, user);
		if (position != null) {
			// The origin is the position prefixed with "3:", so position "5" is sent as "3:5".
			intent.putExtra(UserDetailsActivity.INTENT_EXTRA_BEHAVIOUR_ANALY_ORIGIN, "3:" + position);
		}
		startActivity(intent);
	}

	private class FriendsTask extends AsyncTask<Void, Void, Friends> {
		private Exception mReason;

		@Override
		protected void onPreExecute() {
			mtitleBar.onNetworkActivityStart();
		}

		@Override
		protected Friends doInBackground(Void... params) {
			try {
				return ((MaopaoApplication) getApplication()).getMaopao().friendsnewinfo("all", null, null);
			} catch (Exception e) {
				// The exception is stored for onPostExecute, which runs on the UI thread and can
				// show it.
				mReason = e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Friends friends) {
			// Cleared first so a later onDestroy does not try to cancel a task that has already
			// finished.
			mFriendsTask = null;
			mtitleBar.onNetworkActivityEnd();
			if (friends == null) {
				NotificationsUtil.ToastReasonForFailure(UserDetailsFriendsActivity.this, mReason);
			}
			// On failure the toast is shown and then the empty view, because null goes through
			// putUsersInAdapter.
			putUsersInAdapter(friends != null ? friends.getUsers() : null);
		}
	}
}
