/*
 * Shows one check-in photo tile with its digg and comment counts and the author's avatar. The
 * pixel-size constructor sets mSize before initViews inflates the layout, sizes the photo as a
 * square and gives the avatar a third of that side. initData then binds a check-in and routes
 * photo taps to the listener set through setCheckinPhotoClickListener.
 */
package com.peltemex.mgt.internal.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.types.Checkin;
import com.peltemex.mgt.internal.types.Group;
import com.peltemex.mgt.internal.types.Stats;

public class VenueCheckinPhotoView extends LinearLayout {
	private static final String TAG = "VenueCheckinPhotoView";
	private static final boolean DEBUG = false;

	private int mSize;
	private LoadingImgView iv_CheckinPhoto;
	private LoadingImgView iv_UserPhoto;
	private TextView tv_DiggsCount;
	private TextView tv_CommentCount;
	private CheckinPhotoClickListener mClickListener;
	private Checkin mCheckin;

	private Group<Checkin> mGroup;

	/**
	 * mSize stays 0 on this path, so initViews gives the photo and avatar 0 by 0 layout params.
	 */
	public VenueCheckinPhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public VenueCheckinPhotoView(Context context, int pixlesize) {
		super(context);
		// mSize must be set before initViews, which derives both sizes from it; for example 150
		// gives a 150px photo and a 50px avatar.
		mSize = pixlesize;
		initViews();
	}

	private void initViews() {
		LayoutInflater li = LayoutInflater.from(getContext());
		View contentView = li.inflate(R.layout.venue_photo_checkin, this);
		iv_CheckinPhoto = (LoadingImgView) contentView.findViewById(R.id.checkinPhoto);
		iv_CheckinPhoto.setLayoutParams(new FrameLayout.LayoutParams(mSize, mSize));
		tv_DiggsCount = (TextView) contentView.findViewById(R.id.digTextView);
		tv_CommentCount = (TextView) contentView.findViewById(R.id.commentTextView);
		iv_UserPhoto = (LoadingImgView) contentView.findViewById(R.id.userPhoto);
		int iconsize = mSize / 3;
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(iconsize, iconsize);
		iv_UserPhoto.setLayoutParams(llp);
	}

	public void setCheckinPhotoClickListener(CheckinPhotoClickListener clickListener) {
		mClickListener = clickListener;
	}

	public void initData(Checkin checkin) {
		mCheckin = checkin;
		String checkinpicurl = mCheckin.getPicurl();
		// A 625x625 size tag in the URL is checked first, then 306x306, and either is swapped for
		// 150x150; a URL with neither is used unchanged. A null picture URL throws
		// NullPointerException at contains.
		if (checkinpicurl.contains("625x625")) {
			checkinpicurl = checkinpicurl.replace("625x625", "150x150");
		} else if (checkinpicurl.contains("306x306")) {
			checkinpicurl = checkinpicurl.replace("306x306", "150x150");
		}

		// Half the tile size goes to showImg, for example 75 for a 150px tile.
		int checkinpichight = mSize/ 2;
		iv_CheckinPhoto.showImg(checkinpicurl, checkinpichight, R.drawable.trends_pic_loading, R.drawable.trends_pic_loading,true);

		iv_CheckinPhoto.setClickable(true);
		iv_CheckinPhoto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// mClickListener is read at tap time, so it must be set before the photo is
				// tapped.
				mClickListener.OnPhotoClickListener(mCheckin);
			}
		});

		Stats stat = mCheckin.getStats();
		// Without stats the counters keep whatever text they had before.
		if (stat != null) {
			tv_DiggsCount.setText(String.valueOf(stat.getDiggcount()));
			tv_CommentCount.setText(String.valueOf(stat.getCommentcount()));
		}

		iv_UserPhoto.showImg(mCheckin.getUser().getPhoto(), 0, R.drawable.blank, R.drawable.blank, true);
	}

	public interface CheckinPhotoClickListener {
		void OnPhotoClickListener(Checkin checkin);
	}
}
