/*
 * Shows a dialog listing the backed-up versions for one drive path. When the view is created it
 * starts a VersionLoadTask. That task's background step posts the stored credentials and the
 * path's events.xml to the server's getVersions endpoint, reads the response with gzip support and
 * parses it into rows of version, last-modified date and size. Back on the UI thread, showVersions
 * copies those rows into the adapter, sorts them newest first and puts a Latest Backup row from
 * preferences on top, or it handles the error text instead. Tapping a row reports its version and
 * date to the attaching activity and dismisses the dialog.
 */
package com.dordero.android.ibackup.activity.phone;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.backup.AppPreferences;
import app.backup.XmlResponseHandler;
import app.backup.AccountLoginHelper;
import app.backup.Utility;

import com.dordero.android.ibackup.activity.BaseFragment;
import com.dordero.android.ibackup.activity.R;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

/**
 * The attaching activity must implement OnVersionChosenListener, and onAttach enforces this before
 * any row can be chosen.
 */
public class VersionListFragment extends BaseFragment {

    Context context;
    private OnVersionChosenListener listener = null;
    /**
     * Receives the chosen row, with lastModified from the row's second element and version from
     * its first. onVersionSelected passes the drive name as deviceName.
     */
    interface OnVersionChosenListener {
        void onVersionChosen(String lastModified, String drivePath, String version, String deviceName);
    }
    private File cacheFile = null;
    private String deviceName = "";
    /**
     * Rows built by fetchVersions on the background thread, each a list of version, last-modified
     * date and size. The adapter keeps the list assigned in onCreateView, so when fetchVersions
     * replaces this field, showVersions copies the new rows across.
     */
    private ArrayList<Object> versions = null;
    /**
     * Row under construction inside the fetchVersions loop.
     */
    private ArrayList<String> versionRow = null;
    private String password = "";
    private String username = "";
    private XmlResponseHandler serverResponse = null;
    private SharedPreferences prefs = null;
    private String drivePath = "";
    String hostId = "";
    private String status = "";
    String path = "";
    String fileCount = "0";
    private ArrayList<Hashtable<String, String>> versionList = null;
    private Hashtable<String, String> currentEntry = null;
    private ListView listView = null;
    private VersionAdapter versionAdapter;
    private String deviceType = "";
    View rootView = null;
    private String lastError = null;
    ArrayList<Object> clickedItems = null;
    private String driveName = "";
    /**
     * Chooses which preferences key supplies the time for the Latest Backup row.
     */
    private boolean isMyPhone = false;
    private TextView emptyView = null;
    private VersionLoadTask loadTask = null;
    /**
     * Status copied from the load task in showVersions: SUCCESS, a server message, a local error
     * text or an empty string.
     */
    private String result = "";
    /**
     * When the load ends in an error that has no case of its own, this still lets the Latest
     * Backup row be shown.
     */
    private Boolean isBackedUp = false;
    private Activity activity = null;
    AdapterView.AdapterContextMenuInfo contextMenuInfo = null;
    TelephonyManager telephonyManager = null;
    String imei = "";
    String phoneNumber = "";

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        try {
            // Fails fast with a ClassCastException when the activity lacks the callback. The
            // application context is kept for resources, toasts and the server-address lookup.
            listener = (OnVersionChosenListener) activity;
            this.activity = activity;
            context = activity.getApplicationContext();
        } catch (ClassCastException castEx) {
            throw new ClassCastException(activity.toString() + " must implement " + "On Verion Reload Listener");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = null;
        Bundle args = null;
        args = this.getArguments();
        prefs = AppPreferences.getPreferences();
        requireDialog().setCanceledOnTouchOutside(false);
        requireDialog().setTitle("Versions");
        // Without arguments, drivePath stays empty and the load task requests "/events.xml".
        if (null != args) {
            drivePath = args.getString("drivepath");
            hostId = args.getString("hostid");
        	driveName = args.getString("drivename");
        	isMyPhone = args.getBoolean("ismyphone",isMyPhone);
        	isBackedUp = args.getBoolean("isbackedup",false);
        }
        // Mac and evs device types use host id "0".
        if ((deviceType.equalsIgnoreCase("mac")) ||
            (deviceType.equalsIgnoreCase("evs"))) {
            hostId = "0";
        }
        view = inflater.inflate(R.layout.contactversion, null);
        emptyView = (TextView)view.findViewById(R.id.empty);
        // The adapter holds this exact list, and rows reach it only through addItem and insertItem
        // in showVersions.
        versions = new ArrayList<Object>();
        versionAdapter = new VersionAdapter(requireActivity(), R.layout.contactdata,
                versions);
        listView = (ListView)view.findViewById(android.R.id.list);
        listView.setAdapter(versionAdapter);
        // The header holds the cancel icon and takes position 0, so every row's list position is
        // one more than its adapter index.
        ViewGroup header = (ViewGroup) getLayoutInflater().inflate(R.layout.versiondialog_header, listView, false);
		listView.addHeaderView(header);

		try {
			ImageView cancelImgBtn = (ImageView) header.findViewById(R.id.id_cancel_icon);
			cancelImgBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
						if(requireDialog()!=null)
							requireDialog().dismiss();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        listView.setTextFilterEnabled(true);
        listView.setItemsCanFocus(true);
        listView.setFastScrollEnabled(true);
        clickedItems = new ArrayList<Object>();
        listView
                .setOnItemClickListener(new ListView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v,
                            int position, long id) {
                        // getItemAtPosition accounts for the header. Tapping the header yields
                        // null, which onVersionSelected treats as a plain dismiss.
                        onVersionSelected((ArrayList<Object>)listView.getItemAtPosition(position));   
                        }
                });

