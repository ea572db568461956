/*
 * Shows a list of help questions fetched over HTTPS and opens the link of a tapped entry in
 * MyWebView. onCreate sets up the toolbar and list, then starts HelpLoadTask on the thread pool.
 * The task shows a progress dialog and runs fetchFaqs on a worker thread, which reads the whole
 * response through openConnection, parses it with XmlResponseHandler and fills the task's own list
 * of name/link pairs. When the task finishes it calls onFaqLoaded. On success that method swaps
 * the list into faqItems and refreshes FaqAdapter; on failure it maps the status text to a
 * restart, a background server lookup or a toast, then closes the screen.
 */
package com.dordero.android.ibackup.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.backup.AppPreferences;
import app.backup.AccountLoginHelper;
import app.backup.Utility;
import app.backup.XmlResponseHandler;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

public class MyHelpActivity extends BaseActivity
{

	/**
	 * Built in onCreateDialog for id 0, shown by the task's onPreExecute through showDialog(0) and
	 * dismissed by removeDialog(0) in onFaqLoaded.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Set in onCreate before the task starts, then read by fetchFaqs on the worker thread.
	 */
	private String url;
	private ListView listView;
	/**
	 * Kept so onFaqLoaded can read the task's result and items, and so back and home can cancel
	 * and detach it.
	 */
	private HelpLoadTask loadTask;
	private FaqAdapter adapter;
	
	/**
	 * Each entry holds the shown name at index 0 and the link for openLink at index 1. It is
	 * replaced only from onFaqLoaded, which runs on the main thread after onPostExecute, so the
	 * adapter and click handler never see a list that is still being filled.
	 */
	private ArrayList<ArrayList<Object>> faqItems = null; 
	public void onCreate(Bundle savedInstanceState)
	{
		System.gc();
		super.onCreate(savedInstanceState, getClass().getName());
		// A window feature must be requested before setContentView adds the content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.help);

		@SuppressWarnings("deprecation")
				Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.help);

