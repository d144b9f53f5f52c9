package com.peltemex.mgt.internal.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.types.Group;
import com.peltemex.mgt.internal.types.PrivateMessageState;
import com.peltemex.mgt.util.RemoteImgManager;
import com.peltemex.mgt.util.SpanFilter;
import com.peltemex.mgt.util.StringFormatters;
import com.peltemex.mgt.util.StringUtils;

import java.util.Observable;
import java.util.Observer;

/**
 * Adapter for the conversation list, one summary row per conversation. It redraws whenever the
 * image manager notifies its observers.
 */
public class PrivateMessageStateAdapter extends BaseGroupAdapter<PrivateMessageState>
        implements ObservableAdapter {
    private static final String TAG = "PrivateMessageStateAdapter";
    private static final boolean DEBUG = false;

    /**
     * This Handler is bound to the thread that builds the adapter. Observer callbacks post to it
     * so that notifyDataSetChanged runs there.
     */
    private Handler mHandler = new Handler();

    private LayoutInflater mInflater;
    private RemoteImgManager mRrm;
    private RemoteResourceManagerObserver mResourcesObserver;
    private Context mContext;


    public PrivateMessageStateAdapter(Context context, int layoutResource) {
        super(context);
        mInflater = LayoutInflater.from(context);

    }

    /**
     * This registers an observer with rrm. Call removeObserver when the list is done, so the
     * manager stops referencing this adapter.
     */
    public PrivateMessageStateAdapter(Context context,
                                      RemoteImgManager rrm) {
        super(context);
        mInflater = LayoutInflater.from(context);
        mRrm = rrm;
        mContext = context;
        mResourcesObserver = new RemoteResourceManagerObserver();
        mRrm.addObserver(mResourcesObserver);
    }

    /**
     * Remove the observer from the remote resource manager.
     */
    public void removeObserver() {
        // Pending redraws are dropped before detaching, so no refresh runs after removal.
        mHandler.removeCallbacks(mUpdatePhotos);
        mRrm.deleteObserver(mResourcesObserver);
    }

    @Override
    public void setGroup(Group<PrivateMessageState> g) {
        super.setGroup(g);
    }

    /**
     * An out-of-range position throws from the group before the list is invalidated.
     */
    public void removeItem(int position) throws IndexOutOfBoundsException {
        group.remove(position);
        notifyDataSetInvalidated();
    }

    /**
     * Populate new items in the list.
     */
    public View getView(int position, View convertView, ViewGroup parent) {

        View view;
        ViewHolder holder;

        if (convertView == null) {
            view = mInflater.inflate(R.layout.synchro_message_list_item,
                    null);

            holder = new ViewHolder();

            holder.rLayout = (RelativeLayout) view.findViewById(
                    R.id.layoutSynchroMessage);
            holder.headView = (LoadingImgView) view.findViewById(
                    R.id.headView);
            holder.tvfirstlinetext = (TextView) view.findViewById(
                    R.id.tvFirstlineText);
            holder.tvshowtext = (TextView) view.findViewById(R.id.tvShowText);
            holder.tvmessagetime = (TextView) view.findViewById(
                    R.id.messageTime);

            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        PrivateMessageState message = (PrivateMessageState) getItem(position);

        // A count above zero gives black text, otherwise grey. Both states stay bold.
        if (message.getUnReadConut() > 0) {
            holder.tvshowtext.setTypeface(Typeface.DEFAULT_BOLD,
                    Typeface.BOLD);
            holder.tvshowtext.setTextColor(Color.BLACK);
        } else {
            holder.tvshowtext.setTypeface(Typeface.DEFAULT_BOLD,
                    Typeface.BOLD);
            holder.tvshowtext.setTextColor(Color.rgb(87, 87, 87));
        }

        String firstline = message.getFirstLineText();
        if (!TextUtils.isEmpty(firstline)) {
            SpannableString firstLineSS = new SpannableString(firstline);
            StringUtils.develiverSpannable(firstLineSS, mContext, holder.tvfirstlinetext.getTextSize());
            holder.tvfirstlinetext.setText(firstLineSS);
        } else {
            holder.tvfirstlinetext.setText("");
        }

        // 设置内容
        String showtext = message.getShowText();
        if (!TextUtils.isEmpty(showtext)) {
            SpannableString showTextSS = SpanFilter.filterTopic(mContext, showtext, false);
            showTextSS = SpanFilter.filterAt(mContext, showTextSS, false);
            StringUtils.develiverSpannable(showTextSS, mContext, holder.tvshowtext.getTextSize());
            holder.tvshowtext.setText(showTextSS);
        } else {
            holder.tvshowtext.setText("");
        }

        if (!TextUtils.isEmpty(message.getUserPhoto())) {
            Uri photoUri = Uri.parse(message.getUserPhoto());

            // With a URL, message_loading shows while the image loads and blank_boy is the other
            // placeholder.
            holder.headView.showImg(message.getUserPhoto(), 60,
                    R.drawable.message_loading,
                    R.drawable.blank_boy, true);
        } else {
            holder.headView.showImg(null, 60, R.drawable.blank_boy, R.drawable.blank_boy, true);
        }

        // The age is taken from the last update. The time view is hidden when getDateAge returns
        // null.
        String time = StringFormatters.getDateAge(null, message.getLastUpdate(), false);
        if (time != null) {
            holder.tvmessagetime.setVisibility(View.VISIBLE);
            holder.tvmessagetime.setText(time);
        } else {
            holder.tvmessagetime.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * This may be called on any thread the manager notifies from. Posting moves the refresh onto
     * mHandler's thread.
     */
    private class RemoteResourceManagerObserver implements Observer {
        public void update(Observable observable, Object data) {
            mHandler.post(mUpdatePhotos);
        }
    }

    /**
     * A full refresh makes every visible row bind again.
     */
    private Runnable mUpdatePhotos = new Runnable() {
        public void run() {
            notifyDataSetChanged();
        }
    };

    private class ViewHolder {
        LoadingImgView headView; //头像
        TextView tvfirstlinetext; // 朋友名称
        TextView tvshowtext; //内容
        RelativeLayout rLayout;
        TextView tvmessagetime; //时间
    }
}
