package app.backup;

import static app.backup.BrowserTestSupport.listed;
import static app.backup.BrowserTestSupport.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import localserver.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.cursor.BrowseCursor;
import com.dordero.android.ibackup.activity.FileListActivity;
import com.dordero.android.ibackup.activity.FileListFragment;
import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.util.ClearableEditText;
import androidx.fragment.app.DialogFragment;
import app.cursor.SearchCursor;
import app.dao.ShortcutDatabase;
import com.dordero.android.ibackup.activity.util.ArrayListContainer;
import com.dordero.android.ibackup.activity.util.ShareInfo;

/**
 * The file browser's jobs through the local server, each from the task or loader the list screen
 * (FileListActivity / FileListFragment) runs, with the arguments it passes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp") // a phone tall enough to show each folder's rows at once
public class FileBrowserJobsTest {

    private static final String BY_NAME = "fileinfo.iscurrentdevice DESC ,fileinfo.isdevice DESC ,fileinfo.filetype ,"
            + "case when fileinfo.uploadstatus='started' then 2 when fileinfo.uploadstatus='new' then 1 else 0 end DESC,"
            + "fileinfo.filename COLLATE NOCASE";
    private static final String NEWEST = BY_NAME.replace("fileinfo.filename COLLATE NOCASE", "fileinfo.lastmodifieddate DESC");

    private Context context;
    private Path files;
    private FileListActivity screen;

    @Before
    public void signIn() throws Exception {
        context = BrowserTestSupport.signIn();
        files = LocalServer.files();
    }

    private static List<String> names(BrowseCursor loader) {
        Cursor c = loader.loadInBackground();
        assertEquals("SUCCESS", loader.getResultMessage());
        List<String> names = new ArrayList<>();
        while (c.moveToNext()) names.add(c.getString(c.getColumnIndexOrThrow("filename")));
        c.close();
        return names;
    }

    /** FileListActivity as the notifications start it (drivepath, drivename), its list loaded. */
    private FileListFragment open(String path, String name) throws InterruptedException {
        Intent intent = new Intent(context, FileListActivity.class).putExtra("drivepath", path).putExtra("drivename", name);
        screen = Robolectric.buildActivity(FileListActivity.class, intent).setup().get();
        FileListFragment list = (FileListFragment) screen.getSupportFragmentManager().findFragmentById(R.id.id_listfragment);
        loaded(list);
        return list;
    }

    private static void loaded(FileListFragment list) throws InterruptedException {
        BrowserTestSupport.await(() -> list.isLoadFinished && !list.isLoadingList());
    }

    /** The names the list shows, top to bottom. */
    private static List<String> rows(FileListFragment list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.recyclerView.getChildCount(); i++) {
            names.add(((TextView) list.recyclerView.getChildAt(i).findViewById(R.id.listdata)).getText().toString());
        }
        return names;
    }

    private static View row(FileListFragment list, String name) {
        ShadowLooper.idleMainLooper(); // the list lays its rows out again after a change
        return list.recyclerView.getChildAt(rows(list).indexOf(name));
    }

    @Test
    public void job1_browsesCountsSortsRefreshesAndShowsAnEmptyFolder() throws Exception {
        Path dir = Files.createDirectories(files.resolve("Browse"));
        Files.createDirectories(dir.resolve("Empty"));
        Files.write(dir.resolve("b.txt"), "b".getBytes());
        Files.write(dir.resolve("a.txt"), "a".getBytes());
        Files.setLastModifiedTime(dir.resolve("a.txt"), FileTime.fromMillis(1_600_000_000_000L));
        Files.setLastModifiedTime(dir.resolve("b.txt"), FileTime.fromMillis(1_650_000_000_000L));

        FileListFragment list = open("/Browse", "Browse");
        assertEquals(List.of("Empty", "a.txt", "b.txt"), rows(list));
        assertEquals("1 Folder(s) , 2 File(s)", ((TextView) screen.findViewById(R.id.id_count)).getText().toString());

        Files.write(dir.resolve("c.txt"), "c".getBytes());
        shadowOf(screen).clickMenuItem(R.id.menu_refresh);
        loaded(list);
        assertEquals(List.of("Empty", "a.txt", "b.txt", "c.txt"), rows(list));
        assertEquals(View.VISIBLE, list.recyclerView.getVisibility());

        shadowOf(screen).clickMenuItem(R.id.menu_sort);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Newest - Oldest
        loaded(list);
        assertEquals(List.of("Empty", "c.txt", "b.txt", "a.txt"), rows(list));

        row(list, "Empty").performClick();
        loaded(list);
        assertEquals("/Browse/Empty", list.currentPath);
        assertEquals(List.of(), rows(list));
        assertEquals("No files", list.emptyView.getText().toString());
    }

    /** The open ActionDialogFragment's dialog (the list shows them under the tag "dialog"). */
    private android.app.Dialog dialog() {
        ShadowLooper.idleMainLooper();
        return ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
    }

    /** A long press starts the list's action mode with that row; taps add more rows; then the action. */
    private static void select(FileListFragment list, int action, String... names) {
        row(list, names[0]).performLongClick();
        for (int i = 1; i < names.length; i++) row(list, names[i]).performClick();
        list.actionModeCallback.onActionItemClicked(list.actionMode, new RoboMenuItem(action));
    }

    @Test
    public void job2_createsRenamesDeletesCopiesAndMovesOnTheServer() throws Exception {
        Path dir = Files.createDirectories(files.resolve("Ops/Dest")).getParent();
        for (String name : new String[] {"a.txt", "c.txt", "d.txt", "e.txt"}) Files.write(dir.resolve(name), name.getBytes());
        FileListFragment list = open("/Ops", "Ops");

        shadowOf(screen).clickMenuItem(R.id.menu_createFolder);
        android.app.Dialog folder = ShadowDialog.getLatestDialog();
        ((ClearableEditText) folder.findViewById(R.id.folderval)).setText("a:b");
        folder.findViewById(R.id.newfolder_ok).performClick();
        assertEquals("File/folder name cannot contain < > ` / ? | : * \" .", ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.menu_createFolder);
        folder = ShadowDialog.getLatestDialog();
        ((ClearableEditText) folder.findViewById(R.id.folderval)).setText("New");
        folder.findViewById(R.id.newfolder_ok).performClick();
        BrowserTestSupport.await(() -> rows(list).contains("New"));
        assertTrue(Files.isDirectory(dir.resolve("New")));

        select(list, R.id.id_rename, "a.txt");
        ((ClearableEditText) dialog().findViewById(R.id.renameval)).setText("b.txt");
        dialog().findViewById(R.id.rename_ok).performClick();
        BrowserTestSupport.await(() -> rows(list).contains("b.txt"));
        assertTrue(Files.exists(dir.resolve("b.txt")));

        select(list, R.id.id_delete, "New", "d.txt");
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        BrowserTestSupport.await(() -> !rows(list).contains("d.txt"));
        assertFalse(Files.exists(dir.resolve("New")) || Files.exists(dir.resolve("d.txt")));

        select(list, R.id.id_copy, "b.txt");
        row(list, "Dest").performClick();
        loaded(list);
        screen.findViewById(R.id.id_selectall).performClick(); // "Paste"
        BrowserTestSupport.await(() -> rows(list).contains("b.txt"));
        assertTrue(Files.exists(dir.resolve("Dest/b.txt")) && Files.exists(dir.resolve("b.txt")));

        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        loaded(list);
        select(list, R.id.id_cut, "e.txt");
        row(list, "Dest").performClick();
        loaded(list);
        screen.findViewById(R.id.id_selectall).performClick(); // "Move"
        BrowserTestSupport.await(() -> rows(list).contains("e.txt"));
        assertTrue(Files.exists(dir.resolve("Dest/e.txt")));
        assertFalse(Files.exists(dir.resolve("e.txt")));
    }

    @Test
    public void job3_starsAFileAndFindsItBySearch() throws Exception {
        Files.createDirectories(files.resolve("Work"));
        Files.write(files.resolve("Work/report.pdf"), "pdf".getBytes());
        Files.write(files.resolve("Work/notes.txt"), "n".getBytes());

        final String[] outcome = {null};
        String[] params = {LocalServer.username(), LocalServer.password(), "evs.storage.example", "", "", "1", "report.pdf,"};
        UpdateStarTask star = new UpdateStarTask(new ShareResultListener() {
            public void onSuccess(String result, String[] paths) { outcome[0] = "starred"; }
            public void onFailure(String message, String[] paths) { outcome[0] = message; }
        }, context, "0");
        star.executeOnExecutor(Runnable::run, params, new String[] {"/Work/report.pdf"});
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals("starred", outcome[0]);

        SearchCursor search = new SearchCursor(context, new ShortcutDatabase(context, Utility.getVersionCode(context)),
                "SELECT searchinfo._id,searchinfo.filename,searchinfo.referencefolder,searchinfo.isshortcut FROM searchinfo",
                null, "report");
        Cursor found = search.loadInBackground();
        assertEquals("SUCCESS", search.getResultMessage());
        assertEquals(1, found.getCount());
        found.moveToFirst();
        assertEquals("report.pdf", found.getString(found.getColumnIndexOrThrow("filename")));
        assertEquals("/Work", found.getString(found.getColumnIndexOrThrow("referencefolder")));
        assertEquals("1", found.getString(found.getColumnIndexOrThrow("isshortcut")));
        found.close();
    }

    @Test
    public void job5_restoresAFileToTheDownloadFolderWithTheUploadsBytes() throws Exception {
        byte[] data = new byte[300_000];
        new Random(7).nextBytes(data);
        Files.createDirectories(files.resolve("Music"));
        Files.write(files.resolve("Music/song.bin"), data);
        names(BrowserTestSupport.folderLoader(context, "/Music", BY_NAME));

        ArrayList<String> selected = new ArrayList<>();
        selected.add("/Music/song.bin");
        RestoreTask restore = new RestoreTask(context, token -> { }, selected, new ArrayList<>(), "0");
        run(restore);

        File restored = new File(Utility.getDownloadPath(context) + "/Music/song.bin");
        BrowserTestSupport.await(() -> restored.length() == data.length
                && "finished".equals(com.dordero.android.ibackup.activity.workmanager.FilesDownloadWorkManager.getTaskStatus("/Music/song.bin")));
        assertArrayEquals(data, Files.readAllBytes(restored.toPath()));
    }

    @Test
    public void job7_makesAShareLinkForTheChooser() throws Exception {
        Files.write(files.resolve("share.txt"), "s".getBytes());
        ArrayListContainer.getFilesForShare().clear();
        ArrayListContainer.getFilesForShare().add(new ShareInfo("/share.txt", "file", "share.txt", "N", "1"));
        final String[][] links = {null};
        ShareTask share = new ShareTask(context, new callback.ShareResultListener() {
            public void onShareResult(String[] entries) { links[0] = entries; }
            public void onNormalShare() { }
            public void onCopyPublicLink() { }
        });
        run(share, "NO", "");
        assertEquals("SUCCESS", share.getResultStatus());
        assertEquals("share.txt", links[0][0]);
        assertTrue(links[0][1], links[0][1].startsWith("https://"));
    }
}
