/*
 * Lists pending friend requests, with approve and deny buttons on each row and a refresh button in
 * the title bar. RequestsTask loads the list into mRequests and gives that same group to the
 * adapter. Approve, or a deny confirmed in a dialog, removes the user from mRequests at once,
 * flags the app for a friend-request refresh, and then sends the decision with UpdateRequestTask.
 * A row tap opens the user's details. onDestroy cancels a running load and detaches the adapter's
 * observer.
 */
package com.peltemex.mgt.internal.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.peltemex.mgt.Maopao;
import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.app.LoadableListActivity;
import com.peltemex.mgt.internal.control.ClickAction;
import com.peltemex.mgt.internal.types.Group;
import com.peltemex.mgt.internal.types.User;
import com.peltemex.mgt.internal.widget.FriendActionableListAdapter;
import com.peltemex.mgt.util.NotificationsUtil;

/**
 * 待处理的好友请求：同意或拒绝
 */
public class FriendRequestsActivity extends LoadableListActivity {
	static final String TAG = "FriendRequestsActivity";

	private FriendActionableListAdapter mListAdapter;
	/**
	 * Shared with the adapter after each load, so removing a user here also removes the row once
	 * notifyDataSetChanged runs.
	 */
	private Group<User> mRequests = new Group<User>();
	/**
	 * Non-null only while a load runs. onPostExecute clears it so that the next refresh can start.
	 */
	private RequestsTask mRequestsTask;

	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	private FriendActionableListAdapter.ButtonRowClickHandler mButtonRowClickHandler =
			new FriendActionableListAdapter.ButtonRowClickHandler() {
		@Override
		public void onBtnClickBtn1(User user) {
			updateRequest(user, true);
		}

		@Override
		public void onBtnClickBtn2(final User user) {
			// Only deny asks for confirmation; approve goes straight to updateRequest.
			new AlertDialog.Builder(FriendRequestsActivity.this)
					.setTitle("提示信息")
					.setMessage("是否拒绝好友请求?")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							updateRequest(user, false);
						}
					})
					.setNegativeButton("取消", null)
					.show();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerReceiver(mLoggedOutReceiver, new IntentFilter("com.peltemex.mgt.internal.action.LOGGED_OUT"));

		mtitleBar.setTitle("好友请求");
		mtitleBar.setLeftBtnClickListener(new ClickAction() {
			@Override
			public void dealClickAction(View v) {
				finish();
			}
		});
		mtitleBar.setIsNetWorkAction(true);
		mtitleBar.initRightBtn(null, -1, R.drawable.refresh_button, true);
		mtitleBar.setRightBtnClickListener(new ClickAction() {
			@Override
			public void dealClickAction(View v) {
				startRequestsTask();
			}
		});

		mListAdapter = new FriendActionableListAdapter(this, mButtonRowClickHandler);
		getListView().setAdapter(mListAdapter);
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The item comes from the list's adapter, so it is the user shown on the tapped
				// row.
				User user = (User) parent.getAdapter().getItem(position);
				Intent intent = new Intent(FriendRequestsActivity.this, UserDetailsActivity.class);
				intent.putExtra(UserDetailsActivity.EXTRA_USER_PARCEL, user);
				startActivity(intent);
			}
		});

		startRequestsTask();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mLoggedOutReceiver);
		if (mRequestsTask != null) {
			mRequestsTask.cancel(true);
		}
		mListAdapter.removeObserver();
	}

	@Override
	public int getNoSearchResultsStringId() {
		return R.string.friend_requests_none;
	}

	private void startRequestsTask() {
		// At most one load runs at a time.
		if (mRequestsTask == null) {
			mRequestsTask = new RequestsTask();
			mRequestsTask.execute();
		} else {
			mtitleBar.onNetworkActivityEnd();
		}
	}

	/**
	 * 先从列表移除再发请求，失败时提示
	 */
	private void updateRequest(User user, boolean approve) {
		// The row disappears before the server answers, and it is not put back if the request
		// fails.
		mRequests.remove(user);
		mListAdapter.notifyDataSetChanged();
		// Handling the last request switches to the empty view without a reload.
		if (mRequests.size() == 0) {
			setEmptyView();
		}
		((MaopaoApplication) getApplication()).setFriendRequestRefresh(true);
		new UpdateRequestTask(user.getId(), approve).execute();
	}

	private class RequestsTask extends AsyncTask<Void, Void, Group<User>> {
		private Exception mReason;

		@Override
		protected void onPreExecute() {
			mtitleBar.onNetworkActivityStart();
			setLoadingView();
		}

		@Override
		protected Group<User> doInBackground(Void... params) {
			try {
				return ((MaopaoApplication) getApplication()).getMaopao().friendRequests();
			} catch (Exception e) {
				mReason = e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Group<User> result) {
			// Cleared first so that startRequestsTask accepts a new load.
			mRequestsTask = null;
			mtitleBar.onNetworkActivityEnd();
			if (result != null) {
				mRequests = result;
			} else {
				// On failure the list is reset to empty, so old rows vanish and the empty view
				// shows alongside the toast.
				mRequests = new Group<User>();
				NotificationsUtil.ToastReasonForFailure(FriendRequestsActivity.this, mReason);
			}
			mListAdapter.setGroup(mRequests);
			mListAdapter.notifyDataSetChanged();
			if (mRequests.size() == 0) {
				setEmptyView();
			}
		}
	}

	private class UpdateRequestTask extends AsyncTask<Void, Void, User> {
		private String mUserId;
		private boolean mApprove;
		private Exception mReason;

		public UpdateRequestTask(String userId, boolean approve) {
			mUserId = userId;
			mApprove = approve;
		}

		@Override
		protected User doInBackground(Void... params) {
			try {
				Maopao maopao = ((MaopaoApplication) getApplication()).getMaopao();
				// A null return is reported through the failure toast as well; mReason is null in
				// that case unless an exception was caught.
				return mApprove ? maopao.friendApprove(mUserId) : maopao.friendDeny(mUserId);
			} catch (Exception e) {
				mReason = e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(User user) {
			if (user == null) {
				NotificationsUtil.ToastReasonForFailure(FriendRequestsActivity.this, mReason);
			} else if (mApprove) {
				Toast.makeText(FriendRequestsActivity.this, "已同意好友请求", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
