/*
 * Collects an account name and an optional password, logs in on a background task and, on success,
 * opens the main screen. The title bar's left button closes the screen; its right button runs
 * ensureInput and, if that passes, starts a LoginTask. LoginTask shows the progress dialog in
 * onPreExecute and picks device-id or password login in doInBackground. In onPostExecute it either
 * broadcasts the logged-in action, turns on auto-download and starts MainActivity, or toasts the
 * reason and clears the stored login. The dialog is built once and reused by later tasks.
 */
package com.peltemex.mgt.internal.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.peltemex.mgt.Maopao;
import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.control.ClickAction;
import com.peltemex.mgt.internal.control.UITitleBar;
import com.peltemex.mgt.internal.error.MaopaoCredentialsException;
import com.peltemex.mgt.internal.error.MaopaoException;
import com.peltemex.mgt.internal.location.LocationUtils;
import com.peltemex.mgt.internal.preferences.Preferences;

public class LoginActivity extends Activity {

	EditText accountText;
	EditText passWord;
	
	private ProgressDialog mProgressDialog;
	public static int REGISTERSUCCESS = 1;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ensureUI();
    }
	
	public void ensureUI(){
		// Panning instead of resizing keeps the focused field visible above the soft keyboard
		// without re-laying out the form.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		// Must run before setContentView, because the platform rejects window feature requests
		// once content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.login_activity);
		final UITitleBar titlebar = (UITitleBar) findViewById(R.id.titleBar);
		titlebar.initTitleImage(R.drawable.title_center_img, true);
		titlebar.setLeftBtnClickListener(new ClickAction() {
			@Override
			public void dealClickAction(View v) {
				// 返回
				LoginActivity.this.finish();
			}
		});
		titlebar.initRightBtn(null, -1, R.drawable.denglu, true);
		titlebar.setRightBtnClickListener(new ClickAction() {
			@Override
			public void dealClickAction(View v) {
				// 登陆
				if(ensureInput()){
					// A new task is built for each click, because an AsyncTask instance can
					// execute only once.
					new LoginTask().execute();
				}
			}
		});
		accountText = (EditText) findViewById(R.id.login_accountName);
		passWord = (EditText) findViewById(R.id.login_password);
	}
	
	/**
	 * 确保登陆信息合法
	 * @return
	 */
	private boolean ensureInput(){
		// Only the account name is required; an empty password is allowed because LoginTask then
		// logs in by device id.
		boolean valid = true;
		if(TextUtils.isEmpty(accountText.getText().toString())){
			valid = false;
			Toast.makeText(this, "用户名不能为空", Toast.LENGTH_SHORT).show();
		}
		return valid;
	}
	
	private ProgressDialog showProgressDialog() {
        // Built on first use and kept in mProgressDialog, so repeated attempts reuse one dialog.
        // Being cancelable lets Back hide it without cancelling the running task.
        if (mProgressDialog == null) {
            ProgressDialog dialog = new ProgressDialog(LoginActivity.this);
            dialog.setTitle(R.string.login_dialog_title);
            dialog.setMessage(getString(R.string.login_dialog_message));
            dialog.setIndeterminate(true);
            dialog.setCancelable(true);
            mProgressDialog = dialog;
        }

        mProgressDialog.show();

        return mProgressDialog;
    }
	
	private void dismissProgressDialog() {
        try {
            // Expects showProgressDialog to have run first, which LoginTask.onPreExecute ensures.
            // Dismissing after the window is gone can raise IllegalArgumentException, which is
            // ignored.
            mProgressDialog.dismiss();
        } catch (IllegalArgumentException e) {
            // We don't mind if we weren't able to dismiss the dialog, it
            // probably wasn't visible. Or if the acticity is gone.
        }
    }
	
	  /**
     * Logs the user in, with the device id when no password is given,
     * otherwise with account name and password. On failure the stored
     * login is cleared.
     */
    private class LoginTask extends AsyncTask<Void, Void, Boolean> {

        private static final String TAG = "LoginTask";
        private static final boolean DEBUG = false;

        /**
         * Set on the background thread when login throws and read in onPostExecute. It stays null
         * when login simply returns false, which selects the generic retry toast.
         */
        private Exception mReason;

        @Override
        protected void onPreExecute() {
            showProgressDialog();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            final SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(LoginActivity.this);
            final SharedPreferences.Editor editor = prefs.edit();
            final MaopaoApplication mgtApp = (MaopaoApplication) getApplication();
            final Maopao mogutuan = mgtApp.getMaopao();
            
            TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            
            try {
            	String accountName = accountText.getText().toString();
            	String passWord_ = passWord.getText().toString();
            	// An empty password selects device-id login, whose result is returned directly and
            	// skips the stored-user-id check below.
            	if(TextUtils.isEmpty(passWord_)){
            		return mgtApp.loginWithDeviceId(accountName);
            	}else{
            		Maopao.Location location = LocationUtils.createMaopaoLocation(mgtApp.getLastKnownLocation());
            		// loginUser writes through editor; the user id is then read back from prefs to
            		// confirm that the login was stored.
            		final boolean success = Preferences.loginUser(mogutuan, accountName, passWord_, location, editor);
            		        
		            String mUserAccount = null;
		            mUserAccount = Preferences.getUserId(prefs);
		
		            // Even when loginUser reports success, an empty stored user id becomes a
		            // MaopaoException, so its resource message ends up as the failure toast.
		            if (TextUtils.isEmpty(mUserAccount)) {
		            	throw new MaopaoException(getResources().getString(R.string.login_failed_login_toast));
		            }
		            return success;
            	}
            } catch (Exception ex) {
                mReason = ex;
                // An exception from either login path clears the stored login before false is
                // returned.
                Preferences.logoutUser(mogutuan, prefs);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            final MaopaoApplication maopaoed = (MaopaoApplication) getApplication();
            final SharedPreferences.Editor editor = maopaoed.getPrefs().edit();

            if (success) {
                // Other components can register for this action string to react to the login.
                sendBroadcast(new Intent("com.peltemex.mgt.internal.action.LOGGED_IN"));
                Toast.makeText(LoginActivity.this, getString(R.string.login_welcome_toast), Toast.LENGTH_SHORT).show();
                Preferences.setAutoDownload(editor, true);
                editor.commit();
                Intent mainIntent = new Intent(LoginActivity.this,MainActivity.class);
        		// CLEAR_TOP removes any activities above an existing MainActivity in the task
        		// instead of stacking another copy on top.
        		mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        		startActivity(mainIntent);
            	// RESULT_OK tells a caller that started this screen for a result that the login
            	// succeeded.
            	LoginActivity.this.setResult(RESULT_OK);
        		LoginActivity.this.finish();
            } else {
                if (mReason == null) {
                	Toast.makeText(LoginActivity.this, "登录失败，请重试", Toast.LENGTH_SHORT).show();
                } else {
                    if (mReason instanceof MaopaoCredentialsException) {
                    	Toast.makeText(LoginActivity.this, "用户名或密码错误.", Toast.LENGTH_SHORT).show();
                    } else {
                    	Toast.makeText(LoginActivity.this, mReason.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }

                // Clear the stored login.
        		Preferences.logoutUser(maopaoed.getMaopao(), maopaoed.getPrefs());
            }

            // Reached on both branches; in the success case it runs after finish().
            dismissProgressDialog();
        }

        @Override
        protected void onCancelled() {
            // A cancelled task skips onPostExecute, so the dialog has to be closed here as well.
            dismissProgressDialog();
        }
    }

}
