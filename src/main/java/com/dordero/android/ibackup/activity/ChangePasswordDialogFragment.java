/*
 * Dialog fragment for changing the account password: it checks three input fields against the
 * stored password and local rules, then posts the change to the server in a background task and
 * acts on the reply. OK (or done/Enter on the confirm field) runs showPasswordDialog. When every
 * check passes, it starts ChangePassTask, which shows a progress dialog and runs changePassword
 * and OpenHttpConnectionForPasswordChange off the main thread. The task's result string goes to
 * onChangePasswordTaskCompleted. The "IBackupPrefFile" preferences are shared state: they supply
 * the stored password, username, server address and encrypted key, and receive the new password
 * after a successful reply.
 */
package com.dordero.android.ibackup.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.dordero.android.ibackup.activity.util.ClearableEditText;
import com.dordero.android.ibackup.activity.util.Utility;
import com.dordero.android.ibackup.activity.util.XMLParser;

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
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

public class ChangePasswordDialogFragment extends BaseFragment
	implements View.OnClickListener {
	private Button okButton;
	private Button cancelButton;
	private ClearableEditText edit_newPassword;
	private ClearableEditText edit_confirmPassword;
	private ClearableEditText edit_oldPassword;
	/**
	 * Loaded in onCreateView; showPasswordDialog reads the stored "password" from it to check the
	 * current password.
	 */
	private SharedPreferences settings;
	private View dialogView;
	/**
	 * The most recently started task, kept so onChangePasswordTaskCompleted can read its result.
	 */
	private ChangePassTask changePassTask;
	/**
	 * Allows only ASCII letters, digits and the listed punctuation, so a space or accented letter
	 * fails. Because of the * quantifier an empty string matches, but blank input is rejected
	 * before this check is reached.
	 */
	public final Pattern TEXT_PASSWORD_PATTERN = Pattern
			.compile("^[a-zA-Z0-9\\_\\!\\@\\#\\$\\%\\^\\&\\*\\-\\+\\=\\(\\)\\<\\>\\/\\,\\{\\}\\[\\]\\~\\`\\'\\;\\?\\.\\\"\\|]*$");

	 @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        // Keeps the fragment instance across configuration changes, so a running
	        // ChangePassTask still holds a live fragment when it finishes.
	        setRetainInstance(true);
	    }
	 private void changePasswordTask(String oldPass, String confirmPass){
			// Passes the confirmed password as the new one; showPasswordDialog only calls this
			// after newPass and confirmPass are equal.
			changePassTask = new ChangePassTask(this);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				// Runs on the thread pool so the request does not wait behind other AsyncTasks on
				// the serial default executor.
				changePassTask.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, new String[] {
								oldPass, confirmPass });				
			} else {
				changePassTask
						.execute(new String[] { oldPass, confirmPass });
			}
		}
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			settings = getActivity().getSharedPreferences("IBackupPrefFile",
					Context.MODE_PRIVATE);
			// getDialog() is null when the fragment is embedded rather than shown as a dialog, so
			// dialog settings are applied only when one exists.
			if (getDialog() != null) {
				getDialog().setTitle(
						R.string.changepassword);
				getDialog().setCancelable(true);
				getDialog().setCanceledOnTouchOutside(false);
			}
			dialogView = inflater.inflate(R.layout.changepassword,
					container, false);
			okButton = (Button) dialogView.findViewById(R.id.id_but_ok);
			cancelButton = (Button) dialogView.findViewById(R.id.id_but_cancel);
			okButton.setOnClickListener(this);
			cancelButton.setOnClickListener(this);
			edit_newPassword = (ClearableEditText) dialogView
					.findViewById(R.id.newpassword);

			edit_oldPassword = (ClearableEditText) dialogView
					.findViewById(R.id.oldpassword);

			edit_confirmPassword = (ClearableEditText) dialogView
					.findViewById(R.id.confirmnewpassword);

			edit_confirmPassword
					.setOnEditorActionListener(new TextView.OnEditorActionListener() {

						@Override
						public boolean onEditorAction(TextView v,
								int actionId, KeyEvent event) {
							// The event is null for soft keyboard actions and present for hardware
							// keys. Only the key-down of Enter triggers OK, so the matching key-up
							// does not submit a second time.
							if (event != null) {
								if (actionId == EditorInfo.IME_ACTION_DONE
										|| (event.getAction() == KeyEvent.ACTION_DOWN && event
												.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
									onClick(okButton);
									return true;
								}
							} else if (actionId == EditorInfo.IME_ACTION_DONE) {
								onClick(okButton);
								return true;
							}
							return false;
						}
					});

			return dialogView;
		}

		@Override
		public void onDestroyView() {
			// For a retained dialog, clearing the dismiss message stops the dialog from being
			// dismissed as its view is torn down on rotation.
			if (getDialog() != null && getRetainInstance())
				getDialog().setDismissMessage(null);
			super.onDestroyView();
		}
