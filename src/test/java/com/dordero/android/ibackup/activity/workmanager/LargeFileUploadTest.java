package com.dordero.android.ibackup.activity.workmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.calllog.UtilityWorkManager;

import com.dordero.android.ibackup.activity.BackupTestSupport;
import com.dordero.android.ibackup.activity.database.MyIBackupProvider;

import java.io.File;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import localserver.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Job 3: a file of 5 MiB or more goes up by getUploadID + PUT, and after a cut continues from what the server holds
 * (or goes up whole under a new upload id when the server no longer knows the saved one).
 */
@RunWith(RobolectricTestRunner.class)
public class LargeFileUploadTest {

    /** The PUT loop sends 16 KiB a time and asks for the network before each. */
    private static final int CHUNK = 16 * 1024;

    private Context context;
    private ConnectivityManager connectivity;

    /**
     * Wi-Fi that counts the chunks the PUT loop sends and goes away (no network at all) after {@code cutAfter} of them,
     * failing the loop there: the upload ends in its disconnect, which drops the connection mid-body.
     */
    private final class ChunkCountingWifi extends NetworkInfo {
        final AtomicInteger chunks = new AtomicInteger();
        private final int cutAfter;

        ChunkCountingWifi(int cutAfter) {
            super(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                    NetworkInfo.State.CONNECTED));
            shadowOf(this).setConnectionType(ConnectivityManager.TYPE_WIFI);
            shadowOf(this).setConnectionStatus(NetworkInfo.State.CONNECTED);
            this.cutAfter = cutAfter;
        }

