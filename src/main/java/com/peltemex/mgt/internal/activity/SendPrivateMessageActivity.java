/*
 * Composes a text private message to one target user, with an emoji panel that swaps places with
 * the soft keyboard and a live count of remaining characters. The target user arrives as an intent
 * extra and is kept in a StateHolder together with the in-flight send task. That holder is handed
 * across configuration changes through onRetainNonConfigurationInstance, so a send can survive a
 * rotation. The title bar's right button calls startSendMessageTask, which runs
 * SendPrivateMessageTask off the main thread. Its result comes back in onTaskSendMessageComplete,
 * which on success stores the message locally, broadcasts ACTION_PRIVATE_MESSAGE_SEND and
 * finishes; a logged-out broadcast closes the screen at any time.
 */
package com.peltemex.mgt.internal.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peltemex.mgt.Maopao;
import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.control.ClickAction;
import com.peltemex.mgt.internal.control.UITitleBar;
import com.peltemex.mgt.internal.providers.MaoPaoDBHelper;
import com.peltemex.mgt.internal.types.PrivateMessage;
import com.peltemex.mgt.internal.types.PrivateMessageState;
import com.peltemex.mgt.internal.types.ResponseData;
import com.peltemex.mgt.internal.types.SynchroMessage;
import com.peltemex.mgt.internal.types.User;
import com.peltemex.mgt.internal.widget.EmotionView;
import com.peltemex.mgt.util.NotificationsUtil;
import com.peltemex.mgt.util.StringFormatters;
import com.peltemex.mgt.util.StringUtils;

