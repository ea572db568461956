/*
 * Uploads one local file, described by its database row, to the backup server and reports the
 * outcome to a FileUploadWorkManager. startUploadProcess calls sendFileToServer, which loads the
 * row and calls dispatchUpload. dispatchUpload sends images and small files as one POST. Larger
 * files go by a resumable PUT, which needs an upload id and auth that are either reloaded from
 * storage and checked with checkUploadedSize, or obtained fresh from requestUploadId.
 * completeUploadProcess then parses the server's XML reply and calls the manager's success or
 * failure callback. Upload id, auth, uploaded size, remote path and the cancelled flag are
 * instance fields that earlier steps set and later steps read, and progress reaches the manager
 * through a handler on a private thread.
 */
package com.dordero.android.ibackup.activity.workmanager;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.dordero.android.ibackup.activity.R;

import app.backup.AppPreferences;
import com.dordero.android.ibackup.activity.util.UploadStatus;
import app.backup.Logger;
import app.backup.AccountLoginHelper;
import app.backup.Utility;
import app.backup.XmlResponseHandler;
import app.backup.notification.BackupNotificationManager;

import app.calllog.UtilityWorkManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

/**
 * One instance serves one file. The constructor starts a progress thread, and startUploadProcess
 * quits that thread's looper when it finishes, so messages posted after a second run would not be
 * delivered.
 */
public class FileUploadHandler {
		
	final Context context;	
	private BackupNotificationManager callback = null;
	/**
	 * Refreshed from UtilityWorkManager.isWorkCancelled before every chunk in both upload loops.
	 * When it is true, completeUploadProcess skips parsing the reply and passes the flag on to
	 * onUploadFailed.
	 */
	private boolean cancelled = false;
	/**
	 * Becomes true once the last byte of the file has been written in either the POST loop or the
	 * PUT loop.
	 */
	private boolean uploadComplete = false;
	/**
	 * The row loaded in sendFileToServer, keyed by filename, uploadpath, filesize, fileornt,
	 * filemd5, filedate and uploadfilemime. It stays null until then and is handed to every
	 * onUploadFailed call.
	 */
	private HashMap<String, String> fileDetails = null;
	private String filePath = "";
	/**
	 * Remote folder taken from the row. It is joined with fileName to form the path stored by
	 * Utility.insertMd5Record.
	 */
	private String uploadPath = "";
	private String fileName = "";
	private String fileMd5 = "";
	/**
	 * Together with uploadAuth, it is set either from a saved record in dispatchUpload or from the
	 * getUploadID reply. fetchUploadStatus and uploadFileByPut both send it, so it must be set
	 * before either runs.
	 */
	private String uploadId;
	private String uploadAuth;
	private long fileOffset = 0;
	private int retryCount = 0;
	private FileUploadWorkManager manager;
	/**
	 * Read here only on success when manager is null, to bump two counters.
	 */
	private volatile SharedPreferences preferences = null;
	private Looper looper;	
	private ProgressHandler progressHandler;
	/**
	 * Bytes the server already holds, filled by checkUploadedSize. It is reset to 0 before a fresh
	 * POST or PUT and used as the starting offset for a resumed PUT.
	 */
	private Long uploadedFileSize;

