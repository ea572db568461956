/*
 * Downloads one file over HTTPS in the background and saves it under the app's folder on external
 * storage, reporting progress and completion to a DownloadInterface. doInBackground takes the file
 * name, full path and version, derives parentPath, and sends control to getFileFromServer, which
 * posts stored account credentials, or to getFilesFromServer_Share, which posts a stored share
 * cookie with a Range header. Both paths open a POST connection, read the RESTORE_STATUS header,
 * then either turn an error body into a message or stream the body into a temporary file and
 * rename it to the target name. The request helpers, the download loops and the cancel handler
 * share strRestoreStatus, contentLength and strDeleteFile, so a helper must run before its loop
 * reads them. The result string is kept for getResult, and the completion callback fires from
 * onPostExecute or from a later setActivity.
 */
package com.dordero.android.ibackup.activity.util;

import app.backup.AccountLoginHelper;
import app.backup.XmlResponseHandler;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;

import com.dordero.android.ibackup.activity.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.client.ClientProtocolException;

/**
 * An asynchronous task for downloading corresponding file from server.
 */
public class DownloadTask extends AsyncTask<String, Integer, Void>
{

	/**
	 * UI callback; setActivity may replace it. onPreExecute calls it without a null check, so the
	 * task must start with a non-null activity.
	 */
	private DownloadInterface activity;
	/**
	 * Set by the request helpers to the response length plus any bytes already held.
	 * getContentLength gives -1 when the length is unknown, so the loops only publish progress
	 * while this is positive.
	 */
	public long contentLength = 1;
	private Context myCon;
	/**
	 * Set in onPostExecute so that setActivity can deliver the completion again to a newly
	 * attached callback.
	 */
	private boolean completed;
	/**
	 * Empty until doInBackground finishes, then "SUCCESS", "FAILURE", "ERROR" on cancel, an empty
	 * string, or an error message.
	 */
	private String strResult = "";
	/**
	 * Path of the file being written, or of the old copy being replaced; after success it is
	 * switched to the final file. A cancel deletes whatever it names, and getDownloadedPath
	 * returns it.
	 */
	private String strDeleteFile;
	private String strFileName;
	private String strFileVersion;
	private String strFilePath;
	/**
	 * Value of the RESTORE_STATUS response header, or "" when absent; "ERROR" sends the caller to
	 * the error-body branch.
	 */
	private String strRestoreStatus;
	boolean isFromFAV = false;
	/**
	 * "1" selects the Sync/files/temp1 folder, "0" selects files/temp1, and any other value,
	 * including the default "", selects files/temp.
	 */
	private String is_fromSync = "";
	/**
	 * When true, doInBackground uses the share server and cookie instead of account credentials.
	 */
	private boolean is_fromShareList = false;
	/**
	 * Folder part of the requested path, derived in doInBackground; "/" marks a top-level file.
	 */
	private String parentPath;
	public String getParentPath()
	{
		// Null until doInBackground has run.
		return parentPath;
	}

	/**
	 * Instantiates a new download task.
	 */
	public DownloadTask(Context myCon, DownloadInterface activity,
			boolean isFromFAV)
	{
		this.activity = activity;
		this.myCon = myCon;
		this.isFromFAV = isFromFAV;
	}

	/**
	 * Instantiates a new download task.
	 */
	public DownloadTask(Context myCon, DownloadInterface activity,
			boolean isFromFAV, String is_fromSync)
	{
		this.activity = activity;
		this.myCon = myCon;
		this.isFromFAV = isFromFAV;

		// Only this constructor sets is_fromSync; the other two leave it "", so their downloads go
		// to files/temp or, for shares, files/temp1.
		this.is_fromSync = is_fromSync;
	}
	
	public DownloadTask(Context myCon, DownloadInterface activity,
			boolean isFromFAV, boolean is_fromShareList)
	{
		this.activity = activity;
		this.myCon = myCon;
		this.isFromFAV = isFromFAV;
		this.is_fromShareList=is_fromShareList;

	}

	/**
	 * Gets the result.
	 * 
	 * @return the result
	 */
	public String getResult()
	{
		return strResult;
	}

