/*
 * Collects an account name and password for the "fanfou" app and sends them with the user id
 * through the app's Maopao client. Pressing the button reads both inputs and starts TellFanfouTask
 * only when both are non-blank. The task shows a progress dialog, calls tellOthers in the
 * background and treats status "1" as success. On success it shows a toast and closes the screen;
 * on failure it shows a toast and stays.
 */
package com.peltemex.mgt.internal.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.peltemex.mgt.Maopao;
import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.control.ClickAction;
import com.peltemex.mgt.internal.control.UITitleBar;
import com.peltemex.mgt.internal.types.ResponseSync;

public class TellFanfouActivity extends Activity {
	EditText fanfouCountView;
	EditText fanfouPasswordView;
	/**
	 * Sent to tellOthers as the target app name.
	 */
	String appName = "fanfou";
	/**
	 * Taken from the "userId" extra and passed as is, null when the extra is missing.
	 */
	String uid = null;
	/**
	 * Created on demand by startProgressBar and set to null by stopProgressBar, so the next sync
	 * makes a new dialog.
	 */
	private ProgressDialog mDlgProgress;
	/**
	 * These fields are static and shared by all instances. They are read from the inputs here and
	 * again when the sync button is pressed.
	 */
	static String fanfouCountText;
	static String fanfouPasswordText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tell_fanfou_activity);

		UITitleBar title = (UITitleBar) findViewById(R.id.titleBar);
		title.setLeftBtnClickListener(new ClickAction() {
			public void dealClickAction(View V) {
				TellFanfouActivity.this.finish();
			}
		});
		title.initTitleImage(R.drawable.title_center_img, true);

		uid = this.getIntent().getStringExtra("userId");
		fanfouCountView = (EditText) this.findViewById(R.id.fanfouCount);
		fanfouPasswordView = (EditText) this.findViewById(R.id.fanfouPassword);
		Button b = (Button) this.findViewById(R.id.to_fanfou);

		fanfouCountText = fanfouCountView.getText().toString();
		fanfouPasswordText = fanfouPasswordView.getText().toString();

		b.setOnClickListener(syncClickListener);

		setTitle("冒泡 - 同步设置  - 同步饭否");
	}

	private View.OnClickListener syncClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			fanfouCountText = fanfouCountView.getText().toString();
			fanfouPasswordText = fanfouPasswordView.getText().toString();
			// Input of only spaces trims to empty, so nothing happens and no message appears. The
			// untrimmed text is what gets sent.
			if ((fanfouCountText.trim().length() > 0)
					&& (fanfouPasswordText.trim().length() > 0)) {
				Log.d("qqqq", "OK");
				TellFanfouTask tell = new TellFanfouTask();
				tell.execute();
			}
		}
	};

	private void startProgressBar(String title, String message) {
		// Reuses an existing dialog if one is still open instead of creating a second one.
		if (mDlgProgress == null) {
			mDlgProgress = ProgressDialog.show(this, title, message);
		}

		mDlgProgress.show();
	}

	private void stopProgressBar() {
		if (mDlgProgress != null) {
			mDlgProgress.dismiss();
			mDlgProgress = null;
		}
	}

	public class TellFanfouTask extends AsyncTask<Void, Void, Boolean> {
		// The inputs are read when the task is created on the UI thread, so the request uses
		// what was typed before the button was pressed.
		private final String count = fanfouCountView.getText().toString();
		private final String password = fanfouPasswordView.getText().toString();

		@Override
		public void onPreExecute() {
			startProgressBar("提示信息", "正在同步");
			setProgressBarIndeterminateVisibility(true);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Maopao mogutuan = ((MaopaoApplication) getApplication())
					.getMaopao();
			ResponseSync responseSync;
			Boolean res;

			try {
				responseSync = mogutuan.tellOthers(uid, appName, count,
						password);
				// Any exception, including a null response or status, is caught above and becomes
				// false.
				res = responseSync.getStatus().equals("1") ? true : false;
			} catch (Exception e) {
				e.printStackTrace();
				res = false;
			}
			return res;
		}

		@Override
		protected void onPostExecute(Boolean isOk) {
			// Both branches dismiss the dialog, but only success closes the screen; on failure the
			// inputs stay for another try.
			if (isOk == true) {
				Toast.makeText(TellFanfouActivity.this, "同步成功！",
						Toast.LENGTH_LONG).show();
				stopProgressBar();
				TellFanfouActivity.this.finish();
			} else {
				Toast.makeText(TellFanfouActivity.this,
						"同步失败,请检查您的账号和密码！", Toast.LENGTH_LONG).show();
				stopProgressBar();
			}
		}
	}
}
