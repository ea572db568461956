package com.dordero.android.ibackup.activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import com.dordero.android.ibackup.activity.upload.UploadFromGalleryActivity;

import app.backup.AppPreferences;
import app.backup.Utility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONObject;

public class HomescreenActivity extends AppCompatActivity implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor>,
        CompoundButton.OnCheckedChangeListener {

    private boolean autoLoginEnabled;
    private ArrayList<String> uploadPaths;
    private String lastUser;
    private String privateKey;


    private void openUploadFromGallery() {
        Intent intent = new Intent(getApplicationContext(), UploadFromGalleryActivity.class);
        intent.putStringArrayListExtra("uploadPathsArraylist", uploadPaths);
        startActivity(intent);
        finish();
    }


    // Sends the sign-up request and stores the returned account details in the preferences.
    private String signUpAndSaveSettings(String loginId, String emailId, String password) {
        String response = "Operation failed.Try again.";
        InputStream is = null;
        JSONObject jObject;
        String restoreStatus = "";

        try {
            String signupRequestString = "https://app.ibackup.com/newibackup/appjsp/IBLiteEVSFreeSingup.jsp";
            is = postSignupRequest(signupRequestString, loginId, emailId, password);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            SharedPreferences.Editor updatedSettings = AppPreferences.getPreferences().edit();

            while ((read = is.read(buffer)) >= 0) {
                baos.write(buffer, 0, read);
            }

            try {
                byte[] data = baos.toByteArray();
                restoreStatus = new String(data);

                if (restoreStatus.trim().equals("")) {
                    response = "Server not responding";
                } else {
                    jObject = new JSONObject(restoreStatus);
                    String status = jObject.getString("res");

                    if (status.equalsIgnoreCase("SUCCESS")) {
                        if (!jObject.has("configtype")) {
                            updatedSettings.putString("configtype", "");
                        } else {
                            updatedSettings.putString("configtype",
                                    jObject.getString("configtype"));
                        }

                        updatedSettings.putString("configstatus",
                                jObject.getString("configstatus"));
                        updatedSettings.putString("encstatus",
                                jObject.getString("encstatus"));

                        if (privateKey != null && !privateKey.equals("")) {
                            updatedSettings.putString("configtype",
                                    "private");
                            Utility.saveEncryptedPassword(getApplicationContext(), privateKey);
                        } else {
                            updatedSettings.putString("configtype",
                                    "default");
                            updatedSettings.putString("encpassword", "");
                        }

                        if (jObject.has("plantype")) {
                            updatedSettings.putString("plantype",
                                    jObject.getString("plantype"));
                        }

                        updatedSettings.putString("acctype",
                                jObject.getString("acctype"));
                        updatedSettings.putString("accounttype",
                                jObject.getString("accounttype"));
                        updatedSettings.putString("servername",
                                jObject.getString("servername"));

                        if (jObject.has("user_location")) {
                            String userLocation = jObject.getString("user_location");
                            // Hosts given as "www..." are stored with the "app" prefix instead
                            if (userLocation.startsWith("www")) {
                                userLocation = userLocation.replace("www", "app");
                            }
                            updatedSettings.putString("user_location", userLocation);
                        }

                        updatedSettings.putString("username",
                                jObject.getString("username"));

                        if (!jObject.has("firstname")) {
                            updatedSettings.putString("firstname", "");
                        } else {
                            updatedSettings.putString("firstname",
                                    jObject.getString("firstname"));
                        }

                        if (!jObject.has("lastname")) {
                            updatedSettings.putString("lastname", "");
                        } else {
                            updatedSettings.putString("lastname",
                                    jObject.getString("lastname"));
                        }

                        if (!jObject.has("emailid")) {
                            updatedSettings.putString("emailid", "");
                        } else {
                            updatedSettings.putString("emailid",
                                    jObject.getString("emailid"));
                        }

                        updatedSettings.putString("password", password);
                        updatedSettings.putBoolean("isbackup", false);
                        updatedSettings.putBoolean("isbackupallfrag", false);
                        updatedSettings.putString("accountCreation_date",
                                jObject.getString("accountCreation_date"));
                        updatedSettings.putString("totalquota",
                                jObject.getString("totalquota"));
                        updatedSettings.putString("usedquota",
                                jObject.getString("usedquota"));
                        updatedSettings.putString("optionid",
                                jObject.getString("optionid"));

                        if (jObject.has("new_backup_approach_android")) {
                            updatedSettings.putString("new_backup_approach_android",
                                    jObject.getString("new_backup_approach_android"));
                        }

                        updatedSettings.putString("new_backup_approach_date",
                                jObject.getString("new_backup_approach_date"));
                        updatedSettings.putString("enddate",
                                jObject.getString("enddate"));
                        updatedSettings.apply();

                        ArrayList<Hashtable<String, String>> list = new ArrayList<Hashtable<String, String>>();
                        if (jObject.has("devices")) {
                            JSONObject devices = jObject.getJSONObject("devices");
                            JSONArray ja = devices.names();
                            for (int i = 0; i < ja.length(); i++) {
                                Hashtable<String, String> singleDeviceDetail = new Hashtable<String, String>();
                                String key = ja.getString(i);
                                JSONObject deviceDetail = devices.getJSONObject(key);
                                String deviceName = deviceDetail.getString("Name");
                                String deviceType = deviceDetail.getString("Type");
                                String referenceId = deviceDetail.getString("ReferencingFolder");
                                String identifier = deviceDetail.getString("Identifier");
                                String fbTime = "";
                                if (deviceType.equalsIgnoreCase("FACEBOOK")
                                        && deviceDetail.has("BackupTime")) {
                                    fbTime = deviceDetail.getString("BackupTime");
                                }
                                String fbBackupStatus = "";
                                if (deviceType.equalsIgnoreCase("FACEBOOK") && deviceDetail.has("FBStatus")) {
                                    fbBackupStatus = deviceDetail.getString("FBStatus");
                                }
                                singleDeviceDetail.put("Name", deviceName);
                                singleDeviceDetail.put("Type", deviceType);
                                singleDeviceDetail.put("ReferencingFolder", referenceId);
                                singleDeviceDetail.put("Identifier", identifier);
                                if (deviceType.equalsIgnoreCase("FACEBOOK")) {
                                    singleDeviceDetail.put("BackupTime", fbTime);
                                    singleDeviceDetail.put("FBStatus", fbBackupStatus);
                                }
                                list.add(singleDeviceDetail);
                            }
                            DeviceListCache.setDevices(list);
                        }

                        SharedPreferences sharedPref = getSharedPreferences(
                                Utility.getPreferenceName(this), MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        String defaultValue = sharedPref.getString("UploadMethod", "");
                        String uploadQuality = sharedPref.getString("uploadquality", null);

                        if (uploadQuality == null) {
                            editor.putString("uploadquality", "good");
                        }
                        if (defaultValue != null && defaultValue.equalsIgnoreCase("")) {
                            editor.putString("UploadMethod", "wifi");
                        }
                        editor.apply();

                        saveAutoCameraUpload(false);
                        Utility.setBackupRunning(false);

                        String configStatus = jObject.getString("configstatus");
                        if (configStatus.equalsIgnoreCase("NOT SET")) {
                            showBrowserDialog();
                        }

                        response = "SUCCESS";
                    } else {
                        try {
                            response = jObject.getString("desc");
                        } catch (Exception e1) {
                            response = "Server not responding";
                        }
                    }
                }

            } catch (Exception e) {
                response = "Operation failed.Try again.";
            }

        } catch (ClientProtocolException e) {
            response = "Protocol not working(401 Unauthorised.) ";
        } catch (IOException e) {
            response = "No Internet Connection";
        } catch (Exception e) {
            response = "Operation failed.Try again.";
        } finally {

            try {
                if (is != null)
                    is.close();
            } catch (Exception e2) {
            }
        }
        return response;
    }

}
