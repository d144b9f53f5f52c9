/*
 * Lists the external services the user can sync to, with the right-hand icon and a per-service
 * flag showing whether each is bound. Every onResume starts UpdateSyncAppTask, which fetches the
 * bound apps and hands them to initButton to rebuild icons and flags. Clicking an unbound service
 * opens a binding screen: TellOauthActivity with a web-address resource, or TellKaixinActivity or
 * TellFanfouActivity for their own forms. Clicking a bound one sets the static appName and asks
 * for confirmation in isCancel, then cancel runs cancelSync in the background and cancelDone
 * resets that service's icon and flag. Because returning from a binding screen calls onResume, a
 * new binding appears without any manual refresh.
 */
package com.peltemex.mgt.internal.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.Toast;

import com.peltemex.mgt.Maopao;
import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.control.ClickAction;
import com.peltemex.mgt.internal.control.UITitleBar;
import com.peltemex.mgt.internal.types.ResponseSync;
import com.peltemex.mgt.internal.types.SyncApp;
import com.peltemex.mgt.util.NotificationsUtil;

import java.util.Iterator;
import java.util.Map;

public class TellOthersActivity extends Activity {

	private static final String TAG = "TellOthersActivity";
	/**
	 * Read from the extra named "useId" and forwarded to every child screen under the key
	 * "userId"; it stays null if the launcher sets no such extra.
	 */
	String uid = null;
	private Button btn_sina;
	private Button btn_renren;
	private Button btn_douban;
	private Button btn_kaixin;
	private Button btn_fanfou;
	private Button btn_tencent;
	/**
	 * Set by the click handler just before isCancel; cancel snapshots it for the server call,
	 * while cancelDone reads this field again to pick which button to reset.
	 */
	public static String appName = null;
	private ProgressDialog mDlgProgress;
	/**
	 * Each flag is true only while the latest refresh or cancel says the service is bound; the
	 * click handler uses it to choose between cancelling and binding.
	 */
	private boolean sinaSyned = false;
	private boolean renrenSyned = false;
	private boolean fanfouSyned = false;
	private boolean doubanSyned = false;
	private boolean kaixinSyned = false;
	private boolean tencentSyned = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tell_others_activity);
		uid = this.getIntent().getStringExtra("useId");

		UITitleBar title = (UITitleBar) findViewById(R.id.titleBar);
		title.setLeftBtnClickListener(new ClickAction() {
			public void dealClickAction(View v) {
				finish();
			}
		});
		btn_sina = (Button) findViewById(R.id.btn_tell_sina);
		btn_renren = (Button) findViewById(R.id.btn_tell_renren);
		btn_douban = (Button) findViewById(R.id.btn_tell_douban);
		btn_kaixin = (Button) findViewById(R.id.btn_tell_kaixin);
		btn_fanfou = (Button) findViewById(R.id.btn_tell_fanfou);
		btn_tencent = (Button) findViewById(R.id.btn_tell_tencent);

		// The hidden buttons still get icons and the shared listener below, so they only need to
		// be made visible to work.
		btn_renren.setVisibility(View.GONE);
		btn_douban.setVisibility(View.GONE);
		btn_kaixin.setVisibility(View.GONE);
		btn_fanfou.setVisibility(View.GONE);

		// Until the first refresh completes, every button shows the same right-hand drawable that
		// initButton and cancelDone use for an unbound service.
		btn_sina.setCompoundDrawablesWithIntrinsicBounds(R.drawable.user_sina_icon, 0, R.drawable.wpz, 0);
		btn_renren.setCompoundDrawablesWithIntrinsicBounds(R.drawable.user_renren_icon, 0, R.drawable.wpz, 0);
		btn_douban.setCompoundDrawablesWithIntrinsicBounds(R.drawable.user_douban_icon, 0, R.drawable.wpz, 0);
		btn_kaixin.setCompoundDrawablesWithIntrinsicBounds(R.drawable.user_kaixin_icon, 0, R.drawable.wpz, 0);
		btn_fanfou.setCompoundDrawablesWithIntrinsicBounds(R.drawable.user_fanfou_icon, 0, R.drawable.wpz, 0);
		btn_tencent.setCompoundDrawablesWithIntrinsicBounds(R.drawable.user_tencent_icon, 0, R.drawable.wpz, 0);

		btn_sina.setOnClickListener(clickListener);
		btn_renren.setOnClickListener(clickListener);
		btn_douban.setOnClickListener(clickListener);
		btn_kaixin.setOnClickListener(clickListener);
		btn_fanfou.setOnClickListener(clickListener);
		btn_tencent.setOnClickListener(clickListener);

		title.setTitle("同步设置");
	}

	/**
	 * A new task is created on each resume because an AsyncTask instance can only be executed
	 * once; this runs both on first display and after any child screen closes.
	 */
	protected void onResume() {
		super.onResume();
		new UpdateSyncAppTask().execute();
	}

	private OnClickListener clickListener = new OnClickListener() {

		public void onClick(View v) {
			// One listener serves all six buttons; the clicked view is matched by reference
			// against the stored buttons.
			if (v == btn_sina) {
				if (sinaSyned) {
					appName = "tsina";
					String name = "新浪微博";
					isCancel(name, v);
				} else {
					Intent sintent = new Intent(TellOthersActivity.this,
							TellOauthActivity.class);
					sintent.putExtra("userId", uid);
					sintent.putExtra("url", getResources().getString(R.string.sina_web_url));
					startActivity(sintent);
				}
			} else if (v == btn_renren) {
				if (renrenSyned) {
					appName = "renren";
					String name = "人人网";
					isCancel(name, v);
				} else {
					Intent rintent = new Intent(TellOthersActivity.this,
							TellOauthActivity.class);
					rintent.putExtra("userId", uid);
					rintent.putExtra("url", getResources().getString(R.string.renren_web_url));
					startActivity(rintent);
				}

			} else if (v == btn_kaixin) {
				if (kaixinSyned) {
					appName = "kaixin001";
					String name = "开心网";
					isCancel(name, v);
				} else {
					// This service has its own account form, so no "url" extra is passed.
					Intent kintent = new Intent(TellOthersActivity.this,
							TellKaixinActivity.class);
					kintent.putExtra("userId", uid);
					startActivity(kintent);
				}
			} else if (v == btn_douban) {
				if (doubanSyned) {
					appName = "douban";
					String name = "豆瓣";
					isCancel(name, v);
				} else {
					Intent intent = new Intent(TellOthersActivity.this,
							TellOauthActivity.class);
					intent.putExtra("userId", uid);
					intent.putExtra("url", getResources().getString(R.string.douban_web_url));
					startActivity(intent);
				}
			} else if (v == btn_fanfou) {
				if (fanfouSyned) {
					appName = "fanfou";
					String name = "饭否";
					isCancel(name, v);
				} else {
					Intent fintent = new Intent(TellOthersActivity.this,
							TellFanfouActivity.class);
					fintent.putExtra("userId", uid);
					startActivity(fintent);
				}
			} else if (v == btn_tencent) {
				if (tencentSyned) {
					appName = "tencent";
					String name = "腾讯微博";
					isCancel(name, v);
				} else {
					Intent fintent = new Intent(TellOthersActivity.this,
							TellOauthActivity.class);
					fintent.putExtra("userId", uid);
					fintent.putExtra("url", getResources().getString(R.string.tencent_web_url));
					startActivity(fintent);
				}
			}
		}
	};

	/**
	 * A null argument leaves icons and flags unchanged. Otherwise all six are first reset to
	 * unbound, so a service missing from the server's answer ends up unbound, and then only
	 * entries with isBangding "1" and a recognised app name mark their button bound; unknown names
	 * are ignored.
	 */
	private void initButton(SyncApp apps) {
		if (apps != null) {
			btn_sina.setCompoundDrawablesWithIntrinsicBounds(R.drawable.user_sina_icon, 0, R.drawable.wpz, 0);
			btn_renren.setCompoundDrawablesWithIntrinsicBounds(R.drawable.user_renren_icon, 0, R.drawable.wpz, 0);
			btn_douban.setCompoundDrawablesWithIntrinsicBounds(R.drawable.user_douban_icon, 0, R.drawable.wpz, 0);
			btn_kaixin.setCompoundDrawablesWithIntrinsicBounds(R.drawable.user_kaixin_icon, 0, R.drawable.wpz, 0);
			btn_fanfou.setCompoundDrawablesWithIntrinsicBounds(R.drawable.user_fanfou_icon, 0, R.drawable.wpz, 0);
			btn_tencent.setCompoundDrawablesWithIntrinsicBounds(R.drawable.user_tencent_icon, 0, R.drawable.wpz, 0);
			sinaSyned = false;
			renrenSyned = false;
			fanfouSyned = false;
			doubanSyned = false;
			kaixinSyned = false;
			tencentSyned = false;
			// Map keys are only logged; matching uses each value's getAppName.
			Map<String, SyncApp> map = apps.getMap();
			Iterator<String> it = map.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				Log.d(TAG, "key:  " + key);
				SyncApp value = map.get(key);
				String name = value.getAppName();
				String isBangding = value.getIsBangding();
				Log.d(TAG, "value.getAppName():" + name);
				Log.d(TAG, "value.getIsBangding():" + isBangding);
				Log.d(TAG, "value.getMap():" + value.getMap());
				Log.d(TAG, "--------------");
				if (isBangding.equals("1")) {
					if (name.equals("tsina")) {
						btn_sina.setCompoundDrawablesWithIntrinsicBounds(R.drawable.user_sina_icon, 0, R.drawable.ytb, 0);
						sinaSyned = true;
					} else if (name.equals("kaixin001")) {
						btn_kaixin.setCompoundDrawablesWithIntrinsicBounds(R.drawable.user_kaixin_icon, 0, R.drawable.ytb, 0);
						kaixinSyned = true;
					} else if (name.equals("renren")) {
						btn_renren.setCompoundDrawablesWithIntrinsicBounds(R.drawable.user_renren_icon, 0, R.drawable.ytb, 0);
						renrenSyned = true;
					} else if (name.equals("douban")) {
						btn_douban.setCompoundDrawablesWithIntrinsicBounds(R.drawable.user_douban_icon, 0, R.drawable.ytb, 0);
						doubanSyned = true;
					} else if (name.equals("fanfou")) {
						btn_fanfou.setCompoundDrawablesWithIntrinsicBounds(R.drawable.user_fanfou_icon, 0, R.drawable.ytb, 0);
						fanfouSyned = true;
					} else if (name.equals("tencent")) {
						btn_tencent.setCompoundDrawablesWithIntrinsicBounds(R.drawable.user_tencent_icon, 0, R.drawable.ytb, 0);
						tencentSyned = true;
					}
				}

			}

		}
	}

	/**
	 * The clicked view is captured as final so the dialog's callback can pass it on to cancel; the
	 * negative button has no listener and only closes the dialog.
	 */
	public void isCancel(String name, View v) {
		final View btv = v;
		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setTitle(R.string.friendsactivity_alert_title);
		dialog.setMessage("确定取消同步" + name);
		dialog.setButton2(
				getString(R.string.friendsactivity_alert_btn_cancel),
				(DialogInterface.OnClickListener) null);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE,
				getString(R.string.friendsactivity_alert_btn_ok),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// The progress dialog opens before the request starts and is closed by
						// cancelDone on every outcome.
						startProgressBar("提示信息", "正在取消");
						cancel(btv);
					}
				});
		dialog.show();
	}

	private void cancel(View v) {
		final View btv = v;
		// Snapshot of the static field at the moment of confirmation, used for the server request.
		final String app = appName;
		new AsyncTask<Void, Void, ResponseSync>() {
			@Override
			protected ResponseSync doInBackground(Void... params) {
				try {
					Maopao mogutuan = ((MaopaoApplication) getApplication())
							.getMaopao();
					// Any exception yields null; cancelDone then fails on getStatus, and its catch
					// shows the failure toast and closes the progress dialog.
					return mogutuan.cancelSync(uid, app);
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(ResponseSync rs) {
				cancelDone(btv, rs);
			}
		}.execute();
	}

	/**
	 * Status "1" means the server cancelled the binding; only then is the matching button reset to
	 * unbound and its flag cleared. Every path, including a null response, ends by stopping the
	 * progress dialog.
	 */
	private void cancelDone(View v, ResponseSync rs) {
		try {
			if (rs.getStatus().equals("1")) {
				Button b = (Button) v;
				if (appName == "tsina") {
					btn_sina.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.user_sina_icon, 0, R.drawable.wpz, 0);
					sinaSyned = false;
				}
				if (appName == "renren") {
					btn_renren
							.setCompoundDrawablesWithIntrinsicBounds(
									R.drawable.user_renren_icon, 0,
									R.drawable.wpz, 0);
					renrenSyned = false;
				}
				if (appName == "kaixin001") {
					btn_kaixin
							.setCompoundDrawablesWithIntrinsicBounds(
									R.drawable.user_kaixin_icon, 0,
									R.drawable.wpz, 0);
					kaixinSyned = false;
				}
				if (appName == "douban") {
					btn_douban
							.setCompoundDrawablesWithIntrinsicBounds(
									R.drawable.user_douban_icon, 0,
									R.drawable.wpz, 0);
					doubanSyned = false;
				}
				if (appName == "fanfou") {
					btn_fanfou.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.user_fanfou_icon, 0, R.drawable.wpz, 0);
					fanfouSyned = false;
				}
				if (appName == "tencent") {
					btn_tencent
							.setCompoundDrawablesWithIntrinsicBounds(
									R.drawable.user_tencent_icon, 0,
									R.drawable.wpz, 0);
					tencentSyned = false;
				}
				Toast.makeText(this, "取消成功！", Toast.LENGTH_SHORT).show();
				stopProgressBar();
			} else {
				Toast.makeText(this, "取消失败！", Toast.LENGTH_SHORT).show();
				stopProgressBar();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("qqqq", "cancel failed!");
			Toast.makeText(this, "取消失败！", Toast.LENGTH_SHORT).show();
			stopProgressBar();
		}

	}

	/**
	 * The dialog is created only when none exists; stopProgressBar sets it back to null, so the
	 * next call builds a new one with the new title and message.
	 */
	private void startProgressBar(String title, String message) {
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

	/**
	 * Fetches the bound-app list for uid off the UI thread; mReason keeps the exception so
	 * onPostExecute can report why the fetch failed.
	 */
	private class UpdateSyncAppTask extends
			AsyncTask<Void, Void, SyncApp> {

		private static final boolean DEBUG = false;

		private static final String TAG = "UpdateSyncAppTask";

		private Exception mReason;

		@Override
		protected SyncApp doInBackground(Void... params) {
			SyncApp app = null;
			Maopao mogutuan = ((MaopaoApplication) getApplication())
					.getMaopao();
			try {
				app= mogutuan.syncApp(uid);
			} catch (Exception e) {
				e.printStackTrace();
				mReason = e;
			}
			return app;
		}

		@Override
		protected void onPostExecute(SyncApp apps) {
			// A null result covers both a thrown exception and a null return from syncApp; in the
			// second case mReason is still null when it is passed on.
			if (apps == null) {
				NotificationsUtil.ToastReasonForFailure(
						TellOthersActivity.this, mReason);
			} else {

				initButton(apps);

			}
		}

	}
}
