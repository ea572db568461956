/*
 * Lists the installed apps that can take an ACTION_SEND intent and hands the chosen app's intent
 * back to the caller. onCreateView reads the arguments bundle, picks a MIME type and a dialog
 * title, queries the package manager, drops four fixed package names (this app's own among them)
 * and fills the list through AppAdapter; if nothing is left it shows a toast and dismisses. When a
 * row is tapped, onItemClick pins the shared intent to that app's component, adds the share extras
 * and passes it to the target fragment, or else to the host activity.
 */
package com.dordero.android.ibackup.activity.util;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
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

public class ExportDialogFragment extends DialogFragment
implements AdapterView.OnItemClickListener
{
	private LayoutInflater					layoutInflater;
	/**
	 * Built in onCreateView as the query intent; the same object is later given a component and
	 * extras and handed out, so it serves as both query and result.
	 */
	private Intent							main;
	/**
	 * Filled from the arguments; Bundle.getString returns null for a missing key, so the ""
	 * defaults become null whenever a bundle is present without them, and onItemClick restores
	 * them.
	 */
	String isFromMail,isShare,mimeType,strShareCanView="",strsharePassword="";
	String fromDash;
	ListView 			listView;

	public interface ExportInterface {
		void doSomethingWithReceivedIntent(Intent receivedIntentFromExportDialogFragment);
	}
	public static final int	OK=123;

	AppAdapter adapter=null; 
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
		View v=inflater.inflate(R.layout.exportlist, null);
		listView = (ListView) v.findViewById(android.R.id.list);

		Bundle bundle = this.getArguments();

		layoutInflater = getActivity().getLayoutInflater();
		PackageManager packageManager = getActivity().getPackageManager();

		main = new Intent();

		if(bundle != null)
		{
			this.isFromMail = bundle.getString("mail");
			this.isShare = bundle.getString("share");
			this.mimeType = bundle.getString("mimetype");
			this.strShareCanView = bundle.getString("sharecanview");
			this.strsharePassword = bundle.getString("sharepassword");
			this.fromDash = bundle.getString("dash");
		}
		main.addCategory(Intent.CATEGORY_DEFAULT);
		main.setAction(Intent.ACTION_SEND);
		if ( isFromMail == null )
		{
			if(this.mimeType == null || this.mimeType.equalsIgnoreCase("")) //export
			{
				main.setType("*/*");
			}
			else  //open
			{
				main.setType(this.mimeType);
			}
			getDialog().setTitle(R.string.export_dialog_title_export); 
		}
		else  //send
		{
			if(isShare != null) 
			{
				main.setType("text/*");  // we want text intents
				getDialog().setTitle(R.string.export_dialog_title_share); 
			}
			else if(fromDash != null) //dashboard share 
			{
				main.setType("text/plain");  // we want text intent
				getDialog().setTitle(R.string.export_dialog_title_tell_frnd); 
			}
			else
			{
				main.setType("text/html");  // mail client
				getDialog().setTitle("Send mail...");
			}
		}

		// Only activities that accept this action, category and type are returned, so the type
		// chosen above decides which apps are listed.
		List<ResolveInfo> apps=packageManager.queryIntentActivities(main, 0);

		List<ResolveInfo> appList=new ArrayList<ResolveInfo>();

		for (ResolveInfo info : apps)
		{
			// Entries from any of these four packages are skipped, the first being this app's own
			// package, so the dialog never lists itself.
			if(!(info.activityInfo.applicationInfo.packageName.equals("com.dordero.android.ibackup.activity") || info.activityInfo.applicationInfo.packageName.equals("com.facebook.orca") || info.activityInfo.applicationInfo.packageName.equals("com.facebook.katana") || info.activityInfo.applicationInfo.packageName.equals("com.twitter.android")))
			{
				if (!appList.contains(info))
				{
					appList.add(info);         
				}
			}
		}
		// The listener and adapter are set only here, so onItemClick can rely on adapter being
		// non-null.
		if(appList.size() > 0)
		{
			adapter=new AppAdapter(packageManager,appList);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
			listView.setFadingEdgeLength(0);
		}
		else
		{
			if ( isFromMail == null )
			{
				Toast.makeText(getActivity().getApplicationContext(), "Install required app to view this file", Toast.LENGTH_SHORT).show();
			}
			else
			{
				Utility.showToast(getActivity().getApplicationContext(), "There are no email clients installed.");
			}
			// The dialog is dismissed, but the inflated view is still returned to the fragment
			// framework.
			dismiss();
		}

		return v;
	}	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		try{
			super.onActivityCreated(savedInstanceState);
		}catch(Exception e)
		{}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id)
	{
		ResolveInfo resolveInfo=adapter.getItem(position);
		ActivityInfo activity=resolveInfo.activityInfo;
		ComponentName name=new ComponentName(activity.applicationInfo.packageName, activity.name);

		// This is a reference to the field, not a copy, so setComponent and putExtra change main
		// itself; a second tap overwrites the component set by the first.
		Intent baseIntenttoBeExportIntented=main;
		baseIntenttoBeExportIntented.setComponent(name);

		// Missing view permission defaults to "NO" and a missing password to "", so the receiver
		// always gets both extras.
		if (strShareCanView == null || strShareCanView.equals(""))
		{
			strShareCanView="NO";
		}
		if (strsharePassword == null )
		{
			strsharePassword = "";
		}
		baseIntenttoBeExportIntented.putExtra("sharecanview", strShareCanView);
		baseIntenttoBeExportIntented.putExtra("sharepassword", strsharePassword);
		baseIntenttoBeExportIntented.putExtra("name", activity.packageName);

		// Whichever of the target fragment or host activity is used must implement
		// ExportInterface, or the cast throws ClassCastException.
		ExportInterface exportInterface = (ExportInterface) getTargetFragment();

		if(exportInterface == null) {// no target fragment, so the hosting activity receives the intent
			exportInterface = (ExportInterface) getActivity();
		}
		exportInterface.doSomethingWithReceivedIntent(baseIntenttoBeExportIntented);

	}

	/**
	 * Stores a package and activity name under "package" and "class" in the "IBackupPrefFile"
	 * preferences; commit writes synchronously.
	 */
	void setComponentInPreferences(String strPackageName, String strActivityName) {
		SharedPreferences preferences = getActivity().getSharedPreferences("IBackupPrefFile", 0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("package", strPackageName);
		editor.putString("class", strActivityName);
		editor.commit();
	}

	/**
	 * Row adapter that reuses recycled row views and fills each with the app's label and icon.
	 */
	class AppAdapter extends ArrayAdapter<ResolveInfo>
	{
		private PackageManager pm=null;

		AppAdapter(PackageManager pm, List<ResolveInfo> apps) {
			super(getActivity(), R.layout.row, apps);
			this.pm=pm;
		}

		@Override
		public View getView(int position, View convertView,ViewGroup parent) {
			if (convertView==null) 
			{
				convertView=newView(parent);
			}

			bindView(position, convertView);

			return(convertView);
		}

		private View newView(ViewGroup parent) {
			return(layoutInflater.inflate(R.layout.row, parent, false));
		}

		private void bindView(int position, View row) {
			TextView label=(TextView)row.findViewById(R.id.label);
			ImageView icon=(ImageView)row.findViewById(R.id.icon);

			// Label and icon are loaded through the PackageManager on every bind, including for
			// recycled rows.
			label.setText(getItem(position).loadLabel(pm));
			icon.setImageDrawable(getItem(position).loadIcon(pm));
		}

	}
}
