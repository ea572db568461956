package com.dordero.android.ibackup.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.dordero.android.ibackup.activity.cursorloader.SQLiteCursorLoader;
import com.dordero.android.ibackup.activity.database.DbFileInfo;
import com.dordero.android.ibackup.activity.interfaces.CommonShareInterface;
import com.dordero.android.ibackup.activity.twitter.TweetTask;
import com.dordero.android.ibackup.activity.twitter.TwitterAuthenticateTask;
import com.dordero.android.ibackup.activity.twitter.TwitterWebviewFragment;
import com.dordero.android.ibackup.activity.util.ArrayListContainer;
import com.dordero.android.ibackup.activity.util.ContactParser;
import com.dordero.android.ibackup.activity.util.CopyInterface;
import com.dordero.android.ibackup.activity.util.DownloadProcessInterface;
import com.dordero.android.ibackup.activity.util.ExportDialogFragment;
import com.dordero.android.ibackup.activity.util.FileInfo;
import com.dordero.android.ibackup.activity.util.FileListAdapter_new;
import com.dordero.android.ibackup.activity.util.GetTokenTask;
import com.dordero.android.ibackup.activity.util.MoveInterface;
import com.dordero.android.ibackup.activity.util.MultipleDeleteInterFace;
import com.dordero.android.ibackup.activity.util.MultipleDeleteTask;
import com.dordero.android.ibackup.activity.util.RenameInterface;
import com.dordero.android.ibackup.activity.util.ShareSettingInterface;
import com.dordero.android.ibackup.activity.util.UpdateStarInterface;
import com.dordero.android.ibackup.activity.util.UpdateStarTask;
import com.dordero.android.ibackup.activity.util.Utility;
import com.dordero.android.ibackup.activity.workmanager.UtilityWorkManager;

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
import java.util.Hashtable;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

