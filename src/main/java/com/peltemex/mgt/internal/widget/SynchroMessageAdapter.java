/*
 * Binds a flat list of SynchroMessage items to rows of the synchro_message_list_item layout. Each
 * row is styled by its read state and message type, and its picture is loaded through
 * LoadingImgView. When built with a RemoteImgManager, the adapter registers an Observer on it.
 * Each update is posted to a Handler that calls notifyDataSetChanged, so rows are redrawn once the
 * manager reports a change. Owners that used that constructor should call removeObserver when the
 * list goes away; it drops any pending redraw and unregisters from the manager.
 */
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
import com.peltemex.mgt.internal.types.SynchroMessage;
import com.peltemex.mgt.util.RemoteImgManager;
import com.peltemex.mgt.util.SpanFilter;
import com.peltemex.mgt.util.StringFormatters;
import com.peltemex.mgt.util.StringUtils;

import java.util.Observable;
import java.util.Observer;

public class SynchroMessageAdapter extends BaseGroupAdapter<SynchroMessage> implements
        ObservableAdapter {

    private static final String TAG = "SynchroMessageAdapter";

    private static final boolean DEBUG = false;



    /**ListView头像的更新线程*/
    private Runnable mUpdatePhotos = new Runnable() {
        // Runs on the thread that owns mHandler, so the list refresh happens there and not on the
        // thread the image manager notifies from.
        public void run() {
            notifyDataSetChanged();
        }
    };

    private RemoteResourceManagerObserver mResourcesObserver;
    private RemoteImgManager mRrm;
    private LayoutInflater mInflater;
    /**
     * Bound to the looper of the thread that constructs the adapter, which is where posted redraws
     * run.
     */
    private Handler mHandler = new Handler();

    private Context mContext;

    /**
     * layoutResource is not used here, and no image manager or observer is set up.
     */
    public SynchroMessageAdapter(Context context, int layoutResource) {
        super(context);
        mInflater = LayoutInflater.from(context);
        mContext = context;
    }

    /**
     * Registers with rrm right away so that every change the manager reports leads to a redraw of
     * the list.
     */
    public SynchroMessageAdapter(Context context, RemoteImgManager rrm) {
        super(context);
        mInflater = LayoutInflater.from(context);
        mRrm = rrm;
        mContext = context;
        mResourcesObserver = new RemoteResourceManagerObserver();
        mRrm.addObserver(mResourcesObserver);
    }

    public void removeObserver() {
        // The queued redraw is dropped first, so a pending post does not refresh the list after
        // its owner has released it.
        mHandler.removeCallbacks(mUpdatePhotos);
        mRrm.deleteObserver(mResourcesObserver);
    }

    @Override
    public void setGroup(Group<SynchroMessage> g) {
        super.setGroup(g);
        for (int i = 0; i < g.size(); i++) {
        }
    }

    /**
     * 从列表中移除指定位置的消息
     * @param position
     */
    public void removeItem(final int position) throws IndexOutOfBoundsException{
        // The item is removed before notifyDataSetInvalidated, so observers rebuild against the
        // shortened group.
        group.remove(position);
        notifyDataSetInvalidated();
    }


    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row already carries its ViewHolder in its tag, so findViewById runs only when
        // a row is first inflated.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.synchro_message_list_item, null);

            holder = new ViewHolder();
            holder.rLayout=(RelativeLayout) convertView.findViewById(R.id.layoutSynchroMessage);
            holder.headView=(LoadingImgView) convertView.findViewById(R.id.headView);
            holder.tvfirstlinetext=(TextView) convertView.findViewById(R.id.tvFirstlineText);
            holder.tvshowtext=(TextView) convertView.findViewById(R.id.tvShowText);
            holder.tvmessagetime=(TextView) convertView.findViewById(R.id.messageTime);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        SynchroMessage message = (SynchroMessage) getItem(position);

        // Both states keep bold text. Unread rows get black text and the listview_item_1
        // background; read rows get grey text (87,87,87) and listview_item.
        if(!message.IsRead()){
            holder.tvshowtext.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
            holder.tvshowtext.setTextColor(0xFF000000);
            holder.rLayout.setBackgroundResource(R.drawable.listview_item_1);
        }else{
            holder.tvshowtext.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
            holder.tvshowtext.setTextColor(Color.rgb(87, 87, 87));
            holder.rLayout.setBackgroundResource(R.drawable.listview_item);
        }
        // Padding is applied after the background because a new background drawable can replace
        // the row's padding with its own.
        holder.rLayout.setPadding(10, 6,7, 15);
        String firstline=message.getFirstLineText();
        // Empty text is written as "" rather than skipped, so a recycled row never shows the
        // previous message's text.
        if(!TextUtils.isEmpty(firstline)){
            SpannableString firstLineSS=new SpannableString(firstline);
            StringUtils.develiverSpannable(firstLineSS, mContext, holder.tvfirstlinetext.getTextSize());
            holder.tvfirstlinetext.setText(firstLineSS);
        }else{
            holder.tvfirstlinetext.setText("");
        }
        String showtext=message.getShowText();
        if(!TextUtils.isEmpty(showtext)){
            // Topic spans are applied first, then @-mention spans, and develiverSpannable then
            // works on the result at the text view's size.
            SpannableString showTextSS=SpanFilter.filterTopic(mContext, showtext, false);
            showTextSS=SpanFilter.filterAt(mContext, showTextSS, false);
            StringUtils.develiverSpannable(showTextSS, mContext, holder.tvshowtext.getTextSize());
            holder.tvshowtext.setText(showTextSS);
        }else{
            holder.tvshowtext.setText("");
        }


        // Friend answer and friend request messages fall back to blank_boy, and every other type
        // to checkin_default_photo. With a URL, message_loading shows while loading; without one,
        // the fallback is used for both states.
        if(!TextUtils.isEmpty(message.getPicurl())){
            Uri.parse(message.getPicurl());
            if(message.getType().equals(SynchroMessage.MESSAGE_TYPE_FRIENDANSWER)||message.getType().equals(SynchroMessage.MESSAGE_TYPE_FRIENDREQUEST)){
                    holder.headView.showImg(message.getPicurl(), 60, R.drawable.message_loading, R.drawable.blank_boy, true);
            }else{
                    holder.headView.showImg(message.getPicurl(), 60, R.drawable.message_loading, R.drawable.checkin_default_photo, true);
            }
        }else{
            if(message.getType().equals(SynchroMessage.MESSAGE_TYPE_FRIENDANSWER)||message.getType().equals(SynchroMessage.MESSAGE_TYPE_FRIENDREQUEST)){
                holder.headView.showImg(null, 60, R.drawable.blank_boy, R.drawable.blank_boy, true);
            }else{
               holder.headView.showImg(null, 60, R.drawable.checkin_default_photo, R.drawable.checkin_default_photo, true);
            }
        }

            /** 处理时间显示*/
        String messageTime = StringFormatters.getDateAge(null, message.getCreateTime(), false);
        // getDateAge can return null; the time view is then hidden rather than left showing a
        // recycled row's value.
        if(messageTime != null){
            holder.tvmessagetime.setVisibility(View.VISIBLE);
            holder.tvmessagetime.setText(messageTime);
        }else{
            holder.tvmessagetime.setVisibility(View.GONE);
        }


        return convertView;
    }

/**----------Helper classes.*/

private class ViewHolder {
    RelativeLayout rLayout;
    LoadingImgView headView;
    TextView tvfirstlinetext;
    TextView tvshowtext;
    TextView tvmessagetime;
}

private class RemoteResourceManagerObserver implements Observer {
    public void update(Observable observable, Object data) {
        // Called by the image manager on change; posting moves the notifyDataSetChanged call onto
        // the handler's thread.
        mHandler.post(mUpdatePhotos);
    }
}

}
