/*
 * Collects an account and password for the "kaixin001" service and sends them in the background
 * with the user id from the launching intent, through the application's shared Maopao object. The
 * click listener copies the two fields into the static kxc/kxp, and TellKaixinTask copies those
 * into its own fields in onPreExecute before doInBackground calls tellOthers. A response status of
 * "1" counts as success. onPostExecute shows a toast and closes the screen only on success, so the
 * user can correct the fields and retry after a failure.
 */
package com.peltemex.mgt.internal.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.peltemex.mgt.Maopao;
import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.control.ClickAction;
import com.peltemex.mgt.internal.control.UITitleBar;
import com.peltemex.mgt.internal.types.ResponseSync;

public class TellKaixinActivity extends Activity {
	String appName="kaixin001";
	String uid=null;
	EditText ekxc;
	EditText ekxp;
	/**
	 * Static, so these hold the last values from any instance; the click handler refreshes both
	 * just before starting a task, so each request uses the current field text.
	 */
	static String kxc ;
	static String kxp ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tell_kaixin_activity);
		
		UITitleBar title=(UITitleBar)findViewById(R.id.titleBar);
		title.setLeftBtnClickListener(new ClickAction() {
			public void dealClickAction(View v) {
				finish();
			}
		});
		title.initTitleImage(R.drawable.title_center_img,true);
		
		uid=this.getIntent().getStringExtra("userId");

		ekxc=(EditText) findViewById(R.id.kaixinCount);
		ekxp=(EditText) findViewById(R.id.kaixinPassword);
		Button b=(Button) findViewById(R.id.to_kaixin);
		// These reads only capture the layout's initial text; the click listener reads the fields
		// again, so these values are never the ones sent.
		kxc=ekxc.getText().toString();
		kxp=ekxp.getText().toString();
		b.setOnClickListener(clickListener);
		
		this.setTitle("冒泡 - 同步设置 - 同步开心001");

	}
	private OnClickListener clickListener = new OnClickListener() {
		public void onClick(View v ) {
			kxc=ekxc.getText().toString();
			kxp=ekxp.getText().toString();
			// Both fields must be non-blank after trimming, or the click silently does nothing;
			// for example a password of "   " sends no request.
			if(!kxc.trim().equals("") && !kxp.trim().equals("")){
				Log.d("qqqq","OK");
				new TellKaixinActivity.TellKaixinTask().execute();
				 
			}
			
		}
	};
	public class TellKaixinTask extends AsyncTask<Void, Void, Boolean> {
		private String account;
		private String password;
		/**
		 * Runs on the UI thread before doInBackground and snapshots the static values, so the
		 * request keeps the values from the moment of the click.
		 */
		public void onPreExecute() {
			 setProgressBarIndeterminateVisibility(true);
			 account=kxc;
			 password=kxp;
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			Maopao mogutuan = ((MaopaoApplication) getApplication()).getMaopao();
			ResponseSync rs=null;
			Boolean b;
			try {
				// If tellOthers returns null, the getStatus call throws; the catch below turns
				// that, like any network or parsing exception, into a plain false result.
				rs = mogutuan.tellOthers(uid,appName,account,password);
				
				if(rs.getStatus().equals("1")){
					b=true;
				}else{
					b=false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				b=false;
				Log.d("qqqq","tell kaixin false");
			}
			return b;
		}
		
		@Override
		protected void onPostExecute(Boolean isOk) {
			// On success the screen finishes and returns to the caller, whose onResume can then
			// show the new binding.
			if(isOk){
				Toast.makeText(TellKaixinActivity.this, "同步成功！", Toast.LENGTH_LONG).show();
				finish();
			}else{
				Toast.makeText(TellKaixinActivity.this, "同步失败,请检查您的账号和密码！", Toast.LENGTH_LONG).show();
			}
		}
	}
}
