/*
 * Shows a change-password form, checks the three entries on the device, and sends the change to
 * the server from a background AsyncTask. submitChange compares the current-password entry with
 * the stored "password" preference and checks the new password against the pattern and length
 * rules. Only when every check passes does startChangeTask run performPasswordChange off the UI
 * thread, which posts the form through openChangePasswordStream and parses the XML reply. The task
 * keeps the result string, and onPostExecute hands it to onChangeFinished, which turns server
 * error texts into restarts or toasts.
 */
package com.dordero.android.ibackup.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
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

import app.backup.AppPreferences;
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
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

@SuppressLint("NewApi")
public class ChangePasswordFragment extends BaseFragment implements View.OnClickListener {
	private ClearableEditText oldPasswordField, newPasswordField, confirmPasswordField;
	private Button okButton, cancelButton;
	private SharedPreferences preferences;
	private ChangePasswordTask changeTask;
	private View rootView;
	/**
	 * The whole string must be made only of letters, digits and the listed punctuation. Because of
	 * the trailing *, an empty string also matches, so blank entries are caught by the earlier
	 * checks in submitChange.
	 */
	public final Pattern passwordPattern = Pattern
			.compile("^[a-zA-Z0-9\\_\\!\\@\\#\\$\\%\\^\\&\\*\\-\\+\\=\\(\\)\\<\\>\\/\\,\\{\\}\\[\\]\\~\\`\\'\\;\\?\\.\\\"\\|]*$");

