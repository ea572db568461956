package app.backup;

import com.dordero.android.ibackup.activity.util.UtilityBackupAll;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.Toast;

import app.calllog.UtilityWorkManager;
import com.dordero.android.ibackup.activity.database.DbDownloadInfo;
import com.dordero.android.ibackup.activity.util.ArrayListContainer;
import com.dordero.android.ibackup.activity.util.FileInfo;

import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.workmanager.FilesDownloadWorkManager;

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
import java.util.HashMap;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

public class RestoreTask extends AsyncTask<String, Void, String> {
    private Handler uiHandler;
    private int MODE_ONE = 1;
    private int MODE_TWO = 2;
    private int MODE_THREE = 3;
    private int MODE_FOUR = 4;
    private int MODE_FIVE = 5;
    private int MODE_SIX = 6;
    ResultListener2 callback;
    Context context;
    private String result;
    private Set<Integer> selectedIds = null;
    private int mode = 0;
    private boolean singleFile = false;
    private boolean multipleIds = false;
    private boolean fileList = false;
    private boolean versionless = false;
    private ArrayList<String> pathList = null;
    private ArrayList<String> folderPaths = null;
    public static boolean stopped;
    public String parentId = "0";

    DatabaseUtils.InsertHelper insertHelper = null;
    DbDownloadInfo recordStore = null;
    SQLiteDatabase database = null;

    /**
     * Single-file restore; the file's fields arrive later as the nine execute() strings.
     */
    public RestoreTask(Context context, ResultListener2 callback, int mode, int modeNumber, boolean versionless) {
        this.callback = callback;
        this.context = context;
        this.mode = mode;
        singleFile = true;
        multipleIds = false;
        fileList = false;
        this.versionless = versionless;
    }

    /**
     * Restores the listed server paths and then searches each folder. Never versionless.
     */
    public RestoreTask(Context context, ResultListener2 callback, ArrayList<String> fileList, ArrayList<String> folderList, String parentID) {
        this.callback = callback;
        this.context = context;
        singleFile = false;
        multipleIds = false;
        this.fileList = true;
        versionless = false;
        pathList = fileList;
        folderPaths = folderList;
        this.parentId = parentID;

    }

    /**
     * Restores ids chosen from the AlbumCache list that matches mode.
     */
    public RestoreTask(Context context, ResultListener2 callback, Set<Integer> selectedIds, int mode, int modeNumber, boolean versionless) {
        this.callback = callback;
        this.context = context;
        this.mode = mode;
        this.selectedIds = selectedIds;
        singleFile = false;
        multipleIds = true;
        fileList = false;
        this.versionless = versionless;
    }

    /**
     * Posts the form-encoded credentials, search key and page value to fileURL and returns the
     * response stream, unwrapped from gzip when the server says so. The caller owns and closes the
     * returned stream.
     */
    private InputStream openSearchStream(String fileURL, String uid, String pwd, String pid,
                                         String searchKey, String pageNo) throws ClientProtocolException, IOException {

        URL url;
        try {
            String query = "uid=" + URLEncoder.encode(uid, "UTF-8") + "&pwd=" + URLEncoder.encode(pwd, "UTF-8") + "&searchkey=" + URLEncoder.encode(searchKey, "UTF-8") + "&p=" + URLEncoder.encode(pageNo, "UTF-8");

            url = new URL(fileURL);
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            try {
                connection.setSSLSocketFactory(Utility.createPingSocketFactory(context.getApplicationContext()));
            } catch (CertificateException e) {
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyStoreException e) {
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyManagementException e) {
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            }

            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            // The body must be written and closed before getInputStream, which sends the request
            // and waits for the response.
            DataOutputStream outStream = new DataOutputStream(connection.getOutputStream());
            outStream.writeBytes(query);
            outStream.flush();
            outStream.close();
            String encoding = null;
            InputStream in = connection.getInputStream();

            // Wraps the stream only when the server reports gzip, so uncompressed replies pass
            // through unchanged.
            encoding = connection.getContentEncoding();
            if ((encoding != null) && encoding.equalsIgnoreCase("gzip")) {
                in = new GZIPInputStream(in);
            }


            return in;
        } catch (ClientProtocolException e) {
            throw (new ClientProtocolException(e.getMessage()));
        } catch (IOException e) {
            // Every IOException, including the certificate errors above, reaches the caller with
            // this one message.
            throw (new IOException("No Internet Connection"));
        }

    }


