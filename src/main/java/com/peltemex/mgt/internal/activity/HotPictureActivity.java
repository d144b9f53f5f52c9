/*
 * Shows a grid of popular photo thumbnails and opens a detail screen for the tapped one. On
 * resume, if no list is held yet, getHotPicsTask fetches up to PIC_COUNT items off the UI thread.
 * Its onPostExecute stores them in StateHolder, gives the cache a fresh map and hands the same
 * Group to GvAdapter. StateHolder holds the list, the bitmap cache and a cancel flag, all shared
 * between the UI thread and the worker thread that loadImg starts. The title bar's right button
 * cancels image loading, recycles the cached bitmaps and fetches again. A logged-out broadcast
 * finishes the activity.
 */
package com.peltemex.mgt.internal.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.control.ClickAction;
import com.peltemex.mgt.internal.control.UITitleBar;
import com.peltemex.mgt.internal.types.Checkin;
import com.peltemex.mgt.internal.types.Group;
import com.peltemex.mgt.internal.types.HotPic;
import com.peltemex.mgt.internal.widget.LoadingImgView;
import com.peltemex.mgt.util.AsyncLoadImage;
import com.peltemex.mgt.util.NotificationsUtil;
import com.peltemex.mgt.util.RemoteImgManager;
import com.peltemex.mgt.util.RemoteResourceManager;

import java.util.HashMap;

public class HotPictureActivity extends Activity {
	    private static final String TAG = "HotPictureActivity";
	   
	    private static boolean DEBUG = false;
	    private static int THUMB_WIDTH_DIP = 75;
	    private static int THUMB_HEIGHT_DIP = 75;
	    /**
	     * Starts as the dip value and is overwritten with a pixel size by initThumbDimention;
	     * THUMB_HEIGHT is then set together with it there.
	     */
	    public static int THUMB_WIDTH =  THUMB_WIDTH_DIP;
	    public static int THUMB_HEIGHT = THUMB_WIDTH;
	    private static final int PIC_COUNT = 48;
	    private static int MENU_REFRESH = 1;
	    
	    private UITitleBar title;
	    private MaopaoApplication application;
	    private GridView gv;
	    private GvAdapter mAdapter;
	    private Exception exception = null;
	    /**
	     * Only ever assigned 0 in this class, so every fetch sends "0" as the since argument.
	     */
	    private int sinceId = 0;
	    private Resources res;
	    BitmapFactory.Options opt;
	    AsyncLoadImage ImageTool;
	    private RemoteResourceManager rrm;
	    
	    private LinearLayout loadingView;
	    private ProgressBar progressBar;
	    private TextView progressText;
	    
	    private StateHolder stateholder;
	    private ProgressDialog mProgressDialog;
	    
		Handler mHandler = new Handler();
		
	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	    	if(DEBUG)
	    		Log.d(TAG, "onCreate()--->>");
	        super.onCreate(savedInstanceState);
	        // Paired with the unregisterReceiver call in onDestroy; both must stay balanced or
	        // Android reports a leaked or unregistered receiver.
	        registerReceiver(mLoggedOutReceiver, new IntentFilter("com.peltemex.mgt.internal.action.LOGGED_OUT"));
	        application = (MaopaoApplication) getApplication();
	        res = getResources();
	        // Must run before the adapter and sample size are set: it assigns gv and, through
	        // initThumbDimention, the pixel THUMB_WIDTH used just below.
	        ensureUI();
	        
	        mAdapter = new GvAdapter();
	        gv.setAdapter(mAdapter);
	        
