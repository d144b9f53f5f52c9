/*
 * Adapts a group of Dig items into list rows that show each user's photo, name and how long ago
 * the dig was created. setGroup works out the age text for every dig ahead of time and stores it
 * by dig id, so getView only has to look it up. getView reuses row views through a ViewHolder and
 * loads the photo through RemoteImgManager with a placeholder picked by gender. It passes a tap on
 * a name to the registered OnDigListClickListener, along with the row's 1-based position. When the
 * nested Observer is notified, it posts a Runnable that calls notifyDataSetChanged so the rows
 * redraw.
 */
package com.peltemex.mgt.internal.widget;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.activity.MaopaoApplication;
import com.peltemex.mgt.internal.types.Dig;
import com.peltemex.mgt.internal.types.Group;
import com.peltemex.mgt.internal.types.User;
import com.peltemex.mgt.util.RemoteImgManager;
import com.peltemex.mgt.util.StringFormatters;
import com.peltemex.mgt.util.StringUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

public class DiggsListAdapter extends BaseGroupAdapter<Dig> implements ObservableAdapter {
    private static final String TAG = "DiggsListAdapter";
    private static final boolean DEBUG = false;

    private RemoteImgManager mRrm;
    private Resources mResources;
    private RemoteResourceManagerObserver mResourcesObserver;
    private Set<String> mLaunchedPhotoFetches;

    /**
     * Created on the thread that builds the adapter, so anything posted here runs on that thread's
     * looper.
     */
    private Handler mHandler = new Handler();
    private Runnable mUpdatePhotos = new Runnable () {
        public void run() {
            notifyDataSetChanged();
        }
    };
    private LayoutInflater mInflater;

    /**
     * Keyed by Dig id and rebuilt in setGroup; getView hides the time view for any id that has no
     * entry here.
     */
    private Map<String,String> mCachedTimestamps;
    private Context mContext;
    private OnDigListClickListener mOnDigListClickListener;

    public interface OnDigListClickListener {
        /**
         * friIndex is the row position plus one as a string, so the row at position 2 reports "3".
         */
        void onClickUser(User user, String friIndex);
    }

    public void setOnDigListClickListener(OnDigListClickListener listener) {
        mOnDigListClickListener = listener;
    }

    /**
     * This constructor sets up only the inflater, the resources and the timestamp map; it keeps no
     * image manager.
     */
    public DiggsListAdapter(Context context, int resRowLay) {
        super(context);
        mInflater = LayoutInflater.from(context);
        mResources = context.getResources();
        mCachedTimestamps = new HashMap<String,String>();
        mContext = context;
    }

    /**
     * Keeps rrm, which getView uses to load each user's photo.
     */
    public DiggsListAdapter(Context context, RemoteImgManager rrm) {
        super(context);
        mInflater = LayoutInflater.from(context);
        mResources = context.getResources();
        mRrm = rrm;
        mLaunchedPhotoFetches = new HashSet<String>();
        mCachedTimestamps = new HashMap<String,String>();
        mContext = context;
    }

    public void removeObserver() {
    }

    @Override
    public void setGroup(Group<Dig> g) {
        super.setGroup(g);
        // Clearing first drops ages left over from an earlier group.
        mCachedTimestamps.clear();
        // isMe is called on the application object, so the context's application must be a
        // MaopaoApplication; an exception stops the loop and keeps only the entries put so far.
        try{
            for (Dig Dig : g) {
                String timestamp = StringFormatters.getDateAge(mResources, Dig
                        .getCreated(), ((MaopaoApplication)mContext
                        .getApplicationContext()).isMe(Dig.getUser()));
                mCachedTimestamps.put(Dig.getId(), timestamp);
            }
        }catch (Exception e) {
            Log.e(TAG, "setGroup: " + e.getMessage());
        }
    }

    /**
     * Removes the row from the backing group and then invalidates the data set so the list
     * rebuilds.
     */
    public void removeItem(int position) throws IndexOutOfBoundsException{
        group.remove(position);
        notifyDataSetInvalidated();
    }

    private class RemoteResourceManagerObserver implements Observer {
        public void update(Observable observable, Object data) {
            // Posting makes notifyDataSetChanged run on the Handler's thread rather than on the
            // caller's.
            mHandler.post(mUpdatePhotos);
        }
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // No view to reuse, so inflate a row and store its child views in a ViewHolder tag; later
        // reuse then skips findViewById.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.dig_list_item, null);
            holder = new ViewHolder();
            holder.photo = (ImageView) convertView
                    .findViewById(R.id.digListItemPhoto);
            holder.firstLine_User = (TextView) convertView
                    .findViewById(R.id.digListItemName);
            holder.timeTextView = (TextView) convertView
                    .findViewById(R.id.digListItemTime);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Dig dig = (Dig) getItem(position);
        final User user = dig.getUser();

        try{
            int placeholderId;
            // Only the exact string "male" picks the boy placeholder; any other gender, null
            // included, gets the girl one, and that id is passed as both placeholder arguments.
            if ("male".equals(user.getGender())){
                placeholderId = R.drawable.blank_boy;
            } else {
                placeholderId = R.drawable.blank_girl;
            }
            mRrm.showUnRequestedImg(holder.photo, user.getPhoto(),
                    placeholderId, placeholderId, null);

        }catch (Exception e) {
            // If the image call throws, the view still shows the gender placeholder, set directly.
            if ("male".equals(user.getGender())){
                holder.photo.setImageResource(R.drawable.blank_boy);
            } else {
                holder.photo.setImageResource(R.drawable.blank_girl);
            }
        }

        String userFullName = user.getUserName();
        SpannableString userNameSS = new SpannableString(userFullName);
        StringUtils.develiverSpannable(userNameSS, mContext, holder.firstLine_User.getTextSize());
        holder.firstLine_User.setSingleLine(true);
        holder.firstLine_User.setText(userNameSS);
        holder.firstLine_User.setClickable(true);
        // For example, position 0 gives "1".
        final String friIndex = String.valueOf(position + 1);

        // A fresh listener is set on every bind, so a reused row always reports its current user
        // and index.
        holder.firstLine_User.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mOnDigListClickListener.onClickUser(user, friIndex);
            }
        });

        String date = mCachedTimestamps.get(dig.getId());
        if (date != null) {
            holder.timeTextView.setText(date);
            holder.timeTextView.setVisibility(View.VISIBLE);
        } else {
            holder.timeTextView.setVisibility(View.GONE);
        }

        return convertView;
    }

    private class ViewHolder {
        ImageView photo;
        TextView firstLine_User;
        TextView timeTextView;
    }

}
