/*
 * Shows a set of check-ins as horizontally swiped pages, one page per check-in. A shared header
 * (author, time, dig and comment counts, action buttons) follows the current page, and each page
 * has its own scrolling body with the photo or text, venue map, diggers and comments. onCreate
 * reads the "fromType" extra to decide where the data comes from: either the application's
 * hand-off list, which is copied and then emptied, or a first PagesTask fetch. Background tasks
 * write their results back into the shared checkins list by id, then refresh PublicInfo and the
 * page view only when that page still shows the same check-in. Reply text goes through
 * InputCommentActivity and comes back to onActivityResult.
 */
package com.peltemex.mgt.internal.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.imgtext.InputCommentActivity;
import com.peltemex.mgt.internal.mpcamera.CameraUtil;
import com.peltemex.mgt.internal.types.Checkin;
import com.peltemex.mgt.internal.types.CheckinComments;
import com.peltemex.mgt.internal.types.Comment;
import com.peltemex.mgt.internal.types.Data;
import com.peltemex.mgt.internal.types.Group;
import com.peltemex.mgt.internal.types.History;
import com.peltemex.mgt.internal.types.ResponseData;
import com.peltemex.mgt.internal.types.Venue;
import com.peltemex.mgt.internal.types.VenueCheckins;
import com.peltemex.mgt.internal.widget.LoadingImgView;
import com.peltemex.mgt.internal.widget.PagesScrollView;
import com.peltemex.mgt.util.ImgManager;
import com.peltemex.mgt.util.NotificationsUtil;
import com.peltemex.mgt.util.SpanFilter;
import com.peltemex.mgt.util.StringFormatters;
import com.peltemex.mgt.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class CheckinDetailsNewActivity extends Activity {
	private final String TAG = "CheckinDetailsNewActivity";

	/**
	 * Base URL for the static venue map. It ends in "&" so buildGoogleMapUrl can append the size
	 * and marker parameters directly.
	 */
	private static final String GOOGLE_MAP_STATICMAP_URL = "http://maps.google.com/maps/api/staticmap?&zoom=15&maptype=roadmap&format=png&mobile=true&sensor=false&language=zh-cn&";

	/**
	 * The values of the "fromType" extra. Each one chooses how onCreate fills the list, which
	 * server call PagesTask makes, and which header parts PublicInfo redraws.
	 */
	public static final int INTENT_FROM_HOT = 0;
	public static final int INTENT_FROM_TRENDS = 1;
	public static final int INTENT_FROM_VENUE = 2;
	public static final int INTENT_FROM_STRANGER = 3;
	public static final int INTENT_FROM_FRIEND = 4;
	public static final int INTENT_FROM_SEARCHUSER = 5;
	public static final int INTENT_FROM_SINGLEDETAIL = 6;
	public static final int INTENT_FROM_ACTIVITYDETAIL = 7;
	
	/**
	 * Stays -1 when the extra is missing or not one of the known values, and onCreate then
	 * finishes the activity.
	 */
	private int fromType = -1;
	
	private LinearLayout progressLay;
	
	//变量
	private MaopaoApplication app;
	private ImgManager imgMan;
	/**
	 * The one list behind the pager. Every task finds its check-in here by id, and
	 * CheckinDetailTask replaces entries with their fully loaded form.
	 */
	private Group<Checkin> checkins;
	private Handler handler;
	
	private PagesScrollView vFlow;
	private PageAdapter pageAdapter;
	private PublicInfo publicInfo;
	/**
	 * Display width in pixels. It is read again in resetLayout on a configuration change and
	 * drives the page-indicator padding.
	 */
	private int winw;
	/**
	 * The smaller of display width and height, taken once in onCreate. It sizes the photo square,
	 * the map strip and the digger icons, so rotation does not change it.
	 */
	private int border;
	
	/**
	 * Its meaning depends on fromType: a user id for the history sources, a venue id for the venue
	 * source, or a check-in id for the two detail sources.
	 */
	private String mId;
	/**
	 * Paging cursor from the last page fetched. While it is null, the next PagesTask replaces the
	 * list and the near-end prefetch in onPageChanged does not start.
	 */
	private String mSinceId;
	private String mLimit = "10";
	/**
	 * True between PagesTask's onPreExecute and onPostExecute, so swiping cannot start a second
	 * page fetch while one is running.
	 */
	private boolean pageRunning;
	
	/**
	 * Static, so a draft typed into the input screen carries over to later instances of this
	 * activity. It is cleared only after a reply succeeds.
	 */
	private static String replyWords = "";//用于暂时保存评论内容的静态变量
	/**
	 * Target of the pending reply, set just before the input screen opens. A null
	 * comment_commentId makes ReplyTask comment on the check-in itself rather than reply to a
	 * comment.
	 */
	private String comment_checkinId;
	private String comment_commentId;
	private final int toInputImg_comment = 1001;//定义回复请求码

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the page data. The application's hand-off list was already emptied in onCreate.
		checkins.clear();
		Log.e(TAG, "onDestroy");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig){
		// Only the pager width is reset. border and the sizes already set on each page keep their
		// creation-time values.
		super.onConfigurationChanged(newConfig);
		resetLayout(vFlow);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		// On OK, a non-empty text starts ReplyTask for the page last shown in the header
		// (publicInfo.piv), using the ids stored when the input screen was opened.
		if(requestCode == toInputImg_comment && resultCode == RESULT_OK ){//保存评论内容
				replyWords = data.getStringExtra(InputCommentActivity.intent_key_text);
				if(replyWords != null && !replyWords.equals("")){
					PageItemView pageItem = publicInfo.piv;
					new ReplyTask(pageItem, comment_checkinId, comment_commentId, replyWords).execute();
				}else{
					Toast.makeText(this, "评论内容不能为空！", Toast.LENGTH_SHORT).show();
				}
		}else if(requestCode == toInputImg_comment && resultCode == RESULT_CANCELED && data!= null){
			replyWords = data.getStringExtra(InputCommentActivity.intent_key_text);
		}
	}
	
	/**
	 * Gives the pager exactly one display width and the full height, so each page fills the screen
	 * horizontally.
	 */
	private void resetLayout(View pv) {
		WindowManager winMan = getWindowManager();
    	winw = winMan.getDefaultDisplay().getWidth();
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(winw, LinearLayout.LayoutParams.FILL_PARENT);
		pv.setLayoutParams(lp);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.checkin_details_activity);
		
		//变量
		app = (MaopaoApplication) getApplication();
		imgMan = ImgManager.getInstance();
		winw = getWindowManager().getDefaultDisplay().getWidth();
		int winh = getWindowManager().getDefaultDisplay().getHeight();
		// For example, a 480x800 display gives border = 480 in either orientation.
		border = winw > winh?winh:winw;
		checkins = new Group<Checkin>();
		handler = new Handler();
		
		
		progressLay = (LinearLayout)findViewById(R.id.progressLay);
		
		// The pager is built in code and put into pageContainer. PublicInfo finds that container,
		// so it must be constructed before this addView call.
		vFlow = new PagesScrollView(this);
		publicInfo = new PublicInfo(this);
		publicInfo.pageContainer.addView(vFlow);
		resetLayout(vFlow);
		// Runs on every page switch. It updates the shared header, moves the scroll indicator,
		// loads the full check-in if needed and prefetches more pages near the end.
		vFlow.setOnPageChangedListener(new PagesScrollView.OnPageChangedListener(){
			public void onPageChanged(View view, int page) {
				Log.e(TAG, "page=" + page);
				publicInfo.showPage(page, (PageItemView)view);
				if(checkins.size()>1){
					publicInfo.pageTv.setVisibility(View.VISIBLE);
					// Indicator offset is proportional to the page index. For example, width 480
					// with 5 check-ins on page 2 gives 480*2/4 = 240. The last page uses width
					// minus 10 so the bar stays on screen.
					int padding = 0;
					if(page == checkins.size()-1) {
						padding = winw - 10;
					} else {
						padding = winw * page / (checkins.size() - 1);
					}
					publicInfo.scrollBarLine.setPadding(padding, 0, 0, 0);
				}else{
					publicInfo.pageTv.setVisibility(View.INVISIBLE);
				}
				Checkin checkin = checkins.get(page);
				// Pages from a list fetch are partial. Their details (comments, digs, map) come
				// from a CheckinDetailTask for this page view.
				if(!checkin.getIsAll()) {
					new CheckinDetailTask((PageItemView)view, checkin.getId(), false).execute();
				}
				// Prefetches when fewer than three pages remain. For example, with 10 check-ins,
				// pages 8 and 9 trigger it. A null cursor means no further page is known.
				if( (checkins.size()-page)<3 && !pageRunning && mSinceId != null){
					PagesTask task = new PagesTask(mLimit, mId, mSinceId);
					task.execute();
				}
			}    		
    	});
		pageAdapter = new PageAdapter(this);
		
		fromType = getIntent().getIntExtra("fromType", -1);
		// Preloaded list only. mId and mSinceId stay null, so no paging happens for this source.
		if(fromType == INTENT_FROM_HOT){
			progressLay.setVisibility(View.GONE);
			Group<Checkin> transCheckins = app.getTransCheckins();
			checkins.addAll(transCheckins);
			// The shared hand-off list is emptied after its contents are added here, so each
			// hand-off is used once.
			transCheckins.clear();
			int page = getIntent().getIntExtra("page", 0);
			vFlow.setAdapter(pageAdapter, page);
		}else if(fromType == INTENT_FROM_TRENDS){
			progressLay.setVisibility(View.GONE);
			Group<Checkin> transCheckins = app.getTransCheckins();
			checkins.addAll(transCheckins);
			transCheckins.clear();
			vFlow.setAdapter(pageAdapter, 0);
			if(checkins!=null && checkins.size()>0 && checkins.get(0).getUser()!=null){
				mId = checkins.get(0).getUser().getId();
				if(!pageRunning){
					PagesTask task = new PagesTask(mLimit, mId, mSinceId);
					task.execute();
				}
			}
		}else if(fromType == INTENT_FROM_VENUE){
			progressLay.setVisibility(View.GONE);
			Group<Checkin> transCheckins = app.getTransCheckins();
			checkins.addAll(transCheckins);
			// The hand-off list carries the paging cursor in its type field, the same way
			// PagesTask stores the cursor on its result.
			mSinceId = transCheckins.getType();
			transCheckins.clear();
			// Both the start page and the venue id come from the selected entry.
			int page = getIntent().getIntExtra("page", 0);
			// page comes from the intent, so it is range-checked before the venue id is taken from
			// it. The id is set before setAdapter, whose first page may already fetch the next ones.
			if(page >= 0 && page < checkins.size() && checkins.get(page).getVenue() != null)
				mId = checkins.get(page).getVenue().getId();
			vFlow.setAdapter(pageAdapter, page);
		}else if(fromType == INTENT_FROM_STRANGER){
			progressLay.setVisibility(View.GONE);
			Group<Checkin> transCheckins = app.getTransCheckins();
			checkins.addAll(transCheckins);
			mSinceId = transCheckins.getType();
			transCheckins.clear();
			int page = getIntent().getIntExtra("page", 0);
			// The user id comes from the intent here, not from the list.
			mId = getIntent().getStringExtra("userId");
			vFlow.setAdapter(pageAdapter, page);
		}else if(fromType == INTENT_FROM_FRIEND){
			progressLay.setVisibility(View.GONE);
			Group<Checkin> transCheckins = app.getTransCheckins();
			checkins.addAll(transCheckins);
			mSinceId = transCheckins.getType();
			transCheckins.clear();
			int page = getIntent().getIntExtra("page", 0);
			mId = getIntent().getStringExtra("userId");
			vFlow.setAdapter(pageAdapter, page);
		}else if (fromType == INTENT_FROM_SEARCHUSER){
			// Nothing is preloaded. The progress layout stays visible until PagesTask finishes,
			// and the adapter starts with an empty list.
			progressLay.setVisibility(View.VISIBLE);
			mId = getIntent().getStringExtra("userId");
			if(!pageRunning){
				PagesTask task = new PagesTask(mLimit, mId, mSinceId);
				task.execute();
			}
			vFlow.setAdapter(pageAdapter);
		}else if (fromType == INTENT_FROM_SINGLEDETAIL | fromType == INTENT_FROM_ACTIVITYDETAIL){
			progressLay.setVisibility(View.VISIBLE);
			// mId is the single check-in or activity id that PagesTask fetches.
			mId = getIntent().getStringExtra("checkinId");
			if(!pageRunning){
				PagesTask task = new PagesTask(mLimit, mId, mSinceId);
				task.execute();
			}
			vFlow.setAdapter(pageAdapter);
		}else{
			finish();
		}
	}
	
	/**
	 * Fetches one page for the current source, starting from the given cursor. onPostExecute
	 * either replaces the list (null cursor) or appends to it.
	 */
	private class PagesTask extends AsyncTask<Void, Void, Group<Checkin>>{
		private String limit;
		private String id;
		private String sinceId;
		private Exception error;

		public PagesTask(String limit, String id, String sinceId){
			this.limit = limit;
			this.id = id;
			this.sinceId = sinceId;
		}
		@Override
		protected void onPreExecute() {
			// Set on the UI thread before the request starts. onPageChanged checks it before
			// starting another fetch.
			pageRunning = true;
		}
		@Override
		protected Group<Checkin> doInBackground(Void... params) {
			Group<Checkin> result = null;
			try{
				// The user-history sources share one call. The returned cursor is stored in the
				// result's type field for onPostExecute.
				if(fromType == INTENT_FROM_TRENDS
						|fromType == INTENT_FROM_STRANGER
						|fromType == INTENT_FROM_FRIEND
						|fromType == INTENT_FROM_SEARCHUSER){
					History history = app.getMaopao().history(limit, id, sinceId);
					if(history!=null && history.getHistory()!=null && history.getHistory().size()>0){
						result = history.getHistory();
						result.setType(history.getSinceid());
					}
				}else if(fromType == INTENT_FROM_VENUE){
					VenueCheckins venueCheckins = app.getMaopao().venueCheckinPhotos(id, limit, sinceId);
					if(venueCheckins!=null && venueCheckins.getCheckins()!=null && venueCheckins.getCheckins().size()>0){
						result = new Group<Checkin>();
						// Venue photos arrive as nested groups and are flattened in order into one
						// page list.
						for(int i=0; i<venueCheckins.getCheckins().size(); i++){
							for(int j=0; j<venueCheckins.getCheckins().get(i).size(); j++){
								result.add(venueCheckins.getCheckins().get(i).get(j));
							}
						}
						result.setType(venueCheckins.getSinceid());
					}
				}else if(fromType == INTENT_FROM_SINGLEDETAIL){
					Checkin checkin = app.getMaopao().CheckinDetail(id);
					// A detail result is already complete, so it is marked to skip the per-page
					// detail fetch. An id of "0" is treated as not found.
					if(checkin!=null) checkin.setIsAll(true);
					if(checkin!=null && checkin.getId()!=null && !checkin.getId().equals("0")){
						result = new Group<Checkin>();
						result.add(checkin);
					}
				}else if(fromType == INTENT_FROM_ACTIVITYDETAIL){
					Checkin checkin = app.getMaopao().activityDetail(id);
					if(checkin!=null) checkin.setIsAll(true);
					if(checkin!=null && checkin.getId()!=null && !checkin.getId().equals("0")){
						result = new Group<Checkin>();
						result.add(checkin);
					}
				}
			}catch(Exception e){
				error = e;
			}
			return result;
		}
		@Override
		protected void onPostExecute(Group<Checkin> result) {
			pageRunning = false;
			progressLay.setVisibility(View.GONE);
			if(result!= null && result.size()>0){
				// A null cursor marks a first page. The list is replaced, and the index of the
				// check-in already in the header is searched for so the same item stays selected.
				// If it is not found, page 0 is used.
				if(sinceId == null) {
					checkins.clear();
					checkins.addAll(result);
					int index = 0;
					for(int i=0; i<checkins.size(); i++){
						if(publicInfo.checkin!=null && checkins.get(i).getId().equals(publicInfo.checkin.getId())){
							index = i;
							break;
						}
					}
					// Invalidated, not just changed, because the whole list was swapped before the
					// selection is set.
					pageAdapter.notifyDataSetInvalidated();
					vFlow.setSelection(index);
				} else {
					checkins.addAll(result);
					pageAdapter.notifyDataSetChanged();
				}
				// The cursor only moves on a non-empty result. An empty or failed fetch leaves
				// mSinceId as it was.
				mSinceId = result.getType();
			}else{
				if(error != null) NotificationsUtil.ToastReasonForFailure(CheckinDetailsNewActivity.this, error);
				// Only the two detail sources hide the pager and show a not-found message. The
				// list sources keep whatever they already show.
				if(fromType == INTENT_FROM_SINGLEDETAIL){
					publicInfo.nullInfoTv.setVisibility(View.VISIBLE);
					publicInfo.pageContainer.setVisibility(View.GONE);
					publicInfo.nullInfoTv.setText("没有查到此冒泡");
				}else if(fromType == INTENT_FROM_ACTIVITYDETAIL){
					publicInfo.nullInfoTv.setVisibility(View.VISIBLE);
					publicInfo.pageContainer.setVisibility(View.GONE);
					publicInfo.nullInfoTv.setText("没有查到此活动");
				}
			}
		}
	}
	
	/**
	 * Serves one PageItemView per check-in from the shared list. Recycled views are reused and
	 * refilled through showPage.
	 */
	private class PageAdapter extends BaseAdapter {
		private Context context;
		public PageAdapter(Context context) {
			this.context = context;
		}

		public int getCount() {
			return checkins.size();
		}

		public Object getItem(int position) {
			return checkins.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			PageItemView pageItem;
			if(convertView == null) {
				pageItem = new PageItemView(context);
			} else {
				pageItem = (PageItemView)convertView;
			}
			// The size check skips filling when the list is empty.
			if(checkins.size()>0)pageItem.showPage(checkins.get(position));
			return pageItem;
		}
	}
	
	/**
	 * The header views that live in the activity layout rather than in each page. showPage redraws
	 * them for the current page, and notifyPage redraws them when that page's full data arrives.
	 */
	private class PublicInfo {
		private Context context;
		//变量
		private LinearLayout pageContainer;
		private TextView nullInfoTv;
		private LinearLayout scrollBarLine;
		private TextView pageTv;
		/**
		 * The check-in currently shown in the header. Click handlers read it, and it stays null
		 * until the first page is shown.
		 */
		private Checkin checkin;
		private LoadingImgView headView;
		private ImageView isMayorIv;
		private TextView userNameTv;
		private TextView checkinTimeTv;
		private Button digBtn;
		private TextView digTv;
		private Button commentBtn;
		private TextView commentTv;
		private Button operateBtn;
		private int page;
		
		/**
		 * Makes the author area draw only once for sources whose pages all belong to one user.
		 */
		private boolean userOk;

		/**
		 * The page view that belongs to the header's current check-in. The dig, comment and
		 * operate buttons act on it, and onActivityResult sends replies to it.
		 */
		private PageItemView piv;
		
		public PublicInfo(Context context) {
			this.context = context;
			
			pageContainer = (LinearLayout)findViewById(R.id.pageContainer);
			
			nullInfoTv = (TextView)findViewById(R.id.nullInfoTv);
			nullInfoTv.setVisibility(View.GONE);
			
			scrollBarLine = (LinearLayout)findViewById(R.id.scrollBarLine);
			pageTv = (TextView)findViewById(R.id.pageTv);
			Button backBtn = (Button)findViewById(R.id.backBtn);
			backBtn.setOnClickListener(new View.OnClickListener(){

				public void onClick(View v) {
					finish();
				}});
			headView = (LoadingImgView)findViewById(R.id.headView);
			// Placeholder head until a page supplies the author.
			headView.showImg(null, 0, R.drawable.blank_girl, R.drawable.blank_girl, true);
			headView.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					if(checkin!=null 
							&& checkin.getUser()!=null 
							&& checkin.getUser().getId()!=null){
						Intent intent = new Intent(context, UserDetailsActivity.class);
						// Your own id is passed under a different extra key than another user's
						// id.
						if(app.isMe(checkin.getUser().getId())){
							intent.putExtra("com.peltemex.mgt.internal.UserDetailsActivity.EXTRA_USER_NONE", checkin.getUser().getId());
						}else{
							intent.putExtra("com.peltemex.mgt.internal.UserDetailsActivity.EXTRA_USER_ID", checkin.getUser().getId());
						}
						startActivity(intent);
					}
				}});
			isMayorIv = (ImageView)findViewById(R.id.isMayorIv);
			isMayorIv.setVisibility(View.GONE);
			userNameTv = (TextView)findViewById(R.id.userNameTv);
			checkinTimeTv = (TextView)findViewById(R.id.timeTv);
			digBtn = (Button)findViewById(R.id.digBtn);
			digTv = (TextView)findViewById(R.id.digTv);
			digBtn.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					if(checkin !=null) {
						// Ignores taps while a dig request for this page is still running.
						if(!piv.digRunning){
							new DigTask(piv, checkin.getId(), "checkin", "add").execute();
						}
					}
				}});
			commentBtn = (Button)findViewById(R.id.commentBtn);
			commentTv = (TextView)findViewById(R.id.commentTv);
			commentBtn.setOnClickListener(new View.OnClickListener(){

				public void onClick(View v) {
					if(checkin != null){
						// Scrolls the page to the first row after the list header, then opens the
						// input screen. A null comment id marks this as a comment on the check-in.
						piv.lv.setSelection(1);
						comment_checkinId = checkin.getId();
						comment_commentId = null;
						if(checkin.getUser() != null){
							Intent intent = new Intent(context,InputCommentActivity.class); 
							intent.putExtra(InputCommentActivity.intent_key_text, replyWords);
							intent.putExtra(InputCommentActivity.intent_key_hint,"评论  "+checkin.getUser().getUserName()+"  的冒泡");
							startActivityForResult(intent, toInputImg_comment);
						}else{
							Toast.makeText(context, "用户无效！", 0).show();
						}
					}}});
			operateBtn = (Button)findViewById(R.id.operateBtn);
			operateBtn.setOnClickListener(new View.OnClickListener(){

				public void onClick(View v) {
					if(checkin!=null){
						piv.showOperateDialog(checkin);
					}
				}});
		}
		
		/**
		 * Draws the author name and head. A missing gender falls back to the blank_girl
		 * placeholder, and male picks the boy placeholder.
		 */
		private void showUser(){
			if(checkin.getUser()!=null && checkin.getUser().getUserName()!=null){
				SpannableString userSs = new SpannableString(checkin.getUser().getUserName() + "");
				StringUtils.develiverSpannable(userSs, context, userNameTv.getTextSize());
				userNameTv.setText(userSs);
			}else{
				userNameTv.setText("");
			}
			if(checkin.getUser() != null && checkin.getUser().getGender() != null){
				int failedImg = "male".equals(checkin.getUser().getGender())?R.drawable.blank_boy:R.drawable.blank_girl;
				headView.showImg(checkin.getUser().getPhoto(), 40, failedImg, failedImg, true);
			}else{
				headView.showImg(null, 0, R.drawable.blank_girl, R.drawable.blank_girl, true);
			}
		}
		
		/**
		 * Sets the header for a page. The trends source draws the author once. The stranger,
		 * friend and search-user sources wait for notifyPage. All other sources redraw the author
		 * on every page.
		 */
		public void showPage(int page, PageItemView piv) {
			this.page = page;
			this.piv = piv;
			checkin = checkins.get(page);
			if(fromType == INTENT_FROM_TRENDS){
				if(!userOk){
					userOk = true;
					showUser();
				}
			}else if(fromType == INTENT_FROM_STRANGER
					|fromType == INTENT_FROM_FRIEND
					|fromType == INTENT_FROM_SEARCHUSER){
				
			}else{
				showUser();
			}
			if(checkin.ismayor()){
				isMayorIv.setVisibility(View.VISIBLE);
			}else{
				isMayorIv.setVisibility(View.GONE);
			}
			// The time text depends on whether the author is the current user.
			checkinTimeTv.setText(StringFormatters.getDateAge(null, checkin.getCreated(), app.isMe(checkin.getUser())));
			if(checkin.HasDigged()){
				digBtn.setBackgroundResource(R.drawable.checkin_details_dig_digged_bg);
			}else{
				digBtn.setBackgroundResource(R.drawable.checkin_details_dig_press_bg);
			}
			// Counts fall back to "0" when the check-in has no stats.
			if(checkin.getStats()!=null){
				digTv.setText(checkin.getStats().getDiggcount()+"");
				commentTv.setText(checkin.getStats().getCommentcount()+"");
			}else{
				digTv.setText("0");
				commentTv.setText("0");
			}
		}
		
		public void notifyPage(Checkin checkin){
			// A detail result for a page the user has already swiped away does not match the
			// header's check-in, so it is ignored here.
			if(this.checkin.getId().equals(checkin.getId())){
				this.checkin = checkin;
				// The user-history sources draw the author the first time full data arrives. The
				// hot source redraws it with the full data.
				if(fromType == INTENT_FROM_STRANGER
						|fromType == INTENT_FROM_FRIEND
						|fromType == INTENT_FROM_SEARCHUSER){
					if(!userOk){
						userOk = true;
						showUser();
					}
				}else if(fromType == INTENT_FROM_HOT){
					showUser();
				}
				if(this.checkin.HasDigged()){
					digBtn.setBackgroundResource(R.drawable.checkin_details_dig_digged_bg);
				}else{
					digBtn.setBackgroundResource(R.drawable.checkin_details_dig_press_bg);
				}
				if(this.checkin.getStats()!=null){
					digTv.setText(this.checkin.getStats().getDiggcount()+"");
					commentTv.setText(this.checkin.getStats().getCommentcount()+"");
				}else{
					digTv.setText("0");
					commentTv.setText("0");
				}
			}
		}
	}
	
	/**
	 * One page: a ListView whose header holds the photo or text, venue, diggers and comments
	 * title, and whose footer shows loading, a back-to-top button or an empty line. The comments
	 * are the rows. The running flags on this view stop duplicate requests per page.
	 */
	private class PageItemView extends LinearLayout {
		private Context context;
		//变量
		private Checkin checkin;
		private CommentAdapter commentAdapter;
		
		private LoadingImgView picLiv;
		private FrameLayout photoLayA;
		private ImageView photoIvA;
		private LinearLayout photoLayB;
		private TextView checkinWordsTvA;
		private TextView checkinWordsTvB;
		
		private LinearLayout addressLay;
		private TextView addrTv;
		private LoadingImgView addrLiv;
		
		private LinearLayout diggsLine;
		private LinearLayout diggsImgLine;
		
		private LinearLayout commentsTitleLine;
		
		private ListView lv;
		
		private LinearLayout loadingLay;
		private LinearLayout toTopBtnLay;
		private LinearLayout emptyLine;

		private boolean commentsRunning;
		private boolean deleRunning;
		
		private boolean isBottom;
		private String commentsLimit = "30";
		
		private boolean digRunning;
		
		private boolean detailRunning;
		
		/**
		 * Time and picture URL of the last tap on the photo, used to detect a double tap.
		 */
		private long clickTime = 0;
		private String clickStr;
		
		public PageItemView(Context context) {
			super(context);
			this.context = context;
			
			//初始化界面
			LayoutInflater inflater = LayoutInflater.from(context);
			
			//冒泡部分
			View lvHeader = inflater.inflate(R.layout.checkin_details_header, null);
			// Square photo area slightly smaller than border. For example, border 480 gives
			// 470x470 with 5 px above and below.
			LayoutParams layParam = new LayoutParams(border-10, border-10);
			layParam.setMargins(0, 5, 0, 5);
			
			photoLayB = (LinearLayout)lvHeader.findViewById(R.id.photoLayB);
			picLiv = (LoadingImgView)lvHeader.findViewById(R.id.picView);
			picLiv.setLayoutParams(layParam);
			checkinWordsTvB = (TextView)lvHeader.findViewById(R.id.checkinWordsTvb);
			checkinWordsTvB.setPadding(5, 0, 5, 5);
			checkinWordsTvB.setMovementMethod(LinkMovementMethod.getInstance());
			picLiv.setOnClickListener(new View.OnClickListener(){

				public void onClick(View v) {
					// a second tap on the same picture within 500 ms opens the full-size viewer
					if(checkin.getPicurl() != null){
						if(System.currentTimeMillis()-clickTime < 500
								&& checkin.getPicurl().equals(clickStr)){
							// The full-size viewer opens only when the image manager is no longer
							// downloading this URL; otherwise a toast says it is still loading.
							if(!imgMan.isLoading(checkin.getPicurl())){
								Intent intent = new Intent(context,FetchImageForViewIntent.class);
			  					intent.putExtra("com.peltemex.mgt.internal.FetchImageForViewIntent.IMAGE_URL",checkin.getPicurl());
			  					startActivity(intent);
							}else{
								Toast.makeText(context, "图片正在下载中！", 0).show();
							}
						}
						// Recorded on every tap, so the next tap within 500 ms on the same URL
						// counts as a double tap.
						clickTime = System.currentTimeMillis();
						clickStr = checkin.getPicurl();
					}
				}});
			
			// Layout for check-ins without a photo. The text takes the same square size as the
			// photo would.
			photoLayA = (FrameLayout)lvHeader.findViewById(R.id.photoLayA);
			photoIvA = (ImageView)lvHeader.findViewById(R.id.photoIvA);
			photoIvA.setLayoutParams(layParam);
			checkinWordsTvA = (TextView)lvHeader.findViewById(R.id.checkinWordsTva);
			checkinWordsTvA.setMovementMethod(LinkMovementMethod.getInstance());
			checkinWordsTvA.setLayoutParams(layParam);
			
			addressLay = (LinearLayout)lvHeader.findViewById(R.id.addressLay);
			FrameLayout addressFrame = (FrameLayout)lvHeader.findViewById(R.id.addressFrame);
			addrTv = (TextView)lvHeader.findViewById(R.id.addrTv);
			// Reachable only when the venue is present, because showVenue hides addressLay when
			// the venue is null.
			addressFrame.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					Intent intent = new Intent(context,VenueActivity.class);
					intent.putExtra("com.peltemex.mgt.internal.VenueActivity.INTENT_EXTRA_VENUE_ID",checkin.getVenue().getId());
					context.startActivity(intent);
				}});
			addrLiv = (LoadingImgView)lvHeader.findViewById(R.id.addrLiv);
			addrLiv.setScaleType(ImageView.ScaleType.FIT_XY);
			// The map strip is a quarter of border tall. For example, 480 gives 120, which matches
			// the size requested in buildGoogleMapUrl.
			FrameLayout.LayoutParams addrParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, border / 4);
			LinearLayout addrLay = (LinearLayout)lvHeader.findViewById(R.id.addrLay);
			addrLay.setLayoutParams(addrParam);
			addrLay.setPadding(5, 0, 5, 0);
			addrLiv.setLayoutParams(addrParam);
			addrLiv.setPadding(5, 0, 5, 0);
			
			diggsLine = (LinearLayout)lvHeader.findViewById(R.id.diggsLine);
			diggsImgLine = (LinearLayout)lvHeader.findViewById(R.id.diggsImgLine);
			LinearLayout diggsContentLine = (LinearLayout)lvHeader.findViewById(R.id.diggsContentLine);
			diggsContentLine.setPadding(10, 5, 10, 5);
			diggsContentLine.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					Intent intent = new Intent(context, CheckinDigListActivity.class);
					intent.putExtra("com.peltemex.mgt.internal.CheckinDigListActivity.INTENT_EXTRA_CHECKIN", checkin);
					startActivity(intent);
				}});
			
			commentsTitleLine = (LinearLayout)lvHeader.findViewById(R.id.commentsTitleLine);
			
			//评论部分
			View lvFooter = inflater.inflate(R.layout.checkin_details_footer, null);
			loadingLay = (LinearLayout)lvFooter.findViewById(R.id.loadingLay);
			toTopBtnLay = (LinearLayout)lvFooter.findViewById(R.id.toTopBtnLay);
			emptyLine = (LinearLayout)lvFooter.findViewById(R.id.emptyLine);
			Button toTopBtn = (Button)lvFooter.findViewById(R.id.toTopBtn);
			// Setting the adapter again returns the list to its top.
			toTopBtn.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					lv.setAdapter(commentAdapter);
				}});
			
			lv = new ListView(context);
			lv.setVerticalScrollBarEnabled(false);
			lv.setDivider(context.getResources().getDrawable(R.drawable.xuxian_bitmap));
			addView(lv, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			lv.addHeaderView(lvHeader);
			lv.setFooterDividersEnabled(false);
			lv.addFooterView(lvFooter);
			// onScroll records whether the last row (the footer) is visible. When scrolling state
			// changes at the bottom, the next page of comments loads, but only if a cursor exists
			// and no comment load is running.
			lv.setOnScrollListener(new AbsListView.OnScrollListener(){
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
					if(isBottom && checkin.getSinceid()!=null && !commentsRunning){
						new CommentsTask(PageItemView.this, checkin.getId(), commentsLimit, checkin.getSinceid()).execute();
					}
				}
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					isBottom = (firstVisibleItem + visibleItemCount) == totalItemCount;
				}});
		}
		
		/**
		 * With a photo, the text goes under the picture in the B views. Without one, it uses the A
		 * views, and the background image shows only when there is text. Topic and @ spans are
		 * applied before the final spannable pass.
		 */
		private void showShout() {
			if(checkin.getPicurl() != null) {
				if(checkin.getShout()!=null&&!checkin.getShout().trim().equals("")){
					SpannableString shoutSs = SpanFilter.filterTopic(context, checkin.getShout(), true);
					shoutSs = SpanFilter.filterAt(context, shoutSs, true);
					StringUtils.develiverSpannable(shoutSs, context, checkinWordsTvB.getTextSize());
					checkinWordsTvB.setText(shoutSs);
					checkinWordsTvB.setVisibility(View.VISIBLE);
				} else {
					checkinWordsTvB.setVisibility(View.GONE);
				}
			} else {
				if(checkin.getShout()!=null&&!checkin.getShout().trim().equals("")){
					SpannableString shoutSs = SpanFilter.filterTopic(context, checkin.getShout(), true);
					shoutSs = SpanFilter.filterAt(context, shoutSs, true);
					StringUtils.develiverSpannable(shoutSs, context, checkinWordsTvA.getTextSize());
					checkinWordsTvA.setText(shoutSs);
					checkinWordsTvA.setVisibility(View.VISIBLE);
					photoIvA.setVisibility(View.VISIBLE);
				} else {
					checkinWordsTvA.setVisibility(View.GONE);
					photoIvA.setVisibility(View.GONE);
				}
			}
		}
		
		private void showVenue(boolean isDetail) {
			Venue venue = checkin.getVenue();
			// Hidden for the venue source, since every page there belongs to that venue.
			if(venue == null || fromType == INTENT_FROM_VENUE){
				addressLay.setVisibility(View.GONE);
			}else{
				addressLay.setVisibility(View.VISIBLE);
				// The map is requested only once the check-in is fully loaded. Before that, the
				// loading placeholder is shown.
				if(isDetail){
					addrLiv.showGoogleMap(buildGoogleMapUrl(venue.getGeolat(), venue.getGeolong()), 0, R.drawable.web_map_loading, R.drawable.web_map_loading, true);
				}else{
					addrLiv.showGoogleMap(null, 0, R.drawable.web_map_loading, R.drawable.web_map_loading, true);
				}
				addrTv.setText(venue.getName());
			}
		}
		
		private void showDiggs() {
			// Old icons are removed first because page views are recycled between check-ins.
			diggsImgLine.removeAllViewsInLayout();
			if(checkin.getUser() == null){
				diggsLine.setVisibility(View.GONE);
			}else if(!app.isMe(checkin.getUser().getId())) {
				diggsLine.setVisibility(View.GONE);
			} else if(checkin.getDigs() == null || checkin.getDigs().size() <= 0) {
				diggsLine.setVisibility(View.GONE);
			} else {
				diggsLine.setVisibility(View.VISIBLE);
				int diggsMaxCount;
				if(checkin.getDigs().size()>8){
					diggsMaxCount = 8;
				}else{
					diggsMaxCount = checkin.getDigs().size();
				}
				// Up to 8 icons, each border/9 pixels square. For example, border 480 gives
				// 53-pixel icons.
				int imgBorder = border / 9;
				for(int i=0;i<diggsMaxCount;i++){
					LoadingImgView digLiv = new LoadingImgView(context);
					LayoutParams digParam = new LayoutParams(imgBorder, imgBorder);
					digLiv.setLayoutParams(digParam);
					digLiv.setPadding(3, 3, 3, 3);
					diggsImgLine.addView(digLiv);
					int failedImg = R.drawable.blank_boy;
					if("male".equals(checkin.getDigs().get(i).getUser().getGender())){
						failedImg = R.drawable.blank_boy;
					}else{
						failedImg = R.drawable.blank_girl;
					}
					digLiv.showImg(checkin.getDigs().get(i).getUser().getPhoto(), 40, failedImg, failedImg, true);
				}
			}
		}
		
		/**
		 * Refills a recycled page for a check-in. The footer and a fresh comment adapter are set
		 * from the check-in's comments and cursor.
		 */
		private void showPage(Checkin checkin) {
			this.checkin = checkin;
			if(checkin.getPicurl() != null) {
				picLiv.showImg(checkin.getPicurl(), 400, -1, R.drawable.load_img_failed_bg, false);
	    		photoLayB.setVisibility(View.VISIBLE);
	    		photoLayA.setVisibility(View.GONE);
			} else {
				photoLayB.setVisibility(View.GONE);
				photoLayA.setVisibility(View.VISIBLE);
			}
			showShout();
			showVenue(checkin.getIsAll());
			showDiggs();
			if(checkin.getComment() != null && checkin.getComment().size() > 0){
				commentsTitleLine.setVisibility(View.VISIBLE);
			}else{
				commentsTitleLine.setVisibility(View.GONE);
			}
			
			// Footer state: a cursor means more comments can load, so loading is shown. With no
			// cursor, more than 10 comments shows the back-to-top button, and otherwise the empty
			// line is shown.
			if(checkin.getSinceid() == null) {
				if(checkin.getComment() != null && checkin.getComment().size() > 10) {
					loadingLay.setVisibility(View.GONE);
					toTopBtnLay.setVisibility(View.VISIBLE);
					emptyLine.setVisibility(View.GONE);
				} else {
					loadingLay.setVisibility(View.GONE);
					toTopBtnLay.setVisibility(View.GONE);
					emptyLine.setVisibility(View.VISIBLE);
				}
			} else {
				loadingLay.setVisibility(View.VISIBLE);
				toTopBtnLay.setVisibility(View.GONE);
				emptyLine.setVisibility(View.GONE);
			}
			commentAdapter = new CommentAdapter(context, checkin.getComment());
			lv.setAdapter(commentAdapter);
		}
		
		/**
		 * Applies fresh data only if this view still holds the same check-in. It swaps the comment
		 * group into the existing adapter, so the list keeps its scroll position. After a reply,
		 * showFirstItem jumps to the first row.
		 */
		private void notifyPage(Checkin checkin, boolean showFirstItem){
			if(this.checkin.getId().equals(checkin.getId())){
				this.checkin = checkin;
				showVenue(true);
				showShout();
				showDiggs();
				if(checkin.getComment() != null){
					commentAdapter.commentGroup = checkin.getComment();
					commentAdapter.notifyDataSetChanged();
				}
				if(checkin.getComment() != null && checkin.getComment().size() > 0){
					commentsTitleLine.setVisibility(View.VISIBLE);
				}else{
					commentsTitleLine.setVisibility(View.GONE);
				}
				if(this.checkin.getSinceid() == null) {
					if(this.checkin.getComment() != null && this.checkin.getComment().size() > 10) {
						loadingLay.setVisibility(View.GONE);
						toTopBtnLay.setVisibility(View.VISIBLE);
						emptyLine.setVisibility(View.GONE);
					} else {
						loadingLay.setVisibility(View.GONE);
						toTopBtnLay.setVisibility(View.GONE);
						emptyLine.setVisibility(View.VISIBLE);
					}
				} else {
					loadingLay.setVisibility(View.VISIBLE);
					toTopBtnLay.setVisibility(View.GONE);
					emptyLine.setVisibility(View.GONE);
				}
				if(showFirstItem) {
					lv.setSelection(1);
				}
			}
		}

		/**
		 * Returns null when either coordinate is missing. For example, border 480 with coordinates
		 * 10.5 and 20.25 yields the base URL followed by
		 * size=480x120&markers=color:red|10.5,20.25.
		 */
		private String buildGoogleMapUrl(String latitude, String longitude) {
			StringBuffer buffer = null;
			if(latitude != null && longitude != null) {
				buffer = new StringBuffer();
				buffer.append(GOOGLE_MAP_STATICMAP_URL);
				buffer.append("size=");
				buffer.append(border);
				buffer.append("x");
				buffer.append(border / 4);
				buffer.append("&markers=color:red|");
				buffer.append(latitude);
				buffer.append(",");
				buffer.append(longitude);
			}
			return buffer != null ? buffer.toString() : null;
		}

		/**
		 * Comment rows for one page. notifyPage replaces commentGroup directly, and a null group
		 * becomes empty so getCount always works.
		 */
		private class CommentAdapter extends BaseAdapter {
			private Context context;
			private Group<Comment> commentGroup;
			private ViewHolder holder;
			
			public CommentAdapter(Context context, Group<Comment> commentGroup) {
				this.context = context;
				if(commentGroup != null) {
					this.commentGroup = commentGroup;
				} else {
					this.commentGroup = new Group<Comment>();
				}
			}
			
			public int getCount() {
				return commentGroup.size();
			}

			public Object getItem(int position) {
				return commentGroup.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				// Each row uses a ViewHolder stored in the view's tag, so recycled rows skip the
				// findViewById lookups.
				final Comment comment = commentGroup.get(position);
				if(convertView == null) {
					convertView = LayoutInflater.from(context).inflate(R.layout.checkin_details_lv_adapter, null);
					convertView.setPadding(5, 0, 5, 0);
					holder = new ViewHolder();
					holder.userHeadLiv = (LoadingImgView)convertView.findViewById(R.id.userHeadLiv);
					holder.userNameTv = (TextView)convertView.findViewById(R.id.userNameTv);
					holder.reTv = (TextView)convertView.findViewById(R.id.reTv);
					holder.toUserNameTv = (TextView)convertView.findViewById(R.id.toUserNameTv);
					holder.commentWordsTv = (TextView)convertView.findViewById(R.id.commentWordsTv);
					holder.commentTimeTv = (TextView)convertView.findViewById(R.id.commentTimeTv);
					holder.replyBtn = (ImageButton)convertView.findViewById(R.id.replyBtn);
					
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder)convertView.getTag();
				}
				
				int failedImg = R.drawable.blank_boy;
				if("male".equals(comment.getUser().getGender())){
					failedImg = R.drawable.blank_boy;
				}else{
					failedImg = R.drawable.blank_girl;
				}
				holder.userHeadLiv.showImg(comment.getUser().getPhoto(), 40, failedImg, failedImg, true);
				SpannableString userSs = new SpannableString(comment.getUser().getUserName());
				StringUtils.develiverSpannable(userSs, context, holder.userNameTv.getTextSize());
				holder.userNameTv.setText(userSs);
				holder.userNameTv.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(CommentAdapter.this.context, UserDetailsActivity.class);
						intent.putExtra("com.peltemex.mgt.internal.UserDetailsActivity.EXTRA_USER_PARCEL", comment.getUser());
						startActivity(intent);
					}
				});
				// The "re" label and the target name show only for replies to another user.
				if(comment.getToUser() != null) {
					holder.toUserNameTv.setVisibility(View.VISIBLE);
					holder.reTv.setVisibility(View.VISIBLE);
					SpannableString toUserSs = new SpannableString(comment.getToUser().getUserName());
					StringUtils.develiverSpannable(toUserSs, context, holder.toUserNameTv.getTextSize());
					holder.toUserNameTv.setText(toUserSs);
					holder.toUserNameTv.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent intent = new Intent(CommentAdapter.this.context, UserDetailsActivity.class);
							intent.putExtra("com.peltemex.mgt.internal.UserDetailsActivity.EXTRA_USER_PARCEL", comment.getToUser());
							startActivity(intent);
						}
					});
				} else {
					holder.toUserNameTv.setVisibility(View.GONE);
					holder.reTv.setVisibility(View.GONE);
				}
				if(comment.getText() != null) {
					SpannableString commentSs = new SpannableString(comment.getText());
					StringUtils.develiverSpannable(commentSs, context, holder.commentWordsTv.getTextSize());
					holder.commentWordsTv.setText(commentSs);
				} else {
					holder.commentWordsTv.setText(null);
				}
		        holder.commentTimeTv.setText(StringFormatters.getDateAge(null, comment.getCreated(), app.isMe(comment.getUser())));
		        // Three states per row: deleted comments get a fixed icon and no click, the
		        // current user's comments get delete with confirmation, and everyone else's get
		        // reply.
		        if(comment.getDeleteflag()) {
		        	holder.replyBtn.setBackgroundColor(0x00000000);
		        	holder.replyBtn.setImageResource(R.drawable.comment_deled);
		        	holder.replyBtn.setOnClickListener(null);
		        } else if(app.isMe(comment.getUser().getId())) {
		        	holder.replyBtn.setBackgroundResource(R.drawable.comment_del_btn_bg);
		        	holder.replyBtn.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							new AlertDialog.Builder(CommentAdapter.this.context)
							.setTitle("提示")
							.setMessage("确定要删除这条评论吗？")
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								
								public void onClick(DialogInterface dialog, int which) {
									// Uses the page's check-in id with the comment id, so the
									// success path can find and mark the comment in the shared
									// list.
									new DeleCommentTask(PageItemView.this, checkin.getId(), comment.getId()).execute();
								}
							})
							.setNegativeButton("取消", null)
							.create().show();
						}
					});
		        } else {
		        	holder.replyBtn.setBackgroundResource(R.drawable.comment_add_btn_bg);
		        	holder.replyBtn.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// The check-in id comes from the header's current page, not from this
							// view's own check-in field.
							comment_checkinId = checkins.get(publicInfo.page).getId();
							comment_commentId = comment.getId();
							lv.setSelection(1);
							String hint = "回复  "+comment.getUser().getUserName();
							Intent intent = new Intent(context,InputCommentActivity.class); 
							intent.putExtra(InputCommentActivity.intent_key_hint,hint);
							intent.putExtra(InputCommentActivity.intent_key_text, replyWords);
							// The activity's, so the reply comes back to onActivityResult (a View has a
							// startActivityForResult of its own).
							CheckinDetailsNewActivity.this.startActivityForResult(intent, toInputImg_comment);
						}
					});
		        }
				
				return convertView;
			}
			
			private class ViewHolder {
				private LoadingImgView userHeadLiv;
				private TextView userNameTv;
				private TextView reTv;
				private TextView toUserNameTv;
				private TextView commentWordsTv;
				private TextView commentTimeTv;
				private ImageButton replyBtn;
			}
		}
		
		/**
		 * Copies the image manager's file for the URL into a collectionpic folder with a
		 * time-stamped name. A media-scan broadcast follows so gallery apps see the new file.
		 * Returns the success or failure text for a toast, and it runs on the calling thread.
		 */
		private String saveAndScanImg(String url){
    		String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/maopao";
    		String path = imgMan.getFilePath(url);
    		String info = "图片保存失败！";
			FileInputStream fis = null;
			FileOutputStream fos = null;
			try {
				fis = new FileInputStream(path);
				// path is reused. It changes from the cache file to the target folder, then to the
				// new file name.
				path = rootPath+"/collectionpic/";
				File file = new File(path);
				file.mkdirs();
	    		path = path+CameraUtil.createTimeStr()+".jpg";
				fos = new FileOutputStream(path);
				byte[] bys = new byte[1024];
				int len;
				while((len = fis.read(bys)) != -1){
					fos.write(bys, 0, len);
					fos.flush();
				}
				fos.close();
				fis.close();
				File file1 = new File(path);
				Intent intentScan = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				Uri uri = Uri.fromFile(file1);
				intentScan.setData(uri);
				CheckinDetailsNewActivity.this.sendBroadcast(intentScan);
				info = "图片保存成功！";
			} catch (Exception e) {
				info = "图片保存失败！";
			} finally {
				try { if(fos != null) fos.close(); } catch (Exception e) {}
				try { if(fis != null) fis.close(); } catch (Exception e) {}
			}
    		return info;
    	}
		
		/**
		 * A confirmed delete goes through DeleCheckinTask with isSelf true, so success also
		 * removes the page.
		 */
		private void showDeleDialog(final String checkinId){
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("提示");
			builder.setMessage("确定要删 除吗？");
			builder.setPositiveButton(
					"确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if(!deleRunning){
								new DeleCheckinTask(PageItemView.this, checkinId, "delete", true).execute();
							}
						}						
					});
			builder.setNegativeButton("取消", null);
			builder.create().show();
		}
		/**
		 * The menu depends on photo and ownership. With a photo, the owner gets save and delete,
		 * and others get save, notify toggle and report. Without a photo, the owner gets delete,
		 * and others get notify toggle and report. The click handler repeats the same branches so
		 * each index maps to its label.
		 */
		private void showOperateDialog(final Checkin checkin){
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("更多");
			String[] items;
			if(checkin.getPicurl()!=null){
				if(app.isMe(checkin.getUser())){
					items = new String[2];
					items[0] = "保存照片";
					items[1] = "删除冒泡";
				}else{
					items = new String[3];
					items[0] = "保存照片";
					if(checkin.getHasConcerned()){
						items[1] = "有新评论不通知";
					}else{
						items[1] = "有新评论通知我";
					}
					items[2] = "举报";
				}
			}else{
				if(app.isMe(checkin.getUser())){
					items = new String[1];
					items[0] = "删除冒泡";
				}else{
					items = new String[2];
					if(checkin.getHasConcerned()){
						items[0] = "有新评论不通知";
					}else{
						items[0] = "有新评论通知我";
					}
					items[1] = "举报";
				}
			}
			builder.setItems(items, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					if(checkin.getPicurl()!=null){
						if(app.isMe(checkin.getUser())){
							if(which == 0){
								String info = saveAndScanImg(checkin.getPicurl());
								Toast.makeText(PageItemView.this.context, info, Toast.LENGTH_SHORT).show();
							}else if (which == 1){
								showDeleDialog(checkin.getId());
							}
						}else{
							if(which == 0){
								String info = saveAndScanImg(checkin.getPicurl());
								Toast.makeText(PageItemView.this.context, info, Toast.LENGTH_SHORT).show();
							}else if(which == 1){
								// The current state is passed so the task sends the opposite
								// request.
								ConcernTask concernTask = new ConcernTask(checkin.getId(), checkin.getHasConcerned());
    	        				concernTask.execute();
							}else if(which == 2){
								showReportDialog(checkin.getId());
							}
						}
					}else{
						if(app.isMe(checkin.getUser())){
							if(which == 0){
								showDeleDialog(checkin.getId());
							}
						}else{
							if(which == 0){
								ConcernTask concernTask = new ConcernTask(checkin.getId(), checkin.getHasConcerned());
    	        				concernTask.execute();
							}else{
								showReportDialog(checkin.getId());
							}
						}
					}
				}});
			builder.setNegativeButton("取消", null);
			builder.create().show();
		}
		/**
		 * Reuses the comment dialog layout with its word counter hidden. A non-blank reason is
		 * sent through DeleCheckinTask with isSelf false, so the list is left as it is.
		 */
		private void showReportDialog(final String checkinId) {
    		final View dlgView = LayoutInflater.from(context).inflate(R.layout.comment_dlg, null);
    		final EditText dlgEt = (EditText)dlgView.findViewById(R.id.comment_dlg_et);
    		TextView wordsCountTv = (TextView)dlgView.findViewById(R.id.comment_words_count_tv);
    		wordsCountTv.setVisibility(View.GONE);
    		AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("举报");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if(!dlgEt.getText().toString().trim().equals("")){
						if(!deleRunning){
							new DeleCheckinTask(PageItemView.this, checkinId, dlgEt.getText().toString(), false).execute();
						}
					}else{
						Toast.makeText(PageItemView.this.context, "请填写举报理由！", Toast.LENGTH_SHORT).show();
					}
				}
			});
			builder.setNegativeButton("取消", null);
			AlertDialog commentDlg = builder.create();
			commentDlg.setView(dlgView, 0, 0, 0, 0);
			commentDlg.show();
    	}
	}
	
	/**
	 * Loads the full check-in for a page. On success it replaces the list entry by id, marks it
	 * complete and refreshes both header and page. On failure the footer shows the empty line.
	 */
	private class CheckinDetailTask extends AsyncTask<Void, Void, Checkin>{
		private PageItemView pageItem;
		private boolean showFirstItem;
		private Exception ex;
		private String checkinId;
		public CheckinDetailTask(PageItemView pageItem, String checkinId, boolean showFirstItem){
			this.pageItem = pageItem;
			this.checkinId = checkinId;
			this.showFirstItem = showFirstItem;
		}
		@Override
		protected void onPreExecute() {
			// Set before the request. ReplyTask checks it before starting another detail load for
			// this page.
			pageItem.detailRunning = true;
			// Posted to the main-thread handler so the footer change runs after the work already
			// queued there.
			handler.post(new Runnable(){
				public void run() {
					pageItem.loadingLay.setVisibility(View.VISIBLE);
					pageItem.toTopBtnLay.setVisibility(View.GONE);
					pageItem.emptyLine.setVisibility(View.GONE);
				}});
		}
		@Override
		protected Checkin doInBackground(Void... params) {
			Checkin result = null;
			try {
				result = app.getMaopao().CheckinDetail(checkinId);
			} catch (Exception e) {
				ex = e;
			}
			return result;
		}
		@Override
		protected void onPostExecute(Checkin result) {
			pageItem.detailRunning = false;
			// The header and the page each check that they still show this id before applying the
			// result.
			if(result != null && result.getId() != null) {
				for(int i=0; i<checkins.size(); i++){
					if(result.getId().equals(checkins.get(i).getId())){
						result.setIsAll(true);
						checkins.set(i, result);
						break;
					}
				}
				publicInfo.notifyPage(result);
				pageItem.notifyPage(result, showFirstItem);
			} else {
				if(ex != null) {
					NotificationsUtil.ToastReasonForFailure(CheckinDetailsNewActivity.this, ex);
				}
				pageItem.loadingLay.setVisibility(View.GONE);
				pageItem.toTopBtnLay.setVisibility(View.GONE);
				pageItem.emptyLine.setVisibility(View.VISIBLE);
			}
		}
		
	}
	
	/**
	 * Sends either a comment on the check-in or a reply to a comment. On success it clears the
	 * draft and reloads the page so the new comment appears.
	 */
	private class ReplyTask extends AsyncTask<Void, Void, ResponseData>{
		private PageItemView pageItem;
		private Exception ex;
		private String checkinId;
		private String commentId;
		private String text;
		
    	public ReplyTask(PageItemView pageItem, String checkinId, String commentId, String text){
    		this.pageItem = pageItem;
    		this.checkinId = checkinId;
    		this.commentId = commentId;
    		this.text = text;
    	}
    	@Override
    	protected void onPreExecute() {
    		
    	}
    	@Override
    	protected ResponseData doInBackground(Void... params) {
    		ResponseData result = null;
    		try {
    			// A null comment id means the comment goes on the check-in; otherwise the reply
    			// targets the comment id with type "comment".
    			if(commentId == null){
    				result = app.getMaopao().addComment(checkinId, "checkin", text);
    			}else{
    				result = app.getMaopao().addComment(commentId, "comment", text);
    			}
    		} catch (Exception e) {
    			ex = e;
    		}
    		return result;
    	}
    	@Override
    	protected void onPostExecute(ResponseData result) {
    		if(result != null && result.status()) {
    			replyWords = "";
    			if(!pageItem.detailRunning){
    				// Skipped when a detail load is already running, since that load also brings
    				// in the new comment. showFirstItem jumps to the first row.
    				new CheckinDetailTask(pageItem, checkinId, true).execute();
    			}
    		}else {
    			if(ex != null) NotificationsUtil.ToastReasonForFailure(CheckinDetailsNewActivity.this, ex);
    		}
    	}
	}

	/**
	 * Loads the next block of comments, starting after the check-in's stored cursor.
	 */
	private class CommentsTask extends AsyncTask<Void, Void, CheckinComments> {
		private PageItemView pageItem;
		private String checkinId;
		private String limitStr;
		private String lastId;
		private Exception ex;
		public CommentsTask(PageItemView pageItem, String checkinId, String limitStr, String lastId){
			this.pageItem = pageItem;
			this.checkinId = checkinId;
			this.limitStr = limitStr;
			this.lastId = lastId;
		}
		@Override
		protected void onPreExecute() {
			// Checked by the page's scroll listener so reaching the bottom repeatedly starts only
			// one load.
			pageItem.commentsRunning = true;
		}
		@Override
		protected CheckinComments doInBackground(Void... params) {
			CheckinComments result = null;
			try {
				result = app.getMaopao().checkinComments(checkinId, "checkin", limitStr, lastId);
			} catch (Exception e) {
				ex = e;
			}
			return result;
		}
		@Override
		protected void onPostExecute(CheckinComments result) {
			
			pageItem.commentsRunning = false;
			// An empty result leaves the comments and cursor unchanged.
			if(result != null && result.getComments() != null && result.getComments().size()>0) {
				for(int i=0; i<checkins.size(); i++){
					Checkin checkin = checkins.get(i);
					if(checkinId.equals(checkin.getId())) {
						// With a cursor the block is appended to the existing comments; without
						// one it replaces them. Either way the new cursor is stored, and null
						// means no more pages.
						if(checkin.getSinceid()!=null){
							if(checkin.getComment()!=null){
								checkin.getComment().addAll(result.getComments());
							} else {
								checkin.setComment(result.getComments());
							}
						} else {
							checkin.setComment(result.getComments());
						}
						checkin.setSinceid(result.getSinceid());
						
						// Refreshes the view only if it still shows the same check-in after
						// recycling.
						if(checkinId.equals(pageItem.checkin.getId())){
							pageItem.notifyPage(checkin, false);
						}
						break;
					}
				}
			} else {
				if(ex != null) NotificationsUtil.ToastReasonForFailure(CheckinDetailsNewActivity.this, ex);
			}
		}
	}
	/**
	 * Deletes one of the user's own comments. On success the comment keeps its row, marked deleted
	 * as CommentListActivity does, and the page is refreshed; otherwise the reason is shown.
	 */
	private class DeleCommentTask extends AsyncTask<Void, Void, ResponseData>{
		private PageItemView pageItem;
		private Exception ex;
		private String checkinId;
		private String commentId;
		public DeleCommentTask(PageItemView pageItem, String checkinId, String commentId){
			this.pageItem = pageItem;
			this.checkinId = checkinId;
			this.commentId = commentId;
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
			if(result != null && result.status()){
				for(int i=0; i<checkins.size(); i++){
					Checkin checkin = checkins.get(i);
					// The comment row stays in place. Only its flag and text change, and the
					// adapter then draws it with the deleted icon.
					if(checkinId.equals(checkin.getId()) && checkin.getComment() != null){
						for(int j=0; j<checkin.getComment().size(); j++){
							Comment comment = checkin.getComment().get(j);
							if(commentId.equals(comment.getId())){
								comment.setDeleteflag(true);
								comment.setText("该评论已被发表用户删除");
								break;
							}
						}
						pageItem.notifyPage(checkin, false);
						break;
					}
				}
			}else if(result != null){
				// A response with a false status shows the server's message.
				Toast.makeText(CheckinDetailsNewActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
			}else{
				if(ex != null) NotificationsUtil.ToastReasonForFailure(CheckinDetailsNewActivity.this, ex);
			}
		}
	}
	/**
	 * Deletes or reports a check-in with one server call, whose second argument carries "delete"
	 * or the report reason. Only a successful own deletion changes the list.
	 */
	private class DeleCheckinTask extends AsyncTask<Void, Void, Data>{
		private PageItemView pageItem;
		private boolean isSelf;//本人删除
		private Exception ex;
		private String checkinId;
		private String reason;
		public DeleCheckinTask(PageItemView pageItem, String checkinId, String reason, boolean isSelf){
			this.pageItem = pageItem;
			this.checkinId = checkinId;
			this.reason = reason;
			this.isSelf = isSelf;
		}
		@Override
		protected void onPreExecute() {
			pageItem.deleRunning = true;
		}
		@Override
		protected Data doInBackground(Void... params) {
			Data data = null;
			try {
				data = app.getMaopao().DeleteCheckin(checkinId, reason);
			} catch (Exception e) {
				ex = e;
			}
			return data;
		}
		@Override
		protected void onPostExecute(Data result) {
			pageItem.deleRunning = false;
			// The server message is shown for any response that has one, whether or not the
			// request succeeded.
			if(result != null && result.getMessage() != null){
				Toast.makeText(CheckinDetailsNewActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
				if(isSelf && result.status()){
					int position = 0;
					for(int i=0;i<checkins.size();i++){
						Checkin checkin = checkins.get(i);
						if(checkinId.equals(checkin.getId())){
							checkins.remove(i);
							position = i;
							break;
						}
					}
					pageAdapter.notifyDataSetChanged();
					// Fixes the selection after removal. Deleting the last page of three (index 2)
					// leaves size 2, so page 1 is selected. An emptied list is just redrawn.
					if(position == checkins.size() && position >= 1){
						vFlow.setSelection(position - 1);
					}else if(position == checkins.size() && position == 0){
						vFlow.invalidate();
					}
				}
			}else{
				if(ex != null) NotificationsUtil.ToastReasonForFailure(CheckinDetailsNewActivity.this, ex);
			}
			
		}
	}
	/**
	 * Toggles new-comment notifications for a check-in: "del" when already subscribed, "add"
	 * otherwise.
	 */
	private class ConcernTask extends AsyncTask<Void, Void, ResponseData>{
		private Exception ex;
		private boolean concerned;
		private String checkinId;
		public ConcernTask(String checkinId, boolean concerned){
			this.checkinId = checkinId;
			this.concerned = concerned;
		}
		@Override
		protected void onPreExecute() {
		}
		@Override
		protected ResponseData doInBackground(Void... params) {
			ResponseData result = null;
			try{
				result = app.getMaopao().concern(checkinId, concerned?"del":"add");
			}catch(Exception e){
				ex = e;
			}
			return result;
		}
		@Override
		protected void onPostExecute(ResponseData result) {
			if(result != null){
				Toast.makeText(CheckinDetailsNewActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
				for(int i=0;i<checkins.size();i++){
					Checkin checkin = checkins.get(i);
					if(checkin.getId().equals(checkinId)){
						// The local flag is flipped so the next operate menu shows the other
						// label.
						checkin.setHasConcerned(!concerned);
						break;
					}
				}
			}else{
				if(ex != null) NotificationsUtil.ToastReasonForFailure(CheckinDetailsNewActivity.this, ex);
			}
		}
	}
	
	/**
	 * Sends a dig for the check-in, then reloads the page's full data so the header count and dig
	 * button state update through notifyPage.
	 */
	private class DigTask extends AsyncTask<Void, Void, ResponseData>{
		private PageItemView pageItem;
		private Exception ex;
		private String checkinId;
		private String commandStr;
		private String type;
		public DigTask(PageItemView pageItem, String checkinId, String commandStr, String type){
			this.pageItem = pageItem;
			this.checkinId = checkinId;
			this.commandStr = commandStr;
			this.type = type;
		}
		@Override
		protected void onPreExecute() {
			// Set before the request. The header's dig button ignores taps while it is true.
			pageItem.digRunning = true;
		}
		@Override
		protected ResponseData doInBackground(Void... params) {
			ResponseData status = null;
			try{
				status = app.getMaopao().dig(checkinId, commandStr, type);
			}catch(Exception e){
				ex = e;
			}
			return status;
		}
		@Override
		protected void onPostExecute(ResponseData result) {
			pageItem.digRunning = false;
			if(result != null) {
				new CheckinDetailTask(pageItem, checkinId, false).execute();
			} else {
				if(ex != null) NotificationsUtil.ToastReasonForFailure(CheckinDetailsNewActivity.this, ex);
			}
		}
	}
}
