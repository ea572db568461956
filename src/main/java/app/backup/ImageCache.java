package app.backup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;

import androidx.collection.LruCache;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Two-level bitmap cache of the image loaders: a memory LRU cache sized as a share of the heap,
 * and a disk LRU cache in the app's cache folder. One instance per screen is kept in a retained
 * fragment, so it survives configuration changes.
 */
public class ImageCache {
	private static final String TAG = "ImageCache";
	private static final int DISK_CACHE_INDEX = 0;

	private DiskLruCache diskCache;
	private LruCache<String, Bitmap> memoryCache;
	private CacheListener cacheParams;
	private final Object diskCacheLock = new Object();
	private boolean diskCacheStarting = true;

	public ImageCache(CacheListener cacheParams) {
		this.cacheParams = cacheParams;
		memoryCache = new LruCache<String, Bitmap>(cacheParams.memCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				int kb = bitmap.getByteCount() / 1024;
				return kb == 0 ? 1 : kb;
			}
		};
	}

	/**
	 * The cache of the screen that owns fragmentManager: created on the first call, found in the
	 * retained fragment afterwards.
	 */
	public static ImageCache getInstance(FragmentManager fragmentManager, CacheListener cacheParams) {
		RetainFragment retainFragment = (RetainFragment) fragmentManager.findFragmentByTag(TAG);
		if (retainFragment == null) {
			retainFragment = new RetainFragment();
			fragmentManager.beginTransaction().add(retainFragment, TAG).commitAllowingStateLoss();
		}
		ImageCache imageCache = retainFragment.cache;
		if (imageCache == null) {
			imageCache = new ImageCache(cacheParams);
			retainFragment.cache = imageCache;
		}
		return imageCache;
	}

	/**
	 * Opens the disk cache; to be run off the main thread. Readers of the disk cache wait until it
	 * has run.
	 */
	public void initDiskCache() {
		synchronized (diskCacheLock) {
			if (diskCache == null || diskCache.isClosed()) {
				File diskCacheDir = cacheParams.diskCacheDir;
				if (diskCacheDir != null) {
					if (!diskCacheDir.exists()) {
						diskCacheDir.mkdirs();
					}
					if (getDirSize(diskCacheDir) > cacheParams.diskCacheSize) {
						try {
							diskCache = DiskLruCache.open(diskCacheDir, 1, 1, cacheParams.diskCacheSize);
						} catch (IOException e) {
							cacheParams.diskCacheDir = null;
						}
					}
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
			if (diskCache != null) {
				String key = hashKeyForDisk(data);
				OutputStream out = null;
				try {
					DiskLruCache.Snapshot snapshot = diskCache.get(key);
					if (snapshot == null) {
						DiskLruCache.Editor editor = diskCache.edit(key);
						if (editor != null) {
							out = editor.newOutputStream(DISK_CACHE_INDEX);
							bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
							editor.commit();
							out.close();
						}
					} else {
						snapshot.getInputStream(DISK_CACHE_INDEX).close();
					}
				} catch (Exception e) {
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
	}

	public Bitmap getBitmapFromMemCache(String data) {
		return memoryCache.get(data);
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
			if (diskCache != null) {
				InputStream inputStream = null;
				try {
					DiskLruCache.Snapshot snapshot = diskCache.get(key);
					if (snapshot != null) {
						inputStream = snapshot.getInputStream(DISK_CACHE_INDEX);
						if (inputStream != null) {
							return BitmapFactory.decodeStream(inputStream);
						}
					}
				} catch (IOException e) {
				} finally {
					try {
						if (inputStream != null) {
							inputStream.close();
						}
					} catch (IOException e) {
					}
				}
			}
			return null;
		}
	}

	/**
	 * Writes the disk cache's journal (the loader's command 2).
	 */
	public void clearCache() {
		synchronized (diskCacheLock) {
			if (diskCache != null) {
				try {
					diskCache.flush();
				} catch (IOException e) {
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
						diskCache = null;
					}
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * The app's external cache folder when external storage is mounted, else the internal one.
	 */
	public static File getDiskCacheDir(Context context, String uniqueName) {
		File external = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			external = context.getExternalCacheDir();
		}
		String cachePath = external != null ? external.getPath() : context.getCacheDir().getPath();
		return new File(cachePath + File.separator + uniqueName);
	}

	/**
	 * Free space left on the volume that holds the folder.
	 */
	public static long getDirSize(File path) {
		return path.getUsableSpace();
	}

	/**
	 * MD5 of the key in hex: a name the disk cache accepts for any URL.
	 */
	public static String hashKeyForDisk(String key) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(key.getBytes());
			byte[] bytes = digest.digest();
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				String hex = Integer.toHexString(0xFF & b);
				if (hex.length() == 1) {
					sb.append('0');
				}
				sb.append(hex);
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			return String.valueOf(key.hashCode());
		}
	}

	/**
	 * Settings of one cache: its disk folder, its disk size and its share of the heap.
	 */
	public static class CacheListener {
		public int memCacheSize = 5 * 1024;
		public long diskCacheSize = 10 * 1024 * 1024;
		public File diskCacheDir;

		public CacheListener(Context context, String diskCacheDirectoryName) {
			diskCacheDir = getDiskCacheDir(context, diskCacheDirectoryName);
		}

		/**
		 * percent of the app's heap, between 0.01 and 0.8, in kilobytes.
		 */
		public void setMemCacheSizePercent(Context context, float percent) {
			if (percent < 0.01f || percent > 0.8f) {
				throw new IllegalArgumentException("setMemCacheSizePercent - percent must be "
						+ "between 0.01 and 0.8 (inclusive)");
			}
			memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
		}
	}

	public static class RetainFragment extends Fragment {
		private ImageCache cache;

		public RetainFragment() {
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setRetainInstance(true);
		}
	}
}
