/*
 * Uploads one local file to a backup server with an HTTPS POST and then acts on the server's
 * reply. execute calls startUpload, which reads the server and credentials from shared preferences
 * and the file details from the map, then goes through postFile to transferFile, which streams the
 * file bytes and reports percentages to the owning UploadService. handleResponse then sorts the
 * reply text into success, failure, or account-level errors that reset the app. startUpload sets
 * the fields fileName, uploadPath, fileMd5, displayName and fileSize, and handleResponse and the
 * progress reports read them later, so startUpload must run first. Another thread can set the
 * volatile cancelled flag to stop the byte copy.
 */
package com.dordero.android.ibackup.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.dordero.android.ibackup.activity.database.MyIBackupProvider;

import app.backup.AppPreferences;
import app.backup.AccountLoginHelper;
import app.backup.Utility;
import app.backup.XmlResponseHandler;
import app.backup.notification.BackupNotificationManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Hashtable;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance handles a single file and is built only from this package; its background looper
 * thread starts in the constructor and ends when execute finishes.
 */
public class FileUploader {

	/**
	 * Volatile so that a write from setCancelled on another thread is seen by the copy loop in
	 * transferFile, which checks it on every turn.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Keys read from this map are filepath, filename, uploadpath, filesize, fileornt, filemd5,
	 * filedate, uploadfilemime and filelocation.
	 */
	private HashMap<String, String> fileInfo = null;
	private String filePath = "";
	private String uploadPath = "";
	/**
	 * These stay empty strings until startUpload copies them from the map; handleResponse builds
	 * remote paths and progress broadcasts from them.
	 */
	private String fileName = "";
	private String fileMd5 = "";
	private String displayName ="";
	private String fileSize = "";
	private UploadService uploadService;
	private long bytesUploaded = 0l;
	private volatile SharedPreferences preferences = null;
	private String status = "";
	/**
	 * Owned by the HandlerThread started in the constructor; execute quits it in a finally block
	 * so that thread ends.
	 */
	private Looper looper;
	private ProgressHandler progressHandler;
	private BackupNotificationManager notifier = null;

	FileUploader(HashMap<String, String> fileInfo, UploadService uploadService, 
			BackupNotificationManager notifier) {
		this.fileInfo = fileInfo;
		this.filePath = fileInfo.get("filepath");
		this.uploadService = uploadService;
		this.notifier = notifier;
		// Preferences are fetched once here and later supply the server name, credentials and the
		// quota flag.
		preferences = AppPreferences.getPreferences();

		// A separate thread at background priority gives ProgressHandler a looper of its own.
		HandlerThread handlerThread = new HandlerThread("Progress Selective Upload",
				Process.THREAD_PRIORITY_BACKGROUND);
		handlerThread.start();
		looper = handlerThread.getLooper();
		progressHandler = new ProgressHandler(looper);
	}



