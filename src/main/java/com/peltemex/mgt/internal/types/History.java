/*
 * Holds a since-id and a group of check-ins, and is Parcelable. writeToParcel writes the since-id
 * through ParcelUtils, then a count and each check-in; the Parcel constructor reads them back in
 * that order.
 */
package com.peltemex.mgt.internal.types;

import android.os.Parcel;
import android.os.Parcelable;

import com.peltemex.mgt.internal.util.ParcelUtils;

public class History implements MaopaoType, Parcelable{
    
    public static final Parcelable.Creator<History> CREATOR  = new Parcelable.Creator<History>() {
	public History createFromParcel(Parcel in) { 
	    return new History(in); 
	    }   
	  
	    public History[] newArray(int size) { 
	        return new History[size]; 
	    } 
	}; 
	
    private String sinceid;
    private Group<Checkin> history;
    
    public History() {
    	
    }
    
    /**
     * Reads the since-id first, then the count-prefixed check-ins, matching writeToParcel; each
     * check-in is rebuilt with Checkin's class loader.
     */
    public History(Parcel in) {
    	
    	this.sinceid=ParcelUtils.readStringFromParcel(in);
    	
    	this.history = new Group<Checkin>();
		
		int historycount=in.readInt();
		for(int i=0;i<historycount;i++){
			Checkin checkin=in.readParcelable(Checkin.class.getClassLoader());
			this.history.add(checkin);
		}
    	
    }
    
	public String getSinceid() {
		return sinceid;
	}
	public void setSinceid(String sinceid) {
		this.sinceid = sinceid;
	}    
	public Group<Checkin> getHistory(){
		return this.history;
	}
	public void setHistory(Group<Checkin> history){
		this.history=history;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
		ParcelUtils.writeStringToParcel(dest, this.sinceid);
		
		// A null history is written as count zero, so the reader rebuilds an empty, non-null group
		// instead of null.
		if(this.history!=null){
			dest.writeInt(this.history.size());
			for(int i=0;i<this.history.size();i++){
				dest.writeParcelable(this.history.get(i), flags);
			}
		}
		
		else{
			dest.writeInt(0);
		}
		
		
	}
   
}
