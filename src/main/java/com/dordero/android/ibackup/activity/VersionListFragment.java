/*
 * Shows a dialog listing the stored versions of one file and opens the chosen version in a detail
 * fragment. onCreateView reads the drive path and file name from the arguments, builds the
 * adapter, and starts LoadVersionsTask. On a background thread, that task calls fetchVersions,
 * which POSTs the path through openPostConnection, parses the XML reply and fills versionData.
 * When the task finishes, onPostExecute calls showVersionsResult on the UI thread; it copies
 * versionData into the adapter and sorts it, or reacts to the returned error text. Tapping a row
 * dismisses the dialog and hands that row's first element to FileDetailFragment.loadFileVersion.
 */
package com.dordero.android.ibackup.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.backup.AppPreferences;
import app.backup.AccountLoginHelper;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

public class VersionListFragment extends BaseFragment {
	private VersionAdapter versionAdapter = null;
	/**
	 * Starts as the adapter's backing list, but fetchVersions assigns a new list to this field, so
	 * after loading the adapter keeps the original list and showVersionsResult copies each row
	 * across. Each row is an ArrayList<String> of [version, date, size].
	 */
	private ArrayList<Object> versionData = null;
	 SharedPreferences prefs = null;
     private String drivePath = "";
     private ListView versionListView = null;

     private String fileName = "";
  	 private String filePath = "";
     String isFromSync = "";
     View contentView = null;
     ArrayList<Object> pendingItems = null;
	 String driveName = "";
     private TextView emptyText = null;
     private LoadVersionsTask loadTask = null;
     private String errorMessage="";
     private FragmentActivity hostActivity = null;
	AdapterView.AdapterContextMenuInfo contextMenuInfo = null;
	 TelephonyManager telephonyManager = null;
	 String pendingPath = "";
	 String pendingName = "";

	 private ArrayList<Hashtable<String,String>> versionMaps = null;
	 private Hashtable<String,String> currentVersion = null;
	 private ArrayList<String> versionRow = null;
	 /**
	  * Path and file count of the first entry in the server reply, which fetchVersions treats as
	  * the latest version.
	  */
	 String latestPath = "";
	 String latestFileCount = "0";



