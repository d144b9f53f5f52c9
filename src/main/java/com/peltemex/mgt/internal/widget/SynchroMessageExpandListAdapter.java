/*
 * Binds SynchroMessage items, held as a Group of Groups, to the child rows of an expandable list.
 * It uses the same synchro_message_list_item layout as the flat adapter, but with a plain
 * ImageView for the photo. Setting the groups asks the RemoteImgManager to download every child's
 * picture that is not already present. When the manager notifies the Observer, a redraw is posted
 * through mHandler, and getChildView runs again for the visible rows. Row background follows the
 * message type and text colour follows the read flag; removeObserver cancels queued redraws and
 * unregisters from the manager.
 */
package com.peltemex.mgt.internal.widget;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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

public class SynchroMessageExpandListAdapter extends BaseExpandGroupAdapter<SynchroMessage> implements
        ObservableAdapter {

    private static final String TAG = "SynchroMessageExpandListAdapter";
    private static final boolean DEBUG = false;

    /**ListView头像的更新线程*/
    private Runnable mUpdatePhotos = new Runnable() {
        // Runs on mHandler's thread, so the refresh requested by the image manager happens there.
        public void run() {
            notifyDataSetChanged();
        }
    };

    private RemoteResourceManagerObserver mResourcesObserver;
    private RemoteImgManager mRrm;
    private LayoutInflater mInflater;
    /**
     * Bound to the looper of the thread that constructs the adapter.
     */
    private Handler mHandler = new Handler();

    private Context mContext;

    /**
     * layoutResource is not used, and no image manager or observer is set up.
     */
    public SynchroMessageExpandListAdapter(Context context, int layoutResource) {
        super(context);
        mInflater = LayoutInflater.from(context);
        mContext = context;
    }



    /**
     * Registers with rrm immediately, so every change the manager reports leads to a redraw.
     */
    public SynchroMessageExpandListAdapter(Context context, RemoteImgManager rrm) {
        super(context);
        mInflater = LayoutInflater.from(context);
        mRrm = rrm;
        mContext = context;
        mResourcesObserver = new RemoteResourceManagerObserver();
        mRrm.addObserver(mResourcesObserver);
    }

    public void removeObserver() {
        // The pending redraw is removed before unregistering, so no refresh runs after the owner
        // is done with the adapter.
        mHandler.removeCallbacks(mUpdatePhotos);
        mRrm.deleteObserver(mResourcesObserver);
    }

    @Override
    public void setGroup(Group<Group<SynchroMessage>> g) {
        // The superclass stores the groups first. Then every child's picurl across all groups goes
        // to downloadIfNotExist; for example, two groups of 3 and 2 messages give five calls.
        super.setGroup(g);
        // See if we need to download any checkin photos
        for (int i = 0; i < g.size(); i++) {
            Group<SynchroMessage> messages=g.get(i);
            for(int index=0;index<messages.size();index++){
                SynchroMessage message=messages.get(index);
                mRrm.downloadIfNotExist(message.getPicurl());
            }
        }
    }

    /**
     * 从列表中移除指定位置的消息
     * @param groupPosition
     * @param position
     */
    public void removeItem(final int groupPosition, final int position) throws IndexOutOfBoundsException{
    	// groupPosition picks the inner list and position picks the child inside it. The inner
    	// group stays in place even when this removes its last child.
    	Group<SynchroMessage> messages = this.groups.get(groupPosition);
    	messages.remove(position);
        notifyDataSetInvalidated();
    }

    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A recycled row carries its ViewHolder in its tag, so views are looked up only on first
        // inflation.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.synchro_message_list_item, null);

            holder = new ViewHolder();
            holder.rLayout=(RelativeLayout) convertView.findViewById(R.id.layoutSynchroMessage);
            holder.photo=(ImageView) convertView.findViewById(R.id.photo);
            holder.tvfirstlinetext=(TextView) convertView.findViewById(R.id.tvFirstlineText);
            holder.tvshowtext=(TextView) convertView.findViewById(R.id.tvShowText);
            holder.tvmessagetime=(TextView) convertView.findViewById(R.id.messageTime);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        SynchroMessage message = (SynchroMessage) getChild(groupPosition, childPosition);

        // Unread text is dark grey 0xFF444444 and read text a lighter grey (87,87,87). Unlike the
        // flat adapter, the typeface is not changed here.
        if(!message.IsRead()){
        	holder.tvshowtext.setTextColor(0xFF444444);
        }else{
        	holder.tvshowtext.setTextColor(Color.rgb(87, 87, 87));
        }
        String firstline=message.getFirstLineText();
        // Empty text is set to "" so a recycled row never keeps the previous message's text.
        if(!TextUtils.isEmpty(firstline)){
        	SpannableString firstLineSS=new SpannableString(firstline);
        	StringUtils.develiverSpannable(firstLineSS, mContext, holder.tvfirstlinetext.getTextSize());
        	holder.tvfirstlinetext.setText(firstLineSS);
        }else{
        	holder.tvfirstlinetext.setText("");
        }
        String showtext=message.getShowText();
        if(!TextUtils.isEmpty(showtext)){
        	// Topic spans first, then @-mention spans; develiverSpannable then works on the result
        	// at the text view's size.
        	SpannableString showTextSS=SpanFilter.filterTopic(mContext, showtext, false);
        	showTextSS=SpanFilter.filterAt(mContext, showTextSS, false);
        	StringUtils.develiverSpannable(showTextSS, mContext, holder.tvshowtext.getTextSize());
        	holder.tvshowtext.setText(showTextSS);
        }else{
        	holder.tvshowtext.setText("");
        }

        // Digg rows get listview_item_1; comment, reply and system rows get listview_item. Friend
        // answer, friend request, mayor and badge rows get listview_item_2, and any other type
        // gets listview_item. getType() is called on every path, so it must not be null.
        if(message.getType().equals(SynchroMessage.MESSAGE_TYPE_DIGG)){
        	holder.rLayout.setBackgroundResource(R.drawable.listview_item_1);
        }else if(message.getType().equals(SynchroMessage.MESSAGE_TYPE_COMMENT)
        		||message.getType().equals(SynchroMessage.MESSAGE_TYPE_REPLY)
        		||message.getType().equals(SynchroMessage.MESSAGE_TYPE_SYSTEM)
        		){
        	holder.rLayout.setBackgroundResource(R.drawable.listview_item);
        }else if(message.getType().equals(SynchroMessage.MESSAGE_TYPE_FRIENDANSWER)
                ||message.getType().equals(SynchroMessage.MESSAGE_TYPE_FRIENDREQUEST)
                ||message.getType().equals(SynchroMessage.MESSAGE_TYPE_MAYOR)
                ||message.getType().equals(SynchroMessage.MESSAGE_TYPE_BADGE)
                )
        {
        	holder.rLayout.setBackgroundResource(R.drawable.listview_item_2);
        }
        else{
        	holder.rLayout.setBackgroundResource(R.drawable.listview_item);
        }
        // Applied after the background, since a new background drawable can replace the row's
        // padding.
        holder.rLayout.setPadding(10, 6,7, 15);
        // Friend answer and friend request messages fall back to blank_boy, and all other types to
        // checkin_default_photo; message_loading is shown while a URL is requested.
        if(!TextUtils.isEmpty(message.getPicurl())){
	        Uri photoUri = Uri.parse(message.getPicurl());
	        if(message.getType().equals(SynchroMessage.MESSAGE_TYPE_FRIENDANSWER)||message.getType().equals(SynchroMessage.MESSAGE_TYPE_FRIENDREQUEST)){
		        // If showRequestedImg throws, the row shows its type's fallback drawable instead
		        // of failing the whole list.
		        try{
		        	mRrm.showRequestedImg(holder.photo, photoUri.toString(), R.drawable.message_loading,R.drawable.blank_boy, null, true);
		        }catch(Exception e){
		        	holder.photo.setImageResource(R.drawable.blank_boy);
		        }
	        }else{
	        	try{
		        	mRrm.showRequestedImg(holder.photo, photoUri.toString(), R.drawable.message_loading,R.drawable.checkin_default_photo, null, true);
		        }catch(Exception e){
		        	holder.photo.setImageResource(R.drawable.checkin_default_photo);
		        }
	        }
        }else{
        	// Without a URL no request is made, and the fallback drawable is set directly.
        	if(message.getType().equals(SynchroMessage.MESSAGE_TYPE_FRIENDANSWER)||message.getType().equals(SynchroMessage.MESSAGE_TYPE_FRIENDREQUEST)){
	        	holder.photo.setImageResource(R.drawable.blank_boy);
	        }else{
	        	holder.photo.setImageResource(R.drawable.checkin_default_photo);
	        }
        }
        /** 处理时间显示*/
        String messageTime = StringFormatters.getDateAge(null, message.getCreateTime(), false);
        // getDateAge can return null; the time view is then hidden instead of keeping a recycled
        // value.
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
        ImageView photo;
        TextView tvfirstlinetext;
        TextView tvshowtext;
        TextView tvmessagetime;
    }

    private class RemoteResourceManagerObserver implements Observer {
        public void update(Observable observable, Object data) {
            // Posting moves the notifyDataSetChanged call off the notifying thread and onto
            // mHandler's thread.
            mHandler.post(mUpdatePhotos);
        }
    }


}
