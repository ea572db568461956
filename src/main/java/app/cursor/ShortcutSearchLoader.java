/*
 * Loads a cursor from a local SQLite query and, when that query finds no rows, fills the local
 * store from a server search for starred files, then runs the query again. buildCursor drives the
 * flow: it calls loadShortcuts, which reads the account and server settings from shared
 * preferences, fetches a server address if none is stored, and calls postSearch to send an HTTPS
 * form POST. The response stream goes to XmlResponseHandler, whose insert helper is closed and
 * whose transaction is committed here before its result is read. The outcome text of each load is
 * kept in status, which callers read through getStatus.
 */
package app.cursor;

import com.dordero.android.ibackup.activity.cursorloader.AbstractCursorLoader;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.dordero.android.ibackup.activity.R;

import app.backup.AppPreferences;
import app.backup.Logger;
import app.backup.AccountLoginHelper;
import app.backup.Utility;
import app.backup.XmlResponseHandler;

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

public class ShortcutSearchLoader extends AbstractCursorLoader {

	SQLiteOpenHelper dbHelper = null;
	String query = null;
	String[] args = null;
	String sortOrder = null;
	String extra = null;

	/**
	 * Set by buildCursor: "SUCCESS" when local rows already existed, otherwise whatever text
	 * loadShortcuts returned.
	 */
	String status = ""; // Status of the last load
	String note = "";

	Context context = null;

	/**
	 * The helper, query and arguments are kept so the same query can run twice: once before a
	 * server load and once after it.
	 */
	public ShortcutSearchLoader(Context context, SQLiteOpenHelper helper,
			String query, String[] args, String sortOrder) {
		super(context);
		this.context = context;
		this.dbHelper = helper;
		this.query = query;
		this.args = args;
		this.sortOrder = sortOrder;
	}

