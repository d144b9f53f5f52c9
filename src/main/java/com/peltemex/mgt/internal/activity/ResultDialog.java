/*
 * Shows the outcome of a check-in in a dialog built from a CheckinResult. With no result, a fixed
 * success message appears and the score, badge, special and mayor sections are all hidden. With a
 * result, the message gets spans and each section is filled or hidden by its data: score rows plus
 * a total, badge icons loaded through the image manager, tappable specials that open their venue,
 * and a new-mayor notice.
 */
package com.peltemex.mgt.internal.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.types.Badge;
import com.peltemex.mgt.internal.types.CheckinResult;
import com.peltemex.mgt.internal.types.Group;
import com.peltemex.mgt.internal.types.Mayor;
import com.peltemex.mgt.internal.types.Score;
import com.peltemex.mgt.internal.types.Special;
import com.peltemex.mgt.internal.types.User;
import com.peltemex.mgt.internal.types.Venue;
import com.peltemex.mgt.util.StringUtils;

public class ResultDialog extends Dialog {

	private Context context;
	private CheckinResult result;
	private MaopaoApplication app;

	/**
	 * The context must be an Activity, because it is cast to reach the application; any other
	 * context throws ClassCastException.
	 */
	public ResultDialog(Context context, CheckinResult result) {
		super(context);
		this.context = context;
		this.result = result;
		app = (MaopaoApplication) ((Activity) context).getApplication();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before super.onCreate and setContentView for the title to be removed.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.result_dialog);

		Button closeBtn = (Button) findViewById(R.id.closeBtn);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		TextView messageTv = (TextView) findViewById(R.id.messageTv);

		LinearLayout scoreLine = (LinearLayout) findViewById(R.id.scoreLine);
		LinearLayout badgeLine = (LinearLayout) findViewById(R.id.badgeLine);
		LinearLayout specialLine = (LinearLayout) findViewById(R.id.specialLine);
		LinearLayout mayorLine = (LinearLayout) findViewById(R.id.mayorLine);

