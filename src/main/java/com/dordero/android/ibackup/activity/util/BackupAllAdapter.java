/*
 * Builds one list row per backup category name, and each name must exactly match a BackupType
 * constant because getView passes it to valueOf. For each row, getView reads the flag set stored
 * in the "IBackupPrefFile" preferences under "backupAllSet" and the in-memory selection map
 * oCheckeditems. It then hands the row to a per-category helper, which picks one of three widget
 * states: selected, flagged (cancel icon shown, checkbox hidden) or idle. Status text and counts
 * come from UtilityBackupAll, keyed by Utility.getidFor_backupAll(name). Cancel and image-checkbox
 * taps pass the row's name to the host activity when it is a BackupallActivtiy.
 */
package com.dordero.android.ibackup.activity.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dordero.android.ibackup.activity.BackupallActivtiy;
import com.dordero.android.ibackup.activity.R;

import java.util.HashMap;
import java.util.Set;

public class BackupAllAdapter extends ArrayAdapter<String> {

	/**
	 * The host activity is used to inflate rows, read preferences and resources, check
	 * permissions, and receive the click callbacks.
	 */
	private final Activity context;
	/**
	 * Each entry must be a BackupType constant name, or BackupType.valueOf in getView throws
	 * IllegalArgumentException for that row.
	 */
	private final String[] names;
	/**
	 * Selection state shared with callers: getView and the helpers read its keys, and the Photo
	 * and Music helpers remove a key once the flag set also holds it.
	 */
	public Checkeditems oCheckeditems;

