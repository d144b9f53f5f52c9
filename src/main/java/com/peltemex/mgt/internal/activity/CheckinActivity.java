/*
 * Builds and sends a post made of text with emoticon spans, an optional picture, an optional venue
 * from the launching intent, a visibility level and two sync switches stored in SharedPreferences.
 * The picture comes from the in-app camera, or from the system camera followed by a crop screen
 * and an effect screen, with each step returning through onActivityResult by request code. The
 * title bar's right button sends the post with CheckInTask on a background thread. If the text and
 * picture match the last attempt, CheckStatusTask first asks for the state of that attempt's
 * session and only sends again if it gets no result. The static draft text outlives each instance
 * and is cleared only after a successful send.
 */
package com.peltemex.mgt.internal.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.app.image.CropImage2;
import com.peltemex.mgt.internal.app.image.CropImage3;
import com.peltemex.mgt.internal.control.ClickAction;
import com.peltemex.mgt.internal.control.UITitleBar;
import com.peltemex.mgt.internal.imgtext.ImgInputView;
import com.peltemex.mgt.internal.location.LocationUtils;
import com.peltemex.mgt.internal.mpcamera.CameraActivity;
import com.peltemex.mgt.internal.mpcamera.CameraUtil;
import com.peltemex.mgt.internal.mpcamera.PictureEffectActivity;
import com.peltemex.mgt.internal.types.CheckinResult;
import com.peltemex.mgt.internal.widget.ScrollChoiceView;
import com.peltemex.mgt.util.NotificationsUtil;
import com.peltemex.mgt.util.StringUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CheckinActivity extends Activity {
	// 直接启动camera的返回
	private final int intentMpCamera = 101;
	// 从系统相机获取图片的返回
	private final int intentSysCamera = 102;
	// 从系统相机获取图片，并自定义裁剪的返回
	private final int intentCrop = 103;

	/**
	 * Folder under the app's private files directory that is handed to CameraUtil.deleFiles before
	 * a new in-app capture and again in onDestroy.
	 */
	private String specialRootPath;
	/**
	 * Output file of a system camera capture, kept in a field because the crop step started later
	 * from onActivityResult needs it as its data URI.
	 */
	private Uri excUri;
	/**
	 * Picture file to send; null or an empty string means no picture is attached, which decides
	 * what a tap on the picture button does.
	 */
	private String path = "";
	private TextView textNumTv;
	private EditText textEt;
	private UITitleBar titleBar;
	private MaopaoApplication app;
	private ImageButton getPicBtnIv;
	private String venueId;
	private String venueName;
	private String venueSourceType;
	/**
	 * Timestamp id of the current attempt, made fresh for each new send and reused when a repeated
	 * tap asks for that attempt's status.
	 */
	private String sessionid = null;
	/**
	 * Text and path recorded by the last CheckInTask, compared on the next tap to tell a resend of
	 * the same content from a new post.
	 */
	private String lastWords = null;
	private String lastPath = null;
	private CheckInTask checkinTask;
	private CheckStatusTask statusTask;
	private ProgressDialog progDlg;
	/**
	 * Static, so the draft text survives this activity finishing without a successful send and is
	 * restored into the editor by the next instance.
	 */
	private static String words = "";

	// 插入@好友
	private final int intentAt = 1001;
	/**
	 * Caret position saved when the @ button is tapped, used as the insert point for the text
	 * returned by the contact picker.
	 */
	private int strIndex = 0;
	// 输入表情控制
	private ImgInputView inputView;

	private SharedPreferences settings;
	private SharedPreferences.Editor editor;
	private PopupWindow visPop;
	private TextView visTv;
	private Handler handler;
	private Runnable visRun;
	private Button sinaBtn;
	private Button qqBtn;
	/**
	 * Popup labels indexed by visStatus, so index 0, 1 and 2 line up with the states described
	 * below.
	 */
	private String[] visStrsB = new String[] { "仅自己可见", "好友可见", "所有人可见" };
	// 可见状态，0、仅自己可见，1、好友可见，2、所有人可见
	private int visStatus = 1;

	// 按系统回退键开始
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { // 按下键盘时调用
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (inputView.isShowing()) {
				inputView.hidePanel();
			} else {
				finish();
			}
		}
		return false; // 是否吃掉这个事件，如果不吃，依然传播下去
	}

	// 按系统回退键结束

	// 系统配置变化开始
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	// 系统配置变化结束

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.checkin_activity);
		app = (MaopaoApplication) getApplication();
		specialRootPath = getFilesDir().getAbsolutePath() + "/MpCamera/";
		titleBar = (UITitleBar) findViewById(R.id.checkin_activity_titleBar);
		titleBar.initTitleContent("冒泡", -1, -1);
		titleBar.setIsNetWorkAction(false);

		titleBar.initLeftBtn(null, -1, -1, true);
		titleBar.setLeftBtnClickListener(new ClickAction() {
			@Override
			public void dealClickAction(View v) {
				inputView.hidePanel();
				finish();
			}
		});
		titleBar.initRightBtn(null, -1, R.drawable.wancheng, true);
		titleBar.setRightBtnClickListener(new ClickAction() {
			@Override
			public void dealClickAction(View v) {
				// The text is trimmed and a null path becomes an empty string so the File
				// constructor and the equals check below get a non-null value; the post is refused
				// only when it has no text, no venue and no picture file.
				words = words.trim();
				path = path == null ? "" : path;
				if (words.equals("") && venueId == null && !new File(path).exists()) {
					getPicBtnIv.setBackgroundResource(R.drawable.get_pic_preview_new);
					Toast.makeText(CheckinActivity.this, "冒泡内容不能为空！", Toast.LENGTH_SHORT).show();
				} else {
					// lastWords starts as null and words is never null, so the first tap always
					// takes the send branch; only an exact repeat reaches the status check.
					if (words.equals(lastWords) && path.equals(lastPath)) {
						statusTask = new CheckStatusTask();
						statusTask.execute(sessionid);
					} else {
						// A new id with millisecond precision is made only for new content, so a
						// status check that finds nothing resends under the same id.
						sessionid = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS").format(new Date());
						checkinTask = new CheckInTask();
						checkinTask.execute();
					}
				}
			}
		});

		Intent intent = getIntent();
		venueId = intent.getStringExtra("venueId");
		venueName = intent.getStringExtra("venueName");
		venueSourceType = intent.getStringExtra("venueSourceType");

		TextView addrTv = (TextView) findViewById(R.id.addrTv);
		// The venue row is shown only when a non-blank venue name was passed in.
		if (venueName != null && !venueName.trim().equals("")) {
			addrTv.setText(venueName);
		} else {
			((LinearLayout) findViewById(R.id.addrLine)).setVisibility(View.GONE);
		}

		words = words.trim();
		textEt = (EditText) findViewById(R.id.textEt);
		// 增加表情功能
		SpannableString ss = new SpannableString(words);
		StringUtils.develiverSpannable(ss, CheckinActivity.this, textEt.getTextSize());
		textEt.setText(ss);

		inputView = new ImgInputView(CheckinActivity.this, textEt);
		((LinearLayout) findViewById(R.id.facePanelLay)).addView(inputView);

		textNumTv = (TextView) findViewById(R.id.textNumTv);
		// The counter shows the current length against 140; nothing here stops input past that
		// count.
		textNumTv.setText(textEt.getText().length() + "/140");
		textEt.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				words = s.toString();
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				textNumTv.setText(textEt.getText().length() + "/" + 140);
			}
		});

		getPicBtnIv = (ImageButton) findViewById(R.id.getPicBtnIv);
		path = getIntent().getStringExtra("path");
		// The picture passed in is scaled to a 160-pixel thumbnail; if it cannot be decoded, path
		// is cleared so a tap opens the camera instead of the viewer.
		Bitmap bmp = createBmp(path, 160);
		if (bmp != null) {
			getPicBtnIv.setBackgroundDrawable(new BitmapDrawable(bmp));
		} else {
			path = null;
			getPicBtnIv.setBackgroundResource(R.drawable.get_pic_preview_new);
		}
		getPicBtnIv.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null or empty path means no picture yet, so tapping takes one. Otherwise
				// tapping opens the current picture.
				if (path == null || path.length() == 0) {
					CameraUtil.deleFiles(specialRootPath);
					// API levels above 4 use the in-app camera; older ones write a system camera
					// capture to a timestamped file under external storage.
					if (Build.VERSION.SDK_INT > 4) {
						Intent myintent = new Intent(CheckinActivity.this, CameraActivity.class);
						myintent.putExtra("venueChoosed", true);
						startActivityForResult(myintent, intentMpCamera);
					} else {
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						String sysFilePath = Environment.getExternalStorageDirectory() + "/maopao/SysCamera/";
						File sysFile = new File(sysFilePath);
						sysFile.mkdirs();
						File sysFile1 = new File(sysFilePath + CameraUtil.createTimeStr() + ".jpg");
						excUri = Uri.fromFile(sysFile1);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, excUri);
						startActivityForResult(intent, intentSysCamera);
					}
				} else {
					Intent intent = new Intent(CheckinActivity.this, ImageViewActivity.class);
					intent.setData(Uri.fromFile(new File(path)));
					startActivity(intent);
				}
			}
		});

		final ImageView inputIvBtn = (ImageView) findViewById(R.id.inputIvBtn);
		inputIvBtn.setImageResource(R.drawable.btn_insert_face);
		inputIvBtn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button toggles between the emoticon panel and the keyboard panel, and its
				// icon shows the panel a tap would switch to.
				if (inputView.isShowing()) {
					inputView.showTextPanel();
					inputIvBtn.setImageResource(R.drawable.btn_insert_face);
				} else {
					inputView.showImgPanel();
					inputIvBtn.setImageResource(R.drawable.btn_insert_keyboard);
				}
			}
		});

		textEt.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				inputView.showTextPanel();
				inputIvBtn.setImageResource(R.drawable.btn_insert_face);
				// Returning false lets the EditText still handle the touch itself, for focus and
				// caret placement.
				return false;
			}
		});

		final ImageView atIvBtn = (ImageView) findViewById(R.id.atIvBtn);
		atIvBtn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				strIndex = textEt.getSelectionStart();
				Intent intent = new Intent(CheckinActivity.this, UserContact.class);
				intent.putExtra("com.peltemex.mgt.internalUserContact.EXTRA_ATFRIEND", true);
				startActivityForResult(intent, intentAt);
			}
		});

		// Both sync switches default to on when the preference has never been written.
		settings = getSharedPreferences("InputCheckinInfoActivityPreferences", 0);
		editor = settings.edit();
		LinearLayout visiableLay = (LinearLayout) findViewById(R.id.visiableLay);
		ScrollChoiceView visibilityChooser = new ScrollChoiceView(this);
		int[] textArray1 = new int[] { R.drawable.checkin_visable_0_off, R.drawable.checkin_visable_1_off, R.drawable.checkin_visable_2_off };
		int[] textArray2 = new int[] { R.drawable.checkin_visable_0_on, R.drawable.checkin_visable_1_on, R.drawable.checkin_visable_2_on };
		visibilityChooser.setTextArray(textArray1, textArray2, 0);
		visibilityChooser.setChoice(visStatus, true);
		visibilityChooser.setOnChooseListener(new ScrollChoiceView.OnChooseListener() {
			@Override
			public void onChoose(int choice, int delt) {
				dealVisiable(choice, delt);
			}

			@Override
			public void onClick(int choice, int delt) {
				showVisiablePop(true, choice, delt);
			}
		});
		visiableLay.addView(visibilityChooser);
		sinaBtn = (Button) findViewById(R.id.sinaBtn);
		if (settings.getBoolean("synchro_sina", true)) {
			sinaBtn.setBackgroundResource(R.drawable.synchro_sina_on);
		} else {
			sinaBtn.setBackgroundResource(R.drawable.synchro_sina_off);
		}
		sinaBtn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// Taps are ignored while the visibility is private, and dealVisiable also hides
				// both buttons in that state.
				if (visStatus != 0) {
					if (settings.getBoolean("synchro_sina", true)) {
						sinaBtn.setBackgroundResource(R.drawable.synchro_sina_off);
						editor.putBoolean("synchro_sina", false);
					} else {
						sinaBtn.setBackgroundResource(R.drawable.synchro_sina_on);
						editor.putBoolean("synchro_sina", true);
					}
					editor.commit();
				}
			}
		});
		qqBtn = (Button) findViewById(R.id.qqBtn);
		if (settings.getBoolean("synchro_qq", true)) {
			qqBtn.setBackgroundResource(R.drawable.synchro_qq_on);
		} else {
			qqBtn.setBackgroundResource(R.drawable.synchro_qq_off);
		}
		qqBtn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if (visStatus != 0) {
					if (settings.getBoolean("synchro_qq", true)) {
						qqBtn.setBackgroundResource(R.drawable.synchro_qq_off);
						editor.putBoolean("synchro_qq", false);
					} else {
						qqBtn.setBackgroundResource(R.drawable.synchro_qq_on);
						editor.putBoolean("synchro_qq", true);
					}
					editor.commit();
				}
			}
		});
	}

	@SuppressWarnings("deprecation")
	private void showVisiablePop(boolean disBefore, int index, int left) {
		if (visPop == null) {
			visTv = new TextView(CheckinActivity.this);
			visTv.setBackgroundResource(R.drawable.paopao);
			visPop = new PopupWindow(visTv, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			handler = new Handler();
			visRun = new Runnable() {
				public void run() {
					visPop.dismiss();
				}
			};
		}
		if (visPop.isShowing()) {
			if (disBefore) {
				visPop.dismiss();
			} else {
				return;
			}
		}
		visTv.setText(visStrsB[index]);
		// The cast applies to the text size before doubling; with text size 20 and left 30 the
		// popup sits 70 pixels right and 30 pixels up from the anchor.
		visPop.showAsDropDown(findViewById(R.id.textCtrLay), (int) visTv.getTextSize() * 2 + left, (int) (-visTv.getTextSize() * 1.5f));// 当中横坐标为向下拉坐标偏移，y有负值为向上，正值为向下坐标偏移
		handler.removeCallbacks(visRun);
		handler.postDelayed(visRun, 1000);
	}

	private void dealVisiable(int choice, int delt) {
		// Choosing private hides both sync buttons; any other level shows them and redraws them
		// from the saved preferences.
		visStatus = choice;
		if (choice == 0) {
			sinaBtn.setVisibility(View.GONE);
			qqBtn.setVisibility(View.GONE);
		} else {
			sinaBtn.setVisibility(View.VISIBLE);
			qqBtn.setVisibility(View.VISIBLE);
			if (settings.getBoolean("synchro_sina", true)) {
				sinaBtn.setBackgroundResource(R.drawable.synchro_sina_on);
			} else {
				sinaBtn.setBackgroundResource(R.drawable.synchro_sina_off);
			}
			if (settings.getBoolean("synchro_qq", true)) {
				qqBtn.setBackgroundResource(R.drawable.synchro_qq_on);
			} else {
				qqBtn.setBackgroundResource(R.drawable.synchro_qq_off);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The popup is dismissed so it does not outlive its window, and the camera folder is
		// handed to CameraUtil.deleFiles.
		if (visPop != null) {
			visPop.dismiss();
		}
		CameraUtil.deleFiles(specialRootPath);
		System.gc();
	}

	private void showProgDlg() {
		// A new dialog is made on each call. Cancelling it cancels both tasks, stops the network
		// client and ends the title bar's busy state.
		progDlg = new ProgressDialog(this);
		progDlg.setTitle(getResources().getString(R.string.checkin_action_label));
		progDlg.setMessage(getResources().getString(R.string.checkin_execute_progress_bar_message));
		progDlg.setCancelable(true);
		progDlg.setIndeterminate(true);
		progDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (statusTask != null)
					statusTask.cancel(true);
				if (checkinTask != null)
					checkinTask.cancel(true);
				app.getMaopao().stopCheckinClient();
				titleBar.onNetworkActivityEnd();
			}
		});
		progDlg.show();
	}

	/**
	 * The first decode reads only the bounds. The sample size is the longer side divided by limit,
	 * doubled when there is a remainder. For a 1000x600 image, 1000/160 is 6 with 40 left over, so
	 * 12 is requested. For a 100x80 image the quotient is 0 and 1 is used. The matrix then scales
	 * the decoded bitmap so its longer side is limit, which can enlarge small pictures. A null
	 * return tells callers there is no usable picture.
	 */
	private Bitmap createBmp(String path, float limit) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opt);
		opt.inJustDecodeBounds = false;
		int border = opt.outWidth > opt.outHeight ? opt.outWidth : opt.outHeight;
		// 按最长边计算采样率
		opt.inSampleSize = (int) (border / limit);
		if (opt.inSampleSize != 0) {
			if (border % limit != 0) {
				opt.inSampleSize = opt.inSampleSize * 2;
			}
		} else {
			opt.inSampleSize = 1;
		}
		Bitmap bmp = BitmapFactory.decodeFile(path, opt);
		if (bmp != null) {
			Matrix mat = new Matrix();
			int w = bmp.getWidth() > bmp.getHeight() ? bmp.getWidth() : bmp.getHeight();
			float scalex = limit / w;
			float scaley = limit / w;
			// The extra bitmap copy is skipped only when the decoded longer side is already
			// exactly limit.
			if (scalex != 1 | scaley != 1) {
				mat.postScale(scalex, scaley);
				bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mat, false);
			}
		}
		return bmp;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == intentMpCamera) {
			// A good in-app camera result replaces the picture. A cancel carrying the "exception"
			// flag falls back to the system camera with a fresh output file.
			if (resultCode == RESULT_OK && data != null) {
				path = data.getStringExtra("path");
				Bitmap bmp = createBmp(path, 160);
				if (bmp != null) {
					getPicBtnIv.setBackgroundDrawable(new BitmapDrawable(bmp));
				} else {
					path = null;
					getPicBtnIv.setBackgroundResource(R.drawable.get_pic_preview_new);
				}
			} else if (resultCode == RESULT_CANCELED && data != null && data.getBooleanExtra("exception", false)) {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				String sysFilePath = Environment.getExternalStorageDirectory() + "/maopao/SysCamera/";
				File sysFile = new File(sysFilePath);
				sysFile.mkdirs();
				File sysFile1 = new File(sysFilePath + CameraUtil.createTimeStr() + ".jpg");
				excUri = Uri.fromFile(sysFile1);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, excUri);
				startActivityForResult(intent, intentSysCamera);
			}
		} else if (requestCode == intentSysCamera) {
			if (resultCode == RESULT_OK) {
				// Integer division gives 0 below API 11 and at least 1 from 11 up; for example, 10
				// picks CropImage2 and 14 picks CropImage3.
				int versionFlag = Build.VERSION.SDK_INT / 11;
				Intent intent = new Intent();
				if (versionFlag == 0) { // Below Android 3.0
					intent.setClass(this, CropImage2.class);
				} else { // Above Android 3.0
					intent = new Intent(this, CropImage3.class);
				}
				intent.putExtra("rootPath", getFilesDir().getAbsolutePath() + "/MpCamera/");
				intent.putExtra("return-path", true);
				intent.putExtra("fileName", CameraUtil.createTimeStr() + ".jpg");
				intent.setData(excUri);
				startActivityForResult(intent, intentCrop);
			}
		} else if (requestCode == intentCrop) {
			if (resultCode == RESULT_OK) {
				String cropPath = data.getStringExtra("path");
				// The cropped file goes to the effect screen under the in-app camera request code,
				// so its result lands in the first branch and becomes the attached picture.
				Intent intent = new Intent(this, PictureEffectActivity.class);
				intent.putExtra("path", cropPath);
				intent.putExtra("venueChoosed", true);
				startActivityForResult(intent, intentMpCamera);
			}
		} else if (requestCode == intentAt) {
			if (resultCode == RESULT_OK) {
				// The returned text is inserted at the saved caret, the whole text is rebuilt into
				// spans, and the caret is placed after the insert. For example, index 5 and a
				// five-character string put the caret at 10. The placement is clamped to the text
				// length.
				String atStr = data.getStringExtra("atStr");
				StringBuilder sb = new StringBuilder(textEt.getText());
				sb.insert(strIndex, atStr);
				SpannableString ss = new SpannableString(sb);
				StringUtils.develiverSpannable(ss, CheckinActivity.this, textEt.getTextSize());
				textEt.setText(ss);
				if (strIndex + atStr.length() <= textEt.getText().length()) {
					textEt.setSelection(strIndex + atStr.length());
				} else {
					textEt.setSelection(textEt.getText().length());
				}
			}
		}
	}

	/**
	 * Sends the post on a background thread, keeping any exception so onPostExecute can report it
	 * when no result comes back.
	 */
	private class CheckInTask extends AsyncTask<Void, Void, CheckinResult> {
		private Exception mReason;

		@Override
		protected void onPreExecute() {
			titleBar.onNetworkActivityStart();
			// A new dialog is shown only if none is on screen, because CheckStatusTask leaves its
			// dialog up when it starts this task after finding no result.
			if (CheckinActivity.this.progDlg == null) {
				showProgDlg();
			} else if (!CheckinActivity.this.progDlg.isShowing()) {
				showProgDlg();
			}
		}

		@Override
		protected CheckinResult doInBackground(Void... params) {
			CheckinResult result = null;
			try {
				// The content is recorded before the call, so even a failed or cancelled send
				// makes the next identical tap check its status first.
				lastWords = words;
				lastPath = path;
				// Visibility is mapped to the server flag: 0 becomes "1", 1 becomes "0", and 2
				// (and the default) becomes "2".
				String isPrivate = "2";
				if (visStatus == 0) {
					isPrivate = "1";
				} else if (visStatus == 1) {
					isPrivate = "0";
				} else if (visStatus == 2) {
					isPrivate = "2";
				}
				Log.e("test", "visStatus=" + visStatus);
				Log.e("test", "isPrivate=" + isPrivate);
				boolean sychroSina = settings.getBoolean("synchro_sina", true);
				boolean sychroQQ = settings.getBoolean("synchro_qq", true);
				// Sync flag: both switches on gives "4", only synchro_sina gives "2", only
				// synchro_qq gives "3", neither gives "0".
				String toOther = "0";
				if (sychroSina && sychroQQ) {
					toOther = "4";
				} else if (sychroSina) {
					toOther = "2";
				} else if (sychroQQ) {
					toOther = "3";
				}
				// 仅自己可见时不同步到其他平台
				if (visStatus == 0) {
					toOther = "0";
				}
				Log.e("test", "sychroSina=" + sychroSina);
				Log.e("test", "sychroQQ=" + sychroQQ);
				Log.e("test", "toOther=" + toOther);
				result = app.getMaopao().checkin(app, sessionid, venueId, LocationUtils.createMaopaoLocation(app.getLastKnownLocation()), words, isPrivate, toOther, path, venueSourceType);
			} catch (Exception e) {
				mReason = e;
			}
			return result;
		}

		@Override
		protected void onPostExecute(CheckinResult result) {
			// The dialog may already be gone, for example after the activity closed, so a failed
			// dismiss is only logged.
			try {
				CheckinActivity.this.progDlg.dismiss();
			} catch (Exception e) {
				Log.e("CheckinActivity", e.toString());
			}
			titleBar.onNetworkActivityEnd();
			app.getMaopao().stopCheckinClient();
			// On success the draft is cleared, the result is stored on the application, the user
			// history is marked for refresh, MainActivity is opened, and this screen finishes with
			// RESULT_OK.
			if (result != null) {
				words = "";
				app.setLastResult(result);
				app.setRefreshUserHistory(true);
				Intent intent = new Intent(CheckinActivity.this, MainActivity.class);
				startActivity(intent);
				setResult(RESULT_OK);
				CheckinActivity.this.finish();
			} else {
				NotificationsUtil.ToastReasonForFailure(CheckinActivity.this, mReason);
			}
		}
	}

	/**
	 * Asks for the state of the earlier attempt by its session id; any exception is swallowed into
	 * a null result.
	 */
	private class CheckStatusTask extends AsyncTask<String, Void, CheckinResult> {
		@Override
		protected void onPreExecute() {
			titleBar.onNetworkActivityStart();
			showProgDlg();
		}

		@Override
		protected CheckinResult doInBackground(String... params) {
			CheckinResult result = null;
			try {
				result = app.getMaopao().checkLastStaus(params[0]);
			} catch (Exception e) {
			}
			return result;
		}

		@Override
		protected void onPostExecute(CheckinResult result) {
			// With a result, it finishes like a successful send but does not set the history
			// refresh flag. Without one, it sends again under the same session id.
			if (result != null) {
				progDlg.dismiss();
				titleBar.onNetworkActivityEnd();
				app.getMaopao().stopCheckinClient();
				words = "";
				app.setLastResult(result);
				Intent intent = new Intent(CheckinActivity.this, MainActivity.class);
				startActivity(intent);
				setResult(RESULT_OK);
				CheckinActivity.this.finish();
			} else {
				checkinTask = new CheckInTask();
				checkinTask.execute();
			}
		}
	}
}
