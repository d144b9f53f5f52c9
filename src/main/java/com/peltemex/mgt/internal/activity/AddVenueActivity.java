/*
 * Collects a new venue's name, category, address and phone, then creates it on the server at the
 * device's last known location. onCreate prefills the name from the intent and starts
 * GetCategoriesTask, which unlocks the category row only on success. The category dialog writes
 * mChosenCategory, and the address screen's result fills the six address fields. The add button
 * runs ensureInput and then AddVenueTask, which posts everything through venueEdit and on success
 * passes the returned id to onVenueAdded. A logged-out broadcast closes the screen at any point.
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
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.control.ClickAction;
import com.peltemex.mgt.internal.control.UITitleBar;
import com.peltemex.mgt.internal.location.LocationUtils;
import com.peltemex.mgt.internal.types.Category;
import com.peltemex.mgt.internal.types.Group;
import com.peltemex.mgt.internal.types.ResponseData;
import com.peltemex.mgt.internal.types.Venue;
import com.peltemex.mgt.util.NotificationsUtil;

/**
 * 添加地点: name (from the search), category (CategoryPickerDialog), address
 * (AddVenueAddressActivity), the map of the current position (AddVenuesMapActivity). The venue is
 * sent at the last known location through venueEdit without a venue id. With a "path" (a photo
 * waiting for its venue) the new venue goes on to CheckinActivity; otherwise it opens in
 * VenueActivity. RESULT_OK tells NormalSearchActivity to close too.
 */
public class AddVenueActivity extends Activity {
	/**
	 * Extra keys used both ways: they are put when opening AddVenueAddressActivity and read back
	 * from its result in onActivityResult.
	 */
	public static final String INTENT_EXTRA_ADDRESS = "com.peltemex.mgt.internal.AddVenueActivity.INTENT_EXTRA_ADDRESS";
	public static final String INTENT_EXTRA_CROSSSSTREET = "com.peltemex.mgt.internal.AddVenueActivity.INTENT_EXTRA_CROSSSSTREET";
	public static final String INTENT_EXTRA_CITY = "com.peltemex.mgt.internal.AddVenueActivity.INTENT_EXTRA_CITY";
	public static final String INTENT_EXTRA_STATE = "com.peltemex.mgt.internal.AddVenueActivity.INTENT_EXTRA_STATE";
	public static final String INTENT_EXTRA_POSTCODE = "com.peltemex.mgt.internal.AddVenueActivity.INTENT_EXTRA_POSTCODE";
	public static final String INTENT_EXTRA_PHONE = "com.peltemex.mgt.internal.AddVenueActivity.INTENT_EXTRA_PHONE";

	/**
	 * Dialog id for showDialog/onCreateDialog. The two request codes below are for
	 * startActivityForResult, and because dialog ids and request codes are separate, the shared
	 * value 1 does not clash.
	 */
	private static final int DIALOG_PICK_CATEGORY = 1;
	private final int intentAddress = 1;
	private final int intentCheckin = 2;

	private EditText mNameEditText;
	private View mCategoryLayout;
	private TextView mCategoryTextView;
	private ProgressBar mCategoryProgressBar;
	private TextView mAddressTextView;
	private ProgressDialog mProgressDialog;

	/**
	 * Address fields from AddVenueAddressActivity. They stay null until that screen returns
	 * RESULT_OK, and ensureInput refuses to add while mAddress is blank.
	 */
	private String mAddress;
	private String mCrossStreet;
	private String mCity;
	private String mState;
	private String mPostcode;
	private String mPhone;
	/**
	 * Starts empty and is replaced when GetCategoriesTask succeeds. The picker dialog gets
	 * whatever list is here at the moment it is created.
	 */
	private Group<Category> mCategories = new Group<Category>();
	/**
	 * Null until a category is picked; in that case AddVenueTask sends a null category id.
	 */
	private Category mChosenCategory;
	/** A photo waiting for its venue, from NormalSearchActivity in choose mode. */
	private String path;
	/**
	 * Kept so that executeTask can refuse a second add while one is still pending or running.
	 */
	private AddVenueTask mTask;

