/*
 * Shows a check-in photo in a swipeable pager. onCreate takes the last id from the intent's list
 * as the one to display. The adapter reports three pages, and each new page builds a ListView with
 * a header and footer and starts a CheckinDetail task for that id. When a task finishes, the
 * header it was given gets a square photo frame sized to the shorter screen side, and the image
 * manager loads the picture into it. A logged-out broadcast finishes the activity.
 */
package com.peltemex.mgt.internal.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.peltemex.mgt.Maopao;
import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.control.ClickAction;
import com.peltemex.mgt.internal.control.UITitleBar;
import com.peltemex.mgt.internal.types.Checkin;
import com.peltemex.mgt.util.CheckinActionManager;
import com.peltemex.mgt.util.RemoteImgManager;

import java.util.ArrayList;
import java.util.List;

public class HotPictureGalleryViewPager extends Activity {

	protected int mCurrentPosition;
	private CheckinActionManager mCheckinActionManager;

	private RemoteImgManager mRrm;

	private View viewPagerItem;
	private ViewPager viewPager;
	private HotPictureGalleryPagerAdapter hotPictureGalleryPagerAdapter;
	private LayoutInflater mInflater;
	private View mHeaderView;
	private View mFooterView;
	/**
	 * The initial empty list is replaced in onCreate by the intent's list.
	 */
	private List<CharSequence> checkinIds = new ArrayList<CharSequence>();
	private CharSequence currentId;
	private List<View> mListViews;
	private LinearLayout mEmpty;
	private int ImgHeight;
	static final boolean DEBUG = false;
	private static final String TAG="HotPictureGalleryViewPager";
	private LinearLayout defaultLayout;
	private UITitleBar mtitleBar;
	/**
	 * ViewPager未被操作
	 */
	public static final int SCROLL_STATE_IDLE = ViewPager.SCROLL_STATE_IDLE;
	/**
	 * ViewPager滑动进行中
	 */
	public static final int SCROLL_STATE_DRAGGING = ViewPager.SCROLL_STATE_DRAGGING;

	/**
	 * ViewPager在操作完后进行自动修归位
	 */
	public static final int SCROLL_STATE_SETTLING = ViewPager.SCROLL_STATE_SETTLING;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, so this call
		// must stay above it.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		registerReceiver(mLoggedOutReceiver, new IntentFilter("com.peltemex.mgt.internal.action.LOGGED_OUT"));
		setContentView(R.layout.hotpicture_gallery_viewpager);	
		mEmpty = (LinearLayout)findViewById(R.id.empty);
		viewPager = (ViewPager) findViewById(R.id.scrollpager);
		mtitleBar = (UITitleBar) findViewById(R.id.customeTitle);
		defaultLayout = (LinearLayout) findViewById(R.id.defaultLayout);
		mtitleBar.setTitle("热门浏览 ");
		mtitleBar.setLeftBtnClickListener(new ClickAction(){

			@Override
			public void dealClickAction(View v) {
			    HotPictureGalleryViewPager.this.finish();
				
			}
			
		});
		mtitleBar.setRightBtnClickListener(new ClickAction(){
			@Override
			public void dealClickAction(View v) {
				
				
			}
		});
		hotPictureGalleryPagerAdapter = new HotPictureGalleryPagerAdapter(this);
		viewPager.setAdapter(hotPictureGalleryPagerAdapter);
		
