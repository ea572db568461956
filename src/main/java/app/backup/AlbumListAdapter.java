/*
 * Shows albums in a list, one row per item, with the text after the last slash of its bucket name,
 * its image count in parentheses and a fixed folder icon. A recycled row view is reused when
 * offered; otherwise the row layout is inflated.
 */
package app.backup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.util.BucketItem;

import java.util.ArrayList;

public class AlbumListAdapter extends ArrayAdapter<BucketItem> {
    /**
     * The same list given to ArrayAdapter; getView reads rows from it by position.
     */
    private ArrayList<BucketItem> albums;

    public AlbumListAdapter(Context context, int textViewResourceId,
                            ArrayList<BucketItem> albums) {
        super(context, textViewResourceId, albums);
        this.albums = albums;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.galleryalbumlistdata, null);
        }
        BucketItem o = albums.get(position);
        if (o != null) {
            TextView tt = (TextView) v.findViewById(R.id.filefoldername);
            TextView bt = (TextView) v.findViewById(R.id.id_file_count);
            ImageView fileIcon = (ImageView) v.findViewById(R.id.iconView);
            String itemPath = o.getBucketName();
            // Example: "DCIM/Camera" shows "Camera"; with no slash lastIndexOf is -1, so the whole
            // name shows.
            String name = itemPath.substring(itemPath.lastIndexOf("/") + 1);

            // Math.max keeps substring from throwing when the name has no slash.
            String path = itemPath.substring(0, Math.max(0, itemPath.lastIndexOf("/")));
            String path1 = path.substring(path.lastIndexOf("/") + 1);

            tt.setText(name);
            bt.setText(" (" + o.getImageCount() + ")");

            fileIcon.setImageResource(R.drawable.folder_ft);

        }
        return v;
    }

}
