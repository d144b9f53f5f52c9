/*
 * Binds a group of Comment items to rows of comment_list_item. setGroup formats each comment's age
 * once and caches it by comment id, and getView reads that cache. Row 0 also acts as the list
 * header, showing the total set through setTotalCommentCount. Which action area a row shows
 * depends on two things: whether the author is the current user, and the comment's delete flag.
 * Name taps and touches on the reply and delete areas go to listener interfaces registered through
 * the setters, and both the plain and history variants fire when both are set.
 * RemoteResourceManagerObserver posts notifyDataSetChanged through mHandler so rows are redrawn.
 */
package com.peltemex.mgt.internal.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.activity.MaopaoApplication;
import com.peltemex.mgt.internal.types.Checkin;
import com.peltemex.mgt.internal.types.Comment;
import com.peltemex.mgt.internal.types.Group;
import com.peltemex.mgt.internal.types.User;
import com.peltemex.mgt.util.RemoteResourceManager;
import com.peltemex.mgt.util.StringFormatters;
import com.peltemex.mgt.util.StringUtils;
import com.peltemex.mgt.util.UserUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class CommentsListAdapter extends BaseGroupAdapter<Comment> implements ObservableAdapter {

    @SuppressWarnings("unused")
	private static final String TAG = "CommentsAdapter";
    @SuppressWarnings("unused")
    private static final boolean DEBUG = false;

    private LayoutInflater mInflater;

    private Resources mResources;
    private RemoteResourceManager mRrm;
    /**
     * Created with the adapter, so posted work runs on the thread that constructed it, normally
     * the UI thread.
     */
    private Handler mHandler = new Handler();
    private RemoteResourceManagerObserver mResourcesObserver;
    
    private int mLoadedPhotoIndex;
    /**
     * Maps comment id to its formatted age string. It is filled in setGroup and read in getView,
     * so dates are formatted once per group rather than on every bind.
     */
    private Map<String, String> mCachedTimestamps;
    
    private Context myContext;
    /**
     * Scratch value reused by each bind step in getView. Each step reads the TextView's text back
     * as a SpannableString, passes it to StringUtils.develiverSpannable, then sets it again.
     */
    private SpannableString ss = null;
    
    LinearLayout popuplayout ;
    /**
     * Reply icon of the first row bound with a visible reply button; exposed through
     * getAnchroView.
     */
    private View mAnchroView;
    
    private OnCommentClickListener mOnCheckinClickListener;
    private OnCommentHuiFuClickListener mOnCommentHuiFuClickListener;
	private OnCommentDeleteClickListener mOnCommentDeleteClickListener;
	private OnCommentHuiFuClickListener_History mOnCommentHuiFuClickListener_History;
	private OnCommentDeleteClickListener_History mOnCommentDeleteClickListener_History;
	
	SimplePopupWindow mReplyPopupWindow;
	/**
	 * Cleared once mAnchroView is captured, so only the first reply button bound becomes the
	 * anchor.
	 */
	private boolean mIsFirstReplyButton=true;
	
	/**
	 * Shown only in the header of row 0.
	 */
	private int mTotalCommentCount = 0;
	/**
	 * Supplies the id passed to delete listeners and the object passed to history listeners; only
	 * the three-argument constructor sets it.
	 */
	private Checkin mCheckin;
	

    /**
     * This constructor leaves the resources and the checkin unset, and setGroup and getView read
     * them.
     */
    public CommentsListAdapter(Context context, int layoutResource ) {
        super(context);
        mInflater = LayoutInflater.from(context);
        myContext = context;
        mCachedTimestamps = new HashMap<String, String>();
    }

    /**
     * Sets the fields the other constructor leaves out. The observer is created here but is not
     * registered with rrm in this constructor.
     */
    public CommentsListAdapter(Context context, RemoteResourceManager rrm, Checkin mCheckin) {
        super(context);
        mInflater = LayoutInflater.from(context);

        mResources = context.getResources();
        mRrm = rrm;
        myContext = context;
        mResourcesObserver = new RemoteResourceManagerObserver();
        mLoadedPhotoIndex = 0;

        mCachedTimestamps = new HashMap<String, String>();
        this.mCheckin=mCheckin;
    }
    
    public SimplePopupWindow getPopupWindow(){
    	return mReplyPopupWindow;
    }
    
    public View getAnchroView(){
    	return mAnchroView;
    }

    public void removeObserver() {
    }

    @Override
	public void setGroup(Group<Comment> g) {
		// Called before the loop, so the new group is in place even if formatting fails below.
		super.setGroup(g);
		
        // Cleared first so dates from a previous group never carry over to the new one.
        mCachedTimestamps.clear();
        try {
            for (Comment it : g) {
                // isMe tells getDateAge whether the author is the current user. The application
                // context must be a MaopaoApplication, or the cast throws and is logged below.
                String formatted = StringFormatters.getDateAge(mResources, it.getCreated(),((MaopaoApplication) myContext.getApplicationContext()).isMe(it.getUser()));
                mCachedTimestamps.put(it.getId(), formatted);
            }
            return;
        } catch (Exception ex) {
            Log.e(TAG, "setGroup: " + ex.getMessage());
            return;
        }
	}
    
    /**
     * group.remove runs first, so a bad position throws before the list is invalidated. The
     * removed comment's cached timestamp stays in the map.
     */
    public void removeItem(int position) throws IndexOutOfBoundsException{
    	    group.remove(position);
    		notifyDataSetInvalidated();
    }
    
	/**
	 * Builds a vertical layout holding only the reply prompt image and wraps it in a
	 * SimplePopupWindow anchored to v, kept for getPopupWindow.
	 */
	private void initReplayPopupWindow(View v){
		
		LinearLayout layout=new LinearLayout(myContext);
		layout.setOrientation(LinearLayout.VERTICAL);
		ImageView promptCamera=new ImageView(myContext);
		ViewGroup.LayoutParams layoutParams= new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				  ViewGroup.LayoutParams.WRAP_CONTENT);
		promptCamera.setLayoutParams(layoutParams);
		layout.addView(promptCamera);
		promptCamera.setImageResource(R.drawable.prompt_reply);
		
		mReplyPopupWindow=new SimplePopupWindow(v,layout);
	}

	/**
	 * Same prompt layout as initReplayPopupWindow, but kept as a bare view in popuplayout for show
	 * to add directly to the window manager.
	 */
	private void initPopupWindow() {
		popuplayout=new LinearLayout(myContext);
		popuplayout.setOrientation(LinearLayout.VERTICAL);
		ImageView promptCamera=new ImageView(myContext);
		ViewGroup.LayoutParams layoutParams= new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				  ViewGroup.LayoutParams.WRAP_CONTENT);
		promptCamera.setLayoutParams(layoutParams);
		popuplayout.addView(promptCamera);
		promptCamera.setImageResource(R.drawable.prompt_reply);
	}

    public View getView(final int position, View convertView, ViewGroup parent) {

    	// Inflate or load the view
        ViewHolder holder;
        // A recycled row already carries its ViewHolder as tag, so the lookups and one-time button
        // setup run only for newly inflated rows.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.comment_list_item, null);
            holder = new ViewHolder();
            holder.photo = (ImageView) convertView.findViewById(R.id.commentPhoto);
            
            holder.commentTotalCount = (TextView) convertView.findViewById(R.id.commentTotalCount);
            
            holder.firstLine_User = (TextView) convertView.findViewById(R.id.commentfirstLine_User);
            holder.firstLine_By= (TextView) convertView.findViewById(R.id.commentfirstLine_By);
            holder.firstLine_ToUser = (TextView)convertView.findViewById(R.id.commentfirstLine_ToUser);
            holder.commentTextView = (TextView) convertView.findViewById(R.id.commentTextView);
            holder.timeTextView = (TextView) convertView.findViewById(R.id.commentTimeTextView);
            holder.linearLayHF= (LinearLayout) convertView.findViewById(R.id.linearLayHF);
            holder.emptyView = (TextView) convertView.findViewById(R.id.emptyView);
            // Base background that the touch listeners restore on release or cancel.
            holder.linearLayHF.setBackgroundResource(R.drawable.dig_unselect);
            holder.linearLayHF.setClickable(true);
        	holder.linearLayHF.setFocusable(true);
            
            holder.linearLayDel= (LinearLayout) convertView.findViewById(R.id.linearLayDel);
            holder.linearLayDel.setBackgroundResource(R.drawable.dig_unselect);
            holder.linearLayDel.setClickable(true);
            holder.linearLayDel.setFocusable(true);
            
            holder.linearLayDeled= (LinearLayout) convertView.findViewById(R.id.linearLayDeled);
            
            
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Bind the data efficiently with the holder.
        final Comment comment = (Comment) getItem(position);
        final String CommentID = comment.getId();
        final User user = comment.getUser();
        final User ToUser = comment.getToUser();
        
        // Row 0 carries the header: photo, spacer and total count. Other rows hide the photo with
        // INVISIBLE, which keeps its space, and remove the other two with GONE.
        if ( position == 0 )
        {
        	holder.photo.setVisibility( View.VISIBLE );
        	holder.emptyView.setVisibility( View.VISIBLE );
        	holder.commentTotalCount.setVisibility( View.VISIBLE );
        	// Uses mTotalCommentCount as the format argument, so setTotalCommentCount must be
        	// called before row 0 is bound for the right number to appear.
        	holder.commentTotalCount.setText( myContext.getResources().getString( R.string.checkin_detail_activity_item_total_comment_count, mTotalCommentCount )  );        	
        } else
        {
        	holder.photo.setVisibility( View.INVISIBLE );
        	holder.commentTotalCount.setVisibility( View.GONE );
        	holder.emptyView.setVisibility( View.GONE );
        }

        // Display the commenter's name.
        String userFullName = user.getUserName();        
        // Set with BufferType.SPANNABLE so getText returns a SpannableString that the cast below
        // accepts.
        holder.firstLine_User.setSingleLine(true);
        holder.firstLine_User.setText(userFullName, TextView.BufferType.SPANNABLE);
        ss = (SpannableString) holder.firstLine_User.getText();
        StringUtils.develiverSpannable(ss, myContext, holder.firstLine_User
				.getTextSize());
		holder.firstLine_User.setText(ss);
		
		holder.firstLine_User.setClickable(true);
		// One-based row number passed to onClickUser, e.g. position 0 gives "1".
		final String friendIndex = String.valueOf(position+1);
		// Recreated on every bind so it captures this row's user. setOnCommentClickListener must
		// have been called before a name is tapped.
		holder.firstLine_User.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mOnCheckinClickListener.onClickUser(user,friendIndex);
			}
		});
        

        // Display the comment text.
        if (!TextUtils.isEmpty(comment.getText())) {
            holder.commentTextView.setText(comment.getText(), TextView.BufferType.SPANNABLE);
			ss = (SpannableString) holder.commentTextView.getText();
			StringUtils.develiverSpannable(ss, myContext,
					holder.commentTextView.getTextSize());
			
			holder.commentTextView.setText(ss);
			holder.commentTextView.setVisibility(View.VISIBLE);
        } else {
            holder.commentTextView.setVisibility(View.GONE);
        }

        // Display the timestamp.
        String date = mCachedTimestamps.get(comment.getId());
        // No cached entry, e.g. when setGroup stopped early, hides the time view so a recycled row
        // shows no stale date.
        if (date != null) {
            holder.timeTextView.setText(date);
            holder.timeTextView.setVisibility(View.VISIBLE);
        } else {
            holder.timeTextView.setVisibility(View.GONE);
        }
        // Reply comments show "by" and the addressee; plain comments hide both so a recycled row's
        // addressee does not linger.
        if ( comment.getToUser()==null )
        {
            holder.firstLine_By.setVisibility(View.GONE);
            holder.firstLine_ToUser.setVisibility(View.GONE);
        }else
        {
                        
    		String tempName=userFullName;
            holder.firstLine_By.setVisibility(View.VISIBLE);
            holder.firstLine_ToUser.setVisibility(View.VISIBLE);
            holder.firstLine_ToUser.setText( comment.getToUser().getUserName(), TextView.BufferType.SPANNABLE);
            ss = (SpannableString) holder.firstLine_ToUser.getText();
            StringUtils.develiverSpannable(ss, myContext, holder.firstLine_ToUser
    				.getTextSize());
            holder.firstLine_ToUser.setText(ss);
    		
    			// In a reply the commenter's name is cut to eight characters plus an ellipsis to
    			// share the line, e.g. abcdefghij becomes abcdefgh.... This rebinds the name
    			// already set above.
    			if(tempName.length()>8)
    				tempName=tempName.substring(0,8)+"...";
    			holder.firstLine_User.setText(tempName, TextView.BufferType.SPANNABLE);
    			ss = (SpannableString) holder.firstLine_User.getText();
    			StringUtils.develiverSpannable(ss, myContext, holder.firstLine_User
    					.getTextSize());
    			holder.firstLine_User.setText(ss);
    	    	
        	
        	holder.firstLine_ToUser.setOnClickListener( new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				// Shares friendIndex with the commenter's name, so both names in a row report
    				// the same row number.
    				mOnCheckinClickListener.onClickUser(ToUser,friendIndex);
    			}
    		});
        }
		
		
		// At most one action area is visible. Your own live comment shows delete, another user's
		// live comment shows reply, another user's deleted comment shows the deleted marker, and
		// your own deleted comment shows none.
		if(UserUtils.isSelf(comment.getUser())){//自己
			if(comment.getDeleteflag()){//已被删除
				holder.linearLayDeled.setVisibility(View.GONE);
				holder.linearLayDel.setVisibility(View.GONE);
				holder.linearLayHF.setVisibility(View.GONE);
			}
			else 					//未被删除
			{
				holder.linearLayDeled.setVisibility(View.GONE);
				holder.linearLayDel.setVisibility(View.VISIBLE);
				holder.linearLayHF.setVisibility(View.GONE);
				
				// Delete acts on ACTION_UP only. Returning false leaves the event unconsumed, so
				// the view's own touch handling still runs.
				holder.linearLayDel.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN)
							v.setBackgroundResource(R.drawable.checkdetail_button_down);
						else if (event.getAction() == MotionEvent.ACTION_UP) {
							v.setBackgroundResource(R.drawable.dig_unselect);
							if (mOnCommentDeleteClickListener != null) {
								// mCheckin must be non-null here, which only the three-argument
								// constructor guarantees.
								mOnCommentDeleteClickListener.onClickDelete(mCheckin.getId(), CommentID);
							}
							if (mOnCommentDeleteClickListener_History != null) {
								mOnCommentDeleteClickListener_History.onClickDelete_History(mCheckin, CommentID);
							}
						}
						else if(event.getAction() == MotionEvent.ACTION_CANCEL){
							v.setBackgroundResource(R.drawable.dig_unselect);
						}
						return false;
					}
				});
			}
		}else{						//别人
			if(comment.getDeleteflag()){//已被删除
				holder.linearLayDeled.setVisibility(View.VISIBLE);
				holder.linearLayDel.setVisibility(View.GONE);
				holder.linearLayHF.setVisibility(View.GONE);
			}
			else{				//未被删除
				holder.linearLayDeled.setVisibility(View.GONE);
				holder.linearLayDel.setVisibility(View.GONE);
				holder.linearLayHF.setVisibility(View.VISIBLE);
				
				// Only the first such row sets the anchor; later binds, including recycled rows,
				// leave it unchanged.
				if(mIsFirstReplyButton){
					mAnchroView=holder.linearLayHF.findViewById(R.id.imageHuiFu);
					mIsFirstReplyButton=false;
				}
			}
		}
		
		// Set on every row even where the reply area is hidden, but a GONE view receives no
		// touches, so only visible reply buttons fire.
		holder.linearLayHF.setOnTouchListener(
				
				new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN)
							
							v.setBackgroundResource(R.drawable.checkdetail_button_down);
						else if (event.getAction() == MotionEvent.ACTION_UP) {
							v.setBackgroundResource(R.drawable.dig_unselect);

							if (mOnCommentHuiFuClickListener != null) {
								// Passes the commenter's full user name, not the truncated text
								// shown in a reply row.
								mOnCommentHuiFuClickListener.onClickHuiFu(
										user.getUserName(), CommentID);
							}
							if (mOnCommentHuiFuClickListener_History != null) {
								mOnCommentHuiFuClickListener_History.onClickHuiFu_History(
										mCheckin, user.getUserName(), CommentID);
							}
						}
						else if(event.getAction() == MotionEvent.ACTION_CANCEL){
							v.setBackgroundResource(R.drawable.dig_unselect);
						}
						return false;
					}
				});
        
        return convertView;
    }

	// Adds the reply prompt as an overlay window at the anchor's screen position.
	private void show(View anchorView) {
		WindowManager wm = (WindowManager) myContext.getSystemService(Context.WINDOW_SERVICE);
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		// With FLAG_NOT_FOCUSABLE and FLAG_NOT_TOUCH_MODAL, touches outside the prompt go to the
		// windows behind it.
		params.type = WindowManager.LayoutParams.TYPE_TOAST;
		params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		params.width = WindowManager.LayoutParams.WRAP_CONTENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		params.format = PixelFormat.TRANSLUCENT;
		int[] anchorlocation = new int[2];
		anchorView.getLocationOnScreen(anchorlocation);
		// The anchor's top-left screen coordinates become the window position. popuplayout must
		// already have been built by initPopupWindow.
		params.x = anchorlocation[0];
		params.y = anchorlocation[1];
		wm.addView(popuplayout, params);
	}

	/**
	 * Holds the row's looked-up child views so rebinding a recycled row skips findViewById.
	 */
	private class ViewHolder {
        ImageView photo;
        TextView  commentTotalCount;
        TextView firstLine_User;
        TextView firstLine_By;
        TextView firstLine_ToUser;
        TextView commentTextView;
        TextView timeTextView;
        LinearLayout linearLayHF;
        LinearLayout linearLayDel;
        LinearLayout linearLayDeled;
        TextView emptyView;
    }
    
    public void setOnCommentClickListener(
			OnCommentClickListener paramOnCheckinClickListener) {
		this.mOnCheckinClickListener = paramOnCheckinClickListener;
	}
    
    public void setOnCommentHuiFuClickListener(
			OnCommentHuiFuClickListener paramOnCommentHuiFuClickListener) {
		this.mOnCommentHuiFuClickListener = paramOnCommentHuiFuClickListener;
	}
    
    public void setOnCommentHuiFuClickListener_History(
			OnCommentHuiFuClickListener_History paramOnCommentHuiFuClickListener_History) {
		this.mOnCommentHuiFuClickListener_History = paramOnCommentHuiFuClickListener_History;
	}
    
    public void setOnCommentDeleteClickListener_History(
			OnCommentDeleteClickListener_History paramOnCommentDeleteClickListener_History) {
		this.mOnCommentDeleteClickListener_History = paramOnCommentDeleteClickListener_History;
	}
    
    public void setOnCommentDeleteClickListener(
			OnCommentDeleteClickListener paramOnCommentDeleteClickListener) {
		this.mOnCommentDeleteClickListener = paramOnCommentDeleteClickListener;
	}
    
    /**
     * Receives the tapped user and the row's one-based index as a string.
     */
    public interface OnCommentClickListener {
		public void onClickUser(User user,String friendIndex);

	}
    
    public void setTotalCommentCount( int totalCount )
    {
    	mTotalCommentCount = totalCount;
    }

    public interface OnCommentHuiFuClickListener {
    	public void onClickHuiFu(String userName,String CommentID);
    }
    
    public interface OnCommentDeleteClickListener {
    	public void onClickDelete(String checkinID, String CommentID);
    }
    
    /**
     * History variants receive the whole Checkin rather than only its id.
     */
    public interface OnCommentHuiFuClickListener_History {
    	public void onClickHuiFu_History(Checkin checkin, String userName,String CommentID);
    }
    
    public interface OnCommentDeleteClickListener_History {
    	public void onClickDelete_History(Checkin checkin, String CommentID);
    }

    private class RemoteResourceManagerObserver implements Observer {

        /**
         * May be called off the UI thread. Posting mUpdatePhotos to mHandler moves
         * notifyDataSetChanged onto the handler's thread.
         */
        public void update(Observable observable, Object data) {
            mHandler.post(mUpdatePhotos);
        }
    }

    private Runnable mUpdatePhotos = new Runnable() {

        public void run() {
            notifyDataSetChanged();
        }
    };
}
