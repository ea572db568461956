/*
 * Shows a dialog listing the apps that can receive an ACTION_SEND intent built from the fragment's
 * arguments. onCreateView chooses the MIME type and title, queries the package manager and drops
 * four listed packages and any duplicates. It then fills the list through ResolveInfoAdapter, or
 * shows a message and dismisses. Tapping an entry pins the intent to that activity, adds the share
 * extras and hands it to ShareTargetListener, the target fragment first and otherwise the hosting
 * activity; the intent is not started here.
 */
package app.backup;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.dordero.android.ibackup.activity.R;

import java.util.ArrayList;
import java.util.List;

public class ShareChooserFragment extends DialogFragment implements AdapterView.OnItemClickListener {

	private Intent shareIntent;
	private LayoutInflater layoutInflater;
	ListView listView;

	ResolveInfoAdapter adapter = null;
	/**
	 * Copied from the arguments in onCreateView; with no arguments all stay null, and onItemClick
	 * fills defaults for the two share fields.
	 */
	String mailData, shareText, mimeType, shareCanView = "", sharePassword = "", dashData;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
		} catch (Exception ex) {

		}
	};

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.exportlist, null);

		listView = (ListView) v.findViewById(android.R.id.list);

		Bundle arg = getArguments();
		layoutInflater = requireActivity().getLayoutInflater();
		PackageManager pm = requireActivity().getPackageManager();
		shareIntent = new Intent();

		if (arg != null) {
			mailData = arg.getString("mail");
			shareText = arg.getString("share");
			mimeType = arg.getString("mimetype");
			shareCanView = arg.getString("sharecanview");
			sharePassword = arg.getString("sharepassword");
			dashData = arg.getString("dash");

		}

		shareIntent.addCategory(Intent.CATEGORY_DEFAULT);
		shareIntent.setAction(Intent.ACTION_SEND);

		if (mailData == null) {
			shareIntent.setType(mimeType == null || mimeType.equalsIgnoreCase("") ? "*/*" : mimeType);

			getDialog().setTitle(R.string.export_dialog_title_export);
		} else {

			if (shareText != null) {
				shareIntent.setType("text/*");
				getDialog().setTitle(R.string.export_dialog_title_share);
			} else if (dashData == null) {
				shareIntent.setType("text/html");
				getDialog().setTitle("Send mail...");
			} else {
				shareIntent.setType("text/plain");
				getDialog().setTitle(R.string.export_dialog_title_tell_frnd);
			}
		}
		List<ResolveInfo> ril = pm.queryIntentActivities(shareIntent, 0);

		List<ResolveInfo> shareTargets = new ArrayList<ResolveInfo>();
		// Skips the app's own package and three other listed packages, and adds each remaining
		// ResolveInfo once, using equals for the check.
		for (ResolveInfo ri : ril) {
			if (ri.activityInfo.applicationInfo.packageName
					.equals("com.dordero.android.ibackup.activity")
					|| ri.activityInfo.applicationInfo.packageName
							.equals("com.facebook.orca")
					|| ri.activityInfo.applicationInfo.packageName
							.equals("com.facebook.katana")
					|| ri.activityInfo.applicationInfo.packageName
							.equals("com.twitter.android")) {
				continue;
			}
			if (!shareTargets.contains(ri)) {
				shareTargets.add(ri);
			}
		}

		// When no target is left, the message depends on whether "mail" was given, and the dialog
		// dismisses itself.
		if (shareTargets.size() > 0) {
			adapter = new ResolveInfoAdapter(pm, shareTargets);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
			listView.setFadingEdgeLength(0);
		} else {
			String msg = null;
			if (mailData == null) {
				// No regular handlers
				msg = "Install required app to view this file";
				Toast.makeText(requireActivity().getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
			} else {
				msg = "There are no email clients installed.";
				Utility.showShortToast(requireActivity().getApplicationContext(), msg);

			}
			dismiss();
		}

		return v;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ResolveInfo ri = adapter.getItem(position);

		ActivityInfo activity = ri.activityInfo;
		ComponentName name = new ComponentName(
				activity.applicationInfo.packageName, activity.name);
		shareIntent.setComponent(name);

		// A missing or empty can-view flag is sent as "NO" and a missing password as empty text,
		// so the receiver always gets both extras.
		if (shareCanView == null || shareCanView.equals("")) {
			shareCanView = "NO";
		}

		if (sharePassword == null) {
			sharePassword = "";
		}

		shareIntent.putExtra("sharecanview", shareCanView);
		shareIntent.putExtra("sharepassword", sharePassword);
		// Carries the package name of the chosen activity.
		shareIntent.putExtra("name", activity.packageName);

		// The target fragment takes precedence; otherwise the hosting activity must implement
		// ShareTargetListener, or the cast throws ClassCastException.
		ShareTargetListener listener = (ShareTargetListener) getTargetFragment();

		if (listener == null)
			listener = (ShareTargetListener) requireActivity();

		listener.startShare(shareIntent);

	}

	public interface ShareTargetListener {
		void startShare(Intent i);
	}

	class ResolveInfoAdapter extends ArrayAdapter<ResolveInfo> {
		private PackageManager pm = null;

		ResolveInfoAdapter(PackageManager pm, List<ResolveInfo> items) {
			super(requireActivity(), R.layout.row, items);
			this.pm = pm;
		}

		private void bindLabelAndIcon(int position, View row) {
			TextView label = (TextView) row.findViewById(R.id.label);
			ImageView icon = (ImageView) row.findViewById(R.id.icon);

			label.setText(getItem(position).loadLabel(pm));
			icon.setImageDrawable(getItem(position).loadIcon(pm));
		}

		/**
		 * Uses the inflater saved in onCreateView, which runs before this adapter is created.
		 */
		private View inflateRow(ViewGroup parent) {
			return (layoutInflater.inflate(R.layout.row, parent, false));
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when one is given, and loads the label and icon from
			// PackageManager again on each call.
			View row = convertView;

			if (row == null) {
				row = inflateRow(parent);
			}

			bindLabelAndIcon(position, row);

			return (row);
		}
	}

}
