/*
 * Shows users with pending requests and routes each row's two buttons back to the caller. getView
 * binds the photo, name and request text from the User at that position, and stores the position
 * in each button's tag. The two shared click listeners read that tag, fetch the User through
 * getItem and pass it to the ButtonRowClickHandler given at construction.
 */
package com.peltemex.mgt.internal.widget;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.activity.MaopaoApplication;
import com.peltemex.mgt.internal.types.User;
import com.peltemex.mgt.util.StringUtils;

/**
 * Pending friend requests: photo, name, the request's text, and two buttons, btn1 to accept and
 * btn2 to decline. The buttons report the row's user to the ButtonRowClickHandler.
 */
public class FriendActionableListAdapter extends BaseGroupAdapter<User> implements ObservableAdapter {

	private LayoutInflater mInflater;
	private Context mContext;
	/**
	 * Receives every button click of every row; it is held for the adapter's lifetime.
	 */
	private ButtonRowClickHandler mClickListener;

	public FriendActionableListAdapter(Context context, ButtonRowClickHandler buttonRowClickHandler) {
		super(context);
		mInflater = LayoutInflater.from(context);
		mContext = context;
		mClickListener = buttonRowClickHandler;
	}

	/**
	 * The tag holds the row position, set again on every bind.
	 */
	private View.OnClickListener mOnClickListenerBtn1 = new View.OnClickListener() {
		public void onClick(View v) {
			Integer position = (Integer) v.getTag();
			// The user is looked up from the current group when the click happens, not captured
			// when the row was bound.
			mClickListener.onBtnClickBtn1((User) getItem(position));
		}
	};

	/**
	 * Same path as the btn1 listener, but it reports to onBtnClickBtn2.
	 */
	private View.OnClickListener mOnClickListenerBtn2 = new View.OnClickListener() {
		public void onClick(View v) {
			Integer position = (Integer) v.getTag();
			mClickListener.onBtnClickBtn2((User) getItem(position));
		}
	};

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// The listeners are attached only when a row is first inflated. Recycled rows keep them,
		// and only their position tags change.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.friend_actionable_list_item, null);
			holder = new ViewHolder();
			holder.photo = (ImageView) convertView.findViewById(R.id.friendActionableListItemPhoto);
			holder.name = (TextView) convertView.findViewById(R.id.friendActionableListItemName);
			holder.text = (TextView) convertView.findViewById(R.id.friendActionableListItemText);
			holder.btn1 = (Button) convertView.findViewById(R.id.friendActionableListItemBtn1);
			holder.btn2 = (Button) convertView.findViewById(R.id.friendActionableListItemBtn2);
			holder.btn1.setOnClickListener(mOnClickListenerBtn1);
			holder.btn2.setOnClickListener(mOnClickListenerBtn2);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		User user = (User) getItem(position);

		// Any gender other than exactly "male", including null, gets the girl placeholder. The
		// placeholder is used both when there is no photo and as the failure image handed to the
		// image manager.
		int failedImg;
		if ("male".equals(user.getGender())) {
			failedImg = R.drawable.blank_boy;
		} else {
			failedImg = R.drawable.blank_girl;
		}
		// With no photo the placeholder is set directly, so a recycled row never keeps the previous
		// user's picture.
		if (!TextUtils.isEmpty(user.getPhoto())) {
			((MaopaoApplication) mContext.getApplicationContext()).getImgMan().showUnRequestedImg(holder.photo,
					user.getPhoto(), -1, failedImg, null);
		} else {
			holder.photo.setImageResource(failedImg);
		}

		// The name goes through StringUtils.develiverSpannable at the view's own text size. An
		// empty name clears the text, so a recycled row keeps nothing from its previous user.
		if (!TextUtils.isEmpty(user.getUserName())) {
			SpannableString nameSs = new SpannableString(user.getUserName());
			StringUtils.develiverSpannable(nameSs, mContext, holder.name.getTextSize());
			holder.name.setText(nameSs);
		} else {
			holder.name.setText("");
		}

		// A missing request text hides the view instead of leaving it blank, and the view is made
		// visible again when a recycled row gets one.
		if (!TextUtils.isEmpty(user.getValidateText())) {
			holder.text.setVisibility(View.VISIBLE);
			holder.text.setText(user.getValidateText());
		} else {
			holder.text.setVisibility(View.GONE);
		}

		// Both tags are reset on every bind because rows are recycled. A stale tag would report
		// the user at the row's earlier position.
		holder.btn1.setTag(new Integer(position));
		holder.btn2.setTag(new Integer(position));
		return convertView;
	}

	/**
	 * Holds the row's child views in the row's tag, so findViewById runs only when a row is first
	 * inflated.
	 */
	static class ViewHolder {
		ImageView photo;
		TextView name;
		TextView text;
		Button btn1;
		Button btn2;
	}

	/**
	 * Called from the two button listeners with the User that getItem returns for the tagged
	 * position.
	 */
	public interface ButtonRowClickHandler {
		public void onBtnClickBtn1(User user);
		public void onBtnClickBtn2(User user);
	}
}
