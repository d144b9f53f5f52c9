/*
 * Binds PrivateMessage rows of a chat list, showing for each a sender label, a message time, the
 * filtered message text and an avatar. getView recycles rows through a ViewHolder kept in the view
 * tag and branches on the message type. Type 0 takes its name and photo from the target user,
 * while any other type shows a fixed self label and the photo URL held by the MaopaoApplication.
 * Unread messages are drawn in black and read ones in grey.
 */
package com.peltemex.mgt.internal.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.activity.MaopaoApplication;
import com.peltemex.mgt.internal.types.Group;
import com.peltemex.mgt.internal.types.PrivateMessage;
import com.peltemex.mgt.util.SpanFilter;
import com.peltemex.mgt.util.StringFormatters;
import com.peltemex.mgt.util.StringUtils;

public class PrivateMessageChatAdapter extends BaseGroupAdapter<PrivateMessage> {
    private static final String TAG = "PrivateMessageChatAdapter";
    private static final boolean DEBUG = false;

    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Cast from the context's application, so the constructor fails with a ClassCastException
     * unless that application is a MaopaoApplication; it supplies the photo URL for the user's own
     * messages.
     */
    private MaopaoApplication maopao;

    public PrivateMessageChatAdapter(Context context) {
        super(context);
        mInflater = LayoutInflater.from(context);
        mContext = context;
        this.maopao = (MaopaoApplication) context.getApplicationContext();
    }

    /**
     * Populate new items in the list.
     */
    public View getView(int position, View convertView, ViewGroup parent) {

        View view;
        ViewHolder holder;

        // Inflate and cache the child views only when there is no row to recycle.
        if (convertView == null) {
            view = mInflater.inflate(
                    R.layout.private_message_list_item, null);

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

        PrivateMessage message = (PrivateMessage) getItem(position);

        // Both states use bold text, and only the colour marks read state: black for unread, grey
        // (87, 87, 87) for read.
        if (!message.isIsRead()) {
            holder.tvshowtext.setTypeface(Typeface.DEFAULT_BOLD,
                    Typeface.BOLD);
            holder.tvshowtext.setTextColor(Color.BLACK);
        } else {
            holder.tvshowtext.setTypeface(Typeface.DEFAULT_BOLD,
                    Typeface.BOLD);
            holder.tvshowtext.setTextColor(Color.rgb(87, 87, 87));
        }
        int userType = message.getType();
        String time = null;
        // type 0 is a message from the other user
        if (userType != 0) {
            // The boolean passed to getDateAge differs by side: true for the user's own messages,
            // false for the other user's.
            time = StringFormatters.getDateAge(null, message.getCreateTime(), true);
            holder.tvfirstlinetext.setText("我");
        } else {
            String userNameShow = message.getTargetUser().getUserName();
            // An empty target name shows a blank label instead of spanning an empty string.
            if (!TextUtils.isEmpty(userNameShow)) {
                SpannableString userNamess = new SpannableString(
                        userNameShow);
                StringUtils.develiverSpannable(userNamess, mContext, holder.tvfirstlinetext.getTextSize());
                holder.tvfirstlinetext.setText(userNamess);
            } else {
                holder.tvfirstlinetext.setText("");
            }
            time = StringFormatters.getDateAge(null, message.getCreateTime(), false);
        }

        // The time row is hidden when getDateAge returns null.
        if (time != null) {
            holder.tvmessagetime.setVisibility(View.VISIBLE);
            holder.tvmessagetime.setText(time);
        } else {
            holder.tvmessagetime.setVisibility(View.GONE);
        }

        // 设置内容
        String showtext = message.getMessage();
        // Topic spans are applied first and the at-mention pass runs on their result, then
        // develiverSpannable is applied at the text view's size; an empty message clears the text
        // so a recycled row shows nothing from its previous message.
        if (!TextUtils.isEmpty(showtext)) {
            SpannableString showTextSS = SpanFilter.filterTopic(mContext, showtext, false);
            showTextSS = SpanFilter.filterAt(mContext, showTextSS, false);
            StringUtils.develiverSpannable(showTextSS, mContext, holder.tvshowtext.getTextSize());
            holder.tvshowtext.setText(showTextSS);
        } else {
            holder.tvshowtext.setText("");
        }

        String headPhoto;
        // The avatar source follows the same type split as the sender label.
        if (userType != 0) {
            headPhoto = maopao.getUserPhotoUrl();
        } else {
            headPhoto = message.getTargetUser().getPhoto();
        }

        // With a photo URL, message_loading is passed as the first drawable and blank_boy as the
        // second; with none, a null URL is passed and blank_boy fills both slots, with size 60 in
        // either case.
        if (!TextUtils.isEmpty(headPhoto)) {
            holder.headView.showImg(headPhoto, 60,
                    R.drawable.message_loading,
                    R.drawable.blank_boy, true);
        } else {
            holder.headView.showImg(null, 60, R.drawable.blank_boy, R.drawable.blank_boy, true);
        }
        return view;
    }

    private class ViewHolder {
        LoadingImgView headView; //头像
        TextView tvfirstlinetext; // 朋友名称
        TextView tvshowtext; //内容
        RelativeLayout rLayout;
        TextView tvmessagetime; //时间
    }

    /**
     * Delegates to BaseGroupAdapter unchanged.
     */
    @Override
    public void setGroup(Group<PrivateMessage> g) {
        super.setGroup(g);
    }
}
