/*
 * Uploads one local file to the backup server on its own thread and reports the outcome to the
 * UploadService that started it. Account settings are read first, and an image of 500 KiB or more
 * may be recompressed to a temporary JPEG. Files under 5 MiB are sent in a single POST. Larger
 * files use a server-issued upload ID and auth pair and are sent by PUT, resuming from the
 * server's byte count when an earlier ID is found. Per-upload values (file details, drive path,
 * checksum, upload ID, offset) are stored in fields while sending and read again when the XML
 * reply is interpreted. Progress percentages go through a handler on a separate HandlerThread, and
 * cancelUpload can stop the byte loops from another thread.
 */
package com.dordero.android.ibackup.activity.upload;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.util.AppLogger;
import com.dordero.android.ibackup.activity.util.HttpUtils;
import com.dordero.android.ibackup.activity.util.UploadStatus;
import com.dordero.android.ibackup.activity.util.Utility;
import com.dordero.android.ibackup.activity.util.XMLParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Hashtable;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONObject;

/**
 * Each instance handles the single path given to its constructor; run() does the whole upload and
 * then tears down its progress thread.
 */
public class UploadHandler extends Thread {

	private NotificationHelper mNotificationHelper = null;
	/**
	 * Volatile because cancelUpload writes it from another thread while the send loops read it
	 * after every 8192-byte chunk.
	 */
	private volatile boolean isCancel;
	private boolean isRequestCompleted;
	private String path;
	private UploadService service;
	private ProgressUploadHandler progressUploadHandler;
	private Looper looper;
	/**
	 * Map returned by Utility.getFileDetailsForUpload; keys read here are filename, uploadpath,
	 * filesize, fileornt, filemd5, filedate and uploadfilemime, and completeUploadProcess passes
	 * it on to service.onFailure.
	 */
	private HashMap<String, String> fileDetails = null;
	/**
	 * Set in sendFileToServer and read later by completeUploadProcess and deleteCompressFile, so
	 * they must be filled before either runs.
	 */
	private String selectedDrivePath = "", strImageName = "";
	/**
	 * Checksum sent with the upload and stored in the MD5 info table after success.
	 */
	private String fmd5 = "";
	private long contentLength = 0;
	final Context context;
	/**
	 * Upload ID and auth token for the resumable PUT, filled either from the upload table or by
	 * getUploadID, and sent as headers or form fields.
	 */
	private String myUploadID;
	private String myUploadAuth;
	/**
	 * Server-side byte offset to resume from: set by checkUploadedSize, or reset to 0 when a new
	 * upload ID is issued or a POST is made.
	 */
	private Long number_uploaded_bytes;
	private int uploadFileCount = 0;
	/**
	 * Volatile preferences handle that run() opens before the upload starts, so
	 * completeUploadProcess can use it for counters.
	 */
	private volatile SharedPreferences settings_log_count = null;

	/**
	 * Only records arguments; network and file work wait until run() is called on the new thread.
	 */
	public UploadHandler(String path, UploadService service,
			NotificationHelper mNotificationHelper) {
		isCancel = false;
		isRequestCompleted = false;
		this.context = service.getApplicationContext();
		this.path = path;
		this.service = service;
		this.mNotificationHelper = mNotificationHelper;
	}

	/**
	 * The order is fixed: the progress handler must exist before startUploadProcess, because
	 * publishProgress dereferences it on every chunk.
	 */
	public void run() {

		this.settings_log_count = service.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);