	private InputStream postSearch(String urlStr, String username,
			String pwd, String pKey) throws IOException {
		DataOutputStream wr = null;
		InputStream in = null;
		HttpsURLConnection urlConnection = null;
		try {
		
			String url = urlStr;
			URL obj = new URL(url);
			// The form body holds the credentials plus a fixed search of "*" with star=yes under
			// path "/", each value URL-encoded as UTF-8.
			String urlParameters = "uid="
					+ URLEncoder.encode(username, "UTF-8") + "&pwd="
					+ URLEncoder.encode(pwd, "UTF-8") + "&pvtkey="
					+ URLEncoder.encode(pKey, "UTF-8") + "&searchkey="
					+ URLEncoder.encode("*", "UTF-8") + "&star="
					+ URLEncoder.encode("yes", "UTF-8") + "&p="
					+ URLEncoder.encode("/", "UTF-8");

			// Open connection
			urlConnection = (HttpsURLConnection) obj.openConnection();
			
            try {
                // Utility's socket factory replaces the default one. Any of its four checked setup
                // failures becomes an IOException with the client-certificate message, which
                // loadShortcuts matches by its text.
                javax.net.ssl.SSLSocketFactory sf = Utility.createPingSocketFactory(context.getApplicationContext());
                urlConnection.setSSLSocketFactory(sf);
            } catch (CertificateException e) {
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyStoreException e) {
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyManagementException e) {
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            }

            urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded;charset=UTF-8");
			// Because gzip is requested, the body may arrive compressed; after getInputStream it
			// is wrapped in GZIPInputStream only when the server reports gzip encoding.
			urlConnection.setRequestProperty("Accept-Encoding", "gzip");
			urlConnection.setUseCaches(false);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			// Send request
			wr = new DataOutputStream(urlConnection.getOutputStream());
			wr.writeBytes(urlParameters);
			wr.flush();
			// The body is fully written and closed before the response stream is requested.
			wr.close();
			in = urlConnection.getInputStream();
			String contentEncoding = urlConnection.getContentEncoding();
			if (null != contentEncoding && contentEncoding.equalsIgnoreCase("gzip")) {
				return new GZIPInputStream(in);
			}
			return in;
		} catch (ClientProtocolException e) {
			// Caught ahead of the general IOException case so that it reaches loadShortcuts as its
			// own type and is reported as the protocol error.
			throw new ClientProtocolException(e.getMessage());

		} catch (IOException e) {
			String s = e.getMessage();
			Logger.log(
					context,
					"ShortcutSQLiteCursorLoader -> Exception in open connection : "
							+ "error = " + s
							+ " stack trace = "
							+ Utility.getStackTraceString(e));
			// A message that is present is kept, so the certificate text from above reaches
			// loadShortcuts unchanged; only a failure with no message gets the generic connection
			// text.
			if (null != s)
				throw new IOException(s);
			throw new IOException(context.getResources().getString(
					R.string.server_error_connection_msg));
		}
	}
	
	
	// Re-fetches the server address in the background.
	private void revalidateAccount() {
		// Runs on a new thread, so the address lookup does not hold up the loader; its result is
		// not read here.
		final Runnable runMe = new Runnable() {
			@Override
			public void run() {
				SharedPreferences prefs = AppPreferences.getPreferences();
				String account_name = prefs.getString("username",
                        "");
				String account_pwd = prefs.getString("password",
                        "");	
				AccountLoginHelper.fetchServerAddress(
						account_name, account_pwd, context);
			}
		};
		new Thread(runMe).start();
	}

	
	// Fetches the starred files from the server and stores them locally.
	private String loadShortcuts() {
		// This default is returned when postSearch gives back a null stream.
		String status = "Server not responding";
		SharedPreferences prefs = AppPreferences.getPreferences();

        String serverAddress = prefs.getString("servername", "");
		String username = prefs.getString("username", "");
		String password = prefs.getString("password", "");
		String pVtKey = prefs.getString("encpassword", "");
		// An empty stored key is sent as it is; only a non-empty key is decrypted first.
		String decPkey = pVtKey;
		if(null != pVtKey && !pVtKey.equalsIgnoreCase("")){
			decPkey = Utility.decryptPassword(getContext().getApplicationContext(), pVtKey);
		}
		// With no stored server, the address is fetched with the stored credentials and read again
		// from preferences after a "SUCCESS" result; any other result ends the load.
		if (serverAddress.equalsIgnoreCase("")) {
			if (AccountLoginHelper.fetchServerAddress(username,
					password, context).equalsIgnoreCase("SUCCESS"))
				serverAddress = prefs.getString("servername", serverAddress);
			else
				return "Server not responding";
		}
		String url = "https://" + serverAddress + "/sc/evs/searchFiles";
		InputStream response = null;

		try {
			response = postSearch(url, username, password, decPkey);
			if (response != null) {
				XmlResponseHandler responseHandler = new XmlResponseHandler(
						8, getContext().getApplicationContext());
				responseHandler
						.parseRestoreStream(response, getContext().getApplicationContext(),
								null, "fav", false);
				// Close the insert statement and end the transaction.
				try {
					responseHandler.insertHelper.close();
					// The transaction is marked successful before endTransaction so that it
					// commits. Any failure in these three calls is swallowed, so the handler's
					// result below is still read.
					responseHandler.database.setTransactionSuccessful();
					responseHandler.database.endTransaction();
				} catch (Exception e) {

				}

				status = responseHandler.getResult();

				Logger.log(getContext(), "getShortcuts ---------------->" + status);
				// Example: an "ERROR" result whose message contains "INVALID SERVER ADDRESS"
				// starts a background address refresh and returns that message. Any other result
				// that is not SUCCESS also returns the handler's error message.
				if (status.equalsIgnoreCase("SUCCESS")) {
					return "SUCCESS";
				} else if (status.equals("ERROR")) {
					status = responseHandler.getErrorMessage();
					if(status.indexOf("INVALID SERVER ADDRESS") != -1) {
                        revalidateAccount();
                    }
					return status;
				} else
					status = responseHandler.getErrorMessage();
				return status;
			}

		} catch (ClientProtocolException e) {
			status = "Protocol not working(401 Unauthorised.) ";
		} catch (IOException e) {
			String certMessage = context.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
			// Only an IOException whose message equals the certificate text is reported as such;
			// every other I/O failure is reported as no connection.
			status = certMessage.equals(e.getMessage()) ? certMessage : "No Internet Connection";
		} catch (Exception e) {
			status = "Operation failed.Try again.";
		}  finally {
			try {
				// Runs on every path; any exception raised here is only printed.
				response.close();
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}
		return status;
	}

	@Override
	protected Cursor buildCursor() {
		Cursor cursor = null;
		try {
			cursor = dbHelper.getReadableDatabase().rawQuery(query,
					args);

			// An empty local result starts a server load. A null cursor takes the else branch and
			// is reported as "SUCCESS".
			if (cursor != null && cursor.getCount() <= 0) {

				status = loadShortcuts();
				Logger.log(getContext(), "buildCursor ---------------->"
						+ this.status);
				Cursor emptyCursor = cursor;
				cursor = dbHelper.getReadableDatabase().rawQuery(query,
						args);
				// The empty cursor is closed only after the new one is obtained. The new cursor is
				// returned whatever status loadShortcuts gave.
				emptyCursor.close();
				return cursor;
			} else {
				// This logs the previous load's status, before it is overwritten below.
				Logger.log(getContext(), "buildCursor ---------------->"
						+ this.status);
				this.status = "SUCCESS";
				return cursor;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.log(getContext(), "buildCursor ---------------->" + e);
		}
		// After an exception, the cursor obtained so far is returned, and it may be null.
		return cursor;
	}

	public String getStatus() {
		return this.status;
	}

	/**
	 * The args printed are the ones passed to dump, which hide the field of the same name.
	 */
	@Override
	public void dump(String prefix, FileDescriptor fd, PrintWriter writer,
			String[] args) {
		super.dump(prefix, fd, writer, args);
		writer.print(prefix);
		writer.print("rawQuery=");
		writer.println(query);
		writer.print(prefix);
		writer.print("args=");
		writer.println(Arrays.toString(args));
	}
}
