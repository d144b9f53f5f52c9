/*
 * Lets a logged-in user set a new password; the current password is asked for only when the app
 * holds one. onCreate reads the stored password, wires the title bar and registers a receiver that
 * closes the screen on the logged-out broadcast, which onDestroy unregisters. The right button
 * runs ensureInput and then executeTask, which starts a PasswordTask to send the new password in
 * the background. On success the task stores the password in the default shared preferences and in
 * the Maopao client's credentials, then closes the screen. A single progress dialog is built on
 * first use and reused.
 */
package com.peltemex.mgt.internal.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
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

/**
 * 修改密码
 */
public class ModifyUserPassWord extends Activity {
    private static final String TAG = "ModifyUserPassWord";
    private static final boolean DEBUG = false;
    private EditText et_OldPwd;
    private EditText et_NewPwd;
    private EditText et_ConfirmPwd;
    private String passwordOld;
    private Button btn_Submit;

    private String deviceId;
    private PasswordTask mChangePasswdTask;
    MaopaoApplication mgtApp;
    public boolean mSuccess;
    public String mResponse;
    private ProgressDialog mProgressDialog;
    UITitleBar titlebar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.modify_user_password);
        // Registered here and unregistered in onDestroy. The two calls must stay paired, because
        // unregistering a receiver that was never registered throws.
        registerReceiver(mLoggedOutReceiver, new IntentFilter("com.peltemex.mgt.internal.action.LOGGED_OUT"));
        mgtApp = (MaopaoApplication) this.getApplication();
        // Read once at creation. It decides below whether the old-password field is usable, and
        // later whether the old password is compared.
        passwordOld = mgtApp.getPassWord();
        
        titlebar = (UITitleBar) findViewById(R.id.titleBar);
        titlebar.initTitleContent("修改密码", -1, -1);
        titlebar.setLeftBtnClickListener(new ClickAction() {

			@Override
			public void dealClickAction(View v) {
				ModifyUserPassWord.this.finish();
			}

		});
        titlebar.initRightBtn(null, -1, R.drawable.wancheng, true);
        titlebar.setRightBtnClickListener(new ClickAction() {

			@Override
			public void dealClickAction(View v) {
				if (ensureInput()) {
					executeTask();
				}
			}

		});
        et_OldPwd = (EditText) findViewById(R.id.old_passwd_text);
		et_NewPwd = (EditText) findViewById(R.id.new_password_text);
		et_ConfirmPwd = (EditText) findViewById(R.id.password_confirm_text);
		// With no stored password the old-password field is disabled and shows a hint instead.
		if(TextUtils.isEmpty(passwordOld)){
			et_OldPwd.setEnabled(false);
			//原密码，根据注册方式。显示
			et_OldPwd.setHint("您还没有密码");
		}
    }

    private void executeTask() {
        // A task that has not finished is cancelled first. Only if cancel(true) fails and the task
        // is not already cancelled does the click stop with a toast instead of starting another
        // task.
        if (mChangePasswdTask != null
                && mChangePasswdTask.getStatus() != PasswordTask.Status.FINISHED) {
            if (mChangePasswdTask.cancel(true) || mChangePasswdTask.isCancelled()) {
                //noop
            } else {
                Toast.makeText(this, R.string.modify_user_password, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // The cast is needed because execute() returns the AsyncTask type. The reference is kept
        // so the next click can check its status.
        mChangePasswdTask = (PasswordTask) new PasswordTask().execute();

    }
    
    /**
     * 确保修改密码的输入合法
     * @return
     */
    private boolean ensureInput(){
    	// Checks run in order and stop at the first failure, so one toast shows per click.
    	boolean valid = true;
    	// The old password is required only when the application reports that a password is set.
    	if(TextUtils.isEmpty(et_OldPwd.getText()) && mgtApp.passwordIsNotNull()){
    		valid = false;
    		Toast.makeText(this, "请填写原密码！", Toast.LENGTH_SHORT).show();
    	}else if(TextUtils.isEmpty(et_NewPwd.getText())){
    		valid = false;
    		Toast.makeText(this, "新密码不能为空！", Toast.LENGTH_SHORT).show();
    	}else if(TextUtils.isEmpty(et_ConfirmPwd.getText())){
    		valid = false;
    		Toast.makeText(this, "确认密码不能为空！", Toast.LENGTH_SHORT).show();
    	}else if(et_NewPwd.getText().length()<4){
    		valid = false;
    		Toast.makeText(this, "请填写至少4位密码！", Toast.LENGTH_SHORT).show();
    	}else if(!et_NewPwd.getText().toString().equals(et_ConfirmPwd.getText().toString())){
    		valid = false;
    		Toast.makeText(this, "输入的确认密码不一致！", Toast.LENGTH_SHORT).show();
    	}else if(!TextUtils.isEmpty(passwordOld)&&mgtApp.passwordIsNotNull()&&!mgtApp.getPassWord().equalsIgnoreCase(et_OldPwd.getText().toString())){
    		valid = false;
    		Toast.makeText(this, "旧密码不正确！", Toast.LENGTH_SHORT).show();
    	}
    	return valid;
    }

    private ProgressDialog showProgressDialog() {
        // Created on first use with only a message, no title, and reused on later submits.
        if (mProgressDialog == null) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.commit_dialog_message));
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

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mLoggedOutReceiver);
    }

    /**
     * Closes this screen whenever the logged-out action is broadcast while the receiver is
     * registered.
     */
    private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ModifyUserPassWord.this.finish();
        }
    };

    private class PasswordTask extends AsyncTask<Void, Void, ResponseData> {

        /**
         * Set on the background thread when the request throws. A null result then passes it to
         * NotificationsUtil for the failure toast.
         */
        private Exception mReason = null;

        @Override
        public void onPreExecute() {
            Log.d(TAG, "RegisterTask: onPreExecute()");
            showProgressDialog();
        }

        @Override
        public ResponseData doInBackground(Void... params) {
            try {
                // Any exception becomes a null result, which onPostExecute treats as failure.
                return changePasswd();
            } catch (Exception e) {
                mReason = e;
                return null;
            }
        }

        private ResponseData changePasswd() throws MaopaoCredentialsException,
                MaopaoCredentialsException, MaopaoException, IOException {
        	// Read when the background work runs; ensureInput has already checked that the
        	// confirmation field matches it.
        	String passwd = et_NewPwd.getText().toString();
         	MaopaoApplication mgtApp = (MaopaoApplication) getApplication();
        	return mgtApp.getMaopao().modifyPassWord(passwd);
        }

        @Override
        protected void onPostExecute(ResponseData result) {
            try {
                // Null means the request threw. mSuccess is not assigned on this path and keeps
                // its earlier value, which is false until a run succeeds.
                if (result == null) {
                    NotificationsUtil.ToastReasonForFailure( ModifyUserPassWord.this, mReason);
                } else {
                    // The response status decides success, and its message is kept in mResponse.
                    mSuccess = result.status();
                    mResponse = result.getMessage();
                    //save new password.
                    if (mSuccess){
                        final SharedPreferences prefs = PreferenceManager
                                .getDefaultSharedPreferences(ModifyUserPassWord.this);
                        final SharedPreferences.Editor editor = prefs.edit();
                        String account = mgtApp.getAccount();
                        // Persists the account with the new password, then sets the same pair on
                        // the in-memory client so it matches what was stored.
                        Preferences.storeLoginAndPassword(editor, account,
                        			et_NewPwd.getText().toString());
                        editor.commit();
                        mgtApp.getMaopao().setCredentials(account,et_NewPwd.getText().toString());
                    }
                }
            } finally {
                // finally runs even if saving throws, so the dialog always closes and a toast
                // always shows. On a null result, this failure toast follows the one from
                // NotificationsUtil.
                dismissProgressDialog();

                //show toast.
                if (mSuccess) {
                	Toast.makeText(ModifyUserPassWord.this, "修改密码成功", Toast.LENGTH_SHORT).show();
                    // The screen closes only on success; on failure it stays open so the user can
                    // try again.
                    finish();
                } else {
                	Toast.makeText(ModifyUserPassWord.this, "修改密码失败", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
