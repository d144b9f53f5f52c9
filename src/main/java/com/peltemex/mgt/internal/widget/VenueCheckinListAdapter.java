/*
 * Binds a venue's check-ins to list rows. setGroup hands the group to the base adapter and
 * precomputes each check-in's age string into mCachedTimestamps, keyed by check-in id, so getView
 * only reads those strings back. getView recycles rows through a ViewHolder kept as the view tag
 * and loads the avatar through the RemoteImgManager. It then shows or hides the mayor crown,
 * shout, time, comment and digg counters and the picture marker from the check-in's fields. Taps
 * on the user name go to the listener given to setOnCheckinClickListener, which must be set before
 * any row is tapped.
 */
package com.peltemex.mgt.internal.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.activity.MaopaoApplication;
import com.peltemex.mgt.internal.types.Checkin;
import com.peltemex.mgt.internal.types.Group;
import com.peltemex.mgt.internal.types.User;
import com.peltemex.mgt.util.RemoteImgManager;
import com.peltemex.mgt.util.SpanFilter;
import com.peltemex.mgt.util.StringFormatters;
import com.peltemex.mgt.util.StringUtils;
import com.peltemex.mgt.util.UserUtils;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class VenueCheckinListAdapter extends BaseCheckinAdapter implements ObservableAdapter {

	private static final String TAG = "CheckinListAdapter";
	/**
	 * Static, so every instance of this adapter shares one count of getView calls and it is never
	 * reset; getView uses it to pick which imageMap entry to recycle.
	 */
	private static int mCount = 0;
	private boolean DEBUG = false;

	public VenueCheckinListAdapter(Context context, RemoteImgManager rrm) {
		super(context);
		mInflater = LayoutInflater.from(context);
		mRrm = rrm;
		mResources = context.getResources();
		mCachedTimestamps = new HashMap<String, String>();
		mContext = context;
	}

	public void removeObserver() {
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		mCount++;
		final ViewHolder holder;
		// A fresh row is inflated and its children looked up once, while a recycled row reuses the
		// holder from its tag. Each view below is therefore set on both branches of every
		// condition, or it would keep the previous row's state.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.venue_checkin_list_item, null);
			holder = new ViewHolder();
			holder.photo = (ImageView) convertView.findViewById(R.id.photo);
			holder.MayorImg = (ImageView) convertView.findViewById(R.id.MayorImg);
			holder.firstLine_User = (TextView) convertView.findViewById(R.id.firstLine_User);
			holder.shoutTextView = (TextView) convertView.findViewById(R.id.shoutTextView);
			holder.timeTextView = (TextView) convertView.findViewById(R.id.timeTextView);
			holder.checkindetailLayout = (LinearLayout) convertView.findViewById(R.id.checkinDetailLayout);
			holder.commentsIcon = (ImageView) convertView.findViewById(R.id.commentsIcon);
			holder.commentCount = (TextView) convertView.findViewById(R.id.photosText);
			holder.digsIcon = (ImageView) convertView.findViewById(R.id.digsIcon);
			holder.diggsCount = (TextView) convertView.findViewById(R.id.digsphotosText);

			holder.checkinPicCorner = (ImageView) convertView.findViewById(R.id.checkinPicCorner);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The cast relies on the group passed to setGroup holding Checkin items.
		final Checkin checkin = (Checkin) getItem(position);
		User user = checkin.getUser();
		if (user != null) {
			// Any exception from the image load falls back to the blank drawable and prints the
			// trace, and the rest of the row still binds.
			try {
				mRrm.showUnRequestedImg(holder.photo, user.getPhoto(), R.drawable.blank, R.drawable.blank, null);
			} catch (Exception e) {
				holder.photo.setImageResource(R.drawable.blank);
				e.printStackTrace();
			}

		}
		// Subtraction runs before string concatenation, left to right, so on the 10th getView call
		// the key is "3". The bitmap stored under "3" is recycled and removed from the map.
		if (imageMap.get(mCount - 7 + "") != null) {
			imageMap.get(mCount - 7 + "").recycle();
			imageMap.remove(mCount - 7 + "");
		}

		if (checkin.ismayor()) {
			holder.MayorImg.setVisibility(View.VISIBLE);
			holder.MayorImg.setImageResource(R.drawable.crown_small);
		} else {
			holder.MayorImg.setVisibility(View.GONE);
		}

		// A missing user or empty name clears the text, so a recycled row does not keep an old
		// name.
		String userFullName = user != null ? user.getUserName() : null;
		holder.firstLine_User.setSingleLine(true);

		if (!TextUtils.isEmpty(userFullName)) {
			SpannableString userNameSS = new SpannableString(userFullName);
			StringUtils.develiverSpannable(userNameSS, mContext, holder.firstLine_User.getTextSize());
			holder.firstLine_User.setText(userNameSS);
		} else {
			holder.firstLine_User.setText("");
		}

		final User checkinUser = checkin.getUser();
		// The detail strip is shown for friends and for the current user and hidden for everyone
		// else.
		if ((checkinUser != null && UserUtils.isFriend(checkinUser)) || UserUtils.isSelf(checkinUser)) {
			holder.checkindetailLayout.setVisibility(View.VISIBLE);
		} else {
			holder.checkindetailLayout.setVisibility(View.GONE);
		}
		holder.firstLine_User.setClickable(true);
		// mOnCheckinClickListener is read at click time, so it must be set by then. The check-in
		// is captured on each bind, so a recycled row reports its current user.
		holder.firstLine_User.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mOnCheckinClickListener.onClickUser(checkin.getUser());
			}
		});

		if (!TextUtils.isEmpty(checkin.getShout())) {
			// The shout goes through SpanFilter.filterTopic and then filterAt, each taking the
			// previous result, and the spans are then sized to the text view's font.
			SpannableString shoutSs = SpanFilter.filterTopic(mContext, checkin.getShout(), false);
			shoutSs = SpanFilter.filterAt(mContext, shoutSs, false);

			StringUtils.develiverSpannable(shoutSs, mContext, holder.shoutTextView.getTextSize());

			holder.shoutTextView.setText(shoutSs);
			holder.shoutTextView.setVisibility(View.VISIBLE);

		} else {
			// INVISIBLE rather than GONE keeps the shout's space in the layout.
			holder.shoutTextView.setVisibility(View.INVISIBLE);
		}
		// Times come only from the cache built in setGroup. A check-in missing from it, for
		// example one after a failure partway through that loop, hides its time.
		String date = mCachedTimestamps.get(checkin.getId());
		if (date != null) {
			holder.timeTextView.setText(date);
			holder.timeTextView.setVisibility(View.VISIBLE);
		} else {
			holder.timeTextView.setVisibility(View.GONE);
		}

		// Counts are shown only when positive; zero hides both the number and its icon.
		if (checkin.getStats().getCommentcount() > 0) {
			holder.commentCount.setVisibility(View.VISIBLE);
			holder.commentsIcon.setVisibility(View.VISIBLE);
			holder.commentCount.setText(String.valueOf(checkin.getStats().getCommentcount()));
		} else {
			holder.commentCount.setVisibility(View.GONE);
			holder.commentsIcon.setVisibility(View.GONE);
		}

		if (checkin.getStats().getDiggcount() > 0) {
			holder.diggsCount.setVisibility(View.VISIBLE);
			holder.digsIcon.setVisibility(View.VISIBLE);
			holder.diggsCount.setText(String.valueOf(checkin.getStats().getDiggcount()));
		} else {
			holder.diggsCount.setVisibility(View.GONE);
			holder.digsIcon.setVisibility(View.GONE);
		}

		if (!TextUtils.isEmpty(checkin.getPicurl())) {
			holder.checkinPicCorner.setVisibility(View.VISIBLE);
		} else {
			holder.checkinPicCorner.setVisibility(View.GONE);
		}
		return convertView;
	}

	private LayoutInflater mInflater;

	private RemoteResourceManagerObserver mResourcesObserver;

	private RemoteImgManager mRrm;

	/**
	 * Bitmaps keyed by stringified counter values; getView recycles and drops the entry seven
	 * calls behind the current count.
	 */
	public HashMap<String, Bitmap> imageMap = new HashMap<String, Bitmap>();

	private Handler mHandler = new Handler();

	private Resources mResources;

	/**
	 * Check-in id mapped to its formatted age, rebuilt on every setGroup.
	 */
	private HashMap<String, String> mCachedTimestamps;

	private Context mContext;

	/**
	 * Holds a row's child views so findViewById runs only once per inflated row.
	 */
	private class ViewHolder {
		ImageView photo;

		TextView firstLine_User;

		TextView shoutTextView;

		ImageView MayorImg;

		TextView timeTextView;

		ImageView commentsIcon;

		TextView commentCount;

		ImageView digsIcon;

		TextView diggsCount;

		ImageView checkinPicCorner;

		LinearLayout checkindetailLayout;

		TextView clientTextView;
	}

	/**
	 * The cache is cleared first so ids from the old group don't linger. Any exception stops the
	 * loop and is logged, which leaves every later check-in without a cached time.
	 */
	public void setGroup(Group<Checkin> g) {
		super.setGroup(g);
		mCachedTimestamps.clear();
		try {
			for (Checkin it : g) {
				// The age is formatted with a flag telling whether the check-in's user is the
				// current user, according to the application's isMe.
				String formatted = StringFormatters.getDateAge(mResources, it.getCreated(),
						((MaopaoApplication) mContext.getApplicationContext()).isMe(it.getUser()));
				mCachedTimestamps.put(it.getId(), formatted);
			}
		} catch (Exception ex) {
			Log.e(TAG, "setGroup: " + ex.getMessage());
		}
	}

	public interface OnCheckinClickListener {
		void onClickUser(User paramUser);

		void onClickDetail(Checkin paramCheckin);
	}

	private class RemoteResourceManagerObserver implements Observer {
		public void update(Observable observable, Object data) {
			if (DEBUG) Log.d(TAG, "Fetcher got: " + data);

			// notifyDataSetChanged is posted through mHandler, so it runs on the looper of the
			// thread that constructed the adapter, whatever thread calls update.
			mHandler.post(new Runnable() {
				public void run() {
					notifyDataSetChanged();
				}
			});
		}
	}

	private OnCheckinClickListener mOnCheckinClickListener;

	public void setOnCheckinClickListener(OnCheckinClickListener paramOnCheckinClickListener) {
		this.mOnCheckinClickListener = paramOnCheckinClickListener;
	}

}
