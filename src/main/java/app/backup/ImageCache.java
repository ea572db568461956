package app.backup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import androidx.fragment.app.FragmentManager;

import com.dordero.android.ibackup.activity.util.MD5;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Thumbnail cache of the image loaders: bitmaps in memory (an LruCache sized as a share of the
 * app's memory) and on disk (a DiskLruCache under the app's cache folder). Keys are the MD5 of the
 * image's address. One cache per folder name is shared by the screens that ask for it.
 */
public class ImageCache {

	private static final int DISK_CACHE_SIZE = 10 * 1024 * 1024;
	private static final HashMap<String, ImageCache> instances = new HashMap<String, ImageCache>();

	private final CacheListener params;
	private LruCache<String, Bitmap> memoryCache;
	private DiskLruCache diskCache;
	private final Object diskCacheLock = new Object();
	private boolean diskCacheStarting = true;

	/** The cache's settings: its folder and the share of the app's memory it may use. */
	public static class CacheListener {
		public File diskCacheDir;
		public int memCacheSize = 5 * 1024;

		public CacheListener(Context context, String diskCacheDirectoryName) {
			diskCacheDir = getDiskCacheDir(context, diskCacheDirectoryName);
		}

		/** percent between 0.01 and 0.8 of the app's largest heap, in kilobytes. */
		public void setMemCacheSizePercent(Context context, float percent) {
			if (percent < 0.01f || percent > 0.8f) {
				throw new IllegalArgumentException("setMemCacheSizePercent - percent must be between 0.01 and 0.8 (inclusive)");
			}
			memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
		}
	}

	public ImageCache(CacheListener params) {
		this.params = params;
		memoryCache = new LruCache<String, Bitmap>(params.memCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount() / 1024;
			}
		};
	}

	/** The cache for these settings' folder, made on the first call. */
	public static ImageCache getInstance(FragmentManager fragmentManager, CacheListener params) {
		synchronized (instances) {
			String key = params.diskCacheDir.getAbsolutePath();
			ImageCache cache = instances.get(key);
			if (cache == null) {
				cache = new ImageCache(params);
				instances.put(key, cache);
			}
			return cache;
		}
	}

	/** Opens the disk cache; call off the main thread. */
	public void initDiskCache() {
		synchronized (diskCacheLock) {
			if (diskCache == null || diskCache.isClosed()) {
				File dir = params.diskCacheDir;
				if (!dir.exists()) {
					dir.mkdirs();
				}
				try {
					diskCache = DiskLruCache.open(dir, 1, 1, DISK_CACHE_SIZE);
				} catch (IOException e) {
					diskCache = null;
				}
			}
			diskCacheStarting = false;
			diskCacheLock.notifyAll();
		}
	}

	public void addBitmapToCache(String data, Bitmap bitmap) {
		if (data == null || bitmap == null) {
			return;
		}
		if (memoryCache.get(data) == null) {
			memoryCache.put(data, bitmap);
		}
		synchronized (diskCacheLock) {
			if (diskCache == null) {
				return;
			}
			String key = hashKeyForDisk(data);
			OutputStream out = null;
			try {
				DiskLruCache.Snapshot snapshot = diskCache.get(key);
				if (snapshot == null) {
					DiskLruCache.Editor editor = diskCache.edit(key);
					if (editor != null) {
						out = editor.newOutputStream(0);
						bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
						editor.commit();
						out.close();
					}
				} else {
					snapshot.getInputStream(0).close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (out != null) {
						out.close();
					}
				} catch (IOException e) {
				}
			}
		}
	}

	public Bitmap getBitmapFromMemCache(String data) {
		return data == null ? null : memoryCache.get(data);
	}

	public Bitmap getBitmapFromDiskCache(String data) {
		String key = hashKeyForDisk(data);
		synchronized (diskCacheLock) {
			while (diskCacheStarting) {
				try {
					diskCacheLock.wait();
				} catch (InterruptedException e) {
				}
			}
			if (diskCache == null) {
				return null;
			}
			InputStream in = null;
			try {
				DiskLruCache.Snapshot snapshot = diskCache.get(key);
				if (snapshot != null) {
					in = snapshot.getInputStream(0);
					return in == null ? null : BitmapFactory.decodeStream(in);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (in != null) {
						in.close();
					}
				} catch (IOException e) {
				}
			}
		}
		return null;
	}

	/** Empties both levels, and reopens the disk cache. */
	public void clearCache() {
		memoryCache.evictAll();
		synchronized (diskCacheLock) {
			diskCacheStarting = true;
			if (diskCache != null && !diskCache.isClosed()) {
				try {
					diskCache.delete();
				} catch (IOException e) {
					e.printStackTrace();
				}
				diskCache = null;
			}
		}
		initDiskCache();
	}

	public void flushCache() {
		synchronized (diskCacheLock) {
			if (diskCache != null) {
				try {
					diskCache.flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void closeCache() {
		synchronized (diskCacheLock) {
			if (diskCache != null) {
				try {
					if (!diskCache.isClosed()) {
						diskCache.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				diskCache = null;
			}
		}
	}

	/** The app's cache folder (external when there is one) with this name under it. */
	public static File getDiskCacheDir(Context context, String uniqueName) {
		File base = context.getExternalCacheDir();
		if (base == null) {
			base = context.getCacheDir();
		}
		return new File(base, uniqueName);
	}

	/** Free space left on the folder's volume: the disk caches open only when they fit in it. */
	public static long getDirSize(File dir) {
		return dir.getUsableSpace();
	}

	public static String hashKeyForDisk(String key) {
		return MD5.md5(key);
	}
}
