/*
 * Backs a single-choice device list in which positions 0 and 1 are fixed header rows and every
 * later position shows the device map at index position minus 2. The caller sets the selected
 * position and must call notifyDataSetChanged, since getView derives every radio button's checked
 * state from that one field on each bind. Each device row is built from the "Name", "Identifier",
 * "Nickname" and "BucketCreationTime" entries of its map.
 */
package app.devices;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dordero.android.ibackup.activity.R;

import app.backup.AppPreferences;

import java.util.ArrayList;
import java.util.Hashtable;

public class DedupDeviceAdapter extends BaseAdapter {
    private Context context;
    /**
     * The constructor replaces this with the caller's list reference, so rows read whatever that
     * list holds when they are bound.
     */
    private ArrayList<Hashtable<String,String>> devices = new ArrayList<Hashtable<String,String>>();
    /**
     * -1 matches no position, so no radio button is checked until the caller sets a row.
     */
    private int selectedPosition = -1;
    private SharedPreferences preferences = null;

    DedupDeviceAdapter(Context context, ArrayList<Hashtable<String,String>> devices) {
        this.context = context;
        this.devices = devices;
        this.preferences = AppPreferences.getPreferences();
    }

    public void setSelectedPosition(int pos) {
        selectedPosition = pos;
    }

    @Override
    public int getCount() {
        // Two header rows precede the devices, so three devices give five rows.
        return devices.size() + 2;
    }

    @Override
    public Object getItem(int i) {
        // Header rows have no backing item; position 3, for example, maps to devices.get(1).
        return i < 2 ? null : devices.get(i - 2);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getViewTypeCount() {
        // Three types let ListView hand getView only a recycled view of the same type, which is
        // why the convertView branch can reuse it without checking its layout.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        } else if (position == 1) {
            return 1;
        } else {
            return 2;
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        View view = null;

        // Each view type inflates its own layout, so a reused convertView already has the layout
        // that position needs.
        if (convertView == null) {
            if (getItemViewType(i) == 0) {
                LayoutInflater layoutInflater = LayoutInflater.from(context);
                view = layoutInflater.inflate(R.layout.layout_dedup_device_list_header1, viewGroup, false);
            } else if (getItemViewType(i) == 1) {
                LayoutInflater layoutInflater = LayoutInflater.from(context);
                view = layoutInflater.inflate(R.layout.layout_dedup_device_list_header2, viewGroup, false);
            } else {
                LayoutInflater layoutInflater = LayoutInflater.from(context);
                view = layoutInflater.inflate(R.layout.list_of_dedup_devices_item, viewGroup, false);
            }
        } else {
            view = convertView;
        }

        // Header 0 carries a selectable radio button; header 1 has nothing bound and is returned
        // as inflated.
        if (i == 0) {
            RadioButton radioButton = (RadioButton) view.findViewById(R.id.id_header_radio_button);
            if (selectedPosition == i) {
                radioButton.setChecked(true);
            } else {
                radioButton.setChecked(false);
            }
            return view;
        } else if (i == 1) {
            return view;
        }

        // A new holder is filled on every bind and never stored on the view, so each bind looks up
        // the child views again.
        DeviceViewHolder viewHolder = new DeviceViewHolder();
        viewHolder.modelName = (TextView) view.findViewById(R.id.id_device_model_name);
        viewHolder.identifier = (TextView) view.findViewById(R.id.id_device_identifier);
        // Hidden first because a recycled row may still show the identifier line from an earlier
        // device.
        viewHolder.identifier.setVisibility(View.GONE);
        viewHolder.creationDate = (TextView) view.findViewById(R.id.id_bucket_creation_date);
        viewHolder.radioButton = (RadioButton) view.findViewById(R.id.id_radio_button);

        Hashtable<String, String> hashtable = devices.get(i - 2);
        String nickname = hashtable.get("Nickname");
        String creationTime = hashtable.get("BucketCreationTime");
        viewHolder.modelName.setText(hashtable.get("Name"));
        // This device-id text stays hidden unless the creation-time branch below replaces it with
        // the nickname and shows it.
        viewHolder.identifier.setText(context.getResources().getString(R.string.device_id) + hashtable.get("Identifier"));
        // Three cases: with a creation time the date line shows it and a nickname goes to the
        // identifier line; with only a nickname the date line shows the nickname; with neither the
        // date line is hidden.
        if (!(creationTime == null || creationTime.isEmpty())) {
            viewHolder.creationDate.setVisibility(View.VISIBLE);
            viewHolder.creationDate.setText(creationTime);
            if (nickname != null && !nickname.isEmpty()) {
                viewHolder.identifier.setVisibility(View.VISIBLE);
                viewHolder.identifier.setText(context.getResources().getString(R.string.nickname) + ": " + nickname);
            }
        } else if (nickname != null && !nickname.isEmpty()) {
            viewHolder.creationDate.setVisibility(View.GONE);
            viewHolder.creationDate.setVisibility(View.VISIBLE);
            viewHolder.creationDate.setText(context.getResources().getString(R.string.nickname) + ": " + nickname);

        } else {
            viewHolder.creationDate.setVisibility(View.GONE);
        }
        // Set on every bind, not only when selected, so a recycled row does not keep an old
        // checked state.
        if (selectedPosition == i) {
            viewHolder.radioButton.setChecked(true);
        } else {
            viewHolder.radioButton.setChecked(false);
        }
        return view;
    }

    class DeviceViewHolder {
        TextView modelName;
        TextView identifier;
        TextView creationDate;
        RadioButton radioButton;
    }

}