	/*
	 * Calls before downloading the file.(non-Javadoc)
	 * 
	 * @see android.os.AsyncTask#onPreExecute()
	 */
	protected void onPreExecute()
	{
		// Runs on the UI thread before doInBackground starts.
		activity.showMyDialog();
	}

	/*
	 * do download, means it downloading file from server(non-Javadoc)
	 * 
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected Void doInBackground(String... downloadTaskParams)
	{
		// Parameters are, in order, file name, full path and version. The name and path must be
		// non-null; the version may be null.
		strFileName = downloadTaskParams[0];

		strFilePath = downloadTaskParams[1];

		strFileVersion = downloadTaskParams[2];
		if (strFileVersion == null)
			strFileVersion = "";
		// Cuts the path just before the separator that precedes the last occurrence of the name.
		// For "/docs/a.txt" and "a.txt", lastIndexOf is 6 and the result is "/docs"; for "/a.txt"
		// it is "", replaced by "/" below. If the name is not in the path, substring(0, -2)
		// throws.
		parentPath = strFilePath.substring(0,
				strFilePath.lastIndexOf(strFileName) - 1);

		
		if (parentPath.equalsIgnoreCase(""))
			parentPath = "/";

		// The chosen method's string lands in strResult, which getResult exposes once
		// onPostExecute has run.
		if (is_fromShareList) {
			strResult = getFilesFromServer_Share(strFileName,strFilePath, strFileVersion);
		}
		else
			strResult = getFileFromServer(strFileName,strFilePath, strFileVersion);

		return null;

	}

	

	@Override
	protected void onCancelled()
	{
		super.onCancelled();
		// Removes whatever strDeleteFile points to, so a cancelled download leaves no partial file
		// behind.
		deleteTemporaryFile();
	}

	/**
	 * Delete temporary file.
	 */
	private void deleteTemporaryFile()
	{
		// Null when nothing has been written or replaced yet.
		if (strDeleteFile != null)
		{
			File fileDelete = new File(strDeleteFile);
			if (fileDelete.exists())
				fileDelete.delete();
		}
	}

	/*
	 * onPostExecute- download completed. (non-Javadoc)
	 * 
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(Void v)
	{
		// Set before notifying so that a callback attached later through setActivity still
		// receives the completion.
		completed = true;
		notifyActivityTaskCompleted();
	}

	public void setActivity(DownloadInterface activity)
	{
		this.activity = activity;
		// If the task already finished, the new callback is told at once; otherwise onPostExecute
		// tells it later.
		if (completed)
		{
			notifyActivityTaskCompleted();
		}
	}

	// notify the UI, the downloading is completed.
	private void notifyActivityTaskCompleted()
	{

		try
		{
			if (null != activity)
			{
				// Passes the version, not the result; callers read getResult for the outcome. Any
				// exception from the callback is printed and swallowed.
				activity.onDownloadTaskCompleted(strFileVersion);
			}

		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// update the progress
	@Override
	protected void onProgressUpdate(Integer... values)
	{
		if (activity != null)
		{
			// values[0] is a percentage from 0 to 100 published by the download loops.
			activity.setProgress(values[0]);
		}
		super.onProgressUpdate(values);
	}

	/*
	 * Get the InputStream after validating the account.
	 */

