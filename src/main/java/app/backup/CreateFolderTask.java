/*
 * Creates a remote folder on a background thread and reports the outcome to a callback. The caller
 * executes it with a parent path and a folder name. onPreExecute signals the start, and
 * doInBackground first checks the local file database, contacting the server only when the folder
 * is not recorded there. onPostExecute then signals the finish. The server call posts the account
 * credentials and an optional decrypted private key over HTTPS, reads the XML reply and maps its
 * result code to a user-facing message, which callers read through the getters after the finish
 * callback.
 */
package app.backup;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.dordero.android.ibackup.activity.R;

import com.dordero.android.ibackup.activity.database.DbFileInfo;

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

public class CreateFolderTask extends AsyncTask<String, Void, Void> {
	/**
	 * Outcome read by getResultStatus. It holds a server result code such as SUCCESS, EXISTS, FAIL
	 * or ERROR, "fail" for a folder already known locally, null for a blank reply, or an error
	 * text when an exception was caught.
	 */
	private String status;
	private BackupCallback listener;
	private String path;
	private String folderName;
	String message = "";
	Context context;
	private DbFileInfo folderChecker;
	private boolean finished = false;


	public CreateFolderTask(Context context, BackupCallback listener) {
		super();
		this.listener = listener;
		this.context=context;
		folderChecker = new DbFileInfo(context);
	}


	/**
	 * Sends the URL-encoded form and returns the response body stream, unwrapped from gzip when
	 * the server marks it so; the caller reads and closes it. Certificate setup failures surface
	 * as an IOException whose message is the client_certificate_exception string, which
	 * createFolder matches to tell them apart from network errors.
	 */
	private InputStream postForm(String adminurl, String uid, String pwd,
			String path, String folderName,String pvtkey) throws IOException {
		String url = adminurl;
		String postParams ="";
		InputStream inputStream = null;
		try {

			postParams = "uid=" + URLEncoder.encode(uid, "UTF-8") + "&pwd="
					+ URLEncoder.encode(pwd, "UTF-8") + "&p="
					+ URLEncoder.encode(path, "UTF-8") + "&foldername="
					+ URLEncoder.encode(folderName, "UTF-8") ;

			// The private key field is sent only for accounts that have one; an empty key leaves
			// the field out entirely.
			if(pvtkey.length()>0)
				postParams += "&pvtkey=" + URLEncoder.encode(pvtkey, "UTF-8") ;
			
			URL obj = new URL(url);
			HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();
			
			try{
				con.setSSLSocketFactory(Utility.createPingSocketFactory(context.getApplicationContext()));
			} catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException certException) {
				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}

			con.setRequestMethod("POST");
			con.setRequestProperty("Accept-Encoding", "gzip");
			con.setUseCaches(false);
			con.setDoInput(true);
			con.setDoOutput(true);
			DataOutputStream wr = new DataOutputStream(con.getOutputStream());
			wr.writeBytes(postParams);
			wr.flush();
			wr.close();

			inputStream = con.getInputStream();

			String contentEncoding = con.getContentEncoding();
			if (contentEncoding != null
					&& contentEncoding.equalsIgnoreCase("gzip")) {
				inputStream = new GZIPInputStream(inputStream);
			}

		} catch (ClientProtocolException ce) {
			throw new ClientProtocolException(ce.getMessage());
		} catch (IOException ie) {
			throw ie;
		}

		return inputStream;
	}

	private String createFolder() {

		String result = "Operation failed.Try again.";
		SharedPreferences prefs = AppPreferences.getPreferences();

		String uid = prefs.getString("username", "");

		String pwd = prefs.getString("password", "");

		String servername = prefs.getString("servername", "");

		String path =this.path;
		String production = "sc";
		// encpassword is stored encrypted and is decrypted before sending; an empty value means
		// the account has no private key.
		String pvtkey=prefs.getString("encpassword", "");
		if(pvtkey!=null && !pvtkey.equalsIgnoreCase("")){
			pvtkey=Utility.decryptPassword(context.getApplicationContext(), pvtkey);
		}


		// The endpoint is the stored server name followed by the fixed /sc/evs/createFolder path.
		String adminurl = "https://"
				+ prefs.getString("servername", servername) + "/" + production
				+ "/evs/createFolder";
		InputStream inputStream = null;
		ByteArrayOutputStream outstream = null;

		try {
			inputStream = postForm(adminurl, uid, pwd, path, folderName,pvtkey);
			outstream = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int len = 0;
			while ((len = inputStream.read(buffer)) >= 0)
				outstream.write(buffer, 0, len);

			byte[] data = outstream.toByteArray();
			String xmlData = new String(data, "UTF-8");
			// A blank reply yields a null status, which the caller sees through getResultStatus.
			if (xmlData.trim().equals("")) {
				result = null;
				message = "Server not responding";
				return result;
			} else {
				XmlResponseHandler handler=new XmlResponseHandler(8,context);
				handler.parseString(xmlData);

				result = handler.getResult();
				if (result.equalsIgnoreCase("SUCCESS")) {
					message = "";
					return result;
				} else if (result.equalsIgnoreCase("EXISTS")){
					message = "File/folder already exists.";
					return result;
				}else if (result.equalsIgnoreCase("FAIL")){
					message =handler.getErrorMessage();
					return result;
				}else if (result.equalsIgnoreCase("ERROR")){
					message=handler.getErrorMessage();
					// An invalid-address error starts a background refresh of the stored server
					// address but still returns ERROR for this attempt, so only later calls can
					// use the refreshed address.
					if(message.indexOf("INVALID SERVER ADDRESS")!=-1)
					{
						reloginAsync();
					}
				}
				return result;
			}

		} catch (ClientProtocolException ce) {
			message = "Protocol not working(401 Unauthorised.) ";
			return "Protocol not working(401 Unauthorised.) ";
		} catch (IOException ie) {
			String certMessage = context.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
			// Here the status equals the message, so callers see either the certificate text or a
			// generic no-connection text as the status.
			message = certMessage.equals(ie.getMessage()) ? certMessage : "No Internet Connection";
			return message;
		} catch (Exception e) {
			message = "Operation failed.Try again.";
			return "Operation failed.Try again.";
		}

		finally
		{
			try{
				inputStream.close();
				outstream.close();
			}catch(Exception ex){

			}
		}
	}
	private void reloginAsync()
	{
		// The address lookup runs on a new thread, so createFolder returns without waiting for it.
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				SharedPreferences prefs = AppPreferences.getPreferences();
				String uid = prefs.getString("username", "");
				String pwd = prefs.getString("password", "");
				AccountLoginHelper.fetchServerAddress(uid, pwd, context);
			}
		};
		(new Thread(runnable)).start();
	}
	private void notifyListener() {
		if (listener != null) {
			listener.onFinish();
		}
	}
	
	@Override
	protected Void doInBackground(String... params) {
		path = params[0];
		folderName = params[1];
		// A folder already recorded locally short-circuits the request: status becomes "fail" and
		// no network call is made.
		boolean isExist = folderChecker.isDirectoryPresent(path, folderName);
		if (isExist) {
			status = "fail";
			message = "Folder already exists";
			return null;
		}
		status = createFolder();
		return null;
	}
	
	public String getMessage() {
        return message;
	}

    public String getFolderName() {
        return folderName;
    }

    public String getResultStatus(){
		return status;
	}

	@Override
	protected void onPostExecute(Void result) {
		// Runs on the main thread after doInBackground, so status and message are already set when
		// the listener's onFinish reads them.
		finished = true;
		notifyListener();
	}

	@Override
	protected void onPreExecute() {
		listener.onStart();
	}
}
