/*
 * Shows one venue passed in the launching intent: its name and full address, buttons to dial its
 * phone or open its tips, and a WebView that renders a bundled HTML map template with the venue's
 * latitude and longitude filled in. The title bar's right button opens a report menu. One choice
 * starts an error-report activity; the other two, after confirmation, run an AsyncTask that sends
 * a close or duplicate report for the venue id. Both tasks wrap their work in startProgressBar and
 * stopProgressBar, which share a set of running task ids. A logged-out broadcast, registered in
 * onCreate and unregistered in onDestroy, finishes the activity.
 */
package com.peltemex.mgt.internal.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.control.ClickAction;
import com.peltemex.mgt.internal.control.UITitleBar;
import com.peltemex.mgt.internal.types.ResponseData;
import com.peltemex.mgt.internal.types.Venue;
import com.peltemex.mgt.util.NotificationsUtil;
import com.peltemex.mgt.util.StringFormatters;
import com.peltemex.mgt.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;

/**
 * 地点地图
 * 
 */
public class VenueWebMapActivity extends Activity {
    public static final String TAG = "VenueWebMapActivity";
    public static final boolean DEBUG = false;
    
    /**
     * Key for the Venue parcelable the caller must supply; onCreate finishes the activity at once
     * when it is absent.
     */
    public static final String INTENT_EXTRA_VENUE =
        "com.peltemex.mgt.internal.VenueWebMapActivity.INTENT_EXTRA_VENUE";
    public static final String INTENT_EXTRA_LOCATION =
        "com.peltemex.mgt.internal.VenueWebMapActivity.INTENT_EXTRA_LOCATION";   
    
    /**
     * Holds the venue every UI step and background task reads; it can be taken from
     * getLastNonConfigurationInstance instead of the intent.
     */
    private StateHolder mStateHolder;
    private WebView myWebView = null;
    /**
     * Loading overlay, made visible when a page starts and hidden when it finishes.
     */
    private LinearLayout progressview;
    
    private UITitleBar mtitleBar;
	/**
	 * Last close task started, kept so executeTask can tell whether one is still pending or
	 * running.
	 */
	private CloseVenueTask mCloseVenueTask;
	
	/**
	 * Ids of tasks that currently want the progress indicator; window progress is hidden only once
	 * this is empty.
	 */
	private final HashSet<Object> mProgressBarTasks = new HashSet<Object>();
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Handle when the user has been logged out.
        registerReceiver(mLoggedOutReceiver,
            new IntentFilter("com.peltemex.mgt.internal.action.LOGGED_OUT"));
        
        setContentView(R.layout.venue_web_map_activity);
       
        // A retained StateHolder is reused as is, so the intent is read only when none is
        // available.
        final Object retained = getLastNonConfigurationInstance();
        if (retained != null && retained instanceof StateHolder) {
            mStateHolder = (StateHolder) retained;
        } else {
            mStateHolder = new StateHolder();

            // Make sure we got the venue.
            if (!getIntent().hasExtra(INTENT_EXTRA_VENUE)) {
                Log.e(TAG, "VenueMapActivity requires a venue parcel its intent" +
                		" extras.");
                // Returning here keeps ensureUi from running, since it dereferences the venue on
                // its first lines.
                finish();
                return;
            }
            
            // Get the venue.
            mStateHolder.setVenue(
                (Venue)getIntent().getExtras().getParcelable(INTENT_EXTRA_VENUE));
        }

