/*
 * Renders the rows of a search-result cursor as file or folder entries. getView reuses row views
 * through a ViewHolder, reads each row's columns by name and builds the item's full path. It then
 * takes the folder branch (filetype 0) or the file branch (filetype 1) to pick the name, icon,
 * size, date and download state. File rows flagged for thumbnails load a remote image from a URL
 * built from values in shared preferences. The cancel button carries the row's path as its tag,
 * and the shared click listener passes that path to the activity to cancel the download.
 */
package app.backup;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordero.android.ibackup.activity.FileListActivity;
import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.SearchListActivity;

import com.bumptech.glide.Glide;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SearchResultAdapter extends CursorAdapter {
    Context context = null;

    LayoutInflater inflater;
    SharedPreferences prefs;
    SearchListActivity activity = null;
    DiskBitmapLoader callback = null;
    boolean inRootFolder = false;



    /**
     * The context is cast to SearchListActivity unconditionally, so any other context throws
     * ClassCastException here. The DiskBitmapLoader is only kept in a field.
     */
    public SearchResultAdapter(Context context, Cursor c, DiskBitmapLoader object) {
        super(context, c);
        this.context = context;

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // These preferences supply servername, username, password and encpassword when a thumbnail
        // URL is built.
        prefs=AppPreferences.getPreferences();

        activity =  (SearchListActivity) context;
        callback =object;
    }


    /**
     * Stored as the row's tag, so recycled rows skip the findViewById lookups.
     */
    private static class ViewHolder {
        TextView name;
        TextView size;
        TextView path;

         TextView modifiedDate ;
        ImageView shortcut;
        ImageView icon;
        ImageView downloadCancel;
         ImageView favorite;
        ImageView videoIcon;


    }


    private View.OnClickListener clickListener = new View.OnClickListener() {

        // The tag is the full path set in getView, which tells the activity which download to
        // cancel.
        public void onClick(View v) {
            String fullPath=v.getTag().toString();
            if (context instanceof SearchListActivity) {
                SearchListActivity activity = (SearchListActivity) context;
                activity.cancelDownload(fullPath);
            }
                ContentValues updateShortcut=new ContentValues();
                updateShortcut.put("isshortcut", "0");


        }
    };

    @Override
    public void bindView(View convertView, Context context, Cursor cursor) {

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        ViewHolder viewHolder = null;

        // New rows are inflated and their views looked up once. The listener is attached only
        // here, because a recycled row keeps it.
        if (convertView == null) {

            convertView = inflater.inflate(R.layout.searchlistdata, null);

            viewHolder = new ViewHolder();
            viewHolder.name = (TextView) convertView.findViewById(R.id.filefoldername);
            viewHolder.size = (TextView) convertView.findViewById(R.id.filefoldersize);
            viewHolder.modifiedDate = (TextView) convertView.findViewById(R.id.filefoldermoddate);
            viewHolder.path = (TextView) convertView.findViewById(R.id.filefolderpath);
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.id_ImageView_search);
            viewHolder.favorite = (ImageView) convertView.findViewById(R.id.id_fav);
            viewHolder.downloadCancel=(ImageView) convertView.findViewById(R.id.id_download_cancel_search);
            viewHolder.videoIcon=(ImageView) convertView.findViewById(R.id.vdoIcon);
            viewHolder.downloadCancel.setOnClickListener(clickListener);
            viewHolder.shortcut=(ImageView) convertView.findViewById(R.id.id_shortcut);;
            viewHolder.favorite.setVisibility(View.GONE);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            // A recycled row may still have a thumbnail request pending from its earlier item.
            // Clearing it stops that image from landing on this row.
            Glide.clear(viewHolder.icon);

        }

        // CursorAdapter.getItem returns the cursor moved to this position, so the reads below come
        // from this row.
        Cursor cur = (Cursor) getItem(position);
        String filename =cur.getString(cur.getColumnIndex("filename"));
        String length =cur.getString(cur.getColumnIndex("contentlength"));
        String referencefolder = cur.getString(cur.getColumnIndex("referencefolder"));
        String moddate =cur.getString(cur.getColumnIndex("lastmodifieddate"));
        String filetype =cur.getString(cur.getColumnIndex("filetype"));
        String hasthumbnail =cur.getString(cur.getColumnIndex("hasthumbnail"));

        String isshortcut = cur.getString(cur.getColumnIndex("isshortcut"));
        String devicetype =cur.getString(cur.getColumnIndex("devicetype"));
        String app_version = cur.getString(cur.getColumnIndex("version"));
        String isdevice = cur.getString(cur.getColumnIndex("isdevice"));
        cur.getColumnIndex("downloadfilestatus");

        // A value of 0 later selects the unstarred look with the tap-variant shortcut icon. Any
        // other value, null included, shows the star.
        String isFilePresent = Utility.getSearchValue(filename, referencefolder,context);
        String thumbURL="";
        // Joins folder and name with exactly one slash: /Photos and a.jpg give /Photos/a.jpg, and
        // / with a.jpg gives /a.jpg.
        String path=referencefolder.endsWith("/")?referencefolder+filename:referencefolder+"/"+filename;
        String downloadStatus = Utility.getDownloadStatus(context,path);
        // The same path goes on the cancel button's tag, which the click listener reads.
        convertView.setContentDescription(path);
        viewHolder.downloadCancel.setTag(path);
        // Keeps the folder as stored, before / is renamed Home for display, because the thumbnail
        // request needs the real folder.
        String originalFolder=referencefolder;
        if(referencefolder.equalsIgnoreCase("/")){
            referencefolder="Home";
        }
        // A missing date becomes empty text, so parsing fails, the error is printed and the label
        // stays blank.
        if(moddate==null)
        {
            moddate="";
        }


        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy/MM/dd HH:mm:ss");

        // Only non-folder rows reformat the date, from year/month/day with a 24-hour clock to
        // day/month/year with a 12-hour clock and AM/PM. If parsing fails, the stored text is
        // shown unchanged.
        if (!filetype.equals("0")) {

            Date date = null;
            try {
                date = dateFormat.parse(moddate);
            } catch (Exception e) {
                e.printStackTrace();
            }
            SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy hh:mm a");
            if(date!=null)
            moddate = df.format(date);

        }

        String referencefolderPath=referencefolder;
        // A trailing slash is added unless the folder is Home or Sync or already ends in one, so
        // /Docs becomes /Docs/.
        if((!referencefolder.equals("Home"))&&(!referencefolder.endsWith("/"))&&(!referencefolder.equals("Sync")))
        {
            referencefolderPath=referencefolder+ "/";
        }
        String folderDisplayPath = Utility.formatDeviceName(context, referencefolderPath,com.dordero.android.ibackup.activity.DeviceListCache.getDevices(context));


        // the file branch shows the stored name even when it is a device backup folder
        String originalName = filename;
        // The rename applies only when the name contains both the phone-state string and the model
        // string from Utility.
        if(filename.indexOf(Utility.getPhoneState(context))!=-1&&filename.indexOf(Utility.getModel())!=-1) {
            filename = "My Device Backup";
        }


        // Folder rows are handled here and file rows in the filetype 1 branch. Any other filetype
        // value leaves the views as the recycled row had them.
        if (filetype.equals("0")) {

            if (!filename.equals("My Device Backup")) {

                // For device entries, the shown name becomes the device name from the cached
                // device list. The icon follows devicetype, ignoring case; empty, folder and
                // unknown types all get the folder icon.
                if (isdevice.equals("1"))
                    filename = Utility.findDeviceName(filename,com.dordero.android.ibackup.activity.DeviceListCache.getDevices(context));
                if (devicetype.equalsIgnoreCase("android"))
                    viewHolder.icon.setImageResource(R.drawable.android);
                else if (devicetype.equalsIgnoreCase("ipad"))
                    viewHolder.icon.setImageResource(R.drawable.ipad);
                else if (devicetype.equalsIgnoreCase("iphone"))
                    viewHolder.icon.setImageResource(R.drawable.iphone);
                else if (devicetype.equalsIgnoreCase("ipod touch"))
                    viewHolder.icon.setImageResource(R.drawable.iphone);
                else if (devicetype.equalsIgnoreCase("WindowsPhone"))
                    viewHolder.icon.setImageResource(R.drawable.windows_ft);
                else if ((devicetype.equalsIgnoreCase("")) || (devicetype.equalsIgnoreCase("folder")))
                    viewHolder.icon.setImageResource(R.drawable.folder_ft);
                else if (devicetype.equalsIgnoreCase("FACEBOOK"))
                    viewHolder.icon.setImageResource(R.drawable.facebook_icon);
                else
                    viewHolder.icon.setImageResource(R.drawable.folder_ft);

            }
            else{
                // This phone's backup folder gets the Android icon unless its devicetype is
                // folder.
                viewHolder.icon.setImageResource(R.drawable.android);
                if (devicetype != null)
                    if (devicetype.equals("folder"))
                        viewHolder.icon.setImageResource(R.drawable.folder_ft);

            }

            // The database check runs for every folder row. Inside the phone folder, the
            // well-known category names override the icon chosen above.
            inRootFolder= new com.dordero.android.ibackup.activity.database.DbFileInfo(context).isPhoneFolder(referencefolder);
            if(inRootFolder){
            if (filename.equals("Contacts"))
                viewHolder.icon.setImageResource(R.drawable.contacticon);
            else if (filename.equals("Photos"))
                viewHolder.icon.setImageResource(R.drawable.photosicon_ft);
            else if (filename.equals("Videos"))
                viewHolder.icon.setImageResource(R.drawable.vedioicon_ft);
            else if (filename.equals("Calendar"))
                viewHolder.icon.setImageResource(R.drawable.calendaricon);
            else if (filename.equals("Call Logs"))
                viewHolder.icon.setImageResource(R.drawable.calllogs_ft);
            else if (filename.equals("SMS"))
                viewHolder.icon.setImageResource(R.drawable.sms_ft);
            else if (filename.equals("Apps"))
                viewHolder.icon.setImageResource(R.drawable.app_ft);
            else if (filename.equals("Other Files"))
                viewHolder.icon.setImageResource(R.drawable.sd_ft);
            }

            viewHolder.name.setText(filename);
            viewHolder.path.setText(folderDisplayPath);

            // Folders show no size or date, so both views are hidden.
            viewHolder.size.setVisibility(View.GONE);
            viewHolder.modifiedDate.setVisibility(View.GONE);

            if(isFilePresent!=null&&isFilePresent.equalsIgnoreCase("0")){
                viewHolder.favorite.setVisibility(View.GONE);
                viewHolder.shortcut.setImageResource(R.drawable.addtoshortcut_ontap);
             }
            else
            {
                viewHolder.favorite.setVisibility(View.VISIBLE);
                viewHolder.favorite.setImageResource(R.drawable.staricon);
                viewHolder.shortcut.setImageResource(R.drawable.addtoshortcut);
            }

            // These resets are needed because a recycled row may come from a file row with a
            // cropped thumbnail, a cancel button or a video badge.
            viewHolder.icon.setVisibility(View.VISIBLE);
            viewHolder.icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            viewHolder.downloadCancel.setVisibility(View.GONE);
            viewHolder.shortcut.setVisibility(View.VISIBLE);

            if(viewHolder.videoIcon.getVisibility()==View.VISIBLE){
                viewHolder.videoIcon.setVisibility(View.GONE);
            }

        } else if (filetype.equals("1")) {


            String s= Utility.formatSizeString(length);


            // Video files get a badge; other files hide it, since the row may be recycled.
            if (Utility.isVideoFile(filename)&&filetype.equals("1")) {

                viewHolder.videoIcon.setVisibility(View.VISIBLE);

            }else{
                viewHolder.videoIcon.setVisibility(View.GONE);
            }

            viewHolder.size.setVisibility(View.VISIBLE);
            viewHolder.modifiedDate.setVisibility(View.VISIBLE);

            viewHolder.name.setText(originalName);
            viewHolder.size.setText(s);
            viewHolder.path.setText(folderDisplayPath);
            viewHolder.modifiedDate.setText(moddate);


            if(isFilePresent!=null&&isFilePresent.equalsIgnoreCase("0")){
                viewHolder.favorite.setVisibility(View.GONE);
                viewHolder.shortcut.setImageResource(R.drawable.addtoshortcut_ontap);
                ContentValues updateShortcut=new ContentValues();
                updateShortcut.put("isshortcut", "0");
            }else{
                viewHolder.favorite.setVisibility(View.VISIBLE);
                viewHolder.favorite.setImageResource(R.drawable.staricon);
                viewHolder.shortcut.setImageResource(R.drawable.addtoshortcut);
                ContentValues updateShortcut=new ContentValues();
                updateShortcut.put("isshortcut", "1");
            }

            // Stays 0 unless the context is a SearchListActivity, which reports the percentage as
            // text.
            String isdownloaded="0";
            if(context instanceof SearchListActivity){
                SearchListActivity activity=(SearchListActivity) context;
                isdownloaded=activity.getDownloadProgress(path);
            }




            // A reported 100 percent wins over the stored status. A null status, finished and not
            // in queue all give the idle look, showing the date and the shortcut.
            if(isdownloaded.equalsIgnoreCase("100")) {
                viewHolder.modifiedDate.setTextColor(Color.BLACK);
                viewHolder.modifiedDate.setText(moddate);
                viewHolder.downloadCancel.setVisibility(View.GONE);
                viewHolder.shortcut.setVisibility(View.VISIBLE);
            }
            else
            if(downloadStatus==null){
                viewHolder.downloadCancel.setVisibility(View.GONE);
                viewHolder.modifiedDate.setTextColor(Color.BLACK);
                viewHolder.modifiedDate.setText(moddate);
                viewHolder.shortcut.setVisibility(View.VISIBLE);
            }else if(downloadStatus.equals("finished")||downloadStatus.equals("not in queue")) {
                viewHolder.modifiedDate.setTextColor(Color.BLACK);
                viewHolder.modifiedDate.setText(moddate);
                viewHolder.downloadCancel.setVisibility(View.GONE);
                viewHolder.shortcut.setVisibility(View.VISIBLE);
            }
            else if(downloadStatus.equals("new")||downloadStatus.equals("started")){
                // Queued or running downloads show the cancel button instead of the shortcut. The
                // percentage appears only when a FileListActivity context reports started;
                // otherwise queueStatus stays empty and the row reads Waiting to download. For
                // example, queue status started and progress 40 give 40% downloaded.
                viewHolder.downloadCancel.setVisibility(View.VISIBLE);
                viewHolder.shortcut.setVisibility(View.GONE);
                String queueStatus="";


                if(context instanceof FileListActivity){
                    FileListActivity activity=(FileListActivity) context;
                    queueStatus=activity.getDownloadStatus(path);
                }
                if(!queueStatus.equals("started")){
                    viewHolder.modifiedDate.setTextColor(Color.RED);
                    viewHolder.modifiedDate.setText("Waiting to download...");
                }else {

                    viewHolder.modifiedDate.setTextColor(Color.RED);
                    viewHolder.modifiedDate.setText( isdownloaded+"% downloaded");

                }

            }
            else if(downloadStatus.equals("started")){
                viewHolder.shortcut.setVisibility(View.GONE);
                viewHolder.downloadCancel.setVisibility(View.VISIBLE);

                viewHolder.modifiedDate.setTextColor(Color.RED);
                viewHolder.modifiedDate.setText( isdownloaded+"% downloaded");

            }else {
                // Any other status falls back to the idle look.
                viewHolder.shortcut.setVisibility(View.VISIBLE);
                viewHolder.downloadCancel.setVisibility(View.GONE);
                viewHolder.modifiedDate.setTextColor(Color.BLACK);
                viewHolder.modifiedDate.setText(moddate);


            }

            // The extension is the text after the last dot. A name without a dot gives the whole
            // name, because lastIndexOf returns -1.
            String extn = filename.substring(filename.lastIndexOf(".") + 1);
            // Only rows flagged y, in any case, fetch a remote thumbnail; the rest use a bundled
            // icon chosen by extension.
            if(hasthumbnail.equalsIgnoreCase("y")){
                // servername is the address stored by AccountLoginHelper.fetchServerAddress.
                String hostname=prefs.getString("servername", "");
                String encuname = prefs.getString("username", "");
                String encpwd = prefs.getString("password", "");
                // Strips one trailing slash except from the root: /Photos/ becomes /Photos, while
                // / stays /.
                if((originalFolder.length()>1)&&(originalFolder.endsWith("/")))
                    originalFolder = originalFolder.substring(0, originalFolder.length()-1);
                // The stored private key is decrypted only when a value is present.
                String encryptedPrivateKey = prefs.getString("encpassword", "");
                if(encryptedPrivateKey==null)
                    encryptedPrivateKey="";
                if(!encryptedPrivateKey.equalsIgnoreCase(""))
                    encryptedPrivateKey=Utility.decryptPassword(context.getApplicationContext(), encryptedPrivateKey);

                // The version found for this file and folder goes into the URL without encoding,
                // unlike the other values.
                String fileVersionValue=Utility.getRecordValueByName(context,filename,originalFolder);

                try {
                    // User name, password, path and key are URL-encoded as UTF-8 query values. If
                    // encoding fails, thumbURL stays empty.
                    thumbURL="https://"+hostname+"/sc/evs/getThumbnail"+"?"+"uid="+java.net.URLEncoder.encode(encuname, "UTF-8")+"&"+"pwd="+java.net.URLEncoder.encode(encpwd, "UTF-8")+"&p="+java.net.URLEncoder.encode(path, "UTF-8")
                            +"&thumbnail_type=T"+"&version="+fileVersionValue+"&pvtkey="+ java.net.URLEncoder.encode(encryptedPrivateKey, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // Thumbnails fill the icon by cropping, while bundled icons are fitted whole.
                viewHolder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);

                     com.dordero.android.ibackup.activity.util.Utility.loadImage(activity,viewHolder.icon,thumbURL);
            }else {
                viewHolder.icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                int id = Utility.getFileIconRes(extn);
                viewHolder.icon.setImageResource(id);
            }


        }

        return convertView;


    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {


        return null;


    }

}
