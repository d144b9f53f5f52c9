/*
 * Ranking list adapter that shows each User's position, name, points and photo, plus a progress
 * bar scaled against the highest score. The constructor scans the list once for the largest points
 * value parsed as an integer, and getView divides each row's points by that maximum. Rows 0 to 2
 * show gold, silver and bronze medals; later rows keep the medal area's space but hide it. After
 * clear drops the context and list, getCount reports zero and getView returns null.
 */
package com.peltemex.mgt.internal.widget;

import android.content.Context;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.activity.MaopaoApplication;
import com.peltemex.mgt.internal.types.Group;
import com.peltemex.mgt.internal.types.User;
import com.peltemex.mgt.util.AsyncLoadImage;
import com.peltemex.mgt.util.RemoteResourceManager;
import com.peltemex.mgt.util.StringUtils;

import java.util.Observable;
import java.util.Observer;

public class StatListItemAdapter extends BaseAdapter {

	public static final String TAG = "StatListItemAdapter";
	private static final boolean DEBUG = false;

	RemoteResourceManager rrm;
	RemoteResourceObserve resourceObserve;
	AsyncLoadImage imgtask;

	private Context m_Ctx;
	private Group<User> m_List;
	private int m_Max;
	private Handler mHandler;

	public StatListItemAdapter(Context c, Group<User> lists,
			AsyncLoadImage imgtask) {
		m_Ctx = c;
		this.imgtask = imgtask;
		mHandler = new Handler();

		// The caller's Group is held by reference, so later changes to it, and clear below, affect
		// the same object.
		m_List = lists;
		this.rrm = ((MaopaoApplication) m_Ctx.getApplicationContext())
				.getRemoteResourceManager();

		m_Max = 0;
		// Every points string must parse as an integer or this throws NumberFormatException; an
		// empty list leaves m_Max at 0.
		for (User info : lists) {
			if (m_Max < Integer.parseInt(info.getPoints())) {
				m_Max = Integer.parseInt(info.getPoints());
			}
		}
	}

	public void removeObserver() {
	}

	@Override
	public int getCount() {
		int count = m_List != null ? m_List.size() : 0;
		Log.d(TAG, "getCount() -->>>" + count);

		return count;
	}

	@Override
	public Object getItem(int pos) {
		return m_List != null ? m_List.get(pos) : null;
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	public View getView(int pos, View v, ViewGroup parent) {
		Log.d(TAG, "getView() -->>>");
		if (m_List == null) {
			return null;
		} else {
			User info = m_List.get(pos);
			ViewHolder mHolder;
			if (null == v) {
				mHolder = new ViewHolder();
				LinearLayout layout = (LinearLayout) LayoutInflater.from(
						m_Ctx).inflate(R.layout.stat_list_item, null);
				mHolder.tvUser = (TextView) layout
						.findViewById(R.id.text_username);
				mHolder.rankingBar = (ProgressBar) layout
						.findViewById(R.id.stat_listitem_rankingbar);
				mHolder.tvPoint = (TextView) layout
						.findViewById(R.id.text_point);
				mHolder.photo = (ImageView) layout
						.findViewById(R.id.stat_photo);
				mHolder.num = (TextView) layout.findViewById(R.id.stat_list_num);
				mHolder.medal = (ImageView) layout.findViewById(R.id.medal);
				mHolder.medal_block = layout.findViewById(R.id.medal_block);
				v = layout;
				v.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) v.getTag();
			}
			// Every branch sets visibility explicitly, because a recycled row might still show a
			// medal from a top-three position.
			if (pos == 0) {
				mHolder.medal_block.setVisibility(View.VISIBLE);
				mHolder.medal.setImageResource(R.drawable.gold);
			} else if (pos == 1) {
				mHolder.medal_block.setVisibility(View.VISIBLE);
				mHolder.medal.setImageResource(R.drawable.silver);
			} else if (pos == 2) {
				mHolder.medal_block.setVisibility(View.VISIBLE);
				mHolder.medal.setImageResource(R.drawable.bronze);
			}else{
				mHolder.medal_block.setVisibility(View.INVISIBLE);
			}
			
			// The displayed rank is one-based, so position 0 shows "#1".
			mHolder.num.setText("#" + (pos + 1));
			SpannableString userSs = new SpannableString(info.getUserName());
			StringUtils.develiverSpannable(userSs, m_Ctx, mHolder.tvUser.getTextSize());

			mHolder.tvUser.setText(userSs);
			mHolder.tvPoint.setText(info.getPoints());
			int p = Integer.parseInt(info.getPoints());

			String photoUri = info.getPhoto();
			ImageView photo_imgv = mHolder.photo;
			// Reset to blank first, so a recycled row never keeps the previous user's photo when
			// this user has none.
			photo_imgv.setImageResource(R.drawable.blank);
			if (!TextUtils.isEmpty(photoUri)) {
				((MaopaoApplication) m_Ctx.getApplicationContext()).getImgMan()
						.showSoftReferenceImg(photo_imgv, photoUri,
								R.drawable.blank, R.drawable.blank);
			}

			// The bar is a percentage of the maximum, floored at 5 so low scores stay visible. For
			// example, 30 of 200 gives 15, while 4 of 200 gives 2, which is raised to 5. If every
			// score is 0, 0/0.0 is NaN, whose intValue is 0, so every bar shows 5.
			Double r = p * 1.0 / m_Max * 100;
			int i = r.intValue() < 5 ? 5 : r.intValue();
			mHolder.rankingBar.setProgress(i);
			return v;
		}
	};

	class ViewHolder {
		TextView tvUser;
		ProgressBar rankingBar;
		TextView tvPoint;
		ImageView photo;
		TextView num;
		ImageView medal;
		View medal_block;
	}

	/**
	 * Since m_List is the caller's Group, clearing it empties that Group too; afterwards the
	 * adapter reports no rows.
	 */
	public void clear() {
		m_Ctx = null;
		m_List.clear();
		m_List = null;
	}

	/**
	 * Refreshes the list on any notification from the Observable it is added to.
	 */
	class RemoteResourceObserve implements Observer {
		public void update(Observable observable, Object data) {
			notifyDataSetChanged();
		}
	}
}
