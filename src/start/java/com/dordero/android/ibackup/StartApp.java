/*
 * Runs the app's launcher screen under Robolectric against the local server and records what it
 * ends up showing. start brings the server up, finds the launcher activity through the package
 * manager, and builds it with show through its whole lifecycle. While the current activity is
 * finishing and has started another with an explicit component, it follows on to that one. After
 * the main looper idles, printTexts walks the final screen's views to print their visible texts,
 * and the decor view is drawn, with native graphics so real pixels are rendered, into a PNG under
 * target.
 */
package com.dordero.android.ibackup;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import com.dordero.android.ibackup.activity.util.IBackupApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import localserver.LocalServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README: mvn -Pstart test): starts the local server, launches the manifest's launcher activity
 * with its Application under Robolectric, follows the screens it hands on to while it finishes (as a device would
 * show them), prints the texts on the screen and saves a PNG of it as target/start-screen.png. The Application is the
 * manifest's own (IBackupApplication), not the tests' (robolectric.properties).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = IBackupApplication.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Started before any activity is built, so requests made during the first screen's setup
        // find the server running.
        LocalServer.start();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The intent is limited to this package, so only the app's own launcher activities come
        // back; the first is used, and an empty list would throw at get(0).
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        Activity activity = show(launchers.get(0).activityInfo.name, launch);
        Intent next = shadowOf(activity).getNextStartedActivity();
        // An activity that finishes itself after starting an explicit next screen is followed; the
        // loop stops at the first one that stays open, starts nothing, or starts an intent without
        // a component.
        while (activity.isFinishing() && next != null && next.getComponent() != null) {
            activity = show(next.getComponent().getClassName(), next);
            next = shadowOf(activity).getNextStartedActivity();
        }
        // Runs posted main-thread work such as layout passes, so the decor view has its final size
        // and content before it is read and drawn.
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getName());
        printTexts(root);
        // The bitmap takes the decor view's laid-out size, which the 360 by 640 dp xhdpi
        // qualifiers bound at twice the dp, at most 720 by 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }

    private static Activity show(String className, Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(className).asSubclass(Activity.class);
        // setup() drives create, start, resume and visible, so the returned activity is laid out
        // and may already have finished or started another screen.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void printTexts(View view) {
        // A hidden or gone view is skipped with its whole subtree, so only what could be seen is
        // printed; blank texts are left out, and kept ones are trimmed and indented by two spaces.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) System.out.println("  " + text.toString().trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
