/*
 * Binds each Tip from the inherited item list into a row inflated from the layout passed in. A
 * ViewHolder stored as the row's tag caches the four child views, so a recycled row skips
 * findViewById. The author photo is handed to RemoteImgManager with a blank placeholder. The name
 * and tip text are wrapped in a SpannableString and passed through StringUtils.develiverSpannable
 * at the target view's text size before being set.
 */
package com.peltemex.mgt.internal.widget;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.types.Tip;
import com.peltemex.mgt.internal.types.User;
import com.peltemex.mgt.util.RemoteImgManager;
import com.peltemex.mgt.util.StringUtils;

/**
 * Tip rows: the author's photo and name, the tip's text and its venue.
 */
public class TipsListAdapter extends BaseGroupAdapter<Tip> {

	private LayoutInflater mInflater;
	private int mLayoutToInflate;
	private RemoteImgManager mRrm;
	private Context mContext;

	/**
	 * The layout must hold the ids looked up in getView (tip_list_item does).
	 */
	public TipsListAdapter(Context context, RemoteImgManager rrm, int layoutResource) {
		super(context);
		mInflater = LayoutInflater.from(context);
		mLayoutToInflate = layoutResource;
		mRrm = rrm;
		mContext = context;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// The row is inflated without a parent. The tag set below is what the else branch
			// reads back when the list passes in a convertView.
			convertView = mInflater.inflate(mLayoutToInflate, null);
			holder = new ViewHolder();
			holder.photo = (ImageView) convertView.findViewById(R.id.tipListItemPhoto);
			holder.user = (TextView) convertView.findViewById(R.id.tipListItemUser);
			holder.text = (TextView) convertView.findViewById(R.id.tipListItemText);
			holder.venue = (TextView) convertView.findViewById(R.id.tipListItemVenue);
			convertView.setTag(holder);
		} else {
			// Any convertView is taken to be a row built by this adapter, carrying a ViewHolder
			// tag.
			holder = (ViewHolder) convertView.getTag();
		}

		Tip tip = (Tip) getItem(position);

		// The user may be null. The photo and name branches both test for it and fall back to a
		// blank placeholder or empty text.
		User user = tip.getUser();
		// On any failure the placeholder is set, so a recycled row does not keep another photo.
		try {
			if (user != null && !TextUtils.isEmpty(user.getPhoto())) {
				mRrm.showUnRequestedImg(holder.photo, user.getPhoto(), R.drawable.blank, R.drawable.blank, null);
			} else {
				holder.photo.setImageResource(R.drawable.blank);
			}
		} catch (Exception e) {
			holder.photo.setImageResource(R.drawable.blank);
		}

		if (user != null && !TextUtils.isEmpty(user.getUserName())) {
			SpannableString userSs = new SpannableString(user.getUserName());
			StringUtils.develiverSpannable(userSs, mContext, holder.user.getTextSize());
			holder.user.setText(userSs);
		} else {
			// Empty text is set rather than skipped, so a recycled row does not keep the previous
			// tip's name.
			holder.user.setText("");
		}

		if (!TextUtils.isEmpty(tip.getText())) {
			SpannableString textSs = new SpannableString(tip.getText());
			StringUtils.develiverSpannable(textSs, mContext, holder.text.getTextSize());
			holder.text.setText(textSs);
		} else {
			// The same applies to the tip text: a recycled row must not show the last tip's words.
			holder.text.setText("");
		}

		if (tip.getVenue() != null) {
			// VISIBLE is restored each time, because a recycled row may have had its venue set to
			// GONE.
			holder.venue.setVisibility(View.VISIBLE);
			holder.venue.setText(tip.getVenue().getName());
		} else {
			// GONE removes the venue line from the layout entirely, instead of leaving an empty
			// gap.
			holder.venue.setVisibility(View.GONE);
		}
		return convertView;
	}

	private class ViewHolder {
		ImageView photo;
		TextView user;
		TextView text;
		TextView venue;
	}
}