		// getLooper blocks until the thread's looper is ready, so start() has to come first.
		HandlerThread hThread = new HandlerThread("Progress Upload Thread",
				Process.THREAD_PRIORITY_BACKGROUND);
		hThread.start();
		looper = hThread.getLooper();
		progressUploadHandler = new ProgressUploadHandler(looper);
		// Runs the whole upload synchronously on this thread, and finish() follows only after
		// completeUploadProcess has returned.
		startUploadProcess();
		finish();
	}

	/**
	 * Quitting the looper ends the progress thread; Looper.quit drops any progress messages that
	 * are still queued.
	 */
	private void finish() {
		if (looper != null)
			looper.quit();

		looper = null;
		progressUploadHandler = null;
		fileDetails = null;

	}

	/**
	 * Any exception from sendFileToServer leaves result null, and completeUploadProcess then
	 * reports that as a plain failure.
	 */
	private void startUploadProcess() {
		String result = null;
		service.updateStatus(path, "started");
		try {
			// Returns null when the file has no upload details, or when upload removes the entry
			// itself (file unreadable or already on the server).
			result = sendFileToServer(path);
		} catch (Exception ex) {
			ex.getStackTrace();
		}

		// Always called, even after an exception, so the service is told about every outcome.
		completeUploadProcess(result);
	}

	/**
	 * Runs on the HandlerThread's looper and forwards percentages to the service, keeping service
	 * callbacks off the upload loop.
	 */
	private class ProgressUploadHandler extends Handler {
		public ProgressUploadHandler(Looper looper) {
			super(looper);
		}

		/**
		 * Reads the "value" key written by publishProgress.
		 */
		public void handleMessage(Message msg) {
			int progress = msg.getData().getInt("value");
			if (service != null) {
				try {
					// Values 1 to 100 are passed through and 100 also marks the path "finished".
					// Anything else, for example 0 from integer division early in a large file, is
					// shown as 1.
					if (progress > 0 && progress <= 100) {
						service.setProgress(path, progress);
						if (progress == 100) {
							service.updateStatus(path, "finished");
						}
						service.sendBroadCastForProgressUpdate(path, progress,
								"", "", "", "", "");
					} else {
						// sets progress to 1
						service.setProgress(path, 1);
						service.sendBroadCastForProgressUpdate(path, 1, "", "",
								"", "", "");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
	}

	/**
	 * Gets credentials and file details, runs upload, then deletes any compressed copy; it returns
	 * the raw server reply or a status string for completeUploadProcess.
	 */
	private String sendFileToServer(String filename) throws IOException,
			Exception {

		String result = "";
		selectedDrivePath = "";
		SharedPreferences pref = service.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
		pref.getString("servername", "");

		String username = pref.getString("username", "");
		String password = pref.getString("password", "");
		String pvtKey = pref.getString("encpassword", "");
		String old_pvtKey = pref.getString("encpassword", "");
		String servername = pref.getString("servername", "");

		// The private key is kept encrypted under "encpassword"; a non-empty value is decrypted,
		// and an empty one is passed on as empty.
		if (old_pvtKey != null && !old_pvtKey.equalsIgnoreCase("")) {
			pvtKey = Utility.getDecryptedPvtKey(service.getApplicationContext(),
					old_pvtKey);
		}

		String postUrl = "https://" + servername + "/evs/uploadFile";

		// A null result means the file cannot be uploaded, and the else branch drops it from the
		// upload table.
		fileDetails = Utility.getFileDetailsForUpload(
				service.getApplicationContext(), filename, "2");

		if (fileDetails != null) {
			strImageName = fileDetails.get("filename");
			selectedDrivePath = fileDetails.get("uploadpath");
			String filesize = fileDetails.get("filesize");
			String fileorientn = fileDetails.get("fileornt");
			fmd5 = fileDetails.get("filemd5");
			String mydate = fileDetails.get("filedate");
			String fileChoice = fileDetails.get("uploadfilemime");

			result = upload(postUrl, selectedDrivePath, filename, filesize,
					strImageName, username, password, pvtKey, fileorientn, fmd5,
					mydate, fileChoice);
			// Uses the field strImageName, which still holds the original name, so it matches the
			// file name compressFile wrote even when upload changed its local copy's extension
			// case.
			deleteCompressFile(strImageName);
		} else {

			// Result stays "", which completeUploadProcess handles as an empty response.
			Utility.removeFileFromUploadTable(service.getApplicationContext(),
					filename);
		}

		return result;
	}

	/**
	 * Picks the transfer: images of 512000 bytes or more may first be compressed, then files of
	 * 5242880 bytes (5 MiB) or more go through the resumable PUT path, and smaller ones through
	 * one POST. It returns the server reply, "fail" on an exception, or null after handling an
	 * unreadable or already-existing file itself.
	 */
	private String upload(String postUrl, String selectedDrivePath,
			String filename, String filesize, String strImageName,
			String username, String password, String pvtKey,
			String fileorientn, String fmd5, String mydate, String fileChoice) {

		// Used only in log messages so exceptions name the file being sent.
		String lastFileName = strImageName;
		File imagefile = null;
		String result = "";

		SharedPreferences pref = service.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
		String myservername = pref.getString("servername", "");
		String postUrl_put = "https://" + myservername + "/evs/put";
		String postUrl_upload = "https://" + myservername + "/evs/postFile";
		// Last-modified time of the original file, which is sent even when a compressed copy is
		// uploaded.
		String last_modified_time = Utility.getFileLMD(filename);

		String strFileMimetype = Utility.getMimeTypeFromExtension(strImageName);
		// Compression is considered only for image MIME types, and only when the per-user
		// "uploadquality" setting is unset or "good".
		if (strFileMimetype.indexOf("image") != -1) {
			String user_pref = Utility.getPreferenceNameWithUsername(service.getApplicationContext());
			SharedPreferences pref1 = service.getSharedPreferences(user_pref, Context.MODE_PRIVATE);
			String upload_quality = pref1.getString("uploadquality", null);

			if (upload_quality == null
					|| upload_quality.equalsIgnoreCase("good")) {
				try {
					File file = new File(filename);

					// GIFs are left as they are; for example, a 600000-byte IMG.jpg is compressed,
					// while a 600000-byte anim.gif or a 400000-byte IMG.jpg is sent unchanged.
					if (file.exists()
							&& file.length() >= 512000
							&& !strImageName.substring(
									strImageName.lastIndexOf(".") + 1)
									.equalsIgnoreCase("gif")) {

						synchronized (this) {
							imagefile = compressFile(filename, strImageName);
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}

		// A null imagefile means compression was skipped or failed, so the original file is sent.
		if (imagefile == null) {
			imagefile = new File(filename);

		} else {
			// Only the local name changes: "IMG_1.jpg" becomes "IMG_1.JPG", while the field
			// strImageName and the compressed file keep "IMG_1.jpg".
			String subfileName = strImageName.substring((strImageName
					.lastIndexOf(".") + 1));
			subfileName = subfileName.toUpperCase();
			strImageName = strImageName
					.substring(0, strImageName.lastIndexOf("."));
			strImageName = strImageName + "." + subfileName;
		}

		try {
			lastFileName = strImageName;

			// An unreadable or missing file is removed from the queue and this thread's slot is
			// released right here, which is why null is returned rather than a result.
			if (imagefile.exists() && imagefile.canRead() && imagefile.isFile()) {

				String my_filesize = "" + imagefile.length();

				// Compressed images are measured by their new length, so a 6 MB photo that
				// compresses below 5 MiB takes the POST branch.
				if (imagefile.length() >= 5242880) {

					// Defaults to true, so a failed thumbnail check still leads to a lookup of a
					// stored upload ID.
					Boolean file_status = true;
					UploadStatus fileStatus = null;
					try {
						String filename_1 = strImageName;
						file_status = Utility.isThumbExist_file(
								service.getApplicationContext(),
								filename_1.toLowerCase(), path);
					} catch (Exception ex) {
						file_status = true;
						ex.printStackTrace();
					}
					// Looks for a stored upload ID with status argument "1"; if that finds none,
					// isThisFileResumable is asked next.
					if (file_status) {
						fileStatus = getUploadIDFromDbNotEqualStatus(filename,
								"1");
					}
					
					//if upload id is null then check upload id in DB irrespective of status
					if(fileStatus==null||fileStatus.uploadID==null){
						
						fileStatus = Utility.isThisFileResumable(context,filename);
					}

					// With a stored ID the server is asked how many bytes it already holds, and
					// the PUT sends only when checkUploadedSize returns "SUCCESS" (partly
					// uploaded). Any other status leaves result as "".
					if (fileStatus != null && fileStatus.uploadID != null) {
						myUploadID = fileStatus.uploadID;
						myUploadAuth = fileStatus.uploadAuth;

						String mystatus = checkUploadedSize();
						if (mystatus.equalsIgnoreCase("SUCCESS")) {
							result = makeHttpPutRequestUsingClient(postUrl_put,
									number_uploaded_bytes, imagefile,
									strImageName);
						}

					} else {
						// No stored ID: getUploadID registers the file, and on "SUCCESS" the whole
						// file is sent from offset 0, which the assignment also writes to
						// number_uploaded_bytes.
						String upload_id_status = getUploadID(my_filesize,
								selectedDrivePath, strImageName, fileorientn,
								filename, fmd5, mydate, "",
								last_modified_time, filesize, fileChoice);
						if (upload_id_status.equalsIgnoreCase("SUCCESS")) {
							result = makeHttpPutRequestUsingClient(postUrl_put,
									number_uploaded_bytes = 0L, imagefile,
									strImageName);

						} else {
							// The server already has the file, so its MD5 record is saved locally,
							// the queue entry is removed and the thread slot is released.
							// Returning null leads completeUploadProcess to onFailure with a null
							// result.
							if (upload_id_status
									.equalsIgnoreCase("FILE ALREADY EXISTS")) {
								if (fileDetails != null
										&& fileDetails.size() > 0) {
									String filename_uploading = fileDetails
											.get("filename");
									selectedDrivePath = fileDetails
											.get("uploadpath");
									String strfilemd5 = fileDetails
											.get("filemd5");

									String strFname = "";
									if (selectedDrivePath != null
											&& selectedDrivePath.endsWith("/")) {
										strFname = selectedDrivePath
												+ filename_uploading;
									} else {
										strFname = selectedDrivePath + "/"
												+ filename_uploading;
									}
									// A stored checksum of "0" is replaced by the file size, the
									// same substitution getUploadID makes when it sends the
									// checksum.
									if (strfilemd5 != null
											&& strfilemd5.equals("0")) {
										strfilemd5 = fileDetails
												.get("filesize");
									}

									Utility.insertDataToMd5InfoTable(strFname,
											strfilemd5, selectedDrivePath,
											service.getApplicationContext());

								}
								Utility.removeFileFromUploadTable(service.getApplicationContext(), filename);
								AppLogger.log(context, "calling decrement_noOfThreadsRunning() for:file aleardy exists");
								service.decrement_noOfThreadsRunning();
								return null;

							} else {
								result = upload_id_status;
							}
						}
					}

				} else {
					// Small files skip the upload ID step and carry credentials and metadata as
					// headers on one POST.
					result = makeHttpPostRequestUsingClient(postUrl_upload,
							number_uploaded_bytes = 0L, imagefile, strImageName,
							my_filesize, fmd5, mydate, fileorientn,
							selectedDrivePath, username, password, pvtKey,
							last_modified_time, filesize, fileChoice);
				}
			} else {

				Utility.removeFileFromUploadTable(service.getApplicationContext(), filename);
				AppLogger.log(context, "calling decrement_noOfThreadsRunning() for:file unable to read");
				service.decrement_noOfThreadsRunning();
				return null;
			}

		} catch (IOException e) {
			// IOExceptions from the PUT and any runtime exception both become "fail", which
			// completeUploadProcess reports through onFailure.
			AppLogger.log(context, "IOException is---" + lastFileName + ":" + e.getMessage());
			result = "fail";
			e.printStackTrace();
		} catch (Exception e) {
			AppLogger.log(context, "Exception is---" + lastFileName + ":" + e.getMessage());
			result = "fail";
			e.printStackTrace();
		}

		return result;

	}

	/**
	 * Streams the file from offSet to its end as a chunked PUT, authorised only by the upload ID
	 * and auth, and returns the response body. IOExceptions are thrown to upload.
	 */
	private String makeHttpPutRequestUsingClient(String postUrl, Long offSet,
			File imagefile, String imageName)
			throws IOException {

		
		// Starts at the offset so progress counts bytes already on the server; resuming at 3000000
		// of 6000000 bytes begins near 50%.
		long uploaded_bytes = offSet;
	
		URL url = new URL(postUrl);

		HttpsURLConnection connection = null;

		String responseString = null;
		RandomAccessFile raf = null;
		DataOutputStream outStream = null;
		InputStream responseStream = null;
		
		
		try {

			connection = (HttpsURLConnection) url.openConnection();

			connection.setRequestMethod("PUT");
			connection.setReadTimeout(3 * 60 * 1000);
			connection.setConnectTimeout(1 * 60 * 1000);
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setAllowUserInteraction(false); // Don't allow any user
														// interaction
			connection.setChunkedStreamingMode(1024);
			// These values come from getUploadID or the stored upload record; they must be set
			// before this call.
			connection.setRequestProperty("upload_id",myUploadID);
			connection.setRequestProperty("auth", myUploadAuth);

			// The Range header is added only when resuming, for example "bytes=3000000-" for
			// offset 3000000.
			if(offSet!=0L){
			connection.setRequestProperty("Range","bytes="+offSet+"-");
			}
			outStream = new DataOutputStream(
					connection.getOutputStream());
			raf = new RandomAccessFile(imagefile,"r");
			// Skips the bytes the server already holds so that only the remainder is sent.
			raf.seek(offSet);
			byte[] bufferout = new byte[8192];
			int byteread;
			long totalLength = imagefile.length();

			AppLogger.log(context, "Starting Uploading for:" + imageName + ":from makeHttpPutRequestUsingClient_urlConnection()");

			// RandomAccessFile.read returns -1 at end of file; a cancel breaks out between chunks
			// and leaves uploaded_bytes below totalLength.
			while((byteread=raf.read(bufferout))>=0) {
				if(isCancel == false)

				{
				uploaded_bytes += byteread;
				outStream.write(bufferout, 0, byteread);
				try {
					// Integer percentage: 8192 bytes of a 10000000-byte file gives 0, which the
					// handler shows as 1.
					this.publishProgress((int) ( (uploaded_bytes * 100) /  totalLength));
				}	 catch (Exception e) {
							e.printStackTrace();
				}
				}
				else {
					AppLogger.log(context, "cancelled:" + imageName + " 100% uploaded from makeHttpPutRequestUsingClient_urlConnection()");
				break;

				}

			}
			// Once every byte has been written the row is marked uploaded with status "1" and the
			// current time, and the service's running state is cleared. This happens before the
			// server reply is read, so a cancelled send skips it.
			if (totalLength == uploaded_bytes) {
				Utility.UpdateFileDetailsInUploadTable(service.getApplicationContext(), path, "1", Utility.getCurrentTimeinlong().toString(), selectedDrivePath);
				isRequestCompleted = true;
				service.isSomeAsyncTaskRunning = false;
				service.setisUploadStatusRunning(false);
				service.runningTaskPaths.remove(path);
				AppLogger.log(context, "calling decrement_noOfThreadsRunning() for:" + imageName + " 100% uploaded from makeHttpPutRequestUsingClient_urlConnection()");
				this.service.decrement_noOfThreadsRunning();
			}
			
			// The body must be closed before getInputStream, which waits for the server's reply.
			outStream.flush();
			outStream.close();
			responseStream = connection.getInputStream();

			BufferedReader responseStreamReader = new BufferedReader(new InputStreamReader(responseStream));
			String line = "";
			StringBuilder stringBuilder = new StringBuilder();

			while ((line = responseStreamReader.readLine()) != null) {
				
				stringBuilder.append(line);
			}
			responseStreamReader.close();

			responseString = stringBuilder.toString();

			
			} finally {
				
				// Streams and the connection are closed here whether the send ended normally or
				// with an exception.
				if (responseStream != null) {
					 try {
						responseStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
				}
				
				if (raf != null) {
					 try {
						raf.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
				}
				if (outStream != null) {
					try {
						outStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (connection != null) {
					connection.disconnect();
				}
				
				
		 	}
			
			AppLogger.log(context, "makeHttpPutRequestUsingClient_urlConnection() end for fileName:" + imageName);
			return responseString;

			}

	/**
	 * Sends a whole file as a chunked POST with credentials and metadata in headers. Any exception
	 * becomes "fail" instead of being thrown, and the offSet argument is not used for seeking.
	 */
	private String makeHttpPostRequestUsingClient(String postUrl, Long offSet,
			File imagefile, String imageName, String myfilesize, String fmd5,
			String mydate, String fileorientn, String strCurrpath,
			String username, String password, String pvtKey,
			String last_modified_time, String fileSize, String fileChoice)
			throws IOException {
		
		AppLogger.log(context, "makeHttpPostRequestUsingClient_UrlConnection() start for fileName:" + imageName);

		HttpsURLConnection connection = null;
		InputStream responseStream = null;
		String responseString = null;
		DataOutputStream dos;
		FileInputStream fileInputStream = null;

		try {
			URL url = new URL(postUrl);

			connection = (HttpsURLConnection) url.openConnection();

			connection.setReadTimeout(3 * 60 * 1000);
			connection.setConnectTimeout(1 * 60 * 1000);
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setAllowUserInteraction(false); // Don't allow any user
														// interaction
			connection.setChunkedStreamingMode(1024);
			connection.setRequestMethod("POST");

			// The password, private key, path and file name are URL-encoded because they can hold
			// characters that are not allowed in headers; size, orientation and dates are sent as
			// given.
			connection.setRequestProperty("uid", username);
			connection
					.setRequestProperty("pwd", URLEncoder.encode(password, "UTF-8"));
			if (pvtKey != null && !pvtKey.equals("")) {
				connection.setRequestProperty("pvtkey",
						URLEncoder.encode(pvtKey, "UTF-8"));
			}
			connection.setRequestProperty("p",
					URLEncoder.encode(strCurrpath, "UTF-8"));
			connection.setRequestProperty("file_name",
					URLEncoder.encode(imageName, "UTF-8"));
			AppLogger.log(context, "Adding file_size header for:" + imageName + ":" + myfilesize + ":from makeHttpPostRequestUsingClient_UrlConnection()");
			connection.setRequestProperty("file_size", myfilesize);
			connection.setRequestProperty("ornt", fileorientn);
			// The MD5 and camera-upload headers are added only for accounts that Utility does not
			// report as newly created.
			if (!Utility.isAccountCreatedNewely(service.getApplicationContext())) {
				connection.setRequestProperty("Photo_MD5", fmd5);
				connection.setRequestProperty("Camera_upload", "Yes");

			}
			connection.setRequestProperty("capture_time", mydate);
			connection.setRequestProperty("file_lmd", last_modified_time);
			connection.setRequestProperty("chk", fmd5);

			dos = new DataOutputStream(connection.getOutputStream());
			fileInputStream = new FileInputStream(imagefile);

			byte[] buffer = new byte[8192];
			long uploaded_bytes = 0L;
			// Taken from the size string computed in upload, which is the length of the file being
			// sent; an empty file gives 0 and 0, so it is marked complete at once.
			long totalLength = Long.parseLong(myfilesize);
			int bytesRead;

			while ((bytesRead = fileInputStream.read(buffer)) >= 0) {
				if (isCancel == false) {
					uploaded_bytes += bytesRead;
					dos.write(buffer, 0, bytesRead);
					try {
						this.publishProgress((int) ( (uploaded_bytes * 100) /  totalLength));
					}	 catch (Exception e) {
								e.printStackTrace();
					}
					
				} else {
					AppLogger.log(context, "cancelled:" + imageName + " uploaded from makeHttpPostRequestUsingClient_UrlConnection()");
					break;

				}
				
			}
			// Same bookkeeping as the PUT path, run only when every byte was written.
			if (totalLength == uploaded_bytes) {
				Utility.UpdateFileDetailsInUploadTable(service.getApplicationContext(), path, "1", Utility.getCurrentTimeinlong().toString(), selectedDrivePath);
				isRequestCompleted = true;
				service.isSomeAsyncTaskRunning = false;
				service.setisUploadStatusRunning(false);
				service.runningTaskPaths.remove(path);
				AppLogger.log(context, "calling decrement_noOfThreadsRunning() for:" + imageName + " 100% uploaded from makeHttpPostRequestUsingClient_UrlConnection()");
				this.service.decrement_noOfThreadsRunning();
			}

			dos.flush();
			dos.close();
			responseStream = connection.getInputStream();

			if (responseStream != null) {
				BufferedReader responseStreamReader = new BufferedReader(
						new InputStreamReader(responseStream));
				String line = "";
				StringBuilder stringBuilder = new StringBuilder();

				while ((line = responseStreamReader.readLine()) != null) {

					stringBuilder.append(line);
				}
				responseStreamReader.close();

				responseString = stringBuilder.toString();

			} else {
				responseString = "fail";

			}
			
		}
		catch (IOException e) {
			// Unlike the PUT method, failures are turned into "fail" here, so upload never sees
			// this method throw.
			AppLogger.log(context, "IOException in makeHttpPostRequestUsingClient_UrlConnection:" + imageName + ":" + e.getMessage());
			responseString = "fail";
		} catch (Exception e) {
			AppLogger.log(context, "Exception in makeHttpPostRequestUsingClient_UrlConnection:" + imageName + ":" + e.getMessage());
			responseString = "fail";
		}
		finally {
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}

			}
			if (responseStream != null) {
				try {
					responseStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			
			}
		}
		
		AppLogger.log(context, "makeHttpPostRequestUsingClient_UrlConnection() end for fileName:" + imageName);
		return responseString;
	}

	/**
	 * Runs on the upload thread and posts to the progress looper; progressUploadHandler must be
	 * non-null, so this is only valid between run()'s setup and finish().
	 */
	private void publishProgress(Integer integer) {
		Message msg = progressUploadHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt("value", integer);
		msg.setData(b);
		progressUploadHandler.sendMessage(msg);
	}

	/**
	 * Turns the reply into exactly one outcome. A Tomcat error page or "" removes the queue entry
	 * and fails. "fail" or null fails. Otherwise the XML status is checked in this order: empty,
	 * "fail", "ERROR" with its message, credential and account errors, server-address errors, then
	 * "SUCCESS".
	 */
	private void completeUploadProcess(String result) {
		// "" also arrives when resume found the server already holding every byte, or when
		// getUploadID returned no usable reply, and both drop the file from the queue.
		if (result != null
				&& (result
						.contains("<html><head><title>Apache Tomcat")
				|| result.equalsIgnoreCase(""))) {
			// Tomcat error page or empty response: drop the file from the upload table
			Utility.removeFileFromUploadTable(service.getApplicationContext(), path);

			// isCancel is passed along so the service can tell a user cancel from a server
			// failure.
			service.onFailure(result,path,"", fileDetails,isCancel);
			return;
		} else if (result != null && !result.equalsIgnoreCase("")) {

			// The drive path is given to the parser, and the reply's file attributes come back
			// through getAttributes.
			XMLParser xmlParser = new XMLParser(16,
					service.getApplicationContext(), selectedDrivePath);
			Hashtable<String, String> fileAttributes;
			// "fail" is the marker upload and the POST method use for exceptions, so it is not
			// parsed as XML.
			if (!result.trim().equalsIgnoreCase("fail")) {

				try {
					xmlParser.parseDocument(result);
					String uploadStatus = xmlParser.getResponse();
					String strMsg = xmlParser.getErrorMessage();
					fileAttributes = new Hashtable<String, String>();
					fileAttributes = xmlParser.getAttributes();
					String tmpfile = fileAttributes.get("filename");
					String tmplmd = fileAttributes.get("lmd");
					String tmpfilesize = fileAttributes.get("filesize");

					// An empty status after parsing is reported as a lost connection.
					if (uploadStatus.trim().equals("")) {
						service.onFailure(result,path,"No Internet Connection", fileDetails,isCancel);

					} else if (uploadStatus.trim().equalsIgnoreCase("fail")) {

						// A full quota sets the shared "isquotafull" flag, sends a 100% broadcast
						// carrying the quota text and shows a quota notification. onFailure runs
						// after this check in every "fail" case.
						if (strMsg != null
								&& strMsg.trim()
										.equalsIgnoreCase(
												"File could not be transferred. Used quota reached the limit.")) {
							SharedPreferences pref = service.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = pref.edit();
							editor.putString("isquotafull", "true");
							editor.commit();
							service.sendBroadCastForProgressUpdate(path,
									100, "Your account has exceeded the quota. Upgrade to continue.",
									selectedDrivePath,"","","");

							if (mNotificationHelper != null) {
								mNotificationHelper.completed(service.getApplicationContext());
								mNotificationHelper.createQuotaExceededNotification(
										service.getApplicationContext(),"Account Quota is full. Upgrade to continue");
							}

						} else {
							// A missing server message is replaced so that onFailure always gets
							// text to show.
							if(strMsg==null || strMsg.equals("")){
								strMsg = "Your files could not be uploaded. Try again later";
							}
						}
						service.onFailure(result, path, strMsg,
								fileDetails, isCancel);

					} else if (uploadStatus.trim().equalsIgnoreCase("ERROR")) {
						String strError = xmlParser.getErrorMessage();

						// An ERROR of "FILE ALREADY EXISTS" counts as success: the MD5 record is
						// saved and onSuccess is called.
						if (strError
								.equalsIgnoreCase("FILE ALREADY EXISTS")) {

							String strFname = "";
							if (selectedDrivePath != null
									&& selectedDrivePath.endsWith("/")) {
								strFname = selectedDrivePath + strImageName;
							} else {
								strFname = selectedDrivePath + "/"
										+ strImageName;
							}
							try {
								Utility.insertDataToMd5InfoTable(strFname,
										fmd5, selectedDrivePath,service.getApplicationContext());
							} catch (Exception e) {
								e.printStackTrace();
							}
							service.onSuccess(result, path,
									selectedDrivePath);
						} else if (strError
								.equalsIgnoreCase("invalid username or password")
								|| strError
										.equalsIgnoreCase("INVALID PASSWORD")) {

							// Credential or account errors clear all stored data through
							// Utility.deleteAlldata and only show a toast; neither onSuccess nor
							// onFailure is called for them.
							Utility.deleteAlldata(service.getApplicationContext());
							Utility.showToast(service.getApplicationContext(),
									"Enter a valid username/email or password to access your account");
						} else if (strError
								.equalsIgnoreCase("you are trying to access a canceled account.")) {

							Utility.deleteAlldata(service.getApplicationContext());
							Utility.showToast(service.getApplicationContext(),
									"Enter a valid username/email or password to access your account");
						} else if (strError
								.equalsIgnoreCase("AUTHENTICATION FAILED")){
							
							Utility.deleteAlldata(service.getApplicationContext());
							Utility.showToast(service.getApplicationContext(),
									"Authentication failed, sign in again");
						}
						else if (strError
								.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED")){
							
							Utility.deleteAlldata(service.getApplicationContext());
							Utility.showToast(service.getApplicationContext(),
									context.getResources().getString(R.string.account_not_yet_configured));
						}
						else if (strError
								.indexOf("INVALID SERVER ADDRESS") != -1) {

							// Starts a background lookup of the server address and still fails
							// this upload; it does not retry.
							getServerThreadCall();
							service.onFailure(result,path,"", fileDetails,isCancel);
							
						} else if (strError != null) {
							service.onFailure(result,path,"", fileDetails,isCancel);
						}

					} else if (uploadStatus
							.equalsIgnoreCase("invalid username or password")
							|| uploadStatus
									.equalsIgnoreCase("INVALID PASSWORD")) {

						// Same credential handling as the ERROR branch, for replies whose status
						// itself carries the message.
						Utility.deleteAlldata(service.getApplicationContext());
						Utility.showToast(service.getApplicationContext(),
								"Enter a valid username/email or password to access your account");
					} else if (uploadStatus
							.indexOf("INVALID SERVER ADDRESS") != -1) {

						getServerThreadCall();
						service.onFailure(result,path,"", fileDetails,isCancel);
						
					} else if (uploadStatus
							.equalsIgnoreCase("you are trying to access a canceled account.")) {

						Utility.deleteAlldata(service.getApplicationContext());
						Utility.showToast(service.getApplicationContext(),
								"Enter a valid username/email or password to access your account");
					} else if (uploadStatus
							.equalsIgnoreCase("AUTHENTICATION FAILED")) {

						Utility.deleteAlldata(service.getApplicationContext());
						Utility.showToast(service.getApplicationContext(),
								"Authentication failed, sign in again");
					}
					else if (uploadStatus
							.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED")) {

						Utility.deleteAlldata(service.getApplicationContext());
						Utility.showToast(service.getApplicationContext(),
								context.getResources().getString(R.string.account_not_yet_configured));
					}
					else if (uploadStatus.trim().equalsIgnoreCase("SUCCESS")) {

						// Joins path and name with exactly one slash: "/Photos/" plus "a.jpg" and
						// "/Photos" plus "a.jpg" both give "/Photos/a.jpg".
						String strFname = "";
						if (selectedDrivePath != null
								&& selectedDrivePath.endsWith("/")) {
							strFname = selectedDrivePath + strImageName;
						} else {
							strFname = selectedDrivePath + "/"
									+ strImageName;
						}
						try {
							Utility.insertDataToMd5InfoTable(strFname, fmd5,
									selectedDrivePath,
									service.getApplicationContext());
						} catch (Exception e) {
							e.printStackTrace();
						}
						if(service != null) {
							service.sendBroadCastForProgressUpdate(path,
							100, "SUCCESS",
							selectedDrivePath, tmpfile, tmplmd, tmpfilesize);
							service.onSuccess(result, path,
							selectedDrivePath);
						} else {
							SharedPreferences.Editor editor=settings_log_count.edit();
							editor.putInt("upload_filecount", settings_log_count.getInt("upload_filecount",0)+1);
							editor.commit();
							editor.putInt("uploadsuccess_count", settings_log_count.getInt("uploadsuccess_count",0)+1);
							editor.commit();
						}

					}
				} catch (Exception e) {
					e.printStackTrace();
					service.onFailure(result, path,"", fileDetails,isCancel);
				}

			} else {
				service.onFailure(result, path,"", fileDetails,isCancel);
			}
		} else {
			service.onFailure(result, path,"", fileDetails,isCancel);
		}

	}

	/**
	 * Re-encodes an image as a quality-60 JPEG in the compress folder under strImageName and
	 * returns that file, or null when decoding, memory or file creation fails so that the caller
	 * sends the original.
	 */
	private File compressFile(String filename, String strImageName) {
		Bitmap bm = null;
		FileOutputStream fos = null;
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// The first decode only fills outWidth and outHeight and returns no bitmap.
			opts.inJustDecodeBounds = true;

			bm = BitmapFactory.decodeFile(filename, opts);

			int height = opts.outHeight;
			int width = opts.outWidth;
			float ratioSquare;
			// bound is the larger side, so neither side can exceed it and the else branch keeps
			// the decoded size: 4000x3000 gives bound 4000 and a final size of 4000x3000.
			int bound = (width > height ? width : height);

			float ratioBitmap;
			ratioBitmap = (float) width / (float) height;
			ratioSquare = (float) bound / (float) bound;
			int finalWidth = 0, finalHeight = 0;
			if ((height > bound) || (width > bound)) {
				if (ratioBitmap < ratioSquare) {
					finalHeight = bound;
					finalWidth = (int) ((((float) finalHeight / (float) height) * (float) width));

				} else if (ratioBitmap > ratioSquare) {
					finalWidth = bound;
					finalHeight = (int) (((float) finalWidth / (float) width) * (float) height);
				} else {
					finalHeight = bound;
					finalWidth = bound;
				}
			} else {
				finalWidth = width;
				finalHeight = height;
			}
			// With the requested size equal to the real size, calculateInSampleSize returns 1, so
			// the file gets smaller through JPEG quality rather than scaling.
			opts.inSampleSize = calculateInSampleSize(opts, finalWidth,
					finalHeight);
			opts.inJustDecodeBounds = false;

			// Purgeable and shareable decoding plus a 16 KiB temp buffer are set to lower memory
			// use; an OutOfMemoryError leaves bm null.
			opts.inPurgeable = true;
			opts.inInputShareable = true;
			opts.inTempStorage = new byte[16 * 1024];

			try {
				bm = BitmapFactory.decodeFile(filename, opts);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}

			if (bm == null) {
				return null;
			}

			File compressFolder = new File(Utility.getCompressFolderPath());

			try {
				compressFolder.mkdirs();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// A .nomedia file keeps Android's media scanner from listing the temporary copies in
			// galleries.
			File nomedia = new File(compressFolder, ".nomedia");
			if (!nomedia.exists()) {
				try {
					nomedia.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
			File files = new File(Utility.getCompressFolderPath(), strImageName);

			// createNewFile returns false when a file with this name is already in the folder, and
			// then null is returned so that the original is uploaded.
			if (files.createNewFile()) {

				fos = new FileOutputStream(files);
				// Always writes JPEG, whatever the original extension.
				bm.compress(Bitmap.CompressFormat.JPEG, 60, fos);
				try {
					fos.flush();
					fos.close();
					bm.recycle();
				} catch (IOException e) {
					e.printStackTrace();
				}
				fos = null;
				bm = null;
				return files;
			} else {
				return null;
			}

		} catch (OutOfMemoryError ex) {
			ex.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			// Releases the stream and bitmap on early exits; the success path nulls them first so
			// they are not released twice.
			try {
				if (fos != null) {
					fos.flush();
					fos.close();
				}
				if (bm != null) {
					bm.recycle();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Returns the power-free sample factor for BitmapFactory: the smaller of the rounded side
	 * ratios, raised until the decoded pixel count is at most twice the requested count.
	 */
	private int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Resize Image Based on Scale
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		// For example, 4000x3000 with 1000x750 requested gives round(3000/750)=4 and
		// round(4000/1000)=4, so 4.
		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = (int) Math.round((float) height
					/ (float) reqHeight);
			final int halfWidth = (int) Math.round((float) width
					/ (float) reqWidth);
			// Choose the smallest ratio as inSampleSize value, this will
			// guarantee
			// a final image with both dimensions larger than or equal to the
			// requested height and width.
			inSampleSize = halfHeight < halfWidth ? halfHeight : halfWidth;
		}
		// Continuing the example, 12000000/(4*4)=750000 is within 2*1000*750=1500000, so the loop
		// leaves 4; requests equal to the real size always give 1.
		final float totalPixels = width * height;
		// Anything more than 2x the requested pixels we'll sample down further
		final float totalReqPixelsCap = reqWidth * reqHeight * 2;
		while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
			inSampleSize++;
		}
		return inSampleSize;
	}

	/**
	 * Builds the same path compressFile wrote to, so the temporary copy is removed after each
	 * upload attempt.
	 */
	private void deleteCompressFile(String strImageName) {
		// Deletes the compressed copy made for the upload
		File myfile = new File(Utility.getCompressFolderPath()
				+ File.separator + strImageName);
		if (myfile.exists()) {
			myfile.delete();
		}

	}

	/**
	 * Asks the server how many bytes of myUploadID it holds and stores that in
	 * number_uploaded_bytes. It returns "SUCCESS" when upload is still partial, "" when the server
	 * has every byte, null after an invalid server address, "" for an ERROR reply, or an error
	 * message.
	 */
	private String checkUploadedSize() {
		String status = "SUCCESS";

		SharedPreferences pref = service.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);

		pref.getString("username", "");
		pref.getString("password", "");
		String servername = pref.getString("servername", "");

		String postUrl = "https://" + servername + "/sc/evs/checkUploadedSize";
		String error_msg_1 = "";

		try {

			String finalResult = openHttpConnectionForCheckingUploadSize(
					postUrl);
			// An empty reply is treated as the server not responding.
			if (!finalResult.trim().equals("")) {
				XMLParser xmlParser = new XMLParser(8,
						service.getApplicationContext());
				xmlParser.parseDocument(finalResult);
				String responseStatus = xmlParser.getResponse();
				if (responseStatus.equalsIgnoreCase("SUCCESS")) {
					Hashtable<String, String> attributes = (Hashtable<String, String>) xmlParser
							.getTotalList().get(0);

					String uploaded_file_size = attributes
							.get("uploaded_file_size");
					// A non-numeric size throws NumberFormatException, which the last catch turns
					// into "Operation failed.Try again.".
					number_uploaded_bytes = Long.parseLong(uploaded_file_size);

					String actual_file_size = attributes.get("actual_file_size");

					Long full_file_size = Long.parseLong(actual_file_size);

					// For example, 3000000 of 6000000 bytes gives "SUCCESS" and a resume from
					// 3000000, while 6000000 of 6000000 gives "" and no PUT.
					if (number_uploaded_bytes.longValue() != full_file_size.longValue()) {
						status = "SUCCESS";
					} else {
						status = "";
					}

				} else {

					if (responseStatus.indexOf("INVALID SERVER ADDRESS") != -1) {
						getServerThreadCall();
						status = null;
					} else if (responseStatus.equalsIgnoreCase("ERROR")) {
						// error_msg_1 is still "" here, so an ERROR reply returns the empty
						// string.
						status = error_msg_1;
					} else {
						error_msg_1 = "Server not responding";
						status = error_msg_1;
					}

				}
			} else {
				error_msg_1 = "Server not responding";
				status = error_msg_1;
			}

		}
		catch (ClientProtocolException e) {

			error_msg_1 = "Protocol not working(401 Unauthorised.) ";
			status = error_msg_1;
		}

		catch (IOException e) {

			error_msg_1 = "No Internet Connection";
			status = error_msg_1;
		} catch (Exception e) {

			error_msg_1 = "Operation failed.Try again.";
			status = error_msg_1;
		}

		return status;

	}

	/**
	 * Registers a new resumable upload and stores the returned ID and auth in the fields, the
	 * upload table and the resumable record. It returns "SUCCESS", the server's error message, a
	 * no-response or connection message, or null when no response stream was opened.
	 */
	private String getUploadID(String myfilesize, String strCurrpath,
			String strImageName, String fileorientn, String mypath,
			String fmd5, String mydate, String pvtKey,
			String last_modified_time, String fileSize, String fileChoice) {

		String status = null;

		SharedPreferences pref = service.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);

		String username = pref.getString("username", "");
		String password = pref.getString("password", "");
		String servername = pref.getString("servername", "");
		String old_pvtKey = pref.getString("encpassword", "");
		// The pvtKey argument is replaced by the stored key, which is decrypted when non-empty.
		pvtKey = old_pvtKey;
		if (old_pvtKey != null && !old_pvtKey.equalsIgnoreCase("")) {
			pvtKey = Utility.getDecryptedPvtKey(service.getApplicationContext(),
					old_pvtKey);
		}

		String postUrl = "https://" + servername + "/sc/evs/getUploadID";

		// A capture date or last-modified time of "-1" (or an empty time) is replaced by the
		// current time.
		if (mydate.equalsIgnoreCase("-1")) {
			mydate = Utility.getCurrentTimeinlong().toString();
		}
		if (last_modified_time.equals("")
				|| last_modified_time.equalsIgnoreCase("-1")) {
			last_modified_time = Utility.getCurrentTimeinlong().toString();
		}

		InputStream responseStream = null;
		String error_msg_1 = "";
		try {

			HttpsURLConnection connection = (HttpsURLConnection) new URL(postUrl).openConnection();

			// The certificate-based socket factory is set before connecting. Setup errors are
			// rethrown as IOException, which the outer catch turns into the no-internet message.
			try {
				connection.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(context
						.getApplicationContext()));
			} catch (CertificateException e) {
				throw new IOException(
						context.getApplicationContext().getResources()
								.getString(
										R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(
						context.getApplicationContext().getResources()
								.getString(
										R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(
						context.getApplicationContext().getResources()
								.getString(
										R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				throw new IOException(
						context.getApplicationContext().getResources()
								.getString(
										R.string.client_certificate_exception));
			}

			connection.setRequestMethod("POST");
			connection.setReadTimeout(1 * 60 * 1000);
			connection.setConnectTimeout(1 * 60 * 1000);
			connection.setDoInput(true);
			connection.setDoOutput(true);

			// Parameters go in a form-encoded POST body; Uri.Builder encodes each value.
			Uri.Builder builder = new Uri.Builder()
					.appendQueryParameter("uid", username)
					.appendQueryParameter("pwd", password)
					.appendQueryParameter("p", strCurrpath)
					.appendQueryParameter("file_name", strImageName)
					.appendQueryParameter("file_size", myfilesize)
					.appendQueryParameter("ornt", fileorientn);

			if (!pvtKey.equals("")) {

				builder.appendQueryParameter("pvtkey", pvtKey);
			}
			// A checksum of "0" is replaced by the file size, and that value is sent both as
			// Photo_MD5 and as chk.
			if (fmd5.equalsIgnoreCase("0")) {
				fmd5 = myfilesize;
			}

			if (!Utility.isAccountCreatedNewely(service.getApplicationContext())) {
				builder.appendQueryParameter("Photo_MD5", fmd5)
						.appendQueryParameter("Camera_upload", "Yes");
			}

			builder.appendQueryParameter("file_lmd", last_modified_time);
			builder.appendQueryParameter("capture_time", mydate);

			if (fileChoice.equals("3")) {
				builder.appendQueryParameter("chk", fmd5);
			} else {

				builder.appendQueryParameter("chk", fmd5);
			}

			// getEncodedQuery gives "uid=...&pwd=..." without a leading "?", which is the body
			// format written below.
			String query = builder.build().getEncodedQuery();

			OutputStream outputStream = connection.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream,
					"UTF-8"));
			writer.write(query);
			writer.flush();
			writer.close();
			outputStream.close();

			responseStream = connection.getInputStream();

			if (responseStream != null) {

				BufferedReader responseStreamReader = new BufferedReader(
						new InputStreamReader(responseStream));
				String line = "";
				StringBuilder stringBuilder = new StringBuilder();

				while ((line = responseStreamReader.readLine()) != null) {

					stringBuilder.append(line);
				}

				String finalResult = stringBuilder.toString();
				if (!finalResult.trim().equals("")) {
					XMLParser xmlParser = new XMLParser(8,
							service.getApplicationContext());

					xmlParser.parseDocument(finalResult);
					String strMessage = xmlParser.getResponse();
					// The first parsed entry holds upload_id and auth; both are written to the DB
					// so a later run can resume with them.
					if (strMessage.equalsIgnoreCase("SUCCESS")) {
						Hashtable<String, String> attributes = (Hashtable<String, String>) xmlParser
								.getTotalList().get(0);
						myUploadID = attributes.get("upload_id");
						myUploadAuth = attributes.get("auth");

						updateUploadIDInDb(mypath, myUploadID, myUploadAuth);
						Utility.setFileResumable(service.getApplicationContext(), mypath, myUploadAuth, myUploadID);
						status = "SUCCESS";

					} else {
						// The error text is returned as the status so upload can spot "FILE
						// ALREADY EXISTS".
						String strMsg = xmlParser.getErrorMessage();
						status = strMsg;

						if (strMsg.indexOf("INVALID SERVER ADDRESS") != -1) {
							getServerThreadCall();
						}
					}
				} else {

					status = service.getApplicationContext().getResources().getString(R.string.ERROR_NO_RESPONSE);
				}
			}
		} catch (ClientProtocolException e) {

			error_msg_1 = service.getApplicationContext().getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
			status = error_msg_1;
		}

		catch (IOException e) {
			// Connection failures, including the certificate setup errors rethrown above, return
			// the no-internet message.
			error_msg_1 = Utility.getNoInternetErrorMessage(service
					.getApplicationContext());
			status = error_msg_1;
		}

		finally {

			if (responseStream != null) {
				try {
					responseStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}

		return status;

	}

	/**
	 * Writes the upload ID and auth into the upload table row for the file; the row count is 0
	 * when an exception occurs.
	 */
	private int updateUploadIDInDb(String strFileName, String strupload_id,
			String strupload_auth) {
		int rowsAffected = 0;

		try {
			ContentValues cv = new ContentValues();
			cv.put("uploadid", strupload_id);
			cv.put("uploadauth", strupload_auth);

			rowsAffected = Utility.updateUploadtable(service.getApplicationContext(), strFileName, cv);

		} catch (Exception e) {

			e.printStackTrace();
		}

		return rowsAffected;
	}

	/**
	 * Wraps Utility.getUploadIdForfilepath so any exception becomes null, which upload treats as
	 * no stored ID.
	 */
	private UploadStatus getUploadIDFromDbNotEqualStatus(String filePath,
			String strStatus) {
		UploadStatus result = null;

		try {

			result = Utility.getUploadIdForfilepath(
					service.getApplicationContext(), filePath, strStatus);

		} catch (Exception e) {

			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Only sets the flag; the send loops see it at their next chunk and stop, and the thread then
	 * finishes with the partial result.
	 */
	void cancelUpload(boolean value) {
		this.isCancel = value;
	}

	/**
	 * Starts a separate thread that fetches the server address again through HttpUtils; nothing
	 * waits for it, so only later uploads use the result.
	 */
	private void getServerThreadCall() {

		Runnable serverThread = new Runnable() {

			@Override
			public void run() {
				SharedPreferences pref = service.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
				String username = pref.getString("username", "");
				String password = pref.getString("password", "");

				HttpUtils.getServerAddress(username, password, service.getApplicationContext());

			}
		};
		Thread t = new Thread(serverThread);
		t.start();
	}

	/**
	 * POSTs the upload ID and auth and returns the raw reply, or "" when no stream is returned.
	 * Any IOException is rethrown with the no-internet message as its text.
	 */
	private String openHttpConnectionForCheckingUploadSize(String postUrl)
			throws IOException, ClientProtocolException {

		HttpsURLConnection connection = null;
		InputStream responseStream = null;
		String responseString = null;
		OutputStream outputStream;
		BufferedWriter writer;

		try {

			URL url = new URL(postUrl);

			connection = (HttpsURLConnection) url.openConnection();

			try {
				connection.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(context
						.getApplicationContext()));

			} catch (CertificateException e) {
				throw new IOException(
						context.getApplicationContext().getResources()
								.getString(
										R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(
						context.getApplicationContext().getResources()
								.getString(
										R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(
						context.getApplicationContext().getResources()
								.getString(
										R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				throw new IOException(
						context.getApplicationContext().getResources()
								.getString(
										R.string.client_certificate_exception));
			}

			connection.setRequestMethod("POST");
			connection.setReadTimeout(1 * 60 * 1000);
			connection.setConnectTimeout(1 * 60 * 1000);
			connection.setDoInput(true);
			connection.setDoOutput(true);

			Uri.Builder builder = new Uri.Builder()
					.appendQueryParameter("upload_id", myUploadID)
					.appendQueryParameter("auth", myUploadAuth);

			String query = builder.build().getEncodedQuery();

			outputStream = connection.getOutputStream();
			writer = new BufferedWriter(new OutputStreamWriter(outputStream,
					"UTF-8"));
			writer.write(query);
			writer.flush();
			writer.close();
			outputStream.close();

			responseStream = connection.getInputStream();

			if (responseStream != null) {

				BufferedReader responseStreamReader = new BufferedReader(
						new InputStreamReader(responseStream));
				String line = "";
				StringBuilder stringBuilder = new StringBuilder();

				while ((line = responseStreamReader.readLine()) != null) {

					stringBuilder.append(line);
				}

				responseString = stringBuilder.toString();

				return responseString;
			} else {
				responseString = "";
				return responseString;
			}
		} catch (ClientProtocolException e) {
			// Rethrown as a new ClientProtocolException carrying only the message, which
			// checkUploadedSize maps to its protocol error text.
			throw new ClientProtocolException(e.getMessage());

		} catch (IOException e) {
			throw new IOException(Utility.getNoInternetErrorMessage(service
					.getApplicationContext()));

		}

		finally {

			if (responseStream != null) {
				try {
					responseStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	

	/**
	 * Sends the same form fields as getUploadID without setting the certificate socket factory. It
	 * returns "SUCCESS" after storing the ID and auth, the no-response message for an empty body,
	 * and null for server errors; IOExceptions are thrown.
	 */
	private String openHttpConnectionForUploadID(String postUrl,
			String username, String password, String mypath, String strCurrpath,
			String strImageName, String myfilesize, String fileorientn,
			String pvtKey, String fmd5, String mydate,
			String last_modified_time, String fileSize, String fileChoice)
			throws IOException, ClientProtocolException {

		HttpsURLConnection connection = null;
		InputStream responseStream = null;
		String responseString = null;
		OutputStream outputStream;
		BufferedWriter writer;

		try {

			URL url = new URL(postUrl);

			connection = (HttpsURLConnection) url.openConnection();

			connection.setRequestMethod("POST");
			connection.setReadTimeout(1 * 60 * 1000);
			connection.setConnectTimeout(1 * 60 * 1000);
			connection.setDoInput(true);
			connection.setDoOutput(true);

			Uri.Builder builder = new Uri.Builder()
					.appendQueryParameter("uid", username)
					.appendQueryParameter("pwd", password)
					.appendQueryParameter("p", strCurrpath)
					.appendQueryParameter("file_name", strImageName)
					.appendQueryParameter("file_size", myfilesize)
					.appendQueryParameter("ornt", fileorientn);

			if (!pvtKey.equals("")) {

				builder.appendQueryParameter("pvtkey", pvtKey);
			}
			if (fmd5.equalsIgnoreCase("0")) {
				fmd5 = myfilesize;
			}

			if (!Utility.isAccountCreatedNewely(service.getApplicationContext())) {
				builder.appendQueryParameter("Photo_MD5", fmd5)
						.appendQueryParameter("Camera_upload", "Yes");
			}

			builder.appendQueryParameter("file_lmd", last_modified_time);

			new JSONObject();

			builder.appendQueryParameter("capture_time", mydate);

			if (fileChoice.equals("3")) {
				builder.appendQueryParameter("chk", fmd5);
			} else {

				builder.appendQueryParameter("chk", fmd5);
			}

			String query = builder.build().getEncodedQuery();

			outputStream = connection.getOutputStream();
			writer = new BufferedWriter(new OutputStreamWriter(outputStream,
					"UTF-8"));
			writer.write(query);
			writer.flush();
			writer.close();
			outputStream.close();

			responseStream = connection.getInputStream();

			if (responseStream != null) {

				BufferedReader responseStreamReader = new BufferedReader(
						new InputStreamReader(responseStream));
				String line = "";
				StringBuilder stringBuilder = new StringBuilder();

				while ((line = responseStreamReader.readLine()) != null) {

					stringBuilder.append(line);
				}

				responseString = stringBuilder.toString();
				// An empty body returns the no-response text from resources, so the caller gets a
				// message instead of null.
				if(responseString.trim().equals("")){
					responseString = service.getApplicationContext().getResources().getString(R.string.ERROR_NO_RESPONSE);
					return responseString;
				}
				XMLParser xmlParser = new XMLParser(8,
						service.getApplicationContext());

				xmlParser.parseDocument(responseString);
				String strMessage = xmlParser.getResponse();
				if (strMessage.equalsIgnoreCase("SUCCESS")) {
					Hashtable<String, String> attributes = (Hashtable<String, String>) xmlParser
							.getTotalList().get(0);
					myUploadID = attributes.get("upload_id");
					myUploadAuth = attributes.get("auth");

					updateUploadIDInDb(mypath, myUploadID, myUploadAuth);
					Utility.setFileResumable(service.getApplicationContext(), mypath, myUploadAuth, myUploadID);
					responseString = "SUCCESS";
					return responseString;
				} else {
					String strMsg = xmlParser.getErrorMessage();
					// The server's error text is not returned; callers get null, and only an
					// invalid server address triggers a refresh.
					responseString = null;
					if (strMsg.indexOf("INVALID SERVER ADDRESS") != -1) {
						getServerThreadCall();
					} 
					return responseString;
				}
			} else {
				responseString = null;
				return responseString;
			}

		} finally {

			if (responseStream != null) {
				try {
					responseStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

}
