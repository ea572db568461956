/*
 * Adapts a list of BucketItem entries to Android list rows, each showing the bucket name's last
 * path segment, its image count in parentheses and a fixed folder icon.
 */
package com.dordero.android.ibackup.activity.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordero.android.ibackup.activity.R;

import java.util.ArrayList;

public class AlbumListAdapter extends ArrayAdapter<BucketItem> {

    private ArrayList<BucketItem> items;

    LayoutInflater layoutInflater;
    Context myCon;


    public AlbumListAdapter(Context context, int textViewResourceId, ArrayList<BucketItem> items)
    {
        super(context, textViewResourceId, items);
        // Keeps the same list that was handed to super, and getView reads rows from it by
        // position.
        this.items = items;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {

        View v = convertView;
        // Only inflates a new row when there is no recycled view to reuse; a reused row has its
        // text and icon overwritten below.
        if (v == null)
        {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.galleryalbumlistdata, null);
        }
        BucketItem bucketItem = items.get(position);

        if (bucketItem != null)
        {

            TextView tt = (TextView) v.findViewById(R.id.filefoldername);
            TextView bt = (TextView) v.findViewById(R.id.id_file_count);

            ImageView iv = (ImageView) v.findViewById(R.id.iconView);

            String fullpath = bucketItem.getBucketName();
            // For "/storage/DCIM/Camera", lastIndexOf gives 13, so the text starts at 14 and is
            // "Camera"; with no slash, -1 + 1 = 0 keeps the whole name.
            String folderPathLastName = fullpath.substring(fullpath.lastIndexOf("/") + 1);
            String folderPath = fullpath.substring(0, Math.max(0, fullpath.lastIndexOf("/")));
            String curF = folderPath.substring(folderPath.lastIndexOf("/") + 1);

            tt.setText(folderPathLastName);
            // An image count of 12 is shown as " (12)".
            bt.setText(" (" + bucketItem.getImageCount() + ")");
            iv.setImageResource(R.drawable.folder_ft);
        }
        return v;
    }
}
