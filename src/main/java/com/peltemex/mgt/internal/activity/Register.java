/*
 * Registration screen: the user enters an account, the title bar's next button checks it is not
 * empty and starts a background task that registers the trimmed account with the device id and
 * then logs in with that device id. On success it opens ModifyUsernameActivity, returns RESULT_OK
 * and finishes; on failure it shows the server's message or the exception's message below the
 * input.
 */
package com.peltemex.mgt.internal.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.peltemex.mgt.Maopao;
import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.control.ClickAction;
import com.peltemex.mgt.internal.control.UITitleBar;
import com.peltemex.mgt.internal.types.ResponseData;

public class Register extends Activity{
	private EditText accountInput;
	private TextView tvErrorMessage;
	private ProgressDialog waitingProgress;
	private String deviceId;
	private Maopao maopao=null;
	private MaopaoApplication mpApp=null;
	private static final String TAG = "Register";
    private static boolean DEBUG =true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mpApp=(MaopaoApplication)getApplicationContext();
		maopao=mpApp.getMaopao();
		deviceId=mpApp.getDeviceId_2();
		ensureUI();
	}
	
	public void ensureUI(){
		// requestWindowFeature has to be called before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		setContentView(R.layout.register);
		UITitleBar uiTitle=(UITitleBar) findViewById(R.id.titleBar);
		uiTitle.setLeftBtnClickListener(new ClickAction() {
			
			@Override
			public void dealClickAction(View view) {
				Register.this.finish();
			}
		});
		uiTitle.initRightBtn(null, -1, R.drawable.xiayibu, true);
		uiTitle.setRightBtnClickListener(new ClickAction() {
			
			@Override
			public void dealClickAction(View view) {
				if(ensureInput()){
					new registerTask().execute();
				}
			}
		});
		accountInput=(EditText)findViewById(R.id.registeractivity_inputbox_edittext);
		tvErrorMessage=(TextView)findViewById(R.id.registeractivity_inputbox_errorMessage);
		waitingProgress=new ProgressDialog(this);
		waitingProgress.setMessage(getString(R.string.request));
	}
	
	private boolean ensureInput(){
		String accountStr=accountInput.getText().toString();
		// Only empty text is rejected; text of spaces passes here and is trimmed in the task.
		if(TextUtils.isEmpty(accountStr)){
			tvErrorMessage.setText(R.string.accountntonull);
			return false;
		}else{
			return true;
		}
	}
	
	class registerTask extends AsyncTask<Void, Void, Boolean>{
		ResponseData rd=null;
		Exception mReson;
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				rd=maopao.newRegister(accountInput.getText().toString().trim(),deviceId);
				boolean mSuccess=rd.status();
				// Login is attempted only after the server reports success; otherwise the task
				// returns false.
				if(mSuccess){
					String accountStr=accountInput.getText().toString().trim();
					return mpApp.loginWithDeviceId(accountStr);
				}
			} catch (Exception e) {
				mReson=e;
			}
			return false;
		}
		@Override
		protected void onPreExecute() {
			tvErrorMessage.setText("");
			waitingProgress.show();
		}
		@Override
		protected void onPostExecute(Boolean result) {
			waitingProgress.cancel();
			if(!result){
				// The server's message wins over an exception; when registration succeeded but
				// login returned false, no message is shown.
				if(rd!=null&&!rd.status()){
					tvErrorMessage.setText(rd.getMessage());
				}else if(mReson!=null){
					tvErrorMessage.setText(mReson.getMessage());
				}
			}else{
				if(DEBUG) Log.d(TAG, rd.getMessage());
				Intent i=new Intent(Register.this,ModifyUsernameActivity.class);
			    startActivity(i);
			    setResult(RESULT_OK);
			    finish();
			}	
		}
	}
}
