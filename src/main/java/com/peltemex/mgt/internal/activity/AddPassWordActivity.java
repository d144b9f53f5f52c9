/*
 * Lets the user set a new password for the current account. The title bar's right button checks
 * the two text fields, then starts a PasswordTask that calls modifyPassWord in the background. On
 * a true status, the task saves the account and new password to the default shared preferences and
 * updates the client's credentials before closing the screen. executeTask allows only one
 * unfinished task at a time, and the progress dialog spans the task from onPreExecute to
 * onPostExecute.
 */
package com.peltemex.mgt.internal.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.control.ClickAction;
import com.peltemex.mgt.internal.control.UITitleBar;
import com.peltemex.mgt.internal.error.MaopaoCredentialsException;
import com.peltemex.mgt.internal.error.MaopaoException;
import com.peltemex.mgt.internal.preferences.Preferences;
import com.peltemex.mgt.internal.types.ResponseData;
import com.peltemex.mgt.util.NotificationsUtil;

import java.io.IOException;

public class AddPassWordActivity extends Activity {
	
	MaopaoApplication mpApp;
	PasswordTask task;
	private ProgressDialog mProgressDialog;
	private UITitleBar titlebar;
	private EditText password;
	private EditText password_perform;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mpApp = (MaopaoApplication) getApplication();
		// Binds the views; ensureInput and the task read the fields assigned here.
		ensureUI();
	}
	
	private void ensureUI() {
		setContentView(R.layout.add_password_activity);
		titlebar = (UITitleBar) findViewById(R.id.titleBar);
		titlebar.initTitleContent("设置密码", -1, -1);
		titlebar.setLeftBtnClickListener(new ClickAction() {
			@Override
			public void dealClickAction(View v) {
				finish();
			}
		});
		titlebar.initRightBtn(null, -1, R.drawable.wancheng, true);
		titlebar.setRightBtnClickListener(new ClickAction() {
			@Override
			public void dealClickAction(View v) {
				if(ensureInput()){
					executeTask();
				}
			}
		});
		
		password = (EditText) findViewById(R.id.password);
		password_perform = (EditText) findViewById(R.id.password_perform);
	}

	/**
	 * Checks run in order and only the first failure shows a toast; e.g. "abc" typed in both
	 * fields passes the empty checks but fails the length check, since 3 < 4.
	 */
	private boolean ensureInput() {
		boolean isPass = false;
		if (TextUtils.isEmpty(password.getText())) {
			Toast.makeText(this, "密码不能为空！", Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(password_perform.getText())) {
			Toast.makeText(this, "确认密码不能为空！", Toast.LENGTH_SHORT).show();
		} else if (password.getText().length() < 4) {
			Toast.makeText(this, "请填写至少4位密码！", Toast.LENGTH_SHORT).show();
		} else if (!password.getText().toString().equals(password_perform.getText().toString())) {
			Toast.makeText(this, "输入的确认密码不一致！", Toast.LENGTH_SHORT).show();
		} else {
			isPass = true;
		}
		return isPass;
	}
	
	/**
	 * mSuccess stays false unless the response status is true; mIsFinish becomes true only in
	 * onPostExecute.
	 */
	private class PasswordTask extends AsyncTask<Void, Void, ResponseData> {
		private boolean mSuccess = false;
		private Exception mReason = null;
		boolean mIsFinish = false;
		
		/**
		 * executeTask uses this to allow a new task only after the previous one has delivered its
		 * result.
		 */
		public boolean isFinish() {
			return mIsFinish;
		}

		@Override
		public void onPreExecute() {
			showProgressDialog();
		}

		@Override
		public ResponseData doInBackground(Void... params) {
			// Stays null when changePasswd throws; the exception is kept in mReason for
			// onPostExecute.
			ResponseData passwordResult = null;
			try {
				passwordResult = changePasswd();
			} catch (Exception e) {
				mReason = e;
			}
			return passwordResult;
		}
		
		private ResponseData changePasswd() 
		throws MaopaoCredentialsException,MaopaoCredentialsException,MaopaoException, IOException{
			String passwd = AddPassWordActivity.this.password.getText().toString();
			MaopaoApplication mgtApp = (MaopaoApplication) getApplication();
			return mgtApp.getMaopao().modifyPassWord(passwd);
		}
		
		@Override
		protected void onPostExecute(ResponseData result) {
			// Set first so the next button tap can start a new task, whatever happens below.
			mIsFinish = true;
			try {
				// A null result comes from a caught exception, whose reason is shown as a toast.
				if (result == null) {
					NotificationsUtil.ToastReasonForFailure(
							AddPassWordActivity.this, mReason);
				} else {
					mSuccess = result.status();
					if (mSuccess) {
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AddPassWordActivity.this);
							SharedPreferences.Editor prefsEditor = prefs.edit();
							String account = mpApp.getAccount();
							// Saves the account together with the new password, and commit writes
							// it before the next line runs.
							Preferences.storeLoginAndPassword(prefsEditor, account, password.getText().toString());
							prefsEditor.commit();
							// Updates the client's in-memory credentials so later requests use the
							// new password.
							mpApp.getMaopao().setCredentials(account, password.getText().toString());
					}
				}
			} finally {
				// The finally block dismisses the dialog and shows one result toast on every path.
				dismissProgressDialog();
				if (mSuccess) {//Success
					Toast.makeText(AddPassWordActivity.this, "设置密码成功", Toast.LENGTH_SHORT)
						.show();
					finish();
				} else {//Failure
					// Prefers the server's message and falls back to a generic failure text when
					// it is empty or the result is null.
					if (result != null && !TextUtils.isEmpty(result.getMessage()))
						Toast.makeText(AddPassWordActivity.this, result.getMessage(),
							Toast.LENGTH_SHORT).show();
					else
						Toast.makeText(AddPassWordActivity.this, "设置密码失败",
								Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	private void executeTask() {
		// Taps while a task is still running are ignored.
		if (task == null || task.isFinish()) {
			task = new PasswordTask();
			task.execute();
		}
	}
	
	private ProgressDialog showProgressDialog() {
		// The dialog is created once and reused by later tasks.
		if (this.mProgressDialog == null) {
			this.mProgressDialog = new ProgressDialog(this);
			this.mProgressDialog
					.setMessage(getString(R.string.commit_dialog_message));
			this.mProgressDialog.setIndeterminate(true);
			this.mProgressDialog.setCancelable(true);
		}
		this.mProgressDialog.show();
		return this.mProgressDialog;
	}
	
	private void dismissProgressDialog() {
		// Any IllegalArgumentException from dismiss is ignored, so onPostExecute still goes on to
		// show its toast.
		try {
			this.mProgressDialog.dismiss();
		} catch (IllegalArgumentException e) {

		}
	}
}
