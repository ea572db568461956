package com.dordero.android.ibackup.activity.phone;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.util.Utility;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

public class RestoreCalendarTask extends AsyncTask<Void, Void, Void>
{

  RestoreCalendarTaskInterface restoreInterface;
  Activity myCon;
  boolean isDelete;
  ArrayList<Boolean> selectedList;
  Hashtable<String, CalendarInfo> calendarEvents;
  String strversion;
  Boolean isMyPhone;
  String strSelectedDrivePath;
  /**
   * Keys into calendarEvents, indexed by the same positions as selectedList.
   */
  ArrayList<String> getevents_info_parsed;
  /**
   * Holds the RESTORE_STATUS response header from the last download; it is set to an empty string
   * when the header is absent.
   */
  private String strRestoreStatus;
  private String acctType;

  boolean accountInfoAdded = true;
  private SharedPreferences settings;
  private boolean isfromShare = false;

  RestoreCalendarTask(RestoreCalendarTaskInterface restoreInterface, Activity myCon,
      boolean isDelete, ArrayList<Boolean> selectedList,
      Hashtable<String, CalendarInfo> calendarEvents, String strversion, Boolean isMyPhone,
      String strSelectedDrivePath, ArrayList<String> getevents_info_parsed, boolean isfromShare)
  {
    this.restoreInterface = restoreInterface;
    this.myCon = myCon;
    this.isDelete = isDelete;
    this.selectedList = selectedList;
    this.calendarEvents = calendarEvents;
    this.strversion = strversion;
    this.isMyPhone = isMyPhone;
    this.strSelectedDrivePath = strSelectedDrivePath;
    this.getevents_info_parsed = getevents_info_parsed;
    this.isfromShare = isfromShare;
  }

  @Override
  protected Void doInBackground(Void... params)
  {
    restoreCalendar();
    return null;
  }

  @Override
  protected void onPostExecute(Void result)
  {
    super.onPostExecute(result);
    // This is called without a null check, so a listener must be set when the task finishes.
    restoreInterface.onRestoreCalendarTaskCompleted();
  }

  interface RestoreCalendarTaskInterface
  {
    void onRestoreCalendarTaskCompleted();
  }

  void setActivity(RestoreCalendarTaskInterface restoreInterface)
  {
    this.restoreInterface = restoreInterface;
  }

  /**
   * If any exception occurs while mapping positions or restoring, it is swallowed and the task
   * still completes normally. If nothing is selected, the restore is skipped.
   */
  private void restoreCalendar()
  {
    ArrayList<CalendarInfo> restoreList = null;
    try
    {
      restoreList = new ArrayList<CalendarInfo>();
      ArrayList<Integer> posArr = new ArrayList<Integer>();
      for (int i = 0; i < selectedList.size(); i++)
      {
        if (selectedList.get(i))
          posArr.add(i);
      }
      if (posArr.size() > 0)
      {
        for (int i = 0; i < posArr.size(); i++)
        {
          // Each position i gives a key getevents_info_parsed.get(i), and that key looks up the
          // event. For example, flags [false, true] restore the event stored under the second key.
          restoreList.add(calendarEvents.get(getevents_info_parsed.get(posArr.get(i))));
        }
        RestoreCalenderEvents(restoreList);
      }

    }
    catch (Exception e)
    {

    }
  }

  private void RestoreCalenderEvents(ArrayList<CalendarInfo> restoreList)
  {
    // Deleting every event in the provider happens before any insert, so the restored events end
    // up as the only ones left.
    if (isDelete)
      removeAllEvents();

    for (int i = 0; i < restoreList.size() && !isCancelled(); i++)
    {
      RestoreEvent(restoreList.get(i));
    }

  }

