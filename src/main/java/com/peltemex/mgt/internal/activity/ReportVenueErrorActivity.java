/*
 * Lets the user correct a venue's details and submit the changes. onCreate fills the form from the
 * Venue passed in the intent. ensureUi then either reuses a retained StateHolder or creates one
 * that starts GetCategoriesTask, and the category row stays disabled until a category list
 * arrives. The OK button checks that name and address are filled in, then VenueEditTask sends the
 * trimmed fields, the last known location and the chosen category id through venueEdit while a
 * progress dialog is shown. The StateHolder is handed back through
 * onRetainNonConfigurationInstance, so the category task, the list and the choice carry over to
 * the new instance; a logged-out broadcast finishes the screen.
 */
package com.peltemex.mgt.internal.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.peltemex.mgt.Maopao;
import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.control.ClickAction;
import com.peltemex.mgt.internal.control.UITitleBar;
import com.peltemex.mgt.internal.location.LocationUtils;
import com.peltemex.mgt.internal.types.Category;
import com.peltemex.mgt.internal.types.Group;
import com.peltemex.mgt.internal.types.ResponseData;
import com.peltemex.mgt.internal.types.Venue;
import com.peltemex.mgt.util.NotificationsUtil;

import java.io.IOException;
import java.io.InputStream;

public class ReportVenueErrorActivity extends Activity {
	private static final String TAG = "ReportVenueErrorActivity";
	private static final boolean DEBUG = false;

	/**
	 * Callers must supply a Venue parcelable under this key: onCreate reads it with no null check,
	 * and ensureUi dereferences the venue right away.
	 */
	public static final String INTENT_EXTRA_VENUE = "com.peltemex.mgt.internal.ReportVenueErrorActivity.INTENT_EXTRA_VENUE";

	/**
	 * Dialog id shared by showDialog, onCreateDialog and removeDialog.
	 */
	private static final int DIALOG_PICK_CATEGORY = 1;

	/**
	 * Assigned in ensureUi, either retained from the previous instance or newly created; the
	 * dialog, the task callbacks and the submit task all read it.
	 */
	private StateHolder mStateHolder;

	private Venue mVenue;
	private VenueEditTask mTask;
	private EditText mNameEditText;
	private EditText mAddressEditText;
	private EditText mCrossstreetEditText;
	private EditText mCityEditText;
	private EditText mStateEditText;
	private EditText mZipEditText;
	private EditText mPhoneEditText;
	private Button mOKButton;

	private LinearLayout mCategoryLayout;
	private ImageView mCategoryImageView;
	private TextView mCategoryTextView;
	private ProgressBar mCategoryProgressBar;

	private UITitleBar mTitleBar;
	ProgressDialog mProgressDialog;
	private boolean mSuccess;
	private String mRepMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView; GetCategoriesTask toggles
		// this title-bar spinner.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		// Unregistered in onDestroy; a logout broadcast finishes this screen.
		registerReceiver(mLoggedOutReceiver, new IntentFilter(
				"com.peltemex.mgt.internal.action.LOGGED_OUT"));
		setContentView(R.layout.report_venue_error_activity);
		mNameEditText = (EditText) findViewById(R.id.ReportActivityNameEditText);
		mAddressEditText = (EditText) findViewById(R.id.ReportActivityaddressEditText);
		mCrossstreetEditText = (EditText) findViewById(R.id.ReportActivitycrossstreetEditText);
		mCityEditText = (EditText) findViewById(R.id.ReportActivitycityEditText);
		mStateEditText = (EditText) findViewById(R.id.ReportActivitystateEditText);
		mZipEditText = (EditText) findViewById(R.id.ReportActivityzipEditText);
		mPhoneEditText = (EditText) findViewById(R.id.ReportActivityphoneEditText);
		mOKButton = (Button) findViewById(R.id.ReportActivityButton);
		mCategoryLayout = (LinearLayout) findViewById(R.id.ReportCategoryLayout);
		mCategoryImageView = (ImageView) findViewById(R.id.ReportCategoryIcon);
		mCategoryTextView = (TextView) findViewById(R.id.ReportVenueCategoryTextView);
		mCategoryProgressBar = (ProgressBar) findViewById(R.id.ReportVenueCategoryProgressBar);

		mCategoryLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ReportVenueErrorActivity.this.showDialog(DIALOG_PICK_CATEGORY);
			}
		});
		// Kept disabled until categories have loaded, so the picker is not opened before a list
		// exists.
		mCategoryLayout.setEnabled(false);

		mVenue = (Venue) getIntent().getExtras().getParcelable(
				INTENT_EXTRA_VENUE);

		mOKButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (ensuerInput())
					executeTask();
			}
		});
		// Runs last because it needs both the views found above and mVenue.
		ensureUi();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg;
		switch (id) {
		case DIALOG_PICK_CATEGORY:
			dlg = new CategoryPickerDialog(ReportVenueErrorActivity.this,
					mStateHolder.getCategories(),
					((MaopaoApplication) getApplication()));
			// The picker hands back its choice only through cancel; removeDialog discards the
			// managed dialog, so the next showDialog builds a new one from the current category
			// list.
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					CategoryPickerDialog dlg = (CategoryPickerDialog) dialog;
					setChosenCategory(dlg.getChosenCategory());
					removeDialog(DIALOG_PICK_CATEGORY);
				}
			});
			break;
		default:
			dlg = null;
			break;
		}
		return dlg;
	}

	/**
	 * A null category only resets the prompt text and leaves the icon and the stored choice
	 * unchanged. Otherwise the icon is read synchronously from the remote resource manager's
	 * stream, with category_none used for an empty URL or an IOException, and the choice is
	 * recorded in the StateHolder so it survives rotation and is sent on submit.
	 */
	private void setChosenCategory(Category category) {
		if (category == null) {
			mCategoryTextView.setText("选择一个地点类别");
		} else {
			try {
				if (!TextUtils.isEmpty(category.getIconUrl())) {
					InputStream is = ((MaopaoApplication) getApplication())
							.getRemoteResourceManager().getInputStream(
									Uri.parse(category.getIconUrl()));
					try {
						Bitmap bitmap = BitmapFactory.decodeStream(is);
						mCategoryImageView.setImageBitmap(bitmap);
					} finally {
						if (is != null) {
							try {
								is.close();
							} catch (IOException e) {
							}
						}
					}
				} else {
					mCategoryImageView
							.setImageResource(R.drawable.category_none);
				}
			} catch (IOException e) {
				mCategoryImageView.setImageResource(R.drawable.category_none);
			}
			mCategoryTextView.setText(category.getNodeName());
			mStateHolder.setChosenCategory(category);
		}
	}

	/**
	 * Wires the title bar's left button to finish and prefills every field from mVenue.
	 */
	private void ensureUi() {
		mTitleBar = (UITitleBar) this.findViewById(R.id.titleBar);
		mTitleBar.setLeftBtnClickListener(new ClickAction() {
			@Override
			public void dealClickAction(View v) {
				ReportVenueErrorActivity.this.finish();
			}
		});
		mTitleBar.setTitle(this.getTitle().toString());
		mNameEditText.setText(mVenue.getName());
		mAddressEditText.setText(mVenue.getAddress());
		mCrossstreetEditText.setText(mVenue.getCrossstreet());
		mCityEditText.setText(mVenue.getCity());
		mStateEditText.setText(mVenue.getState());
		mZipEditText.setText(mVenue.getZip());
		mPhoneEditText.setText(mVenue.getPhone());

		// Non-null only after a configuration change, when the previous instance returned its
		// StateHolder.
		Object retained = getLastNonConfigurationInstance();
		if (retained != null && retained instanceof StateHolder) {
			mStateHolder = (StateHolder) retained;
			// The running task still points at the old activity; re-pointing it makes its
			// completion callback update this instance.
			mStateHolder.setActivityForTaskGetCategories(this);
			// Restores the label and icon for the carried-over choice; the views are new, so they
			// must be refilled.
			setChosenCategory(mStateHolder.getChosenCategory());
			if (mStateHolder.getCategories() != null
					&& mStateHolder.getCategories().size() > 0) {
				// category list already retrieved
				mCategoryLayout.setEnabled(true);
				mCategoryProgressBar.setVisibility(View.GONE);
			}
		} else {
			// This is the first time through, so do something that keeps
			// and remembers things across orientation changes.
			mStateHolder = new StateHolder();
			// Sets the running flag before executing, so stopIndeterminateProgressBar sees the
			// task as active until its callback clears the flag.
			mStateHolder.startTaskGetCategories(this);
		}
	}

	private void executeTask() {
		if (mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED) {
			// A still-running task is cancelled before a new one starts;
			// if it cannot be cancelled, no new task is started.
			if (!mTask.cancel(true)) {
				if (!mTask.isCancelled()) {
					Toast.makeText(this, "正在执行当前任务。", 0).show();
					return;
				}
			}
		}
		// execute returns the task itself, so the cast holds; mTask always refers to the latest
		// submission.
		mTask = (VenueEditTask) new VenueEditTask().execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps the progress dialog from outliving the activity's window.
		dismissProgressDialog();
		unregisterReceiver(mLoggedOutReceiver);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return mStateHolder;
	}

	/**
	 * Hides the spinner only when no category fetch is still marked as running.
	 */
	private void stopIndeterminateProgressBar() {
		if (!mStateHolder.getIsRunningTaskGetCategories()) {
			setProgressBarIndeterminateVisibility(false);
		}
	}

	/**
	 * Static, so it can be retained across configuration changes without holding the old activity;
	 * the only activity reference goes through the category task, which ensureUi re-points.
	 */
	private static class StateHolder {
		private Group<Category> mCategories;
		private Category mChosenCategory;
		private boolean mIsRunningTaskGetCategories;
		private GetCategoriesTask mTaskGetCategories;
		private boolean mIsRunningTaskAddVenue;

		public StateHolder() {
			// Starts as an empty group, and failure also stores an empty group, so getCategories
			// never returns null.
			mCategories = new Group<Category>();
			mIsRunningTaskGetCategories = false;
			mIsRunningTaskAddVenue = false;
		}

		public void setCategories(Group<Category> venues) {
			mCategories = venues;
		}

		public Group<Category> getCategories() {
			return mCategories;
		}

		public void startTaskGetCategories(ReportVenueErrorActivity activity) {
			mIsRunningTaskGetCategories = true;
			mTaskGetCategories = new GetCategoriesTask(activity);
			mTaskGetCategories.execute();
		}

		public void setActivityForTaskGetCategories(
				ReportVenueErrorActivity activity) {
			if (mTaskGetCategories != null) {
				mTaskGetCategories.setActivity(activity);
			}
		}

		public void setIsRunningTaskGetCategories(boolean isRunning) {
			mIsRunningTaskGetCategories = isRunning;
		}

		public void setIsRunningTaskAddVenue(boolean isRunning) {
			mIsRunningTaskAddVenue = isRunning;
		}

		public boolean getIsRunningTaskGetCategories() {
			return mIsRunningTaskGetCategories;
		}

		public boolean getIsRunningTaskAddVenue() {
			return mIsRunningTaskAddVenue;
		}

		public Category getChosenCategory() {
			return mChosenCategory;
		}

		public void setChosenCategory(Category category) {
			mChosenCategory = category;
		}
	}

	/**
	 * Static task whose activity reference is swapped through setActivity. Failures are captured
	 * in mReason and reported together with a null result.
	 */
	private static class GetCategoriesTask extends
			AsyncTask<Void, Void, Group<Category>> {

		private ReportVenueErrorActivity mActivity;
		private Exception mReason;

		public GetCategoriesTask(ReportVenueErrorActivity activity) {
			mActivity = activity;
		}

		public void setActivity(ReportVenueErrorActivity activity) {
			mActivity = activity;
		}

		@Override
		protected void onPreExecute() {
			mActivity.setProgressBarIndeterminateVisibility(true);
		}

		@Override
		protected Group<Category> doInBackground(Void... params) {
			try {
				MaopaoApplication mgtApp = (MaopaoApplication) mActivity
						.getApplication();
				Maopao mogutuan = mgtApp.getMaopao();
				return mogutuan.categories();
			} catch (Exception e) {
				mReason = e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Group<Category> venues) {
			if (mActivity != null) {
				mActivity.onGetCategoriesTaskComplete(venues, mReason);
			}
		}

		@Override
		protected void onCancelled() {
			if (mActivity != null) {
				mActivity.onGetCategoriesTaskComplete(null, new Exception(
						"Get categories task request cancelled."));
			}
		}
	}

	/**
	 * On success it preselects the venue's own category (null just shows the prompt), stores the
	 * list and enables the picker. On failure it stores an empty group and toasts the reason, so
	 * the picker stays disabled.
	 */
	private void onGetCategoriesTaskComplete(Group<Category> categories,
			Exception reason) {
		mStateHolder.setIsRunningTaskGetCategories(false);
		if (categories != null) {
			setChosenCategory(mVenue.getCategory());
			mStateHolder.setCategories(categories);
			mCategoryLayout.setEnabled(true);
			mCategoryProgressBar.setVisibility(View.GONE);
		} else {
			mStateHolder.setCategories(new Group<Category>());
			NotificationsUtil.ToastReasonForFailure(this, reason);
		}
		stopIndeterminateProgressBar();
	}

	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ReportVenueErrorActivity.this.finish();
		}
	};

	/**
	 * Inner class, so doInBackground reads the edit fields and mStateHolder of the activity
	 * directly.
	 */
	private class VenueEditTask extends AsyncTask<Void, Void, ResponseData> {
		private Exception mReason;

		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}

		@Override
		protected ResponseData doInBackground(Void... params) {
			try {
				MaopaoApplication MaopaoApp = (MaopaoApplication) getApplication();
				Maopao mgt = MaopaoApp.getMaopao();
				// Throws when no location is known; the catch below turns that into a failure
				// toast.
				Location location = MaopaoApp.getLastKnownLocationOrThrow();
				String venueName = mNameEditText.getText().toString().trim();
				String venueaddress = mAddressEditText.getText().toString()
						.trim();
				String venueCrossstreet = mCrossstreetEditText.getText()
						.toString().trim();
				String venueCity = mCityEditText.getText().toString().trim();
				String venueState = mStateEditText.getText().toString().trim();
				String venueZip = mZipEditText.getText().toString().trim();
				String venuePhone = mPhoneEditText.getText().toString().trim();
				// Stays null when no category was chosen and is passed to venueEdit as is.
				String s = null;
				if (mStateHolder.getChosenCategory() != null) {
					s = mStateHolder.getChosenCategory().getId();
				}
				return mgt.venueEdit(mVenue.getId(), venueName, venueaddress,
						venueCrossstreet, venueCity, venueState, venueZip,
						venuePhone,
						LocationUtils.createMaopaoLocation(location), s);

			} catch (Exception e) {
				mReason = e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(ResponseData result) {
			try {
				if (result == null) {
					NotificationsUtil.ToastReasonForFailure(
							ReportVenueErrorActivity.this, mReason);
					return;
				}
				mSuccess = result.status();
				mRepMessage = result.getMessage();
				if (mSuccess) {
					Toast.makeText(ReportVenueErrorActivity.this, "提交成功", 0)
							.show();
				} else {
					Toast.makeText(ReportVenueErrorActivity.this, mRepMessage,
							0).show();
				}
			} finally {
				dismissProgressDialog();
			}
		}

		@Override
		protected void onCancelled() {

		}
	}

	/**
	 * Creates the dialog once and reuses it for later submissions. It is cancelable with no cancel
	 * listener, so backing out only hides it and the task keeps running.
	 */
	private ProgressDialog showProgressDialog() {
		if (mProgressDialog == null) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setTitle(R.string.comitting);
			dialog.setMessage(getString(R.string.commit_dialog_message));
			dialog.setIndeterminate(true);
			dialog.setCancelable(true);
			mProgressDialog = dialog;
		}
		mProgressDialog.show();
		return mProgressDialog;
	}

	/**
	 * dismiss can throw IllegalArgumentException once the dialog's window is detached, and that
	 * exception is ignored here.
	 */
	private void dismissProgressDialog() {
		try {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		} catch (IllegalArgumentException e) {

		}
	}

	/**
	 * Only name and address are required. Both are trimmed first, so whitespace alone counts as
	 * empty; the check stops at the first failure with a short toast.
	 */
	private boolean ensuerInput() {
		if (TextUtils.isEmpty(mNameEditText.getText().toString().trim())) {
			Toast.makeText(this, "地点名称不能为空", 0).show();
			return false;
		}
		if (TextUtils.isEmpty(mAddressEditText.getText().toString().trim())) {
			Toast.makeText(this, "地址不能为空", 0).show();
			return false;
		}
		return true;
	}
}
