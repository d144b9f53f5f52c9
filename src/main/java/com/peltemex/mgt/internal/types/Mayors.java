/*
 * Holds a since-id and a group of venues, and is Parcelable. The since-id is written through
 * ParcelUtils, followed by a venue count and each venue; the Parcel constructor reads them back in
 * that same order.
 */
package com.peltemex.mgt.internal.types;

import android.os.Parcel;
import android.os.Parcelable;

import com.peltemex.mgt.internal.util.ParcelUtils;

/**
 * The role of this class is mostly like a converter
 *
 */
public class Mayors implements  MaopaoType, Parcelable{
   
    public static final Parcelable.Creator<Mayors> CREATOR  = new Parcelable.Creator<Mayors>() {
	    @Override
	    public Mayors createFromParcel(Parcel in) { 
	        return new Mayors(in); 
	    }   
	  
	    @Override
	    public Mayors[] newArray(int size) { 
	        return new Mayors[size]; 
	    } 
	}; 
    
    private String sinceid;
    private Group<Venue> venues;
    
    public Mayors() {
    	
    }
    
    /**
     * Order mirrors writeToParcel: the since-id string, then the count, then that many venues
     * rebuilt with Venue's class loader.
     */
    public Mayors(Parcel in) {
    	
    	this.sinceid=ParcelUtils.readStringFromParcel(in);
    	
    	this.venues = new Group<Venue>();
		
		int mayorscount=in.readInt();
		for(int i=0;i<mayorscount;i++){
			Venue mayor=in.readParcelable(Venue.class.getClassLoader());
			this.venues.add(mayor);
		}
    	
    }
    
	public String getSinceid() {
		return sinceid;
	}
	public void setSinceid(String sinceid) {
		this.sinceid = sinceid;
	}    
	public Group<Venue> getVenues(){
		return this.venues;
	}
	public void setVenues(Group<Venue> venues){
		this.venues=venues;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
		ParcelUtils.writeStringToParcel(dest, this.sinceid);
		
		// A null venue group is written as count zero; after a round trip the reader holds an
		// empty group rather than null.
		if(this.venues!=null){
			dest.writeInt(this.venues.size());
			for(int i=0;i<this.venues.size();i++){
				dest.writeParcelable(this.venues.get(i), flags);
			}
		}
		
		else{
			dest.writeInt(0);
		}
		
		
	}
   
}
