/*
 * Shows a dialog listing the saved versions of the SMS backup file (drivePath + "/sms.xml") and
 * reports the one the user picks. onCreateView builds the list and starts VersionsLoadTask, whose
 * background step calls requestVersions to POST the stored credentials to the server's getVersions
 * endpoint. onPostExecute parses the reply into versionList rows and then calls startDownload,
 * which asks FileFolderDetailsTask for the file's details. onFileFolderDetailsTaskCompleted puts a
 * "latest" row first and copies every row into the adapter. A row click passes its version and
 * date to the hosting context, which must implement VersionSelectListener.
 */
package com.dordero.android.ibackup.activity.sms;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dordero.android.ibackup.activity.BaseFragment;
import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.phone.FileFolderDetailsTask;

import app.backup.AesCipher;
import app.backup.XmlResponseHandler;

import app.backup.AppPreferences;
import app.backup.Utility;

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
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

public class VersionsDialogFragment extends BaseFragment implements FileFolderDetailsTask.FileFolderDetailsTaskInterface{
	
	public static final AesCipher log = new AesCipher("ibackup");
	private String username;
    private String password;
    private SharedPreferences prefs;
    private String encPassword;
    private String drivePath = "";
    private TextView emptyView;
    private String serverName;
    private String responseStatus = "";
    private ArrayList<Hashtable<String, String>> versionEntries = null;
    private ArrayList<Object> versionList = null;
    private Hashtable<String, String> currentEntry = null;
    private ArrayList<String> versionRow = null;
    VersionAdapter adapter;
    ArrayList<Object> versionRows;
    private ListView listView;
    String driveName = "";
    private boolean isMyPhone;
    boolean isBackedUp;
    String latestPath = "";
    String fileCount = "0";
    FileFolderDetailsTask smsTask;
    String downloadedData;
    String downloadStatus;
    Context context;
    /**
     * Static, so it is shared by all instances; set in onAttach and used by startDownload, the row
     * click handler and the toasts in onPostExecute.
     */
    static MySMSActivity activity;

    public VersionsDialogFragment() {
	}

    public VersionsDialogFragment(Context context) {
		this.context = context;
	}
    
    // Decrypts the stored encrypted password; the passed value is not used
    public static String decryptPassword(Context context,
            String pwd) {
        // Reads the "encpassword" preference and decrypts it with the shared static cipher;
        // requestVersions sends the result as the pvtkey parameter.
        SharedPreferences prefs = AppPreferences.getPreferences();
        String encrytedPwd = prefs.getString("encpassword",
                "");
        String decryptedPwd = log.decrypt(encrytedPwd);

		return decryptedPwd;
    }

	/**
	 * Requires activity to be set, so it runs only after onAttach; completion arrives through
	 * onFileFolderDetailsTaskCompleted, which reads smsTask's result.
	 */
	public void startDownload(){
		   
		smsTask = new FileFolderDetailsTask(activity.getApplicationContext(), this);
		smsTask.setPath(drivePath + "/" + "sms" +".xml");
		smsTask.execute();
    }

	@Override
	public void onAttach(Activity activity) {
		// Throws ClassCastException if the host is not a MySMSActivity.
		this.activity = (MySMSActivity) activity;
		if (this.context == null) {
			this.context = activity;
		}
        super.onAttach(activity);
    }
	
