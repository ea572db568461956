package com.dordero.android.ibackup.activity.calllogs;

import java.io.Serializable;

/**
 * One call of a calllogs.xml backup: the attributes of a {@code <call>} element, kept as text
 * (date as "yyyy/MM/dd HH:mm", duration in seconds).
 */
public class CallLogInfo implements Serializable {
	private String eventID=null,name=null,number=null,callLogType=null,date=null,duration=null;
	public String getEventID() {
		return eventID;
	}
	public void setEventID(String eventID) {
		this.eventID = eventID;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getNumber() {
		return number;
	}
	public void setNumber(String number) {
		this.number = number;
	}
	public String getCallLogType() {
		return callLogType;
	}
	public void setCallLogType(String callLogType) {
		this.callLogType = callLogType;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public String getDuration() {
		return duration;
	}
	public void setDuration(String duration) {
		this.duration = duration;
	}
}
