/*
 * Builds one list row per backup category name. Each string in the items array must match a
 * BackupCategory constant exactly. getView sets the row's label and content description from that
 * string. It then switches on the parsed constant to pick an icon and fill the status text from
 * the matching UtilityBackupAll getter. Three categories replace the raw constant name in the
 * label with readable text.
 */
package app.backup;

import com.dordero.android.ibackup.activity.util.UtilityBackupAll;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordero.android.ibackup.activity.R;

@SuppressLint("NewApi")
public class BackupTypeAdapter extends ArrayAdapter<String> {
	private final Activity activity;
	private final String[] items;

	/**
	 * The same array is handed to ArrayAdapter for counting and kept as items, which getView
	 * indexes directly by position.
	 */
	public BackupTypeAdapter(Activity activity, String[] objects) {
		super(activity, R.layout.listitem_scheduledetail, objects);

		this.activity = activity;
		this.items = objects;

	}

	/**
	 * Holds the three child views looked up in each row; it is attached to the row as its tag.
	 */
	static class ViewHolder {
		public TextView label;
		public ImageView icon;
		public TextView waitingText;

	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {

		// a fresh row is inflated for every call; convertView is not reused
		LayoutInflater inflater = activity.getLayoutInflater();
		View rowView = inflater.inflate(R.layout.listitem_scheduledetail, null);
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.label = (TextView) rowView.findViewById(R.id.listdata);
		viewHolder.icon = (ImageView) rowView.findViewById(R.id.id_listimage_backupall);
		viewHolder.waitingText = (TextView) rowView.findViewById(R.id.waitingTextview);
		rowView.setTag(viewHolder);
		// Reads back the tag set on the line above, so holder is the same object as viewHolder.
		ViewHolder holder = (ViewHolder) rowView.getTag();
		
		String temp= items[pos];
		rowView.setContentDescription(temp);
		holder.label.setText(temp);
		holder.waitingText.setVisibility(View.VISIBLE);
		// valueOf is case-sensitive and throws IllegalArgumentException for any string that is not
		// a constant name, so an item like "Other Files" would fail while "OtherFiles" works.
		BackupCategory option = BackupCategory.valueOf(temp);
		
		switch (option) {

		case Photos:
			holder.icon.setImageResource(R.drawable.photosicon_ft);
			holder.waitingText.setText(UtilityBackupAll.getScheduleCountPhotos());
			break;
		case Videos:
			holder.icon.setImageResource(R.drawable.vedioicon_ft);
			holder.waitingText.setText(UtilityBackupAll.getScheduleCountVideos());
		

			break;
		case Music:
			holder.icon.setImageResource(R.drawable.musicset_ft);
			holder.waitingText.setText(UtilityBackupAll.getScheduleMusicCount());

			break;
		case Contacts:
			holder.icon.setImageResource(R.drawable.contacticon_ft);
			holder.waitingText.setText(UtilityBackupAll.getScheduleContactStatus());

			break;

		case OtherFiles:
			// Overrides the label set earlier from the raw name; "OtherFiles" is shown as "Other
			// Files", while the content description keeps "OtherFiles".
			holder.label.setText("Other Files");
			holder.icon.setImageResource(R.drawable.sd_ft);
			holder.waitingText.setText(UtilityBackupAll.getScheduleOtherfileCount());

			break;
		case Calendar:
			holder.icon.setImageResource(R.drawable.calendaricon_ft);
			holder.waitingText.setText(UtilityBackupAll.getScheduleCalendarStatus());

			break;
		case CallLogs:
			holder.label.setText("Call Logs");
			holder.icon.setImageResource(R.drawable.calllogs_ft);
			holder.waitingText.setText(UtilityBackupAll.getScheduleCallLogStatus());

			
			break;
		case Sms:
			holder.label.setText("SMS");
			holder.icon.setImageResource(R.drawable.sms_ft);
			holder.waitingText.setText(UtilityBackupAll.getScheduleSMSStatus());
			break;

		}

		return rowView;
	}
	
	/**
	 * Constant names double as the adapter's item strings; row order comes from the items array,
	 * not from the order here.
	 */
	public enum BackupCategory {
		Contacts,Calendar,Sms,CallLogs,Photos,Videos, OtherFiles, Music
	}

}
