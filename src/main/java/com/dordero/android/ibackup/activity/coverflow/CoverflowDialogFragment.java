/*
 * Shows a share dialog that pages through the files and folders queued for sharing in a cover-flow
 * gallery, and lets the user remove items. It also collects an optional password and a can-view
 * flag. The list comes from ArrayListContainer when the view is created, and it drives both the
 * adapter and the name and "n of m" labels, which the item listeners refresh on each click or
 * selection. On Send the password is checked for length and for allowed characters before both
 * values go to the ShareSettingInterface; Send and Cancel both close the dialog.
 */
package com.dordero.android.ibackup.activity.coverflow;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.dordero.android.ibackup.activity.DeviceListCache;
import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.util.ArrayListContainer;
import com.dordero.android.ibackup.activity.util.ClearableEditText;
import com.dordero.android.ibackup.activity.util.ShareInfo;
import com.dordero.android.ibackup.activity.util.ShareSettingInterface;
import com.dordero.android.ibackup.activity.util.Utility;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("NewApi")
public class CoverflowDialogFragment extends DialogFragment implements View.OnClickListener{
	Button bSend , bCancel;
	ImageView butDelete;
	public View shareDialogView;
	TextView filenametextView,filecounttextView;
	ShareSettingInterface shareInterface;
	ClearableEditText edit_password;
	TextView canview;
	CheckBox canviewBox;
	/**
	 * Allows letters, digits and the listed punctuation. The * quantifier also lets an empty
	 * string match, so leaving the password blank passes this check.
	 */
	public final Pattern TEXT_PASSWORD_PATTERN =Pattern.compile("^[a-zA-Z0-9\\_\\!\\@\\#\\$\\%\\^\\&\\*\\-\\+\\=\\(\\)\\<\\>\\/\\,\\{\\}\\[\\]\\~\\`\\'\\;\\?\\.\\\"\\|]*$");
	public CoverflowDialogFragment(){
	}

	/**
	 * Without a callback from this constructor, Send still validates and closes but reports
	 * nothing.
	 */
	public CoverflowDialogFragment(ShareSettingInterface shareInterface){
		this.shareInterface = shareInterface;
	}

	public CoverFlow coverFlow;
	public ArrayList<ShareInfo> shareInfoList = null;
	BaseAdapter coverImageAdapter= null;
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		
		shareDialogView = inflater.inflate(R.layout.coverflow, container, false);
		getDialog().setTitle(R.string.share);
		shareInfoList = ArrayListContainer.getFilesForShare();
		coverFlow = (CoverFlow) shareDialogView.findViewById(R.id.id_coverflow);
		bSend = (Button) shareDialogView.findViewById(R.id.id_share_send);
		bCancel = (Button) shareDialogView.findViewById(R.id.id_share_cancel);
		edit_password = (ClearableEditText) shareDialogView.findViewById(R.id.passwordtext);
		canviewBox = (CheckBox) shareDialogView.findViewById(R.id.checkBox);
		filenametextView = (TextView) shareDialogView.findViewById(R.id.id_coverflow_filename);
		filecounttextView=(TextView) shareDialogView.findViewById(R.id.id_coverflow_filcount);
		canview = (TextView) shareDialogView.findViewById(R.id.id_canview);
		butDelete =(ImageView) shareDialogView.findViewById(R.id.id_coverflow_del);
		// Expects at least one queued item, since the first one labels the dialog.
		ShareInfo info = shareInfoList.get(0);
		if(info.fileType.equalsIgnoreCase("folder"))
		{
			// Folders are labelled with the phone name that Utility.getPhoneName finds for the
			// folder name in the cached device list, not with the raw name.
			ArrayList<Hashtable<String, String>> strNo = DeviceListCache.getDevices(getActivity().getApplicationContext());
			String st = Utility.getPhoneName(info.fileName,strNo);
			filenametextView.setText(st);
		}else
		{
			filenametextView.setText(info.fileName);
		}
		filecounttextView.setText("1 of "+shareInfoList.size()+" to Share");
		bSend.setOnClickListener(this);
		bCancel.setOnClickListener(this);
		butDelete.setOnClickListener(this);
		canview.setOnClickListener(this);
		// Passing false builds a plain ResourceImageAdapter over the queued list, which the cast
		// in onDestroyView depends on.
		setupCoverFlow(coverFlow,false);
			
