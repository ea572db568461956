package com.dordero.android.ibackup.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.dordero.android.ibackup.activity.interfaces.CommonShareInterface;
import com.dordero.android.ibackup.activity.twitter.TweetTask;
import com.dordero.android.ibackup.activity.twitter.TwitterAuthenticateTask;
import com.dordero.android.ibackup.activity.twitter.TwitterWebviewFragment;
import com.dordero.android.ibackup.activity.util.ArrayListContainer;
import com.dordero.android.ibackup.activity.util.ClearableEditText;
import com.dordero.android.ibackup.activity.util.Constants;
import com.dordero.android.ibackup.activity.util.CopyInterface;
import com.dordero.android.ibackup.activity.util.CopyTask;
import com.dordero.android.ibackup.activity.util.DownloadProcessInterface;
import com.dordero.android.ibackup.activity.util.ExportDialogFragment;
import com.dordero.android.ibackup.activity.util.FileListAdapter_new;
import com.dordero.android.ibackup.activity.util.FolderDetailsTask;
import com.dordero.android.ibackup.activity.util.GetTokenTask;
import com.dordero.android.ibackup.activity.util.MoveInterface;
import com.dordero.android.ibackup.activity.util.MoveTask;
import com.dordero.android.ibackup.activity.util.MultipleDeleteInterFace;
import com.dordero.android.ibackup.activity.util.MultipleDeleteTask;
import com.dordero.android.ibackup.activity.util.RenameInterface;
import com.dordero.android.ibackup.activity.util.RenameTask;
import com.dordero.android.ibackup.activity.util.ShareSettingInterface;
import com.dordero.android.ibackup.activity.util.Utility;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * Fragment listing the files of a backup drive. Handles the move, copy,
 * rename and delete flows and their completion callbacks.
 */
