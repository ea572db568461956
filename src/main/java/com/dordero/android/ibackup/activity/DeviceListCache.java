/*
 * Keeps a process-wide list of backup devices, parsed lazily from the JSON stored under the
 * "devicelist" preference. getDevices parses on its first call, or whenever the list is null;
 * setDevices replaces the list and clearDevices empties it in place. All state is static, so every
 * caller shares the same list objects.
 */
package com.dordero.android.ibackup.activity;

import android.content.Context;

import app.backup.AppPreferences;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceListCache extends ArrayList<Hashtable<String, String>> {

	/**
	 * Null means not loaded yet; an empty list counts as loaded, so getDevices does not parse
	 * again.
	 */
	static ArrayList<Hashtable<String, String>> devices;
	static ArrayList<Hashtable<String, String>> backupList;

	public static void setDevices(ArrayList<Hashtable<String, String>> devices) {
		DeviceListCache.devices = devices;
	}

	public static void setBackupList(ArrayList<Hashtable<String, String>> backupList) {
		DeviceListCache.backupList = backupList;
	}

	/**
	 * Expects {"devices":{id:{Name, Type, ReferencingFolder, Identifier}}}; each entry becomes a
	 * Hashtable with those keys, and FACEBOOK entries add BackupTime and FBStatus, which default
	 * to empty. If the JSON is malformed or any entry lacks a required field, the exception is
	 * swallowed and nothing is stored.
	 */
	private static void parseDevices(Context ctx) {
		String devices = AppPreferences.getPreferences().getString("devicelist", "");
		JSONObject deviceJson;
		try {
			deviceJson = new JSONObject(devices);
			ArrayList<Hashtable<String, String>> devicesArray = null;
			if (deviceJson.has("devices")) {
				JSONObject jso = deviceJson.getJSONObject("devices");
				JSONArray names = jso.names();
				devicesArray = new ArrayList<>();
				for (int i = 0; names != null && i < names.length(); i++) {
					String id = names.getString(i);
					JSONObject detailObject = jso.getJSONObject(id);
					Hashtable<String, String> device = new Hashtable<>();
					String name = detailObject.getString("Name");
					String type = detailObject.getString("Type");
					String ref = detailObject.getString("ReferencingFolder");
					// The name comes from ReferencingFolder between the first character and the
					// last underscore: "/Phone_12" gives "Phone". A folder without an underscore
					// keeps the stored Name.
					int underscore = ref.lastIndexOf("_");
					String nameStr = underscore > 0 ? ref.substring(1, underscore) : name;
					if (!name.equalsIgnoreCase(nameStr))
						name = nameStr;
					String identifier = detailObject.getString("Identifier");
					String bkupTime = "";
					String fbStatus = "";
					if (type.equalsIgnoreCase("FACEBOOK")) {
						if (detailObject.has("BackupTime"))
							bkupTime = detailObject.getString("BackupTime");
						if (detailObject.has("FBStatus"))
							fbStatus = detailObject.getString("FBStatus");
					}
					device.put("Name", name);
					device.put("Type", type);
					device.put("ReferencingFolder", ref);
					device.put("Identifier", identifier);
					if (type.equalsIgnoreCase("FACEBOOK")) {
						device.put("BackupTime", bkupTime);
						device.put("FBStatus", fbStatus);
					}
					devicesArray.add(device);
				}
				DeviceListCache.setDevices(devicesArray);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The list is emptied but stays non-null, so later getDevices calls return it empty without
	 * parsing again.
	 */
	public static void clearDevices() {
		if (devices != null)
			devices.clear();
	}

	public static ArrayList<Hashtable<String, String>> getDevices(Context ctx) {
		if (devices == null) {
			// The empty list is set before parsing, so a failed parse still returns a non-null,
			// empty list.
			devices = new ArrayList<>();
			parseDevices(ctx);
		}
		return devices;
	}
}