		if (result == null) {
			messageTv.setText("冒泡成功！");
			scoreLine.setVisibility(View.GONE);
			badgeLine.setVisibility(View.GONE);
			specialLine.setVisibility(View.GONE);
			mayorLine.setVisibility(View.GONE);
		} else {

			// Appending an empty string means a String is always passed; a null message shows up
			// as the text null.
			SpannableString ss = new SpannableString(result.getMessage() + "");
			StringUtils.develiverSpannable(ss, context, messageTv.getTextSize());
			messageTv.setText(ss);

			Group<Score> scores = result.getScoring();
			if (scores != null && scores.size() > 0) {
				// Points come as strings and are parsed one by one. An unparseable value leaves
				// its row at 0 and out of the total, but the row still shows the raw text. For
				// example, "5", "-2" and "x" give a total of 3, with rows "+5", a red "-2" and
				// "+x".
				int totoalScore = 0;
				for (int i = 0; i < scores.size(); i++) {
					int georeInteger = 0;
					try {
						georeInteger = Integer
								.parseInt(scores.get(i).getPoints());
						totoalScore += georeInteger;
					} catch (Exception e) {
					}
					View item = LayoutInflater.from(context).inflate(
							R.layout.result_score_item, null);
					scoreLine.addView(item);
					TextView scoreTva = (TextView) item
							.findViewById(R.id.scoreTva);
					scoreTva.setText(scores.get(i).getMessage());
					TextView scoreTvb = (TextView) item
							.findViewById(R.id.scoreTvb);
					// Negative scores get red text and a red badge with their own minus sign;
					// every other value is prefixed with "+".
					if (georeInteger < 0) {
						scoreTva.setTextColor(Color.RED);
						scoreTvb.setTextColor(Color.WHITE);
						scoreTvb.setBackgroundResource(R.drawable.round_red_bg);
						scoreTvb.setText(scores.get(i).getPoints());
					} else {
						scoreTvb.setText("+" + scores.get(i).getPoints());
					}
					LinearLayout.LayoutParams layParam = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					layParam.setMargins(0, 2, 0, 0);
					item.setLayoutParams(layParam);
					// Only the last row gets the rounded bottom background, which closes the list
					// visually.
					if (i == scores.size() - 1) {
						item.setBackgroundResource(R.drawable.bottom_round_white_bg);
					}
				}
				TextView totalScoreTv = (TextView) findViewById(R.id.scoreTvb);
				// A plus sign is added only for a positive total; zero shows as "0" and a negative
				// total keeps its own minus sign.
				if (totoalScore > 0) {
					totalScoreTv.setText("+" + totoalScore);
				} else {
					totalScoreTv.setText(totoalScore + "");
				}
			} else {
				scoreLine.setVisibility(View.GONE);
			}

			Group<Badge> badges = result.getBadges();
			if (badges != null && badges.size() > 0) {
				LinearLayout badgeContainer = (LinearLayout) findViewById(R.id.badgeContainer);
				// Each badge is inflated with 10 px padding, and its icon is loaded by the image
				// manager with default_on as the fallback.
				for (int i = 0; i < badges.size(); i++) {
					View item = LayoutInflater.from(context).inflate(
							R.layout.result_badge_item, null);
					item.setPadding(10, 10, 10, 10);
					ImageView badgeIv = (ImageView) item
							.findViewById(R.id.badgeIv);
					app.getImgMan()
							.showUnRequestedImg(badgeIv,
									badges.get(i).getIcon(),
									R.drawable.default_on,
									R.drawable.default_on, null);
					TextView badgeTv = (TextView) item
							.findViewById(R.id.badgeTv);
					badgeTv.setText(badges.get(i).getName());
					badgeContainer.addView(item);
				}
			} else {
				badgeLine.setVisibility(View.GONE);
			}

			Group<Special> specials = result.getSpecials();
			// Each special becomes a text row. Tapping it opens VenueActivity with the special's
			// venue as a partial-venue extra, and a special without a venue does nothing when
			// tapped.
			if (specials != null && specials.size() > 0) {
				for (int i = 0; i < specials.size(); i++) {
					final Special special = specials.get(i);
					final TextView item = new TextView(context);
					item.setText(special.getMessage());
					item.setTextColor(0xff333333);
					item.setBackgroundResource(R.drawable.lv_bg);
					specialLine.addView(item, LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					item.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Venue v1 = special.getVenue();
							if (v1 != null) {
								Intent intent = new Intent(getContext(),
										VenueActivity.class);
								intent.setAction(Intent.ACTION_VIEW);
								intent.putExtra(
										"com.peltemex.mgt.internal.VenueActivity.INTENT_EXTRA_VENUE_PARTIAL",
										v1);
								getContext().startActivity(intent);
							}
						}
					});
				}
			} else {
				specialLine.setVisibility(View.GONE);
			}

			Mayor mayor = result.getMayor();
			// Shown only when the mayor type is exactly "new". Any gender other than "male" gets
			// the girl placeholder, and with no user the photo is hidden.
			if (mayor != null && "new".equals(mayor.getType())) {
				ImageView photoIv = (ImageView) findViewById(R.id.mayorPhotoIv);
				User u = mayor.getUser();
				if (u != null) {
					int defaultDrawable;
					if ("male".equals(u.getGender())) {
						defaultDrawable = R.drawable.blank_boy;
					} else {
						defaultDrawable = R.drawable.blank_girl;
					}
					app.getImgMan().showUnRequestedImg(photoIv, u.getPhoto(),
							defaultDrawable, defaultDrawable, null);
				} else {
					photoIv.setVisibility(View.GONE);
				}
				TextView tv = (TextView) findViewById(R.id.mayorTv);
				SpannableString ss1 = new SpannableString(mayor.getMessage()
						+ "");
				StringUtils.develiverSpannable(ss1, context, tv.getTextSize());
				tv.setText(ss1);
			} else {
				mayorLine.setVisibility(View.GONE);
			}
		}
	}
}
