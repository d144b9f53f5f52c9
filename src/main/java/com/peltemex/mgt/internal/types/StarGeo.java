/*
 * Holds a location as latitude and longitude strings plus an address string, and is Parcelable.
 * writeToParcel writes the three strings through ParcelUtils in latitude, longitude, address
 * order, and the private Parcel constructor reads them back in that order via CREATOR.
 */
package com.peltemex.mgt.internal.types;

import android.os.Parcel;
import android.os.Parcelable;

import com.peltemex.mgt.internal.util.ParcelUtils;

public class StarGeo implements MaopaoType, Parcelable{
	/**
	 * Coordinates are kept as strings, not parsed numbers, so no format or range check applies.
	 */
	private String mGeoLat; 
	private String mGeoLong;
	private String mAddress;
		
	public String getGeoLat() {
		return mGeoLat;
	}


	public void setGeoLat(String geoLat) {
		this.mGeoLat = geoLat;
	}


	public String getGeoLong() {
		return mGeoLong;
	}


	public void setGeoLong(String geoLong) {
		this.mGeoLong = geoLong;
	}


	public String getAddress() {
		return mAddress;
	}


	public void setAddress(String address) {
		this.mAddress = address;
	}


	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<StarGeo> CREATOR = new Parcelable.Creator<StarGeo>(){

		@Override
		public StarGeo createFromParcel(Parcel in) {
			return new StarGeo(in);
		}

		@Override
		public StarGeo[] newArray(int size) {
			return new StarGeo[size];
		}
		
	};

	/**
	 * Private, so outside code builds from a Parcel only through CREATOR; the three reads must
	 * stay in the same order as writeToParcel.
	 */
	private StarGeo(Parcel in){
		this.mGeoLat=ParcelUtils.readStringFromParcel(in);
		this.mGeoLong=ParcelUtils.readStringFromParcel(in);
		this.mAddress=ParcelUtils.readStringFromParcel(in);
	}
	
	public StarGeo(){ 
		
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		ParcelUtils.writeStringToParcel(out, this.mGeoLat);
		ParcelUtils.writeStringToParcel(out, this.mGeoLong);
		ParcelUtils.writeStringToParcel(out, this.mAddress);
	}

}
