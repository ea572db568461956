package com.dordero.android.ibackup.activity;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;

import app.backup.AppPreferences;
import app.backup.BackgroundTask;
import app.backup.Logger;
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
        CompoundButton.OnCheckedChangeListener{
    private AccountTask loginTask;
    private boolean checked;
    boolean encryptionKeyRequired;
    private ArrayList<String> uploadPaths;
    private String accountDescription;
    private String authToken;
    private String legacyUsername;
    String lastHost;
    private RelativeLayout chooseEncryptionLayout;
    public class AccountTask extends BackgroundTask<String, Void, Void> {
        private String androidId = "";
        @Override
        protected void onPreExecute2() {
            super.onPreExecute2();
            showDialogFragment(28);
        }

        private String login(String username, String password) {
            String result = "";
            ByteArrayOutputStream byteArrayOutputStream =null;
            InputStream inputStream = null;
            String deviceId = Utility.getPhoneState(getApplicationContext());
            try{
                inputStream = openLoginStream("https://app.service.example/appjsp/EVSLogin.jsp", username, password, deviceId);
                byteArrayOutputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int bufferLength;
                SharedPreferences preferences = AppPreferences.getPreferences();
                SharedPreferences.Editor editor = preferences.edit();

                while ((  bufferLength = inputStream.read(buffer)) >= 0){
                    byteArrayOutputStream.write(buffer, 0, bufferLength);
                }
                byte[] postJSON = byteArrayOutputStream.toByteArray();
                String postJSONString = new String(postJSON);
                JSONObject jsonOutputObject = new JSONObject(postJSONString);
                String res = jsonOutputObject.getString("res");
                if(!res.equalsIgnoreCase("SUCCESS")){
                    accountDescription = jsonOutputObject.getString("desc");
                    /** checking whether this is a legacy account
                     */
                    String description = "";
                    if ("FAIL".equalsIgnoreCase(res) && "Legacy account".equalsIgnoreCase(accountDescription)) {
                        Logger.log(HomescreenActivity.this,"Login Error Response Legacy account -> "+res);
                        legacyUsername = jsonOutputObject.getString("user_location");
                        authToken = fetchToken(username, password, legacyUsername);
                        return postJSONString;
                    }
                    try{
                        description = jsonOutputObject.getString("desc");
                        Logger.log(HomescreenActivity.this,"Login Error Response -> "+description);
                    }
                    catch(Exception exp){
                        description = "Server not responding";
                    }
                    return description;
                }
                if(res.equalsIgnoreCase("SUCCESS")){
                    Logger.log(HomescreenActivity.this,"Login Response -> "+res);

                    // accounts with two-factor authentication details only store them and end the login here
                    if (jsonOutputObject.has("is2FAEnabled")){
                        String provider = "";
                        editor.putString("password",password);
                        editor.putString("username_2FA", username);


                        if (jsonOutputObject.has("2f_type")) {
                            provider = jsonOutputObject.getString("2f_type");
                            editor.putString("two_factor_authentication_type", provider);
                        }
                        if (jsonOutputObject.has("user_location")) {
                            String temp = jsonOutputObject.getString("user_location");
                            editor.putString("two_factor_authentication_user_location_domain", temp.startsWith("www") ? temp.replace("www", "app") : temp);
                        }

                        if (jsonOutputObject.has("email")) {
                            editor.putString("two_factor_authentication_type_email_address", jsonOutputObject.getString("email"));
                        }
                        if (jsonOutputObject.has("phone")) {
                            editor.putString("two_factor_authentication_type_mobile_number", jsonOutputObject.getString("phone"));
                        }
                        if (jsonOutputObject.getString("is2FAEnabled").equalsIgnoreCase("true")) {
                            editor.putBoolean("two_factor_authentication", true);

                        } else {
                            editor.putBoolean("two_factor_authentication", false);
                            editor.putBoolean("two_factor_auth_validated", true);
                        }
                        editor.apply();
                        return res;
                    } else {
                        // two-factor authentication disabled, basic validation counts as validated
                        editor.putBoolean("two_factor_authentication", false);
                        editor.putBoolean("two_factor_auth_validated", true);
                        editor.apply();
                    }

                    saveDeviceList(res);

                    if (jsonOutputObject.has("configtype")) {
                        editor.putString("configtype", jsonOutputObject.getString("configtype"));
                    }
                    else {
                        editor.putString("configtype", "");
                    }

                    editor.putString("configstatus", jsonOutputObject.getString("configstatus"));

                    editor.putString("encstatus", jsonOutputObject.getString("encstatus"));

                    editor.putString("acctype", jsonOutputObject.getString("acctype"));

                    editor.putString("accounttype", jsonOutputObject.getString("accounttype"));

                    editor.putString("plantype", jsonOutputObject.getString("plantype"));

                    editor.putString("servername", jsonOutputObject.getString("servername"));

                    editor.putString("username", jsonOutputObject.getString("username"));

                    if (jsonOutputObject.has("user_location")) {
                        String temp = jsonOutputObject.getString("user_location");
                        editor.putString("user_location", temp.startsWith("www") ? temp.replace("www", "app") : temp);
                    }

                    if (jsonOutputObject.has("firstname")) {
                        editor.putString("firstname", jsonOutputObject.getString("firstname"));
                    }
                    else {
                        editor.putString("firstname", "");
                    }
                    if (jsonOutputObject.has("lastname")) {
                        editor.putString("lastname", jsonOutputObject.getString("lastname"));
                    }
                    else {
                        editor.putString("lastname", "");
                    }
                    if (jsonOutputObject.has("emailid")) {
                        editor.putString("emailid", jsonOutputObject.getString("emailid"));
                    }
                    else {
                        editor.putString("emailid", "");
                    }

                    editor.putString("password", password);

                    editor.putBoolean("isbackup", false);

                    editor.putBoolean("isbackupallfrag", false);

                    editor.putString("accountCreation_date", jsonOutputObject.getString("accountCreation_date"));

                    editor.putString("totalquota", jsonOutputObject.getString("totalquota"));

                    editor.putString("usedquota", jsonOutputObject.getString("usedquota"));

                    editor.putString("optionid", jsonOutputObject.getString("optionid"));

                    if (jsonOutputObject.has("new_backup_approach_android")) {
                        editor.putString("new_backup_approach_android", jsonOutputObject.getString("new_backup_approach_android"));
                    }
                    editor.putString("new_backup_approach_date", jsonOutputObject.getString("new_backup_approach_date"));

                    editor.putString("enddate", jsonOutputObject.getString("enddate"));

                    editor.apply();


                    ArrayList<Hashtable<String, String>> deviceCacheList = new ArrayList<>();
                    Hashtable<String, String> table = null;

                    if (jsonOutputObject.has("devices")) {
                        JSONObject tempObj = jsonOutputObject.getJSONObject("devices");

                        JSONArray devicesArray = tempObj.names();

                        for(int j = 0; j < devicesArray.length(); j++){

                            table = new Hashtable<>();
                            JSONObject obj = tempObj.getJSONObject(devicesArray.getString(j));
                            String dName = obj.getString("Name");
                            String dType = obj.getString("Type");
                            String androidId;
                            try{
                                if(obj.has("adid")){
                                    androidId = obj.getString("adid");
                                }
                                else {
                                    androidId = "NA";
                                }
                            }
                            catch (Exception exception){
                                androidId = "";
                                exception.printStackTrace();
                            }
                            String dRefFolder = obj.getString("ReferencingFolder");
                            String dId = obj.getString("Identifier");

                            String backupTime = "";
                            if(dType.equalsIgnoreCase("FACEBOOK") && obj.has("BackupTime")){
                                backupTime = obj.getString("BackupTime");
                            }
                            String fbStatus = "";
                            if(dType.equalsIgnoreCase("FACEBOOK") && obj.has("FBStatus")){
                                fbStatus = obj.getString("FBStatus");
                            }

                            // entry that belongs to this device
                            if (androidId.equals(deviceId) || dRefFolder.contains(deviceId)){
                                Logger.log(HomescreenActivity.this," login parse response for EVS users aId  = "+androidId+" device_id =  " + deviceId);

                                editor.putString("evsidentifier", dId);
                                if (obj.has("isEmpty")) {
                                    if (obj.getString("isEmpty").equalsIgnoreCase("true")) {
                                        checked = true;
                                        editor.putBoolean("isaccountempty", true);
                                        editor.putBoolean("isbackup", false);
                                    } else {
                                        checked = false;
                                        editor.putBoolean("isaccountempty", false);
                                        editor.putBoolean("isbackup", true);
                                    }
                                } else {
                                    checked = false;
                                    editor.putBoolean("isaccountempty", false);
                                    editor.putBoolean("isbackup", true);
                                }
                                editor.apply();
                                editor.putString("advertising_id", androidId);
                                editor.apply();
                            }

                            if(dId.equals(deviceId)){
                                if (obj.has("isEmpty")) {
                                    if (obj.getString("isEmpty").equalsIgnoreCase("true")) {
                                        checked = true;
                                        editor.putBoolean("isbackup", false);
                                    } else {
                                        checked = false;
                                        editor.putBoolean("isbackup", true);
                                    }
                                    editor.apply();
                                } else {
                                    checked = false;
                                    editor.putBoolean("isbackup", true);
                                    editor.apply();
                                }
                            }
                            table.put("Name", dName);
                            table.put("Type", dType);
                            table.put("ReferencingFolder", dRefFolder);
                            table.put("Identifier", dId);
                            table.put("AdvertisingID", androidId);
                            if(dType.equalsIgnoreCase("FACEBOOK")){
                                table.put("BackupTime", backupTime);
                                table.put("FBStatus", fbStatus);
                            }

                            deviceCacheList.add(table);
                        }

                        DeviceListCache.setDevices(deviceCacheList);
                    }

                    SharedPreferences sharedPreferences = getSharedPreferences(Utility.getPreferenceName(HomescreenActivity.this), MODE_PRIVATE);
                    SharedPreferences.Editor uploadEditor = sharedPreferences.edit();
                    String uploadMethod = sharedPreferences.getString("UploadMethod", "");
                    if (sharedPreferences.getString("uploadquality", null) == null)
                        uploadEditor.putString("uploadquality", "good");
                    if (uploadMethod != null && uploadMethod.equalsIgnoreCase("")) {
                        uploadEditor.putString("UploadMethod", "wifi");
                        saveAutoCameraUpload(false);
                    }
                    uploadEditor.apply();
                    String accountType = preferences.getString("acctype", "");

                    if(accountType.equalsIgnoreCase("Evs")){
                        result = "SUCCESS";
                    }
                    else{
                        editor.clear();
                        editor.commit();
                        legacyUsername = jsonOutputObject.getString("user_location");
                        result = fetchToken(username, password, legacyUsername);
                    }
                    if (result.equalsIgnoreCase("SUCCESS")) {
                        Utility.setBackupRunning(false);

                    }

                }
            }
            catch(ClientProtocolException protocolException){
                Logger.log(HomescreenActivity.this,"Exception in Login Task -> "+ Utility.getStackTraceString(protocolException));
                result = "Protocol not working(401 Unauthorised.) ";
            }
            catch (IOException ioException){
                Logger.log(HomescreenActivity.this,"Exception in Login Task 1-> "+Utility.getStackTraceString(ioException));
                result = "Operation failed.Try again.";
            } catch (Exception exception){
                Logger.log(HomescreenActivity.this,"Exception in Login Task 2-> "+Utility.getStackTraceString(exception));
                result = "Operation failed.Try again.";
            }
            finally{
                try{
                    inputStream.close();
                    byteArrayOutputStream.close();
                }
                catch(Exception exception){}
            }

            return result;
        }
    }
}
