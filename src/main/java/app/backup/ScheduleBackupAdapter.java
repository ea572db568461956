/*
 * A list adapter that shows one row per backup category and pre-checks rows from saved settings.
 * Each item string must be the exact name of a `BackupType` constant. `getView` inflates a row and
 * sets its title and icon. It then reads a boolean preference for the category; if it is on and
 * the needed permission or device check passes, it records the row in `selection` and checks the
 * box. Otherwise it removes the row from `selection` and unchecks it. So `selection` is filled as
 * a side effect of rendering rows, and holds only positions that have been drawn.
 */
package app.backup;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.SelectiveScheduleFragment;

import java.util.HashMap;
import java.util.Set;

public class ScheduleBackupAdapter extends ArrayAdapter<String> {
    private final Activity activity;
    private final String[] items;
    /**
     * Keyed by the row position as a string, e.g. "2" for the third row. Each value is the entry
     * at that position in `SelectiveScheduleFragment.selectedNames`.
     */
    public SelectionStore selection;
    /**
     * A single holder that `getView` refills for every row, so each row's tag points to this same
     * object.
     */
    public ViewHolder holder;

    /**
     * Loaded the first time `getView` runs, then reused for every later row.
     */
    SharedPreferences prefs=null;


    /**
     * `getView` passes each item to `valueOf`, which throws `IllegalArgumentException` for any
     * string that is not one of these exact constant names.
     */
    public enum BackupType {
        Contacts, Calendar, Sms, CallLogs, Photos, Videos,OtherFiles,Music
    }

    public static class ViewHolder {
        public CheckBox checkBox;
        public TextView title;
        public ImageView icon;
    }
    public class SelectionStore {
        int counter = 0;

        /**
         * Holds the selected rows; the methods below read and change this map directly.
         */
        public HashMap<String, String> entries = new HashMap<String, String>();

        // This is where we keep the entries

        public boolean contains(String key) {
            return entries.containsKey(key);
        }

        public Set<String> keys() {
            return entries.keySet();
        }

        public void put(String key, String value) {
            entries.put(key, value);
        }

        public void remove(String key) {
            entries.remove(key);
        }

