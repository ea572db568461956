/*
 * Builds, for an activity subclass, the set of runtime permissions still missing for named
 * permission groups and returns it as an array. checkPermissions must run first: it clears and
 * refills the shared public list by asking checkSelfPermission about each permission tied to a
 * group name. getRequiredPermissions only copies whatever that list holds at the time.
 */
package com.dordero.android.ibackup.activity.util;

import android.Manifest;
import android.content.pm.PackageManager;

import com.dordero.android.ibackup.activity.BaseActivity;

import java.util.ArrayList;

public abstract class 
CheckPermissionsIBackupActivity extends BaseActivity{

	 /**
	  * Holds the missing permissions in the order they were first found; it is emptied at the
	  * start of each checkPermissions call, so results never carry over from an earlier call.
	  */
	 public ArrayList<String> list = new ArrayList<String>();
	
	  /**
	   * Group names are matched exactly, case included, and unknown names add nothing; a null
	   * array or a null element throws NullPointerException.
	   */
	  public void checkPermissions(String[] apps){
		  
		  list.clear();
		  
		  /**
		   * Collects the not yet granted runtime permissions for each requested group.
		   * 
		   * CALENDAR 	->   READ_CALENDAR			WRITE_CALENDAR
		   * CONTACTS	->   READ_CONTACTS      	WRITE_CONTACTS
		   * PHONE		->   WRITE_CALL_LOG       	READ_CALL_LOG
		   * SMS		->   READ_SMS               
		   * STORAGE	->   READ_EXTERNAL_STORAGE  WRITE_EXTERNAL_STORAGE
		   * 
		   */
		  
		  
		  for(String app:apps){
			  switch(app){
			  
			  case "CALENDAR":
				  if (checkSelfPermission(Manifest.permission.READ_CALENDAR)!=PackageManager.PERMISSION_GRANTED){
					  // The contains checks keep entries unique when a group is listed twice:
					  // {"SMS","SMS"} with nothing granted yields only READ_SMS.
					  if(!list.contains(Manifest.permission.READ_CALENDAR))
					  list.add(Manifest.permission.READ_CALENDAR);
				  }
				  if (checkSelfPermission(Manifest.permission.WRITE_CALENDAR)!=PackageManager.PERMISSION_GRANTED){
					  if(!list.contains(Manifest.permission.WRITE_CALENDAR))	  
					  list.add(Manifest.permission.WRITE_CALENDAR);
				  }
				  break;
				  
			  case "CONTACTS":
				  if (checkSelfPermission(Manifest.permission.READ_CONTACTS)!=PackageManager.PERMISSION_GRANTED){
					  if(!list.contains(Manifest.permission.READ_CONTACTS))
					  list.add(Manifest.permission.READ_CONTACTS);
				  }
				  if (checkSelfPermission(Manifest.permission.WRITE_CONTACTS)!=PackageManager.PERMISSION_GRANTED){
					  if(!list.contains(Manifest.permission.WRITE_CONTACTS))
					  list.add(Manifest.permission.WRITE_CONTACTS);
				  }
				  break;
				  
			  case "PHONE":
				  if (checkSelfPermission(Manifest.permission.WRITE_CALL_LOG)!=PackageManager.PERMISSION_GRANTED){
					  if(!list.contains(Manifest.permission.WRITE_CALL_LOG))
					  list.add(Manifest.permission.WRITE_CALL_LOG);
				  }
				  if (checkSelfPermission(Manifest.permission.READ_CALL_LOG)!=PackageManager.PERMISSION_GRANTED){
					  if(!list.contains(Manifest.permission.READ_CALL_LOG))
					  list.add(Manifest.permission.READ_CALL_LOG);
				  }
				  break;
				  
			  case "SMS":
				  if (checkSelfPermission(Manifest.permission.READ_SMS)!=PackageManager.PERMISSION_GRANTED){
					  if(!list.contains(Manifest.permission.READ_SMS))
					  list.add(Manifest.permission.READ_SMS);  
				  }
				  break;
				  
			  case "STORAGE":
				  if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED){
					  if(!list.contains(Manifest.permission.READ_EXTERNAL_STORAGE))
					  list.add(Manifest.permission.READ_EXTERNAL_STORAGE);
				  }
				  if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED){
					  if(!list.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE))
					  list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				  }
				  break;
				  
			  }
		  }
	  }
	  
	 public String [] getRequiredPermissions(){
		 // Returns null rather than an empty array when nothing is missing, so callers must
		 // null-check; with three missing permissions the result has length 3, in list order.
		 if(list.size()>0){
		 String data[]=new String[list.size()];
		 for(int f=0;f<list.size();f++){
			 data[f]=list.get(f);
		 }
		 return data;
		 }else{
			 return null;
		 }    
	 } 
	 
}
