/*
 * Holds a since-id, an all-flag string and a group of users, and is Parcelable. The strings go
 * through the ParcelUtils helpers and the users are written as a count followed by each user; the
 * Parcel constructor reads them back in that same order.
 */
package com.peltemex.mgt.internal.types;

import android.os.Parcel;
import android.os.Parcelable;

import com.peltemex.mgt.internal.util.ParcelUtils;

public class Friends implements MaopaoType, Parcelable{
    
    public static final Parcelable.Creator<Friends> CREATOR  = new Parcelable.Creator<Friends>() { 
	    @Override
	    public Friends createFromParcel(Parcel in) { 
	        return new Friends(in); 
	    }   
	  
	    @Override
	    public Friends[] newArray(int size) { 
	        return new Friends[size]; 
	    } 
	}; 
	
    private String sinceid;
	private String allflag;
    private Group<User> users;
    
    public Friends() {
    	
    }
    
    /**
     * Order must mirror writeToParcel: sinceid, allflag, then the count and the users.
     */
    public Friends(Parcel in ) {
    	this.sinceid = ParcelUtils.readStringFromParcel(in);
    	this.allflag = ParcelUtils.readStringFromParcel(in);
    	
		users = new Group<User>();
		int userscount=in.readInt();
		for(int i=0;i<userscount;i++){
			User user = in.readParcelable(User.class.getClassLoader());
			users.add(user);
		}
    }
    
    /**
     * A missing flag counts as true; otherwise only the exact string "true" gives true, so "TRUE"
     * or "1" give false.
     */
    public boolean isAllflag() {
    	return (this.allflag==null)?true:this.allflag.equals("true");
    }
    
    public void setAllflag(String allflag) {
    	this.allflag = allflag;
    }
	public String getSinceid() {
		return sinceid;
	}
	public void setSinceid(String sinceid) {
		this.sinceid = sinceid;
	}    
	public Group<User> getUsers(){
		return this.users;
	}
	
	public void setUsers(Group<User> users){
		this.users=users;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		ParcelUtils.writeStringToParcel(dest, this.sinceid);
		ParcelUtils.writeStringToParcel(dest, this.allflag);
		
		// A null user group is written as count zero, and after a round trip it comes back as an
		// empty group.
		if(this.users!=null){
			dest.writeInt(this.users.size());
			for(int i=0;i<this.users.size();i++){
				dest.writeParcelable(this.users.get(i), flags);
			}
		}
		
		else{
			dest.writeInt(0);
		}
		
		
	}
   
}