		return shareDialogView;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.id_share_send:
		{
			InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(edit_password.getApplicationWindowToken(), 0);
			String canView = "NO";
			if(canviewBox.isChecked() == true)
				canView ="YES";
			String strPass = edit_password.getText().toString();
			
			if(strPass == null)
				strPass ="";
			// An empty password skips the length rule. A 3-character or a 21-character password
			// shows a toast and closes the dialog without sharing.
			if(strPass != null && !strPass.equals("") )
			{
				if(strPass.length() < 4 || strPass.length()> 20)
				{
					Utility.showToast(getActivity().getApplicationContext(), "Password must be between 4 to 20 characters");
					dismiss();
					return;
				}
			}
			
			// Also runs for an empty password, which the pattern accepts.
			if(!checkPassword(strPass))
			{
				Utility.showLongToast(getActivity().getApplicationContext(),"Password can only contain characters A-Z,a-z, 0-9 and /~`!@#$%^&*()-_+={}[]|;'<>,.?\"");
				dismiss();
				return;
			}
			
			if(shareInterface != null)
				shareInterface.onShareSettingDilaogClosed(canView, strPass);
			dismiss();
			
			break;
		}
		case R.id.id_share_cancel:
			
			dismiss();
			
			break;

		case R.id.id_coverflow_del:
		{
			// Removes the item under the gallery's selection. The adapter is then rebuilt with the
			// gallery back on the first item, or the dialog closes when nothing is left to share.
			int i =coverFlow.getSelectedItemPosition();
			shareInfoList.remove(i);
			if(shareInfoList.size()>0)
			setupCoverFlow(coverFlow,false);
			else
				dismiss();
			break;
		}
		case R.id.id_canview:
			
			// Tapping the label flips the checkbox, the same as tapping the box itself.
			if (canviewBox.isChecked()==true)
				canviewBox.setChecked(false);
			else
				canviewBox.setChecked(true);
				
		break;
		default:
			break;
		}
		
	}
	
	@Override
	public void onDestroyView() 
	{
		// With a null dismiss message, closing the dialog while the view of a retained instance is
		// torn down sends no dismissal notification.
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		
		((ResourceImageAdapter) coverImageAdapter).clearResources();
		super.onDestroyView();
	}
	
	private void setupCoverFlow(final CoverFlow coverFlow,boolean useReflection)
	{
		if (useReflection)
			coverImageAdapter = new ReflectingImageAdapter(new ResourceImageAdapter(getActivity(),getActivity().getSupportFragmentManager()));
		else
		{
			coverImageAdapter = new ResourceImageAdapter(getActivity(),getActivity().getSupportFragmentManager());

			((ResourceImageAdapter) coverImageAdapter).setResources(shareInfoList);
		}

		coverFlow.setAdapter(coverImageAdapter);
		// Each rebuild, including one after a delete, starts the gallery at the first item.
		coverFlow.setSelection(0, true);
		setupListeners(coverFlow);
	}
	
	/**
	 * Clicking and selecting update the labels the same way, showing the entry at pos with a
	 * one-based count: pos 2 in a list of 5 reads "3 of 5 to Share".
	 */
	private void setupListeners(final CoverFlow coverFlow)
	{
		coverFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) 
			{
					ShareInfo info = shareInfoList.get(pos);
					if(info.fileType.equalsIgnoreCase("folder"))
					{
						ArrayList<Hashtable<String, String>> strNo = DeviceListCache.getDevices(getActivity().getApplicationContext());
						String st = Utility.getPhoneName(info.fileName,strNo);
						filenametextView.setText(st);
					}else
					{
						filenametextView.setText(info.fileName);
					}
					filecounttextView.setText((pos+1)+" of "+shareInfoList.size()+" to Share");
				}
		});

		coverFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
		{
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) 
			{
					ShareInfo info = shareInfoList.get(pos);
					if(info.fileType.equalsIgnoreCase("folder"))
					{
						ArrayList<Hashtable<String, String>> strNo = DeviceListCache.getDevices(getActivity().getApplicationContext());
						String st = Utility.getPhoneName(info.fileName,strNo);
						filenametextView.setText(st);
					}else
					{
						filenametextView.setText(info.fileName);
					}
					filecounttextView.setText((pos+1)+" of "+shareInfoList.size()+" to Share");
				}
			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
			}
		});

		
		

	}
	/**
	 * matches requires the whole string to fit the pattern, so a single disallowed character, such
	 * as a space, rejects the password.
	 */
	private boolean checkPassword(String data)
	{
		 Matcher matcher = TEXT_PASSWORD_PATTERN.matcher(data); 
		 return(matcher.matches());
	}
}
