/*
 * Binds each Venue from the inherited item list into a row inflated from venue_list_item. A
 * ViewHolder tag caches the icon, name, address and distance views for recycled rows. The category
 * icon is loaded through RemoteImgManager with category_none as the placeholder. The address line
 * comes from StringFormatters.getVenueLocationFull.
 */
package com.peltemex.mgt.internal.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.types.Venue;
import com.peltemex.mgt.util.RemoteImgManager;
import com.peltemex.mgt.util.StringFormatters;

/**
 * Venue search rows: category icon, name, address line and distance.
 */
public class VenueListAdapter extends BaseGroupAdapter<Venue> {

	private LayoutInflater mInflater;
	private RemoteImgManager mRrm;

	public VenueListAdapter(Context context, RemoteImgManager rrm) {
		super(context);
		mInflater = LayoutInflater.from(context);
		mRrm = rrm;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// The layout is fixed here and must contain the four ids looked up below.
			convertView = mInflater.inflate(R.layout.venue_list_item, null);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.venueListItemIcon);
			holder.name = (TextView) convertView.findViewById(R.id.venueListItemName);
			holder.address = (TextView) convertView.findViewById(R.id.venueListItemAddress);
			holder.distance = (TextView) convertView.findViewById(R.id.venueListItemDistance);
			convertView.setTag(holder);
		} else {
			// A convertView is expected to carry the ViewHolder set when it was first inflated.
			holder = (ViewHolder) convertView.getTag();
		}

		Venue venue = (Venue) getItem(position);

		// On any failure the placeholder is set, so a recycled row does not keep another icon.
		try {
			// A missing category or an empty icon URL gets the placeholder directly, without a
			// request.
			if (venue.getCategory() != null && !TextUtils.isEmpty(venue.getCategory().getIconUrl())) {
				mRrm.showUnRequestedImg(holder.icon, venue.getCategory().getIconUrl(),
						R.drawable.category_none, R.drawable.category_none, null);
			} else {
				holder.icon.setImageResource(R.drawable.category_none);
			}
		} catch (Exception e) {
			holder.icon.setImageResource(R.drawable.category_none);
		}

		holder.name.setText(venue.getName());
		// Address text is set on every bind, so a recycled row is overwritten, never left stale.
		holder.address.setText(StringFormatters.getVenueLocationFull(venue));

		// The server's distance text carries its unit ("120m"); a venue without one hides the field.
		if (!TextUtils.isEmpty(venue.getDistance())) {
			// VISIBLE is restored each time, because a recycled row may have had its distance
			// hidden.
			holder.distance.setVisibility(View.VISIBLE);
			holder.distance.setText(venue.getDistance());
		} else {
			holder.distance.setVisibility(View.GONE);
		}
		return convertView;
	}

	private class ViewHolder {
		ImageView icon;
		TextView name;
		TextView address;
		TextView distance;
	}
}
