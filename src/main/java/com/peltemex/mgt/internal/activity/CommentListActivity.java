/*
 * Shows the comments on one check-in as a paged list and lets the user delete their own comments
 * or reply to other people's. onCreate wires the title bar, the scroll listener and the image
 * observer, then starts a first CommentsTask. Scrolling to the end while a cursor exists loads the
 * next page, and the refresh button reloads from the start. A reply goes out to ImgInputActivity,
 * comes back through onActivityResult into ReplyTask, and reloads the list when it succeeds. A
 * delete runs DeleCommentTask and marks the matching row in place. Each call site checks
 * listTaskRunning first, so list loads do not overlap.
 */
package com.peltemex.mgt.internal.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.control.ClickAction;
import com.peltemex.mgt.internal.control.UITitleBar;
import com.peltemex.mgt.internal.imgtext.ImgInputActivity;
import com.peltemex.mgt.internal.types.CheckinComments;
import com.peltemex.mgt.internal.types.Comment;
import com.peltemex.mgt.internal.types.Group;
import com.peltemex.mgt.internal.types.ResponseData;
import com.peltemex.mgt.util.CheckinActionManager;
import com.peltemex.mgt.util.NotificationsUtil;
import com.peltemex.mgt.util.RemoteImgManager;
import com.peltemex.mgt.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

/**
 * 评论列表
 */
public class CommentListActivity extends Activity {

