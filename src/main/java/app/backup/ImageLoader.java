/*
 * Fills ImageViews from a memory cache, then the disk cache, then the subclass's processBitmap,
 * with the slower lookups done on background tasks. Each view gets a placeholder drawable that
 * weakly references its pending task. A view reused for new data can therefore cancel stale work,
 * and late results for it are dropped. Workers block while pauseWork is set. CommandTask runs
 * cache operations off the calling thread. Without a cache, every load goes to processBitmap.
 */
package app.backup;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;

import java.lang.ref.WeakReference;

public abstract class ImageLoader {

	private boolean fadeIn = true;
	private boolean exitTasksEarly = false;
	/**
	 * While this is true, workers wait on pauseWorkLock before touching any cache.
	 */
	protected boolean pauseWork = false;
	protected Resources resources;
	private ImageCache cache;
	private Bitmap loadingImage;
	private final Object pauseWorkLock = new Object();
	private ImageCache.CacheListener listener;

	protected ImageLoader(Context context) {
		resources = context.getResources();
	}

	/**
	 * Holds the view only weakly, so a pending load does not keep a discarded view alive.
	 */
	private class BitmapWorkerTask extends BackgroundTask<Object, Void, Bitmap> {
		private Object data;
		private final WeakReference<ImageView> imageViewReference;

		public BitmapWorkerTask(ImageView imageView) {
			imageViewReference = new WeakReference(imageView);
		}

		// Returns the view only while it is still bound to this task.
		private ImageView getAttachedImageView() {
			ImageView imageView = imageViewReference.get();
			BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

			// If the view has been given to another load, its placeholder points to a newer task,
			// so this returns null and the stale result is dropped.
			if (this == bitmapWorkerTask) {
				return imageView;
			}

			return null;
		}

		@Override
		protected Bitmap doInBackground(Object... params) {
			// Stored so cancelPotentialWork can compare a later request with this one.
			data = params[0];
			final String dataString = String.valueOf(data);
			Bitmap bitmap = null;
			// Block while work is paused, unless the task gets cancelled.
			synchronized (pauseWorkLock) {
				while (pauseWork && !isCancelled()) {
					try {
						pauseWorkLock.wait();
					} catch (InterruptedException e) {
					}
				}
			}
			// Each stage rechecks cancellation and attachment, so work for a cancelled or reused
			// view stops before the next costly step.
			if (cache != null && !isCancelled() && getAttachedImageView() != null
					&& !exitTasksEarly) {
				bitmap = cache.getBitmapFromDiskCache(dataString);
			}
			if (bitmap == null && !isCancelled() && getAttachedImageView() != null
					&& !exitTasksEarly) {
				bitmap = processBitmap(params[0]);
			}
			if (bitmap != null && cache != null) {
				cache.addBitmapToCache(dataString, bitmap);
			}

			return bitmap;
		}

		/**
		 * Wakes every waiting worker so this cancelled one can leave its wait loop; the others
		 * wait again while pauseWork stays true.
		 */
		protected void onCancelled(Bitmap bitmap) {
			super.onCancelled(bitmap);
			synchronized (pauseWorkLock) {
				pauseWorkLock.notifyAll();
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if ((isCancelled()) || (exitTasksEarly)) {
				bitmap = null;
			}

			ImageView imageView = getAttachedImageView();
			if ((bitmap != null) && (imageView != null)) {
				displayBitmap(imageView, bitmap);
			}
		}
	}

	protected class CommandTask extends BackgroundTask<Object, Void, Void> {
		protected Void doInBackground(Object... params) {
			// The single parameter selects the cache operation to run.
			switch (((Integer) params[0]).intValue()) {
				case 0:
					openCache();
					break;
				case 1:
					flushCache();
					break;
				case 2:
					clearCache();
					break;
				case 3:
					closeCache();
					break;
			}
			return null;
		}
	}

	private static class TaskDrawable extends BitmapDrawable {
		private final WeakReference<BitmapWorkerTask> taskReference;

