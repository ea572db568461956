/*
 * Sends a star value for a list of file paths to the server's updateStar endpoint in the
 * background, then reports the outcome to an UpdateStarInterface callback. doInBackground unpacks
 * the credentials, star value and paths into fields, and sendStarInfoToServer posts them through
 * OpenHttpConnectionForStarred. It then buffers the reply and parses it with XMLParser.
 * strErrorMessage is written on the worker thread and read later by onPostExecute on the UI
 * thread. A reply containing "INVALID SERVER ADDRESS" starts a separate thread that asks HttpUtils
 * for the server address again.
 */
package com.dordero.android.ibackup.activity.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.dordero.android.ibackup.activity.R;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

public class UpdateStarTask extends AsyncTask<Object, Void, String>
{
	/**
	 * Receives either the server status or strErrorMessage, together with the same path array that
	 * was sent.
	 */
	UpdateStarInterface updateStarCallback = null;
	/**
	 * Filled during sendStarInfoToServer and handed to onFailure; it stays empty when the status
	 * is SUCCESS.
	 */
	String strErrorMessage = "";
	Context myCon = null;
	String isSyncFile = "0";

	String strUsername = "";
	String strPassword = "";
	String strEvsServerName = "";
	String strEncPass = "";

	/*
	 * Send to service in following order. All data type is String 0) username 1)
	 * password 2) evs server 3) encryption password 4) isSync 5) star
	 */
	String[] parameters;

	String strStar = "";

	/*
	 * File paths
	 */
	String[] strpaths;

	String[] param = null;

	public UpdateStarTask(UpdateStarInterface updateReturnCallback,
			Context _myCon)
	{
		updateStarCallback = updateReturnCallback;
		strErrorMessage = "";
		myCon = _myCon;
	}

	public UpdateStarTask(UpdateStarInterface updateReturnCallback,
			Context _myCon, String _isSync)
	{
		updateStarCallback = updateReturnCallback;
		strErrorMessage = "";
		myCon = _myCon;
		isSyncFile = _isSync;
	}

	/*
	 * Returns the response status from the server, for example "SUCCESS",
	 * "FAIL" or "EXISTS". It returns an empty string if no response was read.
	 */
	@Override
	protected String doInBackground(Object... strRenameParams)
	{
		// Index 0 must be a String[] with at least six entries in the order documented on
		// parameters, and index 1 must be the String[] of paths.
		parameters = (String[]) strRenameParams[0];
		strUsername = parameters[0];
		strPassword = parameters[1];
		strEvsServerName = parameters[2];
		strEncPass = parameters[3];
		strStar = parameters[5];
		strpaths = ((String[]) strRenameParams[1]);
		// Kept so both callbacks can tell the caller which paths the result belongs to.
		param = strpaths;
		return sendStarInfoToServer();
	}

	@Override
	protected void onPostExecute(String result)
	{

		// Only a case-insensitive SUCCESS goes to onSuccess. EXISTS, FAIL, ERROR, an empty result
		// and any other text go to onFailure.
		if (result.equalsIgnoreCase("success"))
		{
			updateStarCallback.onSuccess(result, param);
		}
		else
		{
			updateStarCallback.onFailure(strErrorMessage, param);
		}
	}

	public void execute(FileListAdapter_new.EditModeHashmap hashmap)
	{
	}

	@Override
	protected void onPreExecute()
	{
	}

	private String sendStarInfoToServer()

	{

		SharedPreferences prefs = myCon.getSharedPreferences("IBackupPrefFile",
				0);
		// The stored "servername" preference wins, and the server passed in the parameters is used
		// only when that preference is absent.
		strEvsServerName = prefs.getString("servername", strEvsServerName);

		String urlStr = "https://" + strEvsServerName + "/sc/evs/updateStar";

		String responseFromSC = "";
		XMLParser parser = null;
		InputStream in = null;
		ByteArrayOutputStream baos = null;
		try
		{

			in = OpenHttpConnectionForStarred(urlStr, strUsername,
					strPassword, strEncPass, strpaths, strStar);

			baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len = 0;
			// Reads until read returns -1, and a zero-length read simply loops again.
			while ((len = in.read(buffer)) >= 0)
			{
				baos.write(buffer, 0, len);
			}
			byte[] bytResponseFromServer = baos.toByteArray();
			String responseContent = new String(bytResponseFromServer, "UTF-8");
			// A whitespace-only reply counts as no answer, so the empty responseFromSC is returned
			// and onPostExecute reports a failure.
			if (responseContent.trim().equals(""))
			{

				strErrorMessage = "Server not responding";
				return responseFromSC;
			}
			parser = new XMLParser(8, myCon);
			parser.parseDocument(responseContent);
			responseFromSC = parser.getResponse();
			if (responseFromSC.equalsIgnoreCase("SUCCESS"))
			{
				// success
				strErrorMessage = "";
			}
			else if (responseFromSC.equalsIgnoreCase("EXISTS"))
			{
				// File or folder already exists, treated as a failure
				strErrorMessage = "File/folder already exists.";
			}
			else if (responseFromSC.equalsIgnoreCase("FAIL"))
			{
				strErrorMessage = parser.getErrorMessage();
			}
			else if (responseFromSC.indexOf("INVALID SERVER ADDRESS") != -1)
			{
				// Runs in its own thread, so this task does not wait for it, and the current
				// status is still returned unchanged.
				getServerThreadCall();
			}
			else if (responseFromSC.equalsIgnoreCase("ERROR"))
			{
				strErrorMessage = parser.getErrorMessage();
			}
		}
		catch (ClientProtocolException e)
		{
			responseFromSC = "Protocol not working(401 Unauthorised.) ";

		}
		catch (IOException e)
		{
			String exceptionErrorMessage = e.getMessage();

			// OpenHttpConnectionForStarred turns certificate setup errors into IOExceptions
			// carrying exactly this string, so matching the message is what separates them from
			// other I/O errors.
			if (exceptionErrorMessage != null
					&& exceptionErrorMessage.equalsIgnoreCase(myCon.getResources()
					.getString(R.string.client_certificate_exception)))
			{
				strErrorMessage = exceptionErrorMessage;
			}
			else
			{
				strErrorMessage = "No Internet Connection";
			}
		}
		catch (Exception e)
		{
			strErrorMessage = "Operation failed.Try again.";
		}
		finally
		{
			// If opening the connection failed, in and baos are null; the exception from closing
			// them is absorbed by the empty catch.
			try
			{
				in.close();
				baos.close();
			}
			catch (Exception e)
			{

			}

		}

		return responseFromSC;

	}

