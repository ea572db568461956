package com.dordero.android.ibackup.activity;

import android.app.Dialog;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import com.dordero.android.ibackup.activity.util.ClearableEditText;

import app.backup.AppPreferences;
import app.backup.BackgroundTask;
import app.backup.Logger;
import app.backup.Utility;
import app.backup.XmlResponseHandler;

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

public class HomescreenActivity extends AppCompatActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>,
		CompoundButton.OnCheckedChangeListener {

	String logTag = HomescreenActivity.class.getSimpleName() + "::::::::::::";

	private RelativeLayout mainLayout;
	private ClearableEditText passwordField;
	private RelativeLayout chooseEncryptionLayout;
	private AccountTask loginTask;
	private String defaultErrorMessage;
	private boolean busy;
	private Dialog dialog;
	Boolean enabled;
	String lastHost;

	private class ForgotPasswordTask extends AsyncTask<String, Void, Void> {

		HomescreenActivity activity;
		private String message = "";
		private String result;
		private boolean done;

		ForgotPasswordTask(HomescreenActivity activity) {
			this.activity = activity;
		}

		/**
		 * Builds the form body, posts it over HTTPS and returns the response stream, unzipped when
		 * the server says gzip. Every IOException, including the certificate ones thrown inside,
		 * leaves as the no-internet message.
		 */
		private InputStream openForgotStream(final String url, final String name,
				final String type, final String pvtkey) throws IOException {

			InputStream is = null;

			try {
				String content = "";
				String keyvalue = "";
				if(pvtkey != null){
					keyvalue = pvtkey;
				}

				// Any type other than "user" (case ignored) is sent as emailid. For example, name
				// "a b" with type "user" gives "username=a+b".
				if(type.equalsIgnoreCase("user"))
					content = "username=" + URLEncoder.encode(name, "UTF-8");
				else
					content = "emailid=" + URLEncoder.encode(name, "UTF-8");

				// pvtkey is sent only when a non-empty key was given; a null key counts as empty.
				if(!keyvalue.equals(""))
					content = content + "&" + "pvtkey=" + URLEncoder.encode(keyvalue, "UTF-8");

				URL urlObject = new URL(url);
				HttpsURLConnection httpConnection = (HttpsURLConnection) urlObject.openConnection();
				try {
					httpConnection.setSSLSocketFactory(Utility.createPingSocketFactory(getApplicationContext()));
				} catch (final CertificateException exception) {
					throw new IOException(getApplicationContext()
							.getResources().getString(
									R.string.client_certificate_exception));
				} catch (final NoSuchAlgorithmException exception) {
					throw new IOException(getApplicationContext()
							.getResources().getString(
									R.string.client_certificate_exception));
				} catch (final KeyStoreException exception) {
					throw new IOException(getApplicationContext()
							.getResources().getString(
									R.string.client_certificate_exception));
				} catch (final KeyManagementException exception) {
					throw new IOException(getApplicationContext()
							.getResources().getString(
									R.string.client_certificate_exception));
				}
				httpConnection.setRequestMethod("POST");
				httpConnection.setRequestProperty("Accept-Encoding", "gzip");
				httpConnection.setRequestProperty("User-Agent","IBackup-Android("
								+ Utility.getVersionName(HomescreenActivity.this) + ")");
				httpConnection.setUseCaches(false);
				httpConnection.setDoInput(true);
				httpConnection.setDoOutput(true);
				DataOutputStream wr = new DataOutputStream(httpConnection
						.getOutputStream());
				wr.writeBytes(content);
				wr.flush();
				wr.close();
				is = httpConnection.getInputStream();
				String contentencoding = httpConnection.getContentEncoding();
				if (contentencoding != null) {
					if (contentencoding.equalsIgnoreCase("gzip")) {
						is = new GZIPInputStream(is);
					}
				}
			} catch (ClientProtocolException e) {
				String error = e.getMessage();
				throw new ClientProtocolException(error);
			} catch (IOException e) {
				throw new IOException(Utility
						.getNoInternetMessage(getApplicationContext()));
			}

			return is;
		}

		/**
		 * Returns "SUCCESS" (and stores the server's success text as the message), the server's
		 * error text, or "No Internet Connection" when the body is blank or anything throws.
		 */
		private String requestPasswordReset(final String name, final String type) {

			String status = "";
			InputStream is = null;
			ByteArrayOutputStream baos = null;

			status = "No Internet Connection";

			// The stored encrypted password is decrypted only when present and is sent as pvtkey.
			String loginpassword = AppPreferences.getPreferences().getString("encpassword", "");
			// Retrieving the password key value
			if(loginpassword != null && !loginpassword.equalsIgnoreCase("")) {
				loginpassword = Utility.decryptPassword(getApplicationContext(), loginpassword);
			}

			try {
				is = openForgotStream("https://app.ibackup.com/qmanager/jsp/iphone_ibackup_forgotpassword.jsp", name, type, loginpassword);
				baos = new ByteArrayOutputStream();
				byte[] byteArray = new byte[1024];
				int i = 0;
				// Reads in 1024-byte chunks until read returns -1, so the whole body is buffered
				// before parsing.
				while ((i = is.read(byteArray)) >= 0) {
					baos.write(byteArray, 0, i);
				}

				// Decoded with the platform default charset.
				String str1 = new String(baos.toByteArray());

				if (str1.trim().equals("")) {
					return status;
				}

				final XmlResponseHandler handler = new XmlResponseHandler(3, getApplicationContext());
				handler.parseString(str1.trim());
				if (handler.getResult().equals("SUCCESS")) {
					defaultErrorMessage = handler.getSuccessMessage();
					setMessage(defaultErrorMessage);
					status = handler.getResult();
				} else {
					status = handler.getErrorMessage();
				}

				return status;

			} catch (IOException e) {
			} catch (Exception e) {
			} finally {
				// Both streams may still be null when opening failed; this catch absorbs that.
				// Closing a ByteArrayOutputStream has no effect.
				try {
					is.close();
					baos.close();
				} catch (Exception t) {
				}
			}
			// Reached only after a caught exception, so the status is still the no-internet text.
			return status;

		}

		/**
		 * Expects args[0] as the name and args[1] as the type ("user" or anything else for email).
		 * The outcome is read later through getResult.
		 */
		@Override
		protected Void doInBackground(String... args) {
			String name = args[0];
			String type = args[1];

			result = requestPasswordReset(name, type);
			return null;
		}

		public String getMessage() {
			return message;
		}

		public String getResult() {
			return result;
		}

		@Override
		protected void onPostExecute(Void unused) {
			super.onPostExecute(unused);
			done = true;
			// activity is null while detached; the result is then dropped here.
			if (activity != null)
				activity.handleResetResult();
		}

		public void setActivity(HomescreenActivity act) {
			this.activity = act;
		}

		public void setMessage(String message) {
			this.message = message;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			showDialogFragment(19);
			done = false;
		}

	}

	private class ServerRequestTask extends AsyncTask<String, Void, Void> {

		private boolean finished;
		private String response = "";
		private HomescreenActivity activity;

		private ServerRequestTask(HomescreenActivity activity) {
			this.activity = activity;
		}

		/**
		 * Reads the field once so the null check and the call use the same reference.
		 */
		private void notifyActivity() {
			HomescreenActivity current = activity;
			if (current != null) {
				current.handleRequestResult();
			}
		}

		// Re-attaches the activity and delivers the result if the task already finished
		private void attachActivity(HomescreenActivity activity) {
			this.activity = activity;
			if (finished) {
				notifyActivity();
			}
		}

		/**
		 * Only args[2] to args[4] are used, so callers must pass at least five values.
		 */
		@Override
		protected Void doInBackground(String... args) {
			response = HomescreenActivity.this.performRequest(args[2], args[3], args[4]);
			return null;
		}

		public String getResponse() {
			return response;
		}

		@Override
		protected void onPostExecute(Void unused) {
			// Set before notifying so that a later attachActivity sees the task as finished and
			// delivers the result again.
			finished = true;
			notifyActivity();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The Handler binds to the current thread's looper, so the dialog is shown on a later
			// pass of the message loop, not inside onPreExecute.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					HomescreenActivity.this.showDialogFragment(19);
				}
			});
		}
	}

	public class AccountTask extends BackgroundTask<String, Void, Void> {

		HomescreenActivity activity;
		private String result;
		private String androidid = "";

		AccountTask(HomescreenActivity activity) {
			this.activity = activity;
		}

		/**
		 * Posts the login form with credentials, device model and device id. Any failure is logged
		 * and rethrown as an IOException with a fixed message.
		 */
		private InputStream openLoginStream(final String url,
				final String name, final String password,
				final String accessKey) throws IOException {

			InputStream is = null;
			String content = "";

			String model = android.os.Build.MODEL;

			androidid = Utility.getPhoneState(HomescreenActivity.this);

			try {

				content = "username=" + URLEncoder.encode(name, "UTF-8") + "&password" + "=" + URLEncoder.encode(password, "UTF-8")
						+ "&" + "Identifier=" + URLEncoder.encode(accessKey, "UTF-8") + "&Type=" + URLEncoder.encode("android", "UTF-8")
						+ "&Name=" + URLEncoder.encode(model, "UTF-8") + "&calendar=" + URLEncoder.encode("yes", "UTF-8")
						+ "&android_folders=" + URLEncoder.encode("yes", "UTF-8") + "&android_id=" + androidid;

				URL urlObject = new URL(url);
				HttpsURLConnection httpConnection = (HttpsURLConnection) urlObject.openConnection();

				try {
					httpConnection.setSSLSocketFactory(Utility.createPingSocketFactory(getApplicationContext()));
				} catch (final CertificateException exception) {
					throw new IOException(getApplicationContext()
							.getResources().getString(
									R.string.client_certificate_exception));
				} catch (final NoSuchAlgorithmException exception) {
					throw new IOException(getApplicationContext()
							.getResources().getString(
									R.string.client_certificate_exception));
				} catch (final KeyStoreException exception) {
					throw new IOException(getApplicationContext()
							.getResources().getString(
									R.string.client_certificate_exception));
				} catch (final KeyManagementException exception) {
					throw new IOException(getApplicationContext()
							.getResources().getString(
									R.string.client_certificate_exception));
				}

				httpConnection.setRequestMethod("POST");
				httpConnection.setRequestProperty("Accept-Encoding", "gzip");
				httpConnection.setRequestProperty("User-Agent",
						"IBackup-Android(" + Utility.getVersionName(HomescreenActivity.this) + ")");
				httpConnection.setUseCaches(false);
				httpConnection.setDoInput(true);
				httpConnection.setDoOutput(true);
				DataOutputStream wr = new DataOutputStream(
						httpConnection.getOutputStream());
				wr.writeBytes(content);
				wr.flush();
				wr.close();
				// Forces the request to be sent and the status line read. getInputStream then
				// throws for an error status, which surfaces as "Operation failed.Try again."
				httpConnection.getResponseCode();

				is = httpConnection.getInputStream();
				String contentencoding = httpConnection.getContentEncoding();
				if (contentencoding != null) {
					if (contentencoding.equalsIgnoreCase("gzip")) {
						is = new GZIPInputStream(is);
					}
				}
			} catch (ClientProtocolException e) {
				// ClientProtocolException is an IOException subclass, so this catch must stay
				// ahead of the IOException one.
				Logger.log(HomescreenActivity.this, "Login ClientProtocolException :: " + Utility.getStackTraceString(e));
				throw new ClientProtocolException(e.getMessage());
			} catch (IOException e) {
				Logger.log(HomescreenActivity.this, "Login IOException :: " + Utility.getStackTraceString(e));
				throw new IOException("Operation failed.Try again.");
			} catch (Exception e) {
				// Non-IO failures, such as a malformed URL cast or a runtime error, are reported
				// as no connection.
				Logger.log(HomescreenActivity.this, "Login Exception  :: " + Utility.getStackTraceString(e));
				throw new IOException("No Internet Connection");
			}

			return is;
		}
	}

}