        public int size() {
            return entries.size();
        }
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        }
    };

    public ScheduleBackupAdapter(Activity activity, String[] items) {
        super(activity, R.layout.schedulebackuplistdata, items);
        this.activity = activity;
        this.items = items;
        selection = new SelectionStore();
        this.holder = new ViewHolder();
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(int position, View view, ViewGroup parent) {

        ViewHolder viewHolder;
        // A new row is inflated on every call; the recycled view passed in is not reused.
        view = activity.getLayoutInflater().inflate(R.layout.schedulebackuplistdata, null);

        holder.title = (TextView) view.findViewById(R.id.tv_item_name);
        holder.icon = (ImageView) view.findViewById(R.id.img_item_icon);
        holder.checkBox = (CheckBox) view.findViewById(R.id.checkBox_item);
        view.setTag(holder);

        // The tag was just set to `holder`, so `viewHolder` and `holder` are the same object here.
        viewHolder = (ViewHolder) view.getTag();
        String item = items[position];
        // The content description keeps the raw constant name, while each case below replaces the
        // title with display text such as "Call Logs".
        view.setContentDescription(item);
        viewHolder.title.setText(item);

        if((prefs==null)) {
            prefs = activity.getSharedPreferences(
                    Utility.getPreferenceName(activity), Context.MODE_PRIVATE);
        }

        // Preference keys "0" to "5" follow the enum order from Contacts to Videos, but Music
        // reads key "6" and OtherFiles reads key "7".
        switch (BackupType.valueOf(item)) {
            case Contacts:
                viewHolder.title.setText("Contacts");
                viewHolder.checkBox.setVisibility(View.VISIBLE);

                viewHolder.icon.setImageResource(R.drawable.contacticon_ft);

                // When the key is false or missing, the box is left at the layout default and
                // `selection` is not touched.
                if (prefs.getBoolean("0", false)) {
                    int hasReadContactsPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS);
                    int hasWriteContactsPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CONTACTS);
                    // The row is dropped only when read and write are both denied. If either one
                    // is granted, the row is selected.
                    if (hasReadContactsPermission != PackageManager.PERMISSION_GRANTED && hasWriteContactsPermission != PackageManager.PERMISSION_GRANTED) {
                        selection.remove(position + "");
                        viewHolder.checkBox.setChecked(false);
                        return view;
                    }
                    // `position` is used as an index into `selectedNames`, so that list must have
                    // an entry for every row shown.
                    this.selection.put(position + "", SelectiveScheduleFragment.selectedNames.get(position));

                    viewHolder.checkBox.setChecked(true);
                }
                return view;

            case Calendar:
                viewHolder.title.setText("Calendar");
                viewHolder.checkBox.setVisibility(View.VISIBLE);
                viewHolder.icon.setImageResource(R.drawable.calendaricon_ft);

                if (prefs.getBoolean("1", false)) {
                    int hasreadcalenderpermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR);
                    int hasWritecalenderpermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR);
                    // As with contacts, the row is dropped only when read and write calendar
                    // access are both denied.
                    if (hasreadcalenderpermission != PackageManager.PERMISSION_GRANTED && hasWritecalenderpermission != PackageManager.PERMISSION_GRANTED) {
                        selection.remove(position + "");
                        viewHolder.checkBox.setChecked(false);
                        return view;
                    }
                    this.selection.put(position + "", SelectiveScheduleFragment.selectedNames.get(position));

                    viewHolder.checkBox.setChecked(true);
                }
                return view;

            case Sms:
                viewHolder.title.setText("SMS");
                viewHolder.checkBox.setVisibility(View.VISIBLE);
                viewHolder.icon.setImageResource(R.drawable.sms_ft);
                if (prefs.getBoolean("2", false)) {
                    int hasReadSmsPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_SMS);
                    // SMS needs only read access to stay selected.
                    if (hasReadSmsPermission != PackageManager.PERMISSION_GRANTED) {
                        selection.remove(position + "");
                        viewHolder.checkBox.setChecked(false);
                        return view;
                    }
                    this.selection.put(position + "", SelectiveScheduleFragment.selectedNames.get(position));

                    viewHolder.checkBox.setChecked(true);
                }
                return view;
            case CallLogs:
                viewHolder.title.setText("Call Logs");
                viewHolder.checkBox.setVisibility(View.VISIBLE);
                viewHolder.icon.setImageResource(R.drawable.calllogs_ft);

                if (prefs.getBoolean("3", false)) {
                    // Call logs need only read access to stay selected.
                    int hasReadcalllogpermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CALL_LOG);
                    if (hasReadcalllogpermission != PackageManager.PERMISSION_GRANTED) {
                        selection.remove(position + "");
                        viewHolder.checkBox.setChecked(false);
                        return view;
                    }
                    this.selection.put(position + "", SelectiveScheduleFragment.selectedNames.get(position));

                    viewHolder.checkBox.setChecked(true);
                }
                return view;

            case Photos:
                viewHolder.title.setText("Photos");
                viewHolder.checkBox.setVisibility(View.VISIBLE);
                viewHolder.icon.setImageResource(R.drawable.photosicon_ft);
                if (prefs.getBoolean("4", false)) {
                    // Media categories depend on `Utility.checkDeviceIntegrity` instead of a
                    // runtime permission. When it returns false, the row is removed from
                    // `selection`.
                    if (!Utility.checkDeviceIntegrity(this.activity)) {
                        selection.remove(position + "");
                        viewHolder.checkBox.setChecked(false);
                        return view;
                    }
                    this.selection.put(position + "", SelectiveScheduleFragment.selectedNames.get(position));

                    viewHolder.checkBox.setChecked(true);
                }
                return view;
            case Videos:
                viewHolder.title.setText("Videos");
                viewHolder.checkBox.setVisibility(View.VISIBLE);
                viewHolder.icon.setImageResource(R.drawable.vedioicon_ft);

                if (prefs.getBoolean("5", false)) {
                    if (!Utility.checkDeviceIntegrity(this.activity)) {
                        selection.remove(position + "");
                        viewHolder.checkBox.setChecked(false);
                        return view;
                    }
                    this.selection.put(position + "", SelectiveScheduleFragment.selectedNames.get(position));

                    viewHolder.checkBox.setChecked(true);
                }

                return view;
            case OtherFiles:
                viewHolder.title.setText("Other Files");
                viewHolder.checkBox.setVisibility(View.VISIBLE);
                viewHolder.icon.setImageResource(R.drawable.sd_ft);

                // Other Files uses preference key "7".
                if (prefs.getBoolean("7", false)) {
                    if (!Utility.checkDeviceIntegrity(this.activity)) {
                        selection.remove(position + "");
                        viewHolder.checkBox.setChecked(false);
                        return view;
                    }
                    this.selection.put(position + "", SelectiveScheduleFragment.selectedNames.get(position));

                    viewHolder.checkBox.setChecked(true);
                }

                return view;
            case Music:
                viewHolder.title.setText("Music");
                viewHolder.checkBox.setVisibility(View.VISIBLE);
                viewHolder.icon.setImageResource(R.drawable.musicset_ft);

                // Music uses preference key "6".
                if (prefs.getBoolean("6", false)) {
                    if (!Utility.checkDeviceIntegrity(this.activity)) {
                        selection.remove(position + "");
                        viewHolder.checkBox.setChecked(false);
                        return view;
                    }
                    this.selection.put(position + "", SelectiveScheduleFragment.selectedNames.get(position));

                    viewHolder.checkBox.setChecked(true);
                }

                return view;
            // Reached only by a constant that has no case above, since every current constant
            // returns earlier.
            default:
                return view;
        }

    }


}