	private InputStream OpenHttpConnectionForAccount(String urlString,
			String uName, String pwd, String fileName, String filePath,
			String version, String pvtKey, Long downloadedFilesize, String byt5)
			throws IOException
	{
		InputStream inputStream = null;
		String data = null;

		try
		{
			// Form body: uid, pwd, p (the full path), version, and pvtkey only when a key is
			// stored. URLEncoder throws NullPointerException on a null value.
			data = URLEncoder.encode("uid", "UTF-8") + "="
					+ URLEncoder.encode(uName, "UTF-8");
			data += "&" + URLEncoder.encode("pwd", "UTF-8") + "="
					+ URLEncoder.encode(pwd, "UTF-8");

			data += "&" + URLEncoder.encode("p", "UTF-8") + "="
					+ URLEncoder.encode(filePath, "UTF-8");
			data += "&" + URLEncoder.encode("version", "UTF-8") + "="
					+ URLEncoder.encode(version, "UTF-8");

			// pvtKey must not be null, since equals is called on it; getFileFromServer turns null
			// into "" before calling.
			if (!pvtKey.equals(""))
			{
				data += "&" + URLEncoder.encode("pvtkey", "UTF-8") + "="
						+ URLEncoder.encode(pvtKey, "UTF-8");
			}

			HttpsURLConnection conn = (HttpsURLConnection) new URL(urlString)
					.openConnection();
			try
			{
				// Each of the four TLS setup failures becomes an IOException, which the outer
				// catch below converts to "No Internet Connection".
				SSLSocketFactory s = Utility
						.getSSLSocketFactory_Certificate(myCon
								.getApplicationContext());
				conn.setSSLSocketFactory(s);
			} catch (CertificateException e)
			{

				throw new IOException(myCon.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e)
			{
				throw new IOException(myCon.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e)
			{
				throw new IOException(myCon.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e)
			{
				throw new IOException(myCon.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			}
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded;charset=UTF-8");

			// The server may then gzip the body; the stream is unwrapped after the
			// Content-Encoding check.
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			// Writing and closing the body sends the request; getHeaderField then waits for the
			// response headers.
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			dos.writeBytes(data);
			dos.flush();
			dos.close();
			strRestoreStatus = conn.getHeaderField("RESTORE_STATUS");
			if (strRestoreStatus == null)
			{
				strRestoreStatus = "";
			}
			// getFileFromServer always passes 0, so contentLength is just the response length.
			// With 1000 bytes held and 4000 sent, it would be 5000.
			if (downloadedFilesize == 0)
				contentLength = conn.getContentLength();
			else
			{
				contentLength = downloadedFilesize + conn.getContentLength();
			}

			// HttpsURLConnection throws IOException here for error status codes, and that also
			// ends as "No Internet Connection".
			inputStream = conn.getInputStream();
			// getting inputstream values depends upon encoding type

			String encodingType = conn.getContentEncoding();

			if (encodingType != null
					&& encodingType.equalsIgnoreCase("gzip"))
			{
				inputStream = new GZIPInputStream(inputStream);
			}
		} catch (ClientProtocolException e)
		{
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e)
		{
			// Every other I/O failure, including MalformedURLException and the TLS errors, leaves
			// as a plain IOException with this message.
			throw new IOException("No Internet Connection");
		}
		return inputStream;
	}

	/**
	 * Get the file from server.
	 * 
	 * 
	 * @param fileName
	 *            the file name
	 * @param filepath
	 *            the full path of the file
	 * @param fileVersion
	 *            the version
	 * @return the result message
	 */
	private String getFileFromServer(String fileName,String filepath,String fileVersion)
	{
		// Returned unchanged when the folder checks below reject the path.
		String result = "FAILURE";
		String targetName = fileName;
		
		File f;
		InputStream inputStream = null;
		FileOutputStream outputStream = null;

		File sdCard = Environment.getExternalStorageDirectory();
		// Missing preferences default to "", so an absent server name gives a URL with an empty
		// host.
		SharedPreferences pref = myCon.getSharedPreferences(
				"IBackupPrefFile", Context.MODE_PRIVATE);
		String uName = pref.getString("username", "");
		String pwd = pref.getString("password", "");
		String pvtkey = pref.getString("encpassword", "");
		if (pvtkey == null)
			pvtkey = "";
		// A stored key is decrypted before use; an empty one stays "" and is left out of the
		// request.
		if (pvtkey != null && !pvtkey.equalsIgnoreCase(""))
			pvtkey = Utility.getDecryptedPvtKey(
					myCon.getApplicationContext(), pvtkey);
		String domain = "";
		domain = pref.getString("servername", "");

		String urlString = "https://" + domain + "/evs/downloadFile";

		// f is the folder that will hold the file, and the full path, file name included, becomes
		// folders. With sync "0", "/docs/a.txt" gives .../files/temp1/docs/a.txt, and the file is
		// saved as .../docs/a.txt/a.txt; "/a.txt" gives .../files/temp1/a.txt.
		if(is_fromSync.equalsIgnoreCase("1"))
			if (parentPath.equalsIgnoreCase("/"))
			{
				f = new File(Utility
						.modifiedStringForLinuxSystem(sdCard.getAbsolutePath()
								+ "/Android/data/" + myCon.getPackageName()
								+ "/Sync/files/temp1/" + fileName));
			} else
			{

				f = new File(Utility
						.modifiedStringForLinuxSystem(sdCard.getAbsolutePath()
								+ "/Android/data/" + myCon.getPackageName()
								+ "/Sync/files/temp1" + filepath));
			}
		else if(is_fromSync.equalsIgnoreCase("0"))
		{
			if (parentPath.equalsIgnoreCase("/"))
			{
				f = new File(Utility
						.modifiedStringForLinuxSystem(sdCard.getAbsolutePath()
								+ "/Android/data/" + myCon.getPackageName()
								+ "/files/temp1/" + fileName));
			} else
			{

				f = new File(Utility
						.modifiedStringForLinuxSystem(sdCard.getAbsolutePath()
								+ "/Android/data/" + myCon.getPackageName()
								+ "/files/temp1" + filepath));
			}
		}else
		{
			
			
			if (parentPath.equalsIgnoreCase("/"))
			{
				f = new File(Utility
						.modifiedStringForLinuxSystem(sdCard.getAbsolutePath()
								+ "/Android/data/" + myCon.getPackageName()
								+ "/files/temp/" + fileName));
			} else
			{

				f = new File(
				
						Utility.modifiedStringForLinuxSystem(sdCard.getAbsolutePath()
								+ "/Android/data/" + myCon.getPackageName()
								+ "/files/temp" + filepath));
			}
			
		}
		try
		{
			// Waits two seconds on the background thread before any file or network work; an
			// interrupt is only printed.
			Thread.sleep(2000);
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		
		String tempFolder;
		// Uses the same choice as the branches above, so the containment check uses the root that
		// f was built from.
		if (is_fromSync.equalsIgnoreCase("1"))
			tempFolder = "/Sync/files/temp1";
		else if (is_fromSync.equalsIgnoreCase("0"))
			tempFolder = "/files/temp1";
		else
			tempFolder = "/files/temp";
		File baseFolder = new File(Utility
				.modifiedStringForLinuxSystem(sdCard.getAbsolutePath()
						+ "/Android/data/" + myCon.getPackageName()
						+ tempFolder));
		File file_restore_temp = new File(f + "/"
				+ Utility.modifiedStringForLinuxSystem(fileName));
		// Canonical paths reject a folder that leaves the temp root, or a file that leaves f, such
		// as a path with ".." segments.
		if (!isInsideFolder(baseFolder, f)
				|| !isInsideFolder(f, file_restore_temp))
		{
			return result;
		}
		// The result of mkdirs is not checked; a missing folder shows up when the output stream is
		// opened.
		if (!f.exists()) {
			f.mkdirs();
		}
		
		// An earlier copy is removed so that the rename below can succeed; strDeleteFile points at
		// it meanwhile.
		if(file_restore_temp.exists()&&file_restore_temp.canRead())
		{
		//delete the same file if its exist
		strDeleteFile = file_restore_temp.getAbsolutePath();
		
		file_restore_temp.delete();
		}

		File file_restore;
		// Stays 0 on this path, so the whole file is requested and contentLength is the plain
		// response length.
		Long downloadedFilesize = new Long(0);

		try
		{

			inputStream = OpenHttpConnectionForAccount(urlString, uName,
					pwd, fileName, filepath, fileVersion, pvtkey,
					downloadedFilesize, "");
			BufferedInputStream bis = new BufferedInputStream(inputStream);

			byte[] buffer = new byte[8192];
			int bytesRead = 0;

			// The error body is read fully as UTF-8 and parsed by XmlResponseHandler; no file is
			// written in this branch.
			if (strRestoreStatus.equalsIgnoreCase("ERROR"))
			{
				ByteArrayOutputStream bao = new ByteArrayOutputStream();
				int len = 0;
				byte[] errorBuffer = new byte[8192];
				while ((len = inputStream.read(errorBuffer)) >= 0)
				{
					bao.write(errorBuffer, 0, len);
				}
				byte[] bb = bao.toByteArray();
				String str = new String(bb, "UTF-8");

				if (str.trim().equals(""))
				{
					result = "Server not responding";
				} else
				{
					XmlResponseHandler xmlParser = new XmlResponseHandler(8, myCon);
					xmlParser.parseString(str);
					if (xmlParser.getErrorMessage()
							.equalsIgnoreCase(
									"invalid username or password"))
					{
						result = "Enter a valid username/email or password to access your account";

					}else if(xmlParser.getErrorMessage().indexOf("INVALID SERVER ADDRESS")!=-1)
					{
						// Starts a background refresh of the server address and returns an empty
						// result without waiting for it.
						getServerThreadCall();
						result = "";
					}else {

						result = xmlParser.getErrorMessage();
					}
				}
			} else
			{
				// Checked before any file is created, so a cancel here leaves nothing to delete.
				if (isCancelled())
				{
					return "ERROR";
				}

				// first try to write the temporary file
				try
				{
					// The whole file is requested, so a tempfile.file left by an earlier
					// download is overwritten. strDeleteFile is set first so that a cancel
					// deletes this file.
					strDeleteFile = f + "/tempfile.file";
					outputStream = new FileOutputStream(strDeleteFile, false);
				} catch (Exception e)
				{
					// fall back to a new file named by the extension
					targetName = "sdsdsdf."
							+ fileName.substring(fileName.lastIndexOf(".") + 1);
					// Fallback name from the extension: "photo.jpg" gives "sdsdsdf.jpg", and a
					// name without a dot gives "sdsdsdf." plus the whole name. Both the raw and
					// the modified name must stay inside f.
					if (!isInsideFolder(f, new File(f + "/" + targetName))
							|| !isInsideFolder(f, new File(f + "/"
									+ Utility.modifiedStringForLinuxSystem(targetName))))
					{
						// Reported as "Unable to download the file" by the catch below.
						throw new FileNotFoundException(targetName);
					}
					strDeleteFile = f + "/" + targetName;
					outputStream = new FileOutputStream(strDeleteFile);
				}

				// The loop ends when read returns -1 at end of stream.
				bytesRead = bis.read(buffer);
				while (bytesRead > 0)
				{

					downloadedFilesize += bytesRead;
					outputStream.write(buffer, 0, bytesRead);
					// The multiplication is done on the Long before the int cast, so large files
					// do not overflow. For example, 300000 of 1200000 bytes gives 25. A gzip answer's
					// length is the compressed one, or none: progress stops at 100 or is not shown.
					if (contentLength > 0)
						publishProgress((int) Math.min(100, (downloadedFilesize * 100) / (contentLength)));

					// Cancellation is checked after each chunk of up to 8192 bytes; the partial
					// file stays for onCancelled to delete.
					if (isCancelled())
					{
						inputStream.close();
						bis.close();
						outputStream.close();
						return "ERROR";
					}
					bytesRead = bis.read(buffer);
				}

				// The finally block closes these streams again; a second close is ignored there.
				if (inputStream != null)
				{
					inputStream.close();
				}
				if (bis != null)
				{
					bis.close();
				}
				if (outputStream != null)
				{
					outputStream.close();
				}

				// downloadedFile is the file just written, either tempfile.file or the fallback.
				// strDeleteFile then names the final file so that getDownloadedPath returns it.
				File downloadedFile = new File(strDeleteFile);
				strDeleteFile = f + "/"
						+ Utility.modifiedStringForLinuxSystem(targetName);

				file_restore = new File(strDeleteFile);

				// The old copy was deleted earlier, so the rename normally runs. In the fallback
				// case the final path equals the written file, which already exists and keeps its
				// fallback name.
				if (!file_restore.exists())
				{
					downloadedFile.renameTo(file_restore);

				}
				// Set once the stream is fully written, whatever renameTo returned.
				result = "SUCCESS";

				
			}

		} catch (ClientProtocolException e)
		{
			// Request failures reach here only as ClientProtocolException or as the plain
			// IOException from the helper, which falls to the last catch.
			result = "Protocol not working(401 Unauthorised.) ";

		} catch (MalformedURLException e)
		{
			result = "Invalid Url";

		} catch (ProtocolException e)
		{
			result = "Protocol not working(2000 Connection failed.) ";

		} catch (FileNotFoundException e)
		{
			result = "Unable to download the file";

		} catch (Exception e)
		{
			result = "Operation failed.Try again.";

		} finally
		{
			// Errors while closing are ignored; bis wraps inputStream and is not closed here.
			try
			{

				if (inputStream != null)
				{
					inputStream.close();
				}
				if (outputStream != null)
				{
					outputStream.close();
				}
			} catch (Exception e)
			{
			}

		}

		return result;
	}

	// download file from share server
	/**
	 * Get the file from the share server.
	 * 
	 * 
	 * @param filename
	 *            the file name
	 * @param filepath
	 *            the full path of the file
	 * @param fileVersion
	 *            the version
	 * @return the result message
	 */

	public String getFilesFromServer_Share(String filename,
			String filepath, String fileVersion) {
		// Stays "" when the server reports an invalid server address, because that branch sets no
		// message here.
		String result = "";
		String targetName = filename;
		File f;
		InputStream inputStream = null;
		FileOutputStream outputStream = null;
		Long downloadedFileSize = new Long(0);

		File sdCard = Environment.getExternalStorageDirectory();
		SharedPreferences pref = myCon.getSharedPreferences(
				"IBackupPrefFile", Context.MODE_PRIVATE);
		// The share cookie goes in a Cookie header instead of credentials; the server comes from
		// shareevsserver.
		String sharecookie = pref.getString("sharecookie", "");
		String sharedevsserver = pref.getString("shareevsserver", "");

		String urlString = "https://" + sharedevsserver
				+ "/evs/downloadFile";

		// Same folder layout as the "0" branch of getFileFromServer, always under files/temp1.
		if (parentPath.equalsIgnoreCase("/")) {
			f = new File(Utility.modifiedStringForLinuxSystem(sdCard
					.getAbsolutePath()
					+ "/Android/data/"
					+ myCon.getPackageName() + "/files/temp1/" + filename));
		} else {

			f = new File(Utility.modifiedStringForLinuxSystem(sdCard
					.getAbsolutePath()
					+ "/Android/data/"
					+ myCon.getPackageName()
					+ "/files/temp1"
					+ filepath));
		}
		try
		{
			Thread.sleep(2000);
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		File baseFolder = new File(Utility.modifiedStringForLinuxSystem(sdCard
				.getAbsolutePath()
				+ "/Android/data/"
				+ myCon.getPackageName() + "/files/temp1"));
		if (!isInsideFolder(baseFolder, f)
				|| !isInsideFolder(f, new File(f + "/"
						+ Utility.modifiedStringForLinuxSystem(filename)))) {
			// Unlike the account path, a rejected path returns this message rather than "FAILURE".
			return "Unable to download the file";
		}
		if (!f.exists()) {
			f.mkdirs();
		}

		// The .nomedia marker tells Android media scanning to skip the folder; a creation failure
		// is only printed.
		File nomedia = new File(f, ".nomedia");

		if (!nomedia.exists()) {
			try {
				nomedia.createNewFile();

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		File file_restore_temp = new File(f + "/"
				+ Utility.modifiedStringForLinuxSystem(filename));
		if (file_restore_temp.exists() && file_restore_temp.canRead()) {
			// delete the same file if its exist
			strDeleteFile = file_restore_temp.getAbsolutePath();           
			file_restore_temp.delete();
		}

		File file_restore;
		
		try {

			// A tempfile.file left by an earlier run is resumed: its size becomes the Range start.
			// Long.parseLong throws on a non-numeric size, and the last catch turns that into
			// "Operation failed.Try again.".
			File tempFile = new File(f + "/tempfile.file");

			// resume from the size of an earlier partial download
			if (tempFile.exists()) {

				downloadedFileSize = Long.parseLong(Utility
						.getFileSize(f + "/tempfile.file"));
			}

			// With 4096 bytes held and 12000 sent, contentLength is 16096; after a first 8192-byte
			// chunk progress is 12288 * 100 / 16096 = 76.
			inputStream = OpenHttpConnectionForFileDownload_share(urlString,
					sharecookie, filepath, fileVersion,
					downloadedFileSize, "");
			BufferedInputStream bis = new BufferedInputStream(inputStream);

			byte[] buffer = new byte[8192];
			int bytesRead = 0;

			if (strRestoreStatus.equalsIgnoreCase("ERROR")) {
				{

					ByteArrayOutputStream bao = new ByteArrayOutputStream();
					int len = 0;
					byte[] errorBuffer = new byte[8192];
					while ((len = inputStream.read(errorBuffer)) >= 0) {
						bao.write(errorBuffer, 0, len);
					}
					byte[] bb = bao.toByteArray();
					String str = new String(bb, "UTF-8");

					if (str.trim().equals("")) {
						result = "Server not responding";
					} else {
						XmlResponseHandler xmlParser = new XmlResponseHandler(8, myCon);
						xmlParser.parseString(str);
						if (xmlParser.getErrorMessage().equalsIgnoreCase(
								"invalid username or password")) {
							result = "Enter a valid username/email or password to access your account";

						}
						else if(xmlParser.getErrorMessage().indexOf("INVALID SERVER ADDRESS")!=-1)
						{
							// Starts the background server-address refresh and leaves result as
							// "".
							getServerThreadCall();
						}else {

							result = xmlParser.getErrorMessage();
						}
					}
				}

			} else {
				if (isCancelled()) {
					return "ERROR";
				}

				// first try to append to the temporary file
				try
				{
					strDeleteFile = f + "/tempfile.file";
					// Append mode puts new bytes after the held ones, matching the Range start
					// sent in the request.
					outputStream = new FileOutputStream(strDeleteFile, true);
				} catch (Exception e)
				{
					// fall back to a new file named by the extension
					targetName = "sdsdsdf."
							+ filename.substring(filename.lastIndexOf(".") + 1);
					if (!isInsideFolder(f, new File(f + "/" + targetName))
							|| !isInsideFolder(f, new File(f + "/"
									+ Utility.modifiedStringForLinuxSystem(targetName))))
					{
						throw new FileNotFoundException(targetName);
					}
					strDeleteFile = f + "/" + targetName;
					outputStream = new FileOutputStream(strDeleteFile);
				}

				bytesRead = bis.read(buffer);
					while (bytesRead > 0)
					{

						downloadedFileSize += bytesRead;
						outputStream.write(buffer, 0, bytesRead);
						if (contentLength > 0)
							publishProgress((int) Math.min(100, (downloadedFileSize * 100) / (contentLength)));

						if (isCancelled())
						{
							inputStream.close();
							bis.close();
							outputStream.close();
							return "ERROR";
						}
						bytesRead = bis.read(buffer);
					}

					if (inputStream != null)
					{
						inputStream.close();
					}
					if (bis != null)
					{
						bis.close();
					}
					if (outputStream != null)
					{
						outputStream.close();
					}

					// Same rename step as getFileFromServer; on success tempfile.file is moved, so
					// the next download starts from 0.
					File downloadedFile = new File(strDeleteFile);
					strDeleteFile = f + "/"
							+ Utility.modifiedStringForLinuxSystem(targetName);
					file_restore = new File(strDeleteFile);

					if (!file_restore.exists())
					{
						downloadedFile.renameTo(file_restore);

					}
					result = "SUCCESS";
				
					
				
			}

		} catch (ClientProtocolException e) {
			result = "Protocol not working(401 Unauthorised.) ";
			
		} catch (MalformedURLException e) {
			result = "Invalid Url";
			
		} catch (ProtocolException e) {
			result = "Protocol not working(2000 Connection failed.) ";
			
		} catch (FileNotFoundException e) {
			result = "Unable to download the file";
			
		} catch (Exception e) {
			result = "Operation failed.Try again.";
			
		} finally {
			try {

				if (inputStream != null) {
					inputStream.close();
				}
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (Exception e) {
			}

		}
		
		return result;
	}


	/**
	 * Same request steps as OpenHttpConnectionForAccount, but the body carries only p and version,
	 * and identity travels in the Cookie header.
	 */
	private InputStream OpenHttpConnectionForFileDownload_share(
			String urlString, String sharecookie, String filepath,
			String fileVersion, Long downloadedFileSize,String rangeEnd
)throws IOException
	{
		InputStream in = null;
		String data = null;

		try
		{
			// urlencoding all the parameters
			data = URLEncoder.encode("p", "UTF-8") + "="
					+ URLEncoder.encode(filepath, "UTF-8");
			data += "&" + URLEncoder.encode("version", "UTF-8") + "="
					+ URLEncoder.encode(fileVersion, "UTF-8");

			
			// format the URL connection
			HttpsURLConnection conn = (HttpsURLConnection) new URL(urlString)
					.openConnection();
			try
			{
				SSLSocketFactory s = Utility
						.getSSLSocketFactory_Certificate(myCon
								.getApplicationContext());
				conn.setSSLSocketFactory(s);
			} catch (CertificateException e)
			{
				throw new IOException(myCon.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e)
			{
				throw new IOException(myCon.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e)
			{
				throw new IOException(myCon.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e)
			{
				throw new IOException(myCon.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			}
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded;charset=UTF-8");
			
			
			// add byte for handling partial file download
			conn.setRequestProperty("Range", "bytes=" + downloadedFileSize.toString() + "-"
			+ rangeEnd);
			conn.setRequestProperty("Cookie", sharecookie);

			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			dos.writeBytes(data);
			dos.flush();
			dos.close();
			strRestoreStatus = conn.getHeaderField("RESTORE_STATUS");
			if (strRestoreStatus == null) {
				strRestoreStatus = "";
			}

			// Adds the held bytes so that progress is measured against the whole file, not only
			// the remainder.
			if (downloadedFileSize == 0)
				contentLength = conn.getContentLength();
			else {
				contentLength = downloadedFileSize + conn.getContentLength();
			}
			in = conn.getInputStream();
			// getting inputstream values depends upon encoding type

			String encodingType = conn.getContentEncoding();

			if (encodingType != null
					&& encodingType.equalsIgnoreCase("gzip"))
			{
				in = new GZIPInputStream(in);
			}

		} catch (ClientProtocolException e) {
			// As in the account helper, every other I/O failure leaves as "No Internet
			// Connection".
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			throw new IOException("No Internet Connection");
		}
		return in;
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before comparing.
	 */
	private static boolean isInsideFolder(File base, File target)
	{
		try
		{
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			// Appending the separator stops prefix matches: base "/x/temp1" does not contain
			// "/x/temp10/f". A path equal to the base counts as inside.
			return targetPath.equals(basePath)
					|| targetPath.startsWith(basePath + File.separator);
		} catch (IOException e)
		{
			// A path that cannot be resolved counts as outside.
			return false;
		}
	}

	public String getDownloadedPath()
	{
		// Null before any write; after success it names the final file, and after a failure the
		// last file written or replaced.
		return strDeleteFile;
	}

	public String getFileName()
	{
		// Null until doInBackground has run; the same holds for getFullPath.
		return strFileName;
	}

	public String getFullPath()
	{
		return strFilePath;
	}

	public void updateCacheDetailsInDB(String strFilename, String path)
	{
	}
	/**
	 * Re-reads the stored credentials on a separate thread and calls
	 * AccountLoginHelper.fetchServerAddress, so the network call stays off the calling thread.
	 */
	private void getServerThreadCall()
	{
		Runnable ServerThread = new Runnable()
		{
			@Override
			public void run()
			{
				SharedPreferences pref = myCon.getSharedPreferences(
						"IBackupPrefFile", Context.MODE_PRIVATE);
				String userName = pref.getString("username", "");
				String password = pref.getString("password", "");

				AccountLoginHelper.fetchServerAddress(userName, password, myCon);

			}

		};
		/* Start the thread created above. */
		final Thread thread = new Thread(ServerThread);
		// The thread is not joined; the download method returns its result before the refresh
		// finishes.
		thread.start();

	}

}
