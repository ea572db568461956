/*
 * Supplies rows for a navigation menu, inflating one layout per row and filling its icon and title
 * from the matching SlideMenuRowItem.
 */
package com.dordero.android.ibackup.activity.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordero.android.ibackup.activity.R;

import java.util.List;

public class SlideMenuAdapterNew extends BaseAdapter {

    Context context;
    List<SlideMenuRowItem> rowItem;
    String strAcctType;
    int val=0;

    public SlideMenuAdapterNew(Context context,
                               List<SlideMenuRowItem> rowItem,String type) {
        this.context = context;
        this.rowItem = rowItem;
        this.strAcctType=type;
    }
    /**
     * Marks only the last row as type 1 and all others as type 0, matching the two types declared
     * by getViewTypeCount. With five items, only position 4 is type 1.
     */
    @Override
    public int getItemViewType(int position) {
        int count=getCount();
        return (position == count-1)? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A given convertView is reused, but its icon and title are still looked up and set on
        // every call.
        View row = convertView;
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row  = mInflater.inflate(R.layout.nav_menu_listitem,  null);
        }
        ImageView imgIcon = (ImageView) row.findViewById(R.id.icon);
        TextView txtTitle = (TextView) row.findViewById(R.id.title);
        SlideMenuRowItem temp = rowItem.get(position);
        imgIcon.setImageResource(temp.getIcon());
        txtTitle.setText(temp.getTitle());
        return row;
    }

    @Override
    public int getCount() {
        return rowItem.size();
    }

    @Override
    public Object getItem(int position) {
        return rowItem.get(position);
    }

    /**
     * indexOf returns the index of the first equal item, so items that are equal share one ID.
     */
    @Override
    public long getItemId(int position) {
        return rowItem.indexOf(getItem(position));
    }
    @Override
    public int getViewTypeCount() {
        return 2;
    }
}