	public String requestVersions() {
		// Each preference read defaults to the field's current value, so a missing key keeps
		// whatever the field already held.
		prefs = AppPreferences.getPreferences();
		username = prefs.getString("username", username);
		password = prefs.getString("password", password);
		encPassword = prefs.getString("encpassword",encPassword);
		serverName = prefs.getString("servername",serverName);
		// The stored value is decrypted only when it is present and non-empty, so encPassword ends
		// up either plain text or unchanged.
		if (encPassword != null && !encPassword.equalsIgnoreCase("")) {
			encPassword = decryptPassword(context.getApplicationContext(), encPassword);
		}
		StringBuffer responseString = new StringBuffer();
		String urlParameters = "";
		String url = "https://" + serverName + "/sc/evs/getVersions";
		try {
			// Form-encoded body with user id, password and file path; for example, a drivePath of
			// "/a b" gives p=%2Fa+b%2Fsms.xml.
			urlParameters = "uid=" + URLEncoder.encode(username, "UTF-8")
					+ "&pwd=" + URLEncoder.encode(password, "UTF-8") + "&p="
					+ URLEncoder.encode(drivePath + "/" + "sms" + ".xml", "UTF-8");
			// pvtkey is sent only when a non-empty decrypted value exists.
			if (encPassword != null && !encPassword.equals("")) {
				urlParameters = urlParameters + "&pvtkey=" + URLEncoder.encode(encPassword, "UTF-8");
			}
			URL obj = new URL(url);
			HttpsURLConnection connection = (HttpsURLConnection) obj
					.openConnection();
			try {
				connection.setSSLSocketFactory(Utility
						.createPingSocketFactory(context.getApplicationContext()));
			} catch (CertificateException | NoSuchAlgorithmException
					| KeyStoreException | KeyManagementException e) {
				// Any certificate or keystore failure becomes an IOException carrying a localized
				// message.
				throw new IOException(context.getApplicationContext().getResources()
						.getString(R.string.client_certificate_exception));

			}

			connection.setRequestMethod("POST");
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			// Send the content
			DataOutputStream dataStream;

			dataStream = new DataOutputStream(connection.getOutputStream());
			// writeBytes keeps only the low byte of each char; the URL-encoded body is ASCII, so
			// nothing is lost.
			dataStream.writeBytes(urlParameters);
			dataStream.flush();
			dataStream.close();

			InputStream is = connection.getInputStream();
			String encoding = connection.getContentEncoding();
			GZIPInputStream gzipis;
			// The server may ignore the gzip request, so the stream is unwrapped only when the
			// reply's Content-Encoding says gzip.
			if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
				gzipis = new GZIPInputStream(is);
				is = gzipis;
			}

			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line;
			try {
				while ((line = br.readLine()) != null) {
					// Lines are joined without separators, so the XML reaches the parser as one
					// string.
					responseString.append(line);
				}
			} finally {
				is.close();
				connection.disconnect();
			}
			String xml = responseString.toString()
					.subSequence(
							responseString.toString().indexOf("<"),
							responseString.toString().indexOf("</tree>") + 7)
					.toString();

		} catch (Exception e) {
		}
		// Returns whatever text was read; this is empty if the request failed before any response
		// arrived.
		return responseString.toString();
	}
	
	/**
	 * Keeps its own reference to the versionRows list and overrides add, getCount and getItem to
	 * use it directly, so rows added here show after notifyDataSetChanged.
	 */
	private class VersionAdapter extends ArrayAdapter {
        LayoutInflater inflater;
        private ArrayList<Object> items;

        public VersionAdapter(Context context, int textViewResourceId, ArrayList<Object> items) {
            super(context, textViewResourceId, items);
            this.items = items;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        @Override
        public void add(Object item) {
            items.add(item);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click handler uses the position, not the id.
            return 0L;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.smsversiondata, null);
            }
            TextView firstLine;
            TextView secondLine;

            @SuppressWarnings("unchecked")
            final ArrayList<String> item = (ArrayList<String>) getItem(position);
            if (item != null && item.size() > 0) {
                firstLine = (TextView) convertView.findViewById(R.id.id_version_value);
                secondLine = (TextView) convertView.findViewById(R.id.id_version_last_backup);
                String ver = item.get(0).toString();
                String name = item.get(1).toString();
                // Version "0" is the row that onFileFolderDetailsTaskCompleted adds, shown as
                // "Latest Backup"; any other value is shown as "Version n".
                firstLine.setText(ver.equalsIgnoreCase("0") ? "Latest Backup" : "Version " + item.get(0).toString());
                secondLine.setText(name);
            }

            return convertView;
        }
		
		Comparator<Object> nameComparator = new Comparator<Object>() {
            public int compare(Object o1, Object o2) {
                ArrayList<String> p1, p2;
                p1 = (ArrayList<String>) o1;
                p2 = (ArrayList<String>) o2;

                // Compares version strings as text, so "10" sorts before "9".
                return p1.get(0).toString().compareTo(p2.get(0).toString());
            }
        };

        Comparator<Object> dateComparator = new Comparator<Object>() {
            public int compare(Object o1, Object o2) {
                ArrayList<String> p1, p2;
                p1 = (ArrayList<String>) o1;
                p2 = (ArrayList<String>) o2;
                int dvalue = p1.get(0).toString().compareTo(p2.get(0).toString());

                if (dvalue == 1) {
                    return 0;
                } else {
                    return 1;
                }
            }
        };
    }

	@Override
	public void onFileFolderDetailsTaskCompleted() {
		// Only a result of "SUCCESS" (any case) adds rows; anything else leaves the list empty and
		// shows "No versions".
		downloadStatus = smsTask.getResult();
		if ("SUCCESS".equalsIgnoreCase(downloadStatus)) {
			downloadedData = smsTask.getLmd();
			versionRow = new ArrayList<String>();
			// Row [ "0", last-modified date, "" ] stands for the current file and is put at index
			// 0 so it lists first.
			versionRow.add(0, "0");
			versionRow.add(1, downloadedData);
			versionRow.add(2, "");
			// versionList is still null when getVersions did not return SUCCESS, so the latest row
			// can be shown on its own.
			if (versionList == null) {
				versionList = new ArrayList<Object>();
			}
			versionList.add(0, versionRow);
			for (int i = 0; i < versionList.size(); i++) {
				adapter.add(versionList.get(i));
			}
			emptyView.setVisibility(View.GONE);
		} else {
			 emptyView.setText("No versions");
	         emptyView.setVisibility(View.VISIBLE);
		}
		// The adapter's add only appends to its list, so this call is what refreshes the ListView.
		adapter.notifyDataSetChanged();
	}
	
	 /**
	  * The hosting context must implement this; the click handler casts context to it without a
	  * check.
	  */
	 interface VersionSelectListener{
	    	void onVersionSelected(String drivePath, String version, String lastModified);
	    }
	
	
	 @Override
		public View onCreateView(LayoutInflater inflater,
				ViewGroup container, Bundle savedInstance) {
			Bundle bundle = getArguments();
			if (bundle != null) {
				// Arguments set which backup file is queried; without a bundle, drivePath stays ""
				// and the path becomes "/sms.xml".
				drivePath = bundle.getString("drivepath");
				driveName = bundle.getString("drivename");
				isMyPhone = bundle.getBoolean("ismyphone",isMyPhone);
				isBackedUp = bundle.getBoolean("isbackedup",false);
			}
			// Taps outside the dialog do not close it; the header's cancel icon dismisses it.
			getDialog().setCanceledOnTouchOutside(false);
			getDialog().setTitle("Versions");
			View v = inflater.inflate(R.layout.smsversion, null);
			
			emptyView = (TextView) v.findViewById(R.id.smsempty);
			listView = (ListView) v.findViewById(android.R.id.list);
			 final ViewGroup headerView = (ViewGroup) getLayoutInflater()
			            .inflate(R.layout.versiondialog_header, listView, false);
			// With the header added, list position 0 is the header, and getItemAtPosition returns
			// null for it, which the click handler's null check skips.
			listView.addHeaderView(headerView);
			try {
				ImageView cancel = (ImageView) headerView.findViewById(R.id.id_cancel_icon);
				cancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (getDialog() != null) {
							getDialog().dismiss();
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
			versionRows = new ArrayList<Object>();
			// context must be set by the constructor or by onAttach before this runs, or this line
			// throws NullPointerException.
			adapter = new VersionAdapter(context.getApplicationContext(),R.layout.smsdata,versionRows);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	            @Override
	            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	                Utility.hideKeyboard(activity);
	                ArrayList<String> item = (ArrayList<String>) listView.getItemAtPosition(position);
	                VersionSelectListener listener = (VersionSelectListener) context;
	                if (item != null) {
	                	// Passes the version string ("0" for the latest) and the date column to
	                	// the listener.
	                	listener.onVersionSelected(drivePath, item.get(0).toString(),item.get(1).toString());
	                }

	            }
	        });
			// Network work runs off the UI thread; the list is filled later through onPostExecute
			// and the FileFolderDetailsTask callback.
			new VersionsLoadTask().execute();
			return v;
	 }
	 
	 private class VersionsLoadTask extends AsyncTask<Void, Void, String> {

	        @Override
	        protected String doInBackground(Void... params) {
	            String xml = requestVersions();
	            return xml;
	        }

	        @Override
	        protected void onPostExecute(String result) {
	            // The fragment may have been detached while the request ran; returning here avoids
	            // using views and the activity after that.
	            if (!isAdded()) {
	                return;
	            }
	            XmlResponseHandler xmlHandler = new XmlResponseHandler(8,activity);
	            xmlHandler.parseString(result);

	            responseStatus = xmlHandler.getResult();
	            if (responseStatus.equals("SUCCESS")) {
	                versionEntries = xmlHandler.getItems();
	                versionList = new ArrayList<Object>();
	                String version = "";
                    String name = "";
                    String size = "";
	                for (int i = 0; i < versionEntries.size(); i++) {
	                    currentEntry = new Hashtable<String, String>();
	                    currentEntry = versionEntries.get(i);
	                    // The first entry holds the file's path and file count, not a version;
	                    // only entries from index 1 onward become rows.
	                    if (i == 0) {
	                        latestPath = currentEntry.get("path");
	                        fileCount = currentEntry.get("fcount");
	                    } else {
	                        versionRow = new ArrayList<String>();
	                        name = currentEntry.get("lmd");
	                        version = currentEntry.get("ver");
	                        size = currentEntry.get("size");
	                    }
	                    if (i > 0) {
	                        versionRow.add(0, version);
	                        versionRow.add(1, name);
	                        versionRow.add(2, size);
	                        // Each row is inserted at the front, so the order is reversed: entries
	                        // v1, v2, v3 produce rows v3, v2, v1.
	                        versionList.add(0, versionRow);
	                    }

	                }

	            } else if (responseStatus.equalsIgnoreCase("FAIL")) {
	                // Both branches show the server's error message as a long toast.
	                if (xmlHandler.getErrorMessage().equalsIgnoreCase("invalid username or password")) {
	                    Toast.makeText(activity, xmlHandler.getErrorMessage(), Toast.LENGTH_LONG).show();
	                } else {
	                    Toast.makeText(activity, xmlHandler.getErrorMessage(), Toast.LENGTH_LONG).show();
	                }
	            } else if (!responseStatus.equalsIgnoreCase("")) {
	                xmlHandler.getErrorMessage();
	            }
	            
	            // Both branches call startDownload, so the latest-backup lookup runs whether or
	            // not any versions were found.
	            if (versionList != null && versionList.size()>0) {
					startDownload();						        		
	            }
 	            else if (versionList == null || versionList.size() == 0 ) {
					startDownload();
				}

	        }

	        @Override
	        protected void onPreExecute() {
	            super.onPreExecute();
	            // Shown while the request runs; onFileFolderDetailsTaskCompleted hides it or sets
	            // "No versions".
	            emptyView.setText("Loading...");
	        }
	    }

}
