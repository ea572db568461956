/*
 * Builds a different dialog for each dialogId value in onCreateDialog, covering delete, rename,
 * restore, share, upload, sign-out and progress prompts. Confirmation dialogs send their positive
 * button back to the host fragment by testing its concrete type, list dialogs call one of three
 * callback interfaces, and progress dialogs only show a message. The caller picks the constructor
 * that sets the field the chosen case reads, then shows the fragment; onAttach captures the
 * activity that sign-out later uses. Some dialogs read or write shared preferences. The
 * share-password dialog checks its input against TEXT_PASSWORD_PATTERN before handing off to the
 * host.
 */
package com.dordero.android.ibackup.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnShowListener;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import androidx.fragment.app.Fragment;

import com.dordero.android.ibackup.activity.interfaces.CommonShareInterface;
import com.dordero.android.ibackup.activity.interfaces.RotateInterface;
import com.dordero.android.ibackup.activity.interfaces.ShowSDcardInterface;
import com.dordero.android.ibackup.activity.upload.UploadInProgressFragment;
import com.dordero.android.ibackup.activity.util.ClearableEditText;
import com.dordero.android.ibackup.activity.util.SelectionDescription;
import com.dordero.android.ibackup.activity.util.Utility;

import java.util.regex.Pattern;

/**
 * One dialog fragment that builds a different dialog for each dialogId value. The constructor used
 * decides which host or callback the chosen dialog reports to. Each case reads only the field its
 * own constructor sets.
 */
public class MyDialogfileFragment extends BaseFragment 
{
	
	EditText Rename;
	/**
	 * Holds the most recent progress dialog built by onCreateDialog; each progress case replaces
	 * it with a new instance and returns that instance.
	 */
	private ProgressDialog myProgressDialog = null;
	/**
	 * Holds the most recent non-progress dialog. Case 33's button handlers dismiss through this
	 * field, not through their own argument, so it must still point at the dialog they belong to
	 * when they run.
	 */
	private AlertDialog myStatusDialog = null;
	/**
	 * Filled from the "drivepath" argument in case 4; keeps its empty initial value when the
	 * fragment was given no arguments.
	 */
	String strSelectedDrivePath = "";
	/**
	 * Set in onAttach. logOutFromApp takes its application context from this field, so sign-out
	 * only works after the fragment has been attached.
	 */
	Activity oActivity = null;
	String strErrorMessage;
	/**
	 * Whole-string whitelist used by checkPassword: letters, digits and the listed punctuation
	 * only, so a space, colon or backslash anywhere makes it fail. Because the class is repeated
	 * with a star, an empty string matches, so emptiness must be checked separately.
	 */
	public final Pattern TEXT_PASSWORD_PATTERN = Pattern
			.compile("^[a-zA-Z0-9\\_\\!\\@\\#\\$\\%\\^\\&\\*\\-\\+\\=\\(\\)\\<\\>\\/\\,\\{\\}\\[\\]\\~\\`\\'\\;\\?\\.\\\"\\|]*$");