public class SendPrivateMessageActivity extends Activity implements
		View.OnClickListener, TextWatcher {
	private final static String TAG = "PrivateMessageActivity";

	private final static boolean DEBUG = false;

	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog; it asks the user to confirm
	 * clearing the whole message.
	 */
	static final int DIALOG_ALERT_DELETE_ALL_TEXT = 1010;

	public static final String EXTRA_SEND_MESSAGE_USER_PARCEL = "com.peltemex.mgt.internal.SendPrivateMessageActivity.EXTRA_SEND_MESSAGE_USER_PARCEL";

	public static final String EXTRA_SEND_MESSAGE_STATE_PARCEL = "com.peltemex.mgt.internal.SendPrivateMessageActivity.EXTRA_SEND_MESSAGE_STATE_PARCEL";

	/**
	 * Broadcast after a message has been both sent and stored locally, so other screens can
	 * refresh.
	 */
	public static final String ACTION_PRIVATE_MESSAGE_SEND = "private_message_send";

	private UITitleBar mTitleBar;

	/**
	 * Created eagerly for a fresh launch; onCreate replaces it with the retained instance after a
	 * configuration change.
	 */
	private StateHolder mStateHolder 					= new StateHolder(this);
	private InputMethodManager mInputMethodManager;

	private EmotionView mEmotionView;
	private ImageButton ibFace;
	private RelativeLayout rl_Mark;
	private EditText et_Message;
	private TextView tv_TextLimit;

	/**
	 * True while the emoji panel is shown instead of the soft keyboard; only changeDiaplayMode and
	 * onFinish flip it.
	 */
	private boolean isFaceDiaplay = false;

	/**
	 * Registered in onCreate and unregistered in onDestroy; any broadcast of the logged-out action
	 * ends this screen.
	 */
	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Registered before the extras check, so the early finish path below still pairs with the
		// unregister in onDestroy.
		registerReceiver(mLoggedOutReceiver, new IntentFilter(
				"com.peltemex.mgt.internal.action.LOGGED_OUT"));
		
		setContentView(R.layout.send_private_message_activity);
		
		// After a rotation the previous instance's StateHolder is reused and re-pointed at this
		// activity, so a running send reports to the new screen and the target user need not be
		// read again.
		Object retained = getLastNonConfigurationInstance();
		if (retained != null && retained instanceof StateHolder) {
			mStateHolder = (StateHolder) retained;
			mStateHolder.setActivity(this);
		} else {
			
			Bundle extras = getIntent().getExtras();
			// With no extras there is no target user, so the screen closes before any view is set
			// up.
			if (extras == null) {
				finish();
				return;
			}
	
			// Get target user from parcel
			if (extras.containsKey(EXTRA_SEND_MESSAGE_USER_PARCEL)) {
				mStateHolder.setTargetUser((User) extras.get(EXTRA_SEND_MESSAGE_USER_PARCEL));
			}
		}
		
		mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		
		ensureUi();
	}
	
	private void ensureTitle() {
		
		mTitleBar = (UITitleBar) findViewById(R.id.titleBar);
		// Each path in startSendMessageTask that does not start a send calls onNetworkActivityEnd,
		// and onTaskSendMessageComplete calls it when a send finishes.
		mTitleBar.setIsNetWorkAction(true);
		mTitleBar.setTitle(getTitle()+"");
		mTitleBar.setLeftBtnClickListener(new ClickAction() {

			@Override
			public void dealClickAction(View v) {
				finish();
			}
		});
		
		mTitleBar.setRightBtnClickListener(new ClickAction() {

			@Override
			public void dealClickAction(View v) {
				
				startSendMessageTask();
			}
		});	
	}

	private void ensureUi() {


		mEmotionView = (EmotionView) findViewById(R.id.emotion_view);
		// Emoji taps are routed to mEmotionAdapter, which inserts a character at the cursor.
		mEmotionView.setEmotionAdapter(mEmotionAdapter);

		ibFace = (ImageButton) findViewById(R.id.ib_face_keyboard);
		ibFace.setOnClickListener(this);

		
		rl_Mark = (RelativeLayout) findViewById(R.id.marks);

		tv_TextLimit = (TextView) findViewById(R.id.tv_text_limit);

		et_Message = (EditText) findViewById(R.id.et_message);
		et_Message.setOnClickListener(this);
		et_Message.addTextChangedListener(this);

		LinearLayout ll_text_limit_unit = (LinearLayout) findViewById(R.id.ll_text_limit_unit);
		ll_text_limit_unit.setOnClickListener(this);

		ensureTitle();
	}

	/**
	 * Coming from emoji mode, it hides the panel, shows the face icon and opens the keyboard;
	 * otherwise it shows the panel, shows the keyboard icon and hides the keyboard. The flag is
	 * flipped last so the calls above see the old mode.
	 */
	private void changeDiaplayMode() {
		if (isFaceDiaplay) {
			setEmotionViewVisibility(false);
			displayFaceImageSrc();
		} else {
			setEmotionViewVisibility(true);
			displayKeyboardImageSrc();
		}
		setInputMethodVisibility(isFaceDiaplay);
		isFaceDiaplay = !isFaceDiaplay ? true : false;
	}

	private void displayFaceImageSrc() {
		if (ibFace != null)
			ibFace.setImageResource(R.drawable.btn_insert_face);
	}

	private void displayKeyboardImageSrc() {
		if (ibFace != null)
			ibFace.setImageResource(R.drawable.btn_insert_keyboard);
	}

	private void setEmotionViewVisibility(boolean isVisibility) {
		if (isVisibility)
			mEmotionView.setVisibility(View.VISIBLE);
		else
			mEmotionView.setVisibility(View.GONE);
	}

	/**
	 * Returns whether the input method manager reported success. It returns false when the manager
	 * or the edit text is missing, or when hiding is asked for but the edit text is not the active
	 * input target.
	 */
	private boolean setInputMethodVisibility(boolean isVisibility) {
		boolean isSuccess = false;
		if (mInputMethodManager != null && null != et_Message) {
			if (!isVisibility) {
				if (mInputMethodManager.isActive(et_Message)) {
					// don't forget add getWindowToken,otherwise hideText
					// don't work
					IBinder iBinder = et_Message.getWindowToken();
					isSuccess = mInputMethodManager.hideSoftInputFromWindow(
							iBinder, InputMethodManager.HIDE_NOT_ALWAYS);
				}
			} else {
				isSuccess = mInputMethodManager.showSoftInput(et_Message, 0);
			}
		}
		return isSuccess;
	}

	/**
	 * Back-key handler: in emoji mode the press only closes the panel and returns false; otherwise
	 * it hides the keyboard and returns true.
	 */
	private boolean onFinish() {
		boolean isCount = false;
		if (isFaceDiaplay) {
			// need to hide the face dialog first
			displayFaceImageSrc();
			isFaceDiaplay = isFaceDiaplay ? false : true;
			setEmotionViewVisibility(false);
		} else {
			setInputMethodVisibility(false);
			isCount = true;
		}
		return isCount;
	}

	private void startSendMessageTask() {
		// Empty text is rejected with a toast before any task starts; the title bar's network
		// state is ended here because no send will report back.
		if (TextUtils.isEmpty(et_Message.getText())) {
			Toast.makeText(this, "私信内容不能为空", Toast.LENGTH_SHORT).show();
			mTitleBar.onNetworkActivityEnd();
			return;
		}
		
		// A second tap while a send is in flight is ignored, so one message is not posted twice.
		if (!mStateHolder.isRunningSendTask()) {

			mStateHolder.startSendMessageTask();
		} else {
			mTitleBar.onNetworkActivityEnd();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// super runs first for every key; the return value is onFinish's result for Back and true
		// for any other key.
		super.onKeyDown(keyCode, event);
		return keyCode == KeyEvent.KEYCODE_BACK ? onFinish() : true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mLoggedOutReceiver);
		// getChangingConfigurations is non-zero when this destroy is part of a configuration
		// change, and then the task is kept for the next instance through the retained
		// StateHolder; only a real exit cancels it.
		if (mStateHolder != null && getChangingConfigurations() == 0) {
			mStateHolder.cancelAllTasks();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Called when the activity handles the change itself instead of being recreated, so the
		// emoji grid is rebuilt for the new configuration.
		mEmotionView.reBuildViews();
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Hands the StateHolder, with the target user and any running task, to the next instance,
		// which picks it up through getLastNonConfigurationInstance in onCreate.
		return mStateHolder;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
		case DIALOG_ALERT_DELETE_ALL_TEXT:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.attention_all);
			builder.setMessage(R.string.delete_text);
			builder.setNegativeButton(R.string.cancel, null);
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Clearing the text triggers onTextChanged, which resets the remaining
							// count to the full maximum.
							et_Message.setText("");
						}
					});
			dialog = builder.create();
			break;

		default:
			break;
		}
		return dialog;
	}

	private EmotionView.EmotionAdapter mEmotionAdapter = new EmotionView.EmotionAdapter() {
		@Override
		public void doAction(int drawableid) {
			// Inserts the emoji id as one char at the cursor, re-renders the text through
			// develiverSpannable, then puts the cursor just after the insert. For example, with
			// "ab" and the cursor at 1, the emoji lands between a and b and the cursor moves to 2.
			// The clamp below keeps the selection within the rebuilt text.
			int editSelectionStart = et_Message.getSelectionStart();
			StringBuilder builder = new StringBuilder(et_Message.getText());
			builder.insert(editSelectionStart, (char) drawableid);
			SpannableString spannableString = new SpannableString(builder);
			StringUtils.develiverSpannable(spannableString,
					SendPrivateMessageActivity.this, et_Message.getTextSize());
			et_Message.setText(spannableString);
			editSelectionStart++;
			if (editSelectionStart <= et_Message.getText().length()) {
				et_Message.setSelection(editSelectionStart);
			} else {
				editSelectionStart = et_Message.getText().length();
				et_Message.setSelection(editSelectionStart);
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_face_keyboard:
			changeDiaplayMode();
			break;
		case R.id.ll_text_limit_unit:
			// Tapping the remaining count offers to clear the text, but only when there is
			// something to clear.
			if (!TextUtils.isEmpty(et_Message.getText().toString())) {
				showDialog(DIALOG_ALERT_DELETE_ALL_TEXT);
			}
			break;
		case R.id.et_message:
			// Tapping the text while the emoji panel is up switches back to the keyboard.
			if (isFaceDiaplay) {
				changeDiaplayMode();
			}

		default:
			break;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Remaining equals the configured maximum minus the current length and may go negative; if
		// the maximum were 300, typing 310 characters would show -10.
		int max_length = getResources().getInteger(
				R.integer.private_message_max_length);
		int message_length = et_Message.getText().length();
		tv_TextLimit.setText(String.valueOf(max_length - message_length));
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	/**
	 * Runs on the main thread from onPostExecute. A non-null reason means the network call threw;
	 * otherwise data.status() decides. The screen closes only when the server accepted the message
	 * and the local store succeeded, so a store failure leaves it open after the success toast.
	 * The running flag is cleared on every path, which lets another send start.
	 */
	public void onTaskSendMessageComplete(ResponseData data, Exception reason) {

		mTitleBar.onNetworkActivityEnd();

		if (reason == null) {
			// 添加到数据库
			if (data.status()) {
				Toast.makeText(this, data.getMessage(), Toast.LENGTH_SHORT)
						.show();
				if (mStateHolder.storePrivateMessage(data.getId())) {
					setResult(RESULT_OK);// 设置返回值
					Intent intent = new Intent(ACTION_PRIVATE_MESSAGE_SEND);
					sendBroadcast(intent);
					finish();
				}
			} else {
				Toast.makeText(this, data.getMessage(), Toast.LENGTH_SHORT)
						.show();
			}
		} else {
			NotificationsUtil.ToastReasonForFailure(this, reason);
		}
		mStateHolder.setRunningSendTask(false);
	}

	/**
	 * Holds state that must outlive one activity instance: the target user, the running send task
	 * and the conversation summary in messageState.
	 */
	private class StateHolder {

		private SendPrivateMessageTask mSendTask;

		private SendPrivateMessageActivity mActivity;

		/**
		 * Guards against overlapping sends; startSendMessageTask sets it, and
		 * onTaskSendMessageComplete and cancelAllTasks clear it.
		 */
		private boolean isRunningSendTask = false;

		private String mSinceID;

		private User mTargetUser;

		private PrivateMessageState messageState;

		public StateHolder(SendPrivateMessageActivity activity) {
			mActivity = activity;
			messageState = new PrivateMessageState();
		}

		
		// 添加到数据库
		public boolean storePrivateMessage(String msgid) {
			
			// Builds a read outgoing message of type 1 from the current text and the
			// server-assigned id, records it as the last message in messageState, and writes it
			// inside a transaction. The transaction is marked successful only when
			// helper.storePrivateMessage returns true. The finally block runs even on the early
			// return false: it ends any open transaction and closes the helper, so a failed or
			// thrown store is not committed and the method returns false.
			MaoPaoDBHelper helper = new MaoPaoDBHelper(SendPrivateMessageActivity.this);
			SQLiteDatabase db = null;
			boolean result = false;
			
			try {
				
				SynchroMessage message = new SynchroMessage();
				message.setIsRead(true);
				message.setUser(mTargetUser);
				
				PrivateMessage messageinfo = new PrivateMessage();
				messageinfo.setId(msgid);
				messageinfo.setCreateTime(StringFormatters.createServerDateFormatV1());
				messageinfo.setMessage(mActivity.et_Message.getEditableText().toString());
				messageinfo.setPhotoUrl(null);
				messageinfo.setType(1);
				messageinfo.setIsRead(true);
				messageinfo.setTargetUser(mTargetUser);
				
				// 将发出信息的内容直接取出来，填充Message列表
				
				message.setPrivateMessage(messageinfo);
				
				messageState.setLastMsgContent(messageinfo.getMessage());
				messageState.setLastMsgID(messageinfo.getId());
				messageState.setLastUpdate(messageinfo.getCreateTime());
				// These reads dereference mTargetUser, so a null target user throws here and the
				// catch turns it into false.
				messageState.setUserId(mTargetUser.getId());
				
				messageState.setUserName(mTargetUser.getUserName());
				messageState.setUserPhoto(mTargetUser.getPhoto());

				db = helper.getDBInstance().getWritableDatabase();
				db.beginTransaction();
				
				result = helper.storePrivateMessage(message);
				
				if (result)
					db.setTransactionSuccessful();
				else
					return false;
				
			} catch (Exception e) {
				result = false;
			} finally {
				if (db != null)
					if (db.inTransaction())
						db.endTransaction();
				
				if(helper!=null){
					try {
						helper.close();
					} catch (Exception e) {
					}
				}
			}
			
			return result;
		}
		
		public void setTargetUser(User user) {
			mTargetUser = user;
		}

		/**
		 * The running task is re-pointed as well, so its onPostExecute calls into the current
		 * activity and not the destroyed one.
		 */
		private void setActivity(SendPrivateMessageActivity activity) {
			mActivity = activity;
			if (mSendTask != null) {
				mSendTask.mActivity = activity;
			}
		}

		public User getTargetUser() {
			return mTargetUser;
		}

		public String getSinceID() {
			return mSinceID;
		}

		public PrivateMessageState getMessageState() {
			return messageState;
		}

		/**
		 * The text is captured when the task starts, so edits made while it runs are not sent.
		 */
		public void startSendMessageTask() {
			if (!isRunningSendTask) {
				isRunningSendTask = true;
				mSendTask = new SendPrivateMessageTask(mActivity);
				mSendTask.execute(mActivity.et_Message.getEditableText().toString());
			}
		}

		public boolean isRunningSendTask() {
			return isRunningSendTask;
		}

		public void setRunningSendTask(boolean isRunningSendTask) {
			this.isRunningSendTask = isRunningSendTask;
		}

		/**
		 * Called only when the activity really finishes. A cancelled AsyncTask does not run
		 * onPostExecute, so the running flag is cleared here instead.
		 */
		public void cancelAllTasks() {

			if (mSendTask != null) {
				mSendTask.cancel(true);
			}

			isRunningSendTask = false;
		}
	}

	private class SendPrivateMessageTask extends
			AsyncTask<String, Void, ResponseData> {

		private Exception mReason;

		private SendPrivateMessageActivity mActivity;

		public SendPrivateMessageTask(SendPrivateMessageActivity activity) {
			mActivity = activity;
		}

		@Override
		protected void onPreExecute() {
		};

		@Override
		protected ResponseData doInBackground(String... params) {
			// Any exception is kept in mReason and null is returned, so the failure reaches
			// onTaskSendMessageComplete on the main thread instead of being thrown from the
			// worker.
			ResponseData data = null;
			try {
				MaopaoApplication maopaoApp = (MaopaoApplication) mActivity
						.getApplication();
				Maopao maopao = maopaoApp.getMaopao();
				data = maopao.sendMessageByText(mStateHolder.getTargetUser()
						.getId(), params[0]);
			} catch (Exception e) {
				mReason = e;
			}
			return data;
		}

		@Override
		protected void onPostExecute(ResponseData data) {
			if (mActivity != null) {
				mActivity.onTaskSendMessageComplete(data, mReason);
			}
		};

	}

};
