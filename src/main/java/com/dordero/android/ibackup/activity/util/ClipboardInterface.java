/*
 * Fetches the system clipboard service through the given context and replaces its primary clip
 * with the link as plain text.
 */
package com.dordero.android.ibackup.activity.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/** Puts a share link on the clipboard. */
public class ClipboardInterface {

	public static void copyLink(Context context, String link) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		// "link" is only the clip's label; the previous clip is replaced.
		clipboard.setPrimaryClip(ClipData.newPlainText("link", link));
	}
}
