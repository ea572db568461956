/*
 * Checks, under Robolectric, which permission lists PermissionGroups gives the backup categories
 * and when PermissionHelper and StoragePermissions report them as held. The test grants shadow
 * permissions and switches the all-files app-op between ignored and allowed, asserting after each
 * change that the helpers follow it. It then sets the API level to Q to check the older storage
 * pair, and restores the real level in a finally block.
 */
package app.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.os.Build;

import app.permission2.PermissionGroups;
import app.permission2.StoragePermissions;
import category.PermissionType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Which Android permissions a backup category needs, and when the backup jobs see it as granted. */
@RunWith(RobolectricTestRunner.class)
public class PermissionRulesTest {

    @Test
    public void categoryNeedsAllItsPermissionsForTheRunningApiLevel() {
        Application app = RuntimeEnvironment.getApplication();
        assertArrayEquals(new String[]{"android.permission.MANAGE_EXTERNAL_STORAGE"},
                PermissionGroups.INSTANCE.getPermissions(PermissionType.MANAGE_STORAGE));
        assertArrayEquals(new String[]{"android.permission.READ_MEDIA_IMAGES"},
                PermissionGroups.INSTANCE.getPermissions(PermissionType.PHOTOS));

        // Holding only READ_CALL_LOG is not enough: the call-log check passes only once
        // WRITE_CALL_LOG is granted as well.
        shadowOf(app).grantPermissions("android.permission.READ_CALL_LOG");
        assertFalse(PermissionHelper.hasCallLogPermission(app));
        shadowOf(app).grantPermissions("android.permission.WRITE_CALL_LOG");
        assertTrue(PermissionHelper.hasCallLogPermission(app));

        // All-files access covers storage and every media category, though READ_MEDIA_IMAGES is not held.
        ShadowEnvironment.addExternalDir("sdcard"); // a phone's shared storage, which Robolectric leaves out
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        int uid = app.getApplicationInfo().uid;
        // MODE_IGNORED denies the all-files app-op for this uid and package, so both the storage
        // check and the Photos category report false until the mode becomes MODE_ALLOWED.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid, app.getPackageName(), AppOpsManager.MODE_IGNORED);
        assertFalse(PermissionHelper.hasStoragePermission(app));
        assertFalse(StoragePermissions.INSTANCE.hasCategories(app, PermissionType.PHOTOS));
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        assertTrue(PermissionHelper.hasStoragePermission(app));
        assertTrue(StoragePermissions.INSTANCE.hasCategories(app, PermissionType.PHOTOS));

        // Saves the real level so the finally block can put it back; otherwise later tests in the
        // same run would still see API level Q.
        int sdk = Build.VERSION.SDK_INT;
        // ReflectionHelpers overwrites the final static field, so getPermissions sees API level Q
        // and returns the read/write storage pair instead of all-files access.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        try {
            assertArrayEquals(new String[]{"android.permission.READ_EXTERNAL_STORAGE",
                            "android.permission.WRITE_EXTERNAL_STORAGE"},
                    PermissionGroups.INSTANCE.getPermissions(PermissionType.MANAGE_STORAGE));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
