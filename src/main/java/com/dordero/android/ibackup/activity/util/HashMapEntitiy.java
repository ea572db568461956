/*
 * Keeps in-memory MD5 lookup tables: a map from path to checksum with a companion set of every
 * checksum added, and a separate map from a key string to a list of strings. Callers fill them
 * through the add methods and query by key; the path map and checksum set are cleared together,
 * while the list map is cleared on its own.
 */
package com.dordero.android.ibackup.activity.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class HashMapEntitiy {

	/**
	 * Keyed by path, so adding the same path again replaces its checksum.
	 */
	public HashMap<String,String> md5CheckBackupALL=new HashMap<String,String>();
	public HashMap<String,ArrayList<String>> md5CheckALLTable = new HashMap<String,ArrayList<String>>();
	/**
	 * Only the add and clear methods change this set, so a checksum stays here after removePath
	 * drops its path.
	 */
	public Set<String> addMd5CheckSumALL= new HashSet<String>();

	public void addtomd5CheckBackupALL(String checksum,String actpath){
		md5CheckBackupALL.put(actpath, checksum);
		addMd5CheckSumALL.add(checksum);
	}
	public void removePath(String actpath){
		md5CheckBackupALL.remove(actpath);
	}
	public String getmd5PathChecksum(String actpath){
		return md5CheckBackupALL.get(actpath);
	}
	
	public void clearmd5CheckBackupALL(){
		md5CheckBackupALL.clear();
		addMd5CheckSumALL.clear();
	}
	public boolean conatainsPath(String actpath){
		return md5CheckBackupALL.containsKey(actpath);
	}
	public int getPathMapSize(){
		return md5CheckBackupALL.size();
	}
	

	/**
	 * Returns the map's live key view, so iterating while adding or removing paths can fail.
	 */
	public Set<String> getKeySetForPathMap()
	{
		return md5CheckBackupALL.keySet();
	}

	public void addToMd5ChecklistForCommonPath(String commonPath,ArrayList<String> arrlist){
		md5CheckALLTable.put(commonPath, arrlist);
	}
	/**
	 * Writes to the same map as addToMd5ChecklistForCommonPath, so the two share keys and
	 * overwrite each other.
	 */
	public void addBothChksumandActualSizeofImage(String str,ArrayList<String> arrlist){
		md5CheckALLTable.put(str, arrlist);

	}
	public ArrayList<String> getMd5ChecklistForCommonPath(String commonPath){
		return md5CheckALLTable.get(commonPath);
	}
	public void clearMd5ChecklistForCommonPath(){
		md5CheckALLTable.clear();
	}
	public boolean conatainsCommonpath(String commonpath){
		return md5CheckALLTable.containsKey(commonpath);
	}
	public void removeCommonpath(String commonpath){
		md5CheckALLTable.remove(commonpath);
	}
	public int getCommonpathMapSize(){
		return md5CheckALLTable.size();
	}

	public Set<String> getKeySetForCommonpathMap()
	{
		return md5CheckALLTable.keySet();
	}
	public ArrayList<String> getBothChksumandActualSizeofImage(String commonPath)
	{
		return md5CheckALLTable.get(commonPath);
	}
	public  Set<String> getCheckSumMD5()
	{
		return addMd5CheckSumALL;
	}
}