	/**
	 * HandlerThread.getLooper blocks until the new thread's looper exists, so progressHandler is
	 * bound to a running looper before any upload code can post progress to it.
	 */
	public FileUploadHandler(String filePath, Context passedContext, BackupNotificationManager callback, FileUploadWorkManager manager) {
		this.context = passedContext;
		this.filePath= filePath;
		this.manager = manager;
		this.callback = callback;
		preferences = AppPreferences.getPreferences();
		
		HandlerThread thread = new HandlerThread("Progress Upload Thread", Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		this.looper = thread.getLooper();
		progressHandler = new ProgressHandler(looper);
	}
	
	
	/**
	 * The status is set to "started" before anything else. Whatever happens, the result is passed
	 * to completeUploadProcess, and that includes null when an exception escapes.
	 */
	public String startUploadProcess(){
		Logger.log(context, "FileUploadHandlerWorkManager -> startUploadProcess(). Path :: " + filePath);

		FileUploadWorkManager.setUploadStatus(filePath, "started");
		String returnResult = null;
		
		try{
			// A configured proxy ends the attempt with "fail" without contacting the server. The
			// literal string "null" counts as no proxy, just like null or an empty value.
			String proxy = UtilityWorkManager.getProxyAddress(context);			
			if(proxy != null && !proxy.equalsIgnoreCase("null") && !proxy.isEmpty()) {
				returnResult = "fail";
			}else {
				returnResult = sendFileToServer(filePath);	
			}
		}catch(Exception ex){
			
		}
		// The result is reported first. quitSafely then still delivers the progress messages
		// already queued, so the manager sees the last percentage before the thread stops.
		completeUploadProcess(returnResult);
		looper.quitSafely();
		return returnResult;		
	}
	
	/**
	 * Turns one upload result into at most one manager callback, or into an account reset. The
	 * plain string "FILE ALREADY EXISTS" from dispatchUpload is checked first. The other results
	 * are parsed as XML. Null, empty text, a Tomcat HTML error page, a cancelled upload, or the
	 * bare word "fail" all skip parsing and end in the onUploadFailed call at the bottom.
	 */
	private void completeUploadProcess(String strResult)
	{
		Logger.log(context, "<====> In FileUploadHandlerWorkManager -> completeUploadProcess() Response <===> -> Path :: " + filePath + ", strResult :: " +strResult );
		
		String errorMessage = "";
		// The server already holds the file (dispatchUpload has written its md5 record), so it
		// counts as uploaded, as for that reply to a POST.
		if ("FILE ALREADY EXISTS".equalsIgnoreCase(strResult)) {
			Utility.updateRecordWithDetails(context.getApplicationContext(), this.filePath, "1", Utility.getCurrentTimeMillis().toString(), uploadPath);
			this.manager.onUploadSucceeded(strResult, this.filePath, uploadPath);
			return;
		}
		if (strResult != null && !strResult.contains("<html><head><title>Apache Tomcat") && !strResult.equalsIgnoreCase("") && !cancelled) {
			// Built with the remote path, so the handler can use the upload folder while parsing
			// this reply.
			XmlResponseHandler xmlObj = new XmlResponseHandler(16, context.getApplicationContext(),uploadPath);
			if (!strResult.trim().equalsIgnoreCase("fail")) {
				String strResultCode = "";				
				try {
					xmlObj.parseString(strResult);
					strResultCode = xmlObj.getResult();
					errorMessage = xmlObj.getErrorMessage();
					Hashtable<String, String> hashtable = new Hashtable<String, String>();	
					Hashtable<String, String> attrs = xmlObj.getAttributes();		
					// These attributes are forwarded unchanged to sendUploadResult when the result
					// is SUCCESS.
					String remoteFile = attrs.get("filename");		     		
					String lmd = attrs.get("lmd");
					String remoteFileSize = attrs.get("filesize");
					// A reply that parses to an empty result code is reported as a lost connection
					// rather than as a server error.
					if (strResultCode.trim().equals("")) {
						errorMessage = "No Internet Connection";
						this.manager.onUploadFailed(strResult, this.filePath, errorMessage, fileDetails, cancelled);
					} else if (!strResultCode.trim().equalsIgnoreCase("fail")) {
						// For ERROR, the error message replaces the code, so the string checks
						// below act on the message text. For example, ERROR with "AUTHENTICATION
						// FAILED" reaches the clearAllAndRestart branch at 163.
						if (strResultCode.trim().equalsIgnoreCase("ERROR")) {								
							strResultCode = xmlObj.getErrorMessage();
							if (strResultCode.equalsIgnoreCase("FILE ALREADY EXISTS")) {	
								// Joins the folder and the name with exactly one slash: "/Photos/"
								// and "a.jpg", or "/Photos" and "a.jpg", both give
								// "/Photos/a.jpg".
								String md5FilePath = "";
								if(uploadPath != null && uploadPath.endsWith("/")) {
									md5FilePath = uploadPath + fileName;
								}else {
									md5FilePath = uploadPath+"/"+ fileName ;
								}							
								try {
									// The md5 record is written before the success callback. A
									// failure to write it is only printed and does not stop the
									// success report.
									Utility.insertMd5Record(md5FilePath, fileMd5, uploadPath, context.getApplicationContext());
								} catch (Exception ex) {
									ex.printStackTrace();
								}
								this.manager.onUploadSucceeded(strResult, this.filePath, uploadPath);
							}else if(strResultCode.equalsIgnoreCase("invalid username or password") || strResultCode.equalsIgnoreCase("INVALID PASSWORD")) {
								Utility.clearAllAndRestart(context.getApplicationContext());
								Utility.showShortToast(context.getApplicationContext(), "Enter a valid username/email or password to access your account");
							}else if(strResultCode.equalsIgnoreCase("you are trying to access a canceled account.")) {
								Utility.clearAllAndRestart(context.getApplicationContext());
								Utility.showShortToast(context.getApplicationContext(), "Enter a valid username/email or password to access your account");
							}else if(strResultCode.equalsIgnoreCase("AUTHENTICATION FAILED")) {
								Utility.clearAllAndRestart(context.getApplicationContext());
								Utility.showShortToast(context.getApplicationContext(), "Authentication failed, sign in again");
							}else if(strResultCode.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED")) {
								Utility.clearAllAndRestart(context.getApplicationContext());
								Utility.showShortToast(context.getApplicationContext(), context.getResources().getString(R.string.account_not_yet_configured));
							}else {
								// The failure is still reported, with an empty message, while
								// reauthenticate runs on its own thread.
								if (strResultCode.indexOf("INVALID SERVER ADDRESS") != -1) {
									reauthenticate();
								}
								errorMessage = "";
								this.manager.onUploadFailed(strResult, this.filePath, errorMessage, this.fileDetails, cancelled);
							}
						} else if(strResultCode.equalsIgnoreCase("invalid username or password") || strResultCode.equalsIgnoreCase("INVALID PASSWORD")) {
							Utility.clearAllAndRestart(context.getApplicationContext());
							Utility.showShortToast(context.getApplicationContext(), "Enter a valid username/email or password to access your account");
						} else if (strResultCode.indexOf("INVALID SERVER ADDRESS") != -1) {
							reauthenticate();
							errorMessage = "";
							this.manager.onUploadFailed(strResult, this.filePath, errorMessage, this.fileDetails, cancelled);
						} else if(strResultCode.equalsIgnoreCase("you are trying to access a canceled account.")) {
							Utility.clearAllAndRestart(context.getApplicationContext());
							Utility.showShortToast(context.getApplicationContext(), "Enter a valid username/email or password to access your account");
						} else if(strResultCode.equalsIgnoreCase("AUTHENTICATION FAILED")) {
							Utility.clearAllAndRestart(context.getApplicationContext());
							Utility.showShortToast(context.getApplicationContext(), "Authentication failed, sign in again");
						} else if(strResultCode.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED")) {
							Utility.clearAllAndRestart(context.getApplicationContext());
							Utility.showShortToast(context.getApplicationContext(), context.getResources().getString(R.string.account_not_yet_configured));
						} else if (strResultCode.trim().equalsIgnoreCase(("SUCCESS"))) {
							String md5FilePath="";
							if(uploadPath != null && uploadPath.endsWith("/")) {
								md5FilePath = uploadPath + fileName;
							}else {
								md5FilePath = uploadPath+"/"+ fileName ;
							}
						
							try {
								Utility.insertMd5Record(md5FilePath, fileMd5, uploadPath, context.getApplicationContext());
							} catch (Exception ex) {
								ex.printStackTrace();
							}										
							
							// Without a manager, the success is only counted in two preference
							// counters. Each commit writes synchronously on the upload thread.
							if(this.manager == null) {
								SharedPreferences.Editor preferencesEditor = preferences.edit();
								int count = preferences.getInt("upload_filecount", 0);
								count++;
								preferencesEditor.putInt("upload_filecount", count);
								preferencesEditor.commit();
								
								count = preferences.getInt("uploadsuccess_count", 0);
								count++;
								preferencesEditor.putInt("uploadsuccess_count",count);
								preferencesEditor.commit();
							}else {
								// Sends a 100% result carrying the remote file name, lmd and size,
								// then the success callback, in that order.
								this.manager.sendUploadResult(this.filePath, 100, "SUCCESS", uploadPath, remoteFile,lmd, remoteFileSize);
								this.manager.onUploadSucceeded(strResult, this.filePath, uploadPath);
							}										
						}
					} else {
						// Only this exact quota message sets isquotafull and swaps the
						// notification for a paused one. The failure callback below still runs
						// afterwards with that message.
						if (errorMessage != null && errorMessage.trim().equalsIgnoreCase("File could not be transferred. Used quota reached the limit.")) {
							SharedPreferences.Editor editor = AppPreferences.getPreferences().edit();
							editor.putString("isquotafull", "true");
							// apply writes asynchronously, unlike the commit calls used in the
							// success branch.
							editor.apply();
							this.manager.sendUploadResult(this.filePath, 100, "Your account has exceeded the quota. Upgrade to continue.", uploadPath,"", "", "");
							if (callback != null) {
								callback.cancelAndClear(this.context.getApplicationContext());
								callback.showPausedNotification(this.context.getApplicationContext(), "Account Quota is full. Upgrade to continue");
							}
															
						}else if(errorMessage == null || errorMessage.equals("")) {	
							// An empty or missing server message becomes a generic retry text, so
							// the manager always gets something to show.
							errorMessage = "Your files could not be uploaded. Try again later";
						}
						this.manager.onUploadFailed(strResult, this.filePath, errorMessage, this.fileDetails, cancelled);
					}
				} catch (Exception ex) {
					// Any parse or lookup exception still produces exactly one failure callback,
					// carrying whatever message had been read so far.
					ex.printStackTrace();
					this.manager.onUploadFailed(strResult, this.filePath, errorMessage, this.fileDetails, cancelled);
				}
				// Returning here keeps the final onUploadFailed below for results that were never
				// parsed, so parsed results are not reported twice.
				return;
			}
		}
		this.manager.onUploadFailed(strResult, this.filePath, errorMessage, this.fileDetails, cancelled);
	}
	
	/**
	 * Asks the server how much of the current upload id it holds. It returns "SUCCESS" for a
	 * partial upload and sets uploadedFileSize as a side effect. It returns "" when the sizes
	 * match or on ERROR, null after starting reauthentication, and otherwise a readable error
	 * text. For example, 3000000 of 8000000 bytes gives "SUCCESS" with uploadedFileSize = 3000000.
	 */
	private String checkUploadedSize() {
		String strUploadSize = "";
		SharedPreferences prefs = AppPreferences.getPreferences();
		String strUsername = prefs.getString("username", "");
		String strPassword = prefs.getString("password", "");
		String strHostname = prefs.getString("servername", "");
		String strRequestURL = "https://" + strHostname + "/sc/evs/checkUploadedSize";
		try {

			// Posts the upload id and auth fields, so both must already be set.
			String result = fetchUploadStatus(strRequestURL);

			if (!result.trim().equals("")) {
				XmlResponseHandler xmlObj = new XmlResponseHandler(8, this.context.getApplicationContext());
				xmlObj.parseString(result);				

				String strResponse = xmlObj.getResult();
				if (strResponse.equalsIgnoreCase("SUCCESS")) {
					
		            Hashtable<String, String> fileValues = xmlObj.getItems().get(0);					
					// A non-numeric size throws NumberFormatException, which the generic catch
					// turns into "Operation failed.Try again.".
					uploadedFileSize = Long.parseLong( fileValues.get("uploaded_file_size") );
									
					Long actual_file_size = Long.parseLong(fileValues.get("actual_file_size"));	
					if (uploadedFileSize.equals(actual_file_size)) {
						return "";
					} else {
						return "SUCCESS";
					}
				} else if (strResponse.indexOf("INVALID SERVER ADDRESS") != -1) {
					this.reauthenticate();
					return null;
				} 
				else if (strResponse.equalsIgnoreCase("ERROR")) {
					return strUploadSize;
				}
			}
			// Reached for an empty body or a result code other than SUCCESS, ERROR or an invalid
			// server address.
			strUploadSize = "Server not responding";
		} catch (ClientProtocolException e1) {
			strUploadSize = "Protocol not working(401 Unauthorised.) ";
		} catch (IOException e) {
			// fetchUploadStatus rethrows every IOException, including a socket factory failure, so
			// all of them land here.
			strUploadSize = "No Internet Connection";
		} catch (Exception ex) {
			strUploadSize = "Operation failed.Try again.";
		}
		return strUploadSize;
	}

	/**
	 * Chooses between one POST and a resumable PUT. Null means the file could not be read, and
	 * completeUploadProcess treats null as a failure; "FILE ALREADY EXISTS" means the server
	 * already holds it.
	 */
	private String dispatchUpload(String uploadUrl, String fileUploadPath, String fileOriginalPath, String strFileSize, String fileName, String strRemoteUser, String strRemotePassword, String pvtKey, String orientation, String strMd5, String strFileDate, String mimeType) {
		String returnResult = "fail";
		SharedPreferences prefs = AppPreferences.getPreferences();
		String strHostname = prefs.getString("servername", "");
		String strRequestURL = "https://" + strHostname + "/evs/put";
		String strPostFileURL = "https://" + strHostname + "/evs/postFile";
		String fileLastModifiedStr = Utility.getLastModifiedString(fileOriginalPath);
		String mimeTypeString = Utility.getMimeTypeFromPath(fileName);
		// Image detection uses the MIME type derived from the file name, not the mimeType
		// argument.
		SharedPreferences sharedPref = this.context.getSharedPreferences(Utility.getPreferenceName(this.context.getApplicationContext()), Context.MODE_PRIVATE);
		
		// at "good" photo quality a big image goes as the smaller copy sendFileToServer deletes afterwards
		File backupFile = Utility.getFileToUpload(this.context, fileOriginalPath, fileName, Utility.getCompPath());
		try {
			// A missing, unreadable or non-regular file returns null before any network call is
			// made.
			if (!backupFile.exists() || !backupFile.canRead() || !backupFile.isFile()) {
				Logger.log(this.context, "calling decrement_noOfThreadsRunning() for:file unable to read");
				return null;
			}
			// The size sent is that of the file actually uploaded, which may be the smaller copy,
			// not the size stored in the row.
			String strContentSize = "" + backupFile.length();

			// Images of any size, and other files under 5120 * 1024 = 5242880 bytes, go as a
			// single POST from offset 0. A 4 MB video therefore goes by POST, while a 20 MB video
			// takes the PUT path. The user, password and key arrive in uploadFileByPost as its
			// customerID, strDecPassword and strEncPassword parameters, in that order.
			if (mimeTypeString.contains("image") || backupFile.length() < 5120 * 1024) {
				return uploadFileByPost(strPostFileURL, uploadedFileSize = 0L, backupFile, fileName, strContentSize, strMd5, strFileDate, orientation, fileUploadPath, strRemoteUser, strRemotePassword, pvtKey, fileLastModifiedStr, strFileSize, mimeType);
			}
			boolean isTempDownloadFile = false;
			try{
				isTempDownloadFile = Utility.checkStoredFlag(this.context.getApplicationContext(), fileName.toLowerCase(), this.filePath);
			}catch(Exception ex){
				ex.printStackTrace();
				// If checking the flag fails, the lookup of a saved upload record is still tried.
				isTempDownloadFile = true;
			}
			
			UploadStatus fileRecord = null;	
			
			// look up a previously saved upload id and auth for this file
			if (isTempDownloadFile) {
				fileRecord = findUploadInfo(fileOriginalPath,"1");							
			}
			
			// When the first lookup gives nothing, or a record without an id, the credentials
			// saved by requestUploadId are tried next.
			if (fileRecord == null || fileRecord.uploadID == null) {														
				fileRecord = Utility.loadFileCredentials(this.context.getApplicationContext(), fileOriginalPath);
			}		
								
			// With an existing upload id, the PUT is sent only if the server reports a partial
			// upload. A completed upload or an ERROR reply falls through to request a new id.
			if (fileRecord != null && fileRecord.uploadID != null) {
				uploadId = fileRecord.uploadID;
				uploadAuth = fileRecord.uploadAuth;
				String uploadStatus = "";
				// Outcomes: "SUCCESS" resumes the PUT and returns its result. "" falls through to
				// request a new id. Any other text returns the still-empty uploadStatus, which
				// completeUploadProcess reports as a failure.
				String sizeStatus = checkUploadedSize();
				if (sizeStatus.equalsIgnoreCase("SUCCESS"))
					uploadStatus = uploadFileByPut(strRequestURL, uploadedFileSize, backupFile, fileName);
				if (!sizeStatus.equals(""))
					return uploadStatus;
			}

			// On success, this sets uploadId and uploadAuth and stores them for a later resume.
			returnResult = requestUploadId(strContentSize, fileUploadPath, fileName, orientation, fileOriginalPath, strMd5, strFileDate, "", fileLastModifiedStr, strFileSize, mimeType);							
			if (!returnResult.equalsIgnoreCase("SUCCESS")) {
				// The server already holds the file, so its md5 is recorded from the row. An md5
				// of "0" is replaced by the file size, matching the replacement requestUploadId
				// sends. completeUploadProcess's first check then treats the returned string as
				// success.
				if (returnResult.equalsIgnoreCase("FILE ALREADY EXISTS")) {
					if (fileDetails != null && fileDetails.size() > 0) {
						String strFileName = fileDetails.get("filename");
						String strFileUploadPath = fileDetails.get("uploadpath");
						String filemd5 = fileDetails.get("filemd5");
						String md5FilePath = "";

						if (strFileUploadPath != null && strFileUploadPath.endsWith("/")) {
							md5FilePath = strFileUploadPath + strFileName;
						} else {
							md5FilePath = strFileUploadPath + "/" + strFileName;
						}
						
						if(filemd5 != null && filemd5.equals("0")) {
							filemd5 = fileDetails.get("filesize");
						}
						
						Utility.insertMd5Record(md5FilePath, filemd5, strFileUploadPath, this.context.getApplicationContext());
					}
					Logger.log(this.context, "calling decrement_noOfThreadsRunning() for:file aleardy exists");
					return returnResult;
				}
				// Any other error text from getUploadID is passed back unchanged for
				// completeUploadProcess to handle.
				return returnResult;
			}
			// A newly issued id always starts the PUT at byte 0.
			returnResult = uploadFileByPut(strRequestURL, uploadedFileSize = 0L, backupFile, fileName);
			return returnResult;
		} catch (IOException ioe) {
			Logger.log(this.context, "IOException is---" + fileName + ":" + ioe.getMessage());
			returnResult = "fail";
		} catch (Exception ex) {
			Logger.log(this.context, "Exception is---" + fileName + ":" + ex.getMessage());
			returnResult = "fail";
		}
		return returnResult;
	}
	
	/**
	 * Writes the id and auth into the upload row's uploadid and uploadauth columns. It returns the
	 * count from Utility.updateUploadRecord, or 0 when that call throws.
	 */
	private int saveUploadIdAndAuth(String filePath, String uploadId, String uploadAuth){
		int retStatus = 0;
		
		try {	
			ContentValues values = new ContentValues();
			values.put("uploadid", uploadId);
			values.put("uploadauth", uploadAuth);			
			retStatus = Utility.updateUploadRecord(context.getApplicationContext(), filePath, values);	
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return retStatus;		
	}	
	
	/**
	 * Requests a resumable upload id with a form POST. It returns "SUCCESS" after storing the id
	 * and auth, or the server's error message, a no-response text, or a no-internet text. A
	 * failure to build the socket factory becomes an IOException, so it is reported with the
	 * no-internet text.
	 */
	private String requestUploadId(String fileSize, String remotePath, String filename, String orientation, String filePath, String md5, String captime, String backuptime, String file_lmd, String storedFileSize, String mimeType) throws IOException {
        String statusOfUpload = null;
        InputStream is = null;
        SharedPreferences prefs = AppPreferences.getPreferences();
        String strCustomerId = prefs.getString("username", "");
        String strPassword = prefs.getString("password", "");
        String strHostname = prefs.getString("servername", "");

        String strEncPassword = prefs.getString("encpassword", "");
        String strDecPassword = "";
        // The stored encrypted key is decrypted once here and sent as pvtkey only when the result
        // is non-empty.
        if (strEncPassword != null && !strEncPassword.equalsIgnoreCase("")) {
            strDecPassword = Utility.decryptPassword(this.context.getApplicationContext(), strEncPassword);
        } else {
            strDecPassword = strEncPassword;
        }

        String strRequestURL = "https://" + strHostname + "/sc/evs/getUploadID";

        // A capture time of "-1", or a last-modified time of "" or "-1", is replaced by the
        // current time, so both fields always carry a value.
        if (captime.equalsIgnoreCase("-1")) {
            captime = Utility.getCurrentTimeMillis().toString();
        }

        if (file_lmd.equals("") || file_lmd.equalsIgnoreCase("-1")) {
            file_lmd = Utility.getCurrentTimeMillis().toString();
        }
        
        try {
			URL url = new URL(strRequestURL);
			HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
			try {
                urlConnection.setSSLSocketFactory(Utility.createPingSocketFactory(this.context.getApplicationContext()));
            } catch(CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException ex) {
                throw new IOException(this.context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            }
			urlConnection.setRequestMethod("POST");
			urlConnection.setReadTimeout(60000); // milliseconds
			urlConnection.setConnectTimeout(60000); // milliseconds

			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);

			Uri.Builder builder = new Uri.Builder()
					.appendQueryParameter("uid",strCustomerId)
					.appendQueryParameter("pwd", strPassword)
					.appendQueryParameter("p", remotePath)
					.appendQueryParameter("file_name", filename)
					.appendQueryParameter("file_size", fileSize)
					.appendQueryParameter("ornt", orientation);

			if (!strDecPassword.equals(""))
				builder.appendQueryParameter("pvtkey", strDecPassword);

			// a zero md5 is replaced by the file size
			if (md5.equalsIgnoreCase("0")) {
				md5 = fileSize;
			}

            // The md5 goes as Photo_MD5 only under the older backup approach, while chk always
            // carries it.
            if (!Utility.isNewBackupApproach(this.context.getApplicationContext())) {
                builder.appendQueryParameter("Photo_MD5", md5);
                builder.appendQueryParameter("Camera_upload", "Yes");
            }			 

			builder.appendQueryParameter("file_lmd", file_lmd);
			builder.appendQueryParameter("capture_time", captime);

			mimeType.equals("3");
			builder.appendQueryParameter("chk", md5);

			// getEncodedQuery yields an already form-encoded body, which is then written as UTF-8.
			String query = builder.build().getEncodedQuery();

			OutputStream os = urlConnection.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os,
					"UTF-8"));

			writer.write(query);
			writer.flush();
			writer.close();
			os.close();				

			is = urlConnection.getInputStream();

			if (is != null) {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is));
				StringBuffer sb = new StringBuffer();
				String line;

				// readLine drops line breaks, so a multi-line XML reply is parsed as one joined
				// string.
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}

