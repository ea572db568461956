/*
 * Binds upload-queue rows from a cursor (file name, path, status and `_id`) into list item views.
 * Each row shows a Glide thumbnail for image or video MIME types and an icon chosen by extension
 * for anything else, plus a progress bar or a waiting label. The cancel button's tag carries the
 * path and `_id`, which the click listener splits and hands to the owning
 * `UploadInProgressFragment`. A second thumbnail path runs from `loadImage` through
 * `cancelPotentialWork` to `BitmapWorkerTask`. There, `AsyncDrawable` ties an `ImageView` to its
 * pending task, and `mPauseWorkLock` lets all tasks of this adapter be paused and resumed
 * together.
 */
package com.dordero.android.ibackup.activity.upload;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.util.ImageCache;
import com.dordero.android.ibackup.activity.util.Utility;

import java.lang.ref.WeakReference;

public class UploadQueueAdapter extends CursorAdapter {
	private LayoutInflater mInflater;
	/**
	 * These public view fields are reassigned on every `bindView` call, so they point at the views
	 * of whichever row was bound last.
	 */
	public ImageView imageView;
	public TextView fileNameView;
	public ImageView upload_cancel;
	public TextView waitingUploadView;
	public ProgressBar uploadProgress;
	public ImageView vdoBut;

	Context con;
	/**
	 * Set from the cursor's row count by the constructors without flags or autoRequery and by
	 * `changeCursor`; the other two constructors leave it at 0.
	 */
	int nUploadCount = 0;
	String str_filepath = "";
	private Fragment oFragment;
	private ImageCache mImageCache;
    private static final String IMAGE_CACHE_DIR = "upld_thumbs";

	public UploadQueueAdapter(Context context, Cursor cursor) {
		super(context, cursor);
		nUploadCount = (cursor != null ? cursor.getCount() : 0);
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		con = context;
	}

