/*
 * Renders list rows for music items, using the same galleryalbumlistdata row layout in two modes
 * chosen at construction. In folder mode each row shows a folder icon and the last path segment.
 * In file mode it shows a music icon, and the item's isChecked flag swaps the checkbox for a
 * shield image and grays the name. The checkbox tick comes from whether the item's path appears in
 * the allFiles list passed in, not from isChecked.
 */
package com.dordero.android.ibackup.activity.util;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.upload.MusicFilesUploadActivity;

import java.util.ArrayList;

public class MusicListAdapter extends ArrayAdapter<MusicFilesUploadActivity.MusicFileItem>  {

     private ArrayList<MusicFilesUploadActivity.MusicFileItem> Items;
     LayoutInflater layoutInflater;
     Context myCon;
     private Boolean Folderview = false;
     /**
      * Paths that should show as ticked; a null list leaves every checkbox unticked.
      */
     public ArrayList<String> allFiles = new ArrayList<String>();
    public MusicListAdapter(Context context, int textViewResourceId,
            ArrayList<MusicFilesUploadActivity.MusicFileItem> items,boolean Folderview,ArrayList<String> totalFiles) {
            super(context, textViewResourceId, items);
            this.Items = items;
            this.Folderview = Folderview;
            this.allFiles = totalFiles;
    }

@Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    // Folderview is fixed by the constructor, so every row of one adapter takes the same branch.
    if(Folderview){
	        // A null convertView means no recycled row is available, so a new one is inflated;
	        // otherwise the passed row is refilled.
	        if (convertView == null) {
	    	    layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            convertView = layoutInflater.inflate(R.layout.galleryalbumlistdata, null);
	
	        }
	        MusicFilesUploadActivity.MusicFileItem o = Items.get(position);
	        String FileName = o.getPath();//File Name
	        if (o != null) {
	        	final ImageView img = (ImageView) convertView.findViewById(R.id.iconView);
	            TextView pdfItemName = (TextView) convertView.findViewById(R.id.filefoldername);
	            final TextView fileCount=(TextView) convertView.findViewById(R.id.id_file_count);
	            final CheckBox checkBox=(CheckBox)convertView.findViewById(R.id.id_checkbox);
	            fileCount.setVisibility(View.INVISIBLE);
	            img.setImageResource(R.drawable.folder_ft);//Folder Image
	         
	            // Shows the text after the last "/", so "/sdcard/Music" gives "Music"; with no "/"
	            // lastIndexOf returns -1 and the whole path is shown.
	            pdfItemName.setText(FileName.substring(FileName.lastIndexOf("/") + 1));//File Name
	        }
    }else{
	        if (convertView == null) {
    	        layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            convertView = layoutInflater.inflate(R.layout.galleryalbumlistdata, null);
	
	        }
	        MusicFilesUploadActivity.MusicFileItem o = Items.get(position);
	        String FileName = o.getPath();//File Name
	        if (o != null) {
	        	final ImageView img = (ImageView) convertView.findViewById(R.id.iconView);
	            TextView pdfItemName = (TextView) convertView.findViewById(R.id.filefoldername);
	            final TextView fileCount=(TextView) convertView.findViewById(R.id.id_file_count);
	            final CheckBox checkBox=(CheckBox)convertView.findViewById(R.id.id_checkbox);
	            final ImageView imgShield = (ImageView) convertView.findViewById(R.id.id_shield);
	            final ImageView imgParent = (ImageView) convertView.findViewById(R.id.id_parent);
	            fileCount.setVisibility(View.INVISIBLE);
	            checkBox.setVisibility(View.VISIBLE);
	            img.setImageResource(R.drawable.music_ft);//File Image
	           
	            pdfItemName.setText(FileName.substring(FileName.lastIndexOf("/") + 1));//File Name
	            // Both states set visibility and color explicitly because convertView may be a
	            // recycled row still showing another item's state.
	            if(o.isChecked())
                {
                    checkBox.setVisibility(View.INVISIBLE);
                    imgShield.setVisibility(View.VISIBLE);
                    pdfItemName.setTextColor(Color.GRAY);
                }else
                {
                    checkBox.setVisibility(View.VISIBLE);
                    imgShield.setVisibility(View.GONE);
                    pdfItemName.setTextColor(Color.BLACK);
                }
	            // Matching uses the item's full path with String equality, so
	            // "/sdcard/Music/a.mp3" is ticked only if that exact string is in allFiles.
	            if(allFiles !=null && allFiles.contains(o.getPath()))
	            checkBox.setChecked(true);
	            else checkBox.setChecked(false);
	        }
    }
      
        return convertView;
    }
	
}