		public TaskDrawable(Resources resources, Bitmap bitmap, BitmapWorkerTask task) {
			super(resources, bitmap);
			taskReference = new WeakReference(task);
		}

		public BitmapWorkerTask getTask() {
			return taskReference.get();
		}
	}

	/**
	 * Returns true when the caller should start a new load. Example: a view waiting on "a.jpg" and
	 * then asked for "b.jpg" has its task cancelled and true is returned. Asked for "a.jpg" again,
	 * it returns false so no duplicate starts. A view with no task returns true.
	 */
	public static boolean cancelPotentialWork(Object data, ImageView imageView) {
		BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

		if (bitmapWorkerTask != null) {
			Object bitmapData = bitmapWorkerTask.data;
			if ((bitmapData == null) || (!bitmapData.equals(data))) {
				bitmapWorkerTask.cancel(true);
			} else {
				return false;
			}
		}
		return true;
	}

	private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if ((drawable instanceof TaskDrawable)) {
				return ((TaskDrawable) drawable).getTask();
			}
		}
		return null;
	}

	/**
	 * Fades from transparent to the bitmap over 200 ms, with the loading image as background so
	 * the placeholder shows through the fade.
	 */
	private void displayBitmap(ImageView imageView, Bitmap bitmap) {
		if (fadeIn) {
			TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[] {
					new ColorDrawable(Color.TRANSPARENT),
					new BitmapDrawable(resources, bitmap) });
			imageView.setBackgroundDrawable(new BitmapDrawable(resources, loadingImage));
			imageView.setImageDrawable(transitionDrawable);
			transitionDrawable.startTransition(200);
		} else {
			imageView.setImageBitmap(bitmap);
		}
	}

	public void initCache(FragmentManager fragmentHost, ImageCache.CacheListener listener) {
		this.listener = listener;
		setImageCache(ImageCache.getInstance(fragmentHost, listener));
		// Command 1 runs flushCache, which calls initDiskCache, in the background.
		new CommandTask().execute(new Object[] { Integer.valueOf(1) });
	}

	protected void openCache() {
		if (cache != null)
			cache.initDiskCache();
	}

	protected void closeCache() {
		if (cache != null) {
			cache.closeCache();
			cache = null;
		}
	}

	protected void clearCache() {
		if (cache != null)
			cache.clearCache();
	}

	public String getKey(String data) {
		if (cache != null) {
			return ImageCache.hashKeyForDisk(data);
		}
		return "";
	}

	protected void flushCache() {
		if (cache != null)
			cache.initDiskCache();
	}

	public void loadImage(Object data, ImageView imageView) {
		if (data == null) {
			return;
		}
		Bitmap bitmap = null;
		if (cache != null) {
			bitmap = this.cache.getBitmapFromMemCache(String.valueOf(data));
		}

		if (bitmap != null) {
			// A memory hit is shown at once without a fade. Replacing the drawable also detaches
			// any earlier task, whose result is then dropped.
			imageView.setImageBitmap(bitmap);
		} else {
			// The placeholder is set before the task starts, so the worker's attachment check
			// finds this task on the view.
			if (cancelPotentialWork(data, imageView)) {
				BitmapWorkerTask task = new BitmapWorkerTask(imageView);
				TaskDrawable downloadedDrawable = new TaskDrawable(resources, loadingImage, task);
				imageView.setImageDrawable(downloadedDrawable);
				task.executeOnExecutor(BackgroundTask.executor, new Object[] { data });
			}
		}
	}

	/**
	 * Called on a worker thread only after a disk-cache miss; a null return leaves the placeholder
	 * in place.
	 */
	protected abstract Bitmap processBitmap(Object data);

	public void setImageCache(ImageCache imageCache) {
		cache = imageCache;
	}

	public void setFadeIn(boolean fadeIn) {
		this.fadeIn = fadeIn;
	}

	public void setLoadingImageResource(int imageResource) {
		loadingImage = BitmapFactory.decodeResource(resources, imageResource);
	}

	public void setLoadingImage(Bitmap loadingImage) {
		this.loadingImage = loadingImage;
	}
}
