/*
 * Builds the loader's cursor of file entries from a local DbFileInfo store and fills that store
 * from a remote browseFolder HTTPS call when needed. buildCursor first checks connectivity. It
 * then either refreshes from the server before querying (isback 1) or refreshes only when the
 * local query comes back empty. The server status string is kept in strResult for getResult.
 * callBrowseFolderApi reads credentials and the server name from private shared preferences, posts
 * them through openHttpConnectionEvsListing, and hands the response stream to XMLParser. At the
 * root folder it also writes device folder rows. The write methods mirror the offline loader and
 * pass db to ContentChangingTask subclasses.
 */
package com.dordero.android.ibackup.activity.cursorloader;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Build;

import com.dordero.android.ibackup.activity.DeviceList;
import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.database.DbFileInfo;
import com.dordero.android.ibackup.activity.util.GetDeviceListClass;
import com.dordero.android.ibackup.activity.util.HttpUtils;
import com.dordero.android.ibackup.activity.util.Utility;
import com.dordero.android.ibackup.activity.util.XMLParser;

import java.io.DataOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

public class SQLiteCursorLoader extends AbstractCursorLoader {

	String rawQuery = null;
	String[] args = null;
	String strDrivePath = null;
	String strRestoreStatus = null;
	/**
	 * Not reset at the start of a build, so a build done offline leaves the previous value for
	 * getResult.
	 */
	String strResult = "";
	Context con = null;
	/**
	 * Queried by buildCursor and also handed to the write tasks, which cast it to
	 * SQLiteOpenHelper; those tasks work only if it is one at runtime.
	 */
	DbFileInfo db = null;
	/**
	 * 1 forces a server refresh before each local query; any other value refreshes only when the
	 * local query returns no rows.
	 */
	int isback = 0;
	boolean forSyncListing = false;
	String selection = "";
	String sortOrder = "";
	String device_id = "";
	
	
	public SQLiteCursorLoader(Context context, DbFileInfo db, String query,
			String[] args, String strDrivePath, int isback, String selection,
			String sortOrder, String device_id) {
		super(context);
		this.con = context;
		this.db = db;
		this.rawQuery = query;
		this.args = args;
		this.strDrivePath = strDrivePath;
		this.selection = selection;
		this.sortOrder = sortOrder;
		this.device_id = device_id;
		this.isback = isback;
	}
	
	 /**
	  * Changes the refresh mode used by the next buildCursor call.
	  */
	 public void setIabackValue(int isback)
	   {
		 this.isback=isback;
	   }