	/**
	 * Registered in onCreate and unregistered in onDestroy, so the screen closes on the app's
	 * logged-out broadcast while it exists.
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
		registerReceiver(mLoggedOutReceiver, new IntentFilter("com.peltemex.mgt.internal.action.LOGGED_OUT"));
		setContentView(R.layout.add_venue_activity);
		// Null when the screen was not opened with a photo; this decides the branch taken in
		// onVenueAdded.
		path = getIntent().getStringExtra("path");

		UITitleBar titleBar = (UITitleBar) findViewById(R.id.titleBar);
		titleBar.initTitleContent(getString(R.string.add_venue_activity_label_add_venue), -1, -1);
		titleBar.setLeftBtnClickListener(new ClickAction() {
			@Override
			public void dealClickAction(View v) {
				finish();
			}
		});

		mNameEditText = (EditText) findViewById(R.id.nameEditText);
		// A missing extra leaves the name field empty.
		mNameEditText.setText(getIntent().getStringExtra(NormalSearchActivity.INTENT_EXTRA_VENUENAME));

		mCategoryTextView = (TextView) findViewById(R.id.addVenueCategoryTextView);
		mCategoryProgressBar = (ProgressBar) findViewById(R.id.addVenueCategoryProgressBar);
		mCategoryLayout = findViewById(R.id.addVenueCategoryLayout);
		// Enabled once the categories are in.
		mCategoryLayout.setEnabled(false);
		mCategoryLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// onCreateDialog builds the dialog. Its cancel listener removes it, so each tap
				// builds a fresh dialog from the current categories with no earlier choice.
				showDialog(DIALOG_PICK_CATEGORY);
			}
		});

		mAddressTextView = (TextView) findViewById(R.id.addVenueAddressTextView);
		findViewById(R.id.addVenueAddressLayout).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// AddVenueAddressActivity reads every key from getExtras(), so all are put.
				Intent intent = new Intent(AddVenueActivity.this, AddVenueAddressActivity.class);
				intent.putExtra(INTENT_EXTRA_ADDRESS, mAddress);
				intent.putExtra(INTENT_EXTRA_CROSSSSTREET, mCrossStreet);
				intent.putExtra(INTENT_EXTRA_CITY, mCity);
				intent.putExtra(INTENT_EXTRA_STATE, mState);
				intent.putExtra(INTENT_EXTRA_POSTCODE, mPostcode);
				intent.putExtra(INTENT_EXTRA_PHONE, mPhone);
				startActivityForResult(intent, intentAddress);
			}
		});

		findViewById(R.id.addVenueMapLayout).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Plain startActivity, because the map screen returns nothing to this one.
				startActivity(new Intent(AddVenueActivity.this, AddVenuesMapActivity.class));
			}
		});

		findViewById(R.id.addVenueButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (ensureInput()) {
					executeTask();
				}
			}
		});

		// Runs once per creation. Until it returns, the category row stays disabled and its
		// progress bar keeps spinning.
		new GetCategoriesTask().execute();
	}

	@Override
	protected void onResume() {
		// Paired with removeLocationUpdates in onPause, so location updates run only while this
		// screen is in front.
		super.onResume();
		((MaopaoApplication) getApplication()).requestLocationUpdates(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		((MaopaoApplication) getApplication()).removeLocationUpdates();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mLoggedOutReceiver);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only the category dialog is known here; any other id gets null.
		if (id != DIALOG_PICK_CATEGORY) {
			return null;
		}
		Dialog dlg = new CategoryPickerDialog(this, mCategories, (MaopaoApplication) getApplication());
		dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				// Cancel is the only way this dialog ends: a tap picks and then cancels, while
				// back cancels with no choice. A null category therefore keeps the previous one.
				Category category = ((CategoryPickerDialog) dialog).getChosenCategory();
				if (category != null) {
					mChosenCategory = category;
					mCategoryTextView.setText(category.getNodeName());
				}
				// Drops the cached dialog so that the next showDialog builds a new one.
				removeDialog(DIALOG_PICK_CATEGORY);
			}
		});
		return dlg;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled address edit or check-in changes nothing.
		if (resultCode != RESULT_OK) {
			return;
		}
		// Every field is replaced, so a field cleared on the address screen becomes null here.
		// Only the address line is shown on this screen.
		if (requestCode == intentAddress && data != null) {
			mAddress = data.getStringExtra(INTENT_EXTRA_ADDRESS);
			mCrossStreet = data.getStringExtra(INTENT_EXTRA_CROSSSSTREET);
			mCity = data.getStringExtra(INTENT_EXTRA_CITY);
			mState = data.getStringExtra(INTENT_EXTRA_STATE);
			mPostcode = data.getStringExtra(INTENT_EXTRA_POSTCODE);
			mPhone = data.getStringExtra(INTENT_EXTRA_PHONE);
			mAddressTextView.setText(mAddress);
		} else if (requestCode == intentCheckin) {
			setResult(RESULT_OK);
			finish();
		}
	}

	private boolean ensureInput() {
		// Whitespace-only names count as empty; for example, "  " trims to "" and shows the name
		// error.
		if (TextUtils.isEmpty(mNameEditText.getText().toString().trim())) {
			Toast.makeText(this, R.string.add_venue_activity_error_no_venue_name, Toast.LENGTH_SHORT).show();
			return false;
		}
		// isEmpty runs first so that trim() is never called on a null address, which is the state
		// before the address screen returns.
		if (TextUtils.isEmpty(mAddress) || TextUtils.isEmpty(mAddress.trim())) {
			Toast.makeText(this, R.string.add_venue_activity_error_no_venue_address, Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	private void executeTask() {
		// A new task starts only when none exists or the last one has finished, so repeated taps
		// during an add are ignored.
		if (mTask == null || mTask.getStatus() == AsyncTask.Status.FINISHED) {
			mTask = new AddVenueTask();
			mTask.execute();
		}
	}

	/** With a photo the new venue goes on to the check-in; otherwise it is shown. */
	private void onVenueAdded(String venueId, String venueName) {
		// The check-in request code makes onActivityResult close this screen once the check-in
		// returns RESULT_OK.
		if (path != null) {
			Intent intent = new Intent(this, CheckinActivity.class);
			intent.putExtra("venueId", venueId);
			intent.putExtra("venueName", venueName);
			intent.putExtra("path", path);
			startActivityForResult(intent, intentCheckin);
		} else {
			// A success without an id still closes the screen, but opens no venue page.
			if (venueId != null) {
				// the whole new venue: it has no check-ins yet that VenueActivity could fill it from
				Venue venue = new Venue();
				venue.setId(venueId);
				venue.setName(venueName);
				venue.setAddress(mAddress);
				venue.setPhone(mPhone);
				venue.setCategory(mChosenCategory);
				// The coordinates come from the last known location read now, after the add,
				// rather than the one AddVenueTask sent.
				Location location = ((MaopaoApplication) getApplication()).getLastKnownLocation();
				venue.setGeolat(String.valueOf(location.getLatitude()));
				venue.setGeolong(String.valueOf(location.getLongitude()));
				Intent intent = new Intent(this, VenueActivity.class);
				intent.putExtra(VenueActivity.INTENT_EXTRA_VENUE, venue);
				startActivity(intent);
			}
			// RESULT_OK is set whether or not a venue page was opened.
			setResult(RESULT_OK);
			finish();
		}
	}

