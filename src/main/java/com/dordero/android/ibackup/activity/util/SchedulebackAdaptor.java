/*
 * Fills the list on the scheduled-backup settings screen, one row per backup category, each with a
 * label, an icon and a checkbox chosen from the BackupType named by the item string. When the
 * per-user preferences mark a category as selected, getView checks the runtime permissions that
 * category needs. If they pass, it ticks the box and records the row in oCheckeditems; if not, it
 * clears the box and drops the record. oCheckeditems is keyed by row position as text, and its
 * values come from ScheduleBackupSettingsActivity.oArrayList at the same index, so that list and
 * names must line up index by index.
 */
package com.dordero.android.ibackup.activity.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.ScheduleBackupSettingsActivity;

import java.util.HashMap;
import java.util.Set;

public class SchedulebackAdaptor extends ArrayAdapter<String>{
	
	private final Activity context;
	private final String[] names;
	/**
	 * A single holder is created once and its fields are overwritten on every getView call, so
	 * every row's tag points at this same object.
	 */
	public ViewHolder viewHolder = new ViewHolder();
	/**
	 * Loaded on the first getView call and then reused for all later rows.
	 */
	SharedPreferences pref=null;
	/**
	 * Rows whose category is both selected in preferences and permitted; it is updated row by row
	 * as getView draws them.
	 */
	public  Checkeditems oCheckeditems;
	
	public static class ViewHolder{
		public TextView text;
		public ImageView image;
		public CheckBox checkBox;
	}
	
	/**
	 * The names array is handed to ArrayAdapter as its items and also kept here, so getView can
	 * read the category string by position.
	 */
	public SchedulebackAdaptor(Activity context, String[] names){
		super(context, R.layout.schedulebackuplistdata, names);
		this.context = context;
		this.names = names;
		oCheckeditems= new Checkeditems();
	}

