/*
 * Binds a list of User entries to rows of the recommendfriend_activity layout, showing a photo, a
 * name, an action button whose image and handler depend on friend status, and a match or
 * validation text line. Each row's position is stored as an Integer tag on its clickable area and
 * its button. The three shared click listeners read that tag, look the User up again with getItem,
 * and pass it (plus a one-based position string) to the ButtonRowClickHandler given at
 * construction. An optional FriendsSectionIndexer set through setIndexer decides which rows show a
 * section header.
 */
package com.peltemex.mgt.internal.widget;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.activity.MaopaoApplication;
import com.peltemex.mgt.internal.types.Group;
import com.peltemex.mgt.internal.types.User;
import com.peltemex.mgt.util.FocusChangedUtils;
import com.peltemex.mgt.util.RemoteResourceManager;
import com.peltemex.mgt.util.StringUtils;
import com.peltemex.mgt.util.UserUtils;

public class RecommandListAdapter extends BaseGroupAdapter<User> {
    private static final String TAG = "RecommandListAdapter";
   
    /**
     * Layout resource inflated for each new row, fixed in the constructor to the
     * recommendfriend_activity layout.
     */
    private int mLayoutToInflate;
    private LayoutInflater mInflater;

    private FriendsSectionIndexer mIndexer;
    private ButtonRowClickHandler mClickListener;
    private Context context;
    
    
    public RecommandListAdapter(Context context,
            ButtonRowClickHandler buttonRowClickHandler,
            GroupButtonListener gbListener, RemoteResourceManager rrm) {
        super(context);
        
        this.context = context;
        mInflater = LayoutInflater.from(context);
        mLayoutToInflate = R.layout.recommendfriend_activity;
        mClickListener = buttonRowClickHandler;
        this.gbListener = gbListener;
    }

    /**
     * Reads the row position from the button's tag, which getView refreshes on every bind, and
     * reports it one-based, so adapter row 0 is sent as "1".
     */
    private View.OnClickListener mOnClickListenerAdd = new View.OnClickListener() {
        public void onClick(View v) {
            Log.e(TAG, "click addfriend");
            Integer position = (Integer) v.getTag();
            mClickListener.onBtnClickAdd((User) getItem(position),String.valueOf(position + 1));
        }
    };
    /**
     * Attached only to rows whose status is pending on this user's side, so the owner can accept
     * or decline; no position is passed here.
     */
    private View.OnClickListener mOnClickListenerDecision = new View.OnClickListener() {
        public void onClick(View v) {
            Integer position = (Integer) v.getTag();
            mClickListener.onBtnClickDecision((User) getItem(position));
        }
    };
    
    /**
     * Does nothing when no handler was supplied; otherwise passes the tapped row's User and its
     * one-based position string.
     */
    private View.OnClickListener mOnClickListenerInfo = new View.OnClickListener() {
        public void onClick(View v) {
            if (mClickListener != null) {
                Integer position = (Integer) v.getTag();
                mClickListener.onInfoAreaClick((User) getItem(position),String.valueOf(position + 1));
            }
        }
    };
    
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated and its child views are cached in a ViewHolder stored as the row's
        // tag, so recycled rows skip findViewById. The info listener is attached only once because
        // it reads the position from the tag at click time.
        if (convertView == null) {
            convertView = mInflater.inflate(mLayoutToInflate, null);

            holder = new ViewHolder();
            holder.clickable = (LinearLayout) convertView.findViewById(R.id.addFriendListItemClickableArea);
            holder.photo = (ImageView) convertView.findViewById(R.id.addFriendListItemPhoto);
            holder.name = (TextView) convertView.findViewById(R.id.addFriendListItemName);
            holder.add = (ImageButton) convertView.findViewById(R.id.addFriendListItemAddButton);
            holder.matchby = (TextView) convertView.findViewById(R.id.addFriendListItem_matchby);
            holder.clickable.setOnClickListener(mOnClickListenerInfo);
            holder.sectionHeaderText = (TextView) convertView.findViewById(R.id.sectionHeaderText);
            holder.sectionView = convertView.findViewById(R.id.sectionHeader);
            FocusChangedUtils.setViewFocusChanged(holder.add);
            convertView.setTag(holder);
        } else {
            holder = (RecommandListAdapter.ViewHolder) convertView.getTag();
            // A recycled row may previously have been a section start, so its header is hidden
            // first; the indexer check below turns it back on only where a section begins.
            holder.sectionView.setVisibility(View.GONE);
        }

        // The header is shown only when an indexer is set and it returns a non-null section string
        // for this position.
        if (mIndexer != null) {
            if (mIndexer.getSectionString(position) != null) {
                holder.sectionView.setVisibility(View.VISIBLE);
                holder.sectionHeaderText.setText(mIndexer.getSectionString(position));
            }
        }

        User user = (User) getItem(position);
        