        // The thread-pool executor keeps this task from queuing behind other AsyncTasks on the
        // serial executor. Its result is read back in showVersions.
        loadTask = new VersionLoadTask(this);
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        
        return view;
    }  

    /**
     * item holds version, last-modified date and size in that order. A null item skips the
     * callback but still dismisses the dialog.
     */
    private void onVersionSelected(ArrayList<Object> item) {
    	if (item != null) 
    		listener.onVersionChosen(item.get(1).toString(), 
    				drivePath, item.get(0).toString(), driveName);
    	// Dismiss dialog
    	dismiss();
    }

    /**
     * Posts a form body of uid, pwd and p, plus pvtkey when a private key is given. It returns the
     * response stream, unzipped when the server answers with gzip content encoding. The caller
     * must read the stream and close it.
     */
    private InputStream postRequest(String url, String username,
            String password, String filePath, String privateKey)
                                    throws ClientProtocolException, IOException {
        HttpsURLConnection urlConnection = null;

        String contentEncoding;
        InputStream instream;

        // A null key is treated like an empty one, so pvtkey is left out of the body.
        if(privateKey == null) {
            privateKey = "";
        }

        try {
            String urlParameters = "uid=" + URLEncoder.encode(username,"UTF-8") +
            "&pwd=" + URLEncoder.encode(password,"UTF-8") +
                                "&p=" + URLEncoder.encode(filePath,"UTF-8");
            if(!privateKey.equals("")) {
                urlParameters +=  "&pvtkey=" + URLEncoder.encode(privateKey,"UTF-8");
            }
                
            URL myUrl = new URL(url);  
            urlConnection = (HttpsURLConnection)myUrl.openConnection();
            try {
            	
                // Each certificate or key-store failure becomes an IOException carrying the
                // client_certificate_exception text. fetchVersions matches that exact message to
                // tell it apart from a network error.
                urlConnection.setSSLSocketFactory(Utility.createPingSocketFactory(requireActivity().getApplicationContext()));    

            } catch (CertificateException e) {
                throw new IOException(requireActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(requireActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyStoreException e) {
                throw new IOException(requireActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyManagementException e) {
                throw new IOException(requireActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            }

            urlConnection.setRequestMethod("POST");
            // Because gzip is requested here, the content encoding is checked below before the
            // stream is returned.
            urlConnection.setRequestProperty("Accept-Encoding","gzip");
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            //Send request
            DataOutputStream wr = new DataOutputStream( urlConnection.getOutputStream());
            // writeBytes sends only the low byte of each char. The body is already URL-encoded
            // ASCII, so nothing is lost.
            wr.writeBytes(urlParameters);
            wr.flush();
            wr.close();

            // For an HTTP error status, getInputStream throws an IOException, which fetchVersions
            // reports as no connection.
            instream = urlConnection.getInputStream();
            contentEncoding = urlConnection.getContentEncoding();
            if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                instream = new GZIPInputStream(instream);
            }
        } catch(ClientProtocolException e){
            throw new ClientProtocolException(e.getMessage());
        } catch (IOException e) {
            throw e;
        }

        return instream;
    }

    /**
     * Backs the list with the rows from showVersions. Each item is an ArrayList of version,
     * last-modified date and size.
     */
    private class VersionAdapter extends BaseAdapter {
        private ArrayList<Object> items;
        LayoutInflater inflater;
        /**
         * Ascending text order on the version element.
         */
        Comparator<Object> nameComparator = new Comparator<Object>() {
            @Override
            public int compare(Object object1, Object object2) {
                    ArrayList<Object> list1 = (ArrayList)object1;
                    ArrayList<Object> list2 = (ArrayList)object2;
                return list1.get(0).toString().compareTo(list2.get(0)
                    .toString());
			}
        };
        
      /**
       * Sorts newest first for digit strings without leading zeros: longer strings come first,
       * then descending text order. For example, "10" against "9" returns 1 - 2 = -1, so "10"
       * comes first, and "12" against "15" returns "15".compareTo("12") > 0, so "15" comes first.
       */
      Comparator<Object> reverseComparator = new Comparator<Object>() {
        @Override
        public int compare(Object object1, Object object2) {
                ArrayList<Object> list1 = (ArrayList)object1;
                ArrayList<Object> list2 = (ArrayList)object2;
                // Newest first: a longer number is the larger one.
                if (list1.get(0).toString().length() != list2.get(0).toString().length())
                    return list2.get(0).toString().length() - list1.get(0).toString().length();
                return list2.get(0).toString().compareTo(list1.get(0).toString());
            }
        };

       
        // constructor
        public VersionAdapter(final Context context, int textViewResourceId,
                ArrayList<Object> items) {
            this.items = items;
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Puts the Latest Backup row at index 0 after sorting, so the sort never moves it.
         */
        public void insertItem(int index, Object item) {
            this.items.add(index, item);
        }
        
        public void addItem(Object item) {
            this.items.add(item);
        }
        public void sortItems() {
            Collections.sort(items, reverseComparator);
        }
        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int index) {
            return this.items.get(index);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, and click handling uses positions instead.
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            View versionView = view;
            // Reuses the recycled view when the list offers one.
            if (versionView == null) {
                versionView = inflater.inflate(R.layout.contactversiondata, null);
            }
            ArrayList<Object> versionInfo = (ArrayList) getItem(position);
            if (null != versionInfo && versionInfo.size() > 0) {
                TextView version = (TextView) versionView.findViewById(R.id.id_version_value);
                TextView lastBackup = (TextView) versionView.findViewById(R.id.id_version_last_backup);

                String lVersion = versionInfo.get(0).toString();
                String lLastBackup = versionInfo.get(1).toString();

                // Version "0" marks the Latest Backup row that showVersions adds.
                if(lVersion.equalsIgnoreCase("0"))
                    lVersion = "Latest Backup";
                else
                    lVersion = "Version " + lVersion;

                version.setText(lVersion);
                lastBackup.setText(lLastBackup);
            }
            return versionView;
        }

    }

    /**
     * As an inner class, it reads the fragment's drivePath and calls fetchVersions directly. owner
     * is used only to report completion.
     */
    private class VersionLoadTask extends AsyncTask<Uri, Void, Void> {
        private String result = "";
        
        private boolean loaded;
        private VersionListFragment owner;

        private VersionLoadTask(VersionListFragment owner) {
            super();
            this.owner = owner;
        }

        private void notifyOwner() {
            if (null != owner) {
                owner.showVersions();
            }
        }

        @Override
        protected Void doInBackground(Uri... arg0) {
        	// Runs off the UI thread. All parsing and row building happen here, and only the
        	// status string is handed back through result.
        	result = fetchVersions(drivePath + "/events.xml");
            return null;
        }
        
        public String getResult() {
            return result;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after the fetch, so showVersions can touch the adapter and
            // views.
            emptyView.setText("");
            loaded = true;
            notifyOwner();
        }

        @Override
        protected void onPreExecute() {
            // The loading text appears only when nothing is listed yet.
            if (versionAdapter.isEmpty()) {
                emptyView.setText("Loading...");
            }
        }
    }
    
    private void showVersions() {
    	// The task can finish after the fragment is removed. Without this check, requireActivity
    	// and the views would be used while detached.
    	if (!isAdded())
    		return;
        result = loadTask.getResult();
        // Both statuses list whatever rows were built. fetchVersions itself returns SUCCESS only
        // for a parsed list, so the other text can only come through the server's error message.
        if (result.equalsIgnoreCase("SUCCESS") || result.equalsIgnoreCase("NO FILE VERSIONS FOUND")) {
            if (null != versions && versions.size() > 0) {
            	// add the fetched versions to the list
				for (int i = 0; i < versions.size(); i++) {
					versionAdapter.addItem(versions.get(i));
				}
			}
        	// Sorting first and inserting the Latest Backup row afterwards keeps that row on top.
        	// For example, rows 3, 12, 7 become 12, 7, 3, and then the "0" row is placed before
        	// 12.
        	versionAdapter.sortItems();
        	
        	// add the latest backup entry on top
        	if (isMyPhone) {
				ArrayList<Object> versionInfo = new ArrayList<Object>();
				String lLastBackup = AppPreferences.getPreferences().getString(
						"backupTimeCalendar", "");
				// No top row is added when no backup time is stored.
				if (!lLastBackup.equalsIgnoreCase("")) {
					versionInfo.add(0, "0");// ver
					versionInfo.add(1, lLastBackup);// lmd
					// The size slot holds the literal text "size", and getView shows only the
					// first two elements.
					versionInfo.add(2, "size");// size
					versionAdapter.insertItem(0, versionInfo);
				}	
        	}
        	else {
				ArrayList<Object> versionInfo = new ArrayList<Object>();
				String lLastBackup = AppPreferences.getPreferences().getString(
						"backupTimeCalendarForOtherDevice", "");
				if (!lLastBackup.equalsIgnoreCase("")) {
					versionInfo.add(0, "0");// ver
					versionInfo.add(1, lLastBackup);// lmd
					versionInfo.add(2, "size");// size
					versionAdapter.insertItem(0, versionInfo);
				}
        	}
			versionAdapter.notifyDataSetChanged();
        } else {
            // Credential and cancelled-account errors wipe the stored state through
            // clearAllAndRestart before the user is told.
            if (result.equalsIgnoreCase("invalid username or password")
                || result.equalsIgnoreCase("INVALID PASSWORD")
                    || result.equalsIgnoreCase("you are trying to access a canceled account.")) {
                Utility.clearAllAndRestart(getActivity());
                Toast.makeText(requireActivity(), "Enter a valid username/email or password to access your account", Toast.LENGTH_SHORT).show();
            }
            else if (result.indexOf("INVALID SERVER ADDRESS") != -1) {
                // Starts a fresh server-address lookup in the background, and nothing is retried
                // here.
                startBackgroundSync();
            }
            else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
    			Utility.clearAllAndRestart(context);
    			Utility.showShortToast(context, context.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
    		} 
            else if (result.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED")) {
    			Utility.clearAllAndRestart(context);
    			Utility.showShortToast(context, context.getResources().getString(R.string.account_not_yet_configured));
            } 
            else if (result.indexOf("Your account is temporarily unavailable") != -1) {
    			Utility.showShortToast(context, context.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
            }
            else {
            	// On other errors, a backed-up device still gets the latest-backup row, from the
            	// same key as on success. Otherwise the error text is shown as a toast, except the
            	// generic failure message from fetchVersions.
            	if (isBackedUp) {
    				// Reads the same key as the success path, chosen by isMyPhone, so a backed-up
    				// device can still offer its latest backup.
    				ArrayList<Object> versionInfo = new ArrayList<Object>();
    				String lLastBackup = AppPreferences.getPreferences().getString(
    						isMyPhone ? "backupTimeCalendar" : "backupTimeCalendarForOtherDevice", "");
    				if (!lLastBackup.equalsIgnoreCase("")) {
    					versionInfo.add(0, "0");// ver
    					versionInfo.add(1, lLastBackup);// lmd
    					versionInfo.add(2, "size");// size
    					versionAdapter.insertItem(0, versionInfo);
    				}
            	}
            	else if (null != result && !result.equals("Operation failed.Try again.")) {
            		Toast.makeText(requireActivity(), result,
            				Toast.LENGTH_SHORT).show();
            	}
    			versionAdapter.notifyDataSetChanged();
            }
            // Only the error path sets the empty-list text. On success it stays blank from
            // onPostExecute.
            if (versionAdapter.getCount()>0) {
    			emptyView.setText("");
    		}else {
    			emptyView.setText("No Versions");
    		}
        }
    }
    
    /**
     * Runs the server-address lookup on a plain thread with the stored credentials. The caller
     * does not wait, so the current load still ends with its own status.
     */
    private void startBackgroundSync() {
		Thread backgroundThread = new Thread(new Runnable() {
			public void run() {
				SharedPreferences lPrefs = AppPreferences.getPreferences();
				String lUserName = lPrefs.getString(
						"username", "");
				String lPassword = lPrefs.getString(
						"password", "");
				AccountLoginHelper.fetchServerAddress(lUserName,
						lPassword, context);
			}
		});
		backgroundThread.start();
	}

    /**
     * Runs on the load task's thread. It returns SUCCESS after filling versions, the server's
     * error text or a local error text. It returns an empty string when the body is blank or the
     * server reports an invalid address.
     */
    private String fetchVersions(String filePath) {
        String versionStatus = "";
        InputStream instream = null;
        ByteArrayOutputStream baos = null;
        prefs = AppPreferences.getPreferences();
        username = prefs.getString("username", username);
        password =  prefs.getString("password", password);
        String encPassword = prefs.getString("encpassword", "");
        String privateKey;
        // A stored encrypted password is decrypted and sent as the private key. Otherwise the
        // stored value is passed as it is, and when it is empty postRequest leaves pvtkey out.
        if((encPassword != null) && (!encPassword.equalsIgnoreCase(""))) {
            privateKey = Utility.decryptPassword(context, encPassword);
        } else {
            privateKey = encPassword;
        }
        String url = "https://" + prefs.getString("servername", "") + "/sc/evs/getVersions";
        try {
            instream = postRequest(url, username, password, filePath, privateKey);
            baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            // Reads to the end of the stream in 1024-byte chunks and decodes the whole body at
            // once, so a multi-byte UTF-8 character split across reads still decodes correctly.
            while ((len = instream.read(buffer)) >= 0) {
                baos.write(buffer, 0, len);
            }
            byte[] array = baos.toByteArray();
            String responseMessage = new String(array, "UTF-8");
            if(responseMessage.trim().equals("")) {
                return versionStatus;
            }
            // Parses the XML body. getResult gives the status text checked below, and getItems
            // gives one table per item.
            serverResponse = new XmlResponseHandler(8, getActivity());
            serverResponse.parseString(responseMessage);
            status = serverResponse.getResult();	  
         
            if (status.equals("SUCCESS")) {
                versionList = serverResponse.getItems();
                versions = new ArrayList<Object>();
                String lVer = "";
                String lLastModifiedDate = "";
                String lFileSize = "";
                // Item 0 carries the folder path and file count, and every later item becomes a
                // row of ver, lmd and size. Rows are inserted at index 0, so items A, B, C after
                // the first one end up as C, B, A. showVersions sorts them anyway.
                for (int i=0; i < versionList.size(); i++) {
                    currentEntry = new Hashtable<String, String>();
                    currentEntry = versionList.get(i);
                    if (i == 0) {
                        path = currentEntry.get("path");
                        fileCount = currentEntry.get("fcount");
                    }
                    else {
                    	versionRow = new ArrayList<String>();
                    	lLastModifiedDate = currentEntry.get("lmd");
                    	lVer = currentEntry.get("ver");
                    	lFileSize = currentEntry.get("size");
                    }
                    if (i>0) {
                    	versionRow.add(0, lVer);
                    	versionRow.add(1, lLastModifiedDate);
                    	versionRow.add(2, lFileSize);
                    	versions.add(0, versionRow); 
                    }
                }  
                versionStatus = "SUCCESS";
            } else if (status.indexOf("INVALID SERVER ADDRESS") != -1) {
                // versionStatus stays empty here, so showVersions falls through to its final error
                // branch.
                startBackgroundSync();
            } else {
                versionStatus = serverResponse.getErrorMessage();
            }
            
        } catch (ClientProtocolException e) {
            // Receives the ClientProtocolException rethrown by postRequest.
            versionStatus = "Protocol not working(401 Unauthorised.) ";
        } catch (IOException e) {
            String certMessage = context.getResources().getString(R.string.client_certificate_exception);
            // Only the certificate text from postRequest is passed through. Any other I/O failure,
            // including an HTTP error status, reads as no connection.
            versionStatus = certMessage.equals(e.getMessage()) ? certMessage : "No Internet Connection";
        } catch (Exception e) {
            // showVersions does not toast this generic text.
            versionStatus = "Operation failed.Try again.";
        }
        finally {
            // When postRequest fails, instream is still null. The resulting exception is swallowed
            // here, and baos, which has not been created yet, is left alone.
            try {
                instream.close();
                baos.close();
            } catch (Exception e) {
                // Ignore
            }
        }
        return versionStatus;
    }
}
