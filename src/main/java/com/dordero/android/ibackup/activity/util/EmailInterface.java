/*
 * Builds and launches ACTION_SEND intents aimed at one chosen app, either to refer someone with a
 * link or to share file links. Each entry point reads the sender's name from the IBackupPrefFile
 * preferences. It then sends an HTML body built from an asset template when the target app accepts
 * text/html and is not excluded, or a plain list of links otherwise. readAssetFile reads the
 * templates, which are filled by replacing dollar-sign placeholders.
 */
package com.dordero.android.ibackup.activity.util;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.Html;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.ListIterator;

public class EmailInterface {

	public EmailInterface() {

	}

	/**
	 * True when the target's package is among the apps that resolve a default ACTION_SEND of type
	 * text/html; the match uses only the package name, not the activity class.
	 */
	private static boolean shouldSendMailContent(ComponentName cName,
			Context cContext) {
		final PackageManager pm = cContext.getPackageManager();
		final Intent emailIntent = new Intent();
		emailIntent.addCategory(Intent.CATEGORY_DEFAULT);
		emailIntent.setAction(Intent.ACTION_SEND);
		emailIntent.setType("text/html");
		List<ResolveInfo> resInfo = pm.queryIntentActivities(emailIntent, 0);
		ListIterator<ResolveInfo> li = resInfo.listIterator();
		while (li.hasNext()) {
			ResolveInfo info = li.next();
			if (info.activityInfo.applicationInfo.packageName.equals(cName
					.getPackageName()))
				return true;
		}
		return false;
	}

	/**
	 * Each placeholder is replaced everywhere it occurs; the refer link fills both $RLINK$ and
	 * $referlink$.
	 */
	private static String generateMailContentForRefer(Context mContext,
			String userName, String sURL) {
		String sMailContent = "";		
		sMailContent = sMailContent + readAssetFile("refer1.html", mContext);
		sMailContent = sMailContent.replace("$USERNAME$", userName);
		sMailContent = sMailContent.replace("$RLINK$", sURL);
		sMailContent = sMailContent.replace("$referlink$", sURL);		
		return sMailContent;
	}

	private static String generateContentForRefer(Context cContext, String sURL) {
		String sMailContent = "";
		sMailContent = sMailContent + " \n " + sURL + " \n ";
		return sMailContent;
	}

	public static void openMailIntentForRefer(ComponentName cName,
			Context cContext, String sReferURL) {
		SharedPreferences prefs = cContext.getSharedPreferences(
				"IBackupPrefFile", Context.MODE_PRIVATE);
		// Falls back to the username when no first name is stored.
		String sEmailName = prefs.getString("firstname", "");
		if (sEmailName.equals(""))
		{
			sEmailName = prefs.getString("username", "");
		}
			
		Intent mailIntent = new Intent(Intent.ACTION_SEND);
		mailIntent.setComponent(cName);
		mailIntent.putExtra(Intent.EXTRA_SUBJECT, sEmailName + " has invited you to use ");
		if (shouldSendMailContent(cName, cContext) && shouldSendForThisApp(cName)) {
			mailIntent.setType("text/html");
			mailIntent
					.putExtra(
							Intent.EXTRA_TEXT,
							Html.fromHtml(generateMailContentForRefer(
									cContext, sEmailName, sReferURL)));
		} else {
			mailIntent.setType("text/*");
			mailIntent.putExtra(Intent.EXTRA_TEXT,
					generateContentForRefer(cContext, sReferURL));
		}
		try {
			// NEW_TASK lets the intent start from a context that is not an Activity.
			mailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			cContext.startActivity(mailIntent);
		} catch (ActivityNotFoundException e) {
			Utility.showToast(cContext, "There are no email clients installed.");
		}
	}

