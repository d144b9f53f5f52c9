/*
 * Logs in through a Weibo account in two steps. The typed name and password go to the Maopao
 * service with the "tsina" source, and the account and password it returns are then used for the
 * app's own login. The title bar's right button validates both fields and starts a LoginTask; the
 * left button closes the screen. LoginTask reuses one lazily built progress dialog and runs both
 * network steps in doInBackground. In onPostExecute it either announces the login and opens
 * MainActivity, or shows an error toast chosen from the captured exception.
 */
package com.peltemex.mgt.internal.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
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
import com.peltemex.mgt.internal.types.SinaLogin;

public class LoginWithSinaActivity extends Activity {

	EditText accountText;
	EditText passWord;
	
	private ProgressDialog mProgressDialog;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ensureUI();
    }
	
	public void ensureUI(){
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.login_sina_activity);
		final UITitleBar titlebar = (UITitleBar) findViewById(R.id.titleBar);
		titlebar.setLeftBtnClickListener(new ClickAction() {
			@Override
			public void dealClickAction(View v) {
				// 返回
				LoginWithSinaActivity.this.finish();
			}
		});
		titlebar.initTitleImage(R.drawable.title_center_img, true);
		titlebar.initRightBtn(null, -1, R.drawable.denglu, true);
		titlebar.setRightBtnClickListener(new ClickAction() {
			@Override
			public void dealClickAction(View v) {
				// 登陆
				if(ensureInput()){
					// A fresh task is needed per click, because an AsyncTask instance can execute
					// only once.
					new LoginTask().execute();
				}
			}
		});
		accountText = (EditText) findViewById(R.id.login_sina_activity_accountName);
		passWord = (EditText) findViewById(R.id.login_sina_activity_password);
	}
	
	/**
	 * 确保登陆信息合法
	 * @return
	 */
	private boolean ensureInput(){
		// Both fields are required here. The account is checked first, so only one toast shows per
		// click.
		boolean valid = true;
		if(TextUtils.isEmpty(accountText.getText().toString())){
			valid = false;
			Toast.makeText(this, "用户名不能为空", Toast.LENGTH_SHORT).show();
		}else if(TextUtils.isEmpty(passWord.getText().toString())){
			valid = false;
			Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
		}
		return valid;
	}
	
	private ProgressDialog showProgressDialog() {
        // Created on first use and reused by later attempts. It is cancelable, so Back hides it
        // without stopping the task.
        if (mProgressDialog == null) {
            ProgressDialog dialog = new ProgressDialog(LoginWithSinaActivity.this);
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
            // Expects showProgressDialog to have run in onPreExecute; an IllegalArgumentException
            // from a vanished window is ignored.
            mProgressDialog.dismiss();
        } catch (IllegalArgumentException e) {
            // We don't mind if we weren't able to dismiss the dialog, it
            // probably wasn't visible. Or if the acticity is gone.
        }
    }
	
	  /**
     * Fetches the account for the given Weibo login and logs in with it.
     * On an error the stored login is cleared.
     */
    private class LoginTask extends AsyncTask<Void, Void, Boolean> {

        private static final String TAG = "LoginTask";
        private static final boolean DEBUG = false;

        /**
         * Holds the exception caught in the background so onPostExecute can pick the toast. It
         * stays null when the Weibo lookup fails without throwing.
         */
        private Exception mReason;
        
        String accountName;
        
        String password;

        @Override
        protected void onPreExecute() {
            showProgressDialog();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            final SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(LoginWithSinaActivity.this);
            final SharedPreferences.Editor editor = prefs.edit();
            final MaopaoApplication mgtApp = (MaopaoApplication) getApplication();
            final Maopao mogutuan = mgtApp.getMaopao();
            
            try {
            	accountName = accountText.getText().toString();
            	password = passWord.getText().toString();
            	// First step: exchange the Weibo credentials for the app account. A null result or
            	// a false status ends the task with false and leaves mReason null.
            	SinaLogin sinalogin = mogutuan.loginWithOther(accountName, password, "tsina");
            	if(sinalogin == null || !sinalogin.getStatus()){ //微博账号信息获取失败
            		return false;
            	}
            	Maopao.Location location = LocationUtils.createMaopaoLocation(mgtApp.getLastKnownLocation());
            	// The second step logs in with the account and password returned by the Weibo
            	// lookup, not the typed ones; loginUser writes through editor.
            	final boolean success = Preferences.loginUser(mogutuan, sinalogin.getAccount(), sinalogin.getPassword(), location, editor);
		            String mUserAccount = null;
		            mUserAccount = Preferences.getUserId(prefs);
		
		            // An empty stored user id counts as failure even if loginUser returned true,
		            // and the thrown message becomes the toast.
		            if (TextUtils.isEmpty(mUserAccount)) {
		            	throw new MaopaoException(getResources().getString(R.string.login_failed_login_toast));
		            }
		            return success;
            } catch (Exception ex) {
                mReason = ex;
                // Only exceptions clear the stored login here; a failed Weibo lookup returns false
                // without touching it.
                Preferences.logoutUser(mogutuan, prefs);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            final MaopaoApplication maopaoed = (MaopaoApplication) getApplication();
            final SharedPreferences.Editor editor = maopaoed.getPrefs().edit();

            if (success) {
                sendBroadcast(new Intent("com.peltemex.mgt.internal.action.LOGGED_IN"));
                Toast.makeText(LoginWithSinaActivity.this, getString(R.string.login_welcome_toast), Toast.LENGTH_SHORT).show();
                Preferences.setAutoDownload(editor, true);
                editor.commit();
                Intent mainIntent = new Intent(LoginWithSinaActivity.this,MainActivity.class);
        		mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        		startActivity(mainIntent);
            	LoginWithSinaActivity.this.setResult(RESULT_OK);
            	LoginWithSinaActivity.this.finish();
            } else if (mReason != null && !(mReason instanceof MaopaoCredentialsException)) {
                String message = mReason.getMessage();
                Toast.makeText(LoginWithSinaActivity.this, TextUtils.isEmpty(message) ? mReason.toString() : message, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(LoginWithSinaActivity.this, "错误，请检查用户名或密码", Toast.LENGTH_LONG).show();
            }

            // Runs on every branch; unlike the plain login screen, a failure here does not clear
            // the stored login again.
            dismissProgressDialog();
        }

        @Override
        protected void onCancelled() {
            // onPostExecute is skipped after cancellation, so the dialog is closed here too.
            dismissProgressDialog();
        }
    }

}
