/*
 * Lets the user edit a friend's remark, send it to the server and return the new text to the
 * caller on success. The launch helpers put either a plain "remark" string or a serialized
 * WrapperData into the intent. onCreate turns either one into the shared data object, and ensureUI
 * pre-fills the field from it. The title bar's right button validates the input, copies the field
 * text back into data and starts ModifyRemarkTask. That task shows a progress dialog and calls
 * friendRemark in the background, then either sets RESULT_OK with the remark and finishes or shows
 * the exception message.
 */
package com.peltemex.mgt.internal.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.control.ClickAction;
import com.peltemex.mgt.internal.control.UITitleBar;
import com.peltemex.mgt.internal.types.ResponseData;

import java.io.Serializable;

public class ModifyUserRemark extends Activity {

	private String	remarkStr;
	/**
	 * Holds the ids and remark that the save task sends; when it is built from the "remark" extra
	 * alone, id and friendId stay null.
	 */
	private WrapperData data;

	UITitleBar		title;
	TextView		tv_error;
	EditText		et_name;
	View		    delete; // 删除

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The "wrapdata" extra fills data; without it data is built from the "remark" extra.
		// ensureUI reads data.remark, and the save action writes into the same object.
		if (getIntent().hasExtra("wrapdata")) {
			this.data = (WrapperData) getIntent().getSerializableExtra("wrapdata");
		}
		if (this.data == null) {
			this.data = new WrapperData();
			this.data.remark = getIntent().getStringExtra("remark");
		}

		ensureUI();
	}

	private void ensureUI() {
		getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_PAN);
		setContentView(R.layout.modify_user_remark);

		et_name = (EditText) findViewById(R.id.remark);
		// A null or empty remark leaves the field blank instead of setting null text.
		if (!TextUtils.isEmpty(data.remark)) {
			et_name.setText(data.remark);
		}
		tv_error = (TextView) findViewById(R.id.errormsg);
		title = (UITitleBar) findViewById(R.id.titleBar);
		title.initTitleContent("备注名", -1, -1);
		title.initRightBtn(null, -1, R.drawable.wancheng, true);
		// 获取title的右按钮
		title.setRightBtnClickListener(new ClickAction() {

			@Override
			public void dealClickAction(final View v) {
				if (ensureInuput()) {
					// Stores the untrimmed text, because validation only checked the trimmed form,
					// so " a " is saved with its spaces.
					data.remark = et_name.getText().toString();
					new ModifyRemarkTask().execute(data);
				}
			}
		});
		title.setLeftBtnClickListener(new ClickAction() {

			@Override
			public void dealClickAction(View v) {
				finish();
			}
		});

		delete = findViewById(R.id.delete);
		delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only clears the field; nothing is sent until the right button is pressed.
				et_name.setText("");
			}
		});

	}

	/**
	 * Returns false and shows a toast when the trimmed text is empty, so "   " is rejected; the
	 * title bar's network indicator is ended in that case as well.
	 */
	public boolean ensureInuput() {
		boolean ensure = true;

		String remark = et_name.getText().toString().trim();
		if (TextUtils.isEmpty(remark)) {
			Toast.makeText(this, "请输入新的备注", Toast.LENGTH_LONG).show();
			title.onNetworkActivityEnd();
			ensure = false;
		}
		return ensure;
	}

	public static void launch(final Context context, final String remark) {
		final Intent intent = new Intent(context, ModifyUserRemark.class);
		// A null or empty remark adds no extra, so the field opens blank.
		if (!TextUtils.isEmpty(remark)) {
			intent.putExtra("remark", remark);
		}
		context.startActivity(intent);
	}
	
	public static void launch(final Context context) {
		Intent intent = new Intent(context, ModifyUserRemark.class);
		context.startActivity(intent);
	}
	
	/**
	 * context must be an Activity, or the cast throws ClassCastException; the result is delivered
	 * to that activity with requestCode.
	 */
	public static void launchForResult(final Context context, WrapperData wrappedData, int requestCode) {
		Intent intent = new Intent(context, ModifyUserRemark.class);
		intent.putExtra("wrapdata", wrappedData);
		((Activity) context).startActivityForResult(intent, requestCode);
	}

	private class ModifyRemarkTask extends AsyncTask<WrapperData, Void, ResponseData> {

		/**
		 * Created together with the task, which the click handler builds on the UI thread.
		 */
		ProgressDialog	dialog	= new ProgressDialog(ModifyUserRemark.this);
		Exception		reason	= null;

		@Override
		protected ResponseData doInBackground(final WrapperData... params) {
			WrapperData data = params[0];
			ResponseData response = null;
			try {
				response = ((MaopaoApplication) getApplication()).getMaopao().friendRemark(data.id, data.friendId,
						data.remark);
			} catch (Exception e) {
				// The exception is kept rather than thrown, so onPostExecute can show its message
				// on the UI thread; the response stays null.
				reason = e;
			}
			return response;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog.setMessage("正在请求...");
			dialog.show();
		}

		@Override
		protected void onPostExecute(final ResponseData result) {
			super.onPostExecute(result);
			dialog.cancel();
			// If the status is false or the exception has no message, nothing is shown and the
			// activity stays open.
			if (result != null && result.status()) {
				Intent intent = new Intent();
				// Reads the activity's data field, which the click handler updated before it
				// started the task.
				intent.putExtra("remark_return_ok", data.remark);
				setResult(RESULT_OK, intent);
				finish();
			} else {
				if (reason != null && reason.getMessage() != null) {
					tv_error.setVisibility(View.VISIBLE);
					tv_error.setText(reason.getMessage());
				}
			}
		}

	}

	/**
	 * Serializable so it can travel as an intent extra.
	 */
	public static class WrapperData implements Serializable {

		public String	remark;
		public String	id;
		public String	friendId;

	}
}