/**
 * Handles the OK and Cancel buttons of the dialog.
 */
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.id_but_ok:
				showPasswordDialog();
				break;
			case R.id.id_but_cancel:
				// Dismisses whatever fragment is registered under the "dialog" tag.
				removedialog();
				break;
			}

		}

		private void showPasswordDialog() {
			// Hides the soft keyboard first so the toasts that follow are not covered by it.
			InputMethodManager imm = (InputMethodManager) edit_confirmPassword
					.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(
					edit_confirmPassword.getApplicationWindowToken(), 0);
			String oldPass = edit_oldPassword.getText().toString();
			String newPass = edit_newPassword.getText().toString();
			String confirmPass = edit_confirmPassword.getText().toString();
			String existingPass=settings.getString("password", "");
			// Checks run in order and only the first failure is shown. Blank means empty after
			// trim, so "   " counts as blank. The current password must equal the stored one
			// exactly. The new password must then match the pattern, be 6 to 20 characters long,
			// differ from the current one and equal the confirmation. For example, "abc12" passes
			// the pattern but fails the length check at 5 characters.
			if (oldPass.trim().equals("")) {
				Utility.showToast(getActivity().getApplicationContext(), "Current Password cannot be blank");
			} else 	if (newPass.trim().equals("")) {
				Utility.showToast(getActivity().getApplicationContext(), "New Password cannot be blank");
			} else if (confirmPass.trim().equals("")) {
				Utility.showToast(getActivity().getApplicationContext(), "Confirm Password cannot be blank");
			}
			else if(!oldPass.equals(existingPass)) {				
				Utility.showToast(getActivity().getApplicationContext(), "Current Password is invalid");
			} else {
				if (checkPassword(newPass)) {
					if ((newPass.length() < 6)
							|| (newPass.length() > 20)) {
						Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(
							R.string.ERROR_PASSWORD_LENGTH));
					} else if(!newPass.equals(oldPass)){
						if (newPass.equals(confirmPass)) {
							changePasswordTask(oldPass,confirmPass);
						} else {
							Utility.showToast(getActivity().getApplicationContext(), "Password and Confirm New Password should match");
						}
					}else {
						Utility.showToast(getActivity().getApplicationContext(), "New password cannot be the same as current password");
					}
				} else {
					Utility.showToast(getActivity().getApplicationContext(), "Password can only contain characters A-Z,a-z, 0-9 and /~`!@#$%^&*()-_+={}[]|;'<>,.?\"");
				}
			}
		}
		private boolean checkPassword(String password) {
			return TEXT_PASSWORD_PATTERN.matcher(password).matches();
		}

		/**
		 * Runs on the background thread and returns "SUCCESS", a server or local error message, or
		 * null when no stream came back. When the server reports success, the new password is
		 * written to preferences before returning.
		 */
		private String changePassword(String old_Pass, String new_Pass) {

			String finalResult = null;
			SharedPreferences settings = getActivity().getSharedPreferences(
					"IBackupPrefFile", Context.MODE_PRIVATE);

			// Get the server address from Shared Preference file
			String serverAddress = settings.getString("user_location", "");
			// The host comes from the stored "user_location"; if it is unset the URL has an empty
			// host and the request fails in the IOException path.
			String url = "https://" + serverAddress
					+ "/newibackup/appjsp/IBLiteEditPassword.jsp";
			
			// Pick the Username from preference file
			String uname = settings
					.getString("username", "");

			// Pick the encrypted private key from the preference file and
			// decrypt it
			String encPvtKey = settings
					.getString("encpassword", "");
			String pvtKey = encPvtKey;
			// An empty stored key is sent as-is and then left out of the request body entirely.
			if (encPvtKey != null && !encPvtKey.equalsIgnoreCase("")) {
				pvtKey = Utility.getDecryptedPvtKey(getActivity().getApplicationContext(),
						encPvtKey);
			}
			InputStream inputStream = null;
			ByteArrayOutputStream baos = null;

			try {
				inputStream = this.OpenHttpConnectionForPasswordChange(url,
						uname, old_Pass, new_Pass, pvtKey);
				// The result starts as "SUCCESS" and is replaced below if the body is empty or the
				// parser reports anything other than success.
				finalResult = "SUCCESS";
				if (inputStream != null) {
					baos = new ByteArrayOutputStream();
					int length = 8192;
					byte[] buffer = new byte[length];

					// read returns -1 at end of stream, which ends the loop; every chunk read is
					// appended in order.
					while ((length = inputStream.read(buffer)) >= 0) {
						baos.write(buffer, 0, length);
					}
					byte[] bytes = baos.toByteArray();

					String resultStr = new String(bytes);

					// Checking for the empty response
					if (resultStr.trim().equals("")) {
						finalResult = "Server not responding";
					} else {
						// Parsing the response from the server
						XMLParser parser = new XMLParser(18,
								getActivity().getApplicationContext());
						parser.parseDocument(resultStr);

						// Get the success response from the parser
						String passwordSuccess = parser.getResponse();

						if (passwordSuccess.equals("SUCCESS")) {
							// Store the new password into the preferences
							SharedPreferences.Editor edit_pass = settings.edit();
							edit_pass.putString("password", new_Pass);
							// commit writes synchronously; this is acceptable here because the
							// method runs off the main thread.
							edit_pass.commit();
						} 
						else {
							// Get the error message from the parser
							finalResult = parser.getErrorMessage();
						}

					}
				} else {
					finalResult = null;
				}

			} catch (ClientProtocolException e) {
				finalResult = "Protocol not working(401 Unauthorised.) ";
			} catch (IOException e) {
				String certMsg = getActivity().getApplicationContext().getResources().getString(
						R.string.client_certificate_exception);
				// An IOException carrying the client-certificate message keeps that text, so the
				// user sees the certificate problem; any other I/O failure is reported as no
				// connection.
				finalResult = certMsg.equals(e.getMessage()) ? certMsg : "No Internet Connection";
			} catch (Exception e) {
				finalResult = "Operation failed.Try again.";
			} finally {
				try {

					// When the stream or buffer was never created, close throws here, and the
					// catch just prints it, so the result already chosen is still returned.
					inputStream.close();
					baos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return finalResult;

		}
		public void onChangePasswordTaskCompleted() {
			// Dismisses the progress dialog shown by onPreExecute before reacting to the result.
			removedialog();
			String password = changePassTask.getResult();

			// The server reply is matched case-insensitively. Invalid credentials, a canceled
			// account, failed authentication and an unconfigured account all wipe local data
			// through Utility.deleteAlldata. Replies containing "INVALID SERVER ADDRESS" (matched
			// case-sensitively) show nothing. Any other message is shown as a toast.
			if (password.equalsIgnoreCase("SUCCESS")) {
				if (getDialog() != null) {
					getDialog().cancel();
				}
				Utility.showToast(getActivity().getApplicationContext(), "Your password has been changed.");
			} else {
				
				//   Delete all data when the server rejects the credentials
				if (((password != null) && (!password.equals("")) && (password.toLowerCase().indexOf("invalid username or password") != -1)) || (password.equalsIgnoreCase("INVALID PASSWORD")) || (password.equalsIgnoreCase("INVALID USER"))) {
					Utility.deleteAlldata(getActivity().getApplicationContext());
					Toast.makeText(
							getActivity().getApplicationContext(),
							R.string.ERROR_PASSWORD_CHANGE,
							Toast.LENGTH_SHORT).show();
				}
				//  The user may have tried to access a canceled account.
				// Give a message to user that the account is no longer accessible.
				else if (((password != null) && (password.equalsIgnoreCase("you are trying to access a canceled account.")))) {
					Utility.deleteAlldata(getActivity().getApplicationContext());
					Toast.makeText(
							getActivity().getApplicationContext(),
							R.string.try_to_access_cancelled_account,
							Toast.LENGTH_SHORT).show();
				}
				//Results reporting an invalid server address are not shown here.
				else if (password.indexOf("INVALID SERVER ADDRESS") == -1) {
					if (password.equalsIgnoreCase("AUTHENTICATION FAILED")) {
						//Delete all data when authentication fails
						Utility.deleteAlldata(getActivity().getApplicationContext());
						Utility.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
					}
					else if (password.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED")){
						Utility.deleteAlldata(getActivity().getApplicationContext());
						Utility.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.account_not_yet_configured));
					} else if (password.indexOf("Your account is temporarily unavailable") != -1)
						Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
					else Utility.showToast(getActivity().getApplicationContext(), password);
				} 	
			}
		}
		/**
		 * Sends a form-encoded POST and returns the response stream, gunzipped when needed. Each
		 * value is URL-encoded as UTF-8, so the user "a b" is sent as USERNAME=a+b. The pvtkey
		 * pair is appended only when a key is present.
		 */
		private InputStream OpenHttpConnectionForPasswordChange(String urlString,
				String userName, String opassword, String npassword,
				String privatekey) throws IOException {

			InputStream inputStream = null;
			HttpsURLConnection httpsURLConnection = null;

			try {
				if (privatekey == null)
					privatekey = "";
				String USERNAME = URLEncoder.encode(userName, "UTF-8");
				String PASSWORD = URLEncoder.encode(opassword, "UTF-8");
				String NEWPASSWORD = URLEncoder.encode(npassword, "UTF-8");

				String parameterStr = "USERNAME" + "=" + USERNAME + "&"
						+ "PASSWORD" + "=" + PASSWORD + "&" + "NEW_PASSWORD" + "="
						+ NEWPASSWORD;

				if (!privatekey.equals("")) {
					privatekey = URLEncoder.encode(privatekey, "UTF-8");

					parameterStr = parameterStr + "&" + "pvtkey" + "="
							+ privatekey;
				}

				/*
				 * Create new HTTPS URL connection and set the various set
				 * properties.
				 */

				URL url = new URL(urlString);

				httpsURLConnection = (HttpsURLConnection) url.openConnection();

				// https connection with the client certificate
				try {
					// Any failure while building the certificate-based socket factory becomes an
					// IOException carrying the client-certificate message, so callers can tell it
					// apart from network failures.
					httpsURLConnection.setSSLSocketFactory(Utility
							.getSSLSocketFactory_Certificate(getActivity().getApplicationContext()));
				} catch (CertificateException e) {
					throw new IOException(getActivity().getApplicationContext().getResources().getString(
							R.string.client_certificate_exception));

				} catch (NoSuchAlgorithmException e) {
					throw new IOException(getActivity().getApplicationContext().getResources().getString(
							R.string.client_certificate_exception));
				} catch (KeyStoreException e) {
					throw new IOException(getActivity().getApplicationContext().getResources().getString(
							R.string.client_certificate_exception));
				} catch (KeyManagementException e) {
					throw new IOException(getActivity().getApplicationContext().getResources().getString(
							R.string.client_certificate_exception));
				} 

				httpsURLConnection.setRequestMethod("POST");
				// Gzip is requested explicitly, so the response is wrapped in a GZIPInputStream
				// only when the server reports gzip encoding.
				httpsURLConnection
						.setRequestProperty("Accept-Encoding", "gzip");
				httpsURLConnection.setUseCaches(false);
				httpsURLConnection.setDoInput(true);
				httpsURLConnection.setDoOutput(true);

				/*
				 * The parameters are sent to the server as an HTTP POST body.
				 */
				DataOutputStream request = new DataOutputStream(
						httpsURLConnection.getOutputStream());
				// writeBytes keeps only the low byte of each char; this is enough here because URL
				// encoding leaves only ASCII in the body.
				request.writeBytes(parameterStr);
				request.flush();
				request.close();
				inputStream = httpsURLConnection.getInputStream();
				String encoding = httpsURLConnection.getContentEncoding();
				if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
					inputStream = new GZIPInputStream(inputStream);
				}

			} catch (ClientProtocolException e) {
				throw new ClientProtocolException(e.getMessage());

			} catch (IOException e) {
				// The certificate message is rethrown unchanged; every other I/O error, including
				// HTTP errors raised by getInputStream, becomes "No Internet Connection".
				String certMsg = getActivity().getApplicationContext().getResources().getString(
						R.string.client_certificate_exception);
				if (certMsg.equals(e.getMessage()))
					throw e;
				throw new IOException("No Internet Connection");
			}

			return inputStream;

		}
