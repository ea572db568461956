/*
 * Tests the music and other-files pickers with a signed-in, Wi-Fi context from BackupTestSupport.
 * Songs come from OneSongMediaStore, registered under MediaStore's authority before each test,
 * while other files are real files on Robolectric's external storage. The first two tests pick an
 * item, let the picker queue it, and run UtilityBackupAll.Backupnext for that category, then wait
 * until the same bytes appear on LocalServer under the device label. The third test only checks
 * that opening a checked folder shows its files checked.
 */
package com.dordero.android.ibackup.activity.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;


import app.backup.Utility;

import com.dordero.android.ibackup.activity.BackupTestSupport;
import com.dordero.android.ibackup.activity.BackupallActivtiy;
import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.util.UtilityBackupAll;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import localserver.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** Job 2: a song picked in the music picker, or a file in the other-files picker, is queued for its category and uploaded with the backup. */
@RunWith(RobolectricTestRunner.class)
public class MusicPickerUploadTest {

    /** The phone's audio table with one song (Robolectric has no MediaStore). */
    public static class OneSongMediaStore extends ContentProvider {
        /**
         * Set by the test before the picker is created. query dereferences it, so a query made
         * before it is set throws.
         */
        static File song;

        /**
         * Builds a cursor with exactly the requested columns. Known audio columns are filled from
         * the song file, and every other column reads 1. The row is added only when the URI path
         * contains "/audio/", so other tables under this authority come back empty but with the
         * same columns. Selection, arguments and sort order are ignored.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                switch (projection[i]) {
                    case MediaStore.Audio.Media._ID: row[i] = 1L; break;
                    case MediaStore.Audio.Media.DATA: row[i] = song.getPath(); break;
                    case MediaStore.Audio.Media.DISPLAY_NAME: row[i] = song.getName(); break;
                    case MediaStore.Audio.Media.SIZE: row[i] = song.length(); break;
                    case MediaStore.Audio.Media.ALBUM: row[i] = "Live"; break;
                    default: row[i] = 1L;
                }
            }
            if (uri.getPath().contains("/audio/")) cursor.addRow(row);
            return cursor;
        }

        /**
         * The remaining operations do nothing: insert returns null, and delete and update report
         * zero rows.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private Context context;

    @Before
    public void signIn() {
        context = BackupTestSupport.signedInOnWifi();
        Robolectric.setupContentProvider(OneSongMediaStore.class, MediaStore.AUTHORITY);
    }

    /**
     * After the wait, the condition is checked again with an assertion, so the test fails right
     * here if it never became true.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        BackupTestSupport.await(done);
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void aSongPickedInTheMusicPickerIsUploadedToTheDevicesMusicFolder() throws Exception {
        File folder = new File(context.getFilesDir(), "Music/Rock");
        folder.mkdirs();
        File song = new File(folder, "anthem.mp3");
        // Each byte is i*17 cut to 8 bits. For example, i=16 gives 272, which is stored as 16. A
        // reordered or partial upload would therefore not match.
        byte[] bytes = new byte[48000];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 17);
        Files.write(song.toPath(), bytes);
        OneSongMediaStore.song = song;

        MusicFilesUploadActivity picker = Robolectric.buildActivity(MusicFilesUploadActivity.class).setup().get();
        ListView list = picker.findViewById(R.id.listView1);
        // the folders with music, then the songs of the tapped folder
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // a key other than Back (here the volume) is left to the system
        assertFalse(picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        // Tapping the only folder row lists its songs. The wait requires the done button and a
        // single item whose path is this song's.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        waitFor(() -> picker.findViewById(R.id.id_done) != null && list.getAdapter().getCount() == 1
                && ((MusicFilesUploadActivity.MusicFileItem) list.getAdapter().getItem(0)).getPath().equals(song.getPath()));
        // Tapping the song row selects it, and done queues it for the Music category.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        picker.findViewById(R.id.id_done).performClick();

        // the main screen's backup of the Music category
        UtilityBackupAll.Backupnext(context, "Music");
        // The song's folders below the files directory, Music/Rock, are kept under the device
        // label on the server.
        Path stored = LocalServer.files().resolve(Utility.getDeviceLabel(context) + "/Music/Rock/anthem.mp3");
        waitFor(() -> Files.exists(stored) && stored.toFile().length() == bytes.length);
        assertArrayEquals(bytes, Files.readAllBytes(stored));
    }

    @Test
    public void aFilePickedInTheOtherFilesPickerIsUploadedToTheDevicesOtherFilesFolder() throws Exception {
        ShadowEnvironment.addExternalDir("sdcard");
        File documents = new File(Environment.getExternalStorageDirectory(), "Documents");
        documents.mkdirs();
        Files.write(new File(documents, "plan.txt").toPath(), "the plan".getBytes());

        // the main screen's Other Files row opens the picker: the phone's folders, the tapped one's files
        OtherFilesUploadActivity picker = Robolectric.buildActivity(OtherFilesUploadActivity.class,
                new Intent(context, OtherFilesUploadActivity.class).putExtra("launchedFrom", "backupall")).setup().get();
        ListView list = picker.findViewById(R.id.listView1);
        // The root lists the external storage folders, and Documents is expected at row 0 or else
        // at row 1.
        int folder = name(list, 0).equals("Documents") ? 0 : 1;
        list.performItemClick(list.getAdapter().getView(folder, null, list), folder, folder);
        waitFor(() -> list.getAdapter().getCount() == 1 && name(list, 0).equals("plan.txt"));
        // populateItems lays out the ListView's child views so getChildAt returns a real row,
        // whose check area is then clicked.
        shadowOf(list).populateItems();
        list.getChildAt(0).findViewById(R.id.ck_rllayout).performClick();
        picker.findViewById(R.id.id_upload).performClick();
        waitFor(picker::isFinishing);

        UtilityBackupAll.Backupnext(context, "OtherFiles");
        // The key passed to Backupnext is "OtherFiles", while on the server the folder is "Other
        // Files", with a space.
        Path stored = LocalServer.files().resolve(Utility.getDeviceLabel(context) + "/Other Files/Documents/plan.txt");
        waitFor(() -> Files.exists(stored) && stored.toFile().length() == 8);
        assertArrayEquals("the plan".getBytes(), Files.readAllBytes(stored));
    }

    @Test
    public void aCheckedFolderOpenedInTheOtherFilesPickerShowsItsFilesChecked() throws Exception {
        File reports = new File(Environment.getExternalStorageDirectory(), "Reports");
        reports.mkdirs();
        // Three hundred files, so the opened folder's count of 300 shows that the whole folder was
        // listed.
        for (int i = 0; i < 300; i++) {
            Files.write(new File(reports, "report" + i + ".txt").toPath(), "the report".getBytes());
        }
        BackupTestSupport.allFilesAccess(context);

        // the backup screen's Other Files row opens the picker; the Reports row checked, then opened: its files show checked
        BackupallActivtiy main = BackupTestSupport.backupScreen(BackupTestSupport.dashboard());
        ListView rows = main.findViewById(R.id.mylistview);
        shadowOf(rows).populateItems();
        // Row 7 of the backup screen is the Other Files row. Tapping it starts the picker for a
        // result, and that intent builds the picker.
        rows.performItemClick(rows.getChildAt(7), 7, 7);
        OtherFilesUploadActivity picker = Robolectric.buildActivity(OtherFilesUploadActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        ListView list = picker.findViewById(R.id.listView1);
        int folder = 0;
        while (!name(list, folder).equals("Reports")) folder++;
        shadowOf(list).populateItems();
        // The folder row is checked before it is opened, and the expectation is that its files
        // inherit the check.
        list.getChildAt(folder).findViewById(R.id.ck_rllayout).performClick();
        list.performItemClick(list.getAdapter().getView(folder, null, list), folder, folder);
        waitFor(() -> list.getAdapter().getCount() == 300);

        // Only the first file's row is checked, as a sample of the 300.
        assertTrue(((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.CheckBox01)).isChecked());
    }

    /**
     * Builds a fresh row view for the position and reads its name label, so it does not depend on
     * which children the ListView has laid out.
     */
    private static String name(ListView list, int row) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.filefoldername)).getText().toString();
    }
}
