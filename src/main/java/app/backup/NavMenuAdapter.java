/*
 * Supplies navigation menu rows to a list view: each row inflates nav_menu_listitem, or reuses a
 * recycled view, and shows the matching item's icon and title.
 */
package app.backup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordero.android.ibackup.activity.R;

import java.util.List;

public class NavMenuAdapter extends BaseAdapter {

    Context context;
    List<NavMenuItem> items;
    int selected = 0;
    String headerTitle;

    public NavMenuAdapter(Context context, List<NavMenuItem> items, String headerTitle) {
        this.context = context;
        this.items = items;
         this.headerTitle = headerTitle;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // indexOf returns the first equal element, so duplicate items share the id of the earliest
        // one.
        return items.indexOf(getItem(position));
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // The last row reports view type 1 and all others 0, keeping its recycled views in a
        // separate pool; getViewTypeCount must stay 2 to cover both values.
        return (position == (getCount() - 1)) ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null root, so the row's own layout params are not applied from a
            // parent.
            view = mInflater.inflate(
                    R.layout.nav_menu_listitem, null);
        }
        ImageView imgIcon = (ImageView) view.findViewById(R.id.icon);
        TextView txtTitle = (TextView) view.findViewById(R.id.title);

        NavMenuItem row_pos = items.get(position);

        // setting the image resource and title
        imgIcon.setImageResource(row_pos.getIconResId());
        txtTitle.setText(row_pos.getTitle());
        return view;
    }

}
