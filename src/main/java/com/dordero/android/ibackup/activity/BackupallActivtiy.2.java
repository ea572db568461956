package com.dordero.android.ibackup.activity;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;

import app.backup.AppPreferences;
import app.backup.BackupAllAdapter;
import app.backup.BackupManager;
import app.backup.PermissionBaseActivity;
import app.backup.TokenFetchTask;
import app.backup.Utility;
import app.backup.notification.BackupNotificationManager;
import app.permission2.StoragePermissions;
import app.permission2.PermissionType;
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

@SuppressLint("NewApi")
public class BackupallActivtiy extends PermissionBaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, TokenFetchTask.ResultListener {
	public static int selectedCount = 0;
	public static boolean isBackupInProgress = false;
	String[] activeTypes;
	SharedPreferences prefs;
	int pendingButton;
	SharedPreferences.Editor prefsEditor;
	private String currentPath;
	private LinearLayout bottomBar;
	private TextView quotaWarningView;
	private String[] pendingPermissions2;
	BackupAllAdapter adapter;
	Button backupButton;
	Button selectAllButton;
	CheckBox selectAllCheckBox;
	ImageView headerIcon;
	boolean isFirstLaunch;
	String platformType;
	ArrayList<String> backupNames;
	boolean allSelected;
	private String[] contactsPermission, smsPermission;
	private Boolean smsRationaleState, smsPermissionResult, autoBackupFlag;
	private Boolean storageAccessState, callLogPermissionState, contactsGranted, isConnected;
	private String[] backupItemLabels;
	private String pendingResult, lastFolderPath;
	TextView countLabel;
	TextView statusLabel;
	ProgressBar progressBar;
	private DialogFragmentHandler adapterCallback;
	private String[] requestedPermissions;
	private BackupNotificationManager settingsManager;

	private boolean requestStoragePermissions() {
		collectMissingPermissions(contactsPermission);
		pendingPermissions2 = getMissingPermissions();
		if (pendingPermissions2 != null) {
			contactsGranted = false;
			// When callLogPermissionState is set, a dialog is shown instead of the system prompt;
			// either way the method returns false until the permissions are held.
			if(callLogPermissionState) showContactPermissionDialog();
			else ActivityCompat.requestPermissions(this, pendingPermissions2, 105);
		} else {
			contactsGranted = true;
		}
		return contactsGranted;
	}
	
	private boolean requestAllFilesAccess() {
		collectMissingPermissions(backupItemLabels);
		pendingPermissions2 = getMissingPermissions();
		if (pendingPermissions2 != null) {
			isConnected = false;
			// MANAGE_EXTERNAL_STORAGE cannot be granted through the runtime prompt, so when it is
			// among the missing permissions the settings screen is opened for the whole batch.
			if (Arrays.asList(pendingPermissions2)
					.contains("android.permission.MANAGE_EXTERNAL_STORAGE")) {
				openAllFilesAccessSettings(103);
			} else {
				ActivityCompat.requestPermissions(this, pendingPermissions2, 103);
			}
		} else isConnected = true;
		return isConnected;
	}
	
	private boolean requestSmsPermission() {
		collectMissingPermissions(smsPermission);
		pendingPermissions2 = getMissingPermissions();
		if (pendingPermissions2 != null) {
			// The dialog path applies only when READ_SMS itself is missing; any other missing SMS
			// permission goes straight to the system prompt.
			if (Arrays.asList(pendingPermissions2)
					.contains("android.permission.READ_SMS")) {
				smsPermissionResult = false;
				if(smsRationaleState) showSmsDeniedDialog();
				else ActivityCompat.requestPermissions(this, pendingPermissions2, 107);
			} else {
				ActivityCompat.requestPermissions(this, pendingPermissions2, 107);
			}
		} else {
			smsPermissionResult = true;
		}
		return smsPermissionResult;
	}
	