	/**
	 * Builds each row's label, icon and check state, and keeps oCheckeditems in step with what the
	 * row shows.
	 */
	public View getView(int position, View view, ViewGroup parent) {
		LayoutInflater inflater = context.getLayoutInflater();
		// A fresh row is inflated for every position and the recycled view argument is ignored, so
		// no check state carries over from a previously shown row.
		View rowView= inflater.inflate(R.layout.schedulebackuplistdata, null);
		viewHolder.text = (TextView)rowView.findViewById(R.id.tv_item_name);
		viewHolder.image = (ImageView)rowView.findViewById(R.id.img_item_icon);
		viewHolder.checkBox =  (CheckBox) rowView.findViewById(R.id.checkBox_item);
		rowView.setTag(viewHolder);
		ViewHolder holder = (ViewHolder)rowView.getTag();

		// The raw item string becomes the content description and a provisional label; the switch
		// below swaps the label for a display name.
		String strcat = names[position];
		rowView.setContentDescription(strcat);

		holder.text.setText(strcat);
		
		boolean isselected=false;
		// The preference file name comes from Utility.getPreferenceNameWithUsername, and the same
		// file then serves every row.
		if(pref==null)
			pref = context.getSharedPreferences(Utility.getPreferenceNameWithUsername(context), Context.MODE_PRIVATE);


		// valueOf needs the exact constant name and throws IllegalArgumentException otherwise,
		// e.g. "Sms" works but "SMS" fails.
		BackupType type = BackupType.valueOf(strcat);
		int permissionCheck;

		switch (type){
			case  Contacts:
				holder.text.setText("Contacts");
				holder.checkBox.setVisibility(View.VISIBLE);
				holder.image.setImageResource(R.drawable.contacticon_ft);
				// Selection is stored under digit keys: Contacts "0", Calendar "1", Sms "2",
				// CallLogs "3", Photos "4", Videos "5", Music "6", OtherFiles "7". When the key is
				// false or absent, the checkbox keeps its layout default and the map is left
				// untouched.
				isselected=pref.getBoolean("0",false);
				if(isselected) {

					int readpermission = ContextCompat.checkSelfPermission(context,
							Manifest.permission.READ_CONTACTS);
					int writeprmission = ContextCompat.checkSelfPermission(context,
							Manifest.permission.WRITE_CONTACTS);
					// The row is cleared only when read and write are both denied; if either is
					// granted it counts as selected, e.g. READ granted and WRITE denied gives a
					// checked, recorded row.
					if (readpermission != PackageManager.PERMISSION_GRANTED&&writeprmission != PackageManager.PERMISSION_GRANTED){
						oCheckeditems.remove("" + position);
						holder.checkBox.setChecked(false);
					} else{
						// The key is the position as text, e.g. position 0 becomes "0", and the
						// value is read from the activity's list at that same index.
						oCheckeditems.put("" + position, ScheduleBackupSettingsActivity.oArrayList.get(position));
						holder.checkBox.setChecked(true);
					}
				}
				break;
			case  Calendar:
				holder.text.setText("Calendar");
				holder.checkBox.setVisibility(View.VISIBLE);
				holder.image.setImageResource(R.drawable.calendaricon_ft);
				isselected=pref.getBoolean("1",false);
				if(isselected) {
					int readpermission = ContextCompat.checkSelfPermission(context,
							Manifest.permission.READ_CALENDAR);
					int writeprmission = ContextCompat.checkSelfPermission(context,
							Manifest.permission.WRITE_CALENDAR);
					if (readpermission != PackageManager.PERMISSION_GRANTED&&writeprmission != PackageManager.PERMISSION_GRANTED) {
						oCheckeditems.remove("" + position);
						holder.checkBox.setChecked(false);
					} else {
						oCheckeditems.put("" + position, ScheduleBackupSettingsActivity.oArrayList.get(position));
						holder.checkBox.setChecked(true);
					}
				}
				break;
			case  Sms:
				holder.text.setText("SMS");
				holder.checkBox.setVisibility(View.VISIBLE);
				holder.image.setImageResource(R.drawable.sms_ft);
				isselected=pref.getBoolean("2",false);
				if(isselected) {
					permissionCheck = ContextCompat.checkSelfPermission(context,
							Manifest.permission.READ_SMS);
					// SMS needs only READ_SMS. Call logs below are gated on READ_PHONE_STATE
					// and READ_CALL_LOG.
					if (permissionCheck != PackageManager.PERMISSION_GRANTED){
						oCheckeditems.remove("" + position);
						holder.checkBox.setChecked(false);
					} else{
						oCheckeditems.put("" + position, ScheduleBackupSettingsActivity.oArrayList.get(position));
						holder.checkBox.setChecked(true);
					}
				}
				break;
			case  CallLogs:
				holder.text.setText("Call Logs");
				holder.checkBox.setVisibility(View.VISIBLE);
				holder.image.setImageResource(R.drawable.calllogs_ft);
				isselected=pref.getBoolean("3",false);
				if(isselected) {
					permissionCheck = ContextCompat.checkSelfPermission(context,
							Manifest.permission.READ_PHONE_STATE);
					// Unlike the contacts, calendar and media cases, this uses ||, so missing
					// either phone state or call log permission clears the row.
					if (permissionCheck != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(context,
							Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
						oCheckeditems.remove("" + position);
						holder.checkBox.setChecked(false);
					} else {
						oCheckeditems.put("" + position, ScheduleBackupSettingsActivity.oArrayList.get(position));
						holder.checkBox.setChecked(true);
					}
				}
				break;
			case  Photos:
				holder.text.setText("Photos");
				holder.checkBox.setVisibility(View.VISIBLE);
				holder.image.setImageResource(R.drawable.photosicon_ft);
				isselected=pref.getBoolean("4",false);
				if(isselected) {
					int readpermission = ContextCompat.checkSelfPermission(context,
							Manifest.permission.READ_EXTERNAL_STORAGE);
					int writeprmission = ContextCompat.checkSelfPermission(context,
							Manifest.permission.WRITE_EXTERNAL_STORAGE);
					// Photos, Videos, Music and Other Files all share the storage check: the row
					// is cleared only when read and write storage are both denied.
					if (readpermission != PackageManager.PERMISSION_GRANTED&&writeprmission != PackageManager.PERMISSION_GRANTED) {
						oCheckeditems.remove("" + position);
						holder.checkBox.setChecked(false);
					} else {
						oCheckeditems.put("" + position, ScheduleBackupSettingsActivity.oArrayList.get(position));
						holder.checkBox.setChecked(true);
					}
				}
				break;
			case  Videos:
				holder.text.setText("Videos");
				holder.checkBox.setVisibility(View.VISIBLE);
				holder.image.setImageResource(R.drawable.vedioicon_ft);
				isselected=pref.getBoolean("5",false);
				if(isselected) {
					int readpermission = ContextCompat.checkSelfPermission(context,
							Manifest.permission.READ_EXTERNAL_STORAGE);
					int writeprmission = ContextCompat.checkSelfPermission(context,
							Manifest.permission.WRITE_EXTERNAL_STORAGE);
					if (readpermission != PackageManager.PERMISSION_GRANTED&&writeprmission != PackageManager.PERMISSION_GRANTED) {
						oCheckeditems.remove("" + position);
						holder.checkBox.setChecked(false);
					} else {
						oCheckeditems.put("" + position, ScheduleBackupSettingsActivity.oArrayList.get(position));
						holder.checkBox.setChecked(true);
					}
				}
				break;
			case  OtherFiles:
				holder.text.setText("Other Files");
				holder.checkBox.setVisibility(View.VISIBLE);
				holder.image.setImageResource(R.drawable.sd_ft);
				// OtherFiles reads key "7" while Music below reads "6", so these keys do not
				// follow the enum's declaration order.
				isselected=pref.getBoolean("7",false);
				if(isselected) {
					int readpermission = ContextCompat.checkSelfPermission(context,
							Manifest.permission.READ_EXTERNAL_STORAGE);
					int writeprmission = ContextCompat.checkSelfPermission(context,
							Manifest.permission.WRITE_EXTERNAL_STORAGE);
					if (readpermission != PackageManager.PERMISSION_GRANTED&&writeprmission != PackageManager.PERMISSION_GRANTED) {
						oCheckeditems.remove("" + position);
						holder.checkBox.setChecked(false);
					} else {
						oCheckeditems.put("" + position, ScheduleBackupSettingsActivity.oArrayList.get(position));
						holder.checkBox.setChecked(true);
					}
				}
				break;
			case  Music:
				holder.text.setText("Music");
				holder.checkBox.setVisibility(View.VISIBLE);
				holder.image.setImageResource(R.drawable.musicset_ft);
				isselected=pref.getBoolean("6",false);
				if(isselected) {
					int readpermission = ContextCompat.checkSelfPermission(context,
							Manifest.permission.READ_EXTERNAL_STORAGE);
					int writeprmission = ContextCompat.checkSelfPermission(context,
							Manifest.permission.WRITE_EXTERNAL_STORAGE);
					if (readpermission != PackageManager.PERMISSION_GRANTED&&writeprmission != PackageManager.PERMISSION_GRANTED) {
						oCheckeditems.remove("" + position);
						holder.checkBox.setChecked(false);
					} else {
						oCheckeditems.put("" + position, ScheduleBackupSettingsActivity.oArrayList.get(position));
						holder.checkBox.setChecked(true);
					}
				}
				break;
			// Every BackupType constant has its own case, so this branch is never taken.
			default:
				break;
		}



		return rowView;
	}
	
	/**
	 * Thin wrapper over a map from row-position strings to the values taken from the activity's
	 * list.
	 */
	public class Checkeditems{
		
		public HashMap<String, String> checkBoxMap = new HashMap<String, String>();
		/**
		 * Only clear() touches this count here, setting it back to zero.
		 */
		int deviceFolderCount = 0;
		
		public Checkeditems(){
			
		}
		
		public boolean containsKey(String key) {
			return checkBoxMap.containsKey(key);
		}
		
		public String get(String key){
			return checkBoxMap.get(key);
		}
		
		public Set<String> keySet() {
			return checkBoxMap.keySet();
		}
		
		public int size(){
			return checkBoxMap.size();
		}
		
		public void clear(){
			checkBoxMap.clear();
			deviceFolderCount =0;
		}
		
		/**
		 * A second put with the same position key replaces the earlier value, so each row has at
		 * most one entry.
		 */
		public void put(String key, String value){
			checkBoxMap.put(key, value);
		}
		
		public void remove(String key){
			checkBoxMap.remove(key);
			
		}
	}

	View.OnClickListener onCheckBoxClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

		}
	};

	/**
	 * The item strings passed to the adapter must spell these constants exactly, including case.
	 */
	public enum BackupType {
		Contacts, Calendar, Sms, CallLogs, Photos, Videos, OtherFiles, Music}
}
