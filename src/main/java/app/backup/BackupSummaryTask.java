/*
 * Reports the outcome of one backup run to a server on a background thread. doInBackground reads
 * the stored credentials and turns the status letter into success and failure counts. It hands
 * these to sendBackupSummary, which form-encodes them with device details, posts them over HTTPS
 * through a socket factory built by Utility, and reads the reply. Failures arrive in the task as
 * IOException and are dropped there, and the reply is discarded too, so the caller learns nothing
 * of the result.
 */
package app.backup;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.dordero.android.ibackup.activity.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.client.ClientProtocolException;

public class BackupSummaryTask extends AsyncTask<String, Void, String> {
	/**
	 * Used for password decryption, device details, the SSL socket factory and error messages; the
	 * preferences come from AppPreferences instead.
	 */
	Context context;

	public BackupSummaryTask(Context context) {
		this.context = context;
	}

	@Override
	protected String doInBackground(String... params) {
		// Expects execute with at least two non-null strings, status first and type second; these
		// reads and the status check sit outside the try, so a missing or null value throws out of
		// the task.
		String backupStatus = params[0];
		String backupType = params[1];

		SharedPreferences sp = AppPreferences.getPreferences();
		String userName = sp.getString("username", "");
		String passWord = sp.getString("password", "");
		String enc_pass = sp.getString("encpassword", "");

		if (enc_pass != null && !enc_pass.equalsIgnoreCase("")) {
			Utility.decryptPassword(context, enc_pass);
		}
		int success = 0;
		// Only status "S", in any case, counts as success: "S" gives success 1 and fails 0, while
		// "F" or any other value gives success 0 and fails 1, so exactly one of the two is 1.
		if (backupStatus.equalsIgnoreCase("S")) {
			success = 1;
		}
		int fails = success == 1 ? 0 : 1;
		// IOException, ClientProtocolException included, is swallowed; any other exception is only
		// logged, and the task returns null either way.
		try {
			String url = "https://app1.cloudstore.example/cgi-bin/store_summary.cgi";
			sendBackupSummary(url, userName, passWord, backupStatus, success, fails, backupType);
		} catch (IOException e) {
			// network and protocol failures are ignored
		} catch (Exception THE) {
			Log.e("EXCEPTION", "" + THE);
		}

		return null;
	}

	private String sendBackupSummary(String url, String userName, String passWord, String backupStatus, int success,
			int fails, String backupType) throws IOException {
		String result = "";

		// Always 1 here, since doInBackground sets exactly one of success and fails to 1.
		int totalFileCount = success + fails;

		URL serverUrl;
		InputStream iStream = null;
		DataOutputStream writer = null;
		HttpsURLConnection httpsUrlConnection = null;
		String urlParameters = "";

		try {
			urlParameters = "username=" + URLEncoder.encode(userName, "UTF-8") + "&password="
					+ URLEncoder.encode(passWord, "UTF-8");

			urlParameters += "&backup_status=" + URLEncoder.encode(backupStatus, "UTF-8");
			urlParameters += "&backup_type=" + URLEncoder.encode(backupType, "UTF-8");

			// Quota and existing file count are sent as fixed values rather than measured ones.
			String quota = "0 B";
			urlParameters += "&backup_quota=" + URLEncoder.encode(quota, "UTF-8");

			String backupDate = Utility.formatCurrentDate("yyyy-MM-dd HH:mm:ss");
			urlParameters += "&backup_date=" + URLEncoder.encode(backupDate, "UTF-8");

			String deviceName = Utility.getModel();
			urlParameters += "&device_name=" + URLEncoder.encode(deviceName, "UTF-8");

			urlParameters += "&backup_file_count=" + URLEncoder.encode(totalFileCount + "", "UTF-8");
			urlParameters += "&backup_success_file_count=" + URLEncoder.encode(success + "", "UTF-8");
			urlParameters += "&backup_failure_file_count=" + URLEncoder.encode(fails + "", "UTF-8");

			urlParameters += "&existing_file_count=" + URLEncoder.encode(0 + "", "UTF-8");

			String deviceid = Utility.getPhoneState(context);
			urlParameters += "&device_id=" + URLEncoder.encode(deviceid, "UTF-8");

			// The tablet check chooses between two fixed device_type codes.
			if (Utility.isTabletDevice(context)) {
				urlParameters += "&device_type=" + URLEncoder.encode("6", "UTF-8");
			} else {
				urlParameters += "&device_type=" + URLEncoder.encode("5", "UTF-8");
			}

			serverUrl = new URL(url);
			httpsUrlConnection = (HttpsURLConnection) serverUrl.openConnection();

			// Certificate and key-store failures while building the socket factory become an
			// IOException, which the outer catch below rewraps in turn.
			try {
				SSLSocketFactory sslSocketFactory = Utility.createPingSocketFactory(context.getApplicationContext());
				httpsUrlConnection.setSSLSocketFactory(sslSocketFactory);
			} catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}

			httpsUrlConnection.setRequestMethod("POST");
			httpsUrlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			httpsUrlConnection.setUseCaches(false);
			httpsUrlConnection.setDoInput(true);
			httpsUrlConnection.setDoOutput(true);

			// writeBytes keeps only the low byte of each char, which is enough because every value
			// was URL-encoded to ASCII above.
			writer = new DataOutputStream(httpsUrlConnection.getOutputStream());

			writer.writeBytes(urlParameters);
			writer.flush();
			// Closing the output stream completes the request body before the response is read.
			writer.close();

			iStream = httpsUrlConnection.getInputStream();

			if (iStream != null) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(iStream));
				StringBuffer buffer = new StringBuffer();
				String line = "";
				// readLine strips line endings and the lines are joined with no separator, so a
				// reply of "ok" and "done" on two lines becomes "okdone".
				while ((line = reader.readLine()) != null) {
					buffer.append(line);
				}
				result = buffer.toString();
			}

		} catch (ClientProtocolException e) {
			// ClientProtocolException is an IOException; catching it first lets it keep its own
			// message instead of the generic one below.
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			// Any other IOException from the block, the certificate one included, is rethrown
			// carrying the no-internet message from Utility.
			throw new IOException(Utility.getNoInternetMessage(context));
		} finally {

			// Only the response stream is closed here; the writer was already closed after the
			// body was sent.
			if (iStream != null) {
				try {
					iStream.close();
				} catch (IOException e) {
					e.printStackTrace();

				}
			}
		}

		return result;
	}
}