	public static void openMailIntentForShare(ComponentName cName,
			Context cContext, String sURLArray[]) {
		// A null context returns silently, since both preferences and startActivity need it.
		if (cContext == null) {
			return;
		}

		SharedPreferences prefs = cContext.getSharedPreferences(
				"IBackupPrefFile", Context.MODE_PRIVATE);
		String firstName = prefs.getString("firstname", "");
		String lastName = prefs.getString("lastname", "");
		Intent mailIntent = new Intent(Intent.ACTION_SEND);
		mailIntent.setComponent(cName);

		// With neither first nor last name stored, the subject uses the username instead.
		if (firstName.equalsIgnoreCase("") && lastName.equalsIgnoreCase("")) {
			mailIntent.putExtra(Intent.EXTRA_SUBJECT, prefs.getString("username", "") + " shared files with you");
		} else {
			mailIntent.putExtra(Intent.EXTRA_SUBJECT, firstName + " " + lastName + " shared files with you");
		}

		if (shouldSendMailContent(cName, cContext) && shouldSendForThisApp(cName)) {
			mailIntent.setType("text/html");
			mailIntent
					.putExtra(
							Intent.EXTRA_TEXT,
							Html.fromHtml(generateMailContentForShare_template(
									cContext, sURLArray)));
		} else {
			mailIntent.setType("text/*");
			mailIntent.putExtra(Intent.EXTRA_TEXT,
					generateContentForShare(cContext, sURLArray));

		}
		try {
			mailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			cContext.startActivity(mailIntent);
		} catch (ActivityNotFoundException e) {
			Utility.showToast(cContext, "There are no email clients installed.");
		}
	}

	/**
	 * Returns false for any package whose name starts with a listed prefix, so such apps get the
	 * plain-text body.
	 */
	private static boolean shouldSendForThisApp(ComponentName compName) {
		boolean res = true;
		String packageNames[] = { "com.box.android" };
		for (int i = 0; i < packageNames.length; i++) {
			if (compName.getPackageName().startsWith(packageNames[i])) {
				res = false;
				break;
			}
		}
		return res;
	}

	private static String generateMailContentForShare(Context mContext,
			String sURLArray[]) {
		StringBuilder content = new StringBuilder();
		content.append(readAssetFile("header.txt", mContext));
		content.append(" <b> '" + getUsername(mContext) + "'</b> ");
		content.append(readAssetFile("footer.txt", mContext));
		int nFileCount = ArrayListContainer.getFilesForShare().size();
		// With more than one file queued for sharing, only odd indices are used, so {a, b, c, d}
		// yields b and d; with one file or none, every entry is appended.
		if (nFileCount > 1) {
			for (int i = 1; i < sURLArray.length; i = i + 2) {
				content.append(" " + sURLArray[i].toString() + " <br> <br>");
			}
		} else {
			for (int i = 0; i < sURLArray.length; i++) {
				content.append(" " + sURLArray[i].toString() + " <br> <br>");
			}
		}
		content.append(readAssetFile("end.txt", mContext));
		return content.toString();
	}

	/**
	 * Only the entry at index 1 is used, so the array needs at least two elements; it fills both
	 * $filelink$ and $file0$.
	 */
	private static String generateMailContentForShare_template(Context mContext, String sURLArray[]) {
		
		String sMailContent = "";
		String sUserName = getUsername(mContext);
		sMailContent = sMailContent + readAssetFile("share1.html", mContext);
		sMailContent = sMailContent.replace("$USERNAME$", sUserName + "");

		sMailContent = sMailContent.replace("$filelink$", sURLArray[1]);
		sMailContent = sMailContent.replace("$file0$", sURLArray[1]);

		return sMailContent;
	}

	private static String generateContentForShare(Context cContext,
			String sURLArray[]) {
		StringBuilder content = new StringBuilder();
		// Takes the odd indices, so {a, b, c, d} gives b and d.
		for (int i = 1; i < sURLArray.length; i = i + 2) {
			content.append(" " + sURLArray[i].toString() + " <br><br> ");
		}
		return content.toString();
	}

	private static String getUsername(Context mContext) {
		SharedPreferences prefs = mContext.getSharedPreferences(
				"IBackupPrefFile", Context.MODE_PRIVATE);
		return prefs.getString("username", "");
	}

	/**
	 * Lines are joined without separators. A missing or unreadable asset is logged and yields
	 * whatever text was read, possibly empty. Try-with-resources closes the stream.
	 */
	private static String readAssetFile(String sFileName, Context mContext) {
		StringBuilder body = new StringBuilder();
		try (InputStream inputStream = mContext.getAssets().open(sFileName)) {
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(inputStream));
			String nextLine;
			while ((nextLine = bufferedReader.readLine()) != null) {
				body.append(nextLine);
			}
		} catch (IOException e) {
			e.printStackTrace();

		}
		return body.toString();
	}
}