	private boolean checkStorageAccess() {
		if (!StoragePermissions.INSTANCE.hasCategories(this, PermissionType.MANAGE_STORAGE)) {
			// From Android 11 (R) on, all-files access is granted only from its settings screen,
			// not through the runtime permission prompt, so request code 104 goes to the settings
			// page there.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				openAllFilesAccessSettings(104);
			} else {
				ActivityCompat.requestPermissions(this, pendingPermissions2, 104);
			}
		}else autoBackupFlag = true;
		return autoBackupFlag;
	}

	private boolean requestStorageAccess(int selectedButton) {
		// The button is stored before asking, so it is still known when the request 109 result
		// comes back.
		pendingButton = selectedButton;
		if (!StoragePermissions.INSTANCE.hasCategories(this, PermissionType.MANAGE_STORAGE)) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				openAllFilesAccessSettings(109);
			} else {
				ActivityCompat.requestPermissions(this, pendingPermissions2, 109);
			}
		} else {
			storageAccessState = true;
		}
		return storageAccessState;
	}
	
	private boolean requestStorageAccessForKey(String keyPath) {
		// The path is kept for the request 120 result, the same way pendingButton is kept for 109.
		currentPath = keyPath;
		if (!StoragePermissions.INSTANCE.hasCategories(this, PermissionType.MANAGE_STORAGE)) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				openAllFilesAccessSettings(120);
			} else {
				ActivityCompat.requestPermissions(this, pendingPermissions2, 120);
			}
		} else {
			storageAccessState = true;
		}
		return storageAccessState;
	}
	
	private void updateSelectionButtons() {
		if (adapter.selection.size() > 0) {
			backupButton.setTextColor(ContextCompat.getColor(BackupallActivtiy.this, R.color.white));
			selectAllButton.setTextColor(ContextCompat.getColor(BackupallActivtiy.this, R.color.white));
			backupButton.setEnabled(true);
			bottomBar.setBackgroundColor(ContextCompat.getColor(this, R.color.backupnow_highlight));
		} else {
			backupButton.setTextColor(ContextCompat.getColor(BackupallActivtiy.this, R.color.selectall_text_color));
			selectAllButton.setTextColor(ContextCompat.getColor(BackupallActivtiy.this, R.color.backupnow_highlight));
			backupButton.setEnabled(false);
			bottomBar.setBackgroundColor(ContextCompat.getColor(this, R.color.selectall_bg));
		}
	}
	
	private void updateSelectionCounts(HashMap<Integer, String> previousSelection) {
		// Exactly 8 restored entries switch the header to "deselect all", matching the count
		// toggleCategory uses.
		if (previousSelection != null && previousSelection.size() == 8) {
			allSelected = true;
			selectAllButton.setText(R.string.restore_deselect_all);
		}
		for (int ek = 0; ek < 9; ek++) {
			if (previousSelection.containsKey(ek)) {
				// Selection keys are the index as a string, for example 4 becomes "4", and the
				// value is the name at the same position in backupNames.
				adapter.selection.put("" + ek, backupNames.get(ek));
				updateSelectionButtons();
			}
		}
		// Category keys: 4 photos, 5 videos, 6 music, 7 other files
		try {
			if (adapter.selection.containsKey("4")) {
				String photosProtected = getApplicationContext()
						.getSharedPreferences(Utility.getPreferenceName(getApplicationContext()), 0)
						.getString("photoscountnotprotected", null);
				if (photosProtected == null) {
					Cursor cursorForImages = BackupManager.queryImageFiles(getApplicationContext());
					int count = 0;
					// A null cursor counts as zero photos and shows the "no photos" label.
					if (cursorForImages != null) {
						count = cursorForImages.getCount();
						cursorForImages.close();
					}
					if (count == 0) {
						photosProtected = getResources().getString(R.string.no_photos);
					} else {
						photosProtected = count + getResources().getString(R.string.photos_selected);
					}
					BackupManager.dispatchUploadType("Photos", photosProtected);
					// The label above was only for display; the bare count replaces it so the
					// parseInt calls below read a number, for example "12" rather than "12 photos
					// selected".
					photosProtected = "" + count;
				} else {
					try {
						String photosLabel;
						// A stored "0" means nothing is left to protect: any photos on the device
						// show as up to date, and none shows "no photos".
						if (photosProtected.equalsIgnoreCase("0")) {
							int count = BackupManager.queryImageFiles(getApplicationContext())
									.getCount();
							if (count > 0) {
								photosLabel = getResources().getString(R.string.PHOTOS_All_UPTODATE);
							} else {
								photosLabel = getResources().getString(R.string.no_photos);
							}
						} else {
							photosLabel = photosProtected + getResources().getString(R.string.photos_selected);
						}
						BackupManager.dispatchUploadType("Photos", photosLabel);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				Utility.savePhotosCount(getApplicationContext(), Integer.parseInt(photosProtected));
				BackupManager.setSelectedPhotosCount(getApplicationContext(),
						Integer.parseInt(photosProtected));
			}
			if (adapter.selection.containsKey("5")) {
				String videosProtected = getApplicationContext()
						.getSharedPreferences(Utility.getPreferenceName(getApplicationContext()), 0)
						.getString("videoscountnotprotected", null);
				if (videosProtected == null) {
					Cursor cursorForVideos = BackupManager.queryVideos(getApplicationContext());
					int count = 0;
					if (cursorForVideos != null) {
						count = cursorForVideos.getCount();
						cursorForVideos.close();
					}
					if (count == 0) {
						videosProtected = getResources().getString(R.string.NOVIDEO_TOUPLOAD);
					} else {
						videosProtected = count
								+ getResources().getString(R.string.video_selected);
					}
					BackupManager.dispatchUploadType("Videos", videosProtected);
					videosProtected = "" + count;
				} else {
					String videosLabel;
					if (videosProtected.equalsIgnoreCase("0")) {
						int count = BackupManager.queryVideos(getApplicationContext()).getCount();
						if (count > 0) {
							videosLabel = getResources().getString(R.string.VIDEO_All_UPTODATE);
						} else {
							videosLabel = getResources().getString(R.string.NOVIDEO_TOUPLOAD);
						}
					} else {
						videosLabel = videosProtected + getResources().getString(R.string.videos_selected);
					}
				
					BackupManager.dispatchUploadType("Videos", videosLabel);
				}
				Utility.saveVideosCount(getApplicationContext(), Integer.parseInt(videosProtected));
				BackupManager.saveVideoCountForRegularBackup(getApplicationContext(),
						Integer.parseInt(videosProtected));
			}
			if (adapter.selection.containsKey("6")) {
                SharedPreferences musicCountPrefs = getApplicationContext()
                        .getSharedPreferences(Utility.getPreferenceName(getApplicationContext()), 0);
				// Music only updates the label; unlike photos and videos, no count is saved, so
				// musicProtected can keep its text suffix.
				String musicProtected = musicCountPrefs.getString("musiccountnotprotected", null);
				if (musicProtected == null) {
					int count = BackupManager.countAudioFiles2(getApplicationContext());
					if (count == 0) {
						musicProtected = getResources().getString(R.string.NOMUSIC_TOUPLOAD);
					} else {
						musicProtected = count + getResources().getString(R.string.music_files_selected);

					}
				} else {
					if (musicProtected.equalsIgnoreCase("0")) {
						int count = BackupManager.queryAudioFiles(getApplicationContext())
								.getCount();
						if (count > 0) {
                            musicProtected = getResources().getString(R.string.MUSIC_UPTODATE);
						} else {
							musicProtected = getResources().getString(R.string.NOMUSIC_TOUPLOAD);
						}
					} else {
						musicProtected = musicProtected + getResources().getString(R.string.music_files_selected);
					}
				
				}
				BackupManager.dispatchUploadType("Music", musicProtected);
			}
			if (adapter.selection.containsKey("7")) {
				try {
                    SharedPreferences docCountPrefs = getApplicationContext()
                            .getSharedPreferences(Utility.getPreferenceName(getApplicationContext()), 0);
					String docsProtected = docCountPrefs.getString("otherfilescountnotprotected", null);
					if (docsProtected == null) {
						docsProtected = "" + BackupManager.findDocumentFiles(getApplicationContext()).size();
						if (docsProtected.equals("0")) {
							docsProtected = getResources().getString(R.string.no_files);
						} else {
							docsProtected = docsProtected + getResources().getString(R.string.files_selected);
						}
						try {
							BackupManager.dispatchUploadType("OtherFiles", docsProtected);
							return;
						} catch (Exception e) {
							throw new RuntimeException(e);
						}
						
					} else {
						if (docsProtected.equalsIgnoreCase("0")) {
							int count = BackupManager.findDocumentFiles(getApplicationContext())
									.size();
							if (count > 0) {
                                docsProtected = getResources().getString(R.string.OTHERFILES_UPTODATE);
							} else {
								docsProtected = getResources().getString(R.string.no_files);
							}
						} else {
							docsProtected = docsProtected + getResources().getString(R.string.files_selected);
						}
					
					}
					BackupManager.dispatchUploadType("OtherFiles", docsProtected);
				} catch (Exception e) {
					// When counting documents fails, the label falls back to the "all" text plus
					// the files-selected suffix.
					BackupManager.dispatchUploadType("OtherFiles", getResources().getString(R.string.all) + getResources().getString(R.string.files_selected));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on every path, including the early return and caught exceptions, so the list
			// always shows the current selection.
			adapter.notifyDataSetChanged();
		}
	}
	
	private void updateQuotaWarning() {
		SharedPreferences storageMgr = AppPreferences.getPreferences();
		// The quota warning applies only to accounts whose stored type is "F"; all others hide it.
		boolean isFullAccount = storageMgr.getString("accounttype", "").equals("F");
		if (isFullAccount) {
			// When resetQuotaState returns true, the stored full flag is cleared and the warning
			// hidden without reading the quota numbers.
			if (Utility.resetQuotaState(getApplicationContext(), lastFolderPath, pendingResult)) {
				SharedPreferences.Editor editor = AppPreferences.getPreferences().edit();
				editor.putString("isquotafull", "false");
				editor.apply();
				quotaWarningView.setVisibility(View.GONE);
				return;
			}
			// Stored values replace the fields; the fields' previous values are the defaults when
			// a key is absent.
			pendingResult = storageMgr.getString("totalquota", pendingResult);
			lastFolderPath = storageMgr.getString("usedquota", lastFolderPath);
			long quotaTotal = Long.parseLong(pendingResult);
			// For example, used 5000 and total 4000 show the warning; equal values do not.
			if (Long.parseLong(lastFolderPath) > quotaTotal) {
				// A dialog must not be shown on an activity that is already finishing.
				if (isFinishing()) return;
				if (!AppPreferences.getPreferences().
						getBoolean("Isupgradedialogshown", false)) {
					showBackupDialog(1);
				}
				quotaWarningView.setVisibility(View.VISIBLE);
			} else {
				quotaWarningView.setVisibility(View.GONE);
			}
		} else {
			quotaWarningView.setVisibility(View.GONE);
		}
	}
	
	
	private void toggleCategory(String categoryName) {
        SharedPreferences prefs2 = AppPreferences.getPreferences();
        SharedPreferences.Editor prefsEditBl = prefs2.edit();
		// A checked, visible box means the category is being deselected; any other state selects
		// it.
		if (selectAllCheckBox.isChecked() && selectAllCheckBox.getVisibility() == View.VISIBLE) {
			BackupManager.uploadFile(getApplicationContext(), "4", "3");
			if (prefs2.contains("typeID_Music")) {
				prefsEditBl.remove("typeID_Music");
			}
			prefsEditBl.apply();
			selectAllCheckBox.setChecked(false);
			// selectedCount is static, so the tally is shared across instances of this activity.
			selectedCount = selectedCount - 1;
			adapter.selection.remove(Utility.getBackupTypeIndex(categoryName));
			updateSelectionButtons();
			countLabel.setText("");
			countLabel.setVisibility(View.VISIBLE);
		} else {
			adapter.selection.put(Utility.getBackupTypeIndex(categoryName), categoryName);
			selectAllCheckBox.setChecked(true);
			selectedCount = selectedCount + 1;
			updateSelectionButtons();
			String musicProtected = getApplicationContext().getSharedPreferences
					(Utility.getPreferenceName(getApplicationContext()), 0).getString("musiccountnotprotected", null);
			if (musicProtected != null) {
				if (musicProtected.equalsIgnoreCase("0")) {
					int count = BackupManager.queryAudioFiles(getApplicationContext()).getCount();
					if (count > 0) {
						BackupManager.dispatchUploadType("Music", getResources().getString(R.string.MUSIC_UPTODATE));
						countLabel.setText(R.string.MUSIC_UPTODATE);
					} else {
						BackupManager.dispatchUploadType("Music", getResources().getString(R.string.NOMUSIC_TOUPLOAD));
						countLabel.setText(R.string.NOMUSIC_TOUPLOAD);
					}
				} else {
					BackupManager.dispatchUploadType("Music", musicProtected + getResources().getString(R.string.music_files_selected));
					countLabel.setText(musicProtected + getResources().getString(R.string.music_files_selected));
				}
			} else {
				int count = BackupManager.countAudioFiles2(getApplicationContext());
				BackupManager.dispatchUploadType("Music", count + getResources().getString(R.string.music_files_selected));
				countLabel.setText(count + getResources().getString(R.string.music_files_selected));
				countLabel.setVisibility(View.VISIBLE);
			}
		}
		countLabel.setVisibility(View.VISIBLE);
		// The label flips to "deselect all" only at exactly 8 selected categories.
		if (adapter.selection.size() == 8) {
			allSelected = true;
			selectAllButton.setText(R.string.restore_deselect_all);
		} else {
			allSelected = false;
			selectAllButton.setText(R.string.restore_select_all);
		}
		updateSelectionButtons();
		adapter.notifyDataSetChanged();
	}

	/** Posts the credentials to the given URL and returns the (possibly gzip-decoded) response stream. */
	private InputStream openAuthConnection(String url, String email, String password, String pvtKey) throws IOException {
		try {
			// A null key is treated as empty, and an empty key adds no pvtkey field.
			if (pvtKey == null) pvtKey = "";

			String params = "USERNAME=" + URLEncoder.encode(email, "UTF-8") + "&PASSWORD=" + URLEncoder.encode(password, "UTF-8");

			if (!pvtKey.equals("")) params += "&pvtkey=" + URLEncoder.encode(pvtKey, "UTF-8");
			URL targetUrl = new URL(url);
			HttpsURLConnection conn = (HttpsURLConnection) targetUrl.openConnection();
			try {
				conn.setSSLSocketFactory(Utility.createPingSocketFactory(getApplicationContext()));
			} catch (CertificateException | NoSuchAlgorithmException | KeyStoreException |
					 KeyManagementException e) {
				throw new IOException(getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
			conn.setRequestMethod("POST");
			// Gzip is only requested; the reply is unwrapped below only when the server's
			// Content-Encoding says gzip.
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			DataOutputStream writer = new DataOutputStream(conn.getOutputStream());
			writer.writeBytes(params);
			writer.flush();
			writer.close();
            InputStream stream = conn.getInputStream();
            String encodingHeader = conn.getContentEncoding();
            if (encodingHeader != null && encodingHeader.equalsIgnoreCase("gzip")) {
                stream = new GZIPInputStream(stream);
            }
            // The caller owns this stream and must close it.
            return stream;
		} catch (ClientProtocolException ex) {
			throw new ClientProtocolException(ex.getMessage());
		} catch (IOException ex) {
			throw new IOException("No Internet Connection");
		}
	}
}
