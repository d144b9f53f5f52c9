/*
 * Binds a list of User rows for a nearby-people list, each showing a photo, a styled name, an
 * optional match text and one button whose look and click action depend on the friend state read
 * through UserUtils. getView recycles rows through a ViewHolder kept in the view tag, and writes
 * the row position into the tags of the clickable area and of the button. Three shared click
 * listeners read that tag back, look up the User with getItem and forward it, with the position
 * plus one as a string, to the ButtonRowClickHandler given to the constructor.
 */
package com.peltemex.mgt.internal.widget;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.types.Group;
import com.peltemex.mgt.internal.types.User;
import com.peltemex.mgt.util.RemoteImgManager;
import com.peltemex.mgt.util.StringUtils;
import com.peltemex.mgt.util.UserUtils;

public class NearbyStrangersListAdapter extends BaseGroupAdapter<User>
        implements ObservableAdapter {
    /**
     * Required by ObservableAdapter and left empty here.
     */
    public void removeObserver() {
    }

    private static final String TAG = "NearbyStrangersListAdapter";
    private static final boolean DEBUG = false;

    private LayoutInflater mInflater;
    private int mLayoutToInflate;
    /**
     * Used when styling the user name in getView; only the three-argument constructor sets it.
     */
    Context context;
    /**
     * Loads remote photos into the row images; only the three-argument constructor sets it.
     */
    private RemoteImgManager mRrm;

    /**
     * Main constructor: wires the image loader, the fixed nearby_strangers_list_item layout and
     * the handler that receives row clicks.
     */
    public NearbyStrangersListAdapter(Context context,
                                      ButtonRowClickHandler clickListener,
                                      RemoteImgManager rrm) {

        super(context);
        this.context = context;
        mRrm = rrm;
        mInflater = LayoutInflater.from(context);
        mLayoutToInflate = R.layout.nearby_strangers_list_item;
        mClickListener = clickListener;
    }

    /**
     * Custom adapters should define this function to accommodate whatever
     * data structures they may need to satisfy the interface.
     * <p/>
     * We use layoutResource -- a resource ID
     *
     * @param layoutResource Resource ID for an XML layout resource to load
     */

    public NearbyStrangersListAdapter(Context context, int layoutResource) {
        super(context);
        mInflater = LayoutInflater.from(context);
        mLayoutToInflate = layoutResource;
    }

    /**
     * Takes effect only for rows inflated afterwards, because recycled rows keep the layout they
     * were built with.
     */
    public void setLayoutResource(int layoutResource) {
        mLayoutToInflate = layoutResource;
    }

    /**
     * Populate new items in the list.
     */
    public View getView(int position, View convertView, ViewGroup parent) {

        View view;
        NearbyStrangersListAdapter.ViewHolder holder;

        // A new row is inflated only when there is no view to recycle, and its looked-up children
        // are cached in a ViewHolder so later binds skip findViewById.
        if (convertView == null) {
            view = mInflater.inflate(mLayoutToInflate, null);

            holder = new NearbyStrangersListAdapter.ViewHolder();

            holder.clickable = (LinearLayout) view.findViewById(
                    R.id.nearbyStrangersListItemClickableArea);
            holder.photo = (ImageView) view.findViewById(
                    R.id.nearbyStrangersListItemPhoto);
            holder.name = (TextView) view.findViewById(
                    R.id.nearbyStrangersListItemName);
            holder.add = (Button) view.findViewById(
                    R.id.nearbyStrangersListItemAddButton);
            holder.matchby = (TextView) view.findViewById(
                    R.id.nearbyStrangersListItem_matchby);

            view.setTag(holder);


            // The info listener is attached once per inflated row because it reads the position
            // from the tag at click time instead of capturing it.
            holder.clickable.setOnClickListener(mOnClickListenerInfo);

        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();

        }

        User user = (User) getItem(position);

        String photouri = user.getPhoto();
        // A missing photo URI, or any exception while starting the remote load, leaves the blank
        // drawable in place.
        try {
            if (!TextUtils.isEmpty(photouri)) {
                mRrm.showUnRequestedImg(holder.photo, user.getPhoto(),
                        R.drawable.blank,
                        R.drawable.blank, null);
            } else {
                holder.photo.setImageResource(R.drawable.blank);
            }
        } catch (Exception ex) {
            holder.photo.setImageResource(R.drawable.blank);
        }

        // Resets the button to the add look and add listener before the branches run, since a
        // recycled row may still carry the decision listener or another background from its
        // previous user.
        holder.add.setBackgroundResource(R.drawable.jiaweihaoyou);
        holder.add.setOnClickListener(mOnClickListenerAdd);
        // Friend state selects one of five looks, checked in this order: friends get a disabled
        // yishihaoyou button, the user themself gets no button, a request pending on them shows a
        // disabled dengdaiqueren button, no relation shows an enabled add button, and a request
        // pending on you shows a labelled confirm button.
        if (UserUtils.isFriend(user)) {
            holder.add.setVisibility(View.VISIBLE);
            holder.add.setEnabled(false);
            holder.add.setText("");
            holder.add.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            holder.add.setBackgroundResource(R.drawable.yishihaoyou);
        } else {
            if (UserUtils.isSelf(user)) {
                {
                    holder.add.setVisibility(View.GONE);
                }
            } else {
                if (UserUtils.isFriendStatusPendingThem(user)) {
                    holder.add.setVisibility(View.VISIBLE);
                    holder.add.setText("");
                    holder.add.setEnabled(false);
                    holder.add.setBackgroundResource(R.drawable.dengdaiqueren);
                    holder.add.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

                } else if (UserUtils.isFriendStatusNode_Absent(user)) {
                    holder.add.setVisibility(View.VISIBLE);
                    holder.add.setText("");
                    holder.add.setEnabled(true);
                    holder.add.setBackgroundResource(R.drawable.jiaweihaoyou);
                    holder.add.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    holder.add.setOnClickListener(mOnClickListenerAdd);

                } else if (UserUtils.isFriendStatusPendingYou(user)) {
                    holder.add.setVisibility(View.VISIBLE);
                    holder.add.setEnabled(true);
                    holder.add.setText(
                            "处理请求");
                    holder.add.setBackgroundResource(R.drawable.confirm_friend_button);
                    holder.add.setCompoundDrawablesWithIntrinsicBounds(R.drawable.confirm_friend, 0, 0, 0);
                    // Only this branch swaps in the decision listener, so a click here calls
                    // onBtnClickDecision instead of onBtnClickAdd.
                    holder.add.setOnClickListener(mOnClickListenerDecision);
                }
            }
        }
        // Position tags let the shared listeners find this row's User; for example, row 0 is
        // tagged 0 and reported to the handler with the id string "1".
        holder.clickable.setTag(new Integer(position));
        SpannableString userSs = new SpannableString(user.getUserName());
        StringUtils.develiverSpannable(userSs, context, holder.name.getTextSize());
        holder.name.setText(userSs);
        holder.add.setTag(new Integer(position));

        // The match text is hidden both when it is empty and when it is the literal string "null",
        // so a missing value never appears as text.
        if (TextUtils.isEmpty(user.getMatchby()) || "null"
                .equals(user.getMatchby())) {
            holder.matchby.setVisibility(View.GONE);
        } else {
            holder.matchby.setVisibility(View.VISIBLE);
            holder.matchby.setText(user.getMatchby());
        }

        return view;
    }

    /**
     * Caches a row's child views and is stored as the row view's tag.
     */
    static class ViewHolder {
        ImageView photo;
        TextView name;
        TextView matchby;
        Button add;
        LinearLayout clickable;
    }

    /**
     * Stays null when the layout-only constructor is used, and in that case clicks reach no
     * handler.
     */
    private ButtonRowClickHandler mClickListener;

    /**
     * Each callback receives the row's User and the one-based row position as a string.
     */
    public static interface ButtonRowClickHandler {
        public void onInfoAreaClick(User u, String friendid);

        public void onBtnClickAdd(User u, String friendid);

        public void onBtnClickDecision(User u, String friendid);
    }

    /**
     * Removes the User from the backing group, then invalidates the data set so the list redraws
     * from scratch.
     */
    public void removeItem(int position) throws IndexOutOfBoundsException {
        group.remove(position);
        notifyDataSetInvalidated();
    }

    private View.OnClickListener mOnClickListenerDecision = new View.OnClickListener() {
        public void onClick(View v) {
            if (mClickListener != null) {
                Integer position = (Integer) v.getTag();
                mClickListener.onBtnClickDecision((User) getItem(position),
                        String.valueOf(position + 1));
            }
        }
    };

    private View.OnClickListener mOnClickListenerAdd = new View.OnClickListener() {
        public void onClick(View v) {
            Log.e(TAG, "click addfriend");
            // This listener reads the tag before the null check; with no handler, a click is only
            // logged.
            Integer position = (Integer) v.getTag();

            if (mClickListener != null) {
                mClickListener.onBtnClickAdd((User) getItem(position), String.valueOf(position + 1));
            }
        }
    };

    private View.OnClickListener mOnClickListenerInfo = new View.OnClickListener() {
        public void onClick(View v) {
            if (mClickListener != null) {
                Integer tag = (Integer) v.getTag();

                mClickListener.onInfoAreaClick((User) getItem(tag), String.valueOf(tag + 1));
            }
        }
    };

    public void setGroup(Group<User> g) {
        super.setGroup(g);
    }

}
