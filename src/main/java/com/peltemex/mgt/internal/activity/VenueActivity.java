/*
 * Shows a venue screen with a header (name, address, category, mayor, special and action buttons)
 * above a sectioned list of photo check-ins and recent check-ins. onCreate reads the venue id from
 * one of several extras, then either builds a new StateHolder or takes back the one retained
 * across a configuration change. TaskVenue fetches photos and check-ins for that id, and
 * onTaskComplete passes them to StateHolder.setResults. setResults may pick up the full venue and
 * the mayor from those check-ins before the header and list are redrawn.
 * onRetainNonConfigurationInstance detaches the activity from the task, and onCreate attaches the
 * new instance.
 */
package com.peltemex.mgt.internal.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.peltemex.mgt.Maopao;
import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.control.ClickAction;
import com.peltemex.mgt.internal.control.UITitleBar;
import com.peltemex.mgt.internal.types.Checkin;
import com.peltemex.mgt.internal.types.Group;
import com.peltemex.mgt.internal.types.User;
import com.peltemex.mgt.internal.types.Venue;
import com.peltemex.mgt.internal.types.VenueCheckins;
import com.peltemex.mgt.internal.widget.SeparatedListAdapter;
import com.peltemex.mgt.internal.widget.VenueCheckinListAdapter;
import com.peltemex.mgt.internal.widget.VenuePhotoAdapter;
import com.peltemex.mgt.util.NotificationsUtil;
import com.peltemex.mgt.util.StringUtils;
import com.peltemex.mgt.util.UserUtils;

/**
 * 地点页：地点信息、地主、优惠、照片和最近的冒泡。
 * API没有按id取单个地点的接口，只有id时地点取自该地点冒泡里的venue。
 */
public class VenueActivity extends Activity {
	static final String TAG = "VenueActivity";
	static final boolean DEBUG = false;

	public static final String INTENT_EXTRA_VENUE_ID = "com.peltemex.mgt.internal.VenueActivity.INTENT_EXTRA_VENUE_ID";
	public static final String INTENT_EXTRA_VENUE = "com.peltemex.mgt.internal.VenueActivity.INTENT_EXTRA_VENUE";
	/**
	 * A partial venue is shown at once but is replaced by the matching venue found in loaded
	 * check-ins.
	 */
	public static final String INTENT_EXTRA_VENUE_PARTIAL = "com.peltemex.mgt.internal.VenueActivity.INTENT_EXTRA_VENUE_PARTIAL";
	public static final String INTENT_EXTRA_VENUEFROMTYPE = "com.peltemex.mgt.internal.VenueActivity.INTENT_EXTRA_VENUEFROMTYPE";
	public static final String INTENT_EXTRA_VENUE_INDEX = "com.peltemex.mgt.internal.VenueActivity.INTENT_EXTRA_VENUE_INDEX";
	public static final String INTENT_EXTRA_VENUE_ENTRANCE = "com.peltemex.mgt.internal.VenueActivity.INTENT_EXTRA_VENUE_ENTRANCE";
	/**
	 * Set as the activity result once a full venue has been taken from the server data.
	 */
	public static final String EXTRA_VENUE_RETURNED = "com.peltemex.mgt.internal.VenueActivity.EXTRA_VENUE_RETURNED";

	private UITitleBar mtitleBar;
	private ListView mListView;
	private SeparatedListAdapter mListAdapter;
	/**
	 * Holds every piece of loaded data and the running task, so both survive configuration
	 * changes.
	 */
	private StateHolder mStateHolder;

	private TextView tvName;
	private TextView tvAddress;
	private TextView tvCategory;
	private TextView tvMayor;
	private TextView tvSpecial;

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
		setContentView(R.layout.venue_activity);

