/*
 * Plain holder for a device's name, id, date, type and app type, filled by the constructor and
 * changed through package-private setters.
 */
package com.dordero.android.ibackup.activity;

public class DeviceRow {
	private String name;
	private String type;
	private String fullRow;
	private String id;
	private String date;
	private String app_type;
	public DeviceRow(String name, String id,String date,String type,String app_type){
		this.name = name;
		this.id=id;
		this.date=date;
		this.type=type;
		this.app_type=app_type;
	}
	void setName(String name){
		this.name = name;
	}
	String getName(){
		return name;
	}
	void setapp_type(String app_type){
		this.app_type = app_type;
	}
	String getapp_type(){
		return app_type;
	}
	String getId(){
		return id;
	}
	void setId(String id) {
		this.id = id;
	}
	String getDate(){
		return date;
	}
	void setDate(String date) {
		this.date = date;
	}
	String getType(){
		return type;
	}
	void setType(String type) {
		this.type = type;
	}
	
	
									
	/**
	 * This is an overload, not Object.toString. It joins the arguments with a newline, ignores the
	 * object's own fields and also stores the joined text in fullRow.
	 */
	public String toString(String name,String id) {
		fullRow = name + "\n" + id;
		return fullRow;
	}
}