	private OnClickListener onCancelClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag is the row name set in getView, so the activity learns which category was
			// cancelled.
			String text = v.getTag().toString();
			if (context instanceof BackupallActivtiy) {
				// This listener is attached to the id_cancel view itself, and View.findViewById
				// returns the view when its own id matches, so the tapped icon hides at once.
				ImageView imageView = (ImageView) v.findViewById(R.id.id_cancel);
				imageView.setVisibility(View.INVISIBLE);
				((BackupallActivtiy) context).onCancelclick(text);
			}
		}
	};

	private OnClickListener onCheckBoxClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			String text = v.getTag().toString();
			if (context instanceof BackupallActivtiy) {
				((BackupallActivtiy) context).onCheckboxClick(text);
			}
		}
	};

	@Override
	public int getCount() {
		// A null names array yields an empty list instead of a NullPointerException.
		if (names != null)
			return names.length;
		else
			return 0;
	}

	public BackupAllAdapter(Activity context, String[] names) {
		super(context, R.layout.listitem_backupall, names);
		this.context = context;
		this.names = names;
		// Each adapter starts with an empty selection, with the map empty and the counter at zero.
		oCheckeditems = new Checkeditems();
	}

	/**
	 * Wraps a string map whose keys are looked up both as position strings in getView and as
	 * category ids in the helpers.
	 */
	public class Checkeditems {
		public HashMap<String, String> checkBoxMap;
		int deviceFolderCount;

		Checkeditems() {
			checkBoxMap = new HashMap<String, String>();
			deviceFolderCount = 0;
		}

		public boolean containsKey(String key) {
			return checkBoxMap.containsKey(key);
		}

		public String get(String key) {
			return checkBoxMap.get(key);
		}

		public Set<String> keySet() {
			return checkBoxMap.keySet();
		}

		public int size() {
			return checkBoxMap.size();
		}

		/**
		 * Resets the counter together with the map, so a cleared selection also restarts
		 * deviceFolderCount at zero.
		 */
		public void clear() {
			checkBoxMap.clear();
			deviceFolderCount = 0;
		}

		public void put(String key, String value) {
			checkBoxMap.put(key, value);
		}

		public void remove(String key) {
			checkBoxMap.remove(key);
		}

	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// Each call inflates a new row and ignores the passed-in view, so every row gets a freshly
		// built holder and freshly attached listeners.
		LayoutInflater inflater = context.getLayoutInflater();
		View rowView = inflater.inflate(R.layout.listitem_backupall, null);

		final ViewHolder viewHolder = new ViewHolder();
		viewHolder.text = (TextView) rowView.findViewById(R.id.listdata);
		viewHolder.image = (ImageView) rowView.findViewById(R.id.id_listimage_backupall);
		viewHolder.oProgressBar = (ProgressBar) rowView.findViewById(R.id.Progress_backupall);
		viewHolder.oCheckBox = (CheckBox) rowView.findViewById(R.id.id_checkBox);
		viewHolder.oCancel = (ImageView) rowView.findViewById(R.id.id_cancel);
		viewHolder.oProgressText = (TextView) rowView.findViewById(R.id.progresstext);
		viewHolder.oPhotoCheckbox = (ImageView) rowView.findViewById(R.id.id_checkBoxImage);
		viewHolder.oWaitingText = (TextView) rowView.findViewById(R.id.waitingTextview);

		viewHolder.oLoading = (ProgressBar) rowView.findViewById(R.id.title_progress_bar);

		viewHolder.oCancel.setOnClickListener(onCancelClick);
		viewHolder.oPhotoCheckbox.setOnClickListener(onCheckBoxClick);

		viewHolder.view_divider = rowView.findViewById(R.id.view_divider);// for backup all scr

		// The holder is read straight back just below, so holder and viewHolder are the same
		// object.
		rowView.setTag(viewHolder);

		// fill data
		ViewHolder holder = (ViewHolder) rowView.getTag();
		String s = names[position];

		// Keeps the raw enum name as the description even when a friendlier label such as "SMS" is
		// shown.
		rowView.setContentDescription(s);

		SharedPreferences oSharedPreferences = context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
		// This is null when the key was never stored, and every helper checks for null before
		// calling contains.
		Set<String> flagSet = oSharedPreferences.getStringSet("backupAllSet", null);

		// These tags are what the two click listeners read to name the category.
		holder.oCancel.setTag(s);
		holder.oPhotoCheckbox.setTag(s);
		holder.text.setText(s);
		// The loading spinner starts hidden on every row, whatever its category.
		holder.oLoading.setVisibility(View.INVISIBLE);
		final int positionAsIndex = position;

		// The lookup key here is the position as a string (row 2 checks "2"), while the helpers
		// called below check the category id, which may set the checkbox again.
		if (oCheckeditems.containsKey("" + positionAsIndex)) {
			holder.oCheckBox.setChecked(true);
		} else {
			holder.oCheckBox.setChecked(false);
		}

		// Contacts, Calendar, Sms and CallLogs hide the image checkbox and use the upload helper,
		// Photos and Videos use the photo helper, and Music and OtherFiles use the music helper.
		switch (BackupType.valueOf(s)) {
			case Contacts:
				holder.oPhotoCheckbox.setVisibility(View.INVISIBLE);
				setWidgetVisibilityForUpload(holder, flagSet, Utility.getidFor_backupAll(s));
				holder.image.setImageResource(R.drawable.contacticon_backupall_screen);
				break;
			case Calendar:
				holder.oPhotoCheckbox.setVisibility(View.INVISIBLE);
				setWidgetVisibilityForUpload(holder, flagSet, Utility.getidFor_backupAll(s));
				holder.image.setImageResource(R.drawable.calendaricon_backupall_screen);
				break;
			case Sms:
				holder.oPhotoCheckbox.setVisibility(View.INVISIBLE);
				// Only the visible label changes, and the id passed to the helper is still derived
				// from the enum name "Sms".
				holder.text.setText("SMS");
				setWidgetVisibilityForUpload(holder, flagSet, Utility.getidFor_backupAll(s));
				holder.image.setImageResource(R.drawable.sms_backupall_screen);
				break;
			case CallLogs:
				holder.oPhotoCheckbox.setVisibility(View.INVISIBLE);
				holder.text.setText("Call Logs");
				setWidgetVisibilityForUpload(holder, flagSet, Utility.getidFor_backupAll(s));
				holder.image.setImageResource(R.drawable.calllogs_backupall_screen);
				break;
			case Photos:
				holder.oPhotoCheckbox.setVisibility(View.VISIBLE);
				holder.oLoading.setVisibility(View.INVISIBLE);
				setWidgetVisibilityForPhoto(holder, flagSet, Utility.getidFor_backupAll(s));
				holder.image.setImageResource(R.drawable.photosicon_backupall_screen);
				break;
			case Videos:
				holder.oPhotoCheckbox.setVisibility(View.VISIBLE);
				setWidgetVisibilityForPhoto(holder, flagSet, Utility.getidFor_backupAll(s));
				holder.image.setImageResource(R.drawable.vedioicon_backupall_screen);
				break;
			case Music:
				holder.oPhotoCheckbox.setVisibility(View.VISIBLE);
				setWidgetVisibilityForMusic(holder,flagSet, Utility.getidFor_backupAll(s));
				holder.image.setImageResource(R.drawable.musicset_backupall_screen);
				break;
			case OtherFiles:
				holder.text.setText("Other Files");
				holder.oPhotoCheckbox.setVisibility(View.VISIBLE);
				setWidgetVisibilityForMusic(holder,flagSet, Utility.getidFor_backupAll(s));
				holder.image.setImageResource(R.drawable.sd_bacupall_screen);
				break;
		}
		// The first row hides its divider so the list has no line above its top entry, and every
		// later row shows one.
		if (position == 0) {
			viewHolder.view_divider.setVisibility(View.GONE);
		} else {
			viewHolder.view_divider.setVisibility(View.VISIBLE);
		}
		return rowView;
	}

	/**
	 * This method has the same three-way order as the other helpers: an entry in oCheckeditems
	 * wins over the flag set, and in that branch only the checkbox is touched, so the other
	 * widgets keep their inflated visibility.
	 */
	public void setWidgetVisibility(ViewHolder holder, Set<String> flagSet, String flagName) {
		if (oCheckeditems.containsKey(flagName)) {
			holder.oCheckBox.setChecked(true);
		} else if (flagSet != null && flagSet.contains(flagName)) {
			holder.oCancel.setVisibility(View.VISIBLE);
			holder.oCheckBox.setVisibility(View.INVISIBLE);
			holder.oProgressText.setVisibility(View.VISIBLE);
			holder.oWaitingText.setVisibility(View.VISIBLE);
		} else {
			holder.oCancel.setVisibility(View.INVISIBLE);
			holder.oCheckBox.setChecked(false);
			holder.oCheckBox.setVisibility(View.VISIBLE);
			holder.oProgressText.setVisibility(View.INVISIBLE);
			holder.oWaitingText.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * When the category is flagged, getProgress_Type chooses between an indeterminate progress bar
	 * and the status text from gettext_Type.
	 */
	public void setWidgetVisibilityForUpload(ViewHolder holder, Set<String> flagSet, String flagName) {
		if (oCheckeditems.containsKey(flagName)) {
			holder.oCheckBox.setChecked(true);
		} else if (flagSet != null && flagSet.contains(flagName)) {
			holder.oCancel.setVisibility(View.VISIBLE);
			holder.oCheckBox.setVisibility(View.INVISIBLE);
			holder.oProgressText.setVisibility(View.VISIBLE);
			if(UtilityBackupAll.getProgress_Type(flagName)){
				holder.oWaitingText.setVisibility(View.INVISIBLE);
				holder.oProgressBar.setVisibility(View.VISIBLE);
				// The bar is switched to indeterminate only when it is not already, so an
				// indeterminate bar is left as is.
				if (!holder.oProgressBar.isIndeterminate()) {
					holder.oProgressBar.setIndeterminate(true);
				}
			}else{
				holder.oWaitingText.setText(UtilityBackupAll.gettext_Type(flagName));
				holder.oWaitingText.setVisibility(View.VISIBLE);
			}

		} else {
			holder.oCancel.setVisibility(View.INVISIBLE);
			holder.oCheckBox.setChecked(false);
			holder.oCheckBox.setVisibility(View.VISIBLE);
			holder.oProgressText.setVisibility(View.INVISIBLE);
			holder.oWaitingText.setVisibility(View.INVISIBLE);
			holder.oProgressBar.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Handles photo and video rows, where a row can be selected, flagged, both, or neither, and
	 * the permission state also affects idle rows.
	 */
	private void setWidgetVisibilityForPhoto(ViewHolder holder, Set<String> flagSet, String flagName) {
		if (oCheckeditems.containsKey(flagName)) {
			holder.oWaitingText.setVisibility(View.VISIBLE);
			holder.oWaitingText.setText(UtilityBackupAll.gettext_Type(flagName));
			holder.oCheckBox.setChecked(true);
			if (flagSet != null && flagSet.contains(flagName)) {
				// Removing the selection here means the next bind of this row takes the
				// flagged-only branch, so a selection lasts only until the flag set contains the
				// category.
				oCheckeditems.remove(flagName);
				holder.oCancel.setVisibility(View.VISIBLE);
				holder.oCheckBox.setVisibility(View.INVISIBLE);
				holder.oProgressText.setVisibility(View.INVISIBLE);
				holder.oPhotoCheckbox.setVisibility(View.INVISIBLE);
				if(UtilityBackupAll.getProgress_Type(flagName)){
					holder.oProgressBar.setVisibility(View.INVISIBLE);
					// Text comparisons ignore case, so a stored status matching
					// Waiting_ForAutoUpload, NO_INTERNET_CONNECTION or enable_cellular_data shows
					// that text instead of the spinner.
					if(UtilityBackupAll.gettext_Type(flagName).equalsIgnoreCase(context.getResources().getString(R.string.Waiting_ForAutoUpload))){
						holder.oWaitingText.setVisibility(View.VISIBLE);
						holder.oWaitingText.setText(UtilityBackupAll.gettext_Type(flagName));
					}else if(UtilityBackupAll.gettext_Type(flagName).equalsIgnoreCase(context.getResources().getString(R.string.NO_INTERNET_CONNECTION))
							|| UtilityBackupAll.gettext_Type(flagName).equalsIgnoreCase(context.getResources().getString(R.string.enable_cellular_data))){
						holder.oWaitingText.setVisibility(View.VISIBLE);
						holder.oWaitingText.setText(UtilityBackupAll.gettext_Type(flagName));
					}else{
						if (!holder.oProgressBar.isIndeterminate()) {
							holder.oProgressBar.setIndeterminate(true);
						}
						holder.oProgressBar.setVisibility(View.VISIBLE);
						holder.oWaitingText.setVisibility(View.INVISIBLE);
						holder.oProgressText.setVisibility(View.VISIBLE);
						// getCount_Type supplies the progress text, such as a processed count,
						// shown next to the spinner.
						holder.oProgressText.setText(UtilityBackupAll.getCount_Type(flagName));
					}
				}else{
					holder.oWaitingText.setText(UtilityBackupAll.gettext_Type(flagName));
					holder.oWaitingText.setVisibility(View.VISIBLE);
				}
			}
		} else if (flagSet != null && flagSet.contains(flagName)) {
			holder.oCancel.setVisibility(View.VISIBLE);
			holder.oCheckBox.setVisibility(View.INVISIBLE);
			holder.oProgressText.setVisibility(View.VISIBLE);
			holder.oPhotoCheckbox.setVisibility(View.INVISIBLE);
			// A flagged row gets the spinner only when getProgress_Type is true and the text is
			// not one of the two connectivity messages; otherwise it shows the text with the bar
			// hidden.
			if(UtilityBackupAll.getProgress_Type(flagName) && !UtilityBackupAll.gettext_Type(flagName).equalsIgnoreCase(context.getResources().getString(R.string.NO_INTERNET_CONNECTION))
					&& !UtilityBackupAll.gettext_Type(flagName).equalsIgnoreCase(context.getResources().getString(R.string.enable_cellular_data))){
				holder.oWaitingText.setVisibility(View.INVISIBLE);
				holder.oProgressBar.setVisibility(View.VISIBLE);
				if (!holder.oProgressBar.isIndeterminate()) {
					holder.oProgressBar.setIndeterminate(true);
				}
				holder.oProgressText.setVisibility(View.VISIBLE);
				holder.oProgressText.setText(UtilityBackupAll.getCount_Type(flagName));
			}else{
				holder.oProgressBar.setVisibility(View.INVISIBLE);
				holder.oWaitingText.setText(UtilityBackupAll.gettext_Type(flagName));
				holder.oWaitingText.setVisibility(View.VISIBLE);
			}

		} else {
			// Idle branch: widgets are reset first so the permission check below only decides the
			// waiting text.
			holder.oPhotoCheckbox.setVisibility(View.VISIBLE);
			holder.oCancel.setVisibility(View.INVISIBLE);
			holder.oCheckBox.setChecked(false);
			holder.oCheckBox.setVisibility(View.VISIBLE);
			holder.oProgressText.setVisibility(View.INVISIBLE);
			holder.oWaitingText.setVisibility(View.INVISIBLE);
			holder.oProgressBar.setVisibility(View.INVISIBLE);

			int permissionCheck1 = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
			int permissionCheck2 = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			// Holding either storage permission is enough, and with neither the status text stays
			// hidden.
			if (permissionCheck1 == PackageManager.PERMISSION_GRANTED || permissionCheck2 == PackageManager.PERMISSION_GRANTED) {
				if(UtilityBackupAll.gettext_Type(flagName).equalsIgnoreCase(context.getResources().getString(R.string.Waiting_ForAutoUpload))){
					holder.oWaitingText.setVisibility(View.VISIBLE);
					holder.oWaitingText.setText(UtilityBackupAll.gettext_Type(flagName));
				}else if(UtilityBackupAll.gettext_Type(flagName).equalsIgnoreCase(context.getResources().getString(R.string.NO_INTERNET_CONNECTION))
						|| UtilityBackupAll.gettext_Type(flagName).equalsIgnoreCase(context.getResources().getString(R.string.enable_cellular_data))){
					holder.oWaitingText.setVisibility(View.VISIBLE);
					holder.oWaitingText.setText(UtilityBackupAll.gettext_Type(flagName));
				}else{
					holder.oWaitingText.setVisibility(View.VISIBLE);
					// Any status other than the three known messages is replaced by the text from
					// getNotProtectedText.
					holder.oWaitingText.setText(UtilityBackupAll.getNotProtectedText(flagName, context));
				}
			} else {
				holder.oWaitingText.setVisibility(View.INVISIBLE);
			}
		}
	}


	/**
	 * Music and other-files rows follow the photo logic but skip the connectivity-message checks,
	 * so a flagged row with a progress type always shows the spinner.
	 */
	private void setWidgetVisibilityForMusic(ViewHolder holder, Set<String> flagSet, String flagName) {
		if (oCheckeditems.containsKey(flagName)) {
			holder.oWaitingText.setVisibility(View.VISIBLE);
			// When the stored text equals Waiting_ForUpload, it is not copied, and the waiting
			// text keeps the text it already had.
			if(!UtilityBackupAll.gettext_Type(flagName).equalsIgnoreCase(context.getResources().getString(R.string.Waiting_ForUpload))){
				holder.oWaitingText.setText(UtilityBackupAll.gettext_Type(flagName));
			}
			holder.oCheckBox.setChecked(true);
			if (flagSet != null && flagSet.contains(flagName)) {
				// As in the photo helper, the selection is removed once the flag set holds this
				// category.
				oCheckeditems.remove(flagName);
				holder.oCancel.setVisibility(View.VISIBLE);
				holder.oCheckBox.setVisibility(View.INVISIBLE);
				holder.oProgressText.setVisibility(View.VISIBLE);
				holder.oPhotoCheckbox.setVisibility(View.INVISIBLE);
				if(UtilityBackupAll.getProgress_Type(flagName)){
					holder.oWaitingText.setVisibility(View.INVISIBLE);
					holder.oProgressBar.setVisibility(View.VISIBLE);
					if (!holder.oProgressBar.isIndeterminate()) {
						holder.oProgressBar.setIndeterminate(true);
					}
					holder.oProgressText.setVisibility(View.VISIBLE);
					holder.oProgressText.setText(UtilityBackupAll.getCount_Type(flagName));
				}else{
					holder.oWaitingText.setText(UtilityBackupAll.gettext_Type(flagName));
					holder.oWaitingText.setVisibility(View.VISIBLE);
				}
			}
		} else if (flagSet != null && flagSet.contains(flagName)) {
			holder.oCancel.setVisibility(View.VISIBLE);
			holder.oCheckBox.setVisibility(View.INVISIBLE);
			holder.oProgressText.setVisibility(View.VISIBLE);
			holder.oPhotoCheckbox.setVisibility(View.INVISIBLE);
			if(UtilityBackupAll.getProgress_Type(flagName)){
				holder.oWaitingText.setVisibility(View.INVISIBLE);
				holder.oProgressBar.setVisibility(View.VISIBLE);
				if (!holder.oProgressBar.isIndeterminate()) {
					holder.oProgressBar.setIndeterminate(true);
				}
				holder.oProgressText.setVisibility(View.VISIBLE);
				holder.oProgressText.setText(UtilityBackupAll.getCount_Type(flagName));
			}else{
				holder.oWaitingText.setText(UtilityBackupAll.gettext_Type(flagName));
				holder.oWaitingText.setVisibility(View.VISIBLE);
			}

		} else {
			holder.oPhotoCheckbox.setVisibility(View.VISIBLE);
			holder.oCancel.setVisibility(View.INVISIBLE);
			holder.oCheckBox.setChecked(false);
			holder.oCheckBox.setVisibility(View.VISIBLE);
			holder.oProgressText.setVisibility(View.INVISIBLE);
			holder.oWaitingText.setVisibility(View.INVISIBLE);
			holder.oProgressBar.setVisibility(View.INVISIBLE);

			int permissionCheck1 = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
			int permissionCheck2 = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			// Idle rows show getNotProtectedText only when at least one storage permission is
			// granted.
			if (permissionCheck1 == PackageManager.PERMISSION_GRANTED || permissionCheck2 == PackageManager.PERMISSION_GRANTED) {
				holder.oWaitingText.setVisibility(View.VISIBLE);
				holder.oWaitingText.setText(UtilityBackupAll.getNotProtectedText(flagName, context));
			} else {
				holder.oWaitingText.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Sets only the checked state from the selection map and leaves visibility as it is.
	 */
	public void setcheckboxBeforeBackup(ViewHolder holder, String flagName) {
		if (oCheckeditems.containsKey(flagName)) {
			holder.oCheckBox.setChecked(true);
		} else {
			holder.oCheckBox.setChecked(false);
		}
	}

	/**
	 * valueOf is case-sensitive, so row names must match these spellings exactly (for example
	 * "CallLogs", not "Call Logs").
	 */
	public enum BackupType {
		Contacts,
		Calendar,
		Sms,
		CallLogs,
		Photos,
		Videos,
		OtherFiles,
		Music
	}

	/**
	 * Holds the views found once per inflated row, and getView stores it as the row's tag.
	 */
	static class ViewHolder {
		public TextView text;
		public ImageView image;
		public ProgressBar oProgressBar;
		public CheckBox oCheckBox;
		public ImageView oCancel;
		public TextView oProgressText;
		public ImageView oPhotoCheckbox;
		public TextView oWaitingText;
		public View view_divider;
		public ProgressBar oLoading;
	}
}