	private String tag="CommentListActivity";
	private MaopaoApplication app;
	private UITitleBar titleBar;
	private RemoteImgManager imgMan;
	private ImgObserver imgObserver;
	private ListView commentLv;
	private Group<Comment> commentGroup;
	/**
	 * sinceId is the paging cursor the server returns with each page. Null means there is no
	 * further page, which stops scroll loading and keeps the footer removed.
	 */
	private String checkinId,sinceId;
	private String limitStr;
	private View lvFooter;
	private CommentAdapter adapter;
	/**
	 * Set in the CommentsTask constructor and cleared at the end of its onPostExecute. Every place
	 * that starts a list load checks it first.
	 */
	private boolean listTaskRunning=false;
	private LinearLayout progressLay;
	private CheckinActionManager actionMan;
	private boolean isBottom=false;
	/**
	 * Static, so the draft reply outlives this instance. It pre-fills the input screen, so a
	 * cancelled reply comes back when the screen reopens. It is cleared only after a reply
	 * succeeds.
	 */
	private static String replyWords="";
	private final int intentInputImg=1001;
	/**
	 * Id of the comment being replied to. inputImgText sets it before launching the input screen,
	 * and onActivityResult reads it when the text comes back.
	 */
	private String comment_commentId;
	
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On RESULT_OK with non-empty text the reply is sent. A result code of 0 (RESULT_CANCELED)
		// only keeps the typed text as the draft, and only when data is present.
		if(requestCode==intentInputImg&&resultCode==RESULT_OK){
			replyWords=data.getStringExtra(ImgInputActivity.intent_key_text);
			if(replyWords==null||replyWords.equals("")){
				Toast.makeText(this, "评论内容不能为空！", Toast.LENGTH_SHORT).show();
				return;
			}
			ReplyTask commentTask=new ReplyTask();
			commentTask.execute(comment_commentId,"comment",replyWords);
		}else if(requestCode==intentInputImg&&resultCode==0){
			if(data!=null){
				replyWords=data.getStringExtra(ImgInputActivity.intent_key_text);
			}
		}
	}
    
    
	/**
	 * Runs with three parameters in this order: target comment id, the type "comment", and the
	 * reply text. The order must match addComment's arguments.
	 */
	private class ReplyTask extends AsyncTask<String, Void, ResponseData> {

		private Exception ex;
		@Override
		protected void onPreExecute() {
			showProgress(true);
		}
		@Override
		protected ResponseData doInBackground(String... params) {
			// Failure shows up as a null result, with the caught exception kept in ex for
			// onPostExecute.
			ResponseData result = null;
			try {
				result = app.getMaopao().addComment(params[0], params[1], params[2]);
			} catch (Exception e) {
				ex = e;
			}
			return result;
		}
		@Override
		protected void onPostExecute(ResponseData data) {
			if (data != null&&data.status()) {
				replyWords="";
				// Progress is left on here, because the CommentsTask it starts turns it off when
				// it finishes. If a list load is already running, that task turns it off instead.
				if (! listTaskRunning) {
					new CommentsTask(null).execute();
				}
			} else {
				showProgress(false);
				showException(ex);
			}
		}
	}
    
	
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    }
    
	private void showException(Exception ex) {
		NotificationsUtil.ToastReasonForFailure(this, ex);
	}
    
    private void showProgress(boolean bool){
    	if(bool)titleBar.onNetworkActivityStart();
    	else titleBar.onNetworkActivityEnd();
    }
    
    
    /**
     * Stores the target id before the activity starts, because the answer only arrives later in
     * onActivityResult. The current draft is passed along so earlier text reappears.
     */
    private void inputImgText(String typeStr,String commentid){//进入看图说话界面
		comment_commentId=commentid;
    	Intent intent=new Intent(this,ImgInputActivity.class);
		intent.putExtra(ImgInputActivity.intent_key_title, "回复评论");
		intent.putExtra(ImgInputActivity.intent_key_text, replyWords);
		startActivityForResult(intent, intentInputImg); 
    }
    
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before anything else and unregistered in onDestroy. The logout broadcast
        // simply finishes this screen.
        registerReceiver(logOutReceiver, new IntentFilter("com.peltemex.mgt.internal.action.LOGGED_OUT"));
        setContentView(R.layout.comment_list_acitvity);
        app = (MaopaoApplication) this.getApplication();
        actionMan=app.getCheckinActionManager();
        imgMan = app.getImgMan();
        imgObserver= new ImgObserver();
        // Paired with deleteObserver in onDestroy, so image download callbacks stop once the
        // activity is gone.
        imgMan.addObserver(imgObserver);
        
        commentLv=(ListView)findViewById(R.id.commentLv);
        // The footer is inflated once and reused. CommentsTask adds it as a loading row and
        // removes it when no more pages remain.
        lvFooter=LayoutInflater.from(this).inflate(R.layout.footerlist, null);
        commentGroup=new Group<Comment>();
        adapter=new CommentAdapter(this);
        commentLv.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
		        // A next page loads only when scrolling settles, the last row is visible and the
		        // server supplied a cursor. The running flag stops a second load from starting
		        // while one is in progress.
		        if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE
		                && isBottom
		                && sinceId!=null){
					if(!listTaskRunning){
						Log.e(tag, "onScroll");
						CommentsTask task=new CommentsTask(sinceId);
						task.execute();
		            }
		        }
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
	            // For example, firstVisibleItem 10, visibleItemCount 5 and totalItemCount 15 gives
	            // isBottom true. The total includes the footer row while it is attached.
	            isBottom = firstVisibleItem + visibleItemCount == totalItemCount;
			}
        });
        
        titleBar=(UITitleBar) CommentListActivity.this.findViewById(R.id.comment_list_activity_titleBar);
        titleBar.setIsNetWorkAction(true);
        titleBar.initTitleContent("评论列表", -1, -1);
        titleBar.initLeftBtn(null,  -1, -1, true);
        titleBar.setLeftBtnClickListener(new ClickAction() {
        			@Override
        			public void dealClickAction(View v) {
        				finish();
        			}
        		});
        titleBar.initRightBtn(null,  -1, R.drawable.refresh_button, true);
	    titleBar.setRightBtnClickListener(new ClickAction() {
			@Override
			public void dealClickAction(View v) {
                // A null cursor means the list is replaced rather than appended to.
                if(!listTaskRunning){
    				CommentsTask task=new CommentsTask(null);
    				task.execute();
                }
			}
		});
	    
        progressLay=(LinearLayout)findViewById(R.id.progressLay);
		// Read before the first load, because CommentsTask uses checkinId from its background
		// thread.
		checkinId=this.getIntent().getStringExtra("checkinId");
		if(!listTaskRunning){
			new CommentsTask(null).execute();
		}
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(logOutReceiver);
		commentGroup.clear();
		// Removes the observer added in onCreate, so the image manager stops calling back into
		// this activity.
		imgMan.deleteObserver(imgObserver);
		System.gc();
		Log.e(tag, "onDestroy");
	}
    
	/**
	 * Deletes one comment on the server. On success it does not reload the list: it marks the
	 * first row with the same id as deleted and rewrites its text. A server-side refusal shows the
	 * returned message, and an exception goes to showException. Progress ends in every case.
	 */
	private class DeleCommentTask extends AsyncTask<Void, Void, ResponseData> {
		private Exception ex;
		private String checkinId;
		private String commentId;
		public DeleCommentTask(String checkinId,String commentId){
			this.checkinId=checkinId;
			this.commentId=commentId;
		}
		
		@Override
		protected void onPreExecute() {
			showProgress(true);
		}
		@Override
		protected ResponseData doInBackground(Void... params) {
			ResponseData result = null;
			try {
				result = app.getMaopao().delcomment(commentId, checkinId);
			} catch (Exception e) {
				ex = e;
			}
			return result;
		}
		@Override
		protected void onPostExecute(ResponseData result) {
			if (result != null) {
				if(result.status()){
					for(int i=0;i<commentGroup.size();i++){
						Comment tmp=commentGroup.get(i);
						if(commentId.equals(tmp.getId())){
							tmp.setDeleteflag(true);
							tmp.setText("该评论已被发表用户删除");
							// The adapter draws deleted rows with a disabled button, so this
							// redraw is enough to update the UI.
							adapter.notifyDataSetChanged();
							break;
						}
					}
				}else {
					Toast.makeText(CommentListActivity.this, result.getMessage(), Toast.LENGTH_LONG).show();
				}
			} else {
				showException(ex);
			}
			showProgress(false);
		}
	}
	
	/**
	 * Loads one page of the check-in's comments. A null lastId means the first page. The
	 * constructor sets listTaskRunning on the UI thread when the task is created, so guarded
	 * callers see the flag even before execute runs.
	 */
	private class CommentsTask extends AsyncTask<Void, Void, CheckinComments> {

		private String lastId;
		private Exception ex;

		public CommentsTask(String lastId) {
			this.lastId = lastId;
			listTaskRunning=true;
		}

		@Override
		protected void onPreExecute() {
			showProgress(true);
			// The footer serves as the loading indicator and is only added when it is not already
			// attached.
			if (commentLv.getFooterViewsCount() == 0) {
        		commentLv.addFooterView(lvFooter);
        		commentLv.invalidate();
        	}
		}
		@Override
		protected CheckinComments doInBackground(Void... params) {
			CheckinComments result = null;
			try {
				result = app.getMaopao().checkinComments(checkinId, "checkin",limitStr, lastId);
			} catch (Exception e) {
				ex = e;
			}
			return result;
		}
		@Override
		protected void onPostExecute(CheckinComments checkinComments) {
			// A missing or empty page takes the same branch as an error. It calls showException
			// with whatever ex holds and removes the footer.
			if (checkinComments != null&&checkinComments.getComments()!=null&&checkinComments.getComments().size()>0) {
				Comment tmp;
	        	for(int i=0;i<checkinComments.getComments().size();i++){
	        		tmp=checkinComments.getComments().get(i);
	        		// Avatar downloads start for every user in the page before the rows bind.
	        		// ImgObserver redraws the list as those downloads complete.
	        		imgMan.downloadIfNotExist(tmp.getUser().getPhoto());
	        	}
				// A first-page load clears the group and re-sets the adapter. A paged load appends
				// and only notifies.
				if(lastId==null){
					commentGroup.clear();
					commentGroup.addAll(checkinComments.getComments());
					commentLv.setAdapter(adapter);
				}else{
		        	commentGroup.addAll(checkinComments.getComments());
		            adapter.notifyDataSetChanged();
				}
		        sinceId = checkinComments.getSinceid();
		        // No cursor means this was the last page, so the footer goes away. Exceptions from
		        // removal are ignored.
		        if(sinceId==null) {
		        	try{
		        		commentLv.removeFooterView(lvFooter);
		        		commentLv.invalidate();
		        	}catch (Exception e) {
		        	}
		        }
		        // Tells the other observers of the action manager that this check-in's comment
		        // list was refreshed.
		        actionMan.setActionType(CheckinActionManager.ActionType.RefreshCommentList);
		        actionMan.notifyObservers(checkinId);
			} else {
				showException(ex);
				try{
	        		commentLv.removeFooterView(lvFooter);
	        		commentLv.invalidate();
				}catch (Exception e) {
				}
			}
			showProgress(false);
			// The full-screen progress layout is hidden after the first load completes, whether it
			// succeeded or not.
			progressLay.setVisibility(View.GONE);
			// Cleared last, so no other load can start while this result is still being applied.
			listTaskRunning=false;
		}
	}

	
	private BroadcastReceiver logOutReceiver= new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	private class CommentAdapter extends BaseAdapter{
		private Context context;
		/**
		 * One holder field is shared by the adapter and reassigned on each getView call. It only
		 * holds the row currently being bound.
		 */
		private ViewHolder holder;
		
	    private class ViewHolder {
			private ImageView userHeadIv;
	    	private TextView userNameTv,toUserNameTv,commentWordsTv,commentTimeTv,reTv;
			private ImageButton replyBtn;
		}
		
		public CommentAdapter(Context context){
			this.context=context;
		}
		
	    /**
	     * Turns a "yyyy-MM-dd HH:mm:ss" timestamp into a relative Chinese label, using 30-day
	     * months and 12-month years. For example, 5400 seconds ago gives mDif 90 and hDif 1, which
	     * returns "1小时前". Forty-five days ago gives MDif 1, which returns "1月前". A future time
	     * gives a negative sDif, which returns "刚刚". A parse failure returns null.
	     */
	    private String getTimeDif(String time){
	    	String tmpStr=null;
			try{
				Date dateOld=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time);
				Date dateNov=new Date();
				int sDif,mDif,hDif,dDif,MDif,yDif;
				sDif=(int) ((dateNov.getTime()-dateOld.getTime())/1000);//秒
				if(sDif<60){
					return "刚刚";
				}
				mDif=sDif/60;//分钟
				if(mDif<60){
					return mDif+"分钟前";
				}
				hDif=mDif/60;//小时
				if(hDif<24){
					return hDif+"小时前";
				}
				dDif=hDif/24;//天
				if(dDif<30){
					return dDif+"天前";
				}
				MDif=dDif/30;//月
				if(MDif<12){
					return MDif+"月前";
				}
				yDif=MDif/12;//年
				if(yDif<100){
					return yDif+"年前";
				}
				return "100年以前";
			}catch (Exception e) {
			}
			return tmpStr;
	    }
	    
		@Override
		public int getCount() {
			return commentGroup.size();
		}
		@Override
		public Object getItem(int position) {
			return commentGroup.get(position);
		}
		@Override
		public long getItemId(int position) {
			// The row id is just the position, so it changes when the list is reloaded.
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Comment comment=commentGroup.get(position);
            if(convertView==null){
            	convertView=LayoutInflater.from(context).inflate(R.layout.comment_lv_adapter, null);
            	holder=new ViewHolder();
            	holder.userHeadIv=(ImageView) convertView.findViewById(R.id.userHeadIv);
            	holder.userNameTv=(TextView)convertView.findViewById(R.id.userNameTv);
            	holder.reTv=(TextView)convertView.findViewById(R.id.reTv);
            	holder.toUserNameTv=(TextView)convertView.findViewById(R.id.toUserNameTv);
            	holder.commentWordsTv=(TextView)convertView.findViewById(R.id.commentWordsTv);
            	holder.commentTimeTv=(TextView)convertView.findViewById(R.id.commentTimeTv);
            	holder.replyBtn=(ImageButton)convertView.findViewById(R.id.replyBtn);
            	convertView.setTag(holder);
            }else{
            	holder=(ViewHolder)convertView.getTag();
            }
        	// The fallback avatar depends on gender. Any value other than "male", including null,
        	// gets the girl placeholder.
        	int rsoid=-1;
        	if("male".equals(comment.getUser().getGender()))rsoid=R.drawable.blank_boy;
        	else rsoid=R.drawable.blank_girl;
        	if(comment.getUser().getPhoto()!=null){
        		imgMan.showRequestedImg(holder.userHeadIv, comment.getUser().getPhoto(), -1, rsoid, null, true);
        	}else{
        		holder.userHeadIv.setImageResource(rsoid);
        	}
        	SpannableString userSs=new SpannableString(comment.getUser().getUserName());
        	StringUtils.develiverSpannable(userSs, context, holder.userNameTv.getTextSize());
        	holder.userNameTv.setText(userSs);
        	holder.userNameTv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent=new Intent(context,UserDetailsActivity.class);
					intent.putExtra("com.peltemex.mgt.internal.UserDetailsActivity.EXTRA_USER_PARCEL", comment.getUser());
					startActivity(intent);
				}
			});
        	// The reply-target name and its "re" label appear only when there is a target. Both
        	// are explicitly hidden otherwise, because a recycled row may still show them.
        	if(comment.getToUser()!=null){
            	holder.toUserNameTv.setVisibility(View.VISIBLE);
            	holder.reTv.setVisibility(View.VISIBLE);
            	SpannableString toUserSs=new SpannableString(comment.getToUser().getUserName());
            	StringUtils.develiverSpannable(toUserSs, context, holder.toUserNameTv.getTextSize());
            	holder.toUserNameTv.setText(toUserSs);
            	holder.toUserNameTv.setOnClickListener(new View.OnClickListener() {
    				@Override
    				public void onClick(View v) {
    					Intent intent=new Intent(context,UserDetailsActivity.class);
    					intent.putExtra("com.peltemex.mgt.internal.UserDetailsActivity.EXTRA_USER_PARCEL", comment.getToUser());
    					startActivity(intent);
    				}
    			});
        	}else{
        		holder.toUserNameTv.setVisibility(View.GONE);
        		holder.reTv.setVisibility(View.GONE);
        	}
        	// Null text clears the view, so a recycled row does not keep the previous row's
        	// comment.
        	if(comment.getText()!=null){
	        	SpannableString commentSs=new SpannableString(comment.getText());
	        	StringUtils.develiverSpannable(commentSs, context, holder.commentWordsTv.getTextSize());
	        	holder.commentWordsTv.setText(commentSs);
        	}else{
        		holder.commentWordsTv.setText(null);
        	}
        	holder.commentTimeTv.setText(getTimeDif(comment.getCreated()));
        	// The button has three states: deleted (no action), the current user's own comment
        	// (delete after confirmation), and anyone else's (reply). Clearing the listener on
        	// deleted rows stops a recycled row's earlier action from firing.
        	if(comment.getDeleteflag()){
    			holder.replyBtn.setBackgroundColor(0);
    			holder.replyBtn.setImageResource(R.drawable.comment_deled);
    			holder.replyBtn.setOnClickListener(null);
        	}else{
		        if(app.isMe(comment.getUser().getId())){
				    holder.replyBtn.setBackgroundResource(R.drawable.dig_comment_btn_bg);
				    holder.replyBtn.setImageResource(R.drawable.comment_del);
				    holder.replyBtn.setOnClickListener(new View.OnClickListener() {
				    	@Override
				    	public void onClick(View v) {
				    		new AlertDialog.Builder(CommentListActivity.this)
				    		.setTitle("提示")
				    		.setMessage("确定要删除这条评论吗？")
				    		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				    			@Override
				    			public void onClick(DialogInterface dialog, int which) {
				    				// The comment id is captured when the row binds, so the delete
				    				// targets this row's comment even if the list changes before
				    				// confirmation.
				    				DeleCommentTask task=new DeleCommentTask(checkinId, comment.getId());
				    				task.execute();
				    			}
				    		})
				    		.setNegativeButton("取消", null)
				    		.create().show();
				    	}
				    });
		        }else{
					holder.replyBtn.setBackgroundResource(R.drawable.dig_comment_btn_bg);
					holder.replyBtn.setImageResource(R.drawable.huifu);
					holder.replyBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Opens the input screen for a reply to this row's comment.
							inputImgText("comment",comment.getId());
						}
					});
				}
        	}
			return convertView;
		}
	    
	}

	/**
	 * Image download notifications can arrive on another thread. The Handler is created along with
	 * this observer in onCreate, on the main thread, so the redraw is posted there. This lets
	 * finished avatars appear in rows that are already visible.
	 */
	private class ImgObserver implements Observer{
		
		private Handler handler=new Handler();
		
		@Override
		public void update(Observable observable, Object data) {
			handler.post(new Runnable() {
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
		}
		
	}
	
}
