/*
 * Holds one calendar event's fields as a Serializable bean, so a whole event can travel in a
 * Bundle under the "calendar" key and be handed to the restore task. Fields are public and
 * mirrored by plain getters and setters. AccountName and hasAlarm default to empty, allDay
 * defaults to "0", and all the others default to null.
 */
package com.dordero.android.ibackup.activity.phone;

import java.io.Serializable;
import java.util.ArrayList;

public class CalendarInfo implements Serializable
{
	/**
	 * Fixed at 1 so serialized instances stay readable while the fields stay compatible; changing
	 * it makes older serialized events fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;
	public String EventID = null;
	public String AccountType = null;
	public String AccountName = "";
	public String Calendar_ID = null;
	public String title = null;
	public String eventLocation = null;
	public String description = null;
	/**
	 * Start and end are nullable Longs; CalendarDetailsFragment formats them as milliseconds since
	 * the epoch and fails on null.
	 */
	public Long dtstart = null;
	public Long dtend = null;
	public String url = null;
	public String eventTimezone = null;
	public String hasAlarm = "";
	public String rrule = null;
	/**
	 * A string flag, "0" by default.
	 */
	public String allDay = "0";
	/**
	 * Null until set; CalendarDetailsFragment skips a null or empty list and converts each
	 * non-empty entry by dividing it by 60.
	 */
	public ArrayList<String> reminderMin = null;
	public Integer freq = null;
	public Integer interval = null;
	public String byDate = null;
	public String byDay = null;

	public ArrayList<String> reminderMethod = null;

	public String getEventID()
	{
		return EventID;
	}

	public void setEventID(String eventID)
	{
		EventID = eventID;
	}

	public String getAccountType()
	{
		return AccountType;
	}

	public void setAccountType(String accountType)
	{
		AccountType = accountType;
	}

	public String getAccountName()
	{
		return AccountName;
	}

	public void setAccountName(String accountName)
	{
		AccountName = accountName;
	}

	public String gettitle()
	{
		return title;
	}

	public void settitle(String title)
	{
		this.title = title;
	}

	public String getEventLocation()
	{
		return eventLocation;
	}

	public void setEventLocation(String eventLocation)
	{
		this.eventLocation = eventLocation;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	/**
	 * Accessor names differ from the field names: getStartTime and setStartTime use dtstart, and
	 * getEndTime and setEndTime use dtend.
	 */
	public Long getStartTime()
	{
		return dtstart;
	}

	public void setStartTime(Long dtstart)
	{
		this.dtstart = dtstart;
	}

	public Long getEndTime()
	{
		return dtend;
	}

	public void setEndTime(Long dtend)
	{
		this.dtend = dtend;
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String geteventTimezone()
	{
		return eventTimezone;
	}

	public void seteventTimezone(String eventTimezone)
	{
		this.eventTimezone = eventTimezone;
	}
	
	public String getHasAlarm()
	{
		return hasAlarm;
	}

	public void setHasAlarm(String hasAlarm)
	{
		this.hasAlarm = hasAlarm;
	}

	public String getRrule(){
		return rrule;
	}
	public void setRrule(String rrule){
		this.rrule = rrule;
	}
	public String getAllDay(){
		return allDay;
	}
	public void setAllDay(String allDay){
		this.allDay = allDay;
	}

	public ArrayList<String> getReminderMin(){
		return reminderMin;
	}

	public void setReminderMin(ArrayList<String> reminderMin){
		this.reminderMin = reminderMin;
	}

	public ArrayList<String> getReminderMethod(){
		return reminderMethod;
	}

	public void setReminderMethod(ArrayList<String> reminderMethod){
		this.reminderMethod = reminderMethod;
	}

	/**
	 * getCalendarID and setCalendarID use the Calendar_ID field.
	 */
	public String getCalendarID(){
		return Calendar_ID;
	}
	public void setCalendarID(String Calendar_ID){
		this.Calendar_ID = Calendar_ID;
	}
	
	public Integer getFreq() {
		return freq;
	}

	public void setFreq(Integer freq) {
		this.freq = freq;
	}
	
	public Integer getInterval() {
		return interval;
	}

	public void setInterval(Integer interval) {
		this.interval = interval;
	}
	
	public String getByDate() {
		return byDate;
	}

	public void setByDate(String byDate) {
		this.byDate = byDate;
	}
	
	public String getByDay() {
		return byDay;
	}

	public void setByDay(String byDay) {
		this.byDay = byDay;
	}

}
