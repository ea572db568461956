/*
 * Shows one list row per backup category on a schedule screen, each with an icon, a label and a
 * waiting-status text. Every string in the array must exactly match a BackupType constant name,
 * because getView uses valueOf to choose the icon, the display label and which UtilityBackupAll
 * status to show.
 */
package com.dordero.android.ibackup.activity.util;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordero.android.ibackup.activity.R;

public class ScheduleDetailAdapter extends ArrayAdapter<String> {

	/**
	 * Holds the row's three views; a new one is made for every row and read back at once through
	 * the row tag.
	 */
	static class ViewHolder {
		public TextView text;
		public ImageView image;
		public TextView oWaitingText;
	}

	/**
	 * Constant names are the exact strings expected in values; any other string, such as "SMS"
	 * instead of "Sms", makes valueOf throw IllegalArgumentException.
	 */
	public enum BackupType {
		Contacts, Calendar, Sms, CallLogs, Photos, Videos, OtherFiles, Music;
	}
	
	private final Activity context;
	/**
	 * The same array given to super, indexed by list position in getView.
	 */
	private final String[] names;

	public ScheduleDetailAdapter(Activity context, String[] values) {

		super(context, R.layout.listitem_scheduledetail, values);
		this.context = context;
		this.names = values;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		LayoutInflater inflater = context.getLayoutInflater();
		// Inflates a new row on every call and never reuses the passed-in view; a null parent
		// means layout params from the row XML are not applied.
		View rowView = inflater.inflate(R.layout.listitem_scheduledetail, null);
		ViewHolder viewHolder = new ViewHolder();

		viewHolder.text = (TextView) rowView.findViewById(R.id.listdata);
		viewHolder.image = (ImageView) rowView.findViewById(R.id.id_listimage_backupall);
		viewHolder.oWaitingText = (TextView) rowView.findViewById(R.id.waitingTextview);
		rowView.setTag(viewHolder);

		ViewHolder holder = (ViewHolder) rowView.getTag();
		String backupType = names[position];
		// The content description keeps the raw name, e.g. "CallLogs", while the visible label may
		// be rewritten below.
		rowView.setContentDescription(backupType);

		

		// The raw name is the default label; the Sms, CallLogs and OtherFiles cases replace it
		// with readable text.
		holder.text.setText(names[position]);

		// Always visible here; each case sets what it shows.
		holder.oWaitingText.setVisibility(View.VISIBLE);
		switch (BackupType.valueOf(names[position])) {
		case Contacts:
			holder.image.setImageResource(R.drawable.contacticon_ft);
			holder.oWaitingText.setText(UtilityBackupAll.getScheduleContactStatus());
			break;

		case Calendar:
			holder.image.setImageResource(R.drawable.calendaricon_ft);
			holder.oWaitingText.setText(UtilityBackupAll.getScheduleCalendarStatus());
			break;

		case Sms:
			holder.text.setText("SMS");
			holder.image.setImageResource(R.drawable.sms_ft);
			holder.oWaitingText.setText(UtilityBackupAll.getScheduleSMSStatus());
			break;
		case CallLogs:
			holder.text.setText("Call Logs");
			holder.image.setImageResource(R.drawable.calllogs_ft);
			holder.oWaitingText.setText(UtilityBackupAll.getScheduleCallLogStatus());
			break;
		case Photos:
			holder.image.setImageResource(R.drawable.photosicon_ft);
			holder.oWaitingText.setText(UtilityBackupAll.getScheduleCountPhotos());
			break;
		case Videos:
			holder.image.setImageResource(R.drawable.vedioicon_ft);
			holder.oWaitingText.setText(UtilityBackupAll.getScheduleCountVideos());
			break;
		case Music:
			holder.image.setImageResource(R.drawable.music);
			holder.oWaitingText.setText(UtilityBackupAll.getScheduleMusicCount());
			break;
		case OtherFiles:
			holder.text.setText("Other Files");
			holder.image.setImageResource(R.drawable.sd_ft);
			holder.oWaitingText.setText(UtilityBackupAll.getScheduleOtherfileCount());
			break;
		default:
			break;
		}

		return rowView;
	}

}
