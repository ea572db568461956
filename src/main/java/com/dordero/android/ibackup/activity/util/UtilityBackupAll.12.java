package com.dordero.android.ibackup.activity.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import com.dordero.android.ibackup.activity.R;

import de.jockels.open.Environment2;
import de.jockels.open.NoSecondaryStorageException;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Common utility functions used throughout the application and required not to
 * rely on explicit instance initialization. At the same time, they require
 * access to specific resources and, hence, need {@code Context}
 */
public class UtilityBackupAll {

	/**
	 * Both connection helpers read this for the SSL socket factory and the error text, so it must
	 * be non-null before either of them runs.
	 */
	private static Context con;

	private static InputStream OpenHttpConnectionForMd5List_NEW1(String urlString, String userName, String password, String contentId, String encryptionKey, String dateTime) throws IOException {
		InputStream in = null;
		String encodedData;
		try {

			encodedData = "uid=" + URLEncoder.encode(userName, "UTF-8") + "&pwd=" + URLEncoder.encode(password, "UTF-8") + "&p=" + URLEncoder.encode(contentId, "UTF-8");
			if (encryptionKey.length() > 0) {
				encodedData = encodedData + "&pvtkey=" + URLEncoder.encode(encryptionKey, "UTF-8");
			}
			URL url = new URL(urlString);
			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			try {
				// Certificate errors are rethrown as IOException, but the outer catch replaces
				// every IOException, so callers only see "No Internet Connection".
				conn.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(con.getApplicationContext()));
			} catch (CertificateException e) {
				IOException exceptionPropogation = new IOException(con.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
				throw exceptionPropogation;
			} catch (NoSuchAlgorithmException e) {
				IOException exceptionPropogation = new IOException(con.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
				throw exceptionPropogation;
			} catch (KeyStoreException e) {
				IOException exceptionPropogation = new IOException(con.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
				throw exceptionPropogation;
			} catch (KeyManagementException e) {
				IOException exceptionPropogation = new IOException(con.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
				throw exceptionPropogation;
			}
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			// The body has to be written and closed before getInputStream(), which sends the
			// request. writeBytes keeps only the low byte of each char, which is enough because
			// the data is URL-encoded ASCII.
			DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
			wr.writeBytes(encodedData);
			wr.flush();
			wr.close();
			in = conn.getInputStream();
			String contentEncoding = conn.getContentEncoding();
			// The stream is unzipped only when the server declares gzip, even though gzip was
			// requested.
			if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
				in = new GZIPInputStream(in);
			}
		} catch (ClientProtocolException e) {
			ClientProtocolException exceptionPropogation = new ClientProtocolException(e.getMessage());
			throw exceptionPropogation;
		} catch (IOException e) {
			IOException exceptionPropogation = new IOException("No Internet Connection");
			throw exceptionPropogation;
		}
		return in;

	}

	/**
	 * Brings the local checksum table in line with the server's MD5 tree for a folder. Server
	 * entries not found locally are inserted, and local entries the server no longer lists are
	 * deleted. The cursor needs the md5filepath, md5filecommonpath and md5filechecksum columns.
	 * All errors are swallowed.
	 */
	public static void getMd5tree1(String path, Context context, String time, Cursor cursor) {

		SharedPreferences settings = context.getSharedPreferences("IBackupPrefFile", 0);

		String username = settings.getString("username", "");
		String password = settings.getString("password", "");
		String url = settings.getString("servername", "");

		String encryptionKey = settings.getString("encpassword", "");
		// An empty stored key is not decrypted and, being empty, is left out of the request.
		if (encryptionKey != null && !encryptionKey.equalsIgnoreCase("")) {
			encryptionKey = Utility.getDecryptedPvtKey(context, encryptionKey);
		}

		url = "https://" + url + "/sc/evs/getMD5Tree";

		// The folder is sent with a trailing slash, e.g. "/Photos" becomes "/Photos/".
		if (!path.endsWith("/"))
			path = path + "/";

		InputStream in = null;
		ByteArrayOutputStream out = null;

		try {

			in = OpenHttpConnectionForMd5List_NEW1(url, username, password, path, encryptionKey, time);
			out = new ByteArrayOutputStream();
			byte[] buf = new byte[8 * 1024];
			int n;
			// The whole response is buffered in memory until read() returns -1.
			while ((n = in.read(buf)) >= 0) {
				out.write(buf, 0, n);
			}
			byte[] buffer = out.toByteArray();

			String response = new String(buffer, "UTF-8");

			// An empty response leaves the local table untouched.
			if (response.trim().equals("")) {
			} else {

				XMLParser parser = new XMLParser(8, context);
				parser.parseDocument(response);

				String msg = parser.getResponse();

				if (msg.equalsIgnoreCase("SUCCESS")) {

					ArrayList<Hashtable<String, String>> totalList = parser.getTotalList();
					Boolean isApiTypeMd5 = parser.isApiTypeMd5();

					HashMapEntitiy hashMapEntitiy = new HashMapEntitiy();

					// When the server reports no records, the whole local checksum table is
					// cleared instead of being compared.
					if (parser.is_noRecords()) {
						Utility.deleteMd5Table(context);
						if (cursor != null)
							cursor.close();
					} else {

						if (isApiTypeMd5 && cursor != null && cursor.getCount() > 0) {

							// group the locally stored checksums by their common path
							cursor.moveToFirst();
							do {

								String md5_filepath = cursor.getString(cursor.getColumnIndex("md5filepath")).toLowerCase();
								String md5_filecommonpath = cursor.getString(cursor.getColumnIndex("md5filecommonpath")).toLowerCase();

								String md5_filechecksum = cursor.getString(cursor.getColumnIndex("md5filechecksum"));

								hashMapEntitiy.addtomd5CheckBackupALL(md5_filechecksum, md5_filepath);

								if (hashMapEntitiy.conatainsCommonpath(md5_filecommonpath)) {
									ArrayList<String> tempArraylist = hashMapEntitiy.getMd5ChecklistForCommonPath(md5_filecommonpath);

									tempArraylist.add(md5_filechecksum);

									hashMapEntitiy.addToMd5ChecklistForCommonPath(md5_filecommonpath, tempArraylist);
								} else {
									ArrayList<String> arraylist = new ArrayList<String>();
									arraylist.add(md5_filechecksum);

									hashMapEntitiy.addToMd5ChecklistForCommonPath(md5_filecommonpath, arraylist);
								}

							} while (cursor.moveToNext());
						}

						if (cursor != null) {
							cursor.close();
						}

						// The first entry of the parsed list is always skipped; only entries from
						// index 1 on are compared with the local checksums.
						for (int i = 0; i < totalList.size(); i++) {
							if (i == 0) {
								continue;
							}
							Hashtable<String, String> insertData = totalList.get(i);
							if (isApiTypeMd5) {

								String md5 = "";
								md5 = insertData.get("md5");

								String filepath = "";
								filepath = insertData.get("file_path");
								String commonPath = "";
								// The common path is the folder part of the server path, e.g.
								// "/Photos/Camera/a.jpg" gives "/Photos/Camera". A path with no
								// "/" makes substring(0, -1) throw, and the generic catch below
								// then ends the whole sync.
								commonPath = filepath.substring(0, filepath.lastIndexOf("/"));

								// Folder keys are compared in lower case on both sides, but
								// checksums are matched exactly; the original-case path is what
								// gets stored.
								String commonpathTemp = commonPath.toLowerCase();

								if (hashMapEntitiy.conatainsCommonpath(commonpathTemp)) {
									ArrayList<String> tempList = hashMapEntitiy.getMd5ChecklistForCommonPath(commonpathTemp);

									// Each server entry uses up one matching local checksum, so
									// duplicate checksums in one folder are matched one for one.
									int position = tempList.indexOf(md5);
									if (position == -1) {
										Utility.insertDataToMd5InfoTable(filepath, md5, commonPath, context);
									} else {
										tempList.remove(position);

										hashMapEntitiy.addToMd5ChecklistForCommonPath(commonpathTemp, tempList);

										int tempSize = hashMapEntitiy.getMd5ChecklistForCommonPath(commonpathTemp).size();

										// Empty folders are dropped so that the map below holds
										// only unmatched local checksums. For example, local "/a"
										// holds [x, y] and the server reports x in "/a": x is
										// removed, and y is deleted below.
										if (tempSize == 0) {
											hashMapEntitiy.removeCommonpath(commonpathTemp);
										}
									}
								} else {
									Utility.insertDataToMd5InfoTable(filepath, md5, commonPath, context);

								}
							}
						}
						if (hashMapEntitiy.getCommonpathMapSize() > 0) {

							// checksums left here are no longer on the server
							for (String commonpath : hashMapEntitiy.getKeySetForCommonpathMap()) {

								ArrayList<String> tempList = hashMapEntitiy.getMd5ChecklistForCommonPath(commonpath);
								for (String md5 : tempList) {
									Utility.deleteMd5Table_commonpath(context, md5, commonpath);
								}

							}

						}
					}
				}
			}
		} catch (ClientProtocolException e) {
			// errors are ignored
		} catch (IOException e) {
			// errors are ignored
		} catch (Exception e) {
			// errors are ignored
		} finally {
			try {
				in.close();
				out.close();
			} catch (Exception e) {
				// closing errors are ignored
			}
		}
	}

	public static void getUploadids(String backupSet, Context context) {

		Cursor cursor = getCursorForPhotos(context);
		JSONArray fileDetailsmmmArray = new JSONArray();
		if (cursor != null && cursor.moveToFirst()) {
			do {

				int bucketDisplayColumnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
				int bucketIdColumnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID);
				int pathColumnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
				int idColumnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);

				int date_taken = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);

				int date_modified = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_MODIFIED);
				String columnArray[] = cursor.getColumnNames();

				String bucketDisplayName = cursor.getString(bucketDisplayColumnIndex);
				String bucketId = cursor.getString(bucketIdColumnIndex);
				String path = cursor.getString(pathColumnIndex);
				String id = cursor.getString(idColumnIndex);
				String datetaken = cursor.getString(date_taken);
				String datemodified = cursor.getString(date_modified);
				// Any image under a DCIM folder is grouped under "Camera", whatever its bucket
				// name is.
				if (path.indexOf("/DCIM/") != -1) {
					bucketDisplayName = "Camera";
				}
				final File imageFile = new File(path);
				final Uri imageUri = Uri.fromFile(imageFile);
				String actual_filename = path.substring(path.lastIndexOf("/") + 1);
				String file_type = Utility.getMimeTypeFromExtension(actual_filename);
				String file_size = Utility.getFileSize(path);
				String rotation = Utility.rotationForImage(context, imageUri);

				JSONObject fileDetails1 = null;
				String backupPath = "/" + Utility.getdeviceModel_deviceId(context) + "/Photos";
				// backupPath always ends in "/Photos" here, so the else branch is the one taken,
				// e.g. bucket "Screenshots" gives "/<device>/Photos/Screenshots".
				if (backupPath.endsWith("/"))
					backupPath = backupPath + bucketDisplayName;
				else
					backupPath = backupPath + "/" + bucketDisplayName;

				try {
					fileDetails1 = new JSONObject();
					fileDetails1.put("file_name", actual_filename);
					fileDetails1.put("file_size", file_size);
					fileDetails1.put("p", backupPath);
					fileDetails1.put("Photo_MD5", file_size);
					fileDetails1.put("Camera_upload", "Yes");
					fileDetails1.put("file_lmd", datemodified);

					fileDetailsmmmArray.put(fileDetails1);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			} while (cursor.moveToNext());
		}

