/*
 * Holds process-wide state shared between screens: a contact list and two flags, read and written
 * through plain getters and setters. Creating the application starts the ContactsPool service.
 */
package com.evdenex.bpphone;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.evdenex.entity.ContactInfo;

import java.util.ArrayList;
import java.util.List;

public class MyApplication extends Application{
	
    private static final String tag = MyApplication.class.getSimpleName();
    private boolean isPlugOut;
    private boolean isBlePriority;
    /**
     * Empty until setContactInfo is called; the getter returns the same list reference that was
     * stored.
     */
    private List<ContactInfo> mContactInfo = new ArrayList<ContactInfo>();
    

	public List<ContactInfo> getContactInfo() {
		return mContactInfo;
	}

	
	public void setContactInfo(List<ContactInfo> contactInfo) {
		mContactInfo = contactInfo;
	}
	
	public boolean getIsPlugOut(){
		return isPlugOut;
	}
	
	public void setIsPlugOut(boolean isPlugout){
		isPlugOut = isPlugout;
	}
	
    public boolean getIsBlePriority(){
    	return isBlePriority;
    }
    
    public void setIsBlePriority(boolean isBlePriority){
    	this.isBlePriority=isBlePriority;
    }

	@Override
	public void onCreate() {
        Log.i(tag, "onCreate");
        Intent intent = new Intent(MyApplication.this,ContactsPool.class);
        startService(intent);
    }
}