	private class GetCategoriesTask extends AsyncTask<Void, Void, Group<Category>> {
		/**
		 * Set only when the request throws. onPostExecute passes it to the failure toast when
		 * categories is null.
		 */
		private Exception mReason;

		@Override
		protected Group<Category> doInBackground(Void... params) {
			try {
				return ((MaopaoApplication) getApplication()).getMaopao().categories();
			} catch (Exception e) {
				mReason = e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Group<Category> categories) {
			// The spinner goes away in both outcomes. On failure the row stays disabled, so the
			// dialog can never open on an empty list.
			mCategoryProgressBar.setVisibility(View.GONE);
			if (categories != null) {
				mCategories = categories;
				mCategoryLayout.setEnabled(true);
			} else {
				NotificationsUtil.ToastReasonForFailure(AddVenueActivity.this, mReason);
			}
		}
	}

	private class AddVenueTask extends AsyncTask<Void, Void, ResponseData> {
		private Exception mReason;
		/**
		 * Trimmed on the UI thread in onPreExecute, so the request and onVenueAdded both use this
		 * same value.
		 */
		private String mName;

		@Override
		protected void onPreExecute() {
			mName = mNameEditText.getText().toString().trim();
			// The dialog is indeterminate and not cancelable, so the user waits for the add to
			// end.
			mProgressDialog = ProgressDialog.show(AddVenueActivity.this,
					getString(R.string.add_venue_progress_bar_title_add_venue),
					getString(R.string.add_venue_progress_bar_message_add_venue), true, false);
		}

		@Override
		protected ResponseData doInBackground(Void... params) {
			try {
				MaopaoApplication app = (MaopaoApplication) getApplication();
				// Any exception here, from the location or from the request, is kept in mReason
				// and reported in onPostExecute.
				Location location = app.getLastKnownLocationOrThrow();
				String categoryId = mChosenCategory == null ? null : mChosenCategory.getId();
				// No venue id: the venue is new.
				return app.getMaopao().venueEdit(null, mName, mAddress, mCrossStreet, mCity, mState,
						mPostcode, mPhone, LocationUtils.createMaopaoLocation(location), categoryId);
			} catch (Exception e) {
				mReason = e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(ResponseData result) {
			try {
				// dismiss can throw IllegalArgumentException when the dialog's window is already
				// gone; that case is swallowed so the result is still handled.
				mProgressDialog.dismiss();
			} catch (IllegalArgumentException e) {
			}
			// There are three outcomes: null means an exception, a false status shows the server's
			// message, and only a true status goes on to onVenueAdded with the returned id.
			if (result == null) {
				NotificationsUtil.ToastReasonForFailure(AddVenueActivity.this, mReason);
			} else if (!result.status()) {
				Toast.makeText(AddVenueActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(AddVenueActivity.this, "地点添加成功", Toast.LENGTH_SHORT).show();
				onVenueAdded(result.getId(), mName);
			}
		}
	}
}