	        opt = new BitmapFactory.Options();
	        // Integer division, e.g. 75 px at 160 dpi gives 150/75 = 2 (half width and height when
	        // decoding); 112 px at 240 dpi gives 1; above 150 px it gives 0, which BitmapFactory
	        // treats like 1.
	        opt.inSampleSize = 150 / THUMB_WIDTH;
	        ImageTool = application.getImageLoadTool();
			ImageTool.setOpt(opt);
			// Created after ensureUI, which is safe because the listeners registered there read
			// stateholder only when clicked; onResume, which reads it, always runs after onCreate.
			stateholder = new StateHolder();
	    }

	    @Override
	    protected void onDestroy() {
	        super.onDestroy();
	        unregisterReceiver(mLoggedOutReceiver);
	        sinceId = 0;
	        // Raising the flag before clearing stops the loader loop between items and makes late
	        // callbacks drop their bitmaps instead of filling a cache whose bitmaps are being
	        // recycled.
	        stateholder.cancelLoadingImgTask = true;
	        try {
	        stateholder.clear();
	        } catch(Exception e) {
	        	if(DEBUG)
	     	    	Log.d(TAG,e.toString());
	        }
	    }
	    
	    @Override
	    protected void onResume() {
	    	super.onResume();
	    	// A successful fetch leaves hotpics non-null, so returning to the screen reuses it;
	    	// after a failed or empty fetch it stays null and the next resume tries again.
	    	if(stateholder.hotpics == null)
	    		new getHotPicsTask().execute();
	    }

	    @Override
	    protected void onStop() {
	    	super.onStop();
	    	int startP = gv.getFirstVisiblePosition();
	    	int endP = gv.getLastVisiblePosition();
	    	if(DEBUG)
	    		Log.d(TAG,"onStop() --->>>startP:"+startP+" /endP:"+endP);
	    }
	    
	    
	    
	    public void ensureUI() {
	    	if(DEBUG)
	    		Log.d(TAG, "ensureUI()--->>");
	    	// Runs before the layout is inflated so the thumbnail pixel size is known before
	    	// anything uses it.
	    	initThumbDimention();
	        setContentView(R.layout.hotpicture_activity);
	        title = (UITitleBar) findViewById(R.id.hotpic_activity_titleBar);
	        title.setLeftBtnClickListener(new ClickAction(){
	        	public void dealClickAction(View v){
	        		finish();
	        	}
	        });
	        title.initTitleContent("热门照片", -1, -1); 
	        title.setRightBtnClickListener(new ClickAction(){
	        	public void dealClickAction(View v){
	        		// Order matters: cancel, recycle cached bitmaps, then refetch. The flag only
	        		// goes back to false after a fetch that returns items.
	        		stateholder.cancelLoadingImgTask = true;
	        		stateholder.clear();
	        		new getHotPicsTask().execute();
	        		displayLoadingView();
	        	}
	        });
	        title.setIsNetWorkAction(true);
	        
	        gv = (GridView) findViewById(R.id.hotpicture_gallery);
	        gv.setScrollbarFadingEnabled(true);
	        gv.setOnItemClickListener(new AdapterView.OnItemClickListener(){

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Group<Checkin> checkins = new Group<Checkin>();
					// One Checkin per hot picture in list order, so the grid position passed as
					// "page" indexes the same item in the detail screen.
					for(int i = 0;i < stateholder.hotpics.size();i++) {
						Checkin checkin = new Checkin();
						checkin.setId(stateholder.hotpics.get(i).getId());
						// Swaps the size token in the thumbnail URL to request the larger image; a
						// URL without "150x150" is used unchanged.
						String url = stateholder.hotpics.get(i).getPicUrl().replace("150x150", "625x625");
						checkin.setPicurl(url);
						checkins.add(checkin);
					}
					// The list travels through the application object, not the intent; the extras
					// only say which source and which page to open.
					application.setTransCheckins(null, checkins);
							Intent i = new Intent(HotPictureActivity.this, CheckinDetailsNewActivity.class);
						    i.putExtra("fromType", 0);
							i.putExtra("page", position);
					        startActivity(i);
				}
	        	
	        });
	        
	        loadingView = (LinearLayout) findViewById(R.id.hotpicture_loading);
	        progressBar = (ProgressBar)findViewById(R.id.hotpicture_loading_progress);
	        progressText = (TextView)findViewById(R.id.hotpicture_loading_text);
	        displayLoadingView();
	    }
	    
	    /**
	     * Scales to exactly the given size, ignoring aspect ratio, and recycles the source, so
	     * callers must not touch the source bitmap afterwards.
	     */
	    public Bitmap transform(Bitmap source, int fitWidth,int fitHeight) {
	        int targetWidth = fitWidth;
	        int targetHeight = fitHeight;
	        Bitmap b2 = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, true);
	        source.recycle();
	        return b2;
	    }

	    private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {
	        public void onReceive(Context context, Intent intent) {
	            if (DEBUG) Log.d(TAG, "onReceive: " + intent);
	            finish();
	        }
	    };
	  
	   
	    
	    
	    /**
	     * Walks the list on a new thread. Cached URLs only trigger a redraw; others are requested
	     * from the image manager with the sample-size options, and each decoded bitmap is cached
	     * and a redraw posted. mHandler was created on the UI thread at field init, so posting
	     * through it is what lets notifyDataSetChanged run there.
	     */
	    public void loadImg(final Group<HotPic> hotpics) {
	    	new Thread() {
	    		public void run(){
	    				
	    			for(final HotPic hp : hotpics) {
	    				
	    				// Checked once per item, so a refresh or destroy stops the loop before the
	    				// next request.
	    				if(stateholder.cancelLoadingImgTask)
    						break;
	    				if(stateholder.mImageCache.containsKey(hp.getPicUrl()))	{
	    					mHandler.post(new Runnable() {
	    						public void run() {
	    							mAdapter.notifyDataSetChanged();
	    						}
	    					});
	    					continue;
	    				} else {
	    					application.getImgMan().showListenedImg(hp.getPicUrl(), opt, new RemoteImgManager.ImgLoadingListener() {
	    						@Override
	    						public void onLoading(String imgUrl) {
	    							
	    						}
	  
	    						@Override
	    						public void onLoadingOver(final Bitmap bmp, final String imgUrl) {
	    								
	    							// Callbacks can arrive after a refresh or destroy raised the
	    							// flag; such bitmaps and null results are not cached.
	    							if(stateholder.cancelLoadingImgTask || bmp==null)
	    								return;
	    							try{
	    								// Keyed by the HotPic's own URL rather than the callback's
	    								// imgUrl, matching the key checked in the loop.
	    								stateholder.mImageCache.put(hp.getPicUrl(), bmp);
	    								mHandler.post(new Runnable() {
	    									public void run() {
	    										mAdapter.notifyDataSetChanged();
	    									}
	    								});
	    								
	    							} catch (Exception e) {
	    								if(DEBUG)
	    					    		   Log.d(TAG,e.toString());
	    							}
	    							
	    						
	    						}
	    					});
	    				}
	    			}
						
				}
			}.start();
		}
	    
	    public void displayGridView() {
	    	// Skips the work when the grid is already visible, e.g. on a second successful fetch.
	    	if(gv.getVisibility() != View.VISIBLE) {
	    		progressBar.setVisibility(View.GONE);
	    		progressText.setVisibility(View.GONE);
	    		gv.setVisibility(View.VISIBLE);
	    	}
	    }
	    
	    public void displayLoadingView() {
	    	progressBar.setVisibility(View.VISIBLE);
	    	progressText.setText(getResources().getString(R.string.hotpicture_loading_textvalue));
	    	progressText.setVisibility(View.VISIBLE);
	    	gv.setVisibility(View.GONE);
	    	
	    }
	    
	    /**
	     * Leaves progressText visible as displayLoadingView set it, so the failure message
	     * replaces the loading text.
	     */
	    public void displayLoadingFailtureView(String failture) {
	    	gv.setVisibility(View.GONE);
	    	progressBar.setVisibility(View.GONE);
	    	
	    	progressText.setText(failture);
	    }
	    
	    
	    
	    public void initThumbDimention() {
	    	DisplayMetrics metric = new DisplayMetrics();
	    	getWindowManager().getDefaultDisplay().getMetrics(metric);
	        int densityDpi = metric.densityDpi;
	        // Converts dip to pixels: at 240 dpi, 75 × 1.5 = 112.5, truncated to 112; at 160 dpi
	        // it stays 75.
	        THUMB_WIDTH = THUMB_HEIGHT = (int) (THUMB_WIDTH_DIP * (densityDpi / 160f));
	        if(DEBUG)
	        	Log.d(TAG,"picture width/height"+ THUMB_WIDTH);
	    }
	    
	    public void startProgressDialog(String title,String message) {
	    	mProgressDialog = ProgressDialog.show(this, title, message);
	    }
	   
	    public void stopProgressDialog() {
	    	// Requires a prior startProgressDialog call, since mProgressDialog is otherwise null.
	    	mProgressDialog.cancel();
	    }
	    
	  

	    /**
	     * After setItems its hotpics field is the same Group object as stateholder.hotpics, so
	     * changes through either reference affect both.
	     */
	    class GvAdapter extends BaseAdapter {
	        Group<HotPic> hotpics;
	        private LayoutInflater mInflater;
	        public GvAdapter() {
	        	 mInflater = LayoutInflater.from(HotPictureActivity.this);
	        }
	        
	        public void setItems(Group<HotPic> items) {
	        	hotpics = items;
	        }
	 
	        public void addItem(final HotPic hp) {
	        	hotpics.add(hp);
	        }
	        
	        public int getCount() {
	        	// A null list counts as empty, which lets the grid hold this adapter before any
	        	// fetch has finished.
	        	return (hotpics == null) ? 0 : hotpics.size();
	        }

	        public Object getItem(int position) {
	        	return hotpics.get(position);
	        }
	        
	        @Override
	        public View getView(int position, View convertView, ViewGroup parent) {
	        	final ViewHolder holder;
	            // Reused rows keep their ViewHolder in the view tag, so findViewById runs only
	            // when a row is first inflated.
	            if(convertView != null) {
	            	holder = (ViewHolder)convertView.getTag();
	            }
	            else {	
			            holder = new ViewHolder();
			            convertView = mInflater.inflate(R.layout.hotpicture_gallery_item, null);
						holder.picView = (LoadingImgView)convertView.findViewById(R.id.picView);
			            convertView.setTag(holder);
	            }
						HotPic hp = (HotPic)getItem(position);
			            String picurl = hp.getPicUrl();
			           // LoadingImgView fetches the picture by URL itself, so the grid shows
			           // images whether or not loadImg has filled the cache.
			           holder. picView.showImg(picurl, 80, R.drawable.white_bg, R.drawable.white_bg, true);
			            if(!TextUtils.isEmpty(picurl)){
							stateholder.mImageCache.containsKey(picurl);
						}
			            
	            return convertView;
	        }

	        /**
	         * Empties the shared Group and drops the reference; addItem then needs a new setItems
	         * first.
	         */
	        public void clear() {
	        	hotpics.clear();
	        	hotpics = null;
	        }
	        
	        @Override
	        public long getItemId(int position) {
	            // Ids are positions, so they shift if the list changes.
	            return position;
	        }

	        class ViewHolder {
	        	LoadingImgView picView;
	        }

	    }

	    /**
	     * Shows the failure toast for the activity's exception field; it must run on the UI thread
	     * to show a toast.
	     */
	    class ToastReson implements Runnable {
	        public void run() {
	            NotificationsUtil.ToastReasonForFailure(HotPictureActivity.this, exception);
	        }
	    }
	    
	    class getHotPicsTask extends AsyncTask<Void,Void,Group<HotPic>> {
	    	Exception mReason;
	    	@Override
	    	protected Group<HotPic> doInBackground(Void... arg0) {
				Group<HotPic> hotpics = null;
				try{
				hotpics = application.getMaopao().hotPics(String.valueOf(sinceId),String.valueOf(PIC_COUNT));
				}catch(Exception e){
					mReason = e;
				}
				return hotpics;
			}
			
			protected void onPostExecute(Group<HotPic> result) {
				super.onPostExecute(result);
				try {
					title.onNetworkActivityEnd();
				// A null or empty result without an exception changes nothing, so the loading view
				// stays on screen.
				if((result == null)|| (result.size() <= 0)) {
					if(mReason != null) {
						NotificationsUtil.ToastReasonForFailure(HotPictureActivity.this,mReason);
						displayLoadingFailtureView(mReason.getMessage());
						title.onNetworkActivityEnd();
					}
					
				} else {
					displayGridView();
					stateholder.hotpics = result;
					// Replaces the map with one whose initial capacity is the item count, e.g. 48
					// for a full page; the old bitmaps were recycled by clear on refresh.
					stateholder.rebuildCache(result.size());
					if(mAdapter != null) {
						mAdapter.setItems(stateholder.hotpics);
						mAdapter.notifyDataSetChanged();
						// Re-arms image loading, but only when the adapter exists.
						stateholder.cancelLoadingImgTask = false;
					}	
				}
				} catch (Exception e) {
					if(DEBUG)
				    	Log.d(TAG,"##getHotPicsTask - onPostExecute() -->"+e);
				}
			}
			
			protected void onPreExecute() {
				super.onPreExecute();
				// Runs on the UI thread before doInBackground, so the loading view shows during
				// the request.
				displayLoadingView();
			}
	    }
	    
	    /**
	     * Kept separate from the adapter so the list, cache and cancel flag can be reset as one
	     * unit from refresh and onDestroy.
	     */
	    class StateHolder {
	    	Group<HotPic> hotpics;
	    	HashMap<String, Bitmap> mImageCache;
	    	boolean cancelLoadingImgTask = false;
	    	public void clear() {
	    		try {
		    		// The cache is created in the same step that sets hotpics, so a non-null list
		    		// means the map exists.
		    		if(hotpics != null) {
		    			
		    			for(Bitmap bm : mImageCache.values())	{
		    				// Skips null and already-recycled entries, since recycling twice is
		    				// not needed.
		    				if(bm != null && !bm.isRecycled())
		    					bm.recycle();
		    			}
		    			mImageCache.clear();
		    		 }
	    		}catch(Exception e) {
	    			if(DEBUG)
					    Log.d(TAG, "##clear() -->>"+e);
	    		}
	    	}
	    	
	    	public void rebuildCache(int capability) {
	    		mImageCache = new HashMap<String, Bitmap>(capability);
	    	}
	    }

	}
