/*
 * Shows a map with the device's own location overlay and a single blue marker for the user, then
 * centers and zooms onto that marker. onCreate runs initMap, setUserPoint and updateMap in that
 * order. initMap reads the last known location and creates the marker overlay only if one exists.
 * setUserPoint sends that location's coordinates to the Maopao service and places the returned
 * point. updateMap centers only when the marker overlay holds an item. Location updates and the
 * my-location overlay are switched on in onResume and off in onPause.
 */
package com.peltemex.mgt.internal.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.peltemex.mgt.Maopao;
import com.peltemex.mgt.error.LocationException;
import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.maps.CrashFixMyLocationOverlay;
import com.peltemex.mgt.internal.maps.UserItemizedOverlay;
import com.peltemex.mgt.internal.types.Group;
import com.peltemex.mgt.internal.types.StarGeo;
import com.peltemex.mgt.internal.types.UserGeoPoint;
import com.peltemex.mgt.internal.util.VenueUtils;
import com.peltemex.mgt.util.NotificationsUtil;

public class AddVenuesMapActivity extends MapActivity  {	
	
	private static final String TAG = "AddVenuesMapActivity";
	private static final boolean DEBUG = false;
	
	private MapView mMapView;
	private MapController mMapController;
	private UserItemizedOverlay mOverlay = null;
    private MyLocationOverlay mMyLocationOverlay = null;
	
	Location currlocation;
	MaopaoApplication maopaoApp;
	Maopao maopao;
	
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
		
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.add_venue_map_activity);

		registerReceiver(mLoggedOutReceiver, new IntentFilter("com.peltemex.mgt.internal.action.LOGGED_OUT"));
		maopaoApp = (MaopaoApplication) getApplication();
		maopao = maopaoApp.getMaopao();
		// setUserPoint needs currlocation and mOverlay from here, and updateMap needs the overlay
		// setUserPoint filled.
		initMap();//初始化地图,标识当前地点
		setUserPoint();
		updateMap();	
	}

	private void initMap()
	{
		mMapView = (MapView) findViewById(R.id.mapView_addvenue);
		mMapView.setBuiltInZoomControls(true);
		mMapController = mMapView.getController();
		mMyLocationOverlay = new CrashFixMyLocationOverlay(this,mMapView);	
		mMapView.getOverlays().add(mMyLocationOverlay);
		
		try {
			// On LocationException the message is toasted and currlocation stays null, which takes
			// the else branch below.
			currlocation = maopaoApp.getLastKnownLocationOrThrow();
		} catch (LocationException e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
		if (currlocation != null) 
		{
			// Created only when a location exists, so mOverlay stays null otherwise and updateMap
			// then skips centering.
			mOverlay = new UserItemizedOverlay(getResources().getDrawable(R.drawable.map_marker_blue));
		} else {
			Toast.makeText(this,
				R.string.add_venue_error_toast_unable_load_venue,
				Toast.LENGTH_SHORT).show();
		}		
	}
	
	  @Override
	    public void onDestroy() {
	        super.onDestroy();
	        unregisterReceiver(mLoggedOutReceiver);
	    }
		
	@Override
	protected void onResume() {
		super.onResume();
		((MaopaoApplication) getApplication()).requestLocationUpdates(true);
		// Balanced by disableMyLocation in onPause.
		mMyLocationOverlay.enableMyLocation();
	}

	@Override
	protected void onPause() {
		super.onPause();
        ((MaopaoApplication) getApplication()).removeLocationUpdates();
        mMyLocationOverlay.disableCompass();
        mMyLocationOverlay.disableMyLocation();		
	}
		
	private void setUserPoint ()	
	{
		Group<UserGeoPoint> userGroup = new Group<UserGeoPoint>();
		try {
			// Coordinates go as String.valueOf of the doubles, e.g. latitude 39.9 becomes "39.9";
			// the marker uses the service's returned coordinates, not the device's.
			StarGeo starandgeo = maopao.getStarGeo(String.valueOf(currlocation.getLatitude()), String.valueOf(currlocation.getLongitude()));
			UserGeoPoint UserPoint = new UserGeoPoint(starandgeo.getGeoLat(), starandgeo.getGeoLong());
			userGroup.setType("Current UserPoint");
			userGroup.add(UserPoint);
			// The overlay is attached to the map only when VenueUtils accepts the returned
			// coordinates; otherwise nothing is drawn.
			if (VenueUtils.hasValidLocation(UserPoint.getGeoLat(), UserPoint.getGeoLong())) {
				mOverlay.setGroup(userGroup);
				mMapView.getOverlays().add(mOverlay);							
			}
				
			
		} catch (Exception ex) {
			// Any failure in the lookup or in placing the point is shown as a toast, and the map
			// stays uncentered.
			NotificationsUtil.ToastReasonForFailure(this, ex);
		}

	}
	
	private void updateMap() {
		// Size above zero only after setUserPoint set the group and mOverlay exists.
		if (mOverlay != null && mOverlay.size() > 0) {
			/*
			 * Center and zoom the map on the user point.
			 */
			GeoPoint centerGeoPoint = mOverlay.getCenter();
			mMapController.animateTo(centerGeoPoint);			
			// Street-level zoom applied after the animation starts toward the marker.
			mMapController.setZoom(17);
		}
	}		
	
	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The user has logged out, we should close this activity.
            finish();
        }
    };
    
    
  
    
}