public class FileFragment extends Fragment implements
		SwipeRefreshLayout.OnRefreshListener, LoaderManager.LoaderCallbacks<Cursor>,
		MultipleDeleteInterFace, CopyInterface ,RenameInterface,CommonShareInterface,ExportDialogFragment.ExportInterface,TwitterAuthenticateTask.TwitterAuthenticateTaskInterface,TweetTask.TweetTaskInterface,TwitterWebviewFragment.TwitterCallBackInterface,ShareSettingInterface,MoveInterface,DownloadProcessInterface , PagerFragment.UpdateListAdapterInterface,GetTokenTask.GetTokenTaskInterface{
	Context context;
	public  FileListAdapter_new fileListAdapterNew;
	private SwipeRefreshLayout swipeView;
	public RecyclerView recyclerView = null;

	public String strSelectedDrivePath = "";
	public String strSelectedDriveName = "";
	public String strRootPhotoPath = "";

	public TextView textMiddle;
	public TextView textNoFile;
	public ProgressBar titleProgressBar;
	private TextView countView;
	public SQLiteCursorLoader queueloader;
	private String rawQuery;

	private String strDeviceID;
	private String strDeviceName;
	private String strRestoreStatus;
	private MultipleDeleteTask omultipleDeleteTask;

	private Boolean isbackupAll;
	public Boolean isLoadingFinished_forwelcome;
	public Boolean isfromWelcome;
	public boolean isRootPhoneFolder;
	public boolean isMyPhoneFolder;
	LinearLayoutManager mLayoutManager ;
	UpdateStarInterface updateStarCallback;
	private boolean loadingStarted;

	/** {@inheritDoc} */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		getActivity().getSharedPreferences("IBackupPrefFile", 0);

		DbFileInfo dbfileinfo = new DbFileInfo(getActivity()
				.getApplicationContext());
		// Pull-to-refresh stays off and the spinner shows while the loader runs; onLoadFinished
		// turns both back.
		swipeView.setEnabled(false);
		swipeView.setRefreshing(true);
		loadingStarted = true;

		rawQuery = getQuery(strSelectedDrivePath);
		// sqlEscapeString wraps the path in single quotes and doubles any quote inside it, so a'b
		// becomes 'a''b' and the path cannot end the SQL literal early.
		String tempSelectedDrivePath = DatabaseUtils
				.sqlEscapeString(strSelectedDrivePath);
		String tempSelection = "fileinfo.referencefolder=" + tempSelectedDrivePath;

		String strOrderByColumn = getSortString();
		queueloader = new SQLiteCursorLoader(getActivity()
				.getApplicationContext(), dbfileinfo, rawQuery, null,
				strSelectedDrivePath, id, tempSelection, strOrderByColumn,
				strDeviceID);
		ActivityCompat.invalidateOptionsMenu(getActivity());
		return queueloader;
	}

	/** {@inheritDoc} */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		loadingStarted = false;
		isLoadingFinished_forwelcome=true;
		String result = "";
		// If there is no loader, result stays "", so neither SUCCESS branch below runs and only
		// the swipe and menu state is reset.
		if (queueloader != null) {
			result = queueloader.getResult();
		}
		if (Build.VERSION.SDK_INT >= 11) {
			fileListAdapterNew.swapCursor(data);
		} else {
			fileListAdapterNew.changeCursor(data);
		}

		textNoFile.setText("");
		textMiddle.setText("");
		textMiddle.setVisibility(View.GONE);
		getActivity().getFragmentManager().findFragmentById(
				R.id.id_detailfragment);
		textNoFile.setVisibility(View.INVISIBLE);
		int screenorientation = getActivity().getRequestedOrientation();
		// 0 is ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, so the dialog is removed here only when
		// landscape was requested; the branches below remove it in the other cases.
		if (screenorientation == 0) {
			removeDialog();
		}

		titleProgressBar.setVisibility(View.INVISIBLE);

		// An empty listing shows a message that depends on the drive name, compared
		// case-insensitively, and on whether this is the root phone folder.
		if (result.equalsIgnoreCase("SUCCESS") && data != null
				&& data.getCount() <= 0) {

				titleProgressBar.setVisibility(View.INVISIBLE);
				textMiddle.setVisibility(View.GONE);
				if (strSelectedDriveName.equalsIgnoreCase("photos")) {

					// "Backup in progress..." is shown only while an upload runs, this is my phone
					// folder and the path is the photo root; any other empty folder gets a
					// no-files message.
					if (Utility.isAllPhotoUploadInProgress(getActivity()
							.getApplicationContext())&& isMyPhoneFolder && strSelectedDrivePath.equals(strRootPhotoPath)) {
						textNoFile.setVisibility(View.VISIBLE);
						textNoFile.setText("Backup in progress...");
					} else {
						if(isRootPhoneFolder)
						{
							textNoFile.setText(R.string.no_photos);
							textNoFile.setVisibility(View.VISIBLE);
						}
						else
						{

							textMiddle.setVisibility(View.VISIBLE);
							textMiddle.setText(R.string.no_files);
						}
					}
				} else if (strSelectedDriveName.equalsIgnoreCase("videos")) {

					if (Utility.isAllPhotoUploadInProgress(getActivity()
							.getApplicationContext())&& isMyPhoneFolder && strSelectedDrivePath.equals(strRootPhotoPath)) {
						textNoFile.setVisibility(View.VISIBLE);
						textNoFile.setText("Backup in progress...");
					} else {
						if (isRootPhoneFolder) {
							textNoFile.setVisibility(View.VISIBLE);
							textNoFile.setText(R.string.NOVIDEO_TOUPLOAD);
						} else {
							textMiddle.setVisibility(View.VISIBLE);
							textMiddle.setText(R.string.no_files);
						}
					}
				} else if(strSelectedDriveName.equalsIgnoreCase("Other Files"))
				{
					if(isRootPhoneFolder)
					{
						textNoFile.setVisibility(View.VISIBLE);
						textNoFile.setText(R.string.no_files);
					}
					else
					{
						textMiddle.setVisibility(View.VISIBLE);
						textMiddle.setText(R.string.no_files);
					}

				}else if(strSelectedDriveName.equalsIgnoreCase("Apps"))
				{
					if(isRootPhoneFolder)
					{
						textNoFile.setVisibility(View.VISIBLE);
						textNoFile.setText(R.string.no_apps);
					}
					else
					{
						textNoFile.setText(R.string.no_files);
						textNoFile.setVisibility(View.VISIBLE);
					}

				}else {
					textMiddle.setVisibility(View.VISIBLE);
					textMiddle.setText(R.string.no_files);
				}
				countView.setVisibility(View.GONE);


			// isbackupAll is a Boolean and is unboxed here, so it must be set before a load can
			// finish.
			if (isbackupAll) {
				removeDialog();
				refreshListing();
			}

		} else if (result.equalsIgnoreCase("SUCCESS") && data != null
				&& data.getCount() > 0) {
			titleProgressBar.setVisibility(View.INVISIBLE);
			textMiddle.setText("");
			textMiddle.setVisibility(View.GONE);

			getThumbDetails();

			countView.setVisibility(View.VISIBLE);
			// Produces, for example, "3 Folder(s) , 12 File(s)" from the file table counts for the
			// current path.
			countView.setText(Utility.getFolderCountForFileDB(getActivity(), strSelectedDrivePath, "0")
					+ " Folder(s)" + " , "
					+ Utility.getFileCountForFileDB(getActivity(), strSelectedDrivePath, "1")
					+ " File(s)");

			// isfromWelcome is unboxed here, so it must be set first. Fewer than 4 rows from the
			// welcome flow triggers one more refresh; clearing the flag keeps it to one.
			if(isfromWelcome) {

				if(data.getCount() >= 4) {
					removeDialog();
					this.isfromWelcome = false;
				} else {

					refreshListing();
					removeDialog();
					this.isfromWelcome = false;
				}
			} else {

				removeDialog();
			}


		}

		// Error results are checked after the listing branches. Credential and account errors wipe
		// local data with deleteAlldata before the toast.
		if (result.equalsIgnoreCase("invalid username or password")
				|| result.equalsIgnoreCase("INVALID PASSWORD")) {
			Utility.deleteAlldata(getActivity().getApplicationContext());
			Utility.showToast(
					getActivity().getApplicationContext(),
					"Enter a valid username/email or password to access your account");
		} else if (result
				.equalsIgnoreCase("you are trying to access a canceled account.")) {
			Utility.deleteAlldata(getActivity().getApplicationContext());
			Utility.showToast(
					getActivity().getApplicationContext(),
					"Enter a valid username/email or password to access your account");
		} else if (result.indexOf("INVALID SERVER ADDRESS") != -1) {
			// Nothing is shown for an invalid server address.
		} else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
			Utility.deleteAlldata(getActivity().getApplicationContext());
			Utility.showToast(getActivity().getApplicationContext(),
					getActivity().getApplicationContext().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
		} else if (result.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED")) {
			Utility.deleteAlldata(getActivity().getApplicationContext());
			Utility.showToast(
					getActivity().getApplicationContext(),
					getActivity().getResources().getString(
							R.string.account_not_yet_configured));
		} else if (result.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
			Utility.showToast(getActivity().getApplicationContext(),
					"Your account is temporarily unavailable due to maintenance. We regret any inconvenience caused.");
		} else if (result.equalsIgnoreCase("No Internet Connection")) {
			textNoFile.setVisibility(View.VISIBLE);
			textNoFile.setText("No Internet Connection");
			titleProgressBar.setVisibility(View.INVISIBLE);
		} else if (result.equalsIgnoreCase("No Internet Connection")) {
			textNoFile.setVisibility(View.VISIBLE);
			textNoFile.setText("No Internet Connection");
			titleProgressBar.setVisibility(View.INVISIBLE);
		}else if(result.equalsIgnoreCase(getActivity().getResources().getString(R.string.client_certificate_exception)))
		{
			Utility.showToast(getActivity().getApplicationContext(),
					getActivity().getResources().getString(R.string.client_certificate_exception));

		}

		getActivity().invalidateOptionsMenu();

		swipeView.setRefreshing(false);
		boolean enable = false;
		// Swipe refresh is enabled only when the list is scrolled to the very top and no gallery
		// upload is running; an empty list, with no child at 0, counts as the top.
		if (mLayoutManager.findFirstVisibleItemPosition() == 0 && !UtilityWorkManager.isUploadingFromGallery(context.getApplicationContext())) {
			if (recyclerView.getChildAt(0) == null || recyclerView.getChildAt(0).getTop() == 0) {
				enable = true;
			}
		}
		swipeView.setEnabled(enable);

	}

	/** {@inheritDoc} */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

		if (Build.VERSION.SDK_INT >= 11) {
			fileListAdapterNew.swapCursor(null);
		} else {
			fileListAdapterNew.changeCursor(null);
		}

	}

	/**
	 * Clears the cursor and shows "Loading..." before the loader restarts with id 1, so stale rows
	 * are not shown during the refresh.
	 */
	private void refreshListing() {
		Utility.refreshFileTable(strSelectedDrivePath, getActivity()
				.getApplicationContext());
		fileListAdapterNew.changeCursor(null);
		textMiddle.setVisibility(View.VISIBLE);
		textMiddle.setText("Loading...");
		titleProgressBar.setVisibility(View.VISIBLE);
		swipeView.setRefreshing(true);
		refreshLoader("", 1);
		getActivity().invalidateOptionsMenu();
	}

	public void OnImageselected1(Integer pos, String strImagePath,
			String strImageName, String strImageType, String ContentDesccrip) {
		boolean isClicked = false;

		Integer ii = ArrayListContainer.getPagerViewFilesWithThumb().indexOf(
				new FileInfo(strImageName, strSelectedDrivePath, strImageType,
						"0"));

		// Only the child whose content description matches keeps focus, and the others are reset
		// to the strip background. Every child needs a content description, because equals is
		// called on it.
		for (int i = 0; i < recyclerView.getChildCount(); i++) {

			View tmpview = recyclerView.getChildAt(i);
			if (tmpview.getContentDescription().equals(ContentDesccrip)) {
				tmpview.setFocusable(true);
				Integer fileCount = new DbFileInfo(getActivity().getApplicationContext()).getFileCount(strSelectedDrivePath, "0");
			} else {
				tmpview.setFocusable(false);
				tmpview.setBackgroundResource(R.drawable.strip_ft);
			}
		}
		if(!isClicked) {
			Integer fileCount = new DbFileInfo(getActivity().getApplicationContext()).getFileCount(strSelectedDrivePath, "0");

		}

	}

	/**
	 * Returns a status string. It is "SUCCESS" only after the device list is parsed and stored,
	 * and "" after the invalid-server path.
	 */
	private String getPrivateXMLFromServer() {

		String retStatus = "";
		InputStream in = null;
		ByteArrayOutputStream bos = null;

		SharedPreferences sharedPrefernce = getActivity().getSharedPreferences(
				"IBackupPrefFile", 0);
		String strUserName = sharedPrefernce.getString("username", "");
		String strPassword = sharedPrefernce.getString("password", "");
		String strServerName = sharedPrefernce.getString("servername", "");

		String encpassword = sharedPrefernce.getString("encpassword", "");
		// The stored key is decrypted only when it is non-empty, so an empty value is sent on as
		// "", and the pvtkey field is then left out.
		if (encpassword != null && !encpassword.equalsIgnoreCase("")) {
			encpassword = Utility.getDecryptedPvtKey(getActivity()
					.getApplicationContext(), encpassword);
		}

		String strURLToConnectTo = "https://" + strServerName
				+ "/newibackup/appjsp/EVSLiteGetXml_async.jsp";

		try {

			in = OpenHttpConnectionForPrivateXML(strURLToConnectTo,
					strUserName, strPassword, encpassword);
			bos = new ByteArrayOutputStream();
			byte[] b = new byte[1024];
			int nLength = 0;
			// Copies until read returns -1, the end of the stream; each chunk is at most 1024
			// bytes.
			while ((nLength = in.read(b)) >= 0) {
				bos.write(b, 0, nLength);
			}

			byte byteresponsecs[] = bos.toByteArray();
			String resXML = new String(byteresponsecs, "UTF-8");
			// An empty body is checked first, then the RESTORE_STATUS header. Any non-empty header
			// gives "ERROR" whatever the body says.
			if (resXML.trim().equals("")) {
				retStatus = "Server not responding";
			}

			// strRestoreStatus comes from the RESTORE_STATUS response header
			else if (!strRestoreStatus.equals("")) {

				retStatus = "ERROR";

			} else if (resXML.indexOf("INVALID SERVER ADDRESS") != -1) {
				getServerThreadCall();

			} else {

				retStatus = "SUCCESS";

				ContactParser orssParser = new ContactParser();
				orssParser.parseDocument(resXML, strDeviceID, strDeviceName);
				ArrayList<String> deviceIDList = orssParser.getDeviceIDList();
				if (deviceIDList == null) {
					deviceIDList = new ArrayList<String>();
				}
				ArrayList<Hashtable<String, String>> deviceList = orssParser
						.getDeviceList();
				if (deviceList == null) {
					deviceList = new ArrayList<Hashtable<String, String>>();
				}
				// Save the deviceList to the global class singleton for use
				// later
				DeviceList.setDeviceList(deviceList);
			}

		} catch (ClientProtocolException e) {

			retStatus = "Protocol not working(401 Unauthorised.) ";

		} catch (IOException e) {

			retStatus = "No Internet Connection";

		} catch (Exception e) {

			retStatus = "Operation failed.Try again.";

		} finally {
			// Close failures are ignored, so cleanup cannot replace the status already chosen.
			try {
				in.close();
				bos.close();

			} catch (Exception ee) {

			}
		}

		return retStatus;
	}

	private InputStream OpenHttpConnectionForPrivateXML(
			String strURLToConnectTo, String strUserID, String strPassword,
			String pvtKey) throws IOException {
		InputStream in = null;

		try {

			// Form-encoded body with every value URL-encoded, so a space becomes + and & becomes
			// %26.
			String strPostXMLFilePath = "uid="
					+ URLEncoder.encode(strUserID, "UTF-8") + "&pwd="
					+ URLEncoder.encode(strPassword, "UTF-8") + "&Type="
					+ URLEncoder.encode("android", "UTF-8") + "&Identifier="
					+ URLEncoder.encode(strDeviceID, "UTF-8") + "&Name="
					+ URLEncoder.encode(strDeviceName, "UTF-8");

			if (!pvtKey.equals("")) {
				strPostXMLFilePath += "&pvtkey="
						+ URLEncoder.encode(pvtKey, "UTF-8");
			}

			HttpsURLConnection conn1 = null;
			URL url = new URL(strURLToConnectTo);
			conn1 = (HttpsURLConnection) url.openConnection();

			// The four certificate setup failures all become one IOException carrying the
			// client_certificate_exception text.
			try{
				conn1.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(getActivity().getApplicationContext()));
			}catch(CertificateException cex)
			{
				throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));

			}catch(NoSuchAlgorithmException cex)
			{
				throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}catch(KeyStoreException cex)
			{
				throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));

			}catch(KeyManagementException cex)
			{
				throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));

			}

			conn1.setRequestMethod("POST");
			// Asks for gzip. The stream is wrapped only when the response's Content-Encoding says
			// gzip, so plain replies are read as they are.
			conn1.setRequestProperty("Accept-Encoding", "gzip");
			conn1.setUseCaches(false);

			conn1.setDoInput(true);
			conn1.setDoOutput(true);

			DataOutputStream dos = new DataOutputStream(
					conn1.getOutputStream());
			// The body must be written and closed before getHeaderField, which makes the request
			// and waits for the response headers.
			dos.writeBytes(strPostXMLFilePath);
			dos.flush();
			dos.close();

			// The header is kept in a field for getPrivateXMLFromServer to read. A missing header
			// is stored as "" so the later equals check cannot get null.
			strRestoreStatus = conn1.getHeaderField("RESTORE_STATUS");
			if (strRestoreStatus == null) {
				strRestoreStatus = "";
			}
			in = conn1.getInputStream();
			String contentEncoding = conn1.getContentEncoding();
			if (null != contentEncoding
					&& contentEncoding.equalsIgnoreCase("gzip")) {
				in = new GZIPInputStream(in);
			}

		} catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			throw new IOException("No Internet Connection");
		}
		return in;

	}

	void multipleDelete()

	{
		// Folders get a trailing slash, so /a/b becomes /a/b/, while files keep their path as it
		// is.
		Set<String> copiedFiles = fileListAdapterNew.checkBoxMap.keySet();
		String[] finalArr = new String[copiedFiles.size()];
		int ii = 0;
		for (String strFilepath : copiedFiles) {

			// folders are sent with a trailing slash
			if (fileListAdapterNew.checkBoxMap
					.get(strFilepath)
					.get("filetype")
					.equalsIgnoreCase("folder")) {
				if (strFilepath.endsWith("/")) {
					finalArr[ii] = strFilepath;
				} else {
					finalArr[ii] = strFilepath + "/";
				}
			} else {
				finalArr[ii] = strFilepath;
			}

			++ii;

		}

		// The progress dialog is shown before the task starts, so it is already up when the
		// callback arrives.
		showDialog(16);

		omultipleDeleteTask = new MultipleDeleteTask(getActivity()
				.getApplicationContext(), this);

		// From Ice Cream Sandwich on, the thread pool executor is used so the delete does not wait
		// behind other AsyncTasks on the serial executor.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			omultipleDeleteTask.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, finalArr);
		} else {
			omultipleDeleteTask.execute(finalArr);
		}

	}

	void addtoShorcut() {

		Set<String> copiedFiles = fileListAdapterNew.checkBoxMap.keySet();
		StringBuffer sb = new StringBuffer();

		String finalArr[] = new String[copiedFiles.size()];
		int ii = 0;

		SharedPreferences sp = getActivity().getSharedPreferences(
				"IBackupPrefFile", 0);

		// myData is laid out as 0 user, 1 password, 2 server, 3 decrypted key, 4 "", 5 "1", 6 the
		// comma-joined names.
		String myData[] = new String[7];
		myData[5] = "1";

		// myData[0..2] are still null here, so a missing preference gives null rather than "".
		String strUser = sp.getString("username", myData[0]);
		String strPassword = sp.getString("password", myData[1]);
		myData[0] = strUser;
		myData[1] = strPassword;

		String server = sp.getString("servername", myData[2]);
		String password = sp.getString("encpassword", "");
		if (password == null) {
			password = "";
		}
		if (password != null && !password.equalsIgnoreCase("")) {
			password = Utility.getDecryptedPvtKey(getActivity()
					.getApplicationContext(), password);
		}
		myData[2] = server;
		myData[3] = password;

		String fileNameforDB = "";
		String fileNameforDB1 = "";
		for (String strFilepath : copiedFiles) {

			int lastindex = strFilepath.lastIndexOf("/");
			fileNameforDB = strFilepath;
			finalArr[ii] = fileNameforDB;
			// Takes the name after the last slash. A path with no slash has lastIndexOf -1, so the
			// whole path is used.
			fileNameforDB1 = strFilepath.substring(lastindex + 1);
			// Every name is followed by a comma, so two files give "a.jpg,b.png,".
			sb.append(fileNameforDB1 + ",");

			// The star is set in the local table before the server task runs, so the list can
			// redraw at once through notifyDataSetChanged.
			Utility.updatedbForStar(
					"1",
					strFilepath.substring(lastindex + 1),
					strSelectedDrivePath,
					getActivity().getApplicationContext(),
					"0");
			ContentValues cv = new ContentValues();
			cv.put(
					"isshortcut", "1");
			++ii;

		}

		fileListAdapterNew.notifyDataSetChanged();

		myData[4] = "";
		myData[6] = sb.toString();

		UpdateStarTask updateStar=new UpdateStarTask(updateStarCallback, getActivity().getApplicationContext(), "0");
		// Both arrays go to the task together: myData for the account fields and finalArr for the
		// full paths.
		updateStar.executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, myData,finalArr);

	}

}