        // The fallback image is picked by gender: only the exact string "male" gives blank_boy,
        // and any other value, including null, gives blank_girl.
        int failedImg;
        if("male".equals(user.getGender())) {
        	failedImg = R.drawable.blank_boy;
        } else {
        	failedImg = R.drawable.blank_girl;
        }
        // With a photo, the application's image manager loads it and uses the gender fallback on
        // failure; without one, the fallback is shown directly.
        if(user.getPhoto() != null){
        	   ((MaopaoApplication)context.getApplicationContext()).getImgMan().showUnRequestedImg(holder.photo, user.getPhoto(),  -1, failedImg, null);
        }else{
        	holder.photo.setImageResource(failedImg);
        }
        
        // The first matching status wins, so the order of these checks matters. Only the enabled
        // branches attach a click listener: absent or not_friend adds a friend, and pending-you
        // opens a decision. The disabled branches (already friends, pending them, have_send) keep
        // the button from firing any listener left over from a recycled row.
        if (UserUtils.isFriend(user)) {
            holder.add.setEnabled(false);
            holder.add.setImageDrawable(context.getResources().getDrawable(R.drawable.yishihaoyou));
            
        } else if (UserUtils.isFriendStatusPendingThem(user)) {
            holder.add.setEnabled(false);
            holder.add.setImageDrawable(context.getResources().getDrawable(R.drawable.dengdaiqueren));
        } else if (UserUtils.isFriendStatusNode_Absent(user)) {
            holder.add.setEnabled(true);
            holder.add.setImageDrawable(context.getResources().getDrawable(R.drawable.jiaweihaoyou));
            holder.add.setOnClickListener(mOnClickListenerAdd);
        } else if (UserUtils.isFriendStatusPendingYou(user)) {
            holder.add.setEnabled(true);
            holder.add.setImageDrawable(context.getResources().getDrawable(R.drawable.dengdaiqueren));
            holder.add.setOnClickListener(mOnClickListenerDecision);
        } else if ("not_friend".equals(user.getFriendstatus())) {
            holder.add.setEnabled(true);
            holder.add.setImageDrawable(context.getResources().getDrawable(R.drawable.jiaweihaoyou));
            holder.add.setOnClickListener(mOnClickListenerAdd);
        } else if ("have_send".equals(user.getFriendstatus())) {
            holder.add.setEnabled(false);
            holder.add.setImageDrawable(context.getResources().getDrawable(R.drawable.dengdaiqueren));
        }
        
        // Both tags are reset on every bind; otherwise a recycled view would carry an older row's
        // position to the click listeners.
        holder.clickable.setTag(new Integer(position));
        // The name is wrapped in a SpannableString and processed by
        // StringUtils.develiverSpannable, using the name view's text size, before display.
        SpannableString userSs = new SpannableString(user.getUserName());
        StringUtils.develiverSpannable(userSs, context, holder.name.getTextSize());
        holder.name.setText(userSs);
        holder.add.setTag(new Integer(position));
        // For not_friend and have_send the line shows the validation text. Otherwise it shows the
        // match-by text, and is hidden when that text is empty, null, or the literal string
        // "null".
        if("not_friend".equals(user.getFriendstatus()) || "have_send".equals(user.getFriendstatus())) {
        	holder.matchby.setVisibility(View.VISIBLE);
        	holder.matchby.setText(user.getValidateText());
        } else {
        	if(TextUtils.isEmpty(user.getMatchby()) || "null".equals(user.getMatchby())) {
        		holder.matchby.setVisibility(View.GONE);
        	} else {
        		holder.matchby.setVisibility(View.VISIBLE);
        		   holder.matchby.setText(user.getMatchby());
        	}
        }
        return convertView;
    }

    /**
     * Child views of one row, cached as the row's tag so that rebinding avoids repeated lookups.
     */
    static class ViewHolder {
        LinearLayout clickable;
        ImageView photo;
        TextView name;
        ImageButton add;
        TextView matchby;
        TextView sectionHeaderText;
        View sectionView;
    }

    /**
     * Implemented by the owner to receive row taps; the position arguments are one-based strings
     * built from the adapter position.
     */
    public interface ButtonRowClickHandler {
        public void onBtnClickAdd(User user,String position);
        public void onBtnClickDecision(User user);
        public void onInfoAreaClick(User user,String position);
    }

    public interface GroupButtonListener{
        public void onClick(View v);
    }
    
    private GroupButtonListener gbListener;
    private View.OnClickListener mGroupBtnOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (gbListener != null){
                gbListener.onClick(v);
            }
        }
    };

    /**
     * Removes the entry from the inherited group, which throws for an out-of-range position, then
     * invalidates the data set so the attached list rebuilds its rows.
     */
    public void removeItem(int position) throws IndexOutOfBoundsException {
        group.remove(position);
        notifyDataSetInvalidated();
    }

    public void setGroup(Group<User> g) {
        super.setGroup(g);
    }

    public void setIndexer(FriendsSectionIndexer idx) {
        mIndexer = idx;
    }

    public FriendsSectionIndexer getIndexer() {
        return mIndexer;
    }
}