	@Override
	protected Cursor buildCursor() {
		Cursor cursor = null;
		try {
			// When offline nothing is queried at all, so the loader gets a null cursor even if
			// matching local rows exist.
			if (Utility.isOnline1(con)) {
				if (isback == 1) {
					// An empty or null drive path skips both the server call and the local query,
					// so the cursor stays null.
					if (strDrivePath == null || strDrivePath.equals("")) {
					} else {
						strResult = getDataFromServerForFiles(strDrivePath);
						cursor = db.getFilesForSQLiteCursorLoader(rawQuery,
								selection, sortOrder);
					}
				} else {
					// Local data comes first. Example: a cached folder with 5 rows returns at once
					// with SUCCESS. With 0 rows and strDrivePath "/docs", the listing is fetched,
					// the empty cursor is closed and the query runs again.
					cursor = db.getFilesForSQLiteCursorLoader(rawQuery,
							selection, sortOrder);
					if (cursor != null && cursor.getCount() <= 0) {
						if (strDrivePath == null || strDrivePath.equals("")) {
						} else {
							strResult = getDataFromServerForFiles(strDrivePath);
							cursor.close();
							cursor = db.getFilesForSQLiteCursorLoader(rawQuery,
									selection, sortOrder);
						}
					} else {
						// Reached when rows exist and also when the cursor is null, since a null
						// cursor fails the check above.
						strResult = "SUCCESS";
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return (cursor);
	}

	@Override
	public void dump(String prefix, FileDescriptor fd, PrintWriter writer,
			String[] args) {
		super.dump(prefix, fd, writer, args);
		writer.print(prefix);
		writer.print("rawQuery=");
		writer.println(rawQuery);
		writer.print(prefix);
		writer.print("args=");
		writer.println(Arrays.toString(args));
	}

	public String getResult() {
		return strResult;
	}

	/**
	 * Returns at once and the write happens later on a background task.
	 */
	public void insert(String table, String nullColumnHack,
			ContentValues values) {
		new InsertTask(this).execute(db, table, nullColumnHack, values);
	}

	public void update(String table, ContentValues values, String whereClause,
			String[] whereArgs) {
		new UpdateTask(this).execute(db, table, values, whereClause, whereArgs);
	}

	public void delete(String table, String whereClause, String[] whereArgs) {
		new DeleteTask(this).execute(db, table, whereClause, whereArgs);
	}

	public void execSQL(String sql, Object[] bindArgs) {
		new ExecSQLTask(this).execute(db, sql, bindArgs);
	}

	/**
	 * params[0] is the DbFileInfo passed by insert, cast here to SQLiteOpenHelper; positions 1 to
	 * 3 are table, nullColumnHack and values.
	 */
	private class InsertTask extends ContentChangingTask<Object, Void, Void> {
		InsertTask(SQLiteCursorLoader loader) {
			super(loader);
		}

		@Override
		protected Void doInBackground(Object... params) {
			SQLiteOpenHelper db = (SQLiteOpenHelper) params[0];
			String table = (String) params[1];
			String nullColumnHack = (String) params[2];
			ContentValues values = (ContentValues) params[3];
			SQLiteDatabase sdb = db.getWritableDatabase();
			sdb.insert(table, nullColumnHack, values);
			return (null);
		}
	}

	/**
	 * Positions are 0 db, 1 table, 2 values, 3 whereClause and 4 whereArgs.
	 */
	private class UpdateTask extends ContentChangingTask<Object, Void, Void> {
		UpdateTask(SQLiteCursorLoader loader) {
			super(loader);
		}

		@Override
		protected Void doInBackground(Object... params) {
			SQLiteOpenHelper db = (SQLiteOpenHelper) params[0];
			String table = (String) params[1];
			ContentValues values = (ContentValues) params[2];
			String whereClause = (String) params[3];
			String[] whereArgs = (String[]) params[4];
			SQLiteDatabase sdb = db.getWritableDatabase();
			sdb.update(table, values, whereClause, whereArgs);
			return (null);
		}
	}

	/**
	 * Positions are 0 db, 1 table, 2 whereClause and 3 whereArgs.
	 */
	private class DeleteTask extends ContentChangingTask<Object, Void, Void> {
		DeleteTask(SQLiteCursorLoader loader) {
			super(loader);
		}

		@Override
		protected Void doInBackground(Object... params) {
			SQLiteOpenHelper db = (SQLiteOpenHelper) params[0];
			String table = (String) params[1];
			String whereClause = (String) params[2];
			String[] whereArgs = (String[]) params[3];
			SQLiteDatabase sdb = db.getWritableDatabase();
			sdb.delete(table, whereClause, whereArgs);
			return (null);
		}
	}

	/**
	 * Positions are 0 db, 1 SQL text and 2 the bind arguments array.
	 */
	private class ExecSQLTask extends ContentChangingTask<Object, Void, Void> {
		ExecSQLTask(SQLiteCursorLoader loader) {
			super(loader);
		}

		@Override
		protected Void doInBackground(Object... params) {
			SQLiteOpenHelper db = (SQLiteOpenHelper) params[0];
			String sql = (String) params[1];
			Object[] bindArgs = (Object[]) params[2];
			SQLiteDatabase sdb = db.getWritableDatabase();
			sdb.execSQL(sql, bindArgs);
			return (null);
		}
	}

	/**
	 * Used by buildCursor and by the retries inside callBrowseFolderApi, so a listing fetch can be
	 * started again from there.
	 */
	private String getDataFromServerForFiles(String strDirectory) {
		String strValue = callBrowseFolderApi(strDirectory);
		return (strValue);
	}

	/**
	 * Returns "SUCCESS" or a message string; every failure is turned into a message rather than
	 * thrown.
	 */
	private String callBrowseFolderApi(String strDirectory) {
		InputStream in = null;
		SharedPreferences shared = getContext().getSharedPreferences(
				"IBackupPrefFile", Context.MODE_PRIVATE);
		String strServerName = shared.getString("servername", "");
		String username = shared.getString("username", "");
		String password = shared.getString("password", "");
		String strPvtKey = shared.getString("encpassword", "");
		// The stored key is decrypted only when present; an empty key leads
		// openHttpConnectionEvsListing to omit the pvtkey parameter.
		if (!(strPvtKey == null || strPvtKey.equalsIgnoreCase(""))) {
			strPvtKey = Utility.getDecryptedPvtKey(
					getContext().getApplicationContext(), strPvtKey);
		}		
		String strResult = "Server not responding";
		String status = "";

		// With no stored server name, the address is looked up first, and any status other than
		// SUCCESS ends the call with "Server not responding".
		if (strServerName.equalsIgnoreCase("")) {
			status = HttpUtils.getServerAddress(username, password, con);
			if (status.equalsIgnoreCase("SUCCESS")) {
				shared = getContext().getSharedPreferences("IBackupPrefFile",
						Context.MODE_PRIVATE);
				// Re-reads the preference after the lookup, falling back to the current empty
				// value if it is still missing.
				strServerName = shared.getString("servername", strServerName);
			} else {
				strResult = "Server not responding";
				return (strResult);
			}
		}
		
		String path ="https://"+ strServerName+"/sc/evs/browseFolder";
		
		try {
			
			in = openHttpConnectionEvsListing(path, username, password,strPvtKey, strDirectory);
			// A null stream keeps the default "Server not responding" result.
			if (in == null) {
				return (strResult);
			} else {

				XMLParser parser = new XMLParser(8, (getContext()).getApplicationContext());
				parser.parseDocument(in,(getContext()).getApplicationContext(),strDirectory,"file",false);

				// Marks the parser's database transaction successful and ends it; any exception
				// here is ignored so the parser's response is still read.
				try {
					parser.insertHelper.close();
					parser.db.setTransactionSuccessful();
					parser.db.endTransaction();
				} catch (Exception e) {

				}

				strResult = parser.getResponse();
				if (strResult.equalsIgnoreCase("ERROR")) {
					strResult = parser.getErrorMessage();
					if (strResult.indexOf("INVALID SERVER ADDRESS") != -1) {
						// Starts a background server address lookup but does not wait for it, so
						// this call still returns the error message.
						getServerThreadCall();
					}
					return strResult;
				} else if (strResult.equalsIgnoreCase("SUCCESS")) {
					// Device folder rows are written only when listing the root.
					if (strDirectory.equals("/")) {

						ArrayList<Hashtable<String, String>> deviceList = DeviceList
								.getDeviceList(con);
						String device_id = Utility
								.getDeviceID(getContext().getApplicationContext());

						int deviceListSize = deviceList.size();

						boolean isPhone;
						for (int k = 0; k < deviceList.size(); k++) {

							String devicelist_reference = deviceList.get(k)
									.get("ReferencingFolder");
							// Drops the first and last character, so a ReferencingFolder of "/X/"
							// becomes "X".
							devicelist_reference = devicelist_reference
									.substring(1,
											devicelist_reference.length() - 1);
							isPhone = Utility.isPhone(devicelist_reference,
									deviceList);
							// The fifth updateFileInfoDb argument is "1" only for a phone entry
							// whose folder contains this device's id and "0" for other phones;
							// entries that are not phones are skipped.
							if (isPhone && devicelist_reference.contains(device_id)) {
								String filetype = Utility.getPhoneType(
										devicelist_reference, deviceList);
								String reference = Utility.getPhoneReference(
										devicelist_reference, deviceList);
								Utility.updateFileInfoDb(getContext().getApplicationContext(),
										devicelist_reference, "/", "1", "1",
										filetype, devicelist_reference,
										reference);
							} else if (isPhone) {
								String filetype = Utility.getPhoneType(
										devicelist_reference, deviceList);
								String reference = Utility.getPhoneReference(
										devicelist_reference, deviceList);

								Utility.updateFileInfoDb(getContext().getApplicationContext(),
										devicelist_reference, "/", "1", "0",
										filetype, devicelist_reference,
										reference);
							}
						}
						// An empty device list triggers a fresh device list fetch, and its status
						// decides what follows.
						if (deviceList.size() == 0) {

							String strStatus = new GetDeviceListClass(
									con,true).getDeviceList();
							if (strStatus.equalsIgnoreCase("SUCCESS")) {
								// Re-runs the listing now that devices are known; its returned
								// status is not used, and this call still returns SUCCESS below.
								callBrowseFolderApi(strDirectory);
							} else if (strStatus
									.contains("INVALID SERVER ADDRESS")) {
								// After a successful address lookup the retry's status goes into
								// strResult, but the method still returns SUCCESS below.
								status = HttpUtils.getServerAddress(username,
										password, con);
								if (status.equalsIgnoreCase("SUCCESS")) {
									strResult = getDataFromServerForFiles(strDirectory);
								} else {
									return (this.con)
											.getResources()
											.getString(R.string.ERROR_NO_RESPONSE);
								}
							} else if (strStatus
									.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
								return ("ACCOUNT IS UNDER MAINTENANCE");
							} else if (strStatus
									.equalsIgnoreCase((this.con)
											.getResources()
											.getString(
													R.string.server_error_connection_msg))) {
								return ((this.con)
										.getResources()
										.getString(
												R.string.server_error_connection_msg));
							} else if (strStatus
									.equalsIgnoreCase((this.con)
											.getResources()
											.getString(
													R.string.cancelled_account))) {
								return ((this.con).getResources()
										.getString(R.string.cancelled_account));
							} else if (strStatus
									.contains("ACCOUNT IS BLOCKED")) {
								return ("ACCOUNT IS BLOCKED");
							} else if (strStatus
									.equalsIgnoreCase("AUTHENTICATION FAILED")) {
								return "AUTHENTICATION FAILED";
							} else if (strStatus
									.contains("Your account is temporarily unavailable")) {
								return "Your account is temporarily unavailable";
							}
						}

					}

					return ("SUCCESS");
				} else {
					// A response that is neither ERROR nor SUCCESS returns the parser's error
					// message.
					strResult = parser.getErrorMessage();
					return (strResult);
				}
			}

		} catch (ClientProtocolException e) {
			strResult = "Protocol not working(401 Unauthorised.) ";
		} catch (IOException e) {
			// The certificate message thrown by openHttpConnectionEvsListing is mapped to the
			// server connection message; every other IOException becomes "No Internet Connection".
			strResult = e.getMessage();
			if (strResult.equalsIgnoreCase((this.con).getResources().getString(
					R.string.client_certificate_exception))) {
				strResult = (this.con).getResources().getString(
						R.string.server_error_connection_msg);
			} else {
				strResult = "No Internet Connection";
			}

		} catch (Exception e) {
			strResult = "Operation failed.Try again.";
		} finally {
			// Closing a null stream or a failing close is ignored, so the result computed above is
			// kept.
			try {
				in.close();
			} catch (Exception e) {
			}
		}
		return strResult;
	}

	/**
	 * Posts the credentials and directory as a form body over HTTPS with an app-provided socket
	 * factory and returns the response stream, unzipped when the server sends gzip.
	 */
	private InputStream openHttpConnectionEvsListing(String strURL,
			String strUser, String strPassword, String strPvtKey,
			String strDirectory) throws IOException {

		// Adds a trailing slash so "docs" is sent as "docs/"; "/" is left unchanged.
		if(!strDirectory.endsWith("/"))
		{
			strDirectory+="/";
		}
		InputStream inputStream = null;
		String urlParameters = "";
		try {
			urlParameters = "uid="
					+ URLEncoder.encode(strUser, "UTF-8") + "&pwd="
					+ URLEncoder.encode(strPassword, "UTF-8") + "&p="
					+ URLEncoder.encode(strDirectory, "UTF-8");
			if (strPvtKey != null) {
				if (!(strPvtKey.equals("")))
					urlParameters += "&pvtkey="
							+ URLEncoder.encode(strPvtKey, "UTF-8");
			}
			// Only the root listing asks the server for devices.
			if( strDirectory.equals("/"))
			{
				urlParameters += "&devices="
					+ URLEncoder.encode("yes", "UTF-8");
			}
			
			URL url = new URL(strURL);
			HttpsURLConnection urlConnection = (HttpsURLConnection) url
					.openConnection();
			// All four setup exceptions become an IOException carrying the same
			// client_certificate_exception text, which callBrowseFolderApi compares against.
			try {
				urlConnection
						.setSSLSocketFactory(Utility
								.getSSLSocketFactory_Certificate(con
										.getApplicationContext()));
			} catch (CertificateException exception) {
				throw new IOException(con
						.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException exception) {
				throw new IOException(con
						.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (KeyStoreException exception) {
				throw new IOException(con
						.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (KeyManagementException exception) {
				throw new IOException(con
						.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			}

			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded;charset=UTF-8");
			urlConnection.setUseCaches(false);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);

			// The body is written and closed before getInputStream, which sends the request and
			// waits for the response.
			DataOutputStream wr = new DataOutputStream(
					urlConnection.getOutputStream());
			wr.writeBytes(urlParameters);
			wr.flush();
			wr.close();
			// Get Response
			inputStream = urlConnection.getInputStream();
			String contentEncoding = urlConnection.getContentEncoding();
			if (contentEncoding != null
					&& contentEncoding.equalsIgnoreCase("gzip")) {
				inputStream = new GZIPInputStream(inputStream);
			}

			return (inputStream);

		} catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			// An IOException without a message is replaced by "No Internet Connection" so callers
			// always have text to compare.
			String message = e.getMessage();
			if (message != null)
				throw new IOException(message);
			else
				throw new IOException("No Internet Connection");
		}
	}

	/**
	 * Runs getDataFromServerForFiles for params[0] off the main thread and keeps the status in
	 * result; the pre- and post-execute hooks only call the superclass.
	 */
	class ListFilesTask extends AsyncTask<String, Void, Void> {

		private SQLiteCursorLoader activity;
		String result;

		public ListFilesTask(SQLiteCursorLoader activity) {
			super();
			this.activity = activity;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(String... params) {
			String dir = params[0];
			result = getDataFromServerForFiles(dir);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}

	/**
	 * The lookup runs on its own thread and the caller does not wait, so a refreshed address can
	 * only help later calls.
	 */
	private void getServerThreadCall() {

		Runnable runnable = new Runnable() {

			public void run() {
				SharedPreferences shared = (getContext())
						.getSharedPreferences("IBackupPrefFile",
								Context.MODE_PRIVATE);
				String username = shared.getString("username", "");
				String password = shared.getString("password", "");
				HttpUtils.getServerAddress(username, password, con);
			}
		};
		Thread mythread = new Thread(runnable);
		mythread.start();
	}

	/**
	 * commit writes synchronously and returns whether it succeeded; that return value is ignored
	 * here.
	 */
	private void storeDeviceListInPreferences(String deviceList) {
		// storing in shared preference
		SharedPreferences shared = con.getSharedPreferences(
				"IBackupPrefFile", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = shared.edit();
		editor.putString("devicelist", deviceList);
		editor.commit();
	}

	/**
	 * Posts the credentials, device identifier and model name, plus fixed "yes" flags, and returns
	 * the response stream.
	 */
	private InputStream OpenHttpConnectionForPrivateXML(String strURL,
			String strUser, String strPassword, String strPvtKey)
			throws IOException {

		InputStream inputStream = null;
		String urlParameters = "";

		String strDeviceId = Utility
				.getDeviceID(getContext().getApplicationContext());
		String strDeviceName = Build.MODEL;

		try {
			urlParameters = "uid=" + URLEncoder.encode(strUser, "UTF-8")
					+ "&pwd=" + URLEncoder.encode(strPassword, "UTF-8")
					+ "&Type=" + URLEncoder.encode("android", "UTF-8")
					+ "&Identifier="
					+ URLEncoder.encode(strDeviceId, "UTF-8") + "&Name="
					+ URLEncoder.encode(strDeviceName, "UTF-8") + "&calendar="
					+ URLEncoder.encode("yes", "UTF-8") + "&android_folders="
					+ URLEncoder.encode("yes", "UTF-8");

			if (strPvtKey != null) {
				if (!(strPvtKey.equals("")))
					urlParameters += "&pvtkey="
							+ URLEncoder.encode(strPvtKey, "UTF-8");
			}

			URL url = new URL(strURL);
			HttpsURLConnection urlConnection = (HttpsURLConnection) url
					.openConnection();
			urlConnection.setRequestMethod("POST");
			// Requests gzip; the stream is unwrapped below only if the response reports that
			// encoding.
			urlConnection.setRequestProperty("Accept-Encoding", "gzip");
			urlConnection.setUseCaches(false);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			// Send request
			DataOutputStream wr = new DataOutputStream(
					urlConnection.getOutputStream());
			wr.writeBytes(urlParameters);
			wr.flush();
			wr.close();

			// The RESTORE_STATUS header is kept in strRestoreStatus, with "" when it is absent.
			strRestoreStatus = urlConnection.getHeaderField("RESTORE_STATUS");
			if (strRestoreStatus == null) {
				strRestoreStatus = "";
			}
			// Get Response
			inputStream = urlConnection.getInputStream();
			String contentEncoding = urlConnection.getContentEncoding();
			if (contentEncoding != null
					&& contentEncoding.equalsIgnoreCase("gzip")) {
				inputStream = new GZIPInputStream(inputStream);
			}
			return (inputStream);

		} catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			// Every IOException here becomes "No Internet Connection" and the original message is
			// dropped.
			throw new IOException("No Internet Connection");
		}
	}

	/**
	 * Returns the same DbFileInfo that buildCursor queries.
	 */
	@Override
	protected DbFileInfo getDb() {
		return db;
	}

}
