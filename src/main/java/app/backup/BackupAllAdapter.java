/*
 * Renders one list row per backup category and keeps each row's controls in step with two sources.
 * The first is the in-memory Selection, keyed by type index strings. The second is the
 * "backupAllSet" string set in AppPreferences, which lists the indexes that are running. getView
 * recycles rows through ViewHolder and maps the item text to BackupCategory. It then hands the row
 * to bindDefaultRow for Contacts, Calendar, Sms and CallLogs, to bindMediaRow for Photos and
 * Videos, or to bindFileRow for OtherFiles and Music. Taps on a row's cancel icon or checkbox
 * image send that row's item text to the hosting BackupallActivtiy.
 */
package app.backup;

import com.dordero.android.ibackup.activity.util.UtilityBackupAll;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dordero.android.ibackup.activity.BackupallActivtiy;
import com.dordero.android.ibackup.activity.R;

import java.util.HashMap;
import java.util.Set;

@SuppressLint("NewApi")
public class BackupAllAdapter extends ArrayAdapter<String>
{
	private final Activity activity;
	private final String[] items;
	/**
	 * Created once in the constructor and public, so code outside the adapter can change it;
	 * getView and the bind methods read it on every bind.
	 */
	public Selection selection;

	/**
	 * Selection state shared by every row: a key counts as selected exactly when it is present in
	 * cache, whatever value it maps to.
	 */
	public class Selection
	{
		int selectedCount = 0;
		/**
		 * Maps index strings to caller-supplied values; only the keys decide selection.
		 */
		public HashMap<String, String> cache = new HashMap<String, String>();

		Selection()
		{
		}

		public void clear()
		{
			cache.clear();
			selectedCount = 0;
		}

		public boolean isSelected(String key)
		{
			return cache.containsKey(key);
		}

		public Set<String> getSelectedKeys()
		{
			// Returns the HashMap's live key view, not a copy, so removing a key from it deselects
			// that key, and it reflects later select and deselect calls.
			return cache.keySet();
		}

		// select item
		public void select(String key, String value)
		{
			// Selecting a key that is already selected replaces its value and leaves the size
			// unchanged.
			cache.put(key, value);
		}

		// deselect Item 
		public void deselect(String key)
		{
			// Removing a key that is not selected does nothing.
			cache.remove(key);
		}

		public int getSize()
		{	
			return cache.size();
		}
	}

	/**
	 * Caches a row's child views so recycled rows skip findViewById; each instance is stored as
	 * its row view's tag.
	 */
	static class ViewHolder
	{
		public TextView title;
		public ImageView icon;
		public ProgressBar progressBar;
		public CheckBox checkBox;
		public ImageView cancelButton;
		public TextView progressText;
		public ImageView checkBoxImage;
		public TextView waitingText;
		public View divider;
	}

	/*
	 * constructor
	 */
	public BackupAllAdapter(Activity context, String[] items)
	{
		// The layout id given to the superclass is the one getView inflates; every entry in items
		// must be a BackupCategory constant name.
		super(context, R.layout.listitem_backupall, items);
		this.activity = context;
		this.items = items;
		selection = new Selection();
	}

	public enum BackupCategory
	{
		Contacts, Calendar, Sms, CallLogs, Photos, Videos, OtherFiles, Music;
	}