  /**
   * Builds one events row, inserts it through the resolved provider base, then adds one reminders
   * row per stored reminder value.
   */
  private void RestoreEvent(CalendarInfo event)
  {
    ContentValues values = new ContentValues();
    int currentapiVersion = Build.VERSION.SDK_INT;
    event.getAccountName().equalsIgnoreCase("Phone Calendar");

    try
    {
      // When the selected backup path contains this device's model and id string, an event whose
      // ID is still present and not deleted is skipped. This prevents duplicates when restoring to
      // the same device.
      if (strSelectedDrivePath.contains(Utility.getdeviceModel_deviceId(myCon)))
      {
        Cursor cur = getCalendarManagedCursor(new String[] { "_id" }, "_id = ? AND deleted=0",
            new String[] { String.valueOf(event.getEventID()) }, "events");
        if (cur != null && cur.getCount() > 0)
        {
          // event exists no need to restore
          cur.close();
          return;
        }
        else
          cur.close();
      }
    }
    catch (Exception ex)
    {

    }
    // Every event is inserted into calendar 1, whatever account the event came from.
    values.put("calendar_id", "1");
    values.put("title", event.gettitle());
    values.put("description", event.getDescription());
    values.put("eventLocation", event.getEventLocation());
    try
    {
      // A timezone that is null, or that contains the text "null", falls through to the UTC
      // branch.
      if (event.geteventTimezone() != null && !event.geteventTimezone().contains("null"))
      {
        values.put("eventTimezone", event.geteventTimezone());
        // A missing start defaults to 86,400,000 ms (one day) after the current time.
        if (event.getStartTime() == null)
          values.put("dtstart", System.currentTimeMillis() + 1000L * 60 * 60 * 24);
        else
          values.put("dtstart", event.getStartTime());
        values.put("dtend", event.getEndTime());
      }
      else
      {
        values.put("eventTimezone", "UTC");
        // For all-day events stored in UTC, the local wall-clock time is reread as GMT. For
        // example, local midnight on 5 Mar becomes 00:00 UTC on 5 Mar, which keeps the date from
        // shifting.
        if (event.getAllDay().equalsIgnoreCase("1"))
        {
          final String DATE_FORMAT_S3 = "dd-MMM-yyyy hh:mm:ss a zzz";
          SimpleDateFormat sdfGmt = new SimpleDateFormat(DATE_FORMAT_S3, Locale.US);
          SimpleDateFormat sdfLocal = new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss a", Locale.US);
          Date netDate = (new Date(event.getStartTime()));
          Log.e("start", netDate.toLocaleString());
          Long millis = null;
          try
          {
            // The date is formatted in the default zone without a zone suffix, then parsed back
            // with " GMT" appended, so the same fields are read as UTC.
            millis = sdfGmt.parse(sdfLocal.format(netDate) + " GMT").getTime();
          }
          catch (ParseException e)
          {
            e.printStackTrace();
          }

          values.put("dtstart", millis);
          Date endDate = (new Date(event.getEndTime()));
          Log.e("end", endDate.toLocaleString());
          Long endMillis = null;
          try
          {
            endMillis = sdfGmt.parse(sdfLocal.format(endDate) + " GMT").getTime();
          }
          catch (ParseException e)
          {
            e.printStackTrace();
          }
          // One second is added to the converted end time.
          values.put("dtend", (endMillis + 1000));

        }
        else
        {
          if (event.getStartTime() == null)
            values.put("dtstart", System.currentTimeMillis() + 1000L * 60 * 60 * 24);
          else
            values.put("dtstart", event.getStartTime());
          values.put("dtend", event.getEndTime());
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    values.put("allDay", event.getAllDay());

    // A stored rrule is used as it is; otherwise one is built from the freq, interval, byDay and
    // byDate fields.
    if (event.getRrule() != null)
      values.put("rrule", event.getRrule());
    else if (event.getFreq() != null)
    {
      String rrule = "";
      int freq = event.getFreq();
      // Codes 0 to 3 map to DAILY, WEEKLY, MONTHLY and YEARLY; any other value leaves the
      // frequency empty, giving "FREQ=;".
      switch (freq)
      {
        case 0:
          rrule = "DAILY";
          break;
        case 1:
          rrule = "WEEKLY";
          break;
        case 2:
          rrule = "MONTHLY";
          break;
        case 3:
          rrule = "YEARLY";
          break;
      }
      rrule += ";";
      if (event.getInterval() != null)
        rrule += "INTERVAL=" + event.getInterval() + ";";
      if (event.getByDay() != null)
        rrule += "BYDAY=" + event.getByDay() + ";";
      if (event.getByDate() != null)
        rrule += "BYMONTHDAY=" + event.getByDate() + ";";
      // Example: freq 1, interval 2 and byDay "MO" give "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO;".
      rrule = "FREQ=" + rrule;
      values.put("rrule", rrule);
    }
    values.put("hasAlarm", 1);

    Uri baseUri;
    Uri eventUri;
    baseUri = Uri.parse(getCalendarUriBase() + "events");
    // The returned row URI ends in the new event ID, which the reminder rows below need.
    eventUri = myCon.getContentResolver().insert(baseUri, values);
    ArrayList<String> reminder_min_tmp = null;
    int size;
    if (event.getReminderMin() != null && event.getReminderMin().size() > 0)
    {
      reminder_min_tmp = event.getReminderMin();
      ArrayList<String> reminder_method_tmp = event.getReminderMethod();
      size = reminder_min_tmp.size();
    }
    else
      size = 0;

    for (int b = 0; b < size; b++)
    {
      ContentValues reminderValues = new ContentValues();
      // The new event's numeric ID is the last path segment of the URI returned by insert.
      reminderValues.put("event_id", Long.parseLong(eventUri.getLastPathSegment()));
      reminderValues.put("method", 0);
      String reminder_min = reminder_min_tmp.get(b);
      // The stored string is parsed as an integer and divided by 60 using integer division, so
      // "900" becomes 15 and "59" becomes 0.
      reminderValues.put("minutes", (Integer.valueOf(reminder_min).intValue() / 60));
      Uri uri = Uri.parse(getCalendarUriBase() + "reminders");
      myCon.getContentResolver().insert(uri, reminderValues);
    }
  }

  /**
   * Collects every event ID first and closes the cursor, then deletes rows one at a time, stopping
   * early if the task is cancelled. It returns -1 in every case.
   */
  public int removeAllEvents()
  {
    ArrayList<Long> eventIds = new ArrayList<Long>();
    Cursor cur = null;

    cur = getCalendarManagedCursor(new String[] { "_id" }, null, "events");

    if (cur != null && cur.moveToFirst())
    {
      do
      {
        long eventId = cur.getLong(0);
        eventIds.add(eventId);
      } while (cur.moveToNext());
    }
    if (cur != null)
      cur.close();

    for (int i = 0; i < eventIds.size() && !isCancelled(); i++)
    {
      Uri eventsUri = Uri.parse(getCalendarUriBase() + "events");
      Uri deleteUri = ContentUris.withAppendedId(eventsUri, eventIds.get(i));
      myCon.getContentResolver().delete(deleteUri, null, null);
    }

    return -1;
  }

  /**
   * Same as the four-argument form, with no selection arguments.
   */
  private Cursor getCalendarManagedCursor(String[] projection, String selection, String tablename)
  {
    return getCalendarManagedCursor(projection, selection, null, tablename);
  }

  /**
   * Returns null when both authorities reject the URI or return no cursor. A provider that is
   * missing throws IllegalArgumentException, which is ignored here.
   */
  private Cursor getCalendarManagedCursor(String[] projection, String selection,
      String[] selectionArgs, String tablename)
  {
    // Try the legacy calendar provider first, then com.android.calendar
    Cursor managedCursor = null;

    Uri test = Uri.parse("content://calendar/" + tablename);
    try
    {
      managedCursor = myCon.getContentResolver().query(test, projection, selection, selectionArgs,
          null);
    }
    catch (IllegalArgumentException e)
    {
      // do nothing
    }

    if (managedCursor == null)
    {
      test = Uri.parse("content://com.android.calendar/" + tablename);
      try
      {

        managedCursor = myCon.getContentResolver().query(test, projection, selection,
            selectionArgs, null);
      }
      catch (IllegalArgumentException e)
      {
        // do nothing
      }
    }

    return managedCursor;
  }

  /**
   * Probes the calendars table to choose the authority prefix that later event and reminder URIs
   * are built on. It returns null when neither provider answers.
   */
  @SuppressWarnings("deprecation")
  private String getCalendarUriBase()
  {
    Uri calendars = Uri.parse("content://calendar/calendars");
    String calendarUriBase = null;
    Cursor managedCursor = null;
    try
    {

      managedCursor = myCon.getContentResolver().query(calendars, null, null, null, null);
    }
    catch (Exception e)
    {
    }
    if (managedCursor != null)
    {
      calendarUriBase = "content://calendar/";
      managedCursor.close();
    }
    else
    {
      calendars = Uri.parse("content://com.android.calendar/calendars");
      try
      {

        managedCursor = myCon.getContentResolver().query(calendars, null, null, null, null);
      }
      catch (Exception e)
      {
      }

      if (managedCursor != null)
      {
        calendarUriBase = "content://com.android.calendar/";
        managedCursor.close();
      }
    }
    return calendarUriBase;
  }

  /**
   * Returns the server's response body for a zipped download of the given backup entries,
   * unwrapped with gzip when the response says so. The connection is made only when this method is
   * called.
   */
  InputStream OpenHttpConnectionForZipDownload(Vector<String> dpaths) throws IOException
  {
    InputStream in = null;
    String urlString = "https://";
    settings = myCon.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
    urlString += settings.getString("servername", "") + "/evs/downloadFile";

    String pvtKey = settings.getString("encpassword", "");
    if (pvtKey != null && !pvtKey.equalsIgnoreCase(""))
    {
      // A stored private key is decrypted before sending; an empty one is sent as an empty string.
      pvtKey = Utility.getDecryptedPvtKey(myCon.getApplicationContext(), pvtKey);
    }
    String httpQueryString = "";
    String uname = settings.getString("username", "");
    String pwd = settings.getString("password", "");
    String version = "";
    /* get Account information */
    acctType = "";
    acctType = settings.getString("acctype", "");
    try
    {
      // The form body carries username, password, key, an empty version and zipfile=yes, all
      // URL-encoded as UTF-8.
      httpQueryString = "uid=" + URLEncoder.encode(uname, "UTF-8") + "&pwd="
          + URLEncoder.encode(pwd, "UTF-8") + "&pvtkey=" + URLEncoder.encode(pvtKey, "UTF-8")
          + "&version=" + URLEncoder.encode(version, "UTF-8") + "&zipfile="
          + URLEncoder.encode("yes", "UTF-8");

      // Adds one p parameter per entry, prefixed by the drive path. For example, "/dev" and
      // "a.ics" give "&p=%2Fdev%2Fa.ics".
      for (String str : dpaths)
        httpQueryString += "&p=" + URLEncoder.encode(strSelectedDrivePath + "/" + str, "UTF-8");

      URL url = new URL(urlString);
      HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
      try
      {
        // If setting up the certificate socket factory fails, each failure is turned into an
        // IOException carrying the client certificate message.
        urlConnection.setSSLSocketFactory(
            Utility.getSSLSocketFactory_Certificate(myCon.getApplicationContext()));
      }
      catch (CertificateException e)
      {
        throw new IOException(myCon.getApplicationContext().getResources()
            .getString(R.string.client_certificate_exception));
      }
      catch (NoSuchAlgorithmException e)
      {
        throw new IOException(myCon.getApplicationContext().getResources()
            .getString(R.string.client_certificate_exception));
      }
      catch (KeyStoreException e)
      {
        throw new IOException(myCon.getApplicationContext().getResources()
            .getString(R.string.client_certificate_exception));
      }
      catch (KeyManagementException e)
      {
        throw new IOException(myCon.getApplicationContext().getResources()
            .getString(R.string.client_certificate_exception));
      }

      urlConnection.setRequestMethod("POST");
      urlConnection.setRequestProperty("Accept-Encoding", "gzip");
      urlConnection.setUseCaches(false);
      urlConnection.setDoInput(true);
      urlConnection.setDoOutput(true);

      // The body must be fully written and closed before headers or the response can be read.
      final DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
      wr.writeBytes(httpQueryString);
      wr.flush();
      wr.close();

      // Reading a header completes the request, so the status is recorded before the body stream
      // is opened.
      strRestoreStatus = urlConnection.getHeaderField("RESTORE_STATUS");
      if (strRestoreStatus == null)
        strRestoreStatus = "";

      in = urlConnection.getInputStream();
      String encoding = urlConnection.getContentEncoding();
      if (encoding != null && encoding.equalsIgnoreCase("gzip"))
      {
        in = new GZIPInputStream(in);
      }

    }
    catch (ClientProtocolException e)
    {
      throw new ClientProtocolException(e.getMessage());
    }
    catch (IOException e)
    {
      // Any other IOException from this block, including the certificate ones thrown above,
      // reaches the caller as "No Internet Connection".
      throw new IOException("No Internet Connection");
    }
    return in;
  }

  @Override
  protected void onCancelled()
  {
    super.onCancelled();
  }

}
