/*
 * Holds one text message as public string fields, all null until set. SmsXmlParser creates one for
 * each SMS element, copies attribute or child-element text into it unchanged, and stamps threadId
 * and zone from the enclosing elements.
 */
package app.filelist;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class SmsEntry implements Serializable, Parcelable{
	
	public String eventId= null;
	public String threadId= null;
	public String recipient = null;
	public String address = null;
	public String subject = null;
	public String body = null;
	public String type = null;
	/**
	 * date and sdate keep the raw attribute text; nothing here parses them into times.
	 */
	public String date = null;
	public String status = null;
	public String read = null;
	public String zone = null;
	/**
	 * displayName has a setter but no getter, so code that needs it reads the public field.
	 */
	public String displayName = null;
	public String sdate = null;
	
	
	public String getAddress() {
		return address;
	}
	public String getBody() {
		return body;
	}
	public String getSubject() {
		return subject;
	}
	public String getDate() {
		return date;
	}
	/**
	 * Returns 0 because the contents hold no file descriptors.
	 */
	public int describeContents() {
		return 0;
	}
	public String getEventId() {
		return eventId;
	}
	public String getRead() {
		return read;
	}
	public String getStatus() {
		return status;
	}
	public String getThreadId() {
		return threadId;
	}
	public String getZone() {
		return zone;
	}
	public String getType() {
		return type;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public void setBody(String body) {
		this.body = body;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	public void setEventId(String eventId) {
		this.eventId = eventId;
	}
	public void setRead(String read) {
		this.read = read;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public void setThreadId(String threadId) {
		this.threadId = threadId;
	}
	public void setType(String type) {
		this.type = type;
	}
	public void setZone(String zone) {
		this.zone = zone;
	}
	public String getSdate() {
		return sdate;
	}
	public void setSdate(String sdate) {
		this.sdate = sdate;
	}
	/** The sender's contact id (the SMS provider's "person" column), kept in recipient. */
	public String getPerson() {
		return recipient;
	}
	public void setPerson(String person) {
		this.recipient = person;
	}
	
	public void writeToParcel(Parcel dest, int flag){
	}

}
