/*
 * Turns a string key, used as an HTTPS address, into a downscaled Bitmap and keeps the downloaded
 * bytes in a DiskLruCache under a hashed key, so later loads read from disk. The constructor only
 * records the cache directory and raises the initializing gate. loadBitmap waits on lock until
 * openDiskCache lowers that gate, which happens through flushCache or openCache. On a miss,
 * downloadToStream writes the bytes straight into a cache editor. After the lock is released, the
 * entry is decoded from its file descriptor. After construction, diskCache and initializing change
 * only under lock, and IO or state errors while reading the cache give a null Bitmap.
 */
package app.backup;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import com.jakewharton.disklrucache.DiskLruCache;

public class DiskBitmapLoader extends ScaledBitmapLoader {
    /**
     * Null until openDiskCache opens it, and set back to null when openCache deletes it or
     * closeCache closes it; while null, loadBitmap returns null for every key.
     */
    private DiskLruCache diskCache;

    private File cacheDir;

    /**
     * Raised by the constructor and by openCache, lowered by openDiskCache; while it is raised,
     * loadBitmap blocks in lock.wait.
     */
    private boolean initializing;

    /**
     * Monitor that guards diskCache and initializing, and the object loadBitmap waits on.
     */
    private final Object lock = new Object();

    public DiskBitmapLoader(Context context, int imageWidth) {
        super(context, imageWidth);
        this.initializing = true;
        initCache(context);
    }


    /**
     * Only warns with a toast when offline and does not open the cache, so initializing stays true
     * until openDiskCache runs.
     */
    private void initCache(Context context) {
        checkNetwork(context);
        String uniqueName = "http";
        cacheDir = ImageCache.getDiskCacheDir(context, uniqueName);
    }

    private void openDiskCache() {
        if(!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        synchronized (lock) {
            long dirSize = ImageCache.getDirSize(cacheDir);
            if (dirSize > 10485760L) {
                try {
                    // Version 1 with one value per entry, so each key maps to a single stream at
                    // index 0; 10485760 bytes is 10 MiB, the size DiskLruCache trims back to.
                    diskCache = DiskLruCache.open(cacheDir, 1, 1, 10485760L);
                } catch (IOException ex) {
                    diskCache = null;
                }
            }
            // Cleared on every path, including a failed open, so threads waiting in loadBitmap are
            // released.
            initializing = false;
            lock.notifyAll();
        }
    }

    /**
     * The lookup and any download run while holding lock, so concurrent loads queue behind one
     * network fetch. Decoding happens after the lock is released, using the descriptor kept open
     * from the snapshot.
     */
    private Bitmap loadBitmap(String key) {
        final String cacheKey = ImageCache.hashKeyForDisk(key);
        FileDescriptor fileDescriptor = null;
        FileInputStream fileInputStream = null;
        DiskLruCache.Snapshot snapshot = null;
        synchronized (lock) {
            // Re-checks after each wake; interrupts are swallowed, so the thread keeps waiting
            // until initializing is false.
            while (initializing) {
                try {
                    lock.wait();
                } catch (InterruptedException ex) {
                }
            }
            if (diskCache != null) {
                try {
                    snapshot = diskCache.get(cacheKey);
                    if (snapshot == null) {
                        // edit returns null while another edit of the same key is open; then
                        // nothing is downloaded here and the second get decides the result.
                        DiskLruCache.Editor editor = diskCache.edit(cacheKey);
                        if (editor != null) {
                            // Only a complete copy is committed; abort discards a partial file, so
                            // a failed download leaves no entry.
                            if (downloadToStream(key, editor.newOutputStream(0))) {
                                editor.commit();
                            } else {
                                editor.abort();
                            }
                        }
                        // Reads again after the commit; still null if the download failed.
                        snapshot = diskCache.get(cacheKey);
                    }
                    if (snapshot != null) {
                        fileInputStream = (FileInputStream) snapshot.getInputStream(0);
                        fileDescriptor = fileInputStream.getFD();
                    }
                } catch (IOException ignored) {
                } catch (IllegalStateException ignored) {
                } finally {
                    // Closes here only when no descriptor was obtained; otherwise the stream must
                    // stay open until decoding below has used the descriptor.
                    if (fileDescriptor == null && fileInputStream != null) {
                        try {
                            fileInputStream.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        }
        Bitmap bitmap = null;
        if (fileDescriptor != null) {
            // Sampling uses the superclass's width and height.
            bitmap = decodeSampledBitmap(fileDescriptor, width, height);
        }
        if (fileInputStream != null) {
            try {
                fileInputStream.close();
            } catch (IOException ignored) {
            }
        }
        return bitmap;
    }

    /**
     * Shows the toast when there is no active network or it is neither connected nor connecting;
     * nothing else is blocked.
     */
    private void checkNetwork(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
            Toast.makeText(context, "No Internet Connection", Toast.LENGTH_LONG).show();
        }
    }

    public static void disableKeepAliveOnOldApis()
    {
        // HTTP keep-alive is switched off below API level 8
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
        {
            System.setProperty("http.keepAlive", "false");
        }

    }

    /**
     * Returns true only when the whole response body was copied. Any exception returns false,
     * including a ClassCastException for a non-HTTPS address and the IOException getInputStream
     * throws for an error status. The finally block disconnects and closes both streams, which
     * also closes the caller's outputStream.
     */
    public boolean downloadToStream(String urlString, OutputStream outputStream) {
        // Runs on every download and sets a process-wide system property.
        disableKeepAliveOnOldApis();
        HttpsURLConnection urlConnection = null;
        BufferedOutputStream out = null;
        BufferedInputStream in = null;
        try {
            final URL url = new URL(urlString);
            urlConnection = (HttpsURLConnection) url.openConnection();
            // The stored share cookie is sent only when the address has no "pwd" substring; an
            // absent preference sends an empty Cookie header.
            if(urlString.indexOf("pwd")==-1)
                urlConnection.setRequestProperty("Cookie",AppPreferences.getPreferences().getString("sharecookie", ""));
            in = new BufferedInputStream(urlConnection.getInputStream(), 8192);
            out = new BufferedOutputStream(outputStream, 8192);
            int b;
            // Reading one byte at a time is served from the 8192-byte buffers, not by one read of
            // the connection per byte.
            while ((b = in.read()) != -1) {
                out.write(b);
            }
            return true;
        } catch (final Exception e) {
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (final IOException e) {
            }
        }
        return false;
    }

    @Override
    public void openCache() {
        super.openCache();
        synchronized (lock) {
            if (diskCache != null && !diskCache.isClosed()) {
                try {
                    // delete closes the cache and removes its directory's files; the reopen below
                    // runs inside the same lock, which is reentrant.
                    diskCache.delete();
                } catch (IOException ex) {
                }
                diskCache = null;
                initializing = true;
                openDiskCache();
            }
        }
    }

    @Override
    protected void closeCache() {
        super.closeCache();
        synchronized (lock) {
            if (diskCache != null) {
                try {
                    if (!diskCache.isClosed()) {
                        diskCache.close();
                        diskCache = null;
                    }
                } catch (IOException ex) {
                }
            }
        }
    }

    @Override
    protected void clearCache() {
        super.clearCache();
        synchronized (lock) {
            if (diskCache != null) {
                try {
                    diskCache.flush();
                } catch (IOException ex) {
                }
            }
        }
    }

    @Override
    protected void flushCache() {
        super.flushCache();
        openDiskCache();
    }

    @Override
    protected Bitmap processBitmap(Object data) {
        return loadBitmap(String.valueOf(data));
    }
}