		toolbar.setPadding(0, 0, 0, 0);
		toolbar.setContentInsetsAbsolute(0, 0);
		// Making the toolbar the action bar routes its up arrow to onOptionsItemSelected as
		// android.R.id.home.
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
		}

		Utility.setStatusBarColor(getWindow(), ContextCompat.getColor(this, R.color.statusbar_color));

		Utility.isTabletLayout(this);

		url = "https://app.example/help/faq_android.jsp";

		// Must exist before setAdapter, because the list asks getCount, which reads
		// faqItems.size(); until loading ends the list shows zero rows.
		faqItems = new ArrayList<ArrayList<Object>>();
		adapter = new FaqAdapter();

		listView = (ListView) findViewById(R.id.listView);
		listView.setItemsCanFocus(false);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				// Connectivity is checked at tap time because the link is opened as a web page;
				// with no network nothing is launched.
				if(!Utility.isNetworkAvailable(MyHelpActivity.this)) {
					Utility.showShortToast(MyHelpActivity.this, "No Internet Connection");
					return;
				}
				
				// A row position is used directly as an index into faqItems, since getCount is
				// faqItems.size().
				ArrayList<Object> listItem = faqItems.get(position);
				openLink(listItem.get(1).toString());
			}

		});

        //Start loading data
        loadTask = new HelpLoadTask(this);
	    // Runs on the thread pool rather than the default serial executor, so other queued tasks
	    // do not hold it up.
	    loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}
	
	/**
	 * Reads the stored credentials, or empty strings when none are stored, and asks
	 * AccountLoginHelper to resolve the server address on a plain new thread. Nothing waits for
	 * it; onFaqLoaded finishes the activity right after starting it.
	 */
	private void startBackgroundLogin() {

		// Look up the server address again on a separate thread
		Runnable r = new Runnable() {
			public void run() {

				SharedPreferences preferences = AppPreferences.getPreferences();
				String username = preferences.getString("username", "");
				String password = preferences.getString("password", "");

				AccountLoginHelper.fetchServerAddress(username, password, getApplicationContext());
				}
		};

		new Thread(r).start();

	}
	
	private void openLink(String url){
		Intent intent = new Intent(this, MyWebView.class);
		intent.putExtra("link", url);
		startActivity(intent);
	}
	
	/**
	 * Adapter over the outer faqItems. getItem and getItemId return placeholders, so callers index
	 * faqItems themselves, as the click handler does.
	 */
	private class FaqAdapter extends BaseAdapter {

		LayoutInflater inflater;

		public int getCount() {
			return faqItems.size(); 
		}

		public Object getItem(int position) { 
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			// Recycled rows are reused as they are; only a fresh row is inflated, and the inflater
			// is looked up once and cached.
			if (convertView == null) {
				if (inflater == null) {
					inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				}
				convertView = inflater.inflate(R.layout.helpdata, null);
			}
			
			ArrayList<Object> listItem = faqItems.get(position);
			//retrieve the view  of current row by using the currently passed view parameter(which having the values of all UI values of row) 
			//using id of each one of them
			TextView nameTextView = (TextView) convertView.findViewById(R.id.faqname);
			if (faqItems != null && faqItems.size() > 0) {
				nameTextView.setText(listItem.get(0).toString());
			}
			
						
			return convertView;
		}
	}
	
	/**
	 * Holds its own items list, filled on the worker thread, and a possibly null activity. The
	 * finished flag lets attachActivity report a result that arrived while no activity was
	 * attached.
	 */
	private class HelpLoadTask extends AsyncTask<String, Void, Void> {

		public ArrayList<ArrayList<Object>> items = new ArrayList<ArrayList<Object>>();
		private MyHelpActivity activity;
		/**
		 * Starts as an empty string, so getResult never returns null.
		 */
		private String result = "";
		private boolean finished;

		private HelpLoadTask(MyHelpActivity activity) {
			this.activity = activity;
		}

		private void notifyActivity() {
			if (activity != null)
				activity.onFaqLoaded();
		}

		/**
		 * Passing null detaches the task so a later onPostExecute reaches no activity; attaching
		 * after completion delivers the result at once.
		 */
		private void attachActivity(MyHelpActivity activity) {
			this.activity = activity;
			if (finished)
				notifyActivity();
		}

		@Override
		protected void onPreExecute() {
			// Runs on the main thread before doInBackground, so the dialog is up before any
			// network work starts.
			activity.showDialog(0);
		}

		@Override
		protected Void doInBackground(String... args) {
			// fetchFaqs fills only the task's list and leaves faqItems alone; the swap happens
			// later on the main thread.
			result = fetchFaqs(items);
			return null;
		}

		public String getResult() {
			return result;
		}

		/**
		 * AsyncTask skips this after cancel, so a cancelled load never reaches onFaqLoaded.
		 */
		protected void onPostExecute(Void result) {
			finished = true;
			notifyActivity();
		}

	}

	/**
	 * Chooses a branch from the status text. The credential texts match ignoring case, the first
	 * by substring; "INVALID SERVER ADDRESS" is a case-sensitive substring; the rest match whole
	 * text ignoring case. For example "No Internet Connection" falls to the last branch, shows as
	 * a toast and the screen closes.
	 */
	public void onFaqLoaded() {

		String result = loadTask.getResult();
		if (result.equalsIgnoreCase("SUCCESS")) {
			// Takes the task's list by reference instead of copying entries.
			faqItems = loadTask.items;
			removeDialog(0);
			adapter.notifyDataSetChanged();
		} else {
			removeDialog(0);
			Toast msgToast;
			if (result.toLowerCase().indexOf("invalid username or password") != -1
					|| result.equalsIgnoreCase("INVALID PASSWORD")
					|| result.equalsIgnoreCase("you are trying to access a canceled account.")) {
				Utility.clearAllAndRestart(getApplicationContext());
				msgToast = Toast.makeText(getApplicationContext(), "Enter a valid username/email or password to access your account", Toast.LENGTH_SHORT);
				msgToast.show();
			}else if (result.indexOf(("INVALID SERVER ADDRESS")) != -1) {
				startBackgroundLogin();
			} else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
				Utility.clearAllAndRestart(getApplicationContext());
				Utility.showShortToast(getApplicationContext(), getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
			} else if (result.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED")) {
				Utility.clearAllAndRestart(getApplicationContext());
				Utility.showShortToast(getApplicationContext(), getResources().getString(R.string.account_not_yet_configured));
			} else {
				msgToast = Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT);
				msgToast.show();
			}
			// Every failure branch ends here, including the one that started the background
			// address lookup.
			finish();
		}
		
	}
	
	/**
	 * Only id 0 is built here. The dialog closes on back but not on outside taps; closing it does
	 * not touch the task, which onKeyDown stops.
	 */
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 0:
				progressDialog = new ProgressDialog(this);
				progressDialog.setCancelable(true);
				progressDialog.setCanceledOnTouchOutside(false);
		
				progressDialog.setMessage("Loading...");
				return progressDialog;
		
			default:
				return super.onCreateDialog(id);
				}
	}
	
	/**
	 * Back cancels the load with interruption and detaches it, so no result arrives after the
	 * screen goes away; the default handling then runs.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (loadTask != null) {
				loadTask.cancel(true);
				loadTask.attachActivity(null);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@SuppressWarnings("deprecation")
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		// Cancels, detaches and finishes only when a task exists; the event counts as handled
		// either way.
		case android.R.id.home:
			if (loadTask != null) {
				loadTask.cancel(true);
				loadTask.attachActivity(null);
				finish();
			}

			return true;
			
		default:
			return super.onOptionsItemSelected(item);
	}

}

	
    /**
     * Returns "SUCCESS" or a message text and appends parsed entries to the given list. For
     * example a blank body returns "Server not responding" and leaves the list empty.
     */
    @SuppressWarnings("resource")
	private String fetchFaqs(ArrayList<ArrayList<Object>> _faqItems) {
	    
	    InputStream iStream     = null;
	    String      result = "";
		
		try{
			
			iStream = openConnection(url);
			
			// read response in byte array
			ByteArrayOutputStream bOutStream = new ByteArrayOutputStream();
			// Reads in 8 KB chunks until read returns -1 at end of stream.
			byte[] readBuffer = new byte[8192];
			int count = 0;
			while ((count = iStream.read(readBuffer)) >= 0) {
				bOutStream.write(readBuffer, 0, count);
			};
			
			byte[] byteResponse = bOutStream.toByteArray();
			// Decodes the bytes with the platform default charset.
			String response = new String(byteResponse);
			
			if(response.trim().equals("")) {
				result = "Server not responding";	
				return result;
			}
			
			XmlResponseHandler handler = new XmlResponseHandler(15, getApplicationContext());
			handler.parseString(response);
			ArrayList<Hashtable<String, String>>items = handler.getItems();
			
			ArrayList<Object> itemList = null;
			// For each parsed table, a key and its value become positions 0 and 1 of the entry
			// stored at index i, which getView and the click handler read.
			for(int i=0; i<items.size(); i++) {
				Hashtable<String, String> table = items.get(i);
				Enumeration e = table.keys();
				while (e.hasMoreElements()) {
					itemList = new ArrayList<Object>();
				    String key = (String)e.nextElement();
				    String value = table.get(key);
				    
				    itemList.add(0, key);
					itemList.add(1, value);
				}
				_faqItems.add(i, itemList);
			}
			
			result = "SUCCESS";
			
		} catch (ClientProtocolException e) {
			result="Protocol not working(401 Unauthorised.) ";
			return result;
		
		} catch (IOException e) {
			// A socket factory failure in openConnection arrives as an IOException carrying the
			// certificate message, so it is told apart by message text; any other I/O error
			// reports no connection.
			String certMessage = getApplicationContext().getResources().getString(R.string.client_certificate_exception);
			result = certMessage.equals(e.getMessage()) ? certMessage : "No Internet Connection";
			return result;
		
		} catch(Exception e) {
			result = "Operation failed.Try again.";
		
		} finally {
			// Close errors are ignored so they cannot replace the status already chosen.
			try {
				iStream.close();
			} catch (Exception e) {
				}
		}
		
		return result;
	    }
	
	/**
	 * Sends a POST with an empty body and asks for gzip.
	 */
	private InputStream openConnection(String url) throws ClientProtocolException, IOException {

        URL myUrl = null;
        HttpsURLConnection conn = null;

        try {
            // create connection
            myUrl = new URL( url );
            // The cast needs an https URL; an http URL throws ClassCastException, which fetchFaqs
            // reports as "Operation failed.Try again.".
            conn = (HttpsURLConnection) myUrl.openConnection();
            try {
                // If the socket factory cannot be built, the error becomes an IOException.
                conn.setSSLSocketFactory(Utility.createPingSocketFactory(getApplicationContext()));
            } catch(CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException ce) {
                throw new IOException(getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            }

            // set properties
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept-Encoding", "gzip");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            // Request properties and doOutput must be set before getOutputStream, which opens the
            // connection.
            conn.setDoOutput(true);

            // send request
            DataOutputStream httpOutStream = new DataOutputStream(conn.getOutputStream());
            httpOutStream.flush();
            httpOutStream.close();

            // get response
            InputStream downstream  = conn.getInputStream();
            // Since Accept-Encoding is set by hand, the body arrives as the server sent it, so it
            // is unzipped here only when the response says gzip.
            String contentEncoding = conn.getContentEncoding();

            if( contentEncoding != null && contentEncoding.equalsIgnoreCase( "gzip" ) ) {
                downstream = new GZIPInputStream( downstream );
            }

            // The caller owns the returned stream and must close it; fetchFaqs does so in its
            // finally block.
            return downstream;

        } catch (ClientProtocolException e) {
            throw new ClientProtocolException(e.getMessage());
        
        } catch (IOException e) {
            throw e;
        }
    }
   
   
	   
}