		// After a configuration change the previous StateHolder comes back here, and its task is
		// pointed at this new instance.
		Object retained = getLastNonConfigurationInstance();
		if (retained != null && retained instanceof StateHolder) {
			mStateHolder = (StateHolder) retained;
			mStateHolder.setActivity(this);
		} else {
			Bundle extras = getIntent().getExtras();
			Venue venue = null;
			boolean partial = false;
			String venueId = null;
			if (extras != null) {
				// A full venue parcel is preferred over a partial one; if neither is present, the
				// id is read from the id extras.
				if (extras.containsKey(INTENT_EXTRA_VENUE)) {
					venue = (Venue) extras.getParcelable(INTENT_EXTRA_VENUE);
				} else if (extras.containsKey(INTENT_EXTRA_VENUE_PARTIAL)) {
					venue = (Venue) extras.getParcelable(INTENT_EXTRA_VENUE_PARTIAL);
					partial = true;
				}
				if (venue != null) {
					venueId = venue.getId();
				} else if (extras.containsKey(INTENT_EXTRA_VENUE_ID)) {
					venueId = extras.getString(INTENT_EXTRA_VENUE_ID);
				} else {
					// 桌面快捷方式和优惠对话框用的键
					venueId = extras.getString(MaopaoApplication.EXTRA_VENUE_ID);
				}
			}
			// With no id nothing can be fetched, so the activity closes before any UI is built.
			if (TextUtils.isEmpty(venueId)) {
				Log.e(TAG, "VenueActivity requires a venue or a venue id in its intent extras.");
				finish();
				return;
			}
			mStateHolder = new StateHolder(venueId, venue, partial);
			// 冒泡来源：来源类型，有序号时加上":序号"
			String fromType = extras.getString(INTENT_EXTRA_VENUEFROMTYPE);
			String index = extras.getString(INTENT_EXTRA_VENUE_INDEX);
			if (fromType != null && index != null) {
				fromType = fromType + ":" + index;
			}
			mStateHolder.mSourceType = fromType;
			// True only when the entrance extra equals "Special"; ensureVenueInfo then hides the
			// special line.
			mStateHolder.mFromSpecial = "Special".equals(extras.getString(INTENT_EXTRA_VENUE_ENTRANCE));
		}

		ensureUi();
		// A task that survived the restart only needs its spinner restored. If nothing has loaded
		// yet, the fetch starts. Otherwise the stored results are redrawn with no network call.
		if (mStateHolder.getIsRunningTask()) {
			mtitleBar.onNetworkActivityStart();
		} else if (!mStateHolder.mRanOnce) {
			mStateHolder.startTask(this);
		} else {
			putResultsInAdapter();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mLoggedOutReceiver);
		if (mListAdapter != null) {
			mListAdapter.removeObserver();
		}
		// Tasks are cancelled only when the activity is really finishing; on a configuration
		// change they keep running for the next instance.
		if (mStateHolder != null && isFinishing()) {
			mStateHolder.cancelAllTasks();
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Detaching stops the task from calling back into this instance while it is being
		// destroyed; onCreate attaches the replacement.
		mStateHolder.setActivity(null);
		return mStateHolder;
	}