        // ensureUi must run first: it calls setTitle with the venue name, and ensureUiTitle copies
        // getTitle() into the title bar.
        ensureUi();
        ensureUiTitle();
    }

    //关闭场地请求
    private void executeTask() {
    	
		// A previous task that is not FINISHED is cancelled first; if cancel fails and the task is
		// not cancelled, a toast is shown and no second task starts.
		if ((mCloseVenueTask != null )
				&& (mCloseVenueTask.getStatus() != CloseVenueTask.Status.FINISHED)) {
			if (!mCloseVenueTask.cancel(true) && !mCloseVenueTask.isCancelled()) {
				Toast.makeText(this, "\u6b63\u5728\u6267\u884c\u5f53\u524d\u4efb\u52a1\u3002",0).show();
				return;
			}
		}
		
		// execute() returns the task itself, so the cast stores the running instance for the next
		// check.
		mCloseVenueTask = (CloseVenueTask) new CloseVenueTask().execute();
	}
    
  //-----------UI----------
    
    private void ensureUiTitle() {
        // The activity title copied here was already set from the venue name by ensureUi.
        mtitleBar = (UITitleBar)findViewById(R.id.titleBar);
        mtitleBar.setTitle(getTitle().toString());
        mtitleBar.setLeftBtnClickListener(new ClickAction() {
			@Override
			public void dealClickAction(View v) {
				finish();
			}        	
        });
        mtitleBar.initRightBtn(null, -1, R.drawable.venue_more, true);
        mtitleBar.setRightBtnClickListener(new ClickAction() {
			@Override
			public void dealClickAction(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(VenueWebMapActivity.this);
		    	builder.setTitle("\u5730\u70b9\u62a5\u9519");
		    	builder.setItems(R.array.report_items, 
		    		new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int item) {
		            	// Item positions follow the report_items array: 0 opens the error-report
		            	// screen with the venue, 1 confirms and then runs the close report, 2
		            	// confirms and then runs the duplicate report.
		            	if (item == 0) {
		            		//地点报错
		            		Intent intent = new Intent(VenueWebMapActivity.this, ReportVenueErrorActivity.class);
		            		intent.putExtra("com.peltemex.mgt.internal.ReportVenueErrorActivity.INTENT_EXTRA_VENUE", 
		            							mStateHolder.mVenue);
		            		startActivity(intent);
		            	}else if (item == 1) {
		            		//提示关门
		            		AlertDialog.Builder builder = new AlertDialog.Builder(VenueWebMapActivity.this);
		            		builder.setTitle(R.string.friendsactivity_alert_title)
		            		.setIcon(android.R.drawable.ic_dialog_info)
		            		.setMessage("\u4f60\u771f\u7684\u8981\u63d0\u793a\u8fd9\u4e2a\u5730\u70b9\u5df2\u7ecf\u5173\u95ed\u4e48?")
		            		.setPositiveButton(getString(R.string.friendsactivity_alert_btn_ok),
		            				new DialogInterface.OnClickListener() {
		            			public void onClick(DialogInterface dialog, int which) {
		            				executeTask();
		            			}
		            		})
		            		.setCancelable(true)
		            		.setNegativeButton(getString(R.string.friendsactivity_alert_btn_cancel), null);
		            		AlertDialog alertdialog = builder.create();
		            		alertdialog.show();
		            	}else if (item == 2) {
		            		//提示重复
		            		AlertDialog.Builder builder = new AlertDialog.Builder(VenueWebMapActivity.this);
		            		builder.setTitle(R.string.friendsactivity_alert_title)
		            		.setIcon(android.R.drawable.ic_dialog_info)
		            		.setMessage("\u4f60\u771f\u7684\u8981\u63d0\u793a\u8fd9\u4e2a\u5730\u70b9\u91cd\u590d\u4e48?")
		            		.setPositiveButton(getString(R.string.friendsactivity_alert_btn_ok),
		            				new DialogInterface.OnClickListener() {
		            			public void onClick(DialogInterface dialog, int which) {
		            				// Started directly, without the pending-task check that
		            				// executeTask applies to close reports.
		            				new RepeatVenueTask().execute();		                          
		            			}
		            		})
		            		.setCancelable(true)
		            		.setNegativeButton(getString(R.string.friendsactivity_alert_btn_cancel), null);
		            		AlertDialog alertdialog = builder.create();
		            		alertdialog.show();
		            	}
		            	// Dismisses only the list dialog; a confirmation dialog opened above stays
		            	// on screen.
		            	dialog.dismiss();
		            }
		    	});
		    	builder.setNegativeButton("\u53d6\u6d88", null);
		    	AlertDialog alertdialog = builder.create();
		    	alertdialog.show();
			}        	
        });
    }
    
    private void ensureUi() {
        // Place name and address.
    	TextView tvVenueTitle = (TextView) this.findViewById(R.id.venueActivityName);
    	TextView tvVenueAddress = (TextView) this.findViewById(R.id.venueActivityAddress);
        
        SpannableString ss = new SpannableString(mStateHolder.getVenue().getName());
       	StringUtils.develiverSpannable(ss, this, tvVenueTitle.getTextSize());
       	tvVenueTitle.setText(ss);
         
        tvVenueAddress.setText(StringFormatters.getVenueLocationFull(mStateHolder.getVenue()));
        
        Button btn_phone = (Button) this.findViewById(R.id.venuePhone);
        // The number is read once at setup; an empty or null value shows a toast instead of
        // opening the dialer.
        final String phone = mStateHolder.getVenue().getPhone();
        btn_phone.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v) {
        		// Start a phone intent.
        		if (!TextUtils.isEmpty(phone)) {
        			// ACTION_DIAL only opens the dialer with the number filled in; the catch
        			// covers devices with no activity to handle it.
        			try {
        				Intent dial = new Intent();
        				dial.setAction(Intent.ACTION_DIAL);
        				dial.setData(Uri.parse("tel:" + phone));
        				startActivity(dial);
        			} catch (Exception ex) {
        				Log.e(TAG, "Error starting phone dialer intent.", ex);
        				Toast.makeText(VenueWebMapActivity.this, "\u5bf9\u4e0d\u8d77, \u65e0\u6cd5\u62e8\u6253\u7535\u8bdd!",
        						Toast.LENGTH_SHORT).show();
        			}
        		} else {
        			Toast.makeText(VenueWebMapActivity.this, "\u6b64\u5730\u70b9\u65e0\u7535\u8bdd\u4fe1\u606f",
        					Toast.LENGTH_SHORT).show();
        		}
        	}
        });
        
        Button btn_tip = (Button) this.findViewById(R.id.venueTip);
        btn_tip.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v) {
        	    Intent intent = new Intent(VenueWebMapActivity.this, VenueTipsActivity.class);
        	    intent.putExtra("com.peltemex.mgt.internal.VenueTipsActivity.INTENT_EXTRA_VENUE", mStateHolder.getVenue());
        	    startActivity(intent);
           	}
        });
      
        progressview =(LinearLayout) findViewById(R.id.progressview);
        myWebView = (WebView) findViewById(R.id.webview);
        myWebView.getSettings().setJavaScriptEnabled(true); 
        myWebView.setVerticalScrollBarEnabled(false);
        myWebView.setHorizontalScrollBarEnabled(false);

        myWebView.setWebViewClient(new WebViewClient() {
        	// Every link opens in this same WebView rather than another app; returning true tells
        	// WebView the host handled the load.
        	public boolean shouldOverrideUrlLoading(WebView view, String url) {
			    view.loadUrl(url);
			    return true;
			}
        	public void onPageFinished(WebView view, String url) {
        		progressview.setVisibility(View.GONE);
        		super.onPageFinished(view, url);
    	    };
    	    public void onPageStarted(WebView view, String url, Bitmap favicon) {
    	    	progressview.setVisibility(View.VISIBLE);
    	    	super.onPageStarted(view, url, favicon);
    	    };
        });
        myWebView.setWebChromeClient(new WebChromeClient() {
            // JavaScript alerts become a native dialog that cannot be dismissed by back, so its OK
            // button is the only way out, and result.confirm() there releases the waiting script;
            // returning true marks the alert as handled.
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(VenueWebMapActivity.this);
                builder.setTitle("\u63d0\u793a\u5bf9\u8bdd\u6846");
                builder.setMessage(message);
                builder.setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        result.confirm();
                    }
                });
                builder.setCancelable(false);
                builder.create();
                builder.show();
                return true;
            };

            public void onProgressChanged(WebView view, int newProgress) {
            	super.onProgressChanged(view, newProgress);
            }

            public void onReceivedTitle(WebView view, String title) {
            	super.onReceivedTitle(view, title);
            }
        }); 
        // The http base URL gives the inline HTML an origin for resolving relative references; if
        // loadHtml fails, the WebView receives an empty string.
        myWebView.loadDataWithBaseURL("http://localhost/map.html", loadHtml(mStateHolder.getVenue().getGeolat(), mStateHolder.getVenue().getGeolong()),"text/html", "UTF-8", null);
     
        // The string resource takes the venue name as a format argument; ensureUiTitle later reads
        // this title.
        setTitle(getString(R.string.venue_map_activity_title, mStateHolder.getVenue().getName()));
        
    }
    
    /**
     * The set ignores a duplicate id, so starting the same id twice leaves one entry.
     */
    public void startProgressBar(String taskId) {
		mProgressBarTasks.add(taskId);
		mtitleBar.setIsNetWorkAction(true);
		mtitleBar.onNetworkActivityStart();
        setProgressBarIndeterminateVisibility(true);
	}
    
    /**
     * The title bar indicator is switched off on every call, but window progress is hidden only
     * when this id was present and the set is then empty. Example: with A and B running, stopping
     * A keeps window progress, and stopping B hides it.
     */
    public void stopProgressBar(String taskId) {
		boolean removed = mProgressBarTasks.remove(taskId);
		mtitleBar.setIsNetWorkAction(false);
		mtitleBar.onNetworkActivityEnd();
		
		if ((removed) && 
				(mProgressBarTasks.isEmpty())) {
			setProgressBarIndeterminateVisibility(false);
		}
	}
    
    /**
	 * Detects when user is logged out,
	 * then closes the activity.
	 */
	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {
		// Finishes on the logged-out broadcast so the venue screen does not stay open after
		// logout.
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};
	
	/**
	 * Reads the asset html/map.html into memory and replaces the first occurrence of each
	 * placeholder token with the given coordinates. replaceFirst treats the token as a regex and
	 * the coordinate as a replacement string. Returns an empty string if the asset cannot be
	 * opened or read.
	 */
	private String loadHtml(String myLat, String myLng) {
	    // Read the raw HTML and insert our data.
	    InputStream input = null;
	    try {
	        input = getAssets().open("html/map.html");
	        
	        ByteArrayOutputStream result = new ByteArrayOutputStream(4096);
	        byte[] buffer = new byte[1024];
	        while (true) {
	            // read returns -1 at end of stream, or else a byte count that may be below 1024,
	            // so only that many bytes are written.
	            int amountRead = input.read(buffer);
	            if (amountRead == -1) {
	                break;
	            }
	            
	            result.write(buffer, 0, amountRead);
	        }
	        
	        // Decoding happens once, after all bytes are collected, so a multi-byte UTF-8
	        // character split across two chunks still decodes correctly.
	        String resultStr = result.toString("UTF-8");
	        resultStr = resultStr.replaceFirst("myMapLat", myLat);
	        resultStr = resultStr.replaceFirst("myMapLng", myLng);
	        
	        // Return.
	        return resultStr;
	        
	    } catch (IOException ex) {
	        
	    } finally {
	        if (input != null) {
	            try {
	                input.close();
	            } catch (IOException e) {}
	        }
	    }
	    
	    // Reached only after an IOException while opening or reading the asset.
	    return "";
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Pairs with registerReceiver in onCreate, which runs before the missing-extra finish, so
		// the receiver is always registered here.
		unregisterReceiver(mLoggedOutReceiver);
		
	}
    
	/**
	 * Holds the venue shown by this activity.
	 */
	private static class StateHolder {
		
		/**
		 * Read by ensureUi, the report menu and both tasks, which send its id.
		 */
		private Venue mVenue;
		
	    public StateHolder() { }
	    
		public Venue getVenue() {
			return mVenue;
		}
		public void setVenue(Venue mVenue) {
			this.mVenue = mVenue;
		}
	}
	
	/**
	 * Sends a close report for the venue id off the UI thread and toasts the outcome. A null
	 * result means the call threw, and mReason holds the cause, or that it returned null. The
	 * progress id is started in onPreExecute and stopped on both completion and cancellation.
	 */
	private class CloseVenueTask extends AsyncTask<Void, Void, ResponseData> {
		private static final String PROGRESS_BAR_TASK_ID = "VenueWebMapActivityCloseVenueTask";
		/**
		 * Written on the background thread and read in onPostExecute; AsyncTask runs those two in
		 * order.
		 */
		private Exception mReason;
		
		@Override
		public void onPreExecute() {
			startProgressBar(PROGRESS_BAR_TASK_ID);
		}

		@Override
		public ResponseData doInBackground(Void... params) {
			ResponseData resp = null;
			try {
				MaopaoApplication app =
					(MaopaoApplication)getApplication();
		        // Any exception is caught so that onPostExecute sees a null result rather than the
		        // task failing.
		        resp = app.getMaopao().venueClose(mStateHolder.mVenue.getId());
			} catch (Exception ex) {
				mReason = ex;
			}
			
			return resp;
		}
		
		@Override
		public void onPostExecute(ResponseData result) {
			try {
				if (result == null) {
					NotificationsUtil.ToastReasonForFailure(VenueWebMapActivity.this, mReason);
					
				} else {
					boolean mSuccess = result.status();
					String mReponseMessage = result.getMessage();
					if (mSuccess) {
						// On success a fixed toast is shown; otherwise the server's message is
						// shown as is.
						Toast.makeText(VenueWebMapActivity.this, "\u611f\u8c22\u60a8\u63d0\u4ea4\u9519\u8bef\uff0c\u6211\u4eec\u5c06\u53ca\u65f6\u5ba1\u6838!", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(VenueWebMapActivity.this, mReponseMessage, Toast.LENGTH_SHORT).show();
					}
				}
				
			} finally {
				// The finally block stops the progress id even if showing a toast throws.
				stopProgressBar(PROGRESS_BAR_TASK_ID);
			}
		}

		/**
		 * Runs instead of onPostExecute when executeTask cancels this task, so the progress id
		 * still has to be released here.
		 */
		@Override
		public void onCancelled() {
			stopProgressBar(PROGRESS_BAR_TASK_ID);
		}
		
	}
	
	/**
	 * Same flow as CloseVenueTask, but sends a duplicate report through venueRepeat under its own
	 * progress id.
	 */
	private class RepeatVenueTask extends AsyncTask<Void, Void, ResponseData> {
		private static final String PROGRESS_BAR_TASK_ID = "VenueWebMapActivityRepeatVenueTask";
		private Exception mReason;
		
		@Override
		public void onPreExecute() {
			startProgressBar(PROGRESS_BAR_TASK_ID);
		}

		@Override
		public ResponseData doInBackground(Void... params) {
			ResponseData resp = null;
			
			try {
				MaopaoApplication app =
					(MaopaoApplication)getApplication();
		        // The venue id comes from the shared StateHolder, the same venue the menu was
		        // opened for.
		        resp = app.getMaopao().venueRepeat(mStateHolder.mVenue.getId());
			} catch (Exception ex) {
				mReason = ex;
			}
			
			return resp;
		}
		
		@Override
		public void onPostExecute(ResponseData result) {
			try {
				if (result == null) {
					NotificationsUtil.ToastReasonForFailure(VenueWebMapActivity.this, mReason);
					
				} else {
					boolean mSuccess = result.status();
					String mReponseMessage = result.getMessage();
					if (mSuccess) {
						Toast.makeText(VenueWebMapActivity.this, "\u611f\u8c22\u60a8\u63d0\u4ea4\u9519\u8bef\uff0c\u6211\u4eec\u5c06\u53ca\u65f6\u5ba1\u6838!", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(VenueWebMapActivity.this, mReponseMessage, Toast.LENGTH_SHORT).show();
					}
				}
				
			} finally {
				stopProgressBar(PROGRESS_BAR_TASK_ID);
			}
		}

		@Override
		public void onCancelled() {
			// Releases the progress id when the task is cancelled, since onPostExecute will not
			// run.
			stopProgressBar(PROGRESS_BAR_TASK_ID);
		}
		
	}
}