public class FileFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener,
        LoaderManager.LoaderCallbacks<Cursor>, MultipleDeleteInterFace, CopyInterface,RenameInterface,CommonShareInterface,
        ExportDialogFragment.ExportInterface, TwitterAuthenticateTask.TwitterAuthenticateTaskInterface,  TweetTask.TweetTaskInterface, TwitterWebviewFragment.TwitterCallBackInterface, ShareSettingInterface, MoveInterface, DownloadProcessInterface, PagerFragment.UpdateListAdapterInterface, GetTokenTask.GetTokenTaskInterface {


    /** SwipeRefreshLayout object */
    private SwipeRefreshLayout swipeView;

    /**
     * Current selected device & path.
     */
    public String strSelectedDrivePath = "", strSelectedDriveName = "";

    private String strDeviceID;
    private String strDeviceName;

    private ActionBar actionBar;

    Activity act;

    private LinearLayout restore_bottom_layout;
    private Button but_restore, but_select_all;

    /** FILE ADAPTER NEW */
    public FileListAdapter_new fileListAdapterNew;

    String pasteFrom;
    private String strSourceFolder;
    public String oldFileName;
    /**
     * Error Message.
     */
    private String strErrorMessage;

    /** boolean for my device backup */
    public Boolean isMyPhone;

    final HashMap<String, String> map;
    private MultipleDeleteTask omultipleDeleteTask;
    private CopyTask copyTask;
    private RenameTask renameTask;
    private MoveTask moveTask;


    void multipleMove() {
        if (fileListAdapterNew.checkBoxMap.size() > 0) {
            // The folder shown now becomes the source. The paste methods compare it, ignoring
            // case, with the folder shown at paste time.
            strSourceFolder = strSelectedDrivePath;
            // The shared list is reset and then refilled from the checked items. move_paste,
            // copy_paste and the completion callbacks later read it by index.
            ArrayListContainer.setFilesForMove(null);
            for (Map.Entry<String, String> entry : fileListAdapterNew.checkBoxMap
                    .entrySet()) {

                String strFilePath = entry.getKey();
                String filename = "", referencefolder = "";

                // Every key must contain a "/". With "/a/b.txt" the filename is "b.txt" and the
                // folder is "/a". With "/b.txt" the folder comes out empty and is set to "/"
                // below.
                filename = strFilePath
                        .substring(strFilePath.lastIndexOf("/") + 1);

                referencefolder = strFilePath.substring(0,
                        strFilePath.lastIndexOf("/"));

                if (referencefolder.equalsIgnoreCase(""))
                    referencefolder = "/";

                HashMap<String, String> map = Utility.getFileDetails(filename,
                        referencefolder, getActivity()
                                .getApplicationContext(), "0");
                ArrayListContainer.getFilesForMove().add(map);
            }

            handleCasesBeforeCopyOrMove();

            Utility.showToast(
                    getActivity().getApplicationContext(),
                    "Select a destination folder"
            );

        } else {
            Utility.showToast(
                    getActivity().getApplicationContext(),
                    "Select items to move"
            );
        }
    }

    private void handleCasesBeforeCopyOrMove() {
        fileListAdapterNew.setMode(Constants.NON_EDIT_MODE, "copyOrMove");
        fileListAdapterNew.notifyDataSetChanged();
        getActivity().invalidateOptionsMenu();
        restore_bottom_layout.setVisibility(View.VISIBLE);
        but_restore.setText(R.string.cancel);

        // pasteFrom must already be set to a non-null value. Only "copy", in any case, gives the
        // paste label; any other value gives the move label.
        if (pasteFrom.equalsIgnoreCase("copy")) {
            but_select_all.setText(R.string.paste);
        } else {
            but_select_all.setText(R.string.move);
        }


    }

    private void handleCasesAfterCopyOrMove() {
        fileListAdapterNew.setMode(Constants.NON_EDIT_MODE, "");
        fileListAdapterNew.notifyDataSetChanged();
        but_restore.setText(R.string.retore_button_text);
        but_select_all.setText(R.string.restore_select_all);
        restore_bottom_layout.setVisibility(View.GONE);
        // Clearing pasteFrom means the next copy or move has to set it again before
        // handleCasesBeforeCopyOrMove reads it.
        pasteFrom = "";


        // A name containing the device id is a device backup. If it also contains the device name,
        // it is replaced with "My Device Backup" and marked as this phone before the lookup.
        if (strSelectedDriveName.indexOf(strDeviceID) != -1) {
            if (strSelectedDriveName.indexOf(strDeviceName) != -1) {
                strSelectedDriveName = "My Device Backup";
                isMyPhone = true;
            }
            strSelectedDriveName = getDriveNameFromDeviceList(strSelectedDriveName);
            actionBar.setTitle(strSelectedDriveName);

        } else {
            // The title is everything before the last underscore, so "Drive_1234" shows as
            // "Drive".
            if (strSelectedDriveName.contains("_")) {
                String st = strSelectedDriveName.substring(0,
                        strSelectedDriveName.lastIndexOf("_"));
                actionBar.setTitle(st);
            } else {
                actionBar.setTitle(strSelectedDriveName);
            }

        }

        getActivity().invalidateOptionsMenu();

        // Pull-to-refresh is turned off each time a copy or move is finished or cancelled.
        swipeView.setEnabled(false);

    }



    void move_paste() {
       if (strSourceFolder.equalsIgnoreCase(strSelectedDrivePath)) {


           /**
            * IF THE SOURCE AND DESTINATION FOLDER IS SAME
            */


           Utility.showToast(getActivity().getApplicationContext(),
                   "Source and destination folder is same"
           );
       } else {

           ArrayList<HashMap<String, String>> myFileList = null;
           myFileList = ArrayListContainer.getFilesForMove();

           boolean isDesFilePresent = false;
           boolean isDesEqualsSrc = false;
           for(int i=0; i<myFileList.size();i++) {
               HashMap<String, String> listData = myFileList.get(i);
               String referencefolder = listData.get("referencefolder");
               String fileName=listData.get("filename");
               String path = "";

               if (referencefolder.endsWith("/"))
                   path = referencefolder + fileName;
               else
                   path = referencefolder + "/" + fileName;

               // Catches moving a folder into itself. With referencefolder "/docs" and filename
               // "pics", the full path "/docs/pics" equals a destination of "/docs/pics", and the
               // move is refused.
               if(path.equalsIgnoreCase(strSelectedDrivePath)){
                   isDesEqualsSrc = true;
               }

               if (!Utility.isFileExistsInFileInfoDB(
                       getActivity().getApplicationContext(), strSelectedDrivePath,
                       fileName)) {
                   // Despite its name, this flag is set when at least one selected name is not yet
                   // in the destination, and a single such name is enough to start the move. The
                   // move is refused with "already exists" only when every name is already there.
                   isDesFilePresent = true;
               }
           }
           if(isDesEqualsSrc) {
               Utility.showToast(getActivity()
                               .getApplicationContext(),
                       "Source and destination folder is same"
               );
           }

           else if (isDesFilePresent) {
                   // The dialog opened here is closed by removeDialog at the end of
                   // onMoveTaskCompleted.
                   showDialog(6);
                   moveTask = new MoveTask(getActivity().getApplicationContext(), FileFragment.this);

                   // From API level 14, the task runs on the shared thread pool instead of the
                   // default serial executor, so it is not queued behind other AsyncTasks.
                   if (Build.VERSION.SDK_INT >= 14) {
                       moveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, strSelectedDrivePath);
                   } else {
                       moveTask.execute(strSelectedDrivePath);
                   }

               } else {
                   Utility.showToast(getActivity().getApplicationContext(),
                           "File(s)/folder(s) already exists."
                   );
               }

           }
       }


    void copy_paste() {
        if (strSourceFolder.equalsIgnoreCase(strSelectedDrivePath)) {
            Utility.showToast(
                    getActivity().getApplicationContext(),
                    "Source and destination folder is same"
            );
        } else {

            ArrayList<HashMap<String, String>> myFileList = null;
            // Copy reads the same shared list that multipleMove fills, so the "for move" list
            // carries the selection for both operations.
            myFileList = ArrayListContainer.getFilesForMove();

            boolean isDesFilePresent = false;
            boolean isDesEqualsSrc = false;
            for(int i=0; i<myFileList.size();i++) {
                HashMap<String, String> listData = myFileList.get(i);

                String referencefolder = listData.get("referencefolder");
                String fileName=listData.get("filename");
                String path = "";

                if (referencefolder.endsWith("/"))
                    path = referencefolder + fileName;
                else
                    path = referencefolder + "/" + fileName;

                if(path.equalsIgnoreCase(strSelectedDrivePath)){
                    isDesEqualsSrc = true;
                }

                if (!Utility.isFileExistsInFileInfoDB(
                        getActivity().getApplicationContext(), strSelectedDrivePath,
                        fileName)) {
                    // Set when at least one selected name is not yet in the destination, and one
                    // such name is enough to start the copy. The copy is refused only when every
                    // name is already there.
                    isDesFilePresent = true;
                }
            }
            if(isDesEqualsSrc) {
                Utility.showToast(getActivity()
                                .getApplicationContext(),
                        "Source and destination folder is same"
                );
            }

            else if (isDesFilePresent) {
                // The dialog opened here is closed by removeDialog at the end of
                // onCopyTaskCompleted, which is skipped if the activity is finishing.
                showDialog(7);
                copyTask = new CopyTask(getActivity().getApplicationContext(), FileFragment.this);

                if (Build.VERSION.SDK_INT >= 14) {
                    copyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            strSelectedDrivePath);
                } else {
                    copyTask.execute(strSelectedDrivePath);
                }
            } else {
                Utility.showToast(getActivity().getApplicationContext(),
                        "File(s)/folder(s) already exists."
                );
            }
        }
    }

    /**
     * Rename function.
     */

    private void rename() {

        // Only a single checked item sets oldFileName. The loop then runs once.
        if (fileListAdapterNew.checkBoxMap.size() == 1) {
            for (Map.Entry<String, String> entry : fileListAdapterNew.checkBoxMap
                    .entrySet()) {

                String strFilePath = entry.getKey();

                String filename = "";

                filename = strFilePath.substring(
                        strFilePath.lastIndexOf("/") + 1);
                oldFileName = filename;
            }
        } else {
            Utility.showToast(
                    getActivity().getApplicationContext(),
                    "Select items to move"
            );
        }
        // The dialog is shown whether or not exactly one item is checked.
        showDialog(3);
    }

    void renameFileFolder(ClearableEditText cetName) {

        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(cetName.getApplicationWindowToken(), 0);

        // Trimmed before checking, so a name made only of spaces counts as blank.
        String newFileName = cetName.getText().toString().trim();
        strErrorMessage = "";

        if (newFileName.equals("") || newFileName.length() <= 0) {

            Toast.makeText(
                    getActivity().getApplicationContext(),
                    "File/folder name cannot be blank",
                    Toast.LENGTH_SHORT).show();

        } else {
            // The comparison is case-sensitive, so a change in case alone is passed on to the
            // rename task. oldFileName must be set before this runs.
            if (oldFileName.equals(newFileName)) {

                Toast.makeText(
                        getActivity().getApplicationContext(),
                        "File/folder already exists.",
                        Toast.LENGTH_SHORT).show();

            } else if (Utility.checkSpecialCharacters(newFileName)) {

                Toast.makeText(
                        getActivity().getApplicationContext(),
                        "File/folder name cannot contain < > ` / ? | : * \" .",
                        Toast.LENGTH_SHORT).show();

            } else {

                // The name dialog is closed before the task starts, and only once the new name has
                // passed every check.
                removeDialog();

                renameTask = new RenameTask(getActivity().getApplicationContext(), FileFragment.this);

                if (Build.VERSION.SDK_INT >= 14) {
                    // The arguments are passed in the order old name, new name, folder.
                    renameTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, oldFileName, newFileName, strSelectedDrivePath);
                } else {
                    renameTask.execute(oldFileName, newFileName, strSelectedDrivePath);
                }
            }
        }

    }

    @Override
    public void onMoveTaskCompleted() {

        // The paste UI is reset first, whatever the result, so cancel and paste buttons never stay
        // visible after the task ends.
        handleCasesAfterCopyOrMove();

        String result = moveTask.getResult();


        if (result.equalsIgnoreCase("SUCCESS")) {

            String referencefolder = "";
            String newreferencefolder = moveTask.getDestinationPath();
            String newpath = "";
            String filename = "";

            int fileCount = 0;

            ArrayList<Hashtable<String, String>> details = moveTask
                    .getDetails();

            for (int i = 0; i < details.size(); i++) {
                Hashtable<String, String> map = details.get(i);
                if (map.get("result").equalsIgnoreCase("SUCCESS")) {

                    fileCount++;

                    // The i-th entry of details is matched to the i-th entry of the files list, so
                    // the task must report its results in the same order as
                    // ArrayListContainer.getFilesForMove().
                    HashMap<String, String> listData = ArrayListContainer
                            .getFilesForMove().get(i);
                    referencefolder = listData.get("referencefolder");
                    filename = listData.get("filename");
                    if (newreferencefolder.endsWith("/"))
                        newpath = newreferencefolder + filename;
                    else
                        newpath = newreferencefolder + "/" + filename;

                    // The folder and the name are joined into full old and new paths for the cache
                    // move. With folder "/a", name "x" and destination "/b", this gives "/a/x" and
                    // "/b/x". The DB updates still read the original folder from listData.
                    if (referencefolder.endsWith("/"))
                        referencefolder = referencefolder + filename;
                    else
                        referencefolder = referencefolder + "/" + filename;

                    Utility.updateCacheDataForRename(getActivity()
                                    .getApplicationContext(), filename, filename,
                            listData.get("referencefolder"), newreferencefolder
                    );
                    Utility.updateFileDataForRename(getActivity()
                                    .getApplicationContext(), filename, filename,
                            listData.get("referencefolder"), newreferencefolder
                    );

                    Utility.changeFileFromCacheForMove(getActivity()
                                    .getApplicationContext(), referencefolder, newpath,
                            filename
                    );

                    Utility.updateFavDataForRename(getActivity()
                                    .getApplicationContext(), filename, filename,
                            listData.get("referencefolder"), newreferencefolder
                    );
                }
            }

            // The overall result can be SUCCESS while every item failed. A zero count is reported
            // as an existing file and does not reload the list.
            if (fileCount > 0) {

                Utility.showToast(
                        getActivity().getApplicationContext(),
                        "Selected items have been moved"
                );

                refreshLoader("", 0);
                mListener.updatePagerFragment(0, "gallery");

            } else {

                Utility.showToast(
                        getActivity().getApplicationContext(),
                        "File already exists"
                );
            }

        } else if (result.toLowerCase().indexOf(
                "invalid username or password") == -1
                && !result
                .equalsIgnoreCase("INVALID PASSWORD")) {
            if (result.equalsIgnoreCase("you are trying to access a canceled account.")) {
                Utility.deleteAlldata(getActivity().getApplicationContext());
                Utility.showToast(
                        getActivity().getApplicationContext(),
                        "Enter a valid username/email or password to access your account"
                );
            } else if (result.indexOf("INVALID SERVER ADDRESS") != -1) {
                getServerThreadCall();
            } else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                Utility.deleteAlldata(getActivity().getApplicationContext());
                Utility.showToast(
                        getActivity().getApplicationContext(),
                        getActivity().getResources().getString(
                                R.string.MSG_AUTHEHTICATION_FAILED)
                );
            } else if (result.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED")) {
                Utility.deleteAlldata(getActivity().getApplicationContext());
                Utility.showToast(getActivity().getApplicationContext(),
                        getActivity().getResources().getString(R.string.account_not_yet_configured));
            } else if (!result.equalsIgnoreCase("")) {

                Toast.makeText(getActivity().getApplicationContext(), result,
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            Utility.deleteAlldata(getActivity().getApplicationContext());
            Utility.showToast(
                    getActivity().getApplicationContext(),
                    "Enter a valid username/email or password to access your account"
            );
        }

        // Reached on every path, so the progress dialog is always closed.
        removeDialog();

    }

    @Override
    public void onTaskMultipleDeleteCompleted(ArrayList<String> arrPath) {

        // The folder details refresh starts before any of the checks below, so it runs even when
        // the activity is finishing or the result is null.
        FolderDetailsTask foldertask = new FolderDetailsTask(act.getApplicationContext());

        if (Build.VERSION.SDK_INT >= 14) {
            foldertask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            foldertask.execute();
        }

        // The dialog is closed before the early returns, so it does not stay open when the
        // activity is going away.
        removeDialog();
        if (act.isFinishing()) {
            return;
        }


        String result = omultipleDeleteTask.getResult();

        if(result == null){
            return;
        }


        if (result.equalsIgnoreCase("SUCCESS")) {

            String referenceFolder = "";

            for (String st : arrPath) {
                String strPath = st;
                // A trailing slash is stripped before splitting. "/a/dir/" gives filename "dir" in
                // folder "/a", and "/dir/" gives an empty folder, which becomes "/".
                if (strPath.endsWith("/")) {
                    strPath = strPath.substring(0, strPath.lastIndexOf("/"));
                }

                String filename = strPath.substring(strPath.lastIndexOf("/") + 1);


                referenceFolder = strPath.substring(0,
                        strPath.lastIndexOf("/"));

                if (referenceFolder.equalsIgnoreCase(""))
                    referenceFolder = "/";

                Utility.deleteCacheDataForDelete(getActivity()
                                .getApplicationContext(), referenceFolder,
                        filename
                );
                Utility.deleteFileDataForFav(referenceFolder, filename,
                        getActivity().getApplicationContext(), "0"
                );
                Utility.deleteFileDataForDelete(getActivity()
                                .getApplicationContext(), referenceFolder,
                        filename, "0"
                );
                Utility.deleteFileFromCache(getActivity()
                        .getApplicationContext(), referenceFolder, filename);
                Utility.deleteFileFromUploadDB(getActivity()
                        .getApplicationContext(), referenceFolder, filename);

                SharedPreferences sharedPreferences = getActivity()
                        .getSharedPreferences("IBackupPrefFile",
                                Context.MODE_PRIVATE);
                SharedPreferences.Editor ibackupPrefEditor = sharedPreferences
                        .edit();

                // A missing value is read as "true", so after any successful delete the stored
                // flag ends up "false".
                String isquotafull = sharedPreferences.getString("isquotafull",
                        "true"
                );

                if (isquotafull.equalsIgnoreCase("true")) {
                    ibackupPrefEditor.putString("isquotafull", "false");
                    ibackupPrefEditor.commit();
                }


                // Any exception thrown here, including a failed cast of act, is printed and the
                // loop goes on with the next path.
                try {
                    ((FileListActivity) act).removeFileFromDownloadListOnDelete(strPath);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

            }

            fileListAdapterNew.checkBoxMap.clear();
            refreshLoader("", 0);
            // When the adapter count read here equals the number of deleted paths, removePager1
            // runs instead of updating the pager.
            if(fileListAdapterNew.getItemCount() != arrPath.size()){
                mListener.updatePagerFragment(0, "gallery");
            }
            else{
                mListener.removePager1();
            }
            // Two or more paths get the plural message, and one or none get the singular.
            if(arrPath.size() > 1){
                Toast.makeText(getActivity().getApplicationContext(), "Selected items have been deleted", Toast.LENGTH_SHORT).show();
            }
            else{
                Toast.makeText(getActivity().getApplicationContext(), "Selected item has been deleted", Toast.LENGTH_SHORT).show();
            }

        } else {
            if (result.equals("")) {
                Toast.makeText(getActivity().getApplicationContext(), "Unable to delete the file", Toast.LENGTH_SHORT).show();
            } else if (result.toLowerCase().indexOf("invalid username or password") == -1
                    && !result.equalsIgnoreCase("INVALID PASSWORD")) {
                // This test and the server-address and not-configured tests below read the
                // strErrorMessage field, not result. They depend on what that field holds when
                // this callback runs.
                if (strErrorMessage.equalsIgnoreCase("you are trying to access a canceled account.")) {
                    Utility.deleteAlldata(getActivity().getApplicationContext());
                    Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.try_to_access_cancelled_account));
                } else if(result!=null && result.indexOf("ACCOUNT IS BLOCKED")!=-1){
                    Utility.deleteAlldata(getActivity().getApplicationContext());
                    Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.account_blocked));
                } else if (strErrorMessage.indexOf("INVALID SERVER ADDRESS") != -1) {
                    getServerThreadCall();
                    Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.ERROR_INVALID_SERVER));
                } else if (strErrorMessage.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
                    Utility.deleteAlldata(getActivity().getApplicationContext());
                    Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.accountnotyetconfigured));
                } else if (strErrorMessage.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                    Utility.deleteAlldata(getActivity().getApplicationContext());
                    Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
                } else if (!result.equalsIgnoreCase("")) {
                    Toast.makeText(getActivity().getApplicationContext(), result, Toast.LENGTH_SHORT).show();
                }
            } else {
                Utility.deleteAlldata(getActivity().getApplicationContext());
                Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
            }

        }
    }


    @Override
    public void onCopyTaskCompleted() {

        // Returning here also skips the UI reset and removeDialog below.
        if (act.isFinishing()) {
            return;
        }

        handleCasesAfterCopyOrMove();

        String result = copyTask.getResult();
        if (result.equalsIgnoreCase("SUCCESS")) {

            String newreferencefolder = copyTask.getDestinationPath();
            int fileCount = 0;
            ArrayList<Hashtable<String, String>> details = copyTask
                    .getDetails();

            for (int i = 0; i < details.size(); i++) {
                Hashtable<String, String> map1 = details.get(i);
                if (map1.get("result").equalsIgnoreCase("SUCCESS")) {

                    fileCount++;
                    // The i-th detail entry is matched by index to the i-th entry of the shared
                    // files list, so both lists must keep the same order.
                    HashMap<String, String> map = ArrayListContainer
                            .getFilesForMove().get(i);
                    // The entry in the shared list is changed in place to point at the destination
                    // folder, so the list no longer holds the source folders after a copy.
                    map.remove("referencefolder");
                    map.put("referencefolder", newreferencefolder);

                    // A name already recorded in the destination is updated in place. Any other
                    // name is inserted as a new record built from the same map.
                    if (Utility.checkFileExists(getActivity()
                                    .getApplicationContext(),
                            map.get("referencefolder"), map.get("filename")
                    )) {
                        Utility.updateFileDb(getActivity()
                                        .getApplicationContext(), map.get("filename"),
                                map.get("referencefolder"),
                                map.get("contentlength"),
                                map.get("lastmodifieddate"),
                                map.get("hasthumbnail"), map.get("version")
                        );
                    } else {

                        Utility.insertToFileInfoDBForCopy(map,
                                getActivity().getApplicationContext()
                        );
                    }
                }
            }

            if (fileCount > 0) {

                Utility.showToast(
                        getActivity().getApplicationContext(),
                        "Selected items have been copied"
                );

                refreshLoader("", 0);
                mListener.updatePagerFragment(0, "gallery");

            } else {

                Utility.showToast(getActivity()
                                .getApplicationContext(),
                        "File/folder already exists."
                );
            }

        } else if (result.toLowerCase().indexOf(
                "invalid username or password") == -1
                && !result
                .equalsIgnoreCase("INVALID PASSWORD")) {
            if (result.equalsIgnoreCase("you are trying to access a canceled account.")) {
                Utility.deleteAlldata(getActivity().getApplicationContext());
                Utility.showToast(
                        getActivity().getApplicationContext(),
                        "Enter a valid username/email or password to access your account"
                );
            } else if (result.indexOf("INVALID SERVER ADDRESS") != -1) {
                getServerThreadCall();
            } else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                Utility.deleteAlldata(getActivity().getApplicationContext());
                Utility.showToast(
                        getActivity().getApplicationContext(),
                        getActivity()
                                .getResources()
                                .getString(
                                        R.string.MSG_AUTHEHTICATION_FAILED)
                );
            } else if (result.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED")) {
                Utility.deleteAlldata(getActivity().getApplicationContext());
                Utility.showToast(getActivity().getApplicationContext(),
                        getActivity().getResources().getString(R.string.account_not_yet_configured));
            } else if (!result.equalsIgnoreCase("")) {

                Toast.makeText(getActivity().getApplicationContext(), result,
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            Utility.deleteAlldata(getActivity().getApplicationContext());
            Utility.showToast(
                    getActivity().getApplicationContext(),
                    "Enter a valid username/email or password to access your account"
            );
        }

        removeDialog();

    }

    OnItemSelectedListener mListener;

}