    // True when a download record for this path and version already exists.
    private boolean hasRecord(Context context, String txtPath, String version, String modeNumber) {
        boolean returnval = false;
        // The DAO is created lazily and shared with lookupRecord for the life of the task.
        if (recordStore == null) {
            recordStore = new DbDownloadInfo(context);
        }
        try {
            if (versionless) {
                returnval = recordStore.isFilePresent_Share(txtPath, version);
            } else {
                returnval = recordStore.isFilePresent(txtPath, version, modeNumber);
            }

        } catch (Exception e) {

        }

        return returnval;
    }

    /**
     * Returns the stored status for the path, or null if there is none or the lookup fails.
     */
    private String lookupRecord(Context context, String txtPath) {

        String returnval = null;
        if (recordStore == null) {
            recordStore = new DbDownloadInfo(context);
        }

        try {
            returnval = recordStore.getDownloadStatusForPath(txtPath);

        } catch (Exception e) {

        }
        return returnval;
    }

    private String searchFiles(String folderName, String searchPattern) {
        String finalResult = searchServer(folderName, searchPattern);
        return finalResult;
    }

    /**
     * Searches one server folder and stores the matches through ResponseParser. Returns "SUCCESS",
     * a connection message, a parser error message, or null on an "ERROR" state or an unexpected
     * exception.
     */
    private String searchServer(String folderName, String searchPattern) {
        String filePath = "/sc/evs/searchFiles";
        String res = "SUCCESS";
        InputStream inStream = null;
        XmlResponseHandler parser = null;
        SharedPreferences settings = AppPreferences.getPreferences();

        String uid = settings.getString("username", "");
        String pwd = settings.getString("password", "");
        String serverName = settings.getString("servername", "");
        String fileURL = "https://" + serverName + filePath;
        String fName = searchPattern.trim();
        try {
            // The folder path is sent as the page argument, which openSearchStream posts as the
            // "p" field.
            inStream = openSearchStream(fileURL, uid, pwd, "0", fName, folderName);
            if (inStream != null) {
                parser = new XmlResponseHandler(8, context.getApplicationContext());
                parser.parseRestoreStream(inStream, context.getApplicationContext(), null, "restore", false);
            } else {
                return "Server not responding";
            }

        } catch (ClientProtocolException e) {
            return "Protocol not working(401 Unauthorised.) ";
        } catch (IOException e) {
            return "No Internet Connection";
        } catch (Exception e) {
            return null;
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                }
            }
        }

        // Commits and ends the transaction on the parser's database, so the rows it wrote during
        // parsing are kept. It must run before the result checks below, which can return early.
        // Failures here are ignored.
        try {
            parser.insertHelper.close();
            parser.database.setTransactionSuccessful();
            parser.database.endTransaction();
        } catch (Exception e) {
        }

        try {
            String state = parser.getResult();
            // Reports files the parser skipped as already present. The post runs the toast on the
            // UI thread.
            if (state.equals("SUCCESS")) {
                try {
                    if (parser.getSavedCount() > 0) {
                        final String msg = parser.getSavedCount() + " file(s) have already been restored";
                        uiHandler.post(new Runnable() {
                            public void run() {
                                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } catch (Exception e) {
                    return res;
                }
            } else {
                // On "ERROR" the result is null. Credential and account errors clear stored state
                // and restart the app, and an invalid server address starts a fresh address
                // lookup. Any other state passes the parser's error message back as the result.
                if (state.equals("ERROR")) {
                    res = null;
                    String reason = parser.getErrorMessage();
                    if (reason != null && reason.toLowerCase().indexOf("invalid username or password") != -1 || reason.equalsIgnoreCase("INVALID PASSWORD") || reason.equalsIgnoreCase("INVALID USER")) {
                        Utility.clearAllAndRestart(context.getApplicationContext());
                        uiHandler.post(new Runnable() {
                            public void run() {
                                Toast.makeText(context, context.getResources().getString(R.string.ERROR_PASSWORD_CHANGE), Toast.LENGTH_LONG).show();
                            }
                        });
                    } else if (reason.equalsIgnoreCase("you are trying to access a canceled account.")) {
                        Utility.clearAllAndRestart(context.getApplicationContext());
                        uiHandler.post(new Runnable() {
                            public void run() {
                                Toast.makeText(context, context.getResources().getString(R.string.try_to_access_cancelled_account), Toast.LENGTH_LONG).show();

                            }
                        });
                    } else if (reason.indexOf("INVALID SERVER ADDRESS") != -1) {
                        // The address fetch runs on its own thread, so this search still returns
                        // null and a later call picks up the new server.
                        refreshCredentials();
                    } else if (reason.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                        Utility.clearAllAndRestart(context.getApplicationContext());
                        uiHandler.post(new Runnable() {
                            public void run() {
                                Toast.makeText(context, context.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED), Toast.LENGTH_LONG).show();

                            }
                        });
                    } else if (reason.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED")) {
                        Utility.clearAllAndRestart(context.getApplicationContext());
                        uiHandler.post(new Runnable() {
                            public void run() {
                                Toast.makeText(context, context.getResources().getString(R.string.account_not_yet_configured), Toast.LENGTH_LONG).show();

                            }
                        });
                    } else if (reason.indexOf("Your account is temporarily unavailable") != -1) {
                        uiHandler.post(new Runnable() {
                            public void run() {
                                Toast.makeText(context, context.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE), Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                } else {
                    String reason = parser.getErrorMessage();
                    res = reason;
                }
            }
        } catch (Exception e) {
            return null;
        }

        try {
            // With no current item nothing matched, and the file_count_zero text replaces the
            // result even after a successful parse.
            if (parser.getCurrentItem() == null) {
                return context.getResources().getString(R.string.file_count_zero);
            }
        } catch (Exception e) {
        }

        return res;
    }

    private void refreshCredentials() {
        Runnable r = new Runnable() {
            public void run() {
                SharedPreferences settings = AppPreferences.getPreferences();
                String uid = settings.getString("username", "");
                String pwd = settings.getString("password", "");
                AccountLoginHelper.fetchServerAddress(uid, pwd, context);
            }
        };
        new Thread(r).start();
    }


    /**
     * Insert failures are swallowed, so a file that fails to queue is not reported.
     */
    private void addRestoreEntry(String localPath, ArrayList<String> restoreEntry) {
        try {
            Utility.insertDownloadRecordFromList(restoreEntry, context, localPath);

        } catch (Exception e) {

        }
    }

    /**
     * Sync-record insert, matching the sync check in hasRecord; restoreSingleFile calls this one on
     * the versionless path.
     */
    private void addRestoreEntryForce(String localPath, ArrayList<String> restoreEntry) {
        try {
            Utility.insertSyncDownloadRecord(restoreEntry, context, localPath);

        } catch (Exception e) {

        }
    }

    /**
     * For each server path, skips files already on the device, picks a free local name for types
     * other than image, video and audio, and queues a record when none exists. It then searches
     * each folder. The result is the last folder's search result, or "" when no folders are given.
     */
    private String restoreFileList() {
        String returnVal = "";

        if (pathList != null && pathList.size() > 0) {
            int fileExists = 0;
            String dirPath = "";
            String fileVersion = "", contentLength = "", sha = "";
            String fileType = "other";
            for (int j = 0; j < pathList.size(); j++) {
                String filePath = pathList.get(j);
                // Splits at the last "/": "/Photos/a.jpg" gives name "a.jpg" and dirPath
                // "/Photos", and "/a.jpg" gives dirPath "", which becomes "/". A path with no "/"
                // makes substring(0, -1) throw.
                String name = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());
                dirPath = filePath.substring(0, filePath.lastIndexOf("/"));
                if (dirPath.equals("")) {
                    dirPath = "/";
                }
                String localPath = Utility.getDownloadPath(context) + dirPath;
                String newName = name;
                // Without a server record the file is treated as version 1 with unknown size and
                // checksum.
                HashMap<String, String> entry = com.dordero.android.ibackup.activity.util.Utility.getFileSizeVersionFromFileListTable(context, name, dirPath, parentId);
                if (entry != null) {
                    fileVersion = entry.get("version");
                    contentLength = entry.get("contentlength");
                    sha = entry.get("chk");
                } else {
                    fileVersion = "1";
                    contentLength = "";
                    sha = "";
                }
                // With no checksum, the content length stands in for it in the image match.
                if (sha.equalsIgnoreCase("NA") || sha.equals("")) {
                    sha = contentLength;
                }
                String mimeType = Utility.getMimeTypeFromPath(name);
                if (mimeType != null) {

                    // Images and videos are skipped if Utility reports a match or a file of that
                    // name is already in the local target folder.
                    if (mimeType.contains("image")) {
                        boolean exists = new XmlResponseHandler(8, context, "").imageExists(name, contentLength, sha);
                        if (exists) {
                            fileExists++;
                            continue;
                        }
                        String copy = (localPath.endsWith("/")) ? (localPath + name) : (localPath + "/" + name);
                        File f = new File(copy);
                        if (f.exists()) {
                            fileExists++;
                            continue;
                        }
                        fileType = "image";
                    } else if (mimeType.contains("video")) {
                        boolean exists = new XmlResponseHandler(8, context, "").videoExists(name, contentLength);
                        if (exists) {
                            fileExists++;
                            continue;
                        }
                        String copy = (localPath.endsWith("/")) ? (localPath + name) : (localPath + "/" + name);
                        File f = new File(copy);
                        if (f.exists()) {
                            fileExists++;
                            continue;
                        }
                        fileType = "video";
                    } else if (mimeType.contains("audio")) {
                        boolean exists = new XmlResponseHandler(8, context, "").audioExists(name, contentLength);
                        if (exists) {
                            fileExists++;
                            continue;
                        }
                        fileType = "other";
                    } else {
                        // Find a free local name; a local file of the same size counts as already restored.
                        int index = 1;
                        boolean exists = true;
                        boolean alreadyRestored = false;
                        String copyFilePath = localPath + File.separator + newName;
                        while (exists) {
                            File f = new File(copyFilePath);
                            boolean existsLocal = f.exists();
                            if (existsLocal) {
                                String devContentLength = Utility.getFileLengthString(localPath + File.separator + newName);
                                // Sizes are compared as strings, so both sides must use the same
                                // format for a match to count as already restored.
                                if (devContentLength.equalsIgnoreCase(contentLength)) {
                                    fileExists++;
                                    alreadyRestored = true;
                                    break;
                                }
                                String modifiedString = Utility.buildNumberedFileName(newName, index);
                                newName = modifiedString;
                                index++;
                                copyFilePath = localPath + File.separator + newName;
                                continue;
                            } else {
                                exists = false;
                                fileType = "other";
                            }

                        }
                        if (alreadyRestored) {
                            continue;
                        }

                    }
                } else {
                    fileType = "other";
                }
                // The slot order is the record layout the Utility insert reads. Slot 6 holds
                // parentId here, while the other restore paths put a timestamp or "1" there, and
                // slot 7 is the free local name found above.
                ArrayList<String> restoreEntry = new ArrayList<>();
                restoreEntry.add(0, name);
                restoreEntry.add(1, dirPath);
                restoreEntry.add(2, fileVersion);
                restoreEntry.add(3, "new");
                restoreEntry.add(4, filePath);
                restoreEntry.add(5, fileType);
                restoreEntry.add(6, parentId);
                restoreEntry.add(7, newName);
                // parentId is passed in the modeNumber position of hasRecord.
                boolean exists = hasRecord(context, filePath, fileVersion, parentId);
                lookupRecord(context, filePath);
                if (!exists) {
                    addRestoreEntry(localPath, restoreEntry);
                }
            }
            if (fileExists > 0) {
                final String msg = fileExists + " file(s) have already been restored";
                uiHandler.post(new Runnable() {
                    public void run() {
                        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                    }
                });
            }
            try {
                insertHelper.close();
                database.setTransactionSuccessful();
                database.endTransaction();
            } catch (Exception e) {
            }
        }
        if (folderPaths != null && folderPaths.size() > 0) {
            // Cancellation is checked once before the loop, and each folder's result overwrites
            // the previous one.
            if (!isCancelled()) {
                for (int i = 0; i < folderPaths.size(); i++) {
                    String tmpFolderPath = folderPaths.get(i);
                    returnVal = searchFiles(tmpFolderPath, "*.*");
                }
            }
        }
        // Downloads are started even when nothing new was queued.
        UtilityWorkManager.startDownloads(context.getApplicationContext());
        return returnVal;
    }

    /**
     * Queues one record from the nine execute() strings. Versionless restores store "1" in slot 6
     * and use the force insert, while others store the timestamp. Always returns "SUCCESS".
     */
    private String restoreSingleFile(String name, String dirPath, String fileVersion, String status, String serverPath, String fileType, String localPath, String timeStamp, String newName) {

        ArrayList<String> restoreRecord = new ArrayList<>();
        restoreRecord.add(0, name);
        restoreRecord.add(1, dirPath);
        restoreRecord.add(2, fileVersion);
        restoreRecord.add(3, status);
        restoreRecord.add(4, serverPath);
        restoreRecord.add(5, fileType);
        if (versionless) {
            restoreRecord.add(6, String.valueOf(1));
        } else {
            restoreRecord.add(6, timeStamp);
        }
        restoreRecord.add(7, newName);
        // The timestamp is passed in the modeNumber position of hasRecord.
        boolean exists = hasRecord(context, serverPath, fileVersion, timeStamp);
        lookupRecord(context, serverPath);
        if (!exists) {
            if (versionless) {
                addRestoreEntryForce(localPath, restoreRecord);
            } else {
                addRestoreEntry(localPath, restoreRecord);
            }
        }
        try {
            insertHelper.close();
            database.setTransactionSuccessful();
            database.endTransaction();
        } catch (Exception e) {
        }
        UtilityWorkManager.startDownloads(context.getApplicationContext());
        return "SUCCESS";
    }

    /**
     * Queues download records for the ids picked from one AlbumCache list. Any exception ends the
     * whole batch: records already inserted stay, the skipped-count toast is not shown, and
     * "SUCCESS" is still returned.
     */
    private String restoreSelected(Set<Integer> selectedItems) {
        String dirPath = "";
        String fileVersion = "", timeStamp = "", contentLength = "", sha = "";
        try {
            ArrayList<String> restoreEntry;
            String fileType = "other";
            Integer ids[] = selectedItems.toArray(new Integer[0]);
            int fileExists = 0;
            for (int i = 0; i < ids.length; i++) {
                restoreEntry = new ArrayList<String>();
                FileInfo entry = null;
                // MODE_ONE to MODE_FIVE each pick their own cache list, and any other mode,
                // MODE_SIX included, reads the other entries. An id missing from the chosen list
                // leaves entry null and ends the batch.
                if (mode == MODE_FOUR) {
                    entry = ArrayListContainer.getOfflineFilesWithThumb().get(ids[i]);
                } else if (mode == MODE_THREE) {
                    entry = ArrayListContainer.getFilesWithThumb().get(ids[i]);
                } else if (mode == MODE_ONE) {
                    entry = ArrayListContainer.getSearchFilesWithThumb().get(ids[i]);
                } else if (mode == MODE_TWO) {
                    entry = ArrayListContainer.getFavFilesWithThumb().get(ids[i]);
                } else if (mode == MODE_FIVE) {
                    entry = ArrayListContainer.getShareFilesWithThumb().get(ids[i]);
                } else {
                    entry = ArrayListContainer.getGalleryFilesWithThumb().get(ids[i]);
                }
                dirPath = entry.filepath;
                String fileName = entry.filename;
                timeStamp = entry.fileID;
                // Unlike restoreFileList, a null MIME type here throws and ends the batch.
                String mime = Utility.getMimeTypeFromPath(fileName);
                mime.indexOf("image");
                String newName = fileName;
                // Version, size and checksum come from the lookup that matches the mode. MODE_FOUR
                // has no lookup and always uses version 1 with unknown size.
                if (mode == MODE_ONE) {
                    HashMap<String, String> map = com.dordero.android.ibackup.activity.util.Utility.getFileSizeVersionFromSearchTable(context, fileName, dirPath);
                    if (map == null) {
                        fileVersion = "1";
                        contentLength = "";
                        sha = "";
                    } else {
                        fileVersion = map.get("version");
                        contentLength = map.get("contentlength");
                        sha = map.get("chk");
                    }
                } else if (mode == MODE_TWO) {
                    HashMap<String, String> map = com.dordero.android.ibackup.activity.util.Utility.getFileSizeVersionFromShortcutTable(context, fileName, dirPath);
                    if (map == null) {
                        fileVersion = "1";
                        contentLength = "";
                        sha = "";
                    } else {
                        fileVersion = map.get("version");
                        contentLength = map.get("contentlength");
                        sha = map.get("chk");
                    }
                } else if (mode == MODE_FOUR) {
                    fileVersion = "1";
                    contentLength = "";
                    sha = "";

                } else if (mode == MODE_FIVE) {

                    HashMap<String, String> map = com.dordero.android.ibackup.activity.util.Utility.getFileSizeVersionFromShareTable(context, fileName, dirPath);
                    if (map == null) {
                        fileVersion = "1";
                        contentLength = "";
                        sha = "";
                    } else {
                        fileVersion = map.get("version");
                        contentLength = map.get("contentlength");
                        sha = map.get("chk");
                    }
                } else {
                    HashMap<String, String> map = com.dordero.android.ibackup.activity.util.Utility.getFileSizeVersionFromFileListTable(context, fileName, dirPath);
                    if (map == null) {
                        fileVersion = "1";
                        contentLength = "";
                        sha = "";
                    } else {
                        fileVersion = map.get("version");
                        contentLength = map.get("contentlength");
                        sha = map.get("chk");
                    }
                }
                String server_path = "";
                // Joins without a doubled slash: "/" with "a.jpg" gives "/a.jpg", and "/Docs"
                // gives "/Docs/a.jpg".
                if (dirPath.endsWith("/")) {
                    server_path = dirPath + fileName;
                } else {
                    server_path = dirPath + "/" + fileName;
                }

                String localPath = Utility.getDownloadPath(context) + dirPath;
                if (sha.equalsIgnoreCase("NA") || sha.equals("")) {
                    sha = contentLength;
                }

                if (mime.contains("image")) {
                    boolean exists = new XmlResponseHandler(8, context, "").imageExists(fileName, contentLength, sha);
                    if (exists) {
                        fileExists++;
                        continue;
                    }
                    String copy = (localPath.endsWith("/")) ? (localPath + fileName) : (localPath + "/" + fileName);
                    File f = new File(copy);
                    if (f.exists()) {
                        fileExists++;
                        continue;
                    }
                    fileType = "image";
                } else if (mime.contains("video")) {
                    boolean exists = new XmlResponseHandler(8, context, "").videoExists(fileName, contentLength);
                    if (exists) {
                        fileExists++;
                        continue;
                    }
                    String copy = (localPath.endsWith("/")) ? (localPath + fileName) : (localPath + "/" + fileName);
                    File f = new File(copy);
                    if (f.exists()) {
                        fileExists++;
                        continue;
                    }
                    fileType = "video";
                } else if (mime.contains("audio")) {
                    boolean exists = new XmlResponseHandler(8, context, "").audioExists(fileName, contentLength);
                    if (exists) {
                        fileExists++;
                        continue;
                    }
                    fileType = "other";
                } else {
                    // Find a free local name; a local file of the same size counts as already restored.
                    int index = 1;
                    boolean exists = true;
                    boolean alreadyRestored = false;
                    String copyFilePath = localPath + File.separator + newName;
                    while (exists) {
                        File f = new File(copyFilePath);
                        boolean existsLocal = f.exists();
                        if (existsLocal) {
                            String devContentLength = Utility.getFileLengthString(localPath + File.separator + newName);
                            if (devContentLength.equalsIgnoreCase(contentLength)) {
                                fileExists++;
                                alreadyRestored = true;
                                break;
                            }
                            String modifiedString = Utility.buildNumberedFileName(newName, index);
                            newName = modifiedString;
                            index++;
                            copyFilePath = localPath + File.separator + newName;
                            continue;
                        } else {
                            exists = false;
                            fileType = "other";
                        }

                    }
                    if (alreadyRestored) {
                        continue;
                    }

                }
                restoreEntry.add(0, fileName);
                restoreEntry.add(1, dirPath);
                restoreEntry.add(2, fileVersion);
                restoreEntry.add(3, "new");
                restoreEntry.add(4, server_path);
                restoreEntry.add(5, fileType);
                if (versionless) {
                    restoreEntry.add(6, String.valueOf(1));
                } else {
                    restoreEntry.add(6, timeStamp);
                }
                restoreEntry.add(7, newName);
                // The timestamp is passed in the modeNumber position of hasRecord, as in
                // restoreSingleFile.
                boolean exists = hasRecord(context, server_path, fileVersion, timeStamp);
                lookupRecord(context, server_path);
                if (!exists) {
                    // Versionless restores go through the sync-record insert, matching the sync
                    // check in hasRecord.
                    if (versionless) {
                        Utility.insertSyncDownloadRecord(restoreEntry, context, localPath);
                    } else {
                        Utility.insertDownloadRecordFromList(restoreEntry, context, localPath);
                    }
                }
            }
            if (fileExists > 0) {
                final String msg = fileExists + " file(s) have already been restored";
                uiHandler.post(new Runnable() {
                    public void run() {
                        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                    }
                });
            }
            insertHelper.close();
            database.setTransactionSuccessful();
            database.endTransaction();
        } catch (Exception e) {
        }
        UtilityWorkManager.startDownloads(context.getApplicationContext());
        return "SUCCESS";

    }

    @Override
    protected String doInBackground(String... params) {
        if (isCancelled()) {
            stopped = true;
            if (folderPaths != null) {
                folderPaths.clear();
            }
            if (pathList != null) {
                pathList.clear();
            }
            return null;
        }
        // Clears the shared stopped flag and the download worker's cancel flag, so an earlier
        // cancel does not block this run's downloads.
        FilesDownloadWorkManager.setCancelled(false);
        stopped = false;
        UtilityBackupAll.registerReceivers(context);

        // Each constructor sets exactly one of these flags, so only one branch runs.
        if (multipleIds) {
            result = restoreSelected(selectedIds);
        } else if (singleFile) {
            // The order is name, dirPath, version, status, serverPath, fileType, localPath,
            // timeStamp, newName. Fewer than nine params throws.
            result = restoreSingleFile(params[0], params[1], params[2], params[3], params[4], params[5], params[6], params[7], params[8]);
        } else if (fileList) {
            result = restoreFileList();
        }
        return result;
    }

    /**
     * The result may be null, which means an error already handled in searchServer.
     */
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (callback != null) {
            callback.onResult2(result);
        }
    }

    /**
     * The Handler is built here on the UI thread because the restore methods post their toasts to
     * it from the background thread. AsyncTask always runs this before doInBackground, so
     * uiHandler is set by then.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        uiHandler = new Handler();
    }
}