        @Override
        public boolean isConnected() {
            boolean putLoop = StackWalker.getInstance().walk(frames -> frames.anyMatch(f -> f.getMethodName().equals("uploadFileByPut")));
            if (!putLoop || chunks.incrementAndGet() <= cutAfter) return super.isConnected();
            wifi(false);
            throw new IllegalStateException("the connection dropped");
        }
    }

    @Before
    public void signIn() {
        // uploads run on a worker thread of their own, as on a device
        context = BackupTestSupport.signIn();
        connectivity = context.getSystemService(ConnectivityManager.class);
        wifi(true);
    }

    private void wifi(boolean on) {
        shadowOf(connectivity).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Lets the main thread run (WorkManager starts workers there) until the file's upload work has ended (up to 60 s). */
    private void awaitUpload(String path) throws Exception {
        WorkManager workManager = WorkManager.getInstance(context);
        BooleanSupplier ended = () -> {
            try {
                List<WorkInfo> infos = workManager.getWorkInfosForUniqueWork(path).get();
                return !infos.isEmpty() && infos.get(infos.size() - 1).getState().isFinished();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        };
        BackupTestSupport.await(ended);
        assertTrue("the upload work ended", ended.getAsBoolean());
    }

    /** A video of these bytes on the phone, queued for upload to the folder dest. */
    private File queue(String name, byte[] bytes, String dest) throws Exception {
        File movie = new File(context.getFilesDir(), name);
        Files.write(movie.toPath(), bytes);
        ContentValues row = new ContentValues();
        row.put("uploadfilename", name);
        row.put("uploadfilepath", movie.getPath());
        row.put("uploaddestpath", dest);
        row.put("uploadfileornt", "0");
        row.put("uploadfilesize", String.valueOf(bytes.length));
        row.put("uploadstatus", "0");
        row.put("uploaddatetime", String.valueOf(movie.lastModified()));
        row.put("isbackupall", "1");
        row.put("uploadfilemime", "1");
        row.put("uploadfilemd5", "0");
        row.put("uploadusername", LocalServer.username());
        row.put("uploadautoupload", "0");
        row.put("isphoto", "0");
        context.getContentResolver().insert(MyIBackupProvider.uploadInfoUri, row);
        return movie;
    }

    @Test
    public void aLargeFileIsPutAndResumedAfterTheWifiDrops() throws Exception {
        byte[] bytes = new byte[6 * 1024 * 1024 + 123];
        new Random(7).nextBytes(bytes);
        File movie = queue("movie.mp4", bytes, "/Phone/Videos/Camera");

        // first run: the connection drops and the Wi-Fi goes once a fifth of the file is sent
        int cutAfter = bytes.length / 5 / CHUNK;
        shadowOf(connectivity).setActiveNetworkInfo(new ChunkCountingWifi(cutAfter));
        UtilityWorkManager.startUploadService2(context);
        awaitUpload(movie.getPath());
        Path uploads = LocalServer.start().resolve("state/uploads");
        Path part;
        try (Stream<Path> files = Files.list(uploads)) {
            part = files.filter(p -> p.toString().endsWith(".part")).findFirst().get();
        }
        long kept = Files.size(part);
        assertTrue("the server keeps the bytes that arrived before the cut", kept > 0 && kept <= (long) cutAfter * CHUNK);

        // back on Wi-Fi the receivers start the queue again (startBackgroundTransfer), with the paused file: same upload
        // id, and the PUT sends only what the server lacks (from checkUploadedSize's answer)
        ChunkCountingWifi back = new ChunkCountingWifi(Integer.MAX_VALUE);
        shadowOf(connectivity).setActiveNetworkInfo(back);
        UtilityWorkManager.startUploadServiceOnSuccess(context);
        awaitUpload(movie.getPath());
        assertEquals((bytes.length - kept + CHUNK - 1) / CHUNK, back.chunks.get());
        assertTrue("less than the whole file sent again", (long) back.chunks.get() * CHUNK < bytes.length);
        assertArrayEquals(bytes, Files.readAllBytes(LocalServer.files().resolve("Phone/Videos/Camera/movie.mp4")));
        try (Stream<Path> sessions = Files.list(uploads)) {
            assertEquals(1, sessions.filter(p -> p.toString().endsWith(".properties")).count());
        }
    }

    /** The upload sessions the server holds for a file name (its state/uploads/ID.properties and ID.part). */
    private static List<Path> sessions(String name) throws Exception {
        Path uploads = LocalServer.start().resolve("state/uploads");
        List<Path> found = new ArrayList<>();
        try (Stream<Path> files = Files.list(uploads)) {
            for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".properties"))::iterator) {
                Properties session = new Properties();
                try (Reader in = Files.newBufferedReader(p)) {
                    session.load(in);
                }
                if (name.equals(session.getProperty("file_name"))) {
                    found.add(p);
                    found.add(uploads.resolve(p.getFileName().toString().replace(".properties", ".part")));
                }
            }
        }
        return found;
    }

    @Test
    public void aLargeFileWhoseUploadTheServerNoLongerKnowsIsSentAgainWhole() throws Exception {
        byte[] bytes = new byte[5 * 1024 * 1024 + 77];
        new Random(11).nextBytes(bytes);
        File clip = queue("clip.mp4", bytes, "/Phone/Videos/Clips");
        shadowOf(connectivity).setActiveNetworkInfo(new ChunkCountingWifi(bytes.length / 5 / CHUNK));
        UtilityWorkManager.startUploadService2(context);
        awaitUpload(clip.getPath());

        // the server's upload session ends (it answers the saved upload id with ERROR), then the queue starts again
        for (Path p : sessions("clip.mp4")) Files.deleteIfExists(p);
        shadowOf(connectivity).setActiveNetworkInfo(new ChunkCountingWifi(Integer.MAX_VALUE));
        UtilityWorkManager.startUploadServiceOnSuccess(context);
        awaitUpload(clip.getPath());
        Path stored = LocalServer.files().resolve("Phone/Videos/Clips/clip.mp4");
        assertTrue("the file is stored after all", Files.exists(stored));
        assertArrayEquals(bytes, Files.readAllBytes(stored));
        // its finished session goes too: the other case counts the sessions of its own file
        for (Path p : sessions("clip.mp4")) Files.deleteIfExists(p);
    }
}