	public UploadQueueAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		con = context;
	}

	public UploadQueueAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		con = context;
	}

	/**
	 * This is the only constructor that sets `oFragment`, which the cancel listener casts to
	 * `UploadInProgressFragment`.
	 */
	public UploadQueueAdapter(Context context, Cursor cursor, Fragment mFragment) {
		super(context, cursor);
		nUploadCount = (cursor != null ? cursor.getCount() : 0);
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.oFragment = mFragment;
		con = context;
	}

	@Override
	public void changeCursor(Cursor cursor) {
		super.changeCursor(cursor);
		// A null cursor resets the count to 0 instead of calling `getCount`.
		nUploadCount = (cursor == null ? 0 : cursor.getCount());
	}

	@Override
	public void bindView(View view_param, Context context, Cursor cursor) {
		imageView = (ImageView) view_param
				.findViewById(R.id.id_upload_list_image);
		fileNameView = (TextView) view_param
				.findViewById(R.id.id_upload_image_filename);
		waitingUploadView = (TextView) view_param
				.findViewById(R.id.id_upload_wait);
		uploadProgress = (ProgressBar) view_param
				.findViewById(R.id.id_upload_progress);
		upload_cancel = (ImageView) view_param
				.findViewById(R.id.id_upload_cancel);
		vdoBut = (ImageView) view_param
				.findViewById(R.id.vdoIcon);
		vdoBut.setVisibility(View.GONE);
		upload_cancel.setOnClickListener(stopUpload);
		// The row position limits the progress bar to the first four rows further down.
		int cursor_pos = cursor.getPosition();
		int nFileNameColumn = cursor.getColumnIndex("uploadfilename");
		int nfilePathcolumn = cursor.getColumnIndex("uploadfilepath");
		int nuploadstatus = cursor.getColumnIndex("uploadstatus");
		String id = cursor.getString(cursor.getColumnIndex("_id"));
		String file_name = cursor.getString(nFileNameColumn);
		String file_path = cursor.getString(nfilePathcolumn);
		String str_upload_status = cursor.getString(nuploadstatus);
		String fileMime = Utility.getMimeTypeFromExtension(file_name);
		
		view_param.setContentDescription(file_path);
		// `lastIndexOf` gives -1 when the name has no dot, so the substring starts at 0 and `ext`
		// is the whole name; "clip.mp4" gives "mp4".
		String ext = file_name.substring(file_name.lastIndexOf(".") + 1);
		// Setting the extension icon first also clears any thumbnail left on a recycled row view.
		imageView.setImageResource(Utility.getDrawableID(ext));
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		
		// A substring match, so MIME types such as "image/jpeg" or "video/mp4" both take the Glide
		// path.
		if(fileMime.indexOf("image") != -1 || fileMime.indexOf("video") != -1){
			try {
				// The listener captures this local copy because the `imageView` field is
				// overwritten by the next `bindView` call.
				final ImageView rowImageView = imageView;
				Glide.with(con).load(file_path)
				   .listener(new RequestListener<String, GlideDrawable>() {
					     @Override
					     public boolean onException(Exception exception, String filePath, Target<GlideDrawable> target, boolean isFirstResource) {
					       return false;
					     }

					     @Override
					     public boolean onResourceReady(GlideDrawable resource, String filePath, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
					    	 // The listener sets the drawable itself and returns false, so Glide
					    	 // still applies the resource to the target as usual.
					    	 rowImageView.setImageDrawable(resource);
					       return false;
					     }
					   }).placeholder(R.drawable.jpeg).centerCrop()
				   .into(imageView);
			} catch (Exception e) {
				
			}
		}else{
			imageView.setImageResource(Utility.getDrawableID(ext));
		}
		
		if (Utility.willThumbFormForVideo(file_name))  vdoBut.setVisibility(View.VISIBLE);
		else  vdoBut.setVisibility(View.GONE);
		
		
		// Tag format is path + "<!pos!>" + row `_id`, for example "/sdcard/a.jpg<!pos!>17";
		// `stopUpload` splits on the same marker, so the second part is the `_id`, not the list
		// position.
		upload_cancel.setTag(file_path + "<!pos!>" + id);

		if (file_name != null) {
			fileNameView.setText(file_name);
		}
		// Only a status of "2" within the first four rows (positions 0–3) shows progress; a
		// status-2 row at position 5 still shows the waiting label.
		if (str_upload_status.equals("2") && cursor_pos < 4) {
			waitingUploadView.setVisibility(View.GONE);
			uploadProgress.setVisibility(View.VISIBLE);
		} else {
			waitingUploadView.setVisibility(View.VISIBLE);
			uploadProgress.setVisibility(View.GONE);
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// `attachToRoot` is false because the `ListView` adds the returned row itself.
		View v = mInflater.inflate(R.layout.uploadqueueitem,
				parent, false);
		return v;
	}

	/**
	 * Checks the memory cache by path first, then starts a background task. The `ImageCache` is
	 * created on the first call and kept; on later calls the freshly built `cacheParams` are not
	 * used.
	 */
	public void loadImage(int id, String imgPath, int ht, int wd, String mimeType, ImageView imgHandle) {
		
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(con,
				IMAGE_CACHE_DIR);
		Bitmap bmpProfile = BitmapFactory.decodeResource(con.getResources(), R.drawable.jpeg);
		cacheParams.setMemCacheSizePercent(con, 0.25f);

		if (mImageCache == null)
			mImageCache = new ImageCache(cacheParams);

		Bitmap cvBitmap = null;

		if (mImageCache != null) {

			cvBitmap = mImageCache.getBitmapFromMemCache(String.valueOf(imgPath));
		}

		if (cvBitmap != null) {
			imgHandle.setImageBitmap(cvBitmap);
		} else if (cancelPotentialWork(id, imgHandle)) {
			final BitmapWorkerTask task = new BitmapWorkerTask(imgHandle);
			// The placeholder is the `R.drawable.jpeg` bitmap, and the drawable holds the task, so
			// a later `getBitmapWorkerTask(imgHandle)` can find it through `getDrawable`.
			final AsyncDrawable asyncDrawable = new AsyncDrawable(
					con.getResources(), bmpProfile, task);
			imgHandle.setImageDrawable(asyncDrawable);
			// On API 14 and later the task runs on the shared thread pool so thumbnails load in
			// parallel. All five arguments go as strings (id, path, height, width, MIME), and
			// `doInBackground` reads indexes 0, 1 and 4.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, id + "",
						imgPath, ht + "", wd + "", mimeType);
			} else {
				task.execute(id + "", imgPath, ht + "", wd + "", mimeType);
			}
		}
	}

	/**
	 * If the view already has a task for id 3, a request for id 5 cancels it and returns true,
	 * while a request for id 3 returns false. A task's `data` is only filled in when
	 * `doInBackground` starts, so before that it reads 0.
	 */
	public static boolean cancelPotentialWork(int data, ImageView imageView) {
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

		if (bitmapWorkerTask != null) {
			final int bitmapData = bitmapWorkerTask.data;
			if (bitmapData != data) {
				// Cancel previous task
				bitmapWorkerTask.cancel(true);
			} else {
				// The same work is already in progress
				return false;
			}
		}
		// No task associated with the ImageView, or an existing task was
		// cancelled
		return true;
	}

	/**
	 * Returns null for a null view, for a drawable that is not an `AsyncDrawable` (for example
	 * after `setImageBitmap` replaced it), or when the weak reference has been cleared.
	 */
	private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getBitmapWorkerTask();
			}
		}
		return null;
	}

	/**
	 * One lock and flag shared by all tasks of this adapter; tasks wait on it while `mPauseWork`
	 * is true.
	 */
	private final Object mPauseWorkLock = new Object();
	protected boolean mPauseWork = false;
	private boolean mExitTasksEarly = false;

	public void setPauseWork(boolean val) {
		synchronized (mPauseWorkLock) {
			mPauseWork = val;
			// Only un-pausing wakes waiters; pausing just sets the flag, and tasks see it when
			// they next enter their wait loop.
			if (!mPauseWork) {
				mPauseWorkLock.notifyAll();
			}
		}
	}

	class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
		/**
		 * A weak reference, so a pending task does not keep a scrolled-away row view alive.
		 */
		private final WeakReference<ImageView> imageViewReference;
		private int data = 0;

		public BitmapWorkerTask(ImageView imageView) {
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		// Decode image in background.
		@SuppressLint("NewApi")
		@Override
		protected Bitmap doInBackground(String... params) {

			// Recording the id here is what `cancelPotentialWork` later compares against.
			data = Integer.parseInt(params[0]);
			String imgPath = params[1];
			Bitmap b = null;
			String imgMimeType = params[4];

			// Wait here if work is paused and the task is not cancelled
			synchronized (mPauseWorkLock) {
				// The condition is rechecked after each wake-up because `notifyAll` comes from
				// both `setPauseWork(false)` and `onCancelled`; an interrupt just loops again.
				while (mPauseWork && !isCancelled()) {
					try {
						mPauseWorkLock.wait();
					} catch (InterruptedException e) {

					}
				}
			}

			try {
				Bitmap cvBitmap = null;

				// The disk cache is only consulted while this task is still the one attached to
				// its view.
				if (mImageCache != null && !isCancelled()
						&& getAttachedImageView() != null
						&& !mExitTasksEarly) {
					if (mImageCache != null)
						mImageCache.initDiskCache();

					cvBitmap = mImageCache.getBitmapFromDiskCache(String
							.valueOf(imgPath));
				}

				if (cvBitmap == null && !isCancelled()
						&& getAttachedImageView() != null
						&& !mExitTasksEarly) {
					// The thumbnail is requested at a fixed 50×50, whatever height and width were
					// passed to `loadImage`.
					cvBitmap = decodeSampledBitmapFromUri(imgPath, 50, 50,
							imgMimeType);

				}

				// Caches under the file path, the same key `loadImage` uses for its memory-cache
				// lookup.
				if (cvBitmap != null && mImageCache != null) {
					mImageCache
							.addBitmapToCache(String.valueOf(imgPath), cvBitmap);
				}

				// If both earlier steps left the bitmap null, including when they were skipped
				// because the task was cancelled or its view moved on, this runs the MediaStore
				// lookup once more.
				b = (cvBitmap != null) ? cvBitmap
						: decodeSampledBitmapFromUri(imgPath, 50, 50,
								imgMimeType);
				return b;
			} catch (Exception ex) {
				// Any exception from the lookups, such as a non-numeric MediaStore id, ends here;
				// `b` is still null, so the task yields no bitmap.
				return b;
			}
		}

		// Once complete, see if ImageView is still around and set bitmap.
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (isCancelled()) {
				bitmap = null;
			}

			if (imageViewReference != null && bitmap != null) {
				final ImageView imageView = imageViewReference.get();
				final BitmapWorkerTask bitmapWorkerTaskk = getBitmapWorkerTask(imageView);
				// The bitmap is applied only if the view's drawable still refers to this task, so
				// a recycled row never gets another file's thumbnail.
				if (this == bitmapWorkerTaskk && imageView != null) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}

		@Override
		protected void onCancelled(Bitmap bitmap) {
			synchronized (mPauseWorkLock) {
				// Wakes every paused task so the cancelled one can see `isCancelled()` and leave
				// its wait loop.
				mPauseWorkLock.notifyAll();
			}
		}

		private ImageView getAttachedImageView() {
			final ImageView imageView = imageViewReference.get();
			final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

			if (this == bitmapWorkerTask) {
				return imageView;
			}

			return null;
		}

		/**
		 * The bounds-only decode computes `inSampleSize`, but the returned bitmap comes from the
		 * MediaStore `MINI_KIND` thumbnail looked up by the id that `Utility` finds for the path.
		 * `reqWidth` and `reqHeight` only affect that computed sample size.
		 */
		public Bitmap decodeSampledBitmapFromUri(String fileInput, int reqWidth,
				int reqHeight, String filemimeType) {

			// First decode with inJustDecodeBounds=true to check dimensions
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(fileInput, options);

			// Calculate inSampleSize
			options.inSampleSize = calculateInSampleSize(options, reqWidth,
					reqHeight);
			options.inJustDecodeBounds = false;
			Bitmap bitmap = null;
			if (filemimeType.indexOf("video") != -1) {
				String videoId = Utility.getVideoID(con, fileInput);
				bitmap = MediaStore.Video.Thumbnails.getThumbnail(con.getContentResolver(),
						Integer.parseInt(videoId),
						MediaStore.Video.Thumbnails.MINI_KIND, null);
			} else {
				String imageId = Utility.getImageIDFromPath(con, fileInput);
				bitmap = MediaStore.Images.Thumbnails.getThumbnail(con.getContentResolver(),
						Integer.parseInt(imageId),
						MediaStore.Images.Thumbnails.MINI_KIND, null);
			}
			return (bitmap);
		}

		/**
		 * Scales by the smaller side: a 4000×3000 image against 50×50 has width > height, so
		 * round(3000/50) = 60. A 40×30 image stays at 1.
		 */
		public int calculateInSampleSize(BitmapFactory.Options options,
				int reqWidth, int reqHeight) {
			// Raw height and width of image
			final int height = options.outHeight;
			final int width = options.outWidth;
			int inSampleSize = 1;

			if (height > reqHeight || width > reqWidth) {
				if (width > height) {
					inSampleSize = Math.round((float) height / (float) reqHeight);
				} else {
					inSampleSize = Math.round((float) width / (float) reqWidth);
				}
			}
			return inSampleSize;
		}
	}

	static class AsyncDrawable extends BitmapDrawable {
		private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

		public AsyncDrawable(Resources res, Bitmap bitmap,
				BitmapWorkerTask bitmapWorkerTask) {
			super(res, bitmap);
			bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(
					bitmapWorkerTask);
		}

		public BitmapWorkerTask getBitmapWorkerTask() {
			return bitmapWorkerTaskReference.get();
		}
	}

	/**
	 * Parses the tag written in `bindView`; the second part goes through `Integer.parseInt` as the
	 * row `_id`.
	 */
	private View.OnClickListener stopUpload = new View.OnClickListener() {

		public void onClick(View v) {
			String[] strTag = v.getTag().toString().split("<!pos!>");
			String imageid = strTag[0];
			int position = Integer.parseInt(strTag[1]);
			((UploadInProgressFragment) oFragment).removeFileFromUploadList(imageid,
					position);
		}
	};
	
	/**
	 * Forwards cursor change and invalidation events to the adapter's own observers.
	 */
	private class MyDataSetObserver extends DataSetObserver {

		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}
	}
	
	/**
	 * Finds the image's `_ID` in MediaStore by exact `DATA` path and returns its `MICRO_KIND`
	 * thumbnail. It returns null when no row matches, and the cursor is closed on both paths.
	 */
	@SuppressLint("NewApi")
	public static Bitmap getImageThumbnail(ContentResolver cr, String imagePath)
	{  
	    String[] proj = {MediaStore.Images.Media._ID};
	    Cursor cursor = cr.query(
	            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
	            proj, 
	            MediaStore.Images.Media.DATA + "=?", 
	            new String[]{imagePath}, 
	            null);  
	  
	    if (cursor != null && cursor.moveToFirst()){  
	        int column_index = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
	        int imageId = cursor.getInt(column_index); 
	        cursor.close();
	        Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(
	                cr, 
	                imageId, 
	                MediaStore.Images.Thumbnails.MICRO_KIND, 
	                null );  
	        return bitmap;  
	    } 
	    if (cursor != null)
	        cursor.close();
	    return null;  
	}  
	/**
	 * Same lookup as `getImageThumbnail`, but against the video table, returning a video
	 * `MICRO_KIND` thumbnail.
	 */
	@SuppressLint("NewApi")
	public static Bitmap getVideoThumbnail(ContentResolver cr, String imagePath)
	{  
	    String[] proj = {MediaStore.Video.Media._ID};
	    Cursor cursor = cr.query(
	            MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 
	            proj, 
	            MediaStore.Video.Media.DATA + "=?", 
	            new String[]{imagePath}, 
	            null);  
	  
	    if (cursor != null && cursor.moveToFirst()){  
	        int column_index = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
	        int imageId = cursor.getInt(column_index); 
	        cursor.close();
	        Bitmap bitmap = MediaStore.Video.Thumbnails.getThumbnail(
	                cr, 
	                imageId, 
	                MediaStore.Video.Thumbnails.MICRO_KIND, 
	                null );  
	        return bitmap;  
	    } 
	    if (cursor != null)
	        cursor.close();
	    return null;  
	}  
	
}