	private InputStream OpenHttpConnectionForStarred(String urlStr, String username,
			String password, String privateKey, String[] path, String star) throws IOException
	{
		InputStream in = null;

		// Builds a form-encoded body. For example, user "a b", star "1" and paths {"/x", null}
		// give "uid=a+b&pwd=…&star=1&p=%2Fx".
		String paramStr = "uid=" + URLEncoder.encode(username, "UTF-8");
		paramStr += "&pwd=" + URLEncoder.encode(password, "UTF-8");
		paramStr += "&star=" + URLEncoder.encode(star, "UTF-8");
		int i = 0;
		// Stops at the first null, so a path array may be padded with trailing nulls, and only the
		// entries before that null are sent.
		while (i < path.length)
		{
			if (path[i] == null)
			{
				break;
			}
			paramStr += "&p=" + URLEncoder.encode(path[i], "UTF-8");
			i++;
		}

		// pvtkey is added only when an encryption password was supplied.
		if (!privateKey.equals(""))
		{
			paramStr += "&pvtkey="
					+ URLEncoder.encode(privateKey,"UTF-8");

		}

		URL url = null;
		HttpsURLConnection conn = null;

		try
		{
			url = new URL(urlStr);

			conn = (HttpsURLConnection) url.openConnection();

					try 
			{
				// Each of the four checked exceptions below is rethrown as an IOException with the
				// client_certificate_exception text that sendStarInfoToServer checks for.
				conn.setSSLSocketFactory(Utility
						.getSSLSocketFactory_Certificate(myCon
								.getApplicationContext()));
			}
			catch (CertificateException e) 
			{
				throw new IOException(myCon.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			}
			catch (NoSuchAlgorithmException e) 
			{
				throw new IOException(myCon.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			}
			catch (KeyStoreException e) 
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
			// Asks for a compressed reply, and the stream is wrapped in GZIPInputStream only when
			// the Content-Encoding header says gzip.
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			DataOutputStream oStr = new DataOutputStream(conn.getOutputStream());

			// writeBytes keeps only the low byte of each char, which holds here because URLEncoder
			// output is ASCII.
			oStr.writeBytes(paramStr);
			oStr.flush();
			oStr.close();
	
			in = conn.getInputStream();
			String gzipHdr = conn.getContentEncoding();
			if (gzipHdr != null && gzipHdr.equalsIgnoreCase("gzip"))
			{
				in = new GZIPInputStream(in);
			}
			return in;
		}
		catch (ClientProtocolException e)
		{
			throw new ClientProtocolException(e.getMessage());
		}
		catch (IOException e)
		{
			// Logs the failure and rethrows it. A null message is replaced by
			// server_error_connection_msg, but the caller still shows "No Internet Connection" for
			// anything other than the certificate text.
			String err = e.getMessage();
			AppLogger.log(
					myCon,
					"UpdateStarTask -> Exception in open connection : error = "
							+ err + " stack trace = "
							+ Utility.getStackTrace(e));
			if (err != null)
			{
				throw new IOException(err);
			}
			else
			{
				throw new IOException(myCon.getResources().getString(
						R.string.server_error_connection_msg));
			}
		}

	}

	private void getServerThreadCall()

	{

		Runnable runnable = new Runnable()
		{

			@Override
			public void run()
			{
				SharedPreferences prefs = myCon.getSharedPreferences(
						"IBackupPrefFile", 0);
				// Uses the stored login, not the credentials that were passed to this task.
				String username = prefs.getString("username", "");
				String password = prefs.getString("password", "");
				HttpUtils.getServerAddress(username, password, myCon);
			}
		};
		Thread myThread = new Thread(runnable);
		myThread.start();

	}

}
