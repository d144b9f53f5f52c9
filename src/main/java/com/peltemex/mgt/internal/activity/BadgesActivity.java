/*
 * Shows a user's badges in a grid. onCreate titles the screen from the name extra, attaches
 * BadgeAdapter with a text view as the grid's empty view, and starts BadgesTask with the id extra.
 * On success the task hands the fetched user's badge group to the adapter. The empty text reads as
 * a loading message while the task runs and as a no-badges message afterwards, so one view covers
 * both states.
 */
package com.peltemex.mgt.internal.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.control.ClickAction;
import com.peltemex.mgt.internal.control.UITitleBar;
import com.peltemex.mgt.internal.types.Badge;
import com.peltemex.mgt.internal.types.Group;
import com.peltemex.mgt.internal.types.User;
import com.peltemex.mgt.internal.widget.LoadingImgView;
import com.peltemex.mgt.util.NotificationsUtil;

/**
 * 用户的勋章，取自Maopao.user返回的&lt;badges&gt;
 */
public class BadgesActivity extends Activity {
	static final String TAG = "BadgesActivity";

	public static final String EXTRA_USER_ID = "com.peltemex.mgt.internal.BadgesActivity.EXTRA_USER_ID";
	public static final String EXTRA_USER_NAME = "com.peltemex.mgt.internal.BadgesActivity.EXTRA_USER_NAME";

	private UITitleBar mtitleBar;
	private BadgeAdapter mAdapter;
	private TextView mEmptyText;

	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerReceiver(mLoggedOutReceiver, new IntentFilter("com.peltemex.mgt.internal.action.LOGGED_OUT"));
		setContentView(R.layout.badges_activity);

		mtitleBar = (UITitleBar) findViewById(R.id.titleBar);
		mtitleBar.setLeftBtnClickListener(new ClickAction() {
			@Override
			public void dealClickAction(View v) {
				finish();
			}
		});
		String name = getIntent().getStringExtra(EXTRA_USER_NAME);
		// Without a name the plain title is used; otherwise the name is prefixed, so a name X
		// gives "X的勋章".
		mtitleBar.initTitleContent(TextUtils.isEmpty(name) ? "勋章" : name + "的勋章", -1, -1);
		mtitleBar.setIsNetWorkAction(true);

		mEmptyText = (TextView) findViewById(R.id.badgesEmpty);
		GridView grid = (GridView) findViewById(R.id.badgesGrid);
		// The empty view shows whenever getCount is 0, which covers both loading and an empty
		// result.
		grid.setEmptyView(mEmptyText);
		mAdapter = new BadgeAdapter();
		grid.setAdapter(mAdapter);

		// A missing id extra gives null, which doInBackground treats as the current user.
		new BadgesTask(getIntent().getStringExtra(EXTRA_USER_ID)).execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mLoggedOutReceiver);
	}

	private class BadgesTask extends AsyncTask<Void, Void, User> {
		private String mUserId;
		private Exception mReason;

		public BadgesTask(String userId) {
			mUserId = userId;
		}

		@Override
		protected void onPreExecute() {
			// The spinner runs from here until onPostExecute, on success and on failure alike.
			mtitleBar.onNetworkActivityStart();
			mEmptyText.setText("正在加载...");
		}

		@Override
		protected User doInBackground(Void... params) {
			try {
				MaopaoApplication app = (MaopaoApplication) getApplication();
				// 自己的勋章uid为null
				String uid = mUserId == null || app.isMe(mUserId) ? null : mUserId;
				return app.getMaopao().user(uid, false, true, null);
			} catch (Exception e) {
				mReason = e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(User user) {
			mtitleBar.onNetworkActivityEnd();
			// Set before the result check, so after a failure the empty grid reads as having no
			// badges while the toast gives the reason.
			mEmptyText.setText("还没有勋章");
			if (user != null) {
				mAdapter.setGroup(user.getBadges());
			} else {
				NotificationsUtil.ToastReasonForFailure(BadgesActivity.this, mReason);
			}
		}
	}

	private class BadgeAdapter extends BaseAdapter {
		/**
		 * Null until the task succeeds. getCount returns 0 for null, so getItem and getView are
		 * not reached before then.
		 */
		private Group<Badge> mBadges;

		public void setGroup(Group<Badge> badges) {
			mBadges = badges;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mBadges == null ? 0 : mBadges.size();
		}

		@Override
		public Object getItem(int position) {
			return mBadges.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Rows are inflated once and reused through convertView. A reused row gets both
				// its icon and name set again, so no previous badge shows through.
				convertView = LayoutInflater.from(BadgesActivity.this).inflate(R.layout.badge_item, null);
			}
			Badge badge = mBadges.get(position);
			((LoadingImgView) convertView.findViewById(R.id.badgeIcon)).showImg(badge.getIcon(), 60,
					R.drawable.badge, R.drawable.badge, false);
			((TextView) convertView.findViewById(R.id.badgeName)).setText(badge.getName());
			return convertView;
		}
	}
}
