/*
 * Builds and launches an ACTION_SEND intent carrying file links, with a subject naming the user.
 * When the target component's package handles text/html sends and does not match the prefix in
 * isNotBoxApp, the body comes from the share1.html asset template. Otherwise it is a plain body
 * built from the odd-indexed fileIds entries. On API 29 and above the intent is wrapped in the
 * system chooser; below that a chooser is built from the resolved activities, minus packages
 * matching a skip list. An ActivityNotFoundException ends in a short toast.
 */
package app.backup;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Parcelable;
import android.text.Html;

import com.dordero.android.ibackup.activity.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

public class ShareIntentHelper {

    private static String buildPlainBody(Context context, String[] fileIds) {
        StringBuilder shareIntentBody = new StringBuilder();

        // fileIds is read in pairs, with the link at each odd index; {"a","x","b","y"} gives " x
        // <br><br>  y <br><br> ", keeping the literal tags.
        for (int i = 1; i < fileIds.length; i = i + 2) {
            shareIntentBody.append(" " + fileIds[i].toString() + " <br><br> ");
        }

        return shareIntentBody.toString();
    }

    private static String buildHtmlBody(Context context, String[] fileIds) {
        String emailbody = "";
        String template = readAsset("share1.html", context);

        // Only fileIds[1] is used, for both placeholders, so at least two entries are required; if
        // the asset could not be read the template, and so the body, is empty.
        emailbody = template.replace("$USERNAME$", "" + getUsername(context)).replace("$filelink$", fileIds[1]).replace("$file0$", fileIds[1]);

        return emailbody;
    }

    private static String getUsername(Context context) {
        SharedPreferences prefs = AppPreferences.getPreferences();
        return prefs.getString("username", "");
    }

    public static void share(ComponentName componentName, Context context, String[] fileIds) {
        // A null context returns silently, without a toast.
        if (context == null) {
            return;
        }

        SharedPreferences prefs = AppPreferences.getPreferences();
        String firstname = prefs.getString("firstname", "");
        String lastname = prefs.getString("lastname", "");

        Intent intent = new Intent(Intent.ACTION_SEND);

        intent.setType("text/plain");
        intent.setComponent(componentName);
        // Falls back to the username only when both names are empty; first name "A" with an empty
        // last name gives "A  shared files with you", with two spaces.
        intent.putExtra(Intent.EXTRA_SUBJECT, ((firstname.equalsIgnoreCase("") && lastname.equalsIgnoreCase("")) ? prefs.getString("username", "") + " shared files with you" : firstname + " " + lastname + " shared files with you"));

        if ((isDefaultHtmlHandler(componentName, context)) && (isNotBoxApp(componentName))) {
            intent.setType("text/html");
            intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(buildHtmlBody(context, fileIds)));
        } else {
            intent.setType("text/*");
            intent.putExtra(Intent.EXTRA_TEXT, buildPlainBody(context, fileIds));
        }

        try {
            // NEW_TASK lets startActivity work from a context that is not an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= 29) {
                intent = Intent.createChooser(intent, context.getResources().getText(R.string.share_with));

            } else {
                PackageManager pm = context.getPackageManager();
                List<Intent> targetedShareIntents = new ArrayList<Intent>();
                Set<String> set = new HashSet<String>();

                List<ResolveInfo> resInfo = pm.queryIntentActivities(intent, 0);
                for (ResolveInfo info : resInfo) {
                    String target = info.activityInfo.packageName;
                    // Targets are skipped by substring match on their package name; each remaining
                    // target gets a copy of the intent pinned to its package.
                    if ((target.contains("com.dordero.android")) || (target.contains("com.idrive.photos.android"))) {
                        continue;
                    }
                    if ((target.contains("facebook")) || (target.contains("twitter"))) {
                        continue;
                    }
                    if (target.contains("bluetooth"))
                        continue;
                    if (target.contains("dropbox")) {
                        continue;
                    }
                    if (info.activityInfo.packageName.contains("instagram"))
                        continue;
                    if (target.contains("vlc")) {
                        continue;
                    }
                    if (target.contains("skype")) {
                        continue;
                    }
                    Intent targetedShareIntent = new Intent(intent);
                    targetedShareIntent.setPackage(info.activityInfo.packageName);

                    set.add(info.activityInfo.packageName);
                    targetedShareIntents.add(targetedShareIntent);

                }

                ResolveInfo resolveInfo = pm.resolveActivity(intent, 0);
                // No default handler, or every target filtered out, takes the same toast path as a
                // missing handler.
                if ((resolveInfo == null) || (set.isEmpty())) {
                    throw new ActivityNotFoundException();
                }

                // If the default handler's package survived the filter, the intent is started
                // directly and no chooser is shown.
                if (set.contains(resolveInfo.activityInfo.packageName)) {
                    context.startActivity(intent);
                    return;
                }

                // set is non-empty here, so the list has at least one entry for remove(0); that
                // entry is the chooser's base intent and the rest become initial intents.
                Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), context.getResources().getText(R.string.share_with));
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));

                intent = chooserIntent;
            }
            // Starts either the system chooser or the hand-built one.
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Utility.showShortToast(context, "There are no email clients installed.");
        }
    }

    /**
     * Lines are joined without separators; on an IOException the text read so far, possibly empty,
     * is returned.
     */
    private static String readAsset(String assetName, Context context) {
        StringBuilder buf = new StringBuilder();
        InputStream json = null;
        try {
            json = context.getAssets().open(assetName);
            BufferedReader in = new BufferedReader(new InputStreamReader(json));
            String str;

            while ((str = in.readLine()) != null) {
                buf.append(str);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (json != null) {
                try {
                    json.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return buf.toString();
    }

    private static boolean isNotBoxApp(ComponentName componentName) {
        String[] boxApps = {"com.box.android"};
        for (int i = 0; i < boxApps.length; i++) {
            // Prefix match, so any package starting with the listed prefix counts.
            if (componentName.getPackageName().startsWith(boxApps[i])) {
                return false;
            }
        }

        return true;
    }

    /**
     * True when the component's package has an activity in the default category answering
     * ACTION_SEND with text/html.
     */
    private static boolean isDefaultHtmlHandler(ComponentName componentName, Context context) {
        PackageManager packageManager = context.getPackageManager();
        Intent browserIntent = new Intent();
        browserIntent.addCategory(Intent.CATEGORY_DEFAULT);
        browserIntent.setAction(Intent.ACTION_SEND);
        browserIntent.setType("text/html");

        List<ResolveInfo> list = packageManager.queryIntentActivities(browserIntent, 0);
        for (ListIterator<ResolveInfo> s = list.listIterator(); s.hasNext(); ) {
            ResolveInfo info = s.next();
            if (info.activityInfo.applicationInfo.packageName.equals(componentName.getPackageName())) {
                return true;
            }
        }

        return false;
    }
}