	/**
	 * Checks run in a fixed order: null reply, HTML page or empty reply, plain-text account errors
	 * (compared case-insensitively), and finally XML parsing. Several account branches call
	 * clearAllAndRestart and post a localized message to resultHandler under the key "result"
	 * instead of calling onUploadFailed.
	 */
	private void handleResponse(String response) {
		if (response != null) {
			if (response.contains("<html><head><title>Apache Tomcat")
					|| response.equalsIgnoreCase("")) {
				// Only the HTML page deletes the upload row; an empty reply keeps it and is just
				// reported as a failure.
				if (response.contains("<html><head><title>Apache Tomcat")) {
					deleteUploadRecord(uploadService.getApplicationContext(), filePath, 
							uploadPath);
				}
				uploadService.onUploadFailed(response, filePath, "", fileInfo, cancelled);
				return;
			}
			// This branch has no return, but it is the last statement in the method, so it ends
			// after the message is posted, and onUploadFailed is not called.
			if (response.equalsIgnoreCase( "invalid username or password" ) || 
					response.equalsIgnoreCase( "INVALID PASSWORD" )){
				Utility.clearAllAndRestart(uploadService.getApplicationContext());
				// Errors while posting the message are ignored so that they cannot break out of
				// the reply handling.
				try{
					Message msg = Message.obtain();
					Bundle bundle = new Bundle();
					bundle.putString("result",uploadService.getApplicationContext().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
					msg.setData(bundle);
					uploadService.resultHandler.sendMessage(msg);
				} catch (Exception exp){
				}
			} else if(response.indexOf("INVALID SERVER ADDRESS")!= -1){
				// reLogin fetches the server address on its own thread, so the failure is reported
				// at once without waiting for it.
				reLogin();
				uploadService.onUploadFailed(response, filePath, "", fileInfo, cancelled);
				return;
			} else if (response.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
				try {
					Message msg = Message.obtain();
					Bundle bundle = new Bundle();
					bundle.putString("result", uploadService.getApplicationContext().getResources().
							getString(R.string.accountnotyetconfigured));
					msg.setData(bundle);
					uploadService.resultHandler.sendMessage(msg);
				} catch (Exception e) {
				}
				Utility.clearAllAndRestart(uploadService.getApplicationContext());
				return;

			} else if(response.indexOf("ACCOUNT IS BLOCKED")!= -1) {
				// Only a paused service is reset and notified, and paused is cleared afterwards;
				// when the service is not paused, the method returns without reporting anything.
				if (uploadService.paused) {
					Utility.clearAllAndRestart(uploadService.getApplicationContext());
					try {					
						Message msg = Message.obtain();
						Bundle bundle = new Bundle();
						bundle.putString("result", uploadService.getApplicationContext().getResources().
								getString(R.string.account_blocked));
						msg.setData(bundle);
						uploadService.resultHandler.sendMessage(msg);
					} catch (Exception e2) {
					}
					uploadService.paused = false;
				}
				return;
			} else if (response.equalsIgnoreCase("you are trying to access a canceled account.")) {
				Utility.clearAllAndRestart(uploadService.getApplicationContext());
				try {
					Message msg = Message.obtain();
					Bundle bundle = new Bundle();
					bundle.putString("result", uploadService.getApplicationContext().getResources().
							getString(R.string.try_to_access_cancelled_account));
					msg.setData(bundle);
					uploadService.resultHandler.sendMessage(msg);
				} catch (Exception e) {
				}
				return;
			} else if (response.equalsIgnoreCase("AUTHENTICATION FAILED")) {
				Utility.clearAllAndRestart(uploadService.getApplicationContext());
				try {
					Message msg = Message.obtain();
					Bundle bundle = new Bundle();
					bundle.putString("result", uploadService.getApplicationContext().getResources().
							getString(R.string.MSG_AUTHEHTICATION_FAILED));
					msg.setData(bundle);
					uploadService.resultHandler.sendMessage(msg);
				} catch (Exception e) {
				}
				return;
			} else if (response.equalsIgnoreCase("fail") ) {
				uploadService.onUploadFailed(response, filePath, "fail", fileInfo, cancelled);
				return;
			} else if(response.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")){
				try {
					Message msg = Message.obtain();
					Bundle bundle = new Bundle();
					bundle.putString("result", uploadService.getApplicationContext().getResources().
							getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
					msg.setData(bundle);
					uploadService.resultHandler.sendMessage(msg);
				} catch (Exception e) {
				}
				return;
			} else if (response.equalsIgnoreCase( uploadService.getApplicationContext().getResources().
					getString(R.string.server_error_connection_msg))) {				
				try {
					Message msg = Message.obtain();
					Bundle bundle = new Bundle();
					bundle.putString("result", uploadService.getApplicationContext().getResources().
							getString(R.string.server_error_connection_msg));
					msg.setData(bundle);
					uploadService.resultHandler.sendMessage(msg);
				} catch (Exception e) {
				}
				return;
			} else {
				XmlResponseHandler xmlResponseHandler = 
						new XmlResponseHandler(16,
								uploadService.getApplicationContext(),uploadPath);
				// Catches "fail" with surrounding whitespace, which the exact comparison above
				// does not match.
				if (response.trim().equalsIgnoreCase("fail")) {
					uploadService.onUploadFailed(response, filePath, "fail", fileInfo, cancelled);
					return;
				}
				// Any exception in parsing or in the branches below, for example a null result,
				// lands in the final catch and is reported as a plain failure.
				try {
					xmlResponseHandler.parseString(response);
					String result = xmlResponseHandler.getResult();
					String errMsg = xmlResponseHandler.getErrorMessage();
					Hashtable<String,String> hashTable = new Hashtable<String,String>();
					hashTable = xmlResponseHandler.getAttributes();
					String fileName = hashTable.get("filename");
					String temp_lmd = hashTable.get("lmd");
					String filesize = hashTable.get("filesize");
					// An empty result is reported with the no-internet message rather than the raw
					// reply.
					if (result.trim().equals("")) {
						errMsg = Utility.getNoInternetMessage(uploadService.getApplicationContext());
						uploadService.onUploadFailed(response, filePath, errMsg, fileInfo, cancelled);
						return;
					} else if (result.trim().equalsIgnoreCase("fail")) {
						// Only this exact quota text sets the isquotafull preference, broadcasts
						// 100 with the quota message and swaps the notification for a paused one;
						// onUploadFailed is still called afterwards.
						if (errMsg != null && errMsg.trim().
								equalsIgnoreCase("File could not be transferred. Used quota reached the limit.")) {
							SharedPreferences.Editor edit = preferences.edit();
							edit.putString("isquotafull", "true");
							edit.commit();
							uploadService.broadcastProgress(filePath, 
									100, uploadService.
									getApplicationContext().getResources().getString(R.string.
											MESG_QUOTA_FULL), uploadPath, displayName, fileSize);	
							if (notifier != null) {
								notifier.cancelAndClear(uploadService.getApplicationContext());
								notifier.showPausedNotification(uploadService.getApplicationContext(), 
										uploadService.getApplicationContext().getResources().
										getString(R.string.QUOTA_FULL_PAUSED));
							}		
						} else if (errMsg == null || errMsg.equals("")) {
							errMsg = uploadService.getApplicationContext().getResources().getString(R.string.ERROR_UPLOAD);
						}
						uploadService.onUploadFailed(response, filePath, errMsg, fileInfo, cancelled);
						return;
					} else if (result.trim().equalsIgnoreCase("ERROR")) {
						// If the handler gives no error message, the comparisons below throw on
						// null and the outer catch reports a plain failure.
						String message = xmlResponseHandler.getErrorMessage();
						// A file the server already holds is treated like a success: its MD5 is
						// recorded under the remote path and the upload leaves the queue.
						if (message.equalsIgnoreCase("FILE ALREADY EXISTS")) {
							String fName = "";
							// This avoids a doubled slash, e.g. uploadPath "/Photos/" or "/Photos"
							// with fileName "a.jpg" both give "/Photos/a.jpg"; this.fileName is
							// the field, not the local declared above.
							if (uploadPath != null && uploadPath.endsWith("/")) {
								fName = uploadPath + this.fileName;
							} else {
								fName = uploadPath + "/" + this.fileName;
							}
								try {
									Utility.insertMd5Record(fName, fileMd5, uploadPath, 
											uploadService.getApplicationContext());
								} catch(Exception e) {
									e.printStackTrace();
								}
							uploadService.onUploadNotQueued(filePath, uploadPath);
							return;
						} else if (message.equalsIgnoreCase( "invalid username or password") || 
								message.equalsIgnoreCase( "INVALID PASSWORD" )){
							Utility.clearAllAndRestart(uploadService.getApplicationContext());
							// These message posts have no try of their own, so an exception here
							// goes to the outer catch and onUploadFailed.
							Message msg = Message.obtain();
							Bundle bundle = new Bundle();
							bundle.putString("result", uploadService.getApplicationContext().
									getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
							msg.setData(bundle);
							uploadService.resultHandler.sendMessage(msg);
						} else if (message.equalsIgnoreCase("you are trying to access a canceled account.")) {
							Utility.clearAllAndRestart(uploadService.getApplicationContext());
							Message msg = Message.obtain();
							Bundle bundle = new Bundle();
							bundle.putString("result", uploadService.getApplicationContext().getResources().
									getString(R.string.try_to_access_cancelled_account));
							msg.setData(bundle);
							uploadService.resultHandler.sendMessage(msg);            					
						} else if (message.indexOf("ACCOUNT IS BLOCKED") != -1) {
							if (uploadService.paused) {							
								Utility.clearAllAndRestart(uploadService.getApplicationContext());
								try {
									Message msg = Message.obtain();
									Bundle bundle = new Bundle();
									bundle.putString("result", uploadService.getApplicationContext().getResources().
											getString(R.string.account_blocked));
									msg.setData(bundle);
									uploadService.resultHandler.sendMessage(msg);
								} catch (Exception e) {
								}
								uploadService.paused = false;
							}
							return;
						} else if (message.equalsIgnoreCase("AUTHENTICATION FAILED")) {
							Utility.clearAllAndRestart(uploadService.getApplicationContext());
							Message msg = Message.obtain();
							Bundle bundle = new Bundle();
							bundle.putString("result", uploadService.getApplicationContext().getResources().
									getString(R.string.MSG_AUTHEHTICATION_FAILED));
							msg.setData(bundle);
							uploadService.resultHandler.sendMessage(msg);
						} else if(message.indexOf("INVALID SERVER ADDRESS")!= -1){
							reLogin();
							uploadService.onUploadFailed(response, filePath,"",fileInfo,cancelled);
							return;
						} else if (message.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
							try {
								Message msg = Message.obtain();
								Bundle bundle = new Bundle();
								bundle.putString("result", uploadService.getApplicationContext().
										getResources().getString(R.string.accountnotyetconfigured));
								msg.setData(bundle);
								uploadService.resultHandler.sendMessage(msg);
							} catch (Exception e) {
							}
							Utility.clearAllAndRestart(uploadService.getApplicationContext());
							return;
						}
						else if(message.indexOf("Your account is temporarily unavailable")!= -1){
							Message msg = Message.obtain();
							Bundle bundle = new Bundle();
							bundle.putString("result", uploadService.getApplicationContext().getResources().
									getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
							msg.setData(bundle);
							uploadService.resultHandler.sendMessage(msg);
						} else if (message.indexOf("INCOMPLETE UPLOAD") != -1) {
							// The error text passed on depends on the last recorded progress: 100
							// gives "", while anything else, e.g. 40, or no entry at all gives
							// "fail".
							Integer value = uploadService.getProgress(filePath);
							if (value != null) {
								if (value == 100) {
									uploadService.onUploadFailed(response, filePath, "",fileInfo,cancelled);
								} else {
									uploadService.onUploadFailed(response, filePath, "fail",fileInfo,cancelled);	
								}

							} else {
								uploadService.onUploadFailed(response, filePath, "fail",fileInfo,cancelled);
							}
						} else {
							uploadService.onUploadFailed(response, filePath, "",fileInfo,cancelled);
						}
						return;
					} else if (result.trim().equalsIgnoreCase("SUCCESS")) {
							String nm = "";
							if (uploadPath != null && uploadPath.endsWith("/")) {
								nm = uploadPath + this.fileName;
							} else {
								nm = uploadPath + "/" + this.fileName;
							}
							try {
								Utility.insertMd5Record(nm, fileMd5, uploadPath, uploadService.getApplicationContext());
								
							} catch(Exception e) {
								e.printStackTrace();
							}
							if (uploadService != null) {
								try{
									uploadService.broadcastProgress(filePath, 100, "SUCCESS", uploadPath, displayName, fileSize);
								} catch(Exception e){
								}
								uploadService.onUploadNotQueued(filePath,uploadPath);
								
								
							} else {
								SharedPreferences.Editor edit = preferences.edit();
								// Each of the two counters is read, increased by one and committed
								// back.
								int uploadFileCount = preferences.getInt("upload_filecount", 0);
								uploadFileCount ++;

								edit.putInt("upload_filecount", uploadFileCount);
								edit.commit();
								uploadFileCount = preferences.getInt("uploadsuccess_count", 0);
								uploadFileCount ++;								
								edit.putInt("uploadsuccess_count", uploadFileCount);
								edit.commit();
							}
					} else {
						uploadService.onUploadFailed(response, filePath, "", fileInfo, cancelled);
					}
				} catch(Exception e){
					uploadService.onUploadFailed(response, filePath, "", fileInfo, cancelled);
				}
			}
		}
		else {
			// A null reply comes from postFile skipping an unreadable file or from startUpload
			// throwing.
			uploadService.onUploadFailed(response, filePath, "",fileInfo,cancelled);
		}
	}


	
	/**
	 * Removes a file with the same name from the directory given by getCompSelectivePath; a
	 * missing file is ignored and the delete result is not checked.
	 */
	private void deleteTempFile(String fileName) {
		String path = Utility.getCompSelectivePath(uploadService.
				getApplicationContext())+File.separator+fileName;
		File file = new File(path);
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * Each call starts a new unjoined thread that calls fetchServerAddress with the stored
	 * username and password, so the caller does not wait for the lookup.
	 */
	private void reLogin() {
		Runnable runable = new Runnable() {
			@Override
			public void run() {
				if (uploadService != null) {
					AccountLoginHelper.fetchServerAddress(preferences.
							getString("username", ""),preferences.getString("password", ""), 
							uploadService.getApplicationContext());
				}
			}
		};
		Thread th = new Thread(runable);
		th.start();
	}



	/**
	 * File metadata and credentials travel as request headers and the body is the raw file bytes.
	 * Returns the reply body with its lines joined together, or "fail" if anything throws before
	 * the reply is read.
	 */
	private String transferFile(String urlServer, Long count, File file, String fileName,
			String file_size, String file_md5, String camera_drawTime, String camera_ornt,
			String destpath, String uid, String pwd, String newPassword, String File_lmd, 
			String tempFileSize, String fileMime, String latitudeLongitude) {

		HttpsURLConnection conn = null;

		DataOutputStream dos = null;
		InputStream inputStream = null;
		InputStream resultStream =null;
		String version = "";
		String response = "fail";

		try {
			URL url = new URL(urlServer);
			conn = (HttpsURLConnection) url.openConnection();	

			// The read timeout is three minutes and the connect timeout one minute.
			conn.setReadTimeout(3 * 60 * 1000); // milliseconds
			conn.setConnectTimeout(1 * 60 * 1000); 
			conn.setDoOutput(true); // Allow Outputs
			conn.setDoInput(true); // Allow Inputs
			conn.setAllowUserInteraction(false);
			// Chunked streaming sends the body in 1024-byte chunks, so the file is not buffered in
			// memory and no Content-Length is needed.
			conn.setChunkedStreamingMode(1024);
			conn.setRequestMethod("POST");
			version = Utility.getVersionName(uploadService.getApplicationContext());
			conn.setRequestProperty("User-Agent", "IBackup-Android("+version+")");
			//uid is user id
			conn.setRequestProperty("uid", uid);
			//pwd is password
			conn.setRequestProperty("pwd", URLEncoder.encode(pwd,"UTF-8"));
			if (newPassword != null && !newPassword.equals("")) {
				//pvtkey is private key(encypted password)
				conn.setRequestProperty("pvtkey", URLEncoder.encode(newPassword,"UTF-8"));
			}
			// Header values are URL-encoded as UTF-8 so that names and paths with spaces or
			// non-ASCII characters can be sent.
			conn.setRequestProperty("p", URLEncoder.encode(destpath,"UTF-8"));
			conn.setRequestProperty("file_name",URLEncoder.encode(fileName,"UTF-8"));
			//file_size is uncompressed size
			conn.setRequestProperty("file_size",file_size);
			//ornt is orientation
			conn.setRequestProperty("ornt", camera_ornt);
			conn.setRequestProperty("async","yes");
			// In the older approach the MD5 is sent under two more headers; chk carries it in both
			// cases.
			if (!Utility.isNewBackupApproach(uploadService.
					getApplicationContext())) {
				conn.setRequestProperty("Photo_MD5", file_md5);
				conn.setRequestProperty("Camera_upload","Yes");
			}
			JSONObject jsonDt = new JSONObject();
			try {
				// org.json drops a key whose value is null, so a missing time or location is left
				// out of the object.
				jsonDt.put("ct", camera_drawTime).put("lc", latitudeLongitude);

			} catch (JSONException e1) {
				e1.printStackTrace();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// Double quotes become single quotes, e.g. {"ct":"x"} is sent as {'ct':'x'}.
			conn.setRequestProperty("capture_time", jsonDt.toString().replace("\"", "'"));
			conn.setRequestProperty("file_lmd", File_lmd);
			conn.setRequestProperty("chk", file_md5);

			dos = new DataOutputStream(conn.getOutputStream());
			try {
				inputStream = new FileInputStream(file);
				long bytesUploaded = 0l;
				byte[] buffer = new byte[8192];
				int rc = 0;

				// file_size here is the measured file length passed by postFile, so the percentage
				// reaches 100 only when every byte has been written.
				long fileSize = Long.parseLong(file_size);
				int progressInt = 0;
				// The read happens before the flag is checked, so on cancellation one buffer is
				// read and not sent; the request is still closed and the reply is still read.
				while ((rc = inputStream.read(buffer)) >= 0 && !cancelled) {

					bytesUploaded += rc;
					dos.write(buffer, 0, rc);

					try {
						// Integer division rounds down: 8192 bytes of 20000 gives 819200 / 20000 =
						// 40.
						progressInt = (int) (((bytesUploaded * 100 ) / fileSize));

						updateProgress(progressInt);

					} catch (Exception e) {
						e.printStackTrace();
					} 
				}
				// The row is marked "1" only when every byte was written, which a cancelled loop
				// does not reach.
				if (fileSize == bytesUploaded) {
					updateUploadStatus(uploadService.getApplicationContext(), filePath, uploadPath, "1");
					uploadService.uploadRunning = false;
				}
				// Closing the request stream ends the chunked body before getInputStream waits for
				// the reply.
				dos.flush();
				dos.close();
				dos = null;

				
				resultStream = conn.getInputStream();

				if (resultStream != null) {
					// The reply is decoded with the default charset, and readLine drops line
					// breaks, so multi-line XML arrives as one line.
					BufferedReader reader = new BufferedReader(new InputStreamReader(resultStream));
					String line;
					StringBuilder sb = new StringBuilder();
					while ((line = reader.readLine()) != null) {
						sb.append(line);
					}
					response = sb.toString();
				}
			} 
			catch (IOException e1){
				// The rebuilt exception is only printed; response keeps its earlier value, "fail"
				// unless already filled in.
				String string = e1.getMessage();
				if (string != null) {
					e1 = new IOException(string);
				} else {   
					e1 = new IOException(uploadService.getApplicationContext().getResources().
							getString(R.string.server_error_connection_msg));
				}
				e1.printStackTrace();  
			} catch (Exception ex) {
			} finally {
				try {
					if (inputStream != null ) 
						inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					if (resultStream != null ) 
						resultStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

			} 
		} 
		catch (IOException e1) {   
			String string = e1.getMessage();
			if (string != null) {
				e1 = new IOException(string);  
			} else {
				e1 = new IOException(uploadService.getApplicationContext().getResources().
						getString(R.string.server_error_connection_msg));  
			}
			e1.printStackTrace();   
		} catch (Exception ex) {
		} finally {   
			try {
				if (resultStream != null) {
					resultStream.close();
					resultStream = null;
				}                              
			} catch (IOException e) {
				e.printStackTrace();
			}

			try {
				// On a normal run dos is already closed after flush; here it is closed when the
				// loop stopped on cancellation or a write failed.
				if (dos != null) {
					dos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The connection is disconnected on every path once the streams are closed.
			if (conn != null) {
				conn.disconnect();
			}
		}
		return response;
	}


	/**
	 * Only values from 1 to 100 are forwarded, so 0 is never broadcast; it is called once per
	 * buffer, so the same percentage can be sent several times.
	 */
	private void updateProgress(Integer progressObject){
		int value = progressObject.intValue();

		if( value > 0 && value <= 100) {
			uploadService.updateProgress(filePath, progressObject);
			// Reaching 100 also marks the task finished in the service.
			if (value == 100) {
				uploadService.setTaskStatus(filePath,"finished");
			}
			uploadService.broadcastProgress(filePath, 
					progressObject, "",uploadPath, displayName, fileSize); 
		}
	}


	/**
	 * Runs on the background looper and applies the same 1-to-100 rule to the int under "value"; a
	 * missing key reads as 0 and is ignored.
	 */
	private class ProgressHandler extends Handler {

		ProgressHandler(Looper looper) {
			super (looper);
		}

		@Override
		public void handleMessage(Message msg) {
			Bundle messageBundle = msg.getData();
			int value = messageBundle.getInt("value");
			if (uploadService != null) {
				try {					
					Integer progress = value;
					if(progress > 0 && progress <= 100) {
						uploadService.updateProgress(filePath, progress);
						if (value == 100) {
							uploadService.setTaskStatus(filePath,"finished");
						}
						uploadService.broadcastProgress(filePath, 
								value, "",uploadPath, displayName, fileSize); 
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
	}

	private void deleteUploadRecord(Context context, String localfilepath,
			String uploaddestpath) {
		// sqlEscapeString quotes the paths, so apostrophes in file names cannot break the
		// selection.
		String selection = "uploadfilepath"+" = "+DatabaseUtils
				.sqlEscapeString(localfilepath);

		// An empty destination matches every row for the local file, whatever its destination.
		if (!uploaddestpath.equals("")) {
			selection += " AND "+"uploaddestpath"+" = "+
					DatabaseUtils.sqlEscapeString(uploaddestpath);
		}
		try {
			context.getContentResolver().delete(MyIBackupProvider.selectiveUploadInfoUri, 
					selection, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The re-inserted record uses the fields uploadPath and fileName, not the parameters
		// passed in.
		Utility.insertRecord(context, uploadPath, fileName, "0");
	}



	private String startUpload(String filePath){
		String result = "";
		// Missing preferences default to "", which leaves the host in the URL empty.
		String ipaddress = preferences.getString("servername", "");
		String username = preferences.getString("username", "");
		String password = preferences.getString("password", "");
		String newPassword = preferences.getString("encpassword", "");
		// Only a non-empty stored encpassword is decrypted; otherwise the pvtkey header is left
		// out.
		if (!newPassword.equalsIgnoreCase("")) {
			newPassword = Utility.decryptPassword(uploadService.getApplicationContext(), newPassword);
		}
		if(fileInfo != null) {
			fileName = fileInfo.get("filename");
			uploadPath = fileInfo.get("uploadpath");
			displayName = fileName;
			fileSize = fileInfo.get("filesize");
			String orientation = fileInfo.get("fileornt");
			fileMd5 = fileInfo.get("filemd5");
			String drawTime = fileInfo.get("filedate");
			String fileMime = fileInfo.get("uploadfilemime");
			String latitudeLongitude = fileInfo.get("filelocation");
			// The "started" mark is keyed by file name and destination, unlike the private
			// updateUploadStatus, which is keyed by local path.
			Utility.updateUploadStatus(uploadService.getApplicationContext(), fileName, uploadPath, "started");
			result = postFile(ipaddress, uploadPath, filePath, 
					fileSize, fileName, username, password,
					newPassword,orientation,fileMd5, drawTime, fileMime, latitudeLongitude);
			
			// The temporary copy is removed whatever the result of the upload.
			deleteTempFile(fileName);
		} else {
			// With no map, only the row is removed and "" is returned, which handleResponse
			// reports as a failure.
			deleteUploadRecord(uploadService.getApplicationContext(), filePath, "");
		}
		return result;
	}


	private void updateUploadStatus(Context context, String filePath, String uploadPath, 
			String uploadStatus) {
		// The row must match both the local path and the destination path.
		String selection = "uploadfilepath"+" = "+DatabaseUtils
				.sqlEscapeString(filePath)+" AND "+ "uploaddestpath"+
				" = " +DatabaseUtils.sqlEscapeString(uploadPath);

		try {
			ContentValues values = new ContentValues();
			values.put("uploadstatus", uploadStatus);
			context.getContentResolver().update(
					MyIBackupProvider.selectiveUploadInfoUri, values,
					selection, null );
		} catch (Exception e) {
			e.printStackTrace();
		}

	}


	private String postFile(String ipaddress, String path, String filePath, 
			String uploadFileSize, String displayFileName, String usernametv, String password, 
			String newPassword, String camera_ornt, String fileMd5, 
			String camera_drawTime, String fileMime, String latitudeLongitude) {

		String upload_url = "https://"+ipaddress+"/evs/postFile";
		String response = "";
		long count =0l;
		// The last-modified string is read before the file is checked for existence.
		String File_lmd = Utility.getLastModifiedString(filePath);
		Utility.getFileMimeTypeUnused(displayFileName);
		File file = new File(filePath);
		try {
			// Only an existing, readable, regular file is sent; otherwise the row is deleted and
			// null is returned, which handleResponse treats as a failure.
			if (file.exists() && file.canRead() && file.isFile()) {

				// The size sent is measured from the file now, not the size stored in the map.
				count = file.length();
				String Newfile_md5 = fileMd5;
				String tempFileSize = count+"";
			
				response = transferFile(upload_url, 0L, file, displayFileName, 
						tempFileSize, Newfile_md5, camera_drawTime, camera_ornt, path, 
						usernametv, password, newPassword, File_lmd, uploadFileSize, fileMime,
						latitudeLongitude);
			}
			else {
				deleteUploadRecord(uploadService.getApplicationContext(), filePath, path);
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			response = "fail";
		}
		return response;
	}

	/**
	 * Cancels the upload
	 * @param cancelled
	 */

	void setCancelled(boolean cancelled) {
		// The write is volatile, so the copy loop sees it on its next turn; the reply is then
		// still passed through handleResponse, which forwards this flag to onUploadFailed.
		this.cancelled = cancelled;
	}

	/**
	 * Executes the upload
	 */
	public void execute() {
		// If startUpload throws, serverResponse stays null and handleResponse reports a failure.
		String serverResponse = null;

		try {
			serverResponse = startUpload(filePath);

		} catch (Exception e) {
			e.getStackTrace();
		}
		try {
			handleResponse(serverResponse);
		} finally {
			// Quitting in finally stops the background thread even if handleResponse throws, so an
			// instance can run execute only once.
			looper.quit();
		}
	}
}