		// An empty or null cursor still sends a request with an empty items array.
		getUploadid_fromserver(fileDetailsmmmArray, context);
	}

	public static void getUploadid_fromserver(JSONArray fileDetailsmmmArray, Context context) {
		SharedPreferences settings = context.getSharedPreferences("IBackupPrefFile", 0);

		String username = settings.getString("username", "");
		String password = settings.getString("password", "");
		String url = settings.getString("servername", "");

		String encryptionKey = settings.getString("encpassword", "");
		if (encryptionKey != null && !encryptionKey.equalsIgnoreCase("")) {
			encryptionKey = Utility.getDecryptedPvtKey(context, encryptionKey);
		}

		url = "https://" + url + "/sc/evs/getUploadID";

		// Items are wrapped as {"items":[...]} and posted as the file_details form field.
		JSONObject fileDetailsmmm = new JSONObject();
		try {
			fileDetailsmmm.put("items", fileDetailsmmmArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		InputStream in = null;
		ByteArrayOutputStream out = null;
		try {
			in = OpenHttpConnectionForgetUploadId(url, username, password, fileDetailsmmm.toString(), encryptionKey);

			out = new ByteArrayOutputStream();
			byte[] buf = new byte[8 * 1024];
			int n = 0;

			while ((n = in.read(buf)) >= 0) {
				out.write(buf, 0, n);
			}
			byte[] buffer = out.toByteArray();

			String response = new String(buffer, "UTF-8");

			// the response is read but not processed further
			response.trim().equals("");

		} catch (ClientProtocolException e) {
			// errors are ignored
		} catch (IOException e) {
			// errors are ignored
		} catch (Exception e) {
			// errors are ignored
		} finally {
			try {
				in.close();
				out.close();
			} catch (Exception e) {
				// closing errors are ignored
			}
		}
	}

	private static InputStream OpenHttpConnectionForgetUploadId(String urlString, String userName, String password, String fileDetailsmmm, String encryptionkey) throws IOException {
		InputStream in = null;
		String encodedData;
		try {

			encodedData = "uid=" + URLEncoder.encode(userName, "UTF-8") + "&pwd=" + URLEncoder.encode(password, "UTF-8") + "&file_details=" + URLEncoder.encode(fileDetailsmmm, "UTF-8");
			if (encryptionkey.length() > 0) {
				encodedData = encodedData + "&pvtkey=" + URLEncoder.encode(encryptionkey, "UTF-8");
			}
			URL url = new URL(urlString);
			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			try {
				conn.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(con.getApplicationContext()));
			} catch (CertificateException e) {
				IOException exceptionPropogation = new IOException(con.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
				throw exceptionPropogation;
			} catch (NoSuchAlgorithmException e) {
				IOException exceptionPropogation = new IOException(con.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
				throw exceptionPropogation;
			} catch (KeyStoreException e) {
				IOException exceptionPropogation = new IOException(con.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
				throw exceptionPropogation;
			} catch (KeyManagementException e) {
				IOException exceptionPropogation = new IOException(con.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
				throw exceptionPropogation;
			}
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
			wr.writeBytes(encodedData);
			wr.flush();
			wr.close();
			in = conn.getInputStream();
			String contentEncoding = conn.getContentEncoding();
			if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
				in = new GZIPInputStream(in);
			}
		} catch (ClientProtocolException e) {
			ClientProtocolException exceptionPropogation = new ClientProtocolException(e.getMessage());
			throw exceptionPropogation;
		} catch (IOException e) {
			IOException exceptionPropogation = new IOException("No Internet Connection");
			throw exceptionPropogation;
		}
		return in;
	}

	public static String getBackupName(String type) {
		String backupType = null;
		// Throws NumberFormatException for null or non-numeric input; codes outside 0 to 7 return
		// null.
		int requestedType = Integer.valueOf(type);
		switch (requestedType) {
		case 0:
			backupType = "Contacts";
			break;
		case 1:
			backupType = "Calendar";
			break;
		case 2:
			backupType = "Sms";
			break;
		case 3:
			backupType = "CallLogs";
			break;
		case 4:
			backupType = "Photos";
			break;
		case 5:
			backupType = "Videos";
			break;
		case 6:
			backupType = "Music";
			break;
		case 7:
			backupType = "OtherFiles";
			break;
		default:
			backupType = null;
		}
		return backupType;
	}

	public static String getTrimedPath(Context context, String path) {
		SharedPreferences settings = context.getSharedPreferences("IBackupPrefFile", 0);
		String internalStorage = settings.getString("internalpath", null);
		String externalStorage = settings.getString("external", null);

		// If either path is missing, both are recomputed and read again with "" defaults.
		if (internalStorage == null || externalStorage == null) {
			setPreferenceForStorage(context);
			internalStorage = settings.getString("internalpath", "");
			externalStorage = settings.getString("external", "");
		}

		// The internal prefix is checked first, e.g. "/storage/emulated/0/DCIM/a.jpg" with that
		// internal path gives "/DCIM/a.jpg".
		if (path.startsWith(internalStorage)) {

			path = path.replaceFirst(internalStorage, "");

		} else if (path.startsWith(externalStorage)) {

			path = path.replaceFirst(externalStorage, "");
		}

		return path;
	}

	public static void setPreferenceForStorage(Context context) {
		SharedPreferences settings = context.getSharedPreferences("IBackupPrefFile", 0);
		SharedPreferences.Editor editor = settings.edit();

		// "internalpath" holds the primary shared storage directory.
		editor.putString("internalpath", Environment.getExternalStorageDirectory().getPath());

		String externalStorage = "";

		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				// The variable may list several paths separated by colons, or be unset, in which
				// case "" is stored.
				externalStorage = System.getenv("SECONDARY_STORAGE");
				if (externalStorage != null) {
					// only the first of several listed storage paths is kept
					if (externalStorage.contains(":")) {
						externalStorage = externalStorage.substring(0, externalStorage.indexOf(":"));
					}

				}
			} else {
				externalStorage = Environment2.getSecondaryExternalStorageDirectory().getPath();
			}

		} catch (NoSecondaryStorageException e) {
			e.printStackTrace();
		} finally {

			if (externalStorage == null) {
				externalStorage = "";
			}
		}
		editor.putString("external", externalStorage);
		// commit() writes synchronously, so getTrimedPath can read the values right after this
		// call.
		editor.commit();

	}

}
