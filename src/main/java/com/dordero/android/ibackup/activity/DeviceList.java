package com.dordero.android.ibackup.activity;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the device list and shared device list data.
 * The device list is read from the JSON stored in the preferences.
 */


public class DeviceList extends ArrayList<Hashtable<String,String>> {

	static ArrayList<Hashtable<String,String>> listData;
	static ArrayList<Hashtable<String,String>> ShareDevicelistData;
	
/* Retrieve DeviceList data
 * @param :Context type
 * if device list data equals to null,new arraylist of  hashtable object initialized
 * and the device list is loaded from the stored data.
 * */

	public static ArrayList<Hashtable<String,String>> getDeviceList(Context context){
		if(listData==null){
			listData=new ArrayList<Hashtable<String,String>>();
			settingDeviceList(context);
		}
		return listData;
		
	}
	/*
	 * listData object is  collection of hashtable object.
	 * setDeviceList()   collect devicelist data.
	 * */
		
	public static void setDeviceList(ArrayList<Hashtable<String,String>> listData) {
		DeviceList.listData = listData;
	}
	/*
	 * ShareDevicelistData object is  collection of hashtable object.
	 * getShareDeviceList()   get data of share devicelist data
	 * */	
	public static ArrayList<Hashtable<String,String>> getShareDeviceList() {
		return ShareDevicelistData;
	}
	/*
	 * ShareDevicelistData object is  collection of hashtable object.
	 * setShareDeviceList()   collect share devicelist data.
	 * */
		
	public static void setShareDeviceList(ArrayList<Hashtable<String,String>> devicelist) {
		DeviceList.ShareDevicelistData = devicelist;
	}
	
	/*
	 * Parses the device list JSON from SharedPreferences - shared preference name: IBackupPrefFile
	 */
	private static void settingDeviceList(Context context) {
		
		// Pick the stored devicelist
		String DeviceList_Xml = context.getSharedPreferences(
				"IBackupPrefFile", 0).getString("devicelist", "");
		
		try {
			JSONObject receiveDetailJSON = new JSONObject(DeviceList_Xml);
			ArrayList<Hashtable<String, String>> devicelist = new ArrayList<Hashtable<String, String>>();

			// Get the Device Info document
			if (receiveDetailJSON.has("devices")) {
				
				JSONObject deviceObj = receiveDetailJSON.getJSONObject("devices");
				JSONArray keys = deviceObj.names();

				for (int j = 0; j < keys.length(); ++j) {
					String key = keys.getString(j);
					Hashtable<String, String> row = new Hashtable<String, String>();
					JSONObject devicetag = deviceObj.getJSONObject(key);

					String name = devicetag.getString("Name");
					String type = devicetag.getString("Type");
					String ReferencingFolder = devicetag.getString("ReferencingFolder");
					
					// The device name is taken from the referencing folder; one without an
					// underscore keeps the stored Name
					int underscore = ReferencingFolder.lastIndexOf("_");
					String folderName = underscore > 0 ? ReferencingFolder.substring(1, underscore) : name;
					if (!name.equalsIgnoreCase(folderName)) {
						name = folderName;
					}
							
						String id = devicetag.getString("Identifier");
						String lastRun="";
						String fbStatus="";
						
						if(type.equalsIgnoreCase("FACEBOOK") && devicetag.has("BackupTime")){
							lastRun=devicetag.getString("BackupTime");
						}
						
						if(type.equalsIgnoreCase("FACEBOOK") && devicetag.has("FBStatus")){
							fbStatus=devicetag.getString("FBStatus");
						}
						
						row.put("Name", name);
						row.put("Type", type);
						row.put("ReferencingFolder", ReferencingFolder);
						row.put("Identifier", id);
						
						if(type.equalsIgnoreCase("FACEBOOK")){
							row.put("BackupTime", lastRun);
							row.put("FBStatus", fbStatus);
						}
						
						devicelist.add(row);
					
				}
				setDeviceList(devicelist);
			}
		 }catch (Exception e){
			Log.e("DeviceList", "Unable to read stored device list", e);
		}
	}
	/*
	 * listData object is  collection of hashtable object.
	 * clearDeviceList()   clear devicelist data.
	 * */
	public static void clearDeviceList() {
		if (listData != null)
			listData.clear();
	}
}