private void showDialog(int progress_dialog) {
			
			// The progress dialog is registered under the "dialog" tag, which is how removedialog
			// later finds it.
			new DialogFragmentHandler(progress_dialog).show(getFragmentManager(),"dialog");
		}

		public void removedialog() {
			DialogFragment fragment =(DialogFragment)getFragmentManager().findFragmentByTag("dialog");
			if( fragment!=null){
				fragment.dismiss();
			}
			
		}
	/**
	 * Keeps a reference to the owning fragment so onPostExecute can skip the completion step when
	 * the fragment is no longer attached.
	 */
	private class ChangePassTask extends AsyncTask<String, Void, Void> {
		
		private ChangePasswordDialogFragment activity;
				
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(7);
				
		}

		@Override
		protected Void doInBackground(String... params) {
			// Runs changePassword on the worker thread, where params[0] is the current password
			// and params[1] the new one; the result is stored instead of returned.
			String result = changePassword(params[0], params[1]);
			setResult(result);
			return null;
		}
		
		@Override
		protected void onPostExecute( Void result) {
			super.onPostExecute(result); 
					// The completion step touches the activity and fragment manager, so it runs
					// only while the fragment is still added.
					if (null != activity && activity.isAdded()){
						onChangePasswordTaskCompleted();
				   }
		}

		private String result;
		
		public void setResult(String result) {
			this.result = result;
		}



		public String getResult() {
			return result;
		}

		public ChangePassTask (ChangePasswordDialogFragment activity){
			super();
			this.activity = activity;			
		}
	}
	
}