	private void ensureUi() {
		mtitleBar = (UITitleBar) findViewById(R.id.titleBar);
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
				// Pressing refresh while a fetch is running does not start a second one; it only
				// ends the spinner.
				if (!mStateHolder.getIsRunningTask()) {
					mStateHolder.startTask(VenueActivity.this);
				} else {
					mtitleBar.onNetworkActivityEnd();
				}
			}
		});

		View header = LayoutInflater.from(this).inflate(R.layout.venue_detail_head, null);
		tvName = (TextView) header.findViewById(R.id.venueName);
		tvAddress = (TextView) header.findViewById(R.id.venueAddress);
		tvCategory = (TextView) header.findViewById(R.id.venueCategory);
		tvMayor = (TextView) header.findViewById(R.id.venueMayor);
		tvSpecial = (TextView) header.findViewById(R.id.venueSpecial);

		header.findViewById(R.id.venueCheckinBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(VenueActivity.this, CheckinActivity.class);
				// The id is always sent; the name is added only when a venue is known, since the
				// fetch may not have returned yet.
				intent.putExtra("venueId", mStateHolder.mVenueId);
				if (mStateHolder.mVenue != null) {
					intent.putExtra("venueName", mStateHolder.mVenue.getName());
				}
				intent.putExtra("venueSourceType", mStateHolder.mSourceType);
				startActivity(intent);
			}
		});
		header.findViewById(R.id.venueMapBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The map, check-ins, tips and report buttons all need a venue object; until one
				// exists, checkVenue shows a toast instead.
				if (checkVenue()) {
					Intent intent = new Intent(VenueActivity.this, VenueWebMapActivity.class);
					intent.putExtra(VenueWebMapActivity.INTENT_EXTRA_VENUE, mStateHolder.mVenue);
					startActivity(intent);
				}
			}
		});
		header.findViewById(R.id.venueCheckinsBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkVenue()) {
					Intent intent = new Intent(VenueActivity.this, VenueCheckinsActivity.class);
					intent.putExtra(VenueCheckinsActivity.INTENT_EXTRA_VENUE, mStateHolder.mVenue);
					startActivity(intent);
				}
			}
		});
		header.findViewById(R.id.venueTipsBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkVenue()) {
					Intent intent = new Intent(VenueActivity.this, VenueTipsActivity.class);
					intent.putExtra("com.peltemex.mgt.internal.VenueTipsActivity.INTENT_EXTRA_VENUE", mStateHolder.mVenue);
					startActivity(intent);
				}
			}
		});
		header.findViewById(R.id.venueReportBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkVenue()) {
					Intent intent = new Intent(VenueActivity.this, ReportVenueErrorActivity.class);
					intent.putExtra(ReportVenueErrorActivity.INTENT_EXTRA_VENUE, mStateHolder.mVenue);
					startActivity(intent);
				}
			}
		});
		tvSpecial.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(VenueActivity.this, SpecialMessageActivity.class);
				intent.putExtra(SpecialMessageActivity.EXTRA_SPECIAL_ID, mStateHolder.mVenue);
				startActivity(intent);
			}
		});
		tvMayor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// startUserDetails ignores a null user, so tapping before a mayor is known does
				// nothing.
				startUserDetails(mStateHolder.mMayor);
			}
		});

		mListView = (ListView) findViewById(R.id.venueList);
		// The header is added as a non-selectable row. The item click reads its item through the
		// list's own adapter so positions account for the header.
		mListView.addHeaderView(header, null, false);
		mListAdapter = new SeparatedListAdapter(this);
		mListView.setAdapter(mListAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Object item = parent.getAdapter().getItem(position);
				if (item instanceof Checkin) {
					Checkin checkin = (Checkin) item;
					// Check-in details open only for a friend's or one's own check-in; anyone
					// else's gets a toast.
					if (UserUtils.isFriend(checkin.getUser()) || UserUtils.isSelf(checkin.getUser())) {
						startCheckinDetails(checkin);
					} else {
						Toast.makeText(VenueActivity.this, "你们还不是好友，成为好友才能查看历史！", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		// Fills the header from whatever is known now, which may be a partial venue or none at
		// all.
		ensureVenueInfo();
	}

	private boolean checkVenue() {
		if (mStateHolder.mVenue == null) {
			Toast.makeText(this, "地点信息还没有加载", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	private void ensureVenueInfo() {
		Venue venue = mStateHolder.mVenue;
		if (venue != null) {
			// A null name is shown as an empty title and label.
			String name = venue.getName() == null ? "" : venue.getName();
			mtitleBar.setTitle(name);
			SpannableString ss = new SpannableString(name);
			StringUtils.develiverSpannable(ss, this, tvName.getTextSize());
			tvName.setText(ss);
			tvAddress.setText(venue.getAddress());
			if (venue.getCategory() != null) {
				tvCategory.setText(venue.getCategory().getNodeName());
			}
			// 从优惠对话框进来时不再显示优惠
			if (!mStateHolder.mFromSpecial && venue.getSpecials() != null && venue.getSpecials().size() > 0) {
				tvSpecial.setText("优惠：" + venue.getSpecials().get(0).getMessage());
				tvSpecial.setVisibility(View.VISIBLE);
			} else {
				tvSpecial.setVisibility(View.GONE);
			}
		} else {
			mtitleBar.setTitle("地点");
		}
		if (mStateHolder.mMayor != null) {
			tvMayor.setText("地主：" + mStateHolder.mMayor.getUserName());
			tvMayor.setVisibility(View.VISIBLE);
		} else {
			tvMayor.setVisibility(View.GONE);
		}
	}

	private void onTaskComplete(VenueCheckins photos, Group<Group<Checkin>> checkins, Exception ex) {
		// The flag is cleared before results are handled, so refresh works again even after a
		// failure.
		mStateHolder.setIsRunningTask(false);
		mtitleBar.onNetworkActivityEnd();
		if (ex != null) {
			NotificationsUtil.ToastReasonForFailure(this, ex);
		}
		// If both are null, the previous results and header stay as they were. Photos can be
		// non-null while check-ins are null when the second request throws.
		if (photos != null || checkins != null) {
			mStateHolder.setResults(photos, checkins);
			// mVenueLoaded becomes true once a loaded check-in carried this venue, and that venue
			// is handed back to the caller.
			if (mStateHolder.mVenueLoaded) {
				Intent result = new Intent();
				result.putExtra(EXTRA_VENUE_RETURNED, mStateHolder.mVenue);
				setResult(RESULT_OK, result);
			}
			ensureVenueInfo();
			putResultsInAdapter();
		}
	}

	private void putResultsInAdapter() {
		// The whole adapter is rebuilt from StateHolder on each call and then set on the list
		// again.
		mListAdapter.removeObserver();
		mListAdapter.clear();

		Group<Checkin> photos = mStateHolder.mPhotos;
		if (photos.size() > 0) {
			// 每行三张
			Group<Group<Checkin>> rows = new Group<Group<Checkin>>();
			Group<Checkin> row = null;
			for (Checkin checkin : photos) {
				if (row == null || row.size() == 3) {
					row = new Group<Checkin>();
					rows.add(row);
				}
				row.add(checkin);
			}
			VenuePhotoAdapter photoAdapter = new VenuePhotoAdapter(this, photos);
			photoAdapter.setGroup(rows);
			mListAdapter.addSection("照片", photoAdapter);
		}

		for (Group<Checkin> group : mStateHolder.mCheckins) {
			if (group.size() > 0) {
				VenueCheckinListAdapter adapter = new VenueCheckinListAdapter(this,
						((MaopaoApplication) getApplication()).getImgMan());
				adapter.setOnCheckinClickListener(new VenueCheckinListAdapter.OnCheckinClickListener() {
					@Override
					public void onClickDetail(Checkin checkin) {
						startCheckinDetails(checkin);
					}

					@Override
					public void onClickUser(User user) {
						startUserDetails(user);
					}
				});
				adapter.setGroup(group);
				// Each non-empty group becomes its own section, titled by the group's type, or by
				// a default label when the type is empty.
				mListAdapter.addSection(TextUtils.isEmpty(group.getType()) ? "最近冒泡" : group.getType(), adapter);
			}
		}
		mListView.setAdapter(mListAdapter);
	}

	private void startCheckinDetails(Checkin checkin) {
		Intent intent = new Intent(this, CheckinDetailsNewActivity.class);
		intent.putExtra("fromType", 6);
		intent.putExtra("checkinId", checkin.getId());
		startActivity(intent);
	}

	private void startUserDetails(User user) {
		if (user != null) {
			Intent intent = new Intent(this, UserDetailsActivity.class);
			intent.putExtra(UserDetailsActivity.EXTRA_USER_PARCEL, user);
			intent.putExtra(UserDetailsActivity.EXTRA_SHOW_ADD_FRIEND_OPTIONS, true);
			startActivity(intent);
		}
	}

	/**
	 * 取地点的照片冒泡和最近冒泡
	 */
	private static class TaskVenue extends AsyncTask<String, Void, Group<Group<Checkin>>> {
		private VenueActivity mActivity;
		private VenueCheckins mPhotos;
		private Exception mReason;

		public TaskVenue(VenueActivity activity) {
			mActivity = activity;
		}

		@Override
		protected void onPreExecute() {
			mActivity.mtitleBar.onNetworkActivityStart();
		}

		@Override
		protected Group<Group<Checkin>> doInBackground(String... params) {
			Group<Group<Checkin>> checkins = null;
			try {
				Maopao maopao = ((MaopaoApplication) mActivity.getApplication()).getMaopao();
				// Photos are requested first. If that call throws, the check-in request is
				// skipped, and both the result and mPhotos stay null.
				mPhotos = maopao.venueCheckinPhotos(params[0], "30", null);
				checkins = maopao.venueCheckins(params[0], "10", null);
			} catch (Exception ex) {
				mReason = ex;
			}
			return checkins;
		}

		@Override
		protected void onPostExecute(Group<Group<Checkin>> checkins) {
			// mActivity is null while the task is detached; in that case the result is not
			// delivered.
			if (mActivity != null) {
				mActivity.onTaskComplete(mPhotos, checkins, mReason);
			}
		}

		public void setActivity(VenueActivity activity) {
			mActivity = activity;
		}
	}

	private static class StateHolder {
		String mVenueId;
		Venue mVenue;
		/** 只带了部分信息的地点，加载后用冒泡里的地点替换 */
		boolean mPartial;
		/** 地点取自服务器数据，要作为结果返回 */
		boolean mVenueLoaded;
		String mSourceType;
		boolean mFromSpecial;
		User mMayor;
		Group<Checkin> mPhotos = new Group<Checkin>();
		Group<Group<Checkin>> mCheckins = new Group<Group<Checkin>>();
		boolean mRanOnce;
		private boolean mIsRunningTask;
		private TaskVenue mTask;

		public StateHolder(String venueId, Venue venue, boolean partial) {
			mVenueId = venueId;
			mVenue = venue;
			mPartial = partial;
		}

		public void setResults(VenueCheckins photos, Group<Group<Checkin>> checkins) {
			mRanOnce = true;
			// Each call starts a fresh photo group. Every photo check-in is scanned for the venue
			// and mayor, but only those with a non-empty picture URL are kept.
			mPhotos = new Group<Checkin>();
			if (photos != null && photos.getCheckins() != null) {
				mPhotos.setType(photos.getSinceid());
				for (Group<Checkin> group : photos.getCheckins()) {
					for (Checkin checkin : group) {
						takeVenueAndMayor(checkin);
						if (!TextUtils.isEmpty(checkin.getPicurl())) {
							mPhotos.add(checkin);
						}
					}
				}
			}
			// A null result becomes an empty group, so putResultsInAdapter can loop over it
			// without a null check.
			mCheckins = checkins != null ? checkins : new Group<Group<Checkin>>();
			for (Group<Checkin> group : mCheckins) {
				for (Checkin checkin : group) {
					takeVenueAndMayor(checkin);
				}
			}
			// 冒泡详情翻页时要用到地点id
			if (mVenue != null) {
				// Only check-ins that carry no venue are given the current one; check-ins that
				// already have a venue keep it.
				for (Checkin checkin : mPhotos) {
					if (checkin.getVenue() == null) {
						checkin.setVenue(mVenue);
					}
				}
				for (Group<Checkin> group : mCheckins) {
					for (Checkin checkin : group) {
						if (checkin.getVenue() == null) {
							checkin.setVenue(mVenue);
						}
					}
				}
			}
		}

		private void takeVenueAndMayor(Checkin checkin) {
			// The venue is taken only while none is known or it is partial, and only from a
			// check-in whose venue id matches. Clearing mPartial means the first match wins.
			// mVenueId is never empty, because onCreate finishes without one.
			if ((mVenue == null || mPartial) && checkin.getVenue() != null
					&& mVenueId.equals(checkin.getVenue().getId())) {
				mVenue = checkin.getVenue();
				mPartial = false;
				mVenueLoaded = true;
			}
			// Photos are scanned before recent check-ins, so the last mayor check-in seen sets the
			// mayor.
			if (checkin.ismayor() && checkin.getUser() != null) {
				mMayor = checkin.getUser();
			}
		}

		public void startTask(VenueActivity activity) {
			// The flag is set before execute; onTaskComplete or cancelAllTasks clears it.
			mIsRunningTask = true;
			mTask = new TaskVenue(activity);
			mTask.execute(mVenueId);
		}

		public boolean getIsRunningTask() {
			return mIsRunningTask;
		}

		public void setIsRunningTask(boolean isRunning) {
			mIsRunningTask = isRunning;
		}

		public void setActivity(VenueActivity activity) {
			// The task holds the activity reference, so this keeps callbacks pointed at the live
			// instance, or at none while detached.
			if (mTask != null) {
				mTask.setActivity(activity);
			}
		}

		public void cancelAllTasks() {
			if (mTask != null) {
				// Detached before cancelling so nothing is delivered to the finishing activity;
				// the running flag is cleared as well.
				mTask.setActivity(null);
				mTask.cancel(true);
				mTask = null;
			}
			mIsRunningTask = false;
		}
	}
}