	/**
	 * Host whose methods the confirmation dialogs call; only the Fragment constructor sets it.
	 * Most cases test its type before casting, but cases 23 and 26 cast it directly, so those ids
	 * need a host of exactly the expected type.
	 */
	public Fragment fragment;
	/**
	 * Chooses the switch case in onCreateDialog; ids with no matching case, such as 8, 9 and 27,
	 * reach the default branch.
	 */
	private int dialogId;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    // Retaining the instance keeps dialogId, fragment, myCon and the callback interfaces across a
	    // configuration change, since none of them is saved in the bundle. A fragment rebuilt
	    // through the no-argument constructor gets dialogId 50 instead.
	    setRetainInstance(true);
	}
	
	/**
	 * Used when the system recreates the fragment. A dialogId of 50 has no case, so onCreateDialog
	 * falls through to the parent's dialog.
	 */
	public MyDialogfileFragment() {
		super();
		dialogId = 50;
	}
	
	@SuppressLint("ValidFragment")
	public MyDialogfileFragment(Context c,int dialogId,RotateInterface rotateInterface) 
	{
		this.rotateInterface = rotateInterface;
		this.dialogId = dialogId;
		this.myCon = c;
	}


	@SuppressLint("ValidFragment")
	public MyDialogfileFragment(Context c,ShowSDcardInterface s, int dialogId) {
		this.showSDcardInterface = s;
		this.dialogId = dialogId;
		this.myCon = c;
	}

	/**
	 * Leaves fragment, myCon and every callback null. It therefore suits only cases that need
	 * nothing but getActivity(), such as the progress dialogs.
	 */
	public MyDialogfileFragment(int dialogId) {
		this.dialogId = dialogId;
	}

	@SuppressLint("ValidFragment")
	public MyDialogfileFragment(Fragment fragment, int dialogId) {
		this.fragment = fragment;
		this.dialogId = dialogId;
	}



	/**
	 * Sets up case 10, whose share list is built on c and calls emailLink or copyPublicLink on the
	 * interface.
	 */
	public MyDialogfileFragment(CommonShareInterface shareInterface, Context c, int dialogId)
	{
		this.shareInterface = shareInterface;
		this.dialogId = dialogId;
		this.myCon = c;
	}

	/**
	 * Context that cases 10 and 30 use to build their list dialogs; three constructors set it, and
	 * the others leave it null.
	 */
	private Context myCon;
	ShowSDcardInterface showSDcardInterface;
	RotateInterface rotateInterface;

	CommonShareInterface shareInterface;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		 oActivity=activity;

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder ad = null;

		switch (dialogId) {
		case 0:

			// Tests the host type in a fixed order and runs that type's multipleDelete. With a
			// host of any other type, OK does nothing beyond the default close.
			DialogInterface.OnClickListener _okListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					if(fragment instanceof FileFragment)
					{
						((FileFragment)fragment).multipleDelete();
					}
					else if(fragment instanceof PagerFragment)
					{
						((PagerFragment)fragment).multipleDelete();
					}
					else if(fragment instanceof ThumbnailFragment)
					{
						((ThumbnailFragment)fragment).multipleDelete();
					}
					else if(fragment instanceof ThumbnailFragment_new)
					{
						((ThumbnailFragment_new)fragment).multipleDelete();
					}
				}
			};
			DialogInterface.OnClickListener _cancelListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog2, int which) {
					dialog2.dismiss();
				}
			};

			// Inflates the shared custom_dialog layout, whose text view carries the message; the
			// later confirmation cases reuse this layout with other wording.
			LayoutInflater inflater12 = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout12 = inflater12.inflate(R.layout.custom_dialog,
					(ViewGroup) getActivity().findViewById(R.id.enclayout));
			TextView text12 = (TextView) layout12.findViewById(R.id.text);

			// Picks the wording: the three host types that offer describeSelection get the plural
			// text when isMultiple is set and the singular text otherwise. A PagerFragment always
			// gets the singular text, and any other host gets the plural one.
			if(fragment instanceof FileFragment|| fragment instanceof ThumbnailFragment || fragment instanceof ThumbnailFragment_new)
			{
				SelectionDescription selectionMetaData = null;
				
				if(fragment instanceof FileFragment)
				{
					selectionMetaData = ((FileFragment)fragment).describeSelection();
				}
				else if(fragment instanceof ThumbnailFragment)
				{
					selectionMetaData = ((ThumbnailFragment)fragment).describeSelection();
				}
				else if(fragment instanceof ThumbnailFragment_new)
				{
					selectionMetaData = ((ThumbnailFragment_new)fragment).describeSelection();
                }
                if (selectionMetaData.isMultiple)
                    text12.setText("Are you sure you want to delete the selected items?");
                else
                    text12.setText("Are you sure you want to delete the selected item?");
			}
			else if(fragment instanceof PagerFragment)
			{
				text12.setText("Are you sure you want to delete the selected item?");
			}
			else
			{
				text12.setText("Are you sure you want to delete the selected items?");
			}
			
			ad = new AlertDialog.Builder(getActivity());
			ad.setView(layout12);
			ad.setPositiveButton("OK", _okListener);
			ad.setNegativeButton("Cancel", _cancelListener);

			myStatusDialog = ad.create();
			// Back can cancel this dialog, but a touch outside it can't.
			myStatusDialog.setCancelable(true);
			myStatusDialog.setCanceledOnTouchOutside(false);
			return myStatusDialog;

		case 1:

			// Not cancelable, so Back doesn't close this loading dialog; it stays until code
			// dismisses it.
			myProgressDialog = new ProgressDialog(getActivity());
			myProgressDialog.setMessage("Loading...");
			myProgressDialog.setIndeterminate(true);
			myProgressDialog.setCancelable(false);
			myProgressDialog.setCanceledOnTouchOutside(false);

			return myProgressDialog;
		case 2:

			// Rename progress; Back cancels it, but touching outside does not.
			myProgressDialog = new ProgressDialog(getActivity());
			myProgressDialog.setMessage("Renaming is in progress...");
			myProgressDialog.setIndeterminate(true);
			myProgressDialog.setCancelable(true);
			myProgressDialog.setCanceledOnTouchOutside(false);

			return myProgressDialog;

		case 5:

			myProgressDialog = new ProgressDialog(getActivity());
			myProgressDialog.setMessage("Deletion is in progress...");
			myProgressDialog.setIndeterminate(true);
			myProgressDialog.setCancelable(true);
			myProgressDialog.setCanceledOnTouchOutside(false);

			return myProgressDialog;

		case 3:

			LayoutInflater inflater = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View layout = inflater.inflate(R.layout.customrename,
					(ViewGroup) getActivity().findViewById(R.id.enclayout));

			// This local shadows the Rename field; the listeners below capture this view, so they
			// read its text at the moment they fire.
			final ClearableEditText Rename = (ClearableEditText) layout
					.findViewById(R.id.renameval);

			// Only a FileFragment host pre-fills the old name and takes focus. With any other host
			// the field starts empty, and neither the button nor the Enter key renames anything.
			if (fragment instanceof FileFragment)
			{
				Rename.setText(((FileFragment) fragment).oldFileName);
				Rename.requestFocus();
				Rename.requestFocusFromTouch();
			}

			Rename.setOnEditorActionListener(new OnEditorActionListener() {

			    @Override
			    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			        // A hardware key arrives with an event: Done, or an Enter key-down, triggers
			        // the rename and is consumed, while other keys are passed on. A soft keyboard
			        // may send the action with a null event; the actionId 6 branch, which is the
			        // value of IME_ACTION_DONE, handles that case.
			        if (event != null) {
			            if (actionId == EditorInfo.IME_ACTION_DONE
			                    || (event.getAction() == KeyEvent.ACTION_DOWN
			                    && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
			                // Done action or Enter pressed
			            	if (fragment instanceof FileFragment) {
			                    ((FileFragment) fragment).renameFileFolder(Rename);
			                }

			                return true;
			            }
			            return false; // Pass on to other listeners.
			        } else if (actionId == 6) {
			            // Enter actions
			        	if (fragment instanceof FileFragment) {
	                        ((FileFragment) fragment).
	                                renameFileFolder(Rename);
		                 }


			            return true;
			        }

			        return false;
			    }
			});

			OnClickListener foldername = new OnClickListener() {
				@Override
				public void onClick(View v) {
					
                    
                    	 // Passes the field itself, so renameFileFolder reads the text as it is at
                    	 // click time. This handler does not dismiss the dialog, because a click
                    	 // listener on a custom layout button has no automatic close.
                    	 if (fragment instanceof FileFragment) {
	                         ((FileFragment) fragment).renameFileFolder(Rename);
	                 }
				}
			};

			OnClickListener url_cancel = new OnClickListener() {

				@Override
				public void onClick(View v) {
					
					  dismiss();
				}
			};

			Button rename_ok = (Button) layout.findViewById(R.id.rename_ok);
			Button rename_cancel = (Button) layout
					.findViewById(R.id.rename_cancel);
			rename_ok.setOnClickListener(foldername);
			rename_cancel.setOnClickListener(url_cancel);

			// Built with create() and then given the layout through setView with zero spacing, so
			// the layout fills the dialog. Its OK and Cancel buttons come from the layout, not
			// from the builder.
			myStatusDialog = new AlertDialog.Builder(getActivity()).create();
			myStatusDialog.setView(layout, 0, 0, 0, 0);
			// Asks for the soft keyboard to be shown when the dialog opens, so the name can be
			// edited at once.
			myStatusDialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			return myStatusDialog;

		case 6:

			myProgressDialog = new ProgressDialog(getActivity());
			myProgressDialog.setMessage("Moving...");
			myProgressDialog.setIndeterminate(true);
			myProgressDialog.setCancelable(true);
			myProgressDialog.setCanceledOnTouchOutside(false);

			return myProgressDialog;

		case 7:

			myProgressDialog = new ProgressDialog(getActivity());
			myProgressDialog.setMessage("Copying...");
			myProgressDialog.setIndeterminate(true);
			myProgressDialog.setCancelable(true);
			myProgressDialog.setCanceledOnTouchOutside(false);

			return myProgressDialog;

		case 4:

			// Reads the drive path only when arguments were attached; otherwise
			// strSelectedDrivePath keeps its earlier value.
			Bundle getuserDetails = getArguments();
			if (getuserDetails != null) {
				strSelectedDrivePath = getuserDetails.getString("drivepath");
			}

			DialogInterface.OnClickListener _AutoBackup_Photo_BackupListner = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			};

			DialogInterface.OnClickListener _Cancel_AutoBackup_BackupListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			};

			LayoutInflater inflater30 = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout30 = inflater30.inflate(R.layout.custom_dialog,
					(ViewGroup) getActivity().findViewById(R.id.layout_root));
			TextView text30 = (TextView) layout30.findViewById(R.id.text);
			// Both buttons close the prompt through the default button behaviour; neither listener
			// adds work of its own.
			text30.setText("Would you like to backup all photos?");
			AlertDialog.Builder ad30 = new AlertDialog.Builder(getActivity());
			ad30.setView(layout30);
			ad30.setPositiveButton("OK", _AutoBackup_Photo_BackupListner);
			ad30.setNegativeButton("Cancel",
					_Cancel_AutoBackup_BackupListener);

			myStatusDialog = ad30.create();
			myStatusDialog.setCancelable(true);
			myStatusDialog.setCanceledOnTouchOutside(false);
			return myStatusDialog;

		case 10:

			AlertDialog.Builder shareChoice;
			// Either branch builds a two-item list on myCon in which item 0 calls emailLink and
			// item 1 calls copyPublicLink. The list therefore needs the CommonShareInterface
			// constructor, which sets both myCon and shareInterface.
			if (Build.VERSION.SDK_INT <= 7) {
				CharSequence shareOptions[] = new CharSequence[] { "Share Link", "Copy Link" };
				shareChoice = new AlertDialog.Builder(myCon);
				shareChoice.setTitle("Share");
				shareChoice.setItems(shareOptions, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int item) {
						if (item == 0) {
							shareInterface.emailLink();
						} else if (item == 1) {
							shareInterface.copyPublicLink();
						}
					}
				});
			} else {
				CharSequence shareOptions[] = new CharSequence[] { "Share Link", "Copy Link" };
				shareChoice = new AlertDialog.Builder(myCon);
				shareChoice.setTitle("Share");
				shareChoice.setItems(shareOptions, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int item) {
						if (item == 0) {
							shareInterface.emailLink();
						} else if (item == 1) {
							shareInterface.copyPublicLink();
						}
					}
				});
			}
			myStatusDialog = shareChoice.create();
			myStatusDialog.setCancelable(true);
			// Back or a touch outside closes the list without calling either share method.
			myStatusDialog.setCanceledOnTouchOutside(true);
			return myStatusDialog;

		case 12:

			DialogInterface.OnClickListener _AutoBackup_Video_BackupListner = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			};

			DialogInterface.OnClickListener _Cancel_AutoBackup_Video_BackupListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			};

			LayoutInflater inflater31 = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout31 = inflater31.inflate(R.layout.custom_dialog,
					(ViewGroup) getActivity().findViewById(R.id.layout_root));
			TextView text31 = (TextView) layout31.findViewById(R.id.text);
			// Same layout and button behaviour as case 4, with a video prompt, but this case reads
			// no arguments.
			text31.setText("Would you like to backup all videos?");
			AlertDialog.Builder ad31 = new AlertDialog.Builder(getActivity());
			ad31.setView(layout31);
			ad31.setPositiveButton("OK", _AutoBackup_Video_BackupListner);
			ad31.setNegativeButton("Cancel",
					_Cancel_AutoBackup_Video_BackupListener);

			myStatusDialog = ad31.create();
			myStatusDialog.setCancelable(true);
			myStatusDialog.setCanceledOnTouchOutside(false);
			return myStatusDialog;

		case 13:

			// Cancelable with Back only, like most progress cases here.
			myProgressDialog = new ProgressDialog(getActivity());
			myProgressDialog.setMessage("Checking with twitter...");
			myProgressDialog.setIndeterminate(true);
			myProgressDialog.setCancelable(true);
			myProgressDialog.setCanceledOnTouchOutside(false);

			return myProgressDialog;

		case 14:

			myProgressDialog = new ProgressDialog(getActivity());
			myProgressDialog.setMessage("Tweeting...");
			myProgressDialog.setIndeterminate(true);
			myProgressDialog.setCancelable(true);
			myProgressDialog.setCanceledOnTouchOutside(false);

			return myProgressDialog;
		case 11:

			myProgressDialog = new ProgressDialog(getActivity());
			myProgressDialog.setMessage("Processing...");
			myProgressDialog.setIndeterminate(true);
			myProgressDialog.setCancelable(true);
			myProgressDialog.setCanceledOnTouchOutside(false);

			return myProgressDialog;

		case 15:

			DialogInterface.OnClickListener _AutoBackup_Pitcher_BackupListner1 = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					// OK starts logOutFromApp, which deletes data on a separate thread; Cancel
					// closes through the default button behaviour.
					logOutFromApp();
				}
			};

			DialogInterface.OnClickListener _Cancel_AutoBackup_Pitcher_BackupListener1 = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			};

			LayoutInflater inflater3421 = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout3421 = inflater3421.inflate(R.layout.custom_dialog,
					(ViewGroup) getActivity().findViewById(R.id.layout_root));
			TextView text3421 = (TextView) layout3421.findViewById(R.id.text);
			text3421.setText("Any ongoing upload and restore will be cancelled. Are you sure you want to sign out?");
			AlertDialog.Builder ad3421 = new AlertDialog.Builder(getActivity());
			ad3421.setView(layout3421);
			ad3421.setPositiveButton("OK", _AutoBackup_Pitcher_BackupListner1);
			ad3421.setNegativeButton("Cancel",
					_Cancel_AutoBackup_Pitcher_BackupListener1);
			// No cancel settings are applied to this dialog, so it keeps the platform defaults for
			// Back and for touches outside.
			myStatusDialog = ad3421.create();
			return myStatusDialog;
		case 16:
			// The only progress dialog here that a touch outside can cancel.
			myProgressDialog = new ProgressDialog(getActivity());
			myProgressDialog.setMessage("Loading...");
			myProgressDialog.setIndeterminate(true);
			myProgressDialog.setCancelable(true);
			myProgressDialog.setCanceledOnTouchOutside(true);

			return myProgressDialog;

		case 17:

			DialogInterface.OnClickListener _Thumnail_AutoBackup_BackupListner = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					// OK writes two flags: Autocameraupload in the per-user preference file named
					// by Utility, and startautoupload in IBackupPrefFile. commit() writes
					// synchronously, so each flag is stored before the next step runs.
					SharedPreferences prefs = getActivity()
							.getSharedPreferences(
									Utility.getPreferenceNameWithUsername(getActivity()
									.getApplicationContext()),
									Context.MODE_PRIVATE);

					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("Autocameraupload", true);
					editor.commit();

				
				
					SharedPreferences prefs1 = getActivity()
							.getSharedPreferences("IBackupPrefFile", 
							Context.MODE_PRIVATE);

					SharedPreferences.Editor editor1 = prefs1.edit();
					editor1.putBoolean("startautoupload", true);
					editor1.commit();

				}
			};

			DialogInterface.OnClickListener _Cancel_Thumnail_AutoBackup_BackupListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

				}
			};

			LayoutInflater inflaterThumail = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layoutThumail = inflaterThumail.inflate(
					R.layout.custom_dialog,
					(ViewGroup) getActivity().findViewById(R.id.enclayout));
			TextView textThumail = (TextView) layoutThumail
					.findViewById(R.id.text);
			textThumail.setText("Would you like to enable Auto Upload");
			AlertDialog.Builder adThumail = new AlertDialog.Builder(
					getActivity());
			adThumail.setView(layoutThumail);
			adThumail.setPositiveButton("OK",
					_Thumnail_AutoBackup_BackupListner);
			adThumail.setNegativeButton("Cancel",
					_Cancel_Thumnail_AutoBackup_BackupListener);

			myStatusDialog = adThumail.create();
			myStatusDialog.setCancelable(true);
			myStatusDialog.setCanceledOnTouchOutside(false);
			return myStatusDialog;

		case 18:

			myProgressDialog = new ProgressDialog(getActivity());
			myProgressDialog.setMessage("Fetching file details...");
			myProgressDialog.setIndeterminate(true);
			myProgressDialog.setCancelable(false);
			myProgressDialog.setCanceledOnTouchOutside(false);

			// Returns true for KEYCODE_BACK, which consumes the key. Together with
			// setCancelable(false), this means only code can close the dialog.
			DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						android.view.KeyEvent event) {
					boolean myAnswer = false;
					if ((keyCode == android.view.KeyEvent.KEYCODE_BACK)) {
						myAnswer = true;

					}
					return myAnswer;
				}
			};
			myProgressDialog.setOnKeyListener(keyListener);
			return myProgressDialog;

		case 19:

			DialogInterface.OnClickListener _restoreMutipleConfirmation = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					// With a FileFragment host the dialog is closed first and multipleRestore then
					// runs. With any other host, OK only closes the dialog.
					if (fragment instanceof FileFragment) {
						                  dialog.dismiss();
						                  ((FileFragment)fragment). mulitpleRestore();
	
					}
				}
			};

			DialogInterface.OnClickListener _cancelRestoreMutipleConfirmation = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

				}
			};

			LayoutInflater inflaterRestoreConfirmation = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layoutRestoreConfirmation = inflaterRestoreConfirmation
					.inflate(R.layout.custom_dialog,
							(ViewGroup) getActivity().findViewById(
									R.id.enclayout));
			TextView textRestoreConfirmation = (TextView) layoutRestoreConfirmation
					.findViewById(R.id.text);
			// Cases 19 and 21 share this text; case 19 starts the multiple restore and case 21 the
			// single one.
			textRestoreConfirmation.setText("Restoring may take several minutes. Do you wish to continue?");
			AlertDialog.Builder adRestoreConfirmation = new AlertDialog.Builder(
					getActivity());
			adRestoreConfirmation.setView(layoutRestoreConfirmation);
			adRestoreConfirmation.setPositiveButton("OK",
					_restoreMutipleConfirmation);
			adRestoreConfirmation.setNegativeButton("Cancel",
					_cancelRestoreMutipleConfirmation);

			myStatusDialog = adRestoreConfirmation.create();
			myStatusDialog.setCancelable(true);
			myStatusDialog.setCanceledOnTouchOutside(false);
			return myStatusDialog;

		case 20:
			DialogInterface.OnClickListener rotateListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int item) {
			if(item == 0){

			// Item 0 rotates left and item 1 rotates right. rotateInterface is set only by the
			// RotateInterface constructor.
			rotateInterface.rotateLeft();

			}else if(item == 1){

				rotateInterface.rotateRight();

			}
			}

			};
			CharSequence rotateOptions[] = new CharSequence[] { "Rotate Left", "Rotate Right"};
			AlertDialog.Builder rotateChoice = new AlertDialog.Builder( getActivity());
			rotateChoice.setTitle("Rotate Image");
			rotateChoice.setItems(rotateOptions, rotateListener);
			myStatusDialog = rotateChoice.create();
			myStatusDialog.setCancelable(true);
			myStatusDialog.setCanceledOnTouchOutside(true);
			return myStatusDialog;

		case 21:

			DialogInterface.OnClickListener _restoreConfirmation = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Closes the dialog, then asks a FileFragment host to show its single-restore
					// dialog; any other host gets only the close.
					if (fragment instanceof FileFragment) {
						dialog.dismiss();
						((FileFragment)fragment). singleRestoreShowDialog();

					}
				}
			};

			DialogInterface.OnClickListener _cancelconfirmation = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

				}
			};

			LayoutInflater inflaterRestore = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layoutRestore = inflaterRestore.inflate(R.layout.custom_dialog,
							(ViewGroup) getActivity().findViewById(R.id.enclayout));
			TextView textRestore = (TextView) layoutRestore
					.findViewById(R.id.text);
			textRestore.setText("Restoring may take several minutes. Do you wish to continue?");
			AlertDialog.Builder adRestore = new AlertDialog.Builder(getActivity());
			adRestore.setView(layoutRestore);

			adRestore.setPositiveButton("OK", _restoreConfirmation);
			adRestore.setNegativeButton("Cancel", _cancelconfirmation);

			myStatusDialog = adRestore.create();
			myStatusDialog.setCancelable(true);
			myStatusDialog.setCanceledOnTouchOutside(false);
			return myStatusDialog;

		case 22:

			DialogInterface.OnClickListener _restoreCancelConfirmation = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
                     // Each type test is a separate if rather than an else-if, so
                     // restoreCancelDialog runs on every type the host matches. The dialog is
                     // dismissed before any of them run.
                     if (fragment instanceof FileFragment)
						((FileFragment) fragment).restoreCancelDialog();

 					if (fragment instanceof ShortcutlistFragment) {
						((ShortcutlistFragment) fragment).restoreCancelDialog();

					}

					if (fragment instanceof SearchlistFragment) {
						((SearchlistFragment) fragment).restoreCancelDialog();

					}

					if (fragment instanceof ThumbnailFragment) {
						((ThumbnailFragment) fragment).restoreCancelDialog();

					}
					if (fragment instanceof ThumbnailFragment_new) {
						((ThumbnailFragment_new) fragment).restoreCancelDialog();

					}

				}
			};

			DialogInterface.OnClickListener _restoreCancelOKconfirmation = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

				}
			};
			LayoutInflater inflaterRestoreCancel1 = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layoutRestoreCancel = inflaterRestoreCancel1.inflate(
					R.layout.custom_dialog,
					(ViewGroup) getActivity().findViewById(R.id.enclayout));
			TextView textRestoreCancel1 = (TextView) layoutRestoreCancel
					.findViewById(R.id.text);
			textRestoreCancel1.setText("Do you want to cancel restoring files?");
			AlertDialog.Builder adRestoreCancel = new AlertDialog.Builder(
					getActivity());
			adRestoreCancel.setView(layoutRestoreCancel);
			adRestoreCancel.setPositiveButton("Yes",
					_restoreCancelConfirmation);
			adRestoreCancel.setNegativeButton("No",
					_restoreCancelOKconfirmation);

			myStatusDialog = adRestoreCancel.create();
			myStatusDialog.setCancelable(true);
			myStatusDialog.setCanceledOnTouchOutside(false);
			return myStatusDialog;

		case 23:

			DialogInterface.OnClickListener _upgrade = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					getActivity().getSharedPreferences("IBackupPrefFile",
                            Activity.MODE_PRIVATE)
                            .getString("accounttype", "");

					((FileFragment) fragment).getUpgradeURL();

				}
			};

			DialogInterface.OnClickListener _cancelUpgrade = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

				}
			};

			LayoutInflater inflaterupGrade = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layoutupgrade = inflaterupGrade.inflate(R.layout.custom_dialog,
					(ViewGroup) getActivity().findViewById(R.id.enclayout));
			TextView textupGrade = (TextView) layoutupgrade.findViewById(R.id.text);
			textupGrade.setText("Your account has exceeded the quota. Upgrade to continue.");

			AlertDialog.Builder ad234 = new AlertDialog.Builder(getActivity());
			ad234.setView(layoutupgrade);
			// Upgrade is added only when accounttype does not equal "S", ignoring case. A missing
			// key reads as "" and so does show the button. When the button is left out, Cancel is
			// the only choice.
			if (!getActivity().getSharedPreferences("IBackupPrefFile",
                    Activity.MODE_PRIVATE)
                    .getString("accounttype", "")
                    .equalsIgnoreCase("S"))
			ad234.setPositiveButton("Upgrade", _upgrade);
			ad234.setNegativeButton("Cancel", _cancelUpgrade);

			myStatusDialog = ad234.create();
			myStatusDialog.setCancelable(true);
			myStatusDialog.setCanceledOnTouchOutside(false);
			return myStatusDialog;

		case 24:

			DialogInterface.OnClickListener _filePasswordContinue = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			};

			DialogInterface.OnClickListener _filePasswordCancel = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

				}
			};

			LayoutInflater inflaterFilePassword = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layoutFilePassword = inflaterFilePassword.inflate(R.layout.custom_dialog,
					(ViewGroup) getActivity().findViewById(R.id.enclayout));
			TextView textFilePassword = (TextView) layoutFilePassword.findViewById(R.id.text);
			layoutFilePassword.findViewById(R.id.edittext);
			textFilePassword.setText("Enter the file password that is shared by the sender");

			AlertDialog.Builder adFilePassword = new AlertDialog.Builder(getActivity());
			adFilePassword.setView(layoutFilePassword);
			adFilePassword.setTitle("Enter Password");
			adFilePassword.setPositiveButton("Continue", _filePasswordContinue);
			adFilePassword.setNegativeButton("Cancel", _filePasswordCancel);

			myStatusDialog = adFilePassword.create();
			// Neither Back nor a touch outside closes it, so one of the two buttons must be used.
			myStatusDialog.setCancelable(false);
			myStatusDialog.setCanceledOnTouchOutside(false);
			return myStatusDialog;


		case 26:
			// Works like case 23, but Upgrade casts the host to UploadInProgressFragment, so this
			// id needs a host of that type.
			DialogInterface.OnClickListener upgradeUpload = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					((UploadInProgressFragment) fragment).getUpgradeURL();

				}
			};

			DialogInterface.OnClickListener cancelUpgradeUpload = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

				}
			};

			LayoutInflater upload = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layoutuploadupgrade = upload.inflate(R.layout.custom_dialog,
					(ViewGroup) getActivity().findViewById(R.id.enclayout));
			TextView textupload = (TextView) layoutuploadupgrade.findViewById(R.id.text);
			textupload.setText("Your account has exceeded the quota. Upgrade to continue.");

			AlertDialog.Builder addupload = new AlertDialog.Builder(getActivity());
			addupload.setView(layoutuploadupgrade);
			if (!getActivity().getSharedPreferences("IBackupPrefFile",
                    Activity.MODE_PRIVATE)
                    .getString("accounttype", "")
                    .equalsIgnoreCase("S"))
            addupload.setPositiveButton("Upgrade", upgradeUpload);
            addupload.setNegativeButton("Cancel", cancelUpgradeUpload);

			myStatusDialog = addupload.create();
			myStatusDialog.setCancelable(true);
			myStatusDialog.setCanceledOnTouchOutside(false);

			return myStatusDialog;
		case 28:

			DialogInterface.OnClickListener _shareDialogOK = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Closes through the fragment's dismiss rather than through the dialog
					// argument, which also removes this fragment.
					dismiss();

				}
			};
			LayoutInflater inflaterSharePasswordConfirmation2 = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layoutSharePasswordConfirmation2 =inflaterSharePasswordConfirmation2
							.inflate(R.layout.custom_dialog,
							(ViewGroup) getActivity().findViewById(R.id.enclayout));
			TextView textSharePasswordConfirmation2 = (TextView) layoutSharePasswordConfirmation2
							.findViewById(R.id.text);
			// A single OK button; Back can close the notice too, but a touch outside cannot.
			textSharePasswordConfirmation2.setText("Restoring will get cancelled on navigating back");

			AlertDialog.Builder ad234SharePasswordConfirmation2 = new AlertDialog.Builder(
					getActivity());
			ad234SharePasswordConfirmation2.setView(layoutSharePasswordConfirmation2);
			ad234SharePasswordConfirmation2.setPositiveButton("OK",_shareDialogOK);

			myStatusDialog = ad234SharePasswordConfirmation2.create();
			myStatusDialog.setCancelable(true);
			myStatusDialog.setCanceledOnTouchOutside(false);
			return myStatusDialog;

		case 25:
			// Unlike the other progress dialogs, this one does not call setIndeterminate; Back and
			// touches outside can't close it.
			myProgressDialog = new ProgressDialog(getActivity());
			myProgressDialog.setCancelable(false);
			myProgressDialog.setCanceledOnTouchOutside(false);
			myProgressDialog.setMessage("Loading...");
			return myProgressDialog;

		case 29:
			LayoutInflater factoryShare = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View textEntryShare = factoryShare.inflate(R.layout.customenterpassword, (ViewGroup) getActivity().findViewById(R.id.enclayout));
			final ClearableEditText RenameShare = (ClearableEditText) textEntryShare.findViewById(R.id.renameval);
			// The keyboard's Done or Enter closes the dialog directly, without the blank check
			// that the OK button applies.
			RenameShare.setOnEditorActionListener(new OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event)
				{
					if (event != null)
					{
						if (actionId == EditorInfo.IME_ACTION_DONE
								|| (event.getAction() == KeyEvent.ACTION_DOWN
								&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
						{
						            MyDialogfileFragment.this.dismiss();
							 return true;
						}
						return false; // Pass on to other listeners.
					}
					else if (actionId == 6)
					{
						MyDialogfileFragment.this.dismiss();
					 return true;
					}


					return false;
				}
			});
                    
                    OnClickListener enterpasswordok = new OnClickListener() {

						@Override
						public void onClick(View v) {
							// Blank means empty after trim, so an entry of only spaces gets a
							// toast and the dialog stays open. Any other text just closes the
							// dialog; the entry is not read any further here.
							if(RenameShare.getText().toString().trim().equals(""))
							{
								Utility.showToast(getActivity().getApplicationContext(),"Password cannot be blank");
							}else
							{
								dismiss();
							}
						}
					};
					
					OnClickListener enterpasswordcancel = new OnClickListener() {

						@Override
						public void onClick(View v) {
							
							   dismiss();
						}
					};
					
					 Button enterpasswordok1 = (Button) textEntryShare.findViewById(R.id.rename_ok);
          	             Button  enterpasswordcancel1 = (Button) textEntryShare.findViewById(R.id.rename_cancel);
          	             TextView enterPasswordTextView = (TextView)textEntryShare.findViewById(R.id.renametext);
          	             enterPasswordTextView.setText("Enter the file password that is shared by the sender");
          	             enterpasswordok1.setOnClickListener(enterpasswordok);
          	             enterpasswordcancel1.setOnClickListener(enterpasswordcancel);

          	             AlertDialog.Builder passwordDialog = new AlertDialog.Builder(getActivity());
          	             passwordDialog.setTitle("Enter Password");

          	    		 // create() and then setView with zero spacing, as in case 3. Because the
          	    		 // dialog is not cancelable, only the layout's buttons or the keyboard
          	    		 // action close it.
          	    		 myStatusDialog = passwordDialog.create();
          	    		myStatusDialog.setView(textEntryShare, 0, 0, 0, 0);
          	    		myStatusDialog.setCancelable(false);
          	    		myStatusDialog.setCanceledOnTouchOutside(false);
          	    		return myStatusDialog;

		case 30:
			DialogInterface.OnClickListener pathcard = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int item) {
			if(item == 0){

			// Item 0 picks internal storage and item 1 external; the list is built on myCon, so it
			// needs the ShowSDcardInterface constructor.
			showSDcardInterface.path_InternalMemory();

			}else if(item == 1){

				showSDcardInterface.path_ExternalMemory();

			}
			}

			};
			CharSequence sdcardoption[] = new CharSequence[] { "Internal Memory", "External Memory"};
			AlertDialog.Builder sdcardchoice = new AlertDialog.Builder( myCon);
			sdcardchoice.setTitle("Restore Path");
			sdcardchoice.setItems(sdcardoption, pathcard);
			myStatusDialog = sdcardchoice.create();
			myStatusDialog.setCancelable(true);
			myStatusDialog.setCanceledOnTouchOutside(true);
			return myStatusDialog;

		case 31:

			DialogInterface.OnClickListener _sharedDeleteListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			};

			DialogInterface.OnClickListener _sharedDeleteCancelListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Cancel closes through the fragment's dismiss. Yes relies on the default
					// button close; its listener adds no work.
					dismiss();

				}
			};

			LayoutInflater inflaterSharedDelete = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layoutSharedDelete = inflaterSharedDelete.inflate(R.layout.custom_dialog,
					(ViewGroup) getActivity().findViewById(R.id.layout_root));
			TextView textSharedDelete = (TextView) layoutSharedDelete.findViewById(R.id.text);
			textSharedDelete.setText("Are you sure you want to delete the shared item(s)?");
			AlertDialog.Builder adSharedDelete = new AlertDialog.Builder(getActivity());
			adSharedDelete.setView(layoutSharedDelete);
			adSharedDelete.setPositiveButton("Yes", _sharedDeleteListener);
			adSharedDelete.setNegativeButton("Cancel", _sharedDeleteCancelListener);
			myStatusDialog = adSharedDelete.create();
			return myStatusDialog;

		case 32:

			DialogInterface.OnClickListener _thumbnailRestoreListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					// OK starts the multiple restore on a thumbnail host of either type. The
					// dialog is not cancelable, so OK is the only way to close it.
					if (fragment instanceof ThumbnailFragment) {
						((ThumbnailFragment) fragment).multipleRestore();
					} else if (fragment instanceof ThumbnailFragment_new) {
						((ThumbnailFragment_new) fragment).multipleRestore();
					}
				}
			};

			LayoutInflater inflaterThumbnailRestore = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layoutThumbnailRestore = inflaterThumbnailRestore.inflate(R.layout.custom_dialog,
					(ViewGroup) getActivity().findViewById(R.id.enclayout));
			TextView textThumbnailRestore = (TextView) layoutThumbnailRestore.findViewById(R.id.text);
			textThumbnailRestore.setText("Restore will be cancelled if you navigate back or quit the application");
			AlertDialog.Builder adThumbnailRestore = new AlertDialog.Builder(getActivity());
			adThumbnailRestore.setView(layoutThumbnailRestore);
			adThumbnailRestore.setPositiveButton("OK", _thumbnailRestoreListener);

			myStatusDialog = adThumbnailRestore.create();
			myStatusDialog.setCancelable(false);
			myStatusDialog.setCanceledOnTouchOutside(false);
			return myStatusDialog;

		case 33:
			LayoutInflater inflaterStream = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View layoutStream = inflaterStream.inflate(R.layout.sharepassword_dialog,
					(ViewGroup) getActivity().findViewById(R.id.layout_root));

			DialogInterface.OnClickListener _streamEncryptionListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			};

			DialogInterface.OnClickListener _streamEncryptionCancelListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			};

			TextView textStream = (TextView) layoutStream.findViewById(R.id.text);
			// Uses the share-password layout, with its text and sizes taken from string resources
			// instead of fixed strings.
			textStream.setText(getResources().getString(R.string.sharepassword_dialog));
			textStream.setTextSize(17);

			final EditText editTextStream = (EditText) layoutStream.findViewById(R.id.edittext);
			// Turns on the password field, its show-password label and the checkbox in this
			// layout.
			editTextStream.setVisibility(View.VISIBLE);
			editTextStream.setHint(getResources().getString(R.string.password_text_box));

			final TextView showPasswordViewStream = (TextView) layoutStream.findViewById(R.id.showPasswordTextView);
			showPasswordViewStream.setVisibility(View.VISIBLE);
			showPasswordViewStream.setTextSize(13);
			showPasswordViewStream.setText(getResources().getString(R.string.showpassword));

			final CheckBox checkboxStream = (CheckBox) layoutStream.findViewById(R.id.checkbox);
			checkboxStream.setVisibility(View.VISIBLE);

			// Toggle checkbox for show/hide password
			checkboxStream.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Checked removes the transformation so the text shows in plain form, and
					// unchecked puts password masking back. Both branches then place the cursor
					// after the last character.
					if (checkboxStream.isChecked()) {
						editTextStream.setTransformationMethod(null);
						editTextStream.setSelection(editTextStream.getText()
								.length());
					} else {

						editTextStream.setTransformationMethod(new PasswordTransformationMethod());
						editTextStream.setSelection(editTextStream.getText()
								.length());
					}

				}
			});

			AlertDialog.Builder adStream = new AlertDialog.Builder(getActivity());
			adStream.setView(layoutStream);

			// The listeners given here do nothing themselves; onShow below replaces the click
			// handling on both buttons.
			adStream.setPositiveButton(
					getResources().getString(R.string.continue_dialog),
					_streamEncryptionListener);
			adStream.setNegativeButton(
					getResources().getString(R.string.cancel_dialog),
					_streamEncryptionCancelListener);

			myStatusDialog = adStream.create();
			myStatusDialog.setCancelable(false);

			// The real button handlers are attached in onShow because getButton returns the
			// buttons only once the dialog is shown. Setting a View click listener on them removes
			// the automatic close, so the dialog stays open when a check fails.
			myStatusDialog.setOnShowListener(new OnShowListener() {
				@Override
				public void onShow(DialogInterface dialogInner) {
					AlertDialog dialog = (AlertDialog) dialogInner;
					Button continueButton = dialog
							.getButton(AlertDialog.BUTTON_POSITIVE);
					Button cancelButton = dialog
							.getButton(AlertDialog.BUTTON_NEGATIVE);

					continueButton.setOnClickListener(new View.OnClickListener()
							  {
						@Override
						public void onClick(View view) {
							// The entered text is written under dialogsharepassword before any
							// check runs, whatever the checks decide. apply() saves it in the
							// background.
							SharedPreferences sharedPref = MyDialogfileFragment.this
									.getActivity()
									.getSharedPreferences(
											"IBackupPrefFile",
											Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = sharedPref.edit();

							String file_password = editTextStream
									.getText().toString();

							editor.putString(
									"dialogsharepassword",
									file_password);
							editor.apply();

							// Checks run in order: empty, then a length of 6 to 20 inclusive, then
							// the character whitelist. For example, "abc12" (5 characters) fails
							// the length check, "abc 123" passes the length check but fails the
							// whitelist because of the space, and "abc123" passes all three. Each
							// failure hides the keyboard, shows a toast and leaves the dialog
							// open.
							if (file_password.isEmpty()) {
								InputMethodManager imm = (InputMethodManager) getActivity()
										.getSystemService(
												android.content.Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(
										editTextStream.getWindowToken(), 0);
								Utility.showToast(
										getActivity(),
										getResources()
												.getString(
														R.string.ERROR_EMPTY_PASSWORD));
							}
							else if (file_password.length() < 6 || file_password.length() > 20)
							{
								InputMethodManager imm = (InputMethodManager) getActivity()
										.getSystemService(
												android.content.Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(
										editTextStream.getWindowToken(), 0);
								Utility.showToast(
										getActivity(),
										getResources()
												.getString(
														R.string.ERROR_PASSWORD_LENGTH));
							}
							else
								{
								if (!checkPassword(file_password))
								{
									InputMethodManager imm = (InputMethodManager) getActivity()
											.getSystemService(
													android.content.Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(
											editTextStream.getWindowToken(), 0);
									Utility.showToast(
											getActivity(),
											"Password can only contain characters A-Z,a-z, 0-9 and /~`!@#$%^&*()-_+={}[]|;'<>,.?\"");
								}
								else
								{
									// On success the host type decides which showShareDialog runs,
									// and the dialog is then dismissed whatever the host type.
									if (fragment instanceof FileFragment)
									{
										((FileFragment) fragment).showShareDialog();
									}

									else if (fragment instanceof PagerFragment)
									{
										((PagerFragment) fragment).showShareDialog();
									}

									else if (fragment instanceof ThumbnailFragment)
									{
										((ThumbnailFragment) fragment).showShareDialog();
									}
									else if (fragment instanceof ThumbnailFragment_new) {
										((ThumbnailFragment_new) fragment).showShareDialog();
									}
									myStatusDialog.dismiss();

								}
						 }


						}
					});
					cancelButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {

							// Hides the keyboard using the Cancel button's window token, then
							// closes the dialog through myStatusDialog.
							InputMethodManager imm = (InputMethodManager) getActivity()
									.getSystemService(
											android.content.Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(
									view.getWindowToken(), 0);
							myStatusDialog.dismiss();

						}
					});
				}
			});
			return myStatusDialog;

		default:
			// Any dialogId without a case, including the 50 set by the no-argument constructor, gets
			// the parent's dialog.
			return super.onCreateDialog(savedInstanceState);
		}

	}
   
	/**
	 * Runs Utility.deleteAlldata on a new thread so the click handler doesn't wait for it. The
	 * method returns as soon as the thread starts, and nothing here waits for the deletion or
	 * reports when it ends.
	 */
	private void logOutFromApp() 
	{


        Runnable threadLogout = new Runnable() {

            @Override
            public void run() {
                Utility.deleteAlldata(oActivity.getApplicationContext());
            }
        };

        Thread thread = new Thread(threadLogout);
        thread.start();
		
	}
	
	/**
	 * Returns true only when every character is in the whitelist. An empty string also returns
	 * true, but the caller in case 33 rejects empty input before calling this.
	 */
	private boolean checkPassword(String password)
	{

		return TEXT_PASSWORD_PATTERN.matcher(password).matches();
	}

}
