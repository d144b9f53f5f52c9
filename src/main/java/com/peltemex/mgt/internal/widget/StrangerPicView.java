package com.peltemex.mgt.internal.widget;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peltemex.mgt.Maopao;
import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.activity.MaopaoApplication;
import com.peltemex.mgt.internal.types.Checkin;
import com.peltemex.mgt.internal.types.Group;
import com.peltemex.mgt.internal.types.History;
import com.peltemex.mgt.internal.types.User;

import org.taptwo.android.widget.ViewFlow;

/**
 * For displaying check-ins related visually stranger pic so that a users history can be browsed.
 *
 */
public class StrangerPicView extends LinearLayout {
	
	/**最近签到列表*/
	private Group<Checkin> historys;

	private ViewFlow viewFlow;
	
	private UserdetailStrangerAdapter adapter;

	private HistoryListener mHistoryListener;
	
	/** Shows the current position and the total count, e.g. "1/10". */
	private TextView navigate;
	
	private User user;
	
	/** 
	 * Id of the most recently added checkin. Used for pulling
	 * subsequent checkins using the sinceid API parameter. So
	 * initially this value must be -1. 
	 * */
	private String newSinceId = "-1";
	
	/** 
	 * Id of the previous checkin that number was loaded. This
	 * is used to determine if a new list of checkins should be
	 * fetched.
	 * */
	private String lastSinceId = null;
	
	private HistoryTask historyTask;

    /**
     * Notified whether the user has any history.
     */
    public interface HistoryListener{
        void noHistory();
        void haveHistory();
    }

	/**
	 * Static so it holds the view only through strangerView, which is cleared after delivery or by
	 * setView(null) on detach. params[0] is the user id and params[1] the since id of the page to
	 * load.
	 */
	private static class HistoryTask extends AsyncTask<String, Void, History> {
				
		private StrangerPicView strangerView;
		/** 获取数据失败*/
		private Exception mReason;
		private String sinceId = null;
		
		public HistoryTask(StrangerPicView strangerView) {
			this.strangerView = strangerView;
		}
		
		public String getSinceId() {
			return sinceId;
		}
		
		@Override
		protected void onPreExecute() {

		}

		@Override
		protected History doInBackground(String... params) {
			History history = null;
			try {
				// Recorded before the request so startHistoryTask can see which page a
				// still-running task is loading.
				sinceId = params[1];
				
				MaopaoApplication mpdroid = (MaopaoApplication) strangerView.getContext().getApplicationContext();
				Maopao maopao = mpdroid.getMaopao();
				// A null since id makes no request, so the task delivers a null History.
				if (params[1] != null) {
					// "-1" marks the first page and is sent to the server as a null since id. Any
					// other value asks for the page after it.
					if (params[1].equals("-1")) {
						history = maopao.history("32", params[0], null);
					} else  {
						history = maopao.history("32", params[0], params[1]);
					}
				}
			} catch (Exception e) {
				// The failure is handed to onHistoryTaskComplete and the history stays null.
				mReason = e;
			}
			return history;
		}

		@Override
		protected void onPostExecute(History checkins) {
			// Null once the view was detached, and then the result is dropped.
			if (strangerView != null) {
				strangerView.onHistoryTaskComplete(checkins, mReason);
				// The task has completed and a result was delivered so the
				// StrangerPicView is no longer required.
				strangerView = null;
			}
		}

		@Override
		protected void onCancelled() {

		}
		
		public void setView(StrangerPicView strangerView) {
			this.strangerView = strangerView;
		}

	}


	/**
	 * The main StrangerPicView constructor used when instantiating 
	 * StrangerPicView view objects programmatically.
	 * @param context 
	 */
	public StrangerPicView(Context context) {
		super(context);
	}
	
	/**
	 * The LayoutInflator uses this constructor when creating 
	 * StrangerPicView view objects through XML layout. 
	 * @param context
	 * @param attrs
	 */
	public StrangerPicView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setHistoryListener(HistoryListener historyListener){
		mHistoryListener=historyListener;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		try {
			// Cancel and unlink so a late onPostExecute never touches a view that has left the
			// window.
			if (historyTask != null) {
				if (!historyTask.isCancelled()) {
					historyTask.cancel(true);
				}
				historyTask.setView(null);
			}
		} catch(Exception e) {
			Log.e("StrangerPicView -- onDetachedFromWindow()", e.toString());
		}

	}
	