	/**
	 * Sends requestData as the single form parameter p, with the given cookie, over HTTPS using
	 * the socket factory from Utility. Any certificate or key-store setup failure becomes an
	 * IOException carrying the client_certificate_exception text; fetchVersions compares against
	 * that message to tell it apart from a network failure. The caller must close the returned
	 * stream.
	 */
	private InputStream openPostConnection(String getUrl, String cookie, String requestData) throws IOException {
	 
		 try {
                // Encoding keeps slashes and spaces in a path intact inside the body; for example
                // "/a b" is sent as "p=%2Fa+b".
                final String requestDataParam = "p="+URLEncoder.encode(requestData,"UTF-8");
                 URL url = new URL(getUrl);
                  HttpsURLConnection con = (HttpsURLConnection) url.openConnection();


                 try {
                     con.setSSLSocketFactory(Utility.createPingSocketFactory(requireActivity().getApplicationContext()));
                 } catch (CertificateException e) {
                     throw new IOException(requireActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
                 } catch (NoSuchAlgorithmException e) {
                     throw new IOException(requireActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
                 } catch (KeyStoreException e) {
                     throw new IOException(requireActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
                 } catch (KeyManagementException e) {
                     throw new IOException(requireActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
                 }

                  con.setRequestMethod("POST");
                  con.setRequestProperty("Cookie", cookie);
                  con.setRequestProperty("Accept-Encoding", "gzip");
                  con.setUseCaches(false);
                  con.setDoInput(true);
                  // Output must be enabled before getOutputStream, or the body cannot be written.
                  con.setDoOutput(true);
                  DataOutputStream wr = new DataOutputStream(con.getOutputStream());
                  wr.writeBytes(requestDataParam);
                  wr.flush();
                  wr.close();
		          // For HttpURLConnection, an error status such as 404 makes getInputStream throw
		          // an IOException, which reaches the caller's IOException handler.
		          InputStream inputStream = con.getInputStream();
		          // The request sets Accept-Encoding itself, so the body is decompressed here when
		          // the server labels it gzip.
		          String encoding = con.getContentEncoding();
		          // create the appropriate steam wrapper based on
		          // the encoding type
		          if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
		              inputStream = new GZIPInputStream(inputStream);
		          } 
		          
		          return inputStream; 
		 }
		 catch(ClientProtocolException ce)
         {
			 // Only the message is carried over into the new exception; the cause and stack trace
			 // are dropped.
			 throw new ClientProtocolException(ce.getMessage());
         }
         catch(IOException ie)
         {
        	 throw ie;
         }

	}
	
	/**
	 * Dismisses the dialog first, then uses the fragment in the detail pane if one exists,
	 * otherwise the one in the list pane. The value passed is the row's first element: a version
	 * number for normal rows, the total entry count for the latest row, and "0" for the row added
	 * from preferences.
	 */
	private void openVersionDetail(ArrayList<Object> version)
	{
		dismiss();
		if(getParentFragmentManager().findFragmentById(R.id.id_detailfragment)!=null) {
			((FileDetailFragment) getParentFragmentManager().findFragmentById(R.id.id_detailfragment)).loadFileVersion(fileName, filePath, drivePath, version.get(0).toString());
		}
		else {
			((FileDetailFragment) getParentFragmentManager().findFragmentById(R.id.id_listfragment)).loadFileVersion(fileName, filePath, drivePath, version.get(0).toString());
		}

	}
	 /**
	  * Fetches the server address on its own thread using the stored username and password. The
	  * caller does not wait for it, and the version list is not reloaded afterwards.
	  */
	 private void syncCredentials()
	    {
		   
		    final Runnable sync = new Runnable() {
		      public void run() {
		    	  
		          SharedPreferences prefs = AppPreferences.getPreferences();
		          String uName = prefs.getString("username","");
		          String pwd = prefs.getString("password","");
		          AccountLoginHelper.fetchServerAddress(uName, pwd,requireActivity().getApplicationContext());


		      }
		    };
		      
		     //  fork a thread for communicating with the server
		     Thread authThread = new Thread(sync);
		     authThread.start();

		      
	  } 

	
	/**
	 * Runs on the task's background thread. It returns "SUCCESS" once versionData has been
	 * rebuilt; otherwise it returns an error string or an empty string, which showVersionsResult
	 * interprets.
	 */
	private String fetchVersions(String filePath)
    {
		String result="";
    	InputStream is = null;
    	ByteArrayOutputStream bout = null;
		SharedPreferences prefs = AppPreferences.getPreferences();
		String shareevsServer = prefs.getString("shareevsserver","");
		String sharecookie = prefs.getString("sharecookie","");
		// The host comes from the shareevsserver preference, and the session cookie from
		// sharecookie.
		String url = "https://"+shareevsServer+"/sc/evs/getVersions";
    	try
        {
				is = openPostConnection(url,sharecookie,filePath);
	            try
	            {
	    			bout = new ByteArrayOutputStream();
					byte[] buf = new byte[1024];
					
					int len = 0;
					// Reads in 1 KB chunks until read returns -1, keeping the whole body in memory
					// before decoding it as UTF-8.
					while((len = is.read( buf )) >= 0 )
					{
						bout.write( buf, 0, len );
					}

					byte nsbuf[] = bout.toByteArray();

					result = new String( nsbuf, "UTF-8" ); 
				
					// An empty or whitespace-only body returns "", which showVersionsResult
					// handles without a toast.
					if(result.trim().equals(""))
					  return "";
					 
				   XmlResponseHandler xmlResponseHandler = new XmlResponseHandler(8, requireActivity().getApplicationContext());
				   xmlResponseHandler.parseString(result);
	            
				   result=xmlResponseHandler.getResult();
				   
				   if (result.equals("SUCCESS")) {

                       int count = 0;

                       // count guards against a null list, but the loop below calls size()
                       // directly. A null list therefore ends in the NullPointerException handler,
                       // which returns "".
                       versionMaps = xmlResponseHandler.getItems();
                       if (versionMaps != null)
                           count = versionMaps.size();

                       versionData = new ArrayList<Object>();
                       ArrayList<String> latestRow = null;

                      for(int i = 0 ;i < versionMaps.size() ; i++) {

                          currentVersion = new Hashtable<String, String>();
                          currentVersion = versionMaps.get(i);
                           String date = "", version = "0", size = "0";
                          // Entry 0 is shown as "Latest" and becomes [count, "Latest", "0"]; its
                          // path and fcount are kept in fields.
                          if (i == 0) {
                                latestPath = currentVersion.get("path");
							   latestFileCount = currentVersion.get("fcount");
                                date = "Latest";
                                latestRow = new ArrayList<String>();
                                latestRow.add(0, count + "");
                                latestRow.add(1, date);
                                latestRow.add(2, version);
                            } else {
                                versionRow = new ArrayList<String>();
                                date = currentVersion.get("lmd");
                                version = currentVersion.get("ver");
                                size = currentVersion.get("size");
                            }

                            // Each later entry is inserted at index 0, which reverses the order.
                            // With three entries, versionData becomes [row2, row1], and the insert
                            // after the loop makes it [latest, row2, row1].
                            if(i > 0) {
                                versionRow.add(0, version);
                                versionRow.add(1, date);
                                versionRow.add(2, size);
                                versionData.add(0, versionRow);
                            }
                        }
					   versionData.add(0,latestRow);
					   return result;
				   }
		           // The comparison's result is not used, so a FAIL reply goes on to return the
		           // handler's error message.
		           if(result.equalsIgnoreCase("FAIL"))
				   { 
					xmlResponseHandler.getErrorMessage().equalsIgnoreCase("invalid username or password");
				  }
				  else if(result.equalsIgnoreCase(""))
					  return "Server not responding";
				  // This message text is what showVersionsResult matches, for example "INVALID
				  // PASSWORD" or "AUTHENTICATION FAILED".
				  return xmlResponseHandler.getErrorMessage();
				 
				  
				 
	            }
	            catch(NullPointerException e)
	            {
	               // A NullPointerException while parsing yields "", so the UI shows no toast and
	               // only the empty-list text.
	               return "";
	            }
	            catch( IOException e )
		        {
		           return "No Internet Connection";
		        }
	            catch (Exception e) {
	        		return "No Internet Connection";
				}
	            finally
	            {
	            	try
					{
					   // Both streams are closed only if the connection was opened; otherwise
					   // nothing is closed.
					   if(is != null)
					   {
					      is.close();
					      bout.close();
					   }
					   
					   is = null;
					   bout = null;
					}
				    catch(Exception e){}
	            }
		        
	          	    	  
    	
      }
     catch(NullPointerException ne)
     {
         return "";
     }
     catch(ClientProtocolException ce)
     {
         return("No Internet Connection");
     }
     catch(IOException ie)
     {
         // If certificate setup failed, its message is passed through as is; any other I/O failure
         // is reported as "No Internet Connection".
         String certMessage = requireActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception);
         return(certMessage.equals(ie.getMessage()) ? certMessage : "No Internet Connection");
     }
		catch(Exception ie)
		{
			return("No Internet Connection");		
		}
 }
	 /**
	  * Called from onPostExecute through notifyOwner, so it runs on the UI thread, and only while
	  * the fragment is added. "NO FILE VERSIONS FOUND" takes the success branch, which may add no
	  * rows.
	  */
	 public void showVersionsResult()
	    {
		 
	    	String result = loadTask.getResult();
	    	
			if(result.equalsIgnoreCase("SUCCESS") || result.equalsIgnoreCase("NO FILE VERSIONS FOUND"))
			{
				
				  if (versionData != null && versionData.size() > 0) {
					 for(int i=0 ;i< versionData.size() ; i++)
					    	{
						        versionAdapter.addItem(versionData.get(i)); 
					    	}
				   }
				  
				 // versionComparator puts longer first elements first, then orders equal lengths
				 // in descending string order. Versions "9", "12" and "10" sort as "12", "10",
				 // "9". The latest row's count is sorted like a version; with versions 1 and 2 and
				 // a count of "3", the order is "3", "2", "1".
				 versionAdapter.sortItems();
				 
				 ArrayList<String> accountInfo = new ArrayList<String>();
                 String lastSeenTime = AppPreferences.getPreferences().getString("backupTimeForOtherDevice","");
                 // When another device's backup time is stored, a row [0, time, "size"] is placed
                 // at the top after sorting, so the sort does not move it.
                 if(!lastSeenTime.equalsIgnoreCase("")) {
                     accountInfo.add(0, "0");
                     accountInfo.add(1, lastSeenTime);
                     accountInfo.add(2, "size");
                     versionAdapter.insertItem(0, accountInfo);
                 }
                 versionAdapter.notifyDataSetChanged();
			}
			else
			{
				// Account-level failures clear the stored state and restart the app before showing
				// the toast.
				if(result.equalsIgnoreCase("invalid username or password")|| result.equalsIgnoreCase("INVALID PASSWORD") || result.equalsIgnoreCase("you are trying to access a canceled account.") )
				{
					
					Utility.clearAllAndRestart(getActivity());
					Toast toast = Toast.makeText(requireActivity(),"Enter a valid username/email or password to access your account", Toast.LENGTH_SHORT);
					toast.show(); 
				}
				else if(result.equalsIgnoreCase("AUTHENTICATION FAILED"))
                {
                    Utility.clearAllAndRestart(requireActivity().getApplicationContext());
                    Utility.showShortToast(requireActivity().getApplicationContext(),requireActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
                }
                else if(result.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED"))
                {
                    Utility.clearAllAndRestart(requireActivity().getApplicationContext());
                    Utility.showShortToast(requireActivity().getApplicationContext(),requireActivity().getResources().getString(R.string.account_not_yet_configured));
                }
                else if(result.indexOf("INVALID SERVER ADDRESS") != -1)
                {
                    // A response containing this text triggers a background refetch of the server
                    // address rather than a message to the user.
                    syncCredentials();
                }
				else if(result.indexOf("Your account is temporarily unavailable") != -1)
				{
					Utility.showShortToast(requireActivity().getApplicationContext(),getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
				}
				else if(!result.equalsIgnoreCase(""))
				{
					if ( hostActivity.getApplicationContext()!=null) {
						Toast toast = Toast.makeText(hostActivity.getApplicationContext(), result, Toast.LENGTH_SHORT);
						toast.show();
					}
					
				}
				 // The empty-state text is set only on the error path; onPostExecute has already
				 // cleared the "Loading..." text before this runs.
				 if(versionAdapter.getCount() > 0 )
				{
					emptyText.setText("");
				}
				else
				{
					emptyText.setText("No Versions");
				}
			} 
	    	  
	  }
	
	/**
	 * Uses the list passed to the constructor directly as its storage, so insertItem, addItem and
	 * sortItems change that list, and the list view sees the changes after notifyDataSetChanged.
	 */
	private class VersionAdapter extends BaseAdapter {

	  	private ArrayList<Object> items;
	    LayoutInflater inflater;

	    public VersionAdapter(Context context, int textViewResourceId,
	        ArrayList<Object> objects) {

	    	items = objects;
	    
	    	inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		

	    }

          public void insertItem(int position, Object item) {
               items.add(position, item);
          }

	      public void addItem(Object item) {
	    		items.add(item);
	      }
	      
	      public void sortItems() {
                  Collections.sort(items, versionComparator);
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
	        // Every row reports id 0, so the click listener relies on the position instead.
	        return 0;
	      }
	      
	      /**
	       * Orders rows by ascending string comparison of their first element.
	       */
	      Comparator<Object> nameComparator=new Comparator<Object>() {
	          @Override
	          public int compare(Object o1, Object o2) {
		            ArrayList<String> listItem1=(ArrayList<String>)o1;
		            ArrayList<String> listItem2=(ArrayList<String>)o2;
	                 return listItem1.get(0).toString().compareTo(listItem2.get(0).toString());
	          }
	      };
	      
	      Comparator<Object> versionComparator=new Comparator<Object>() {
	          @Override
	          public int compare(Object o1, Object o2) {
		            ArrayList<String> listItem1=(ArrayList<String>)o1;
		            ArrayList<String> listItem2=(ArrayList<String>)o2;
	                 // Comparing lengths first makes digit strings without leading zeros sort in
	                 // descending numeric order, since a longer number is larger.
	                 int lengthDiff = listItem2.get(0).toString().length() - listItem1.get(0).toString().length();
	                 if (lengthDiff != 0)
	                    return lengthDiff;
                      else
                    return listItem2.get(0).toString().compareTo(listItem1.get(0).toString());
	          }
	      };
	      
	       @Override
	            public View getView(int position, View convertView, ViewGroup parent) {
	                final  View v;
	                if (convertView == null) {
                        // Inflated without a parent, so the row layout's own layout params are not
                        // applied; recycled views are reused as they are.
                        v = inflater.inflate(R.layout.contactversiondata, null);
	                } else {
	                        v = convertView;
	                }
	      
	                final ArrayList<String> listItem = (ArrayList<String>)getItem(position);
	                // The row shows "Version " plus the first element and the date text from the
	                // second; the latest row therefore shows, for example, "Version 3" and
	                // "Latest".
	                if (listItem != null  && listItem.size() > 0 ) {
	                        
	                        TextView  version= (TextView)v.findViewById(R.id.id_version_value);
	                        TextView  lastbackup= (TextView)v.findViewById(R.id.id_version_last_backup);
	                        String versionStr = listItem.get(0).toString();
	                        String lastbackupStr = listItem.get(1).toString();
			        	    version.setText("Version "+ versionStr);
			        	    lastbackup.setText(lastbackupStr);

	                }
	                return v;
	        }
 }

    
    /**
     * Holds the fetch result for showVersionsResult to read. notifyOwner checks isAdded so that a
     * result arriving after the fragment is detached is dropped.
     */
    private class LoadVersionsTask extends AsyncTask<String, Void, Void> {
		private String result="";
		private VersionListFragment owner;
		
        private boolean finished;
        private LoadVersionsTask(Context context, VersionListFragment owner) {
           this.owner = owner;
        }
       private void notifyOwner() {
          if (this.owner != null && this.owner.isAdded())
             this.owner.showVersionsResult();
       } 
	    @Override
		protected Void doInBackground(String... args) {
	    	// args[0] is the full file path built in onCreateView.
	    	result  = fetchVersions(args[0]);

	      return null;
	    }
	    
	    public String getResult()
	    {
	    	return result;
	    }
	    
	    @Override
	    protected void onPostExecute(Void unused) {
	    	// Clears the "Loading..." text before the result is applied.
	    	emptyText.setText("");
	      finished = true;
	      notifyOwner();
	    }
	    @Override
	    protected void onPreExecute() {

	        // "Loading..." is shown only while the adapter has no rows yet.
	        if (versionAdapter.isEmpty() )
		      emptyText.setText("Loading...");
            	    
	    }

	  }
    @Override
    public void onAttach(final Activity activity) {

        super.onAttach(activity);
        // hostActivity is used later to show server error toasts.
        this.hostActivity = (FragmentActivity) activity;

    }
    

    @SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
 	{
    	    
    	// get bundle parameters
    	Bundle arguements = getArguments();
    	prefs = AppPreferences.getPreferences();

    	// This fragment expects to be shown as a dialog; getDialog supplies the window, whose
    	// title and outside-touch behaviour are set here.
    	getDialog().setCanceledOnTouchOutside(false);

		getDialog().setTitle("Versions");
    	if (arguements != null)
         {
         	drivePath = arguements.getString("drivepath");
		 	driveName =arguements.getString("drivename");
         	 fileName  = arguements.getString("filename");
         	 filePath = arguements.getString("filepath");
		 	 isFromSync = arguements.getString("is_fromSync","0");
         }
    	// The path is rebuilt from the drive path and file name, replacing the "filepath"
    	// argument. Both "/Docs" and "/Docs/" with "a.txt" give "/Docs/a.txt".
    	filePath = (drivePath.endsWith("/") ? drivePath : drivePath+"/") + fileName; 

    	View view = inflater.inflate(R.layout.contactversion, null);

    	emptyText = (TextView) view.findViewById(R.id.empty);

     	versionData = new ArrayList<Object>();
        // The adapter shares versionData as its backing list; the layout id argument is not read
        // by the constructor.
        versionAdapter = new VersionAdapter(requireActivity().getApplicationContext(), R.layout.contactdata, versionData);
        versionListView = (ListView) view.findViewById(android.R.id.list);
        versionListView.setAdapter(versionAdapter);
        versionListView.setTextFilterEnabled(true);
        versionListView.setItemsCanFocus(true);
        versionListView.setFastScrollEnabled(true);

		pendingItems = new ArrayList<Object>();
		versionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

		  @Override
		  public void onItemClick(AdapterView<?> parent, View view, int position,
				  long id) {
			  // Passes the row list, whose first element identifies the version to load.
			  openVersionDetail((ArrayList<Object>) versionListView.getItemAtPosition(position));
		  }
	  	  });


        loadTask = new LoadVersionsTask(requireActivity().getApplicationContext(),this);
        // From Honeycomb on, execute() runs tasks one at a time on a shared serial executor. The
        // thread pool lets this fetch run alongside other AsyncTasks.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filePath); 	
	    }
		else
		   loadTask.execute(filePath);  	
        	
 	 return view;  
	}
      
  }