				String result = sb.toString();

				if (result.trim().equals("")) {
					statusOfUpload = context.getApplicationContext().getResources().getString(R.string.ERROR_NO_RESPONSE);
				} else {
					XmlResponseHandler xmlObj = new XmlResponseHandler(8,this.context.getApplicationContext());
					xmlObj.parseString(result);
					String strResultCode = xmlObj.getResult();
					if (strResultCode.equalsIgnoreCase("SUCCESS")) {
						// Only the first item of a SUCCESS reply is read for upload_id and auth.
						Hashtable<String, String> fileValues = xmlObj.getItems().get(0);
						
						uploadId = fileValues.get("upload_id");
						uploadAuth = fileValues.get("auth");
						
						saveUploadIdAndAuth(filePath, uploadId, uploadAuth);					
						// The pair is stored twice: in the upload row and through
						// saveFileCredentials, which dispatchUpload's second lookup reads.
						Utility.saveFileCredentials(context.getApplicationContext(), filePath, uploadAuth, uploadId);
						statusOfUpload = "SUCCESS";
					} else {							
						statusOfUpload = xmlObj.getErrorMessage();													
						if (statusOfUpload.indexOf("INVALID SERVER ADDRESS") != -1) {							
							reauthenticate();
						} 
					}
				}
			}

        } catch (ClientProtocolException cpe) {
            statusOfUpload = context.getApplicationContext().getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
		}
		catch (IOException e) {
			statusOfUpload = Utility.getNoInternetMessage(this.context.getApplicationContext());
		} finally {  
			if (is != null) {  
				try {  
					is.close();  
				} catch (IOException ex) {  
					ex.printStackTrace();  
				}
			}			
		}
        return statusOfUpload;
    }
	
	/**
	 * Null means either that no record matched or that the lookup threw, since exceptions are only
	 * printed.
	 */
	private UploadStatus findUploadInfo(String filePath, String backup_type_str) {
		UploadStatus fileRecord = null;

		try {
			fileRecord = Utility.getFileRecord(this.context.getApplicationContext(), filePath, backup_type_str);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return fileRecord;
	}
	
	/**
	 * Streams the whole file as the POST body, with metadata sent as request headers. It returns
	 * the server's reply text, or "fail" when the request or the reply read throws. The body
	 * length is fixed to contentSize, so the file passed in must be the one whose length was
	 * measured.
	 */
	private String uploadFileByPost(String serverPath, Long uploadedSize, File sourceFile, String file_name, String contentSize, String imagemd5hash, String capturedateTime, String orientation, String file_upload_path, String customerID, String strDecPassword, String strEncPassword,String file_lmd,String filesize, String mimetype) throws IOException {
		Logger.log(this.context, "makeHttpPostRequestUsingClient_UrlConnection() start for fileName:"+file_name);		
		
		int chunksize = 1024 * 16; // max. buffer size.

		InputStream is = null;
		InputStream fileIS = null;
		HttpsURLConnection conn = null;
		DataOutputStream dos = null;

		String strReturn = "fail";

		try {
			URL url = new URL(serverPath);
			conn = (HttpsURLConnection) url.openConnection();
			conn.setReadTimeout(180000); // milliseconds
			conn.setConnectTimeout(180000); // milliseconds			
			conn.setDoOutput(true); // Allow Outputs
			conn.setDoInput(true); // Allow Inputs
			conn.setAllowUserInteraction(false); // Don't Allow User
													// Interaction
			
			conn.setFixedLengthStreamingMode(Long.parseLong(contentSize));
			
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			String version = Utility.getVersionName(context);
			conn.setRequestProperty("User-Agent","IBackup-Android(" + version + ")");
			conn.setRequestProperty("uid", customerID);
			// Password, key, path and file name are URL-encoded because header values cannot carry
			// arbitrary characters.
			conn.setRequestProperty("pwd", java.net.URLEncoder.encode(strDecPassword, "UTF-8"));
			
			if(strEncPassword != null && !strEncPassword.equals("")) {
				  conn.setRequestProperty("pvtkey", java.net.URLEncoder.encode(strEncPassword, "UTF-8"));
			}			
			conn.setRequestProperty("p", java.net.URLEncoder.encode(file_upload_path, "UTF-8"));
			conn.setRequestProperty("file_name",java.net.URLEncoder.encode(file_name, "UTF-8"));
			Logger.log(context,"Adding file_size header for:"+file_name+":"+contentSize+":from makeHttpPostRequestUsingClient_UrlConnection()");
			conn.setRequestProperty("file_size", contentSize);
			conn.setRequestProperty("ornt", orientation);

			if(!Utility.isNewBackupApproach(this.context.getApplicationContext())) {
				conn.setRequestProperty("Photo_MD5", imagemd5hash);
				conn.setRequestProperty("Camera_upload", "Yes");
			}
			
			conn.setRequestProperty("capture_time", capturedateTime);
			conn.setRequestProperty("file_lmd",file_lmd);
			
			conn.setRequestProperty("chk",imagemd5hash);
			
			dos = new DataOutputStream(conn.getOutputStream());
			fileIS = new FileInputStream(sourceFile);
			
			byte[] buffer = new byte[chunksize];
			int bytesRead = 0;
			long totalRead = 0;
			long totalSize = Long.parseLong(contentSize);

			
			// Before each 16 KiB chunk, the loop checks for cancellation and for a usable network:
			// either Wi-Fi is on or upload over mobile data is allowed. Otherwise the loop stops.
			while ((bytesRead = fileIS.read(buffer)) >= 0) {
				cancelled = UtilityWorkManager.isWorkCancelled(this.context, this.filePath);
				if (!cancelled && (Utility.isWifiConnected(this.context) || Utility.isMobileDataUpload(this.context))) {
					totalRead += bytesRead;

					try {
						dos.write(buffer, 0, bytesRead);
						// Progress is computed in long arithmetic and truncated. A 49152-byte file
						// reports 33, 66 and then 100 after its three chunks.
						sendProgress((int) (100 * totalRead / totalSize));
					} catch (Exception ex) {
						ex.printStackTrace();
						break;
					}
				}else {
					Logger.log(this.context, "cancelled:" + file_name + " uploaded from makeHttpPostRequestUsingClient_UrlConnection()");
					break;
				}
			}
			
			// The row is marked uploaded as soon as every byte has been written, before the
			// server's reply is read.
			if(totalSize == totalRead){

				Utility.updateRecordWithDetails(context.getApplicationContext(), this.filePath, "1", Utility.getCurrentTimeMillis().toString(), uploadPath);
					
				uploadComplete = true;
				Logger.log(this.context, "calling decrement_noOfThreadsRunning() for:" + file_name + " 100% uploaded from makeHttpPostRequestUsingClient_UrlConnection()");
			}
		
			try {
				dos.flush();
				dos.close();
				is = conn.getInputStream();

				if (is != null) {
					BufferedReader reader = new BufferedReader(new InputStreamReader(is));
					StringBuffer sb = new StringBuffer();
					String line;

					while ((line = reader.readLine()) != null) {
						sb.append(line);
					}

					strReturn = sb.toString();
				}
			} catch (IOException ioex) {
				Logger.log(this.context, "IOException in makeHttpPostRequestUsingClient_UrlConnection 1 ::"+file_name+":"+Utility.getStackTraceString(ioex));
			}

		} catch (IOException ioex) {

			Logger.log(this.context, "IOException in makeHttpPostRequestUsingClient_UrlConnection:"+file_name+":"+Utility.getStackTraceString(ioex));
		} catch (Exception e) {

			Logger.log(this.context, "Exception in makeHttpPostRequestUsingClient_UrlConnection:"+file_name+":"+Utility.getStackTraceString(e));
		} finally {
			if (fileIS != null) {
				try {
					fileIS.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}

			if (is != null) {
				try {
					is.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}

			if (conn != null)
				conn.disconnect();
			
		}
		Logger.log(this.context, "makeHttpPostRequestUsingClient_UrlConnection() end for fileName:"+file_name);
		return strReturn;
	}
	
	/**
	 * Sends the file from uploadedSize to the end as a chunked PUT keyed by uploadId and
	 * uploadAuth. It returns the server's reply, "" if the upload was cancelled before a reply was
	 * read, or "fail" on errors.
	 */
	private String uploadFileByPut(String strURL, Long uploadedSize, final File sourceFile, final String strFileName) throws IOException {
		InputStream is =null;
		RandomAccessFile s = null;
		HttpsURLConnection uc = null;
		DataOutputStream os = null;
		String returnString = "fail";
		
		try {
			byte buffer[];
			int nread;
			URL url = new URL(strURL);
			uc = (HttpsURLConnection) url.openConnection();
			
			uc.setRequestMethod("PUT");
			uc.setReadTimeout(180000); 		// milliseconds
			uc.setConnectTimeout(180000); 	// milliseconds			                     
			uc.setDoOutput(true); 			// Allow Outputs
			uc.setDoInput(true); 			// Allow Inputs
			uc.setAllowUserInteraction(false); 	// Don't Allow User Interaction
			uc.setChunkedStreamingMode(1024);
			
			uc.setRequestProperty("Connection", "Keep-Alive");
			uc.setRequestProperty("User-Agent","IBackup-Android(" + Utility.getVersionName(context) + ")");
			
			uc.setRequestProperty("upload_id", uploadId);
            uc.setRequestProperty("auth", uploadAuth);
            
            // resume from the size already on the server
            if(!uploadedSize.equals(0L)) {
                // The Range header is added only when resuming. A fresh upload from 0 sends none.
                uc.setRequestProperty("Range", "bytes="+ uploadedSize + "-");
            }
            os = new DataOutputStream(uc.getOutputStream());
            s = new RandomAccessFile(sourceFile, "r");
            s.seek(uploadedSize);
            buffer = new byte[1024 * 16];
            // Counting starts at the resume offset, so progress includes the bytes the server
            // already has. For a 10000000-byte file resumed at 4000000, the first chunk reports
            // 100 * 4016384 / 10000000 = 40.
            long totalRead = uploadedSize;
            long totalSize = sourceFile.length();            
            Logger.log(this.context, "Starting Uploading for:"+strFileName+":from makeHttpPutRequestUsingClient_urlConnection()");
            
            String uploadResult = "";
            while ((nread = s.read(buffer)) >= 0) {
            	cancelled = UtilityWorkManager.isWorkCancelled(this.context, this.filePath);
    			// Besides cancellation and network checks, this loop also stops while
    			// Utility.isBackupRunning() is true.
    			if (!cancelled && (Utility.isWifiConnected(this.context) || Utility.isMobileDataUpload(this.context)) && !Utility.isBackupRunning()) {
                    try {
                    	totalRead += nread;
                    	os.write(buffer, 0, nread);
                        sendProgress((int) (100 * totalRead / totalSize));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        uploadResult = "fail";
                        break;
                    }
    			}else {
    				Logger.log(this.context, "cancelled::::"+strFileName);
    				break;
    			}
			}
            
            if(totalSize == totalRead){
            	Utility.updateRecordWithDetails(context.getApplicationContext(), this.filePath, "1", Utility.getCurrentTimeMillis().toString(), uploadPath);
            	uploadComplete = true;
            	Logger.log(this.context, "calling decrement_noOfThreadsRunning() for:"+strFileName+" 100% uploaded from makeHttpPutRequestUsingClient_urlConnection()");
			}
            
            try {
    			os.flush();
    			os.close();    		
    		
    			// The reply is read only when the upload was not cancelled. A cancelled upload
    			// keeps uploadResult at "" unless a write had already failed.
    			if(!cancelled){
    				is = uc.getInputStream();

    				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
    				StringBuffer sb = new StringBuffer();
    				String line;

    				while ((line = reader.readLine()) != null) {
    					sb.append(line);
    				}
    				uploadResult = sb.toString();
    			}
            } catch (IOException ioex) {
            	ioex.printStackTrace();
            }
    			
    		if (is != null) {
    			try {
    				is.close();
    			} catch (IOException ex) {
    				ex.printStackTrace();
    				uploadResult = "fail";
    			}
    		}
    		
    		// returnString takes the result only if the file closes cleanly. The finally block
    		// below closes the stream and file again.
    		try {
    			s.close();
    			returnString = uploadResult;
    		} catch (IOException ex) {
    			ex.printStackTrace();
    		}

		} catch (IOException ioex) {
			returnString = "fail";
		} catch (Exception e) {
			returnString = "fail";
		}finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}

			if (s != null) {
				try {
					s.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			
			if (uc != null)
				uc.disconnect();
		}		
		return returnString;
	}
	
	/**
	 * Posts the current upload id and auth to requestURL and returns the reply's lines joined
	 * together, or "". Every IOException, including a socket factory failure, is rethrown with the
	 * no-internet message.
	 */
	private String fetchUploadStatus(String requestURL) throws IOException {

		InputStream is = null;
		String result = "";
		HttpsURLConnection conn = null;
		String params = null;

		try {            
            URL url = new URL(requestURL);
            conn = (HttpsURLConnection) url.openConnection();            
            try {
                conn.setSSLSocketFactory(Utility.createPingSocketFactory(this.context.getApplicationContext()));
            } catch(CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException ex) {
                throw new IOException(this.context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            }
			conn.setRequestMethod("POST");
			conn.setReadTimeout(60 * 1000); 		// milliseconds
			conn.setConnectTimeout(60 * 1000); 	// milliseconds

			conn.setDoInput(true);
			conn.setDoOutput(true);			 
			
			Uri.Builder builder = new Uri.Builder()
			        .appendQueryParameter("upload_id",uploadId)
			        .appendQueryParameter("auth", uploadAuth);

			params = builder.build().getEncodedQuery();
			
			OutputStream os = conn.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os,
					"UTF-8"));

			writer.write(params);
			writer.flush();
			writer.close();
			os.close();
					
			
			is = conn.getInputStream();

			if (is != null) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				StringBuffer sb = new StringBuffer();
				String line;

				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}

				result = sb.toString();
			}
		}catch (ClientProtocolException e) {

			throw new ClientProtocolException(e.getMessage());

		} catch (IOException e) {

			throw new IOException(Utility.getNoInternetMessage(this.context.getApplicationContext()));

		}  finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}				
		}

		return result;
	}
		
	/**
	 * Hands the percentage to the progress thread, so the manager callbacks run off the upload
	 * thread. It also sends the dashboard broadcast once per chunk when backupAllSet contains "4"
	 * or "5".
	 */
	private void sendProgress(Integer progress) {
		Message msg = progressHandler.obtainMessage();
		Bundle bnl = new Bundle();
		bnl.putInt("value", progress);
		msg.setData(bnl);
		progressHandler.sendMessage(msg);
		
		Set<String> backupSelectedSet = AppPreferences.getPreferences().getStringSet("backupAllSet", null);
		boolean sendBroadCast = false;

		if(backupSelectedSet != null && (backupSelectedSet.contains(String.valueOf(4)) || backupSelectedSet.contains(String.valueOf(5)))){
			sendBroadCast = true;
		}

		if(sendBroadCast) {
			sendProgressBroadcast(this.context);
		}
	}		
	
	/**
	 * The broadcast carries no extras, so receivers can only react to its action and must read the
	 * progress state elsewhere.
	 */
	static void sendProgressBroadcast(Context context) {
		Intent intent = new Intent();
		intent.setAction("com.dordero.android.idriveonline.DashboardActivityNew.updateUploadProgress");
		Utility.sendBroadcastCompat(context, intent);
	}
	
	/**
	 * Runs on the private HandlerThread. Values from 1 to 100 are stored, and 100 also sets the
	 * status to "finished". Anything else, such as the 0 computed for the first 16 KiB of a 1 GB
	 * file, is reported as 1, so a running upload never shows zero.
	 */
	private class ProgressHandler extends Handler{

		ProgressHandler(Looper loop){
			super(loop);
		}
		@Override
		public void handleMessage(Message msg) {

			int progress = msg.getData().getInt("value");
			if(manager != null){
				try{
					if(progress > 0 && progress <= 100){
						manager.setUploadProgress(filePath, progress);
						if(progress == 100) {
							manager.setUploadStatus(filePath, "finished");
						}
						manager.sendUploadResult(filePath, progress, "", "", "", "","");
					}else{
						manager.setUploadProgress(filePath, 1);
						manager.sendUploadResult(filePath, 1, "", "", "", "", "");
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}
	}
	/**
	 * Loads the device record for filePath and fills fileName, uploadPath and fileMd5, which
	 * completeUploadProcess reads later. It then runs dispatchUpload and deletes the compressed
	 * copy whatever the result. Without a record, it returns a plain message instead of a server
	 * reply.
	 */
	private String sendFileToServer(String filePath) {		
		
		boolean sendBroadCast = false;
		
		SharedPreferences prefs = AppPreferences.getPreferences();
		Set<String> backupSelectedSet = prefs.getStringSet("backupAllSet", null);
		
		// Applies the same backupAllSet condition as sendProgress, so the dashboard is notified
		// once before any bytes are sent.
		if(backupSelectedSet != null && (backupSelectedSet.contains(String.valueOf(4)) || backupSelectedSet.contains(String.valueOf(5)))){
			sendBroadCast = true;
		}		
		
		if(sendBroadCast) {
			sendProgressBroadcast(this.context);
		}		
		
		Logger.log(this.context, "FileUploadHandlerWorkManager -> sendFileToServer(). Path :: " + filePath);

		
		String returnResult = "";
		// Clearing uploadPath first means a missing record leaves no path from an earlier value
		// behind.
		this.uploadPath = "";		
		
		String strHostname = prefs.getString("servername", "");
	
		String strRemoteUser = prefs.getString("username", "");
		String strRemotePassword = prefs.getString("password", "");
		String enc = prefs.getString("encpassword", "");	
	
		String pvtKey = "";

		if (enc != null && !enc.equalsIgnoreCase("")) {
			pvtKey = Utility.decryptPassword(this.context.getApplicationContext(),enc);
		} else {
			pvtKey = enc;
		}
		
		String strRequestURL = "https://" + strHostname + "/evs/uploadFile";

		this.fileDetails = Utility.getDeviceRecordMap(this.context.getApplicationContext(), filePath, "2");

		if (this.fileDetails != null) {
			this.fileName = this.fileDetails.get("filename");
			this.uploadPath = this.fileDetails.get("uploadpath");
			String strFileSize = this.fileDetails.get("filesize");
			String orientation = this.fileDetails.get("fileornt");
			this.fileMd5 = this.fileDetails.get("filemd5");
			String strFileDate = this.fileDetails.get("filedate");
			String mimeType = this.fileDetails.get("uploadfilemime");

			returnResult = dispatchUpload(strRequestURL, this.uploadPath,
					filePath, strFileSize, fileName, strRemoteUser,
					strRemotePassword, pvtKey, orientation, fileMd5,strFileDate, mimeType);

			// Called after every dispatch, successful or not, so the temporary copy never outlives
			// the attempt.
			deleteLocalFile(fileName);
		} else {
			Logger.log(this.context, "In FileUploadHandler:fileDetails = null");
			returnResult = "file details not found in DB";
		}		
				
		return returnResult;
	}

	/**
	 * Only a file with this name under Utility.getCompPath() is targeted. If none exists there,
	 * nothing is deleted.
	 */
	private void deleteLocalFile(String fName) {		
		String strFileLocalPath = Utility.getCompPath();
        File file = new File(strFileLocalPath + File.separator + fName);
		
		if(file.exists()) {
			file.delete();
		}
	}
	   
    /**
     * Starts AccountLoginHelper.fetchServerAddress on a new thread with the saved username and
     * password, and returns at once. The current upload does not wait for it and still reports its
     * own failure.
     */
    private void reauthenticate() {
    	Runnable runnable = new Runnable() {
			@Override
			public void run() {
				SharedPreferences prefs = AppPreferences.getPreferences();
				String strUsername = prefs.getString("username","");
				String strPassword = prefs.getString("password","");
				AccountLoginHelper.fetchServerAddress(strUsername, strPassword,context.getApplicationContext());
			}
		};
		Thread mythread = new Thread(runnable);
		mythread.start();
	}		
}