	/**
	 * Should be called after the view is inflated.
	 */
	public void init() {
		// Must run before setUser, because startHistoryTask writes to navigate and results are
		// shown through viewFlow.
		viewFlow=(ViewFlow)findViewById(R.id.viewflow);
		viewFlow.setOnViewSwitchListener(new mViewSwitchListener());
		navigate=(TextView) findViewById(R.id.navigate);
	}
	
	private void setNavigateText(int position){
		// Positions are zero-based but shown one-based. Position 0 of 10 items gives "1/10", and
		// before an adapter exists it gives "1/".
		String NO=String.valueOf(position + 1);
		String size="";
		if(viewFlow!=null&&viewFlow.getAdapter()!=null)
			size=String.valueOf(viewFlow.getAdapter().getCount());
		navigate.setText(NO+"/"+size);
	}
	
	/**
	 * Set user
	 * @param user
	 */
	public void setUser(final User user) {
		this.user = user;
		this.startHistoryTask();
	}
	
	/**
	 * Clears all data from the view.
	 */
	public void reset() {
		// Returns to first-page state, so the next setUser fetches with "-1". The adapter is kept,
		// and the cleared list is the one it shows.
		user = null;
		this.newSinceId = "-1";
		this.lastSinceId = null;
		this.navigate.setText("");
		if (this.historys != null)
			this.historys.clear();
	}
	
	private void startHistoryTask() {
		// A new task starts only when none exists, the last one finished, or the running one is
		// for a different since id. A running request for the same page is never doubled.
		if (historyTask == null || historyTask.getStatus() == AsyncTask.Status.FINISHED ||
				(historyTask.getSinceId() == null || !historyTask.getSinceId().equals(newSinceId))) {
			historyTask = new HistoryTask(this);
		    // onSwitched compares the next since id against this, so reaching the last item again
		    // does not re-request a page already asked for.
		    lastSinceId = newSinceId;
			navigate.setText("正在加载");
		    // user must be set, because its id is the first task parameter.
		    historyTask.execute(user.getId(), newSinceId);
		}
	}
	
	/**
	 * Processes the results from the HistoryTask and updates
	 * the adapter and the position text.
	 * @param checkins
	 * @param exception 
	 */
	public void onHistoryTaskComplete(final History checkins, Exception exception) {
			
		if (exception != null) {
			// Lets reaching the last item request the same page again.
			lastSinceId = null;
			Toast.makeText(getContext(), "加载失败", Toast.LENGTH_SHORT).show();
		}
		if (checkins != null) {
			if (checkins.getHistory() != null && checkins.getHistory().size() > 0) {
				// mHistoryListener must be set before any result arrives. It is called without a
				// null check.
				mHistoryListener.haveHistory();
				// The next page request starts from the since id the server returned.
				newSinceId = checkins.getSinceid();
				// The first page becomes the backing list and later pages are appended to it, so
				// the adapter keeps one growing list.
				if(this.historys==null)
					this.historys=checkins.getHistory();
				else
					this.historys.addAll(checkins.getHistory());	
				if (this.adapter == null) {
					this.adapter = new UserdetailStrangerAdapter(getContext());
					this.adapter.setUser(user);
					this.adapter.setGroup(this.historys);
					viewFlow.setAdapter(this.adapter);
				} else {
					this.adapter.setUser(user);
					this.adapter.setGroup(this.historys);
					this.adapter.notifyDataSetChanged();
				}
				// Still more checkins, set the value we can use for the next page
				this.historys.setType(newSinceId);
			} else if (this.historys == null || this.historys.size() <= 0) {
				// Only reported when nothing was loaded before. An empty later page keeps the
				// items already shown.
				mHistoryListener.noHistory();
			}
		}
		// Runs on failure or an empty result too, replacing the loading text with position and
		// count.
		this.setNavigateText(viewFlow.getSelectedItemPosition());
	}
	
	/**
	 * 移动到最后一个照片，需要添加新数据
	 *
	 */
	private class mViewSwitchListener implements ViewFlow.ViewSwitchListener{

		public void onSwitched(View view, int position) {
			StrangerPicView.this.setNavigateText(position);
			// Reaching the last item pages in more data. A null since id means there is no further
			// page.
			if(position>=StrangerPicView.this.adapter.getCount()-1){
				if(StrangerPicView.this.newSinceId==null)
					return ;
				else{
					if(!StrangerPicView.this.newSinceId.equals(StrangerPicView.this.lastSinceId))
						startHistoryTask();
				}
			}
		}
	}
}
