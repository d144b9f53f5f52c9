/*
 * Collects a venue's street address, cross street, city, state, postcode and phone, and returns
 * them to the caller as result extras when OK is pressed. The form is pre-filled twice: from the
 * launching intent's extras, and from a background reverse-geocode of the last known location run
 * by AddressLookupTask. StateHolder owns the task, its running flag and its result, and is handed
 * across configuration changes so the lookup is not restarted. On completion the task calls back
 * into the current activity, which fills the fields. It then re-applies the intent values, so
 * non-empty caller values win over geocoded ones.
 */
package com.peltemex.mgt.internal.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.control.ClickAction;
import com.peltemex.mgt.internal.control.UITitleBar;
import com.peltemex.mgt.util.NotificationsUtil;

import java.util.List;
import java.util.Locale;

public class AddVenueAddressActivity extends Activity {
	
	private static final String TAG = "AddVenueAddressActivity";
    private static final boolean DEBUG = false;

	private EditText mAddressEditText;
	private EditText mCrossstreetEditText;
	private EditText mCityEditText;
	private EditText mStateEditText;
	private EditText mZipEditText;
	private EditText mPhoneEditText;
	private Button mOKButton;
    private StateHolder mStateHolder;
    private UITitleBar mTitleBar;
    private String mAddress;
    private String mCrossStreet;
    private String mCity;
    private String mState;
    private String mPostcode;
    private String mPhone;
    /**
     * Exclusive upper bound on Location.getAccuracy() (meters) for trusting the geocoded street
     * line in setFields.
     */
    private static final double MINIMUM_ACCURACY_FOR_ADDRESS = 100;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; it enables the title-bar spinner that AddressLookupTask
        // switches on and stopIndeterminateProgressBar switches off.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.add_venue_address_activity);
                
		// UI elements
        registerReceiver(mLoggedOutReceiver, new IntentFilter("com.peltemex.mgt.internal.action.LOGGED_OUT"));
		mAddressEditText =  (EditText) findViewById(R.id.addressEditText);
		mCrossstreetEditText =  (EditText) findViewById(R.id.crossstreetEditText);
		mCityEditText =  (EditText) findViewById(R.id.cityEditText);	
		mStateEditText =  (EditText) findViewById(R.id.stateEditText);
		mZipEditText =  (EditText) findViewById(R.id.zipEditText);
		mPhoneEditText =  (EditText) findViewById(R.id.phoneEditText);
		mOKButton =  (Button ) findViewById(R.id.addAddressButton);
		
		// A missing key yields null, which ensureUi skips; the same six keys are used again for
		// the result intent.
		mAddress = getIntent().getExtras().getString("com.peltemex.mgt.internal.AddVenueActivity.INTENT_EXTRA_ADDRESS");
		mCrossStreet = getIntent().getExtras().getString("com.peltemex.mgt.internal.AddVenueActivity.INTENT_EXTRA_CROSSSSTREET");
		mCity = getIntent().getExtras().getString("com.peltemex.mgt.internal.AddVenueActivity.INTENT_EXTRA_CITY");	
		mState = getIntent().getExtras().getString("com.peltemex.mgt.internal.AddVenueActivity.INTENT_EXTRA_STATE");
		mPostcode = getIntent().getExtras().getString("com.peltemex.mgt.internal.AddVenueActivity.INTENT_EXTRA_POSTCODE");
		mPhone = getIntent().getExtras().getString("com.peltemex.mgt.internal.AddVenueActivity.INTENT_EXTRA_PHONE");
		
		mOKButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	            
				// Every field is sent, even an empty one, so the caller gets "" rather than a
				// missing extra.
				Intent intent = new Intent();
				intent.putExtra("com.peltemex.mgt.internal.AddVenueActivity.INTENT_EXTRA_ADDRESS", mAddressEditText.getText().toString());
				intent.putExtra("com.peltemex.mgt.internal.AddVenueActivity.INTENT_EXTRA_CROSSSSTREET", mCrossstreetEditText.getText().toString());
				intent.putExtra("com.peltemex.mgt.internal.AddVenueActivity.INTENT_EXTRA_CITY", mCityEditText.getText().toString());
				intent.putExtra("com.peltemex.mgt.internal.AddVenueActivity.INTENT_EXTRA_STATE", mStateEditText.getText().toString());
				intent.putExtra("com.peltemex.mgt.internal.AddVenueActivity.INTENT_EXTRA_POSTCODE", mZipEditText.getText().toString());
				intent.putExtra("com.peltemex.mgt.internal.AddVenueActivity.INTENT_EXTRA_PHONE", mPhoneEditText.getText().toString());				
				setResult(RESULT_OK, intent);
				finish();
			}
		});
        
        mTitleBar = (UITitleBar) findViewById(R.id.titleBar);

        mTitleBar.setLeftBtnClickListener(new ClickAction() {

            @Override
            public void dealClickAction(View view) {
                finish();
            }
        });
        mTitleBar.setTitle(getTitle().toString());

        // Restore from previous state.
        final Object data = getLastNonConfigurationInstance();
        if (data == null || !(data instanceof StateHolder)) {
            // Initialize state objects.
            mStateHolder = new StateHolder();
            // Start lengthy operation in a background thread
            mStateHolder.startTaskAddressLookup(this);
        } else {
            // Restore state objects.
            mStateHolder = (StateHolder) data;
            // Let the task know who the current activity is
            mStateHolder.setActivityForTaskAddressLookup(this);
            // The new views are empty after a rotation, so the stored lookup (possibly null, which
            // setFields ignores) is applied again.
            setFields(mStateHolder.getAddressLookup());//已经处理完成了地址的反向解析	      
        }

        // Remember not to do heavy duty stuff here in the UI thread.
        // Do it in startTaskAddressLookup().
        ensureUi();
        
	}
	
    /**
     * Runs on the UI thread, from onPostExecute with the lookup or from onCancelled with null.
     */
    private void ooGetAddressLookupTaskComplete(AddressLookup address, Exception reason) { 
		//
        // The address lookup task has completed.
        //
        mStateHolder.setIsRunningTaskAddressLookup(false);
        try {       	
            if (address != null) {
            	// Kept in the holder so a later rotation can reapply it in onCreate.
            	mStateHolder.setAddressLookup(address);
            	setFields(address);
            } else {
            	if (reason != null){
                    NotificationsUtil.ToastReasonForFailure(this, reason);
            	}        	
            }
        } finally {
            // Re-applies the intent values on top of the geocoded text, keeping the caller's
            // values in front.
            ensureUi();
        }
        stopIndeterminateProgressBar();

    }    

	/**
	 * A null or empty value leaves its field untouched, so earlier or typed text stays.
	 */
	private void ensureUi(){
		if (!TextUtils.isEmpty(mAddress)) {
			mAddressEditText.setText(mAddress);
		}
		if (!TextUtils.isEmpty(mCrossStreet)) {
			mCrossstreetEditText.setText(mCrossStreet);
		}		
		if (!TextUtils.isEmpty(mCity)) {
			mCityEditText.setText(mCity);
		}		
		if (!TextUtils.isEmpty(mState)) {
			mStateEditText.setText(mState);
		}
		if (!TextUtils.isEmpty(mPostcode)) {
			mZipEditText.setText(mPostcode);	
		}
		if (!TextUtils.isEmpty(mPhone)) {
			mPhoneEditText.setText(mPhone);	
		}				
	
	}

   private void stopIndeterminateProgressBar() {
        // Turn off indeterminate progress bars if no threads are running.
        if(!mStateHolder.getIsRunningTaskAddressLookup()) {
            setProgressBarIndeterminateVisibility(false);
        }
    }   
    
	/**
	 * Only non-null address parts are written, so gaps in the geocoder's answer never clear a
	 * field.
	 */
	private void setFields(AddressLookup address){
		
		if (address == null || address.getAddress() == null)
			return;
		
		String fullAddress = address.getAddress().getAddressLine(0);
		double accuracy = address.getLocation().getAccuracy();
		double threshold = MINIMUM_ACCURACY_FOR_ADDRESS;

		if (fullAddress != null) {
			/*
			 * Only update the user's address if the location is accurate
			 * enough.
			 */
			if (accuracy > 0 && accuracy < threshold) {
				mAddressEditText.setText(fullAddress);
			}
		}
		
		String city = address.getAddress().getLocality();
		if (city != null) {
			mCityEditText.setText(city);
		}		
		
		String state = address.getAddress().getAdminArea();
		if (state != null) {
			mStateEditText.setText(state);
		}
		
		String zip = address.getAddress().getPostalCode();
		if (zip != null) {
			mZipEditText.setText(zip);
		}	
		
		String phone = address.getAddress().getPhone();
		if (phone != null) {
			mPhoneEditText.setText(phone);
		}			

	}
    
	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The user has logged out, we should close this activity.
            finish();
        }
    };
    
    @Override
    protected void onPause() {
        super.onPause();
        ((MaopaoApplication) getApplication()).removeLocationUpdates();        
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        ((MaopaoApplication) getApplication()).requestLocationUpdates(true);     
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mLoggedOutReceiver);
    }    
    
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Handed to the next instance via getLastNonConfigurationInstance in onCreate.
        return mStateHolder;
    }  
    
    /**
     * Static, so it holds no reference to an activity itself; only the task's reference must be
     * repointed after a rotation.
     */
    private static class StateHolder {
		
		private AddressLookupTask mTaskGetAddress;
        private boolean mIsRunningTaskAddressLookup;
	    private AddressLookup mAddressLookup;
	
		public StateHolder() {
	        mIsRunningTaskAddressLookup = false;
		}
	
		public void setAddressLookup(AddressLookup address){
			mAddressLookup = address;
		}	

		public AddressLookup getAddressLookup(){
			return mAddressLookup;
		}	
	    
	    public void startTaskAddressLookup(AddVenueAddressActivity activity) {
	        // Set before execute so the flag is already true when onPreExecute shows the spinner.
	        mIsRunningTaskAddressLookup = true;
	        mTaskGetAddress = new AddressLookupTask(activity);
	        mTaskGetAddress.execute();
	    }
	
	    public void setActivityForTaskAddressLookup(AddVenueAddressActivity activity) {
	        // Null when the holder was restored before any task was started.
	        if (mTaskGetAddress != null)
	            mTaskGetAddress.setActivity(activity);
	    }
	
	    public void setIsRunningTaskAddressLookup(boolean isRunning) {
	        mIsRunningTaskAddressLookup = isRunning;
	    }
	
	    public boolean getIsRunningTaskAddressLookup() {
	        return mIsRunningTaskAddressLookup;
	    }		
		
    }
    
	private static class AddressLookup {
		private Location mLocation;
		private Address mAddress;

		public AddressLookup(Location location, Address address) {

			mLocation = location;
			mAddress = address;
		}

		public Location getLocation() {
			return mLocation;
		}

		public Address getAddress() {
			return mAddress;
		}
	}

	/**
	 * Reverse-geocodes the last known location off the UI thread and reports to whichever activity
	 * is currently set.
	 */
	private static class AddressLookupTask extends
			AsyncTask<Void, Void, AddressLookup> {
		/*
		 * Our reference back to the activity. Need to update this when the
		 * activity is recycled
		 */
		private AddVenueAddressActivity mActivity;

		private Exception mReason;

		public AddressLookupTask(AddVenueAddressActivity activity) {
			mActivity = activity;
		}

		public void setActivity(AddVenueAddressActivity activity) {
			mActivity = activity;

		}

		@Override
		protected void onPreExecute() {
			mActivity.setProgressBarIndeterminateVisibility(true);
		}

		@Override
		protected AddressLookup doInBackground(Void... voids) {
			// Asks the Geocoder for at most one result and wraps the first with its Location; any
			// exception or an empty list ends in a null result.
			try {
				// Get the address associated with the current location.

				Location location = ((MaopaoApplication) mActivity
						.getApplication()).getLastKnownLocationOrThrow();
				Geocoder fwdGeocoder = new Geocoder(mActivity,
						Locale.getDefault());
				List<Address> addresses = fwdGeocoder.getFromLocation(
						location.getLatitude(), location.getLongitude(), 1);
				if (addresses != null && addresses.size() > 0) {
					return new AddressLookup(location, addresses.get(0));
				}
			} catch (Exception e) {
			}

			return null;
		}

		@Override
        protected void onPostExecute(AddressLookup result) {
            // The completion callback lands on whichever activity setActivity last installed.
            if (mActivity != null) {
                mActivity.ooGetAddressLookupTaskComplete(result, mReason);
            }
        }

        @Override
        protected void onCancelled() {
            if (mActivity != null) {
                mActivity.ooGetAddressLookupTaskComplete(null, mReason);
            }
        }		


	}    
    
}