		// Precondition: the extra must be present and non-empty, otherwise the next line throws.
		checkinIds = getIntent()
				.getCharSequenceArrayListExtra("com.peltemex.mgt.internal");
		// The last element is the id to show and is removed from the list, e.g. [a, b, c] gives
		// currentId c and leaves [a, b].
		currentId = checkinIds.remove(checkinIds.size() - 1);
		mListViews = new ArrayList<View>();
		Display display = getWindowManager().getDefaultDisplay();
		int intScreenH = display.getHeight();
		int intScreenW = display.getWidth();
		mCheckinActionManager = ((MaopaoApplication)getApplication()).getCheckinActionManager();
		Log.i(TAG,"currentId="+currentId);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				
				
				
			}
			@Override
			public void onPageSelected(int position) {
				// Updated only on page selection; it starts at 0.
				mCurrentPosition = position;
			}
		});

	}	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mLoggedOutReceiver);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * A null checkin leaves the header untouched and mEmpty visible.
	 */
	private void onTaskCheckinDetailComplete(Checkin checkin,
			Exception ex, View headerView) {
		if (checkin != null) {		
			
		
			
			Log.d(TAG, checkin.toString());
			// headerView is the header of the page that started this task.
			ImageView ivCheckinPhoto = (ImageView) headerView
					.findViewById(R.id.photoIv);
			int intScreenH = getWindowManager().getDefaultDisplay().getHeight();
			int intScreenW = getWindowManager().getDefaultDisplay().getWidth();
			// A square frame on the shorter side, e.g. a 480×800 screen gives a 480×480 photo
			// frame.
			ImgHeight = Math.min(intScreenW, intScreenH);
			FrameLayout imgFrame = (FrameLayout) headerView
					.findViewById(R.id.frameLayout);
			LinearLayout.LayoutParams myParams = new LinearLayout.LayoutParams(
					ImgHeight, ImgHeight);
			imgFrame.setLayoutParams(myParams);
			ProgressBar progress = (ProgressBar) headerView
					.findViewById(R.id.imgProgress);
			imgFrame.setVisibility(View.VISIBLE);
			ivCheckinPhoto.setVisibility(View.VISIBLE);
			mRrm = ((MaopaoApplication) getApplication()).getImgMan();
			// Uses the view and progress bar from the header passed in, so the image lands in the
			// page that started the request.
			mRrm.showRemoteImg(ivCheckinPhoto, checkin.getPicurl(),
					progress, R.drawable.load_img_failed_bg, null);
			
			// Hidden only after a detail arrives, so the empty view stays while loading or after a
			// failed request.
			mEmpty.setVisibility(View.GONE);
			

		}
	}

	/**
	 * Static with an explicit activity reference; the header comes through the constructor because
	 * the adapter overwrites the mHeaderView field for each new page.
	 */
	private static class CheckinDetail extends
			AsyncTask<String, Void, Checkin> {
		private HotPictureGalleryViewPager mActivity;
		private Exception mReason;
		private View mHeaderView;

		public CheckinDetail(HotPictureGalleryViewPager activity, View headerView) {
			mActivity = activity;
			mHeaderView = headerView;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Checkin doInBackground(String... params) {
			Checkin checkin = null;
			try {
				MaopaoApplication app = (MaopaoApplication) mActivity
						.getApplication();
				Maopao maopao = app.getMaopao();
				// Any exception is captured in mReason and the result stays null.
				checkin = maopao.CheckinDetail(params[0]);
			} catch (Exception e) {
				mReason = e;
			}
			return checkin;
		}

		@Override
		protected void onPostExecute(Checkin result) {
			mActivity.onTaskCheckinDetailComplete(result, mReason, mHeaderView);
		}
	}

	// viewpager适配器
	private class HotPictureGalleryPagerAdapter extends PagerAdapter {
		private ListView mListView;
		private Context mContext;

		public HotPictureGalleryPagerAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			// Always three pages, however many ids the intent carried.
			return 3;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			// viewPagerItem, mHeaderView and mFooterView are shared fields replaced on each call,
			// so only locals passed to the task identify this page.
			viewPagerItem = mInflater.inflate(R.layout.hotpicture_gallery_viewpager_item, null);
			mListView = (ListView) viewPagerItem.findViewById(R.id.checkinlistview);
			
			mHeaderView = mInflater.inflate(
					R.layout.checkin_detail_list_header, null);
			mFooterView = mInflater.inflate(R.layout.footerlist, null);
			mListView.addHeaderView(mHeaderView);
			mListView.addFooterView(mFooterView);
			mListView.setSmoothScrollbarEnabled(true);
			// With no adapter a ListView lays out no header; the empty one lets the photo show.
			mListView.setAdapter(new ArrayAdapter<Checkin>(mContext, 0));
			((ViewPager) container).addView(mListView, 0);
			// Each page requests the same currentId.
			new CheckinDetail(HotPictureGalleryViewPager.this, mHeaderView)
					.execute((String) currentId);
			
			// The ListView is the page's key object; isViewFromObject matches it by identity.
			return mListView;
		}

		@Override
		public void destroyItem(View container, int position, Object view) {
			((ViewPager) container).removeView((ListView) view);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// No pager state is saved, and restoreState ignores what it receives.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
	}

	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// Closes the pager when the logged-out broadcast registered in onCreate arrives.
			finish();
		}
	};

}