	/**
	 * Reads the clicked view's tag, which getView sets to the row's item text on every bind, so a
	 * recycled row reports its current item. The cast requires the host activity to be a
	 * BackupallActivtiy; any other host throws ClassCastException on tap.
	 */
	private final View.OnClickListener onCancelClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			String index = v.getTag().toString();
			Log.e(" onCancelClick", "BackupAllAdapter onCancelClick = " + index); 
			((BackupallActivtiy) activity).cancelBackup(index);
		}
	};

	//on click of CheckBox
	private final View.OnClickListener onCheckBoxClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			String index = v.getTag().toString();
			Log.e(" onCancelClick", "BackupAllAdapter onCheckBoxClick = " + index);
			// This handler checks the host type first, so taps do nothing when the adapter sits in
			// any other activity.
			if (activity instanceof BackupallActivtiy)
				((BackupallActivtiy) activity).updateItemState(index);
		}
	};

	public int getCount()
	{
		// A null items array gives an empty list instead of an exception, so getView is never
		// asked for a row.
		if (items != null)
			return items.length;
		else
			return 0;
	}

	public View getView(int position, View view, ViewGroup parent)
	{
		ViewHolder viewHolder = null;
		Set<String> backUpset = null;
		// A recycled row already carries its ViewHolder as its tag, so the view lookups and
		// listener setup are not repeated.
		if (view != null)
			viewHolder = (ViewHolder) view.getTag();
		else
		{
			LayoutInflater inflator = activity.getLayoutInflater();
			// Inflated without a parent, so no layout parameters come from the list at inflation
			// time.
			view = inflator.inflate(R.layout.listitem_backupall, null);
			viewHolder = new ViewHolder();

			viewHolder.title = (TextView) view.findViewById(R.id.listdata);
			viewHolder.icon = (ImageView) view.findViewById(R.id.id_listimage_backupall);
			viewHolder.progressBar = (ProgressBar) view.findViewById(R.id.Progress_backupall);
			viewHolder.checkBox = (CheckBox) view.findViewById(R.id.id_checkBox);
			viewHolder.cancelButton = (ImageView) view.findViewById(R.id.id_cancel);
			viewHolder.progressText = (TextView) view.findViewById(R.id.progresstext);
			viewHolder.checkBoxImage = (ImageView) view.findViewById(R.id.id_checkBoxImage);
			viewHolder.waitingText = (TextView) view.findViewById(R.id.waitingTextview);
			// Listeners are attached once per inflated view and read the tag only at click time,
			// which is why the tags must be refreshed on every bind.
			viewHolder.cancelButton.setOnClickListener(onCancelClickListener);
			viewHolder.checkBoxImage.setOnClickListener(onCheckBoxClickListener);
			viewHolder.divider = view.findViewById(R.id.view_divider);
			view.setTag(viewHolder);
		}
		String mainTitle = items[position];
		view.setContentDescription(mainTitle);
		// Read on every bind so the row shows the latest running set; the result is null when the
		// key is missing, and the bind methods treat null as nothing running.
		backUpset = AppPreferences.getPreferences().getStringSet("backupAllSet", null);
		// Tags hold the raw item text, not the shown title, so a tap on the SMS row passes "Sms"
		// to the activity even though the row reads "SMS".
		viewHolder.cancelButton.setTag(mainTitle);
		viewHolder.checkBoxImage.setTag(mainTitle);
		viewHolder.title.setText(mainTitle);	
		// This check uses the row position as the key, while the bind methods look up the key
		// through Utility.getBackupTypeIndex and may set the checkbox again.
		if (selection.isSelected(position + ""))
			viewHolder.checkBox.setChecked(true);
		else
			viewHolder.checkBox.setChecked(false);

		// valueOf needs the exact constant name, such as "CallLogs"; text like "Call Logs" throws
		// IllegalArgumentException, so display titles are set afterwards.
		BackupCategory item = BackupCategory.valueOf(mainTitle);
		switch (item)
		{
		case Contacts:

			// Database-type rows never show the checkbox image; hiding it here also clears one
			// left visible on a recycled media or file row.
			viewHolder.checkBoxImage.setVisibility(View.GONE);
			bindDefaultRow(viewHolder, backUpset, Utility.getBackupTypeIndex(mainTitle));
			viewHolder.icon.setImageResource(R.drawable.contacticon_backupall_screen);
			break;
		case Calendar:

			viewHolder.checkBoxImage.setVisibility(View.GONE);
			bindDefaultRow(viewHolder, backUpset, Utility.getBackupTypeIndex(mainTitle));
			viewHolder.icon.setImageResource(R.drawable.calendaricon_backupall_screen);
			break;
		case Sms:

			viewHolder.checkBoxImage.setVisibility(View.GONE);
			// Overrides the text set from the item name with a display form; the tags still hold
			// "Sms".
			viewHolder.title.setText("SMS");
			bindDefaultRow(viewHolder, backUpset, Utility.getBackupTypeIndex(mainTitle));
			viewHolder.icon.setImageResource(R.drawable.sms_backupall_screen);
			break;
		case CallLogs:

			viewHolder.checkBoxImage.setVisibility(View.GONE);
			viewHolder.title.setText("Call Logs");
			bindDefaultRow(viewHolder, backUpset, Utility.getBackupTypeIndex(mainTitle));
			viewHolder.icon.setImageResource(R.drawable.calllogs_backupall_screen);
			break;
		case Photos:

			// Made visible before binding so a row recycled from a database-type row gets it back;
			// bindMediaRow hides it again when the backup is running.
			viewHolder.checkBoxImage.setVisibility(View.VISIBLE);
			bindMediaRow(viewHolder, backUpset, Utility.getBackupTypeIndex(mainTitle));
			viewHolder.icon.setImageResource(R.drawable.photosicon_backupall_screen);
			break;
		case Videos:
			viewHolder.checkBoxImage.setVisibility(View.VISIBLE);
			bindMediaRow(viewHolder, backUpset, Utility.getBackupTypeIndex(mainTitle));
			viewHolder.icon.setImageResource(R.drawable.vedioicon_backupall_screen);
			break;
		case OtherFiles:

			// Same pattern as the media rows: the image is shown first and bindFileRow hides it if
			// the index is running.
			viewHolder.title.setText("Other Files");
			viewHolder.checkBoxImage.setVisibility(View.VISIBLE);
			bindFileRow(viewHolder, backUpset, Utility.getBackupTypeIndex(mainTitle));
			viewHolder.icon.setImageResource(R.drawable.sd_bacupall_screen);
			break;
		case Music:
			viewHolder.checkBoxImage.setVisibility(View.VISIBLE);
			bindFileRow(viewHolder, backUpset, Utility.getBackupTypeIndex(mainTitle));
			viewHolder.icon.setImageResource(R.drawable.musicset_backupall_screen);

			break;
		default:
			break;
		}
		// Only the first row hides its divider, so no line sits above the top item.
		if (position == 0)
		{
			viewHolder.divider.setVisibility(View.GONE);
		}
		else
		{
			viewHolder.divider.setVisibility(View.VISIBLE);
		}
		return view;
	}

	/*bindDefaultRow is used for all the database backup type. It 
	 * synchronizes the row with its item status.*/ 

	public void bindDefaultRow(ViewHolder viewHolder, Set<String> backUpset, String index)
	{
		// A selected row that is not running shows its checked checkbox. Every view the running
		// branch may have changed is reset, because views are recycled.
		if (selection.isSelected(index) && !(backUpset != null && backUpset.contains(index)))
		{
			viewHolder.checkBox.setChecked(true);
			viewHolder.checkBox.setVisibility(View.VISIBLE);
			viewHolder.cancelButton.setVisibility(View.GONE);
			viewHolder.progressText.setVisibility(View.INVISIBLE);
			viewHolder.progressBar.setVisibility(View.INVISIBLE);
			viewHolder.waitingText.setVisibility(View.INVISIBLE);
		}
		else
		{
			// Reached when the index is not selected, or is selected and also running. The running
			// state wins, and unlike the media and file rows the selection entry is kept.
			if (backUpset != null && backUpset.contains(index))
			{
				viewHolder.cancelButton.setVisibility(View.VISIBLE);
				viewHolder.checkBoxImage.setVisibility(View.GONE);
				viewHolder.checkBox.setVisibility(View.GONE);
				viewHolder.progressText.setVisibility(View.INVISIBLE);
				viewHolder.progressBar.setVisibility(View.INVISIBLE);
				// getProgress_Type chooses between an indeterminate spinner and the status text
				// from gettext_Type; both were hidden just above, so only one ends up visible.
				if(UtilityBackupAll.getProgress_Type(index))
				{
					viewHolder.waitingText.setVisibility(View.INVISIBLE);
					viewHolder.progressBar.setVisibility(View.VISIBLE);
					// Switches mode only when needed, so a bar that is already indeterminate gets
					// no redundant call.
					if (!viewHolder.progressBar.isIndeterminate())
						viewHolder.progressBar.setIndeterminate(true);
				}
				else
				{
					viewHolder.waitingText.setText(UtilityBackupAll.gettext_Type(index));
					viewHolder.waitingText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				// Idle row with an unchecked, visible checkbox; checkBoxImage is left alone
				// because getView already hid it for these categories.
				viewHolder.cancelButton.setVisibility(View.GONE);
				viewHolder.checkBox.setChecked(false);
				viewHolder.checkBox.setVisibility(View.VISIBLE);
				viewHolder.progressText.setVisibility(View.INVISIBLE);
				viewHolder.waitingText.setVisibility(View.INVISIBLE);
				viewHolder.progressBar.setVisibility(View.INVISIBLE);
			}
		}
	}

	/*bindFileRow is used for otherfiles and music category. It 
	 * synchronizes the row with its item status.*/ 
	
	private void bindFileRow(ViewHolder viewHolder, Set<String> backUpSet, String index)
	{
		// Three states are checked in order: selected, then running but not selected, then idle.
		if (selection.isSelected(index))
		{
			viewHolder.waitingText.setVisibility(View.VISIBLE);
			// When the status equals Waiting_ForUpload, ignoring case, the text is not replaced,
			// so the view keeps whatever text it held before.
			if(!(UtilityBackupAll.gettext_Type(index).equalsIgnoreCase(activity.getResources().getString(R.string.Waiting_ForUpload))))
				viewHolder.waitingText.setText(UtilityBackupAll.gettext_Type(index));
			viewHolder.checkBox.setChecked(true);
			if (backUpSet != null && backUpSet.contains(index))
			{
				// Once a selected index appears in the running set its selection is dropped, so
				// the next bind takes the running-only branch below.
				selection.deselect(index);
				viewHolder.cancelButton.setVisibility(View.VISIBLE);
				viewHolder.checkBox.setVisibility(View.GONE);
				viewHolder.progressText.setVisibility(View.VISIBLE);
				viewHolder.checkBoxImage.setVisibility(View.GONE);
				viewHolder.progressBar.setVisibility(View.INVISIBLE);
				if(UtilityBackupAll.getProgress_Type(index))
				{
					viewHolder.waitingText.setVisibility(View.INVISIBLE);
					viewHolder.progressBar.setVisibility(View.VISIBLE);
					if (!viewHolder.progressBar.isIndeterminate())
						viewHolder.progressBar.setIndeterminate(true);
					viewHolder.progressText.setVisibility(View.VISIBLE);
					// Beside the spinner, progressText shows the value from getCount_Type for this
					// index.
					viewHolder.progressText.setText(UtilityBackupAll.getCount_Type(index));
				}
				else
				{
					viewHolder.waitingText.setText(UtilityBackupAll.gettext_Type(index));
					viewHolder.waitingText.setVisibility(View.VISIBLE);
				}
			}				
		}
		else if (backUpSet != null && backUpSet.contains(index))
		{
			// Same running layout as the selected case, for running indexes that are not selected,
			// including those deselected by the branch above.
			viewHolder.cancelButton.setVisibility(View.VISIBLE);	
			viewHolder.checkBox.setVisibility(View.GONE);
			viewHolder.progressText.setVisibility(View.VISIBLE);
			viewHolder.checkBoxImage.setVisibility(View.GONE);
			viewHolder.progressBar.setVisibility(View.INVISIBLE);
			if(UtilityBackupAll.getProgress_Type(index))
			{
				viewHolder.waitingText.setVisibility(View.INVISIBLE);
				viewHolder.progressBar.setVisibility(View.VISIBLE);
				if (!viewHolder.progressBar.isIndeterminate())
					viewHolder.progressBar.setIndeterminate(true);
				viewHolder.progressText.setVisibility(View.VISIBLE);
				viewHolder.progressText.setText(UtilityBackupAll.getCount_Type(index));
			}
			else
			{
				viewHolder.waitingText.setText(UtilityBackupAll.gettext_Type(index));
				viewHolder.waitingText.setVisibility(View.VISIBLE);
			}
		}				
		else	
		{
			viewHolder.checkBoxImage.setVisibility(View.VISIBLE);
			viewHolder.cancelButton.setVisibility(View.GONE);
			viewHolder.checkBox.setChecked(false);
			viewHolder.checkBox.setVisibility(View.VISIBLE);
			viewHolder.progressText.setVisibility(View.INVISIBLE);
			viewHolder.waitingText.setVisibility(View.INVISIBLE);
			viewHolder.progressBar.setVisibility(View.INVISIBLE);
			// When Utility.checkDeviceIntegrity returns true, the idle row shows
			// getNotProtectedText for the index instead of leaving the status blank.
			if(Utility.checkDeviceIntegrity(activity))
			{
				viewHolder.waitingText.setVisibility(View.VISIBLE);
				viewHolder.waitingText.setText(UtilityBackupAll.getNotProtectedText(index,activity));
			}
			else
			{
				viewHolder.waitingText.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/*bindMediaRow is used for photos and videos category. It 
	 * synchronizes the row with its item status.*/
	private void bindMediaRow(ViewHolder viewHolder, Set<String> backUpset, String index)
	{
		// Same three states as bindFileRow, but here the status text from gettext_Type is always
		// written.
		if (selection.isSelected(index))
		{
			viewHolder.waitingText.setVisibility(View.VISIBLE);
			viewHolder.waitingText.setText(UtilityBackupAll.gettext_Type(index));
			viewHolder.checkBox.setChecked(true);
			if (backUpset != null && backUpset.contains(index))
			{
				// As in bindFileRow, a selected index that is now running leaves the selection, so
				// later binds use the running-only branch.
				selection.deselect(index);
				viewHolder.cancelButton.setVisibility(View.VISIBLE);
				viewHolder.checkBox.setVisibility(View.GONE);
				viewHolder.progressText.setVisibility(View.INVISIBLE);
				viewHolder.checkBoxImage.setVisibility(View.GONE);
				viewHolder.progressBar.setVisibility(View.INVISIBLE);
				if(UtilityBackupAll.getProgress_Type(index))
				{
					viewHolder.progressBar.setVisibility(View.INVISIBLE);
					// Even when getProgress_Type is true, the statuses Waiting_ForAutoUpload,
					// NO_INTERNET_CONNECTION and enable_cellular_data (compared ignoring case)
					// appear as text instead of a spinner.
					if (UtilityBackupAll.gettext_Type(index).equalsIgnoreCase(activity.getResources().getString(R.string.Waiting_ForAutoUpload)) || UtilityBackupAll.gettext_Type(index).equalsIgnoreCase(activity.getResources().getString(R.string.NO_INTERNET_CONNECTION)) || UtilityBackupAll.gettext_Type(index).equalsIgnoreCase(activity.getResources().getString(R.string.enable_cellular_data)))
					{
						viewHolder.waitingText.setVisibility(View.VISIBLE);
						viewHolder.waitingText.setText(UtilityBackupAll.gettext_Type(index));
					}
					else
					{
						if (!viewHolder.progressBar.isIndeterminate())
							viewHolder.progressBar.setIndeterminate(true);
						viewHolder.progressBar.setVisibility(View.VISIBLE);
						viewHolder.waitingText.setVisibility(View.INVISIBLE);
						viewHolder.progressText.setVisibility(View.VISIBLE);
						viewHolder.progressText.setText(UtilityBackupAll.getCount_Type(index));
					}

				}
				else
				{
					viewHolder.waitingText.setText(UtilityBackupAll.gettext_Type(index));
					viewHolder.waitingText.setVisibility(View.VISIBLE);
				}
			}				
		}
		else if (backUpset != null && backUpset.contains(index))
		{
			viewHolder.cancelButton.setVisibility(View.VISIBLE);	
			viewHolder.checkBox.setVisibility(View.GONE);
			viewHolder.progressText.setVisibility(View.VISIBLE);
			viewHolder.checkBoxImage.setVisibility(View.GONE);
			viewHolder.progressBar.setVisibility(View.INVISIBLE);

			// Here only NO_INTERNET_CONNECTION and enable_cellular_data divert to text; a
			// Waiting_ForAutoUpload status with getProgress_Type true still shows the spinner and
			// count.
			if(UtilityBackupAll.getProgress_Type(index)&& !(UtilityBackupAll.gettext_Type(index).equalsIgnoreCase(activity.getResources().getString(R.string.NO_INTERNET_CONNECTION))) && !(UtilityBackupAll.gettext_Type(index).equalsIgnoreCase(activity.getResources().getString(R.string.enable_cellular_data))))
			{
				viewHolder.waitingText.setVisibility(View.INVISIBLE);
				viewHolder.progressBar.setVisibility(View.VISIBLE);
				if (!viewHolder.progressBar.isIndeterminate())
					viewHolder.progressBar.setIndeterminate(true);
				viewHolder.progressText.setVisibility(View.VISIBLE);
				viewHolder.progressText.setText(UtilityBackupAll.getCount_Type(index));
			}
			else
			{
				viewHolder.progressBar.setVisibility(View.INVISIBLE);
				viewHolder.waitingText.setText(UtilityBackupAll.gettext_Type(index));
				viewHolder.waitingText.setVisibility(View.VISIBLE);
			}
		}				
		else	
		{
			viewHolder.checkBoxImage.setVisibility(View.VISIBLE);
			viewHolder.cancelButton.setVisibility(View.GONE);
			viewHolder.checkBox.setChecked(false);
			viewHolder.checkBox.setVisibility(View.VISIBLE);
			viewHolder.progressText.setVisibility(View.INVISIBLE);
			viewHolder.waitingText.setVisibility(View.INVISIBLE);
			viewHolder.progressBar.setVisibility(View.INVISIBLE);
			if(Utility.checkDeviceIntegrity(activity))
			{
				// An idle row whose status is one of the three waiting or connectivity strings
				// shows that status; any other status is replaced by getNotProtectedText.
				if ((UtilityBackupAll.gettext_Type(index).equalsIgnoreCase(activity.getResources().getString(R.string.Waiting_ForAutoUpload)))||(UtilityBackupAll.gettext_Type(index).equalsIgnoreCase(activity.getResources().getString(R.string.NO_INTERNET_CONNECTION)))|| (UtilityBackupAll.gettext_Type(index).equalsIgnoreCase(activity.getResources().getString(R.string.enable_cellular_data))))
				{
					viewHolder.waitingText.setVisibility(View.VISIBLE);
					viewHolder.waitingText.setText(UtilityBackupAll.gettext_Type(index));
				}
				else
				{

					viewHolder.waitingText.setVisibility(View.VISIBLE);
					viewHolder.waitingText.setText(UtilityBackupAll.getNotProtectedText(index,activity));
				}
			}
			else
			{
				viewHolder.waitingText.setVisibility(View.INVISIBLE);
			}
		}
	}
}
