/*
 * Drives the file browser end to end under Robolectric against the local server, whose folder on
 * disk each test fills before opening a screen and inspects afterwards. Before every test signIn
 * reaches the signed-in, trusted state; open then goes to the file list, taps a folder and waits
 * with loaded until that listing is done, storing the list's activity in screen for later menus,
 * dialogs and started intents. rows and row read the list's laid-out children by name, select
 * builds a selection in action mode and fires an action on it, and dialog finds the fragment
 * dialog that an action opened. Each test covers one job: browsing, server-side edits, shortcuts
 * and search, details and versions, restores, photos, sharing, and account settings.
 */
package app.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.dordero.android.ibackup.activity.BackupTestSupport;
import com.dordero.android.ibackup.activity.DashboardActivity;
import com.dordero.android.ibackup.activity.FileDetailFragment;
import com.dordero.android.ibackup.activity.FileListActivity;
import com.dordero.android.ibackup.activity.FileListFragment;
import com.dordero.android.ibackup.activity.PagerActivity;
import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.SearchListActivity;
import com.dordero.android.ibackup.activity.ShortcutActivity;
import com.dordero.android.ibackup.activity.ThumbnailActivity;
import com.dordero.android.ibackup.activity.trustedDevice.TrustedDeviceActivity;
import com.dordero.android.ibackup.activity.util.ClearableEditText;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import localserver.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The file browser's jobs through the local server, each from the screen the program opens: the signed-in launcher's
 * dashboard, its Files entry (the account's root), a folder tapped there, and the screens it leads to.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp") // a phone tall enough to show each folder's rows at once
public class FileBrowserJobsTest {

    /**
     * The application context from the shared sign-in, used later for the download folder,
     * WorkManager and the app's preferences.
     */
    private Context context;
    /**
     * The folder on disk that the local server serves as the account's files; tests create content
     * under it and check results in it, and its sibling state folder holds the server's index and
     * account records.
     */
    private Path files;
    /**
     * Set by open, so open must run before any helper or step that reads it; its menus, fragment
     * manager and started intents are what the tests drive.
     */
    private FileListActivity screen;

    @Before
    public void signIn() throws Exception {
        // Every test starts signed in with a trusted device; job4 turns trust off again on its
        // first line.
        context = BrowserTestSupport.signIn();
        files = LocalServer.files();
    }

    /** The file list as the program opens it (dashboard, Files), then the folder of that name tapped, its list loaded. */
    private FileListFragment open(String name) throws InterruptedException {
        screen = BackupTestSupport.files();
        FileListFragment list = (FileListFragment) screen.getSupportFragmentManager().findFragmentById(R.id.id_listfragment);
        BackupTestSupport.tap(list, name);
        // Without this wait the rows read next could still be the root's or none at all, since the
        // tapped folder's listing arrives from the server later.
        loaded(list);
        return list;
    }

    private static void loaded(FileListFragment list) throws InterruptedException {
        // Polls until the list reports its last load finished and no list load is running; tests
        // call it after every navigation, refresh, sort and Back press that reloads.
        BackupTestSupport.await(() -> list.isLoadFinished && !list.isLoadingList());
    }

    /** The names the list shows, top to bottom. */
    private static List<String> rows(FileListFragment list) {
        List<String> names = new ArrayList<>();
        // Only children the RecyclerView has laid out are read, which is why the class asks for a
        // tall screen: every row of a folder has to be on screen to be listed here.
        for (int i = 0; i < list.recyclerView.getChildCount(); i++) {
            names.add(((TextView) list.recyclerView.getChildAt(i).findViewById(R.id.listdata)).getText().toString());
        }
        return names;
    }

    private static View row(FileListFragment list, String name) {
        ShadowLooper.idleMainLooper(); // the list lays its rows out again after a change
        // indexOf gives -1 for a missing name and getChildAt(-1) returns null, so a later click on
        // a row that is not shown fails with a NullPointerException.
        return list.recyclerView.getChildAt(rows(list).indexOf(name));
    }

    @Test
    public void job1_browsesCountsSortsRefreshesAndShowsAnEmptyFolder() throws Exception {
        Path dir = Files.createDirectories(files.resolve("Browse"));
        Files.createDirectories(dir.resolve("Empty"));
        Files.write(dir.resolve("b.txt"), "b".getBytes());
        Files.write(dir.resolve("a.txt"), "a".getBytes());
        // a.txt gets the earlier time and b.txt the later one, so newest-first puts b.txt above
        // a.txt although a.txt was written last.
        Files.setLastModifiedTime(dir.resolve("a.txt"), FileTime.fromMillis(1_600_000_000_000L));
        Files.setLastModifiedTime(dir.resolve("b.txt"), FileTime.fromMillis(1_650_000_000_000L));

        FileListFragment list = open("Browse");
        assertEquals("/Browse", list.pathText.getText().toString());
        // With no sort chosen yet, the folder comes before the files and the files are in name
        // order.
        assertEquals(List.of("Empty", "a.txt", "b.txt"), rows(list));
        assertEquals("1 Folder(s) , 2 File(s)", ((TextView) screen.findViewById(R.id.id_count)).getText().toString());
        // the server's 24-hour time (a.txt: 12:26 in UTC) shows as such, not as 00:26
        assertEquals(new java.text.SimpleDateFormat("dd/MM/yyyy hh:mm a", java.util.Locale.ENGLISH).format(new java.util.Date(1_600_000_000_000L)),
                ((TextView) row(list, "a.txt").findViewById(R.id.lmd)).getText().toString());

        // c.txt is added on disk after the list loaded; the refresh menu reloads from the server
        // and the new row lands in name order at the end.
        Files.write(dir.resolve("c.txt"), "c".getBytes());
        shadowOf(screen).clickMenuItem(R.id.menu_refresh);
        loaded(list);
        assertEquals(List.of("Empty", "a.txt", "b.txt", "c.txt"), rows(list));
        // After the reload the list itself is shown, not its empty view.
        assertEquals(View.VISIBLE, list.recyclerView.getVisibility());

        shadowOf(screen).clickMenuItem(R.id.menu_sort);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Newest - Oldest
        loaded(list);
        // Newest first by modification time: c.txt, written just now, tops the files, then b.txt,
        // then a.txt, while the folder stays above them.
        assertEquals(List.of("Empty", "c.txt", "b.txt", "a.txt"), rows(list));

        row(list, "a.txt").performLongClick(); // Back while selecting ends the selection and stays in the folder
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Action mode is over after Back, so a plain tap on a folder row opens it instead of
        // adding it to a selection.
        row(list, "Empty").performClick();
        loaded(list);
        // currentPath is the server path of the opened folder and matches the path text above the
        // list.
        assertEquals("/Browse/Empty", list.currentPath);
        assertEquals("/Browse/Empty", list.pathText.getText().toString());
        // An empty folder lays out no rows and the list's empty view carries the message instead.
        assertEquals(List.of(), rows(list));
        assertEquals("No files", list.emptyView.getText().toString());
    }

    /** The open ActionDialogFragment's dialog (the list shows them under the tag "dialog"). */
    private android.app.Dialog dialog() {
        // Idles first so a dialog posted by the last click is showing; if no fragment has that
        // tag, findFragmentByTag returns null and the call throws.
        ShadowLooper.idleMainLooper();
        return ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
    }

    /** A long press starts the list's action mode with that row; taps add more rows; then the action. */
    private static void select(FileListFragment list, int action, String... names) {
        // The long press must come first: it starts action mode, and only while that is active do
        // the plain clicks that follow add rows instead of opening them.
        row(list, names[0]).performLongClick();
        for (int i = 1; i < names.length; i++) row(list, names[i]).performClick();
        // The action is sent to the callback directly with a fake menu item carrying its id,
        // instead of through the action bar's menu.
        list.actionModeCallback.onActionItemClicked(list.actionMode, new RoboMenuItem(action));
    }

    @Test
    public void job2_createsRenamesDeletesCopiesAndMovesOnTheServer() throws Exception {
        // Creating Ops/Dest makes both folders at once; getParent gives Ops, the folder the test
        // works in, with Dest as the later paste target.
        Path dir = Files.createDirectories(files.resolve("Ops/Dest")).getParent();
        // Each file holds its own name as content.
        for (String name : new String[] {"a.txt", "c.txt", "d.txt", "e.txt"}) Files.write(dir.resolve(name), name.getBytes());
        // A file inside a folder nested in Dest, opened and then deleted at the end of the test.
        Files.write(Files.createDirectories(dir.resolve("Dest/Bob's")).resolve("x.txt"), "x".getBytes());
        FileListFragment list = open("Ops");

        shadowOf(screen).clickMenuItem(R.id.menu_createFolder);
        android.app.Dialog folder = ShadowDialog.getLatestDialog();
        ((ClearableEditText) folder.findViewById(R.id.folderval)).setText("a:b");
        // The colon makes the app refuse the name with a toast listing the characters it does not
        // allow.
        folder.findViewById(R.id.newfolder_ok).performClick();
        assertEquals("File/folder name cannot contain < > ` / ? | : * \" .", ShadowToast.getTextOfLatestToast());
        // The create dialog is opened anew for a name that is accepted.
        shadowOf(screen).clickMenuItem(R.id.menu_createFolder);
        folder = ShadowDialog.getLatestDialog();
        ((ClearableEditText) folder.findViewById(R.id.folderval)).setText("New");
        folder.findViewById(R.id.newfolder_ok).performClick();
        // Polls until the reloaded list shows the folder; the disk check then shows it was made on
        // the server, not only in the list.
        BackupTestSupport.await(() -> rows(list).contains("New"));
        assertTrue(Files.isDirectory(dir.resolve("New")));

        // Renaming a.txt to b.txt frees the name a.txt and gives the file name used by the copy
        // below.
        select(list, R.id.id_rename, "a.txt");
        ((ClearableEditText) dialog().findViewById(R.id.renameval)).setText("b.txt");
        dialog().findViewById(R.id.rename_ok).performClick();
        BackupTestSupport.await(() -> rows(list).contains("b.txt"));
        // The renamed file now sits in Ops on the server's disk.
        assertTrue(Files.exists(dir.resolve("b.txt")));

        // A folder and a file selected together are deleted in one action once the confirmation's
        // positive button is pressed.
        select(list, R.id.id_delete, "New", "d.txt");
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        BackupTestSupport.await(() -> !rows(list).contains("d.txt"));
        // Neither path is left on the server's disk.
        assertFalse(Files.exists(dir.resolve("New")) || Files.exists(dir.resolve("d.txt")));

        select(list, R.id.id_copy, "b.txt");
        // In copy mode, tapping a folder browses into it as the target instead of opening it
        // normally.
        row(list, "Dest").performClick();
        loaded(list);
        // The bar's title shows the copy target mode while the destination is browsed.
        assertEquals("Copy to", screen.getSupportActionBar().getTitle().toString());
        screen.findViewById(R.id.id_selectall).performClick(); // "Paste"
        BackupTestSupport.await(() -> rows(list).contains("b.txt"));
        // A copy leaves the source in Ops, unlike the move below.
        assertTrue(Files.exists(dir.resolve("Dest/b.txt")) && Files.exists(dir.resolve("b.txt")));

        // Back leaves Dest for Ops and the list reloads there before the next selection.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        loaded(list);
        select(list, R.id.id_cut, "e.txt");
        // Cut mode browses into Dest the same way, and the same button then moves instead of
        // pasting.
        row(list, "Dest").performClick();
        loaded(list);
        screen.findViewById(R.id.id_selectall).performClick(); // "Move"
        BackupTestSupport.await(() -> rows(list).contains("e.txt"));
        assertTrue(rows(list).contains("e.txt"));
        assertTrue(Files.exists(dir.resolve("Dest/e.txt")));
        // The move removed the source from Ops on the server.
        assertFalse(Files.exists(dir.resolve("e.txt")));

        // A folder opened, deleted and made again under its name lists nothing of the deleted one.
        row(list, "Bob's").performClick();
        // The nested folder's listing, with x.txt, is loaded before Back returns to Dest.
        loaded(list);
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        loaded(list);
        // The folder, whose name holds an apostrophe, is deleted from Dest after confirmation.
        select(list, R.id.id_delete, "Bob's");
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        BackupTestSupport.await(() -> !rows(list).contains("Bob's"));
        shadowOf(screen).clickMenuItem(R.id.menu_createFolder);
        folder = ShadowDialog.getLatestDialog();
        ((ClearableEditText) folder.findViewById(R.id.folderval)).setText("Bob's");
        folder.findViewById(R.id.newfolder_ok).performClick();
        // A new folder is created under exactly the same name once the deleted one has left the
        // list.
        BackupTestSupport.await(() -> rows(list).contains("Bob's"));
        row(list, "Bob's").performClick();
        loaded(list);
        // Opening the new folder shows no rows, so x.txt from the listing seen before the delete
        // does not come back.
        assertEquals(List.of(), rows(list));
    }

    /** The names a list screen's ListView shows (each row as its adapter makes it; the count footer has none). */
    private static List<String> shown(android.widget.ListView view, int nameId) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            // getView is called with no view to recycle, so each row is built from the adapter
            // even if the ListView has not laid it out; rows without the nameId view are skipped.
            TextView name = view.getAdapter().getView(i, null, view).findViewById(nameId);
            if (name != null) names.add(name.getText().toString());
        }
        return names;
    }

    @Test
    public void job3_starsAFileListsTheStarredAndFindsItBySearch() throws Exception {
        Path dir = Files.createDirectories(files.resolve("Work"));
        Files.write(dir.resolve("report.pdf"), "pdf".getBytes());
        Files.write(dir.resolve("notes.txt"), "n".getBytes());
        FileListFragment list = open("Work");
        // The shortcut action on one file answers with a toast at once, while the server's record
        // is written separately.
        select(list, R.id.id_shortcut, "report.pdf");
        assertEquals("Added to Shortcuts", ShadowToast.getTextOfLatestToast());
        java.util.Properties index = new java.util.Properties();
        // The server keeps stars in an index file beside the files folder; this polls it until the
        // file's path has an entry beginning with "1|", and a read failure, such as the file not
        // existing yet, just means try again.
        BackupTestSupport.await(() -> {
            try (java.io.Reader in = Files.newBufferedReader(files.resolveSibling("state/index.properties"))) {
                index.load(in);
            } catch (java.io.IOException e) {
                return false;
            }
            return index.getProperty("/Work/report.pdf", "").startsWith("1|");
        });

        // the list's Home item leads back to the dashboard, whose starred entry lists it
        shadowOf(screen).clickMenuItem(R.id.menu_home);
        // Robolectric only records started intents, so the Home intent is built into a real
        // dashboard to keep going.
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        dashboard.findViewById(R.id.id_dashboard_starred).performClick();
        Intent toStarred = shadowOf(dashboard).getNextStartedActivity();
        // The dashboard's starred entry leads to the shortcut list screen.
        assertEquals(ShortcutActivity.class.getName(), toStarred.getComponent().getClassName());
        ShortcutActivity starred = Robolectric.buildActivity(ShortcutActivity.class, toStarred).setup().get();
        android.widget.ListView shortcuts = starred.findViewById(R.id.shortcutlist);
        // Polls until the adapter is set and has a named row, as the shortcut list fills from the
        // server after setup.
        BackupTestSupport.await(() -> shortcuts.getAdapter() != null && !shown(shortcuts, R.id.filefoldername).isEmpty());
        assertEquals(List.of("report.pdf"), shown(shortcuts, R.id.filefoldername));

        // the query as the platform's search dialog, which the list's Search item opens (none under Robolectric), hands it on
        Intent query = new Intent(Intent.ACTION_SEARCH).putExtra(android.app.SearchManager.QUERY, "report");
        // The search screen is built straight from a search intent carrying the query.
        SearchListActivity search = Robolectric.buildActivity(SearchListActivity.class, query).setup().get();
        android.widget.ListView results = search.findViewById(R.id.searchlist);
        BackupTestSupport.await(() -> results.getAdapter() != null && !shown(results, R.id.filefoldername).isEmpty());
        // Only report.pdf matches; notes.txt in the same folder is not among the results.
        assertEquals(List.of("report.pdf"), shown(results, R.id.filefoldername));
    }

    /** Another device uploads a new version of a file (the server's postFile). */
    private static void upload(String folder, String name, byte[] data) throws Exception {
        // Posts the bytes to the server's postFile endpoint as another device would, with the
        // account's credentials and the target in request headers; the folder is URL-encoded while
        // the file name is sent as it is.
        javax.net.ssl.HttpsURLConnection c = (javax.net.ssl.HttpsURLConnection)
                new java.net.URL("https://evs.storage.example/sc/evs/postFile").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("uid", LocalServer.username());
        c.setRequestProperty("pwd", LocalServer.password());
        c.setRequestProperty("p", java.net.URLEncoder.encode(folder, "UTF-8"));
        c.setRequestProperty("file_name", name);
        c.setRequestProperty("file_size", String.valueOf(data.length));
        try (java.io.OutputStream out = c.getOutputStream()) {
            out.write(data);
        }
        // Reading the response finishes the exchange, and its body has to contain SUCCESS.
        assertTrue(new String(c.getInputStream().readAllBytes()).contains("SUCCESS"));
    }

    /**
     * The large-land qualifiers give the two-pane layout, where tapping a file shows its details
     * in a fragment beside the list instead of on a new screen.
     */
    @Test
    @Config(qualifiers = "large-land")
    public void job4_showsPropertiesAndVersionsBesideTheListAndRestoresAnOlderVersion() throws Exception {
        BackupTestSupport.trusted(false); // a phone the account does not trust
        Path dir = Files.createDirectories(files.resolve("Plans"));
        // The file on disk is the first version and the upload adds a second, longer one, so the
        // server holds two versions.
        Files.write(dir.resolve("plan.txt"), "first draft".getBytes());
        upload("/Plans/", "plan.txt", "second draft, longer".getBytes());
        FileListFragment list = open("Plans");

        row(list, "plan.txt").performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.id_detailfragment) instanceof FileDetailFragment);
        assertEquals("plan.txt", ((TextView) screen.findViewById(R.id.id_detail_name)).getText().toString());
        // The info line ends with the version count the upload produced.
        assertTrue(((TextView) screen.findViewById(R.id.id_detail_info)).getText().toString().endsWith("Version 2"));

        screen.findViewById(R.id.id_detail_versions).performClick();
        ShadowLooper.idleMainLooper();
        // The versions dialog is found by its tag and its list fills from the server, so the test
        // waits for both rows.
        DialogFragment versions = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("versions");
        android.widget.ListView rows = versions.getDialog().findViewById(android.R.id.list);
        BackupTestSupport.await(() -> rows.getAdapter().getCount() == 2);
        // Row 0 is the latest version, its item being the list of its column values; row 1 holds
        // version 1.
        assertEquals(List.of("2", "Latest", "0"), rows.getItemAtPosition(0));
        assertEquals("1", ((List<?>) rows.getItemAtPosition(1)).get(0));
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1); // the older version
        // the code mailed for an untrusted device is asked for first, then the restore goes on
        Intent[] asked = new Intent[1];
        // getNextStartedActivity consumes each intent it returns, so the matching one is kept in a
        // one-element array that the lambda can assign and the following steps can read.
        BackupTestSupport.await(() -> (asked[0] = shadowOf(screen).getNextStartedActivity()) != null
                && asked[0].getComponent().getClassName().equals(TrustedDeviceActivity.class.getName()));
        assertTrue("the code screen opens", asked[0] != null);
        TrustedDeviceActivity trust = Robolectric.buildActivity(TrustedDeviceActivity.class, asked[0]).setup().get();
        ((TextView) trust.findViewById(R.id.otp_edit_text)).setText(LocalServer.code("trusted"));
        trust.findViewById(R.id.verify_button).performClick();
        BackupTestSupport.await(trust::isFinishing);
        // The finished screen's result is handed back to the list activity by hand, which lets the
        // paused restore go on.
        shadowOf(screen).receiveResult(asked[0], shadowOf(trust).getResultCode(), shadowOf(trust).getResultIntent());

        // The restore writes under the app's download folder with the server path appended.
        File restored = new File(Utility.getDownloadPath(context) + "/Plans/plan.txt");
        // Waiting for the first version's length tells it apart from the longer second version.
        BackupTestSupport.await(() -> restored.length() == "first draft".length());
        assertEquals("first draft", new String(Files.readAllBytes(restored.toPath())));
    }

    @Test
    public void job5_restoresWithProgressCancelsAndRestoresTheUploadsBytesAndAFolder() throws Exception {
        byte[] data = new byte[300_000];
        // A seeded fill gives the same 300,000 varied bytes on every run, so a byte-for-byte
        // comparison catches any damage in transfer.
        new Random(7).nextBytes(data);
        Path dir = Files.createDirectories(files.resolve("Music"));
        Files.write(dir.resolve("song.bin"), data);
        // A 40,000,000-byte file of zeros, so its restore is still running when the test cancels
        // it.
        Files.write(dir.resolve("video.bin"), new byte[40_000_000]);
        Files.write(Files.createDirectories(dir.resolve("Album")).resolve("track.bin"), "track".getBytes());
        FileListFragment list = open("Music");
        View bottom = list.getView().findViewById(R.id.bottom_progress_bar);

        // The row's own restore button starts a restore of that single file.
        row(list, "video.bin").findViewById(R.id.id_restore).performClick();
        TextView progress = bottom.findViewById(R.id.progressText);
        BackupTestSupport.await(() -> bottom.getVisibility() == View.VISIBLE && progress.getText().length() > 0);
        assertEquals("Restoring file 1 of 1...", progress.getText().toString());
        // The row's date text turns into a download percentage while bytes arrive, which shows the
        // transfer began before it is cancelled.
        BackupTestSupport.await(() -> ((TextView) row(list, "video.bin").findViewById(R.id.lmd)).getText().toString().endsWith("% downloaded"));
        bottom.findViewById(R.id.id_download_cancel).performClick();
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        File video = new File(Utility.getDownloadPath(context) + "/Music/video.bin");
        androidx.work.WorkManager work = androidx.work.WorkManager.getInstance(context);
        // The work is unique under the file's server path; the poll waits until it reaches a
        // finished state, and any exception while querying or an empty list counts as not yet.
        BackupTestSupport.await(() -> {
            try {
                return work.getWorkInfosForUniqueWork("/Music/video.bin").get().get(0).getState().isFinished();
            } catch (Exception e) {
                return false;
            }
        });
        // The cancelled restore left no file in the download folder, and the bottom bar is hidden
        // again.
        assertFalse(video.exists());
        assertEquals(View.GONE, bottom.getVisibility());

        row(list, "song.bin").findViewById(R.id.id_restore).performClick();
        File restored = new File(Utility.getDownloadPath(context) + "/Music/song.bin");
        // Both the full length and the app's own task status of finished are awaited, so the
        // worker is done before the bytes are compared.
        BackupTestSupport.await(() -> restored.length() == data.length
                && "finished".equals(com.dordero.android.ibackup.activity.workmanager.FilesDownloadWorkManager.getTaskStatus("/Music/song.bin")));
        assertArrayEquals(data, Files.readAllBytes(restored.toPath()));
        assertFalse(video.exists()); // the cancelled restore did not come back with the next one

        // a folder, chosen in the list and restored from the bottom bar after its confirmation, comes down with its files
        row(list, "Album").performLongClick();
        // The restore button in the list's bottom bar acts on the current selection, here the
        // folder.
        list.getView().findViewById(R.id.id_bottom_bar).findViewById(R.id.id_restore).performClick();
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        File track = new File(Utility.getDownloadPath(context) + "/Music/Album/track.bin");
        // 5 is the length of "track", so the wait ends once the folder's file has fully arrived.
        BackupTestSupport.await(() -> track.length() == 5);
        assertEquals("track", new String(Files.readAllBytes(track.toPath())));
    }

    /** The grid position of the first photo (the sticky-header grid puts a header row and fillers before it). */
    private static int cell(GridView grid) {
        // Header and filler cells have negative ids, so the first non-negative id marks the first
        // photo; -1 means none yet, which the await reads as not loaded.
        for (int p = 0; p < grid.getAdapter().getCount(); p++) if (grid.getAdapter().getItemId(p) >= 0) return p;
        return -1;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void job6_showsPhotosInTheGridAndThePagerAndRotatesOne() throws Exception {
        Path photo = Files.createDirectories(files.resolve("Photos")).resolve("beach.jpg");
        // A blank 960 by 640 JPEG, wider than tall, so a quarter turn shows up as a width of 640.
        ImageIO.write(new BufferedImage(960, 640, BufferedImage.TYPE_INT_RGB), "jpg", photo.toFile());
        open("Photos");

        shadowOf(screen).clickMenuItem(R.id.menu_thumb);
        // The thumbnail menu starts the grid screen, which is built from that recorded intent.
        ThumbnailActivity thumbs = Robolectric.buildActivity(ThumbnailActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        GridView cells = thumbs.findViewById(R.id.id_thumb_grid);
        BackupTestSupport.await(() -> cell(cells) >= 0);
        // The click goes through performItemClick with a freshly built view for that position.
        cells.performItemClick(cells.getAdapter().getView(cell(cells), null, cells), cell(cells), 0);

        // The grid click starts the pager, built from the intent it recorded.
        PagerActivity pager = Robolectric.buildActivity(PagerActivity.class, shadowOf(thumbs).getNextStartedActivity()).setup().get();
        ViewPager pages = pager.findViewById(R.id.id_detail_pager);
        // The wait asks for exactly a BitmapDrawable, not a subclass or another drawable that may
        // show while the picture loads.
        BackupTestSupport.await(() -> pages.getChildCount() > 0
                && ((ImageView) pages.getChildAt(0)).getDrawable() != null
                && ((ImageView) pages.getChildAt(0)).getDrawable().getClass() == BitmapDrawable.class);
        Bitmap shown = ((BitmapDrawable) ((ImageView) pages.getChildAt(0)).getDrawable()).getBitmap();
        // 960 by 640 came back as 480 by 320, half on each side, so what shows is the server's
        // picture and not the original file.
        assertEquals(480, shown.getWidth()); // the server's picture of the photo
        assertEquals(320, shown.getHeight());

        ShadowLooper.idleMainLooper(); // the action bar takes the page's menu
        assertTrue(((androidx.appcompat.widget.Toolbar) pager.findViewById(androidx.appcompat.R.id.action_bar)).getMenu()
                .findItem(R.id.id_rotate).isVisible());
        assertEquals("Rotate and Thumbnails in the bar", 2, ((androidx.appcompat.view.menu.MenuBuilder) ((androidx.appcompat.widget.Toolbar)
                pager.findViewById(androidx.appcompat.R.id.action_bar)).getMenu()).getActionItems().size());
        shadowOf(pager).clickMenuItem(R.id.id_rotate);
        ShadowLooper.idleMainLooper();
        // After the rotate choice, the app's record for the photo must read "2" and the file on
        // disk must be turned.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Rotate Right
        BackupTestSupport.await(() -> "2".equals(Utility.getRecordValueByName(context, "beach.jpg", "/Photos")));
        assertEquals("2", Utility.getRecordValueByName(context, "beach.jpg", "/Photos"));
        // A quarter turn swaps the sides, so the width is now the former height of 640.
        assertEquals(640, ImageIO.read(photo.toFile()).getWidth()); // the server turned it

        // the app ended while the rotate choice shows: the pager comes back from its saved state without it
        shadowOf(pager).clickMenuItem(R.id.id_rotate);
        ShadowLooper.idleMainLooper();
        Bundle state = new Bundle();
        // The pager's state is saved while the rotate choice is showing, and a new pager is set up
        // from that bundle.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(pager, state);
        PagerActivity restored = Robolectric.buildActivity(PagerActivity.class, pager.getIntent()).setup(state).get();
        ShadowLooper.idleMainLooper();
        // The restored pager has no fragment under the dialog tag, so the rotate choice does not
        // come back.
        assertNull(restored.getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    @Test
    public void job7_sharesALinkWithAPasswordThroughTheChooser() throws Exception {
        Files.write(Files.createDirectories(files.resolve("Share")).resolve("share.txt"), "s".getBytes());
        FileListFragment list = open("Share");

        // The share action first asks for a password for the link.
        select(list, R.id.id_share, "share.txt");
        AlertDialog password = (AlertDialog) dialog();
        ((TextView) password.findViewById(R.id.edittext)).setText("secret1");
        password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the password, a second dialog offers ways to share, and item 0 is the link.
        shadowOf((AlertDialog) dialog()).clickOnItem(0); // Share Link
        // peek leaves the intent in place, so getNextStartedActivity below still returns it.
        BackupTestSupport.await(() -> shadowOf(screen).peekNextStartedActivity() != null);

        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent, whose text is the link.
        String link = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        java.util.Properties account = new java.util.Properties();
        try (java.io.Reader in = Files.newBufferedReader(files.resolveSibling("state/account.properties"))) {
            account.load(in);
        }
        // The server records each share in its account file under share. plus the id taken from
        // after id= in the link, with the file's path and the password joined by a tab.
        assertEquals("/Share/share.txt\tsecret1", account.getProperty("share." + link.substring(link.indexOf("id=") + 3)));
    }

    @Test
    public void job8_showsTheAccountChangesThePasswordAndOpensTheUpgradePage() throws Exception {
        // The app keeps the account's quota and password in these preferences, read by the checks
        // below.
        android.content.SharedPreferences prefs = context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
        Files.createDirectories(files.resolve("Account"));
        open("Account");

        shadowOf(screen).clickMenuItem(R.id.menu_accinfo);
        // getRootView gives the dialog's whole content, kept so its rows can be read and clicked
        // later.
        View info = dialog().findViewById(R.id.id_usedquota_val).getRootView();
        TextView quota = info.findViewById(R.id.id_usedquota_val);
        BackupTestSupport.await(() -> quota.getText().toString().contains(" of "));
        // The total quota is stored as the raw string the server sent.
        assertEquals("5368709120", prefs.getString("totalquota", "")); // getAccountQuota's answer
        // The shown quota puts the used amount and the compact total around " of ".
        assertEquals(Utility.formatSizeString(prefs.getString("usedquota", "")) + " of " + Utility.formatSizeCompact("5368709120"),
                quota.getText().toString());

        String old = LocalServer.password();
        // The change-password row opens a form that takes the current password and the new one
        // twice.
        info.findViewById(R.id.id_row_changepwd).performClick();
        View change = dialog().findViewById(R.id.oldpassword).getRootView();
        ((ClearableEditText) change.findViewById(R.id.oldpassword)).setText(old);
        ((ClearableEditText) change.findViewById(R.id.newpassword)).setText("Changed-pass-2");
        ((ClearableEditText) change.findViewById(R.id.confirmnewpassword)).setText("Changed-pass-2");
        change.findViewById(R.id.id_but_ok).performClick();
        ShadowLooper.idleMainLooper(); // a progress dialog while it runs, not the quota notice
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
        // Success shows both in the app's stored password and in the server's own.
        BackupTestSupport.await(() -> "Changed-pass-2".equals(prefs.getString("password", "")));
        assertEquals("Changed-pass-2", LocalServer.password());

        // The upgrade row opens a view intent in the browser.
        info.findViewById(R.id.id_row_upgrade_acct).performClick();
        BackupTestSupport.await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent upgrade = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, upgrade.getAction());
        // The address must use https and carry a token of word characters or hyphens.
        assertTrue(upgrade.getDataString(), upgrade.getDataString().matches("https://.*/desktop/Auto\\?token=[\\w-]+.*"));
    }
}