	/**
	 * Builds a URL-encoded form body and POSTs it over HTTPS using the socket factory from
	 * Utility. It returns the response stream, wrapped in a GZIPInputStream when the server
	 * reports gzip encoding, and the caller must close that stream.
	 */
	private InputStream openChangePasswordStream(String urlString, String username, String old_password,
			String new_password, String pvtKey) throws IOException {
		InputStream is = null;
		DataOutputStream dos = null;
		HttpsURLConnection conn = null;
		String oldPass = "";
		try {
			if (pvtKey == null)
				pvtKey = "";
			oldPass = URLEncoder.encode(old_password, "UTF-8");
			String encUser = URLEncoder.encode(username, "UTF-8");
			String urlParameters = "USERNAME=" + encUser + "&PASSWORD=" + oldPass;
			String newPass = URLEncoder.encode(new_password, "UTF-8");
			urlParameters = urlParameters + "&NEW_PASSWORD=" + newPass;
			// A null key was turned into "" above, so both null and empty leave the pvtkey
			// parameter out.
			if (!pvtKey.equals(""))
				urlParameters = urlParameters + "&pvtkey=" + URLEncoder.encode(pvtKey, "UTF-8");
			URL url = new URL(urlString);
			conn = (HttpsURLConnection) url.openConnection();
			try {
				conn.setSSLSocketFactory(Utility.createPingSocketFactory(requireActivity().getApplicationContext()));
			} catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
				// Certificate setup failures become an IOException whose message is the resource
				// string. performPasswordChange compares the message with that same string to tell
				// this case apart from a network failure.
				throw new IOException(requireActivity().getApplicationContext().getResources()
						.getString(R.string.client_certificate_exception));
			}
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			// The body is written and closed before getInputStream, which is the call that sends
			// the request and waits for the response.
			dos = new DataOutputStream(conn.getOutputStream());
			dos.writeBytes(urlParameters);
			dos.flush();
			dos.close();
			is = conn.getInputStream();
			// get the compression type
			final String encoding = conn.getContentEncoding();
			// check if we have gzip stream?
			if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
				is = new GZIPInputStream(is);
			}

		} catch (ClientProtocolException cpe) {
			throw new ClientProtocolException(cpe.getMessage());
		} catch (IOException ioe) {
			throw ioe;
		}

		return is;
	}

	/**
	 * Runs on the task's background thread. It returns "SUCCESS", the server's error message, a
	 * fixed text for protocol, I/O or other failures, or null when no stream came back.
	 */
	private String performPasswordChange(String old_password, String new_password) {

		String urlString, result = "SUCCESS";
		String username, password, pvtKey;
		final SharedPreferences preferences = AppPreferences.getPreferences();
		InputStream is = null;
		ByteArrayOutputStream byteArrayOp = null;
		String userLoc = "";
		userLoc = preferences.getString("user_location", "");
		urlString = "https://" + userLoc + "/newibackup/appjsp/IBLiteEditPassword.jsp";
		username = preferences.getString("username", "");
		// The stored encrypted password is decrypted and sent as pvtkey. An empty stored value
		// stays empty, so the parameter is omitted.
		password = preferences.getString("encpassword", "");
		if (password != null && !password.equalsIgnoreCase("")) {
			password = Utility.decryptPassword(requireActivity().getApplicationContext(), password);
		}
		pvtKey = password;

		try {

			is = openChangePasswordStream(urlString, username, old_password, new_password, pvtKey);
			if (is != null) {
				byteArrayOp = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int read = 0;
				// Copies the stream in 8192-byte chunks until read returns -1.
				while ((read = is.read(buffer)) >= 0) {
					byteArrayOp.write(buffer, 0, read);
				}
				byte[] responseArr = byteArrayOp.toByteArray();
				// Decodes the bytes with the platform default charset. A reply that is only
				// whitespace counts as no response.
				String response_str = new String(responseArr);
				if (response_str.trim().equals("")) {
					result = "Server not responding";
				} else {
					XmlResponseHandler handler = new XmlResponseHandler(18, requireActivity().getApplicationContext());
					handler.parseString(response_str);
					if (!handler.getResult().equals("SUCCESS")) {
						result = handler.getErrorMessage();
					} else {
						SharedPreferences.Editor edit = preferences.edit();
						// Saves the new password under "password", the key that submitChange
						// compares the current-password entry with. commit writes synchronously,
						// which is acceptable on this background thread.
						edit.putString("password", new_password);
						edit.commit();
					}
				}
			} else {
				result = null;
			}
		} catch (ClientProtocolException cpe) {
			result = "Protocol not working(401 Unauthorised.) ";
		} catch (IOException ioe) {
			String certMsg = requireActivity().getResources().getString(R.string.client_certificate_exception);
			result = certMsg.equals(ioe.getMessage()) ? certMsg : "No Internet Connection";
		} catch (Exception e) {
			result = "Operation failed.Try again.";
		} finally {
			try {
				is.close();
				byteArrayOp.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * From Ice Cream Sandwich on, runs the task on the thread pool executor instead of the default
	 * serial executor, so other queued AsyncTasks cannot delay it.
	 */
	private void startChangeTask(String oldPass, String newPass) {

		changeTask = new ChangePasswordTask(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			changeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, oldPass, newPass);
		} else {
			changeTask.execute(oldPass, newPass);
		}
	}

	private boolean isValidPassword(String password) {
		boolean result = false;
		if (passwordPattern.matcher(password).matches()) {
			result = true;
		}
		return result;
	}

	private void showProgressDialog(int a) {
		DialogFragmentHandler df = new DialogFragmentHandler(a);
		df.show(getParentFragmentManager(), "dialog");
	}

	/**
	 * Checks run in order, and the first failure's message is shown as a toast. For example, if
	 * the current password matches the stored one but the new one is "abc12" (5 characters), the
	 * result is ERROR_PASSWORD_LENGTH. Only a fully valid form starts the task, and the return
	 * there skips the toast.
	 */
	private void submitChange() {

		InputMethodManager imm = (InputMethodManager) confirmPasswordField.getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(confirmPasswordField.getApplicationWindowToken(), 0);

		String oldPass = oldPasswordField.getText().toString();
		String newPass = newPasswordField.getText().toString();
		String confirmPass = confirmPasswordField.getText().toString();
		String password = preferences.getString("password", "");
		String message = null;
		if (oldPass.trim().equals("")) {
			message = "Current Password cannot be blank";
		} else if (newPass.trim().equals("")) {
			message = "New Password cannot be blank";
		} else if (confirmPass.trim().equals("")) {
			message = "Confirm Password cannot be blank";
		} else if (oldPass.equals(password)) {
			if (isValidPassword(newPass)) {
				if (newPass.length() < 6 || newPass.length() > 20) {
					message = requireActivity().getResources().getString(R.string.ERROR_PASSWORD_LENGTH);
				} else {
					if (!newPass.equals(oldPass)) {

						if (newPass.equals(confirmPass)) {
							// confirmPass equals newPass at this point, so passing either one
							// gives the same request.
							startChangeTask(oldPass, confirmPass);
							return;
						} else
							message = "New password and confirm new password should match";

					} else
						message = "New password cannot be the same as current password";
				}
			} else {
				message = "Password can only contain characters A-Z,a-z, 0-9 and /~`!@#$%^&*()-_+={}[]|;'<>,.?\"";
			}
		} else
			message = "Current Password is invalid";
		Utility.showShortToast(requireActivity().getApplicationContext(), message);

	}

	/**
	 * Runs on the UI thread after the task ends. Credential and canceled-account errors clear the
	 * app state, restart it and return with their own toast, and an invalid server address returns
	 * silently. Other known errors are replaced with resource text and fall through to the final
	 * toast.
	 */
	public void onChangeFinished() {
		dismissProgressDialog();
		String result = changeTask.getResult();
		if (!result.equalsIgnoreCase("SUCCESS")) {
			if (result.toLowerCase().indexOf("invalid username or password") != -1
					|| result.equalsIgnoreCase("INVALID PASSWORD") || result.equalsIgnoreCase("INVALID USER")) {
				Utility.clearAllAndRestart(requireActivity().getApplicationContext());
				Toast.makeText(requireActivity().getApplicationContext(), R.string.ERROR_PASSWORD_CHANGE, Toast.LENGTH_SHORT).show();
				return;
			}
			else if (result.equalsIgnoreCase("you are trying to access a canceled account.")) {
				Utility.clearAllAndRestart(requireActivity().getApplicationContext());
				Toast.makeText(requireActivity().getApplicationContext(), R.string.try_to_access_cancelled_account,
						Toast.LENGTH_SHORT).show();
				return;
			} else if (result.indexOf("INVALID SERVER ADDRESS") != -1)
				return;
			else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
				Utility.clearAllAndRestart(requireActivity().getApplicationContext());
				result = getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED);
			} else if (result.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED")) {
				Utility.clearAllAndRestart(requireActivity().getApplicationContext());
				result = getResources().getString(R.string.account_not_yet_configured);
			} else if (result.indexOf("Your account is temporarily unavailable") != -1) {
				result = requireActivity().getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE);
			}
		} else {
			// On success, closes this fragment's own dialog when it is shown as one.
			Dialog dialog = getDialog();
			if (dialog != null)
				dialog.cancel();
			result = "Your password has been changed.";
		}
		Utility.showShortToast(requireActivity().getApplicationContext(), result);
	}

	public void dismissProgressDialog() {
		// Looks up the progress dialog by the "dialog" tag, the same tag that showProgressDialog
		// uses.
		DialogFragment fragDialog = (DialogFragment) getParentFragmentManager().findFragmentByTag("dialog");
		if (fragDialog != null) {
			fragDialog.dismiss();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Retaining the instance keeps changeTask and the fields across configuration changes.
		// onPostExecute checks isAdded before it touches the UI.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		preferences = AppPreferences.getPreferences();
		Dialog dlg = getDialog();

		// getDialog is null when the fragment is embedded as an ordinary view, so the dialog setup
		// is skipped in that case.
		if (dlg != null) {

			dlg.setTitle(R.string.changepassword);
			dlg.setCancelable(true);
			dlg.setCanceledOnTouchOutside(false);

		}
		View v = inflater.inflate(R.layout.changepassword, container, false);
		rootView = v;
		okButton = (Button) v.findViewById(R.id.id_but_ok);
		cancelButton = (Button) v.findViewById(R.id.id_but_cancel);
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		newPasswordField = (ClearableEditText) v.findViewById(R.id.newpassword);
		oldPasswordField = (ClearableEditText) v.findViewById(R.id.oldpassword);
		confirmPasswordField = (ClearableEditText) v.findViewById(R.id.confirmnewpassword);

		// Pressing Done or Enter on the confirm field acts like OK. The event is null for
		// soft-keyboard actions, so Done is checked on its own. With a hardware event, only an
		// Enter key-down counts.
		confirmPasswordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (event != null) {
					if (actionId == EditorInfo.IME_ACTION_DONE || event.getAction() == KeyEvent.ACTION_DOWN
							&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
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
		return v;
	}

	@Override
	public void onDestroyView() {
		Dialog dialog = getDialog();

		// Clearing the dismiss message keeps the retained dialog from being dismissed when its
		// view is torn down during a configuration change.
		if (dialog != null && getRetainInstance())
			dialog.setDismissMessage(null);
		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.id_but_cancel:
				dismissProgressDialog();
				break;
			case R.id.id_but_ok:
				submitChange();
				break;
		}

	}

	/**
	 * Holds the result string for onChangeFinished. owner is used only for the isAdded check, and
	 * onChangeFinished runs on the enclosing fragment.
	 */
	private class ChangePasswordTask extends AsyncTask<String, Void, Void> {
		private String result;
		private ChangePasswordFragment owner;

		public ChangePasswordTask(ChangePasswordFragment changePasswordFragment) {
			owner = changePasswordFragment;
		}

		@Override
		protected Void doInBackground(String... params) {
			// This local variable shadows the field, and setResult stores the value for getResult.
			String result = performPasswordChange(params[0], params[1]);
			setResult(result);
			return null;
		}

		public String getResult() {
			return result;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (owner != null && owner.isAdded()) {
				onChangeFinished();
			}
		}

		public void setResult(String result) {
			this.result = result;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shows the progress dialog under the "dialog" tag before the background work starts,
			// and onChangeFinished dismisses it.
			showProgressDialog(7);
		}
	}
}
