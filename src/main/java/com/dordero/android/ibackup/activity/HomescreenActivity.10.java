package com.dordero.android.ibackup.activity;

import android.database.Cursor;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import app.backup.BackgroundTask;
import com.dordero.android.ibackup.activity.util.ClearableEditText;
import java.util.HashMap;

public class HomescreenActivity extends AppCompatActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>,
       CompoundButton.OnCheckedChangeListener {

   private static final int LOOKUP_FAILED = 19;

	String logTag = HomescreenActivity.class.getSimpleName() + "::::::::::::";
	
	public class ContactInfo{
		String detail;
		String loginUsername;
		String loginPassword;		
	}
	
	public class BackupRecord {
		String configType;
		String email;
		String password;
		boolean encryptionEnabled;
		String passwordHint;
		String email2;
		String confirmPassword;
		String confirmHint;
		String confirmPassword2;
	}
	
	public class EncryptionKeyForm {
		String keyValue;
		String key;
		String confirmPrivateKey;
		String confirmPrivateKeyHint;
	}
	
	public class ForgotPasswordForm {
		String answer;
	}

	private ClearableEditText passwordField;
	String lastHost;
	Boolean enabled;
   private HashMap<String, String> lookupMap;

	private boolean checked;
	private String authToken;
	private String accountDescription;
	private String dialogTitle;
	
	public class EncKeyState {
		String encKey;
		String keyFlag;
	}
	
	private class LookupTask extends BackgroundTask<String, Void, Void> {
      private String result;
      HomescreenActivity activity;
      
      LookupTask(HomescreenActivity activity) {
   		this.activity = activity;
   	}
      
      @Override
      protected void onPreExecute() {
         super.onPreExecute();
         HomescreenActivity.this.showDialogFragment(LOOKUP_FAILED);
      }
      
      @Override
      protected Void doInBackground(String... encKey) {
         // Only the first argument is validated. Extra arguments are ignored, and an empty
         // argument list throws ArrayIndexOutOfBoundsException.
         result = HomescreenActivity.this.validatePrivateKey(encKey[0]);         
         return null; 
      }

      public String getResult() {
         return result;
      }

      @Override
      protected void onPostExecute(Void unused) {
         super.onPostExecute(unused);
         // The callback reaches only the activity set by the constructor or setActivity. When it
         // is null, the result stays readable through getResult but nothing is notified.
         if (activity != null) {
            activity.handleSignupResult();
         }
      }
      
      public void setActivity(HomescreenActivity activityValue) {
   		this.activity = activityValue;
   	}
   }
	
	private class CheckTask extends BackgroundTask<String, Void, Void> {
		/**
		 * Starts empty so getResult returns non-null until configureAccount has run.
		 */
		private String result = "";
		private boolean done;

		@Override
		protected void onPreExecute() {
			HomescreenActivity.this.showDialog(7);
		}

		@Override
		protected Void doInBackground(String... params) {
			result = HomescreenActivity.this.configureAccount(params[0]);
			return null; 
		}
		
		public String getResult() {
			return result;
		}
		
		@Override
		protected void onPostExecute(Void unused) {
			// Set before the result check, so the flag is already true while checkSignupResult
			// runs.
			done = true;
			finishConfig();
		}
		
		private void finishConfig() {
			HomescreenActivity.this.checkSignupResult();
		}
		
	}
	
	public class AccountTask extends BackgroundTask<String, Void, Void> {
		private String result;
		private String androidId = "";
		HomescreenActivity activity;

		@Override
		protected Void doInBackground(String... params) {
		   // At least two arguments are required, passed in order to authenticate. Fewer throws
		   // ArrayIndexOutOfBoundsException.
		   result = authenticate(params[0], params[1]);
		   return null; 
		}

		public String getLabel() {

			return androidId;
		}

		@Override
		protected void onPostExecute(Void unused) {
         super.onPostExecute(unused);
         if (activity != null) {
				// Unlike the key lookup, the login result is handed over directly, including a
				// null result.
				activity.handleLoginResponse(result);			
			}
		}
		
		public void setActivity(HomescreenActivity activityValue) {
			this.activity = activityValue;
		}
	}


}
