/*
 * Runs a local SQL search and, when it returns no rows, asks the server to search by key, then
 * runs the query again. buildCursor drives this. performSearch posts the request through
 * openSearchStream and lets XmlResponseHandler store the results in the database. It turns the
 * outcome into resultMsg, which getResultMessage returns. A server error containing INVALID SERVER
 * ADDRESS also starts a background address refresh through validateCredentialsAsync.
 */
package app.cursor;

import com.dordero.android.ibackup.activity.cursorloader.AbstractCursorLoader;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.dordero.android.ibackup.activity.R;

import app.backup.AppPreferences;
import app.backup.XmlResponseHandler;
import app.backup.AccountLoginHelper;
import app.backup.Utility;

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
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

public class SearchCursor extends AbstractCursorLoader {
	SQLiteOpenHelper db = null;
	String sql = null;
	String[] args = null;
	String key = null;
	String err = null;
	/**
	 * "SUCCESS" when local rows exist; otherwise whatever performSearch returned, which can be
	 * null.
	 */
	String resultMsg = "";

	Context ctx = null;

	public SearchCursor(Context context, SQLiteOpenHelper database,
			String sql, String[] args, String key) {
		super(context);
		
		this.db = database;
		this.sql = sql;
		this.args = args;
		this.key = key;
		this.ctx = context;
	}

	/**
	 * Posts uid, pwd, searchkey and p="/" over HTTPS and asks for gzip, decoding the response when
	 * the server uses it. Every IOException, including a socket factory setup failure, is rethrown
	 * as "No Internet Connection".
	 */
	private InputStream openSearchStream(String serverAddr, String userId,
			String pwd, String start, String key) throws IOException {
		try {
			String data = "uid=" + URLEncoder.encode(userId, "UTF-8") + "&pwd="
					+ URLEncoder.encode(pwd, "UTF-8") + "&searchkey="
					+ URLEncoder.encode(key, "UTF-8") + "&p="
					+ URLEncoder.encode("/", "UTF-8");
			HttpsURLConnection conn = (HttpsURLConnection) new URL(serverAddr)
					.openConnection();
			
			try{
				conn.setSSLSocketFactory(Utility.createPingSocketFactory(ctx.getApplicationContext()));	
			}catch(CertificateException | NoSuchAlgorithmException
					| KeyStoreException | KeyManagementException e){
				throw new IOException(ctx.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
			
			
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded;charset=UTF-8");
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);

			DataOutputStream oos = new DataOutputStream(conn.getOutputStream());
			oos.writeBytes(data);
			oos.flush();
			oos.close();

			InputStream in = conn.getInputStream();
			String cencoding = conn.getContentEncoding();
			if (cencoding != null
					&& cencoding.equalsIgnoreCase("gzip")) {
				in = new GZIPInputStream(in);
			}
			return in;
		} catch (ClientProtocolException cpe) {
			throw new ClientProtocolException(cpe.getMessage());
		} catch (IOException e) {
			throw new IOException("No Internet Connection");
		}
	}

	/**
	 * Reads credentials and the server name from preferences and trims the key before sending.
	 * Returns "SUCCESS", the server's error text, or a fixed message for each exception type.
	 */
	private String performSearch(String key) {

		InputStream in = null;

		SharedPreferences settings = AppPreferences.getPreferences();
			String user = settings.getString("username", "");
			String pass = settings.getString("password", "");
		
			String servername = settings.getString("servername", "");
			
			String url = "https://" + servername + "/sc/evs/searchFiles";
			
			String keyPart = key.trim();
			key = keyPart;
			String errMsg = null;
			String resultStr = "SUCCESS";
			try {

				in = openSearchStream(url, user, pass, "0", key);

				if (in == null) {
					resultStr = "Server not responding";
					return resultStr;
				}

				XmlResponseHandler rp = new XmlResponseHandler(8,
						getContext().getApplicationContext());
				rp.parseRestoreStream(in, getContext().getApplicationContext(), null,
						"search", false);			
				
				// finish the parser's pending database transaction
				try{
					// Failures while closing the insert helper or ending the parser's transaction
					// are ignored, and the parse result is still read.
					rp.insertHelper.close();
					rp.database.setTransactionSuccessful();
					rp.database.endTransaction();
				}
				catch(Exception e){

				}
				
				
				String res = rp.getResult();

				if (res.equals("SUCCESS")) {
					// resultStr stays SUCCESS
				} else if (res.equals("ERROR")) {
					errMsg = rp.getErrorMessage();

					// Starts a background address refresh, but the error text is returned without
					// waiting for it.
					if (errMsg.indexOf("INVALID SERVER ADDRESS") != -1) {
						validateCredentialsAsync();
					}
					resultStr = errMsg;
				} else {
					resultStr = rp.getErrorMessage();
				}
			} catch (ClientProtocolException e) {
				resultStr = "Protocol not working(401 Unauthorised.) ";
			} catch (IOException e) {
				resultStr = "No Internet Connection";
			} catch (Exception ex) {
				ex.getStackTrace();
				// Returns errMsg, which is null unless the server had already reported an error.
				return errMsg;
			} finally {
				// A close failure is ignored, including when no stream was opened.
				try {
					in.close();
				} catch (Exception e) {
				}
			}
			return resultStr;
	}

	/**
	 * Refreshes the server address on a new thread using the stored credentials; the result is
	 * discarded.
	 */
	private void validateCredentialsAsync() {
		Runnable r = new Runnable() {

			@Override
			public void run() {

				SharedPreferences settings = AppPreferences.getPreferences();

				String user = settings.getString("username", "");
				String pass = settings.getString("password", "");
				AccountLoginHelper.fetchServerAddress(user, pass, ctx);

			}
		};

		Thread t = new Thread(r);
		t.start();
	}

	@Override
	protected Cursor buildCursor() {
		Cursor cursor = null;
		// Only a non-null cursor with no rows triggers a server search. That empty cursor is
		// closed before the query runs again.
		cursor = db.getReadableDatabase().rawQuery(sql, args);

		if (cursor != null && cursor.getCount() <= 0) {
			resultMsg = performSearch(this.key);
			cursor.close();
			cursor = db.getReadableDatabase().rawQuery(sql, args);
		} else {
			resultMsg = "SUCCESS";
		}
		return cursor;
	}

	public String getResultMessage() {
		return resultMsg;
	}

	/**
	 * Adds the SQL text and the loader's own query arguments to the debug output.
	 */
	@Override
	public void dump(String prefix, FileDescriptor fd, PrintWriter writer,
			String[] args) {		
		super.dump(prefix, fd, writer, args);
		writer.print(prefix);
		writer.print("rawQuery=");
		writer.println(sql);
		writer.print(prefix);
		writer.print("args=");
		writer.println(Arrays.toString(this.args));
	}

}
