/*
 * Merges named section adapters into one list, drawing each section as a header row followed by
 * its rows. List positions map to a section and row by subtracting each section's count plus one,
 * in insertion order. getView does not delegate to the sections: it treats each as a
 * CursorAdapter, moves its cursor and fills the uploading or finished layout itself, with live
 * progress read from the context cast to MyUploadQueue. Thumbnails come from a memory cache or
 * from a ThumbnailTask, which reaches the ImageView only while that view's AsyncDrawable still
 * names the task.
 */
package app.backup.notification;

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
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.dordero.android.ibackup.activity.DeviceListCache;
import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.upload.MyUploadQueue;

import app.backup.ImageCache;
import app.backup.Utility;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

public class UploadListAdapter extends BaseAdapter  {
	Context context;
	String filePath = "";

	private final Object lock = new Object();
	protected boolean paused = false;
	private boolean thumbsDisabled = false;
	MyUploadQueue uploadQueue = null;
	private ImageCache imageCache;
	/**
	 * sectionTitles holds the section names in the order they were added, alongside the sections
	 * map.
	 */
	public final ArrayAdapter<String> sectionTitles;

	/**
	 * The holders, currentPosition, filePath, mimeType and extension are overwritten on each
	 * getView call and describe only the row drawn last.
	 */
	UploadHolder uploadHolder = null;
	HeaderHolder headerHolder = null;
	CompletedHolder completedHolder = null;
	private LayoutInflater inflater;
	int currentPosition = 0;

	String mimeType = "";
	String extension = "";
	/**
	 * LinkedHashMap keeps sections in insertion order, which is their order in the list.
	 */
	public final Map<String, Adapter> sections = new LinkedHashMap<String, Adapter>();
	private final Map<String, DataSetObserver> sectionObservers = new LinkedHashMap<String, DataSetObserver>();
	public UploadListAdapter(Context context) {

    		this.context = context;
    		sectionTitles = new ArrayAdapter<String>(context,
    				R.layout.list_header);
    		this.inflater =
    				(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		// The context must itself be a MyUploadQueue or this cast throws, because progress and
    		// cancel requests go through it.
    		uploadQueue = (MyUploadQueue)context;
	}


	public void addSection(String section, Adapter adapter) {			
		// The observer relays the section's changes to this adapter and is stored by name so
		// removeSection can unregister it.
		AdapterObserver observer = new AdapterObserver();
		adapter.registerDataSetObserver(observer);
		sectionObservers.put(section, observer);
		sectionTitles.add(section);
	    sections.put(section, adapter);	   
	}

	public int getCount() {
		 int total = 0;
		 for (Adapter adapter : sections.values()) {
			 // Each section adds one header row, so sections of 3 and 2 rows give (3+1)+(2+1) = 7.
			 total += adapter.getCount() + 1;
		 }
		return total;
	}

	public Object getItem(int position) {
		for (Object section : this.sections.keySet()) {
		      Adapter adapter = sections.get(section);
		      int size = adapter.getCount() + 1;

		      if (position == 0)
		        return (section);
		      // With sections of 3 and 2 rows, position 5 is not below 4, so it becomes 1 in the
		      // second section and returns that adapter's item 0. Position 4 becomes 0 there and
		      // returns the second section's name, and a position past the end returns null.
		      if (position < size)
		        return (adapter.getItem(position - 1));

		      // otherwise jump into next section
		      position -= size;
		}	 
		return null;
	}
		
	public long getItemId(int position) {
		 return position;
	}

	public int getItemViewType(int position) {
		 int type = 1;
		 for (Object section : this.sections.keySet()) {
			 Adapter adapter = sections.get(section);
			 int size = adapter.getCount() + 1;
			 if (position == 0)
				 return (0);
			 
			 // Headers are type 0, and each section's types are shifted past all earlier sections'
			 // types. With one type per section, the first section's rows are 1 and the second's
			 // are 2, and -1 means out of range.
			 if (position < size) 
					return (type + adapter.getItemViewType(position - 1));
			 
			 // otherwise jump into next section
			 position -= size;
			 type += adapter.getViewTypeCount();
		}
		return -1;
	}

	public boolean isEnabled(int position) {
		// Every row, header or item, reports disabled, so the list does not treat rows as
		// clickable, and the cancel button handles its own clicks.
		return false;
	}

	/**
	 * Walks the sections like getItem. Every section adapter is cast to CursorAdapter, so adding any
	 * other Adapter type throws ClassCastException here.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		// currentPosition keeps the list-wide position for the uploading thumbnail, because
		// position is reduced to a section-relative index while walking.
		currentPosition = position;
		for (Object section : this.sections.keySet()) {
	      CursorAdapter adapter = (CursorAdapter)sections.get(section);
	      Cursor cur = adapter.getCursor();
	      int size = adapter.getCount() + 1;
	      //set section headers
	      if (position == 0) {
	    	  // Recycled views are matched to rows through getItemViewType, so a reused header
	    	  // view already carries a HeaderHolder tag.
	    	  if(convertView == null)
	    	  {
	    		  //get header layout
	    		  headerHolder = new HeaderHolder();
	    		  convertView = inflater.inflate(R.layout.list_header, null);
	    		  headerHolder.separator = (TextView) convertView.findViewById(R.id.separator);
	    		  //set holder views
	    		  convertView.setTag(headerHolder);
	    	  }
	    	  else 
		    	   headerHolder = (HeaderHolder) convertView.getTag();
	    	
	    	  // A section named "Uploading" is titled "Uploading", and any other name is shown as
	    	  // "Finished".
	    	  if(((String)section).equals("Uploading"))
	    		  headerHolder.separator.setText("Uploading");
	    	  else
	    		  headerHolder.separator.setText("Finished");
	    	  
	    	  return convertView;
	      } 			      
	      // Inside a section, position 0 is the header, so cursor row i sits at position i + 1,
	      // which is why the cursor is moved to position - 1.
	      if (position < size) {
	    	  //if not section header get the view for specific section adapter
	    	    if(((String)section).equals("Uploading")) {
	    	    	//seek to record specific to this adapter using position
	    	    	cur.moveToPosition(position - 1);
	    	    	if(convertView == null)
			    	  {
	    	    		uploadHolder = new UploadHolder();			    		
			    		//inflate uploading queue layout if we're inside adapter for active uploads 
			    		convertView = inflater.inflate(R.layout.uploadqueueitem, null);
			    		
			    		uploadHolder.thumbnail = (ImageView)convertView.findViewById(R.id.id_upload_list_image);
			    		uploadHolder.filename = (TextView)convertView.findViewById(R.id.id_upload_image_filename);
			    		uploadHolder.waitLabel = (TextView)convertView.findViewById(R.id.id_upload_wait);
			    		uploadHolder.progressBar = (ProgressBar)convertView.findViewById(R.id.id_upload_progress);
			    		uploadHolder.cancelButton = (ImageView)convertView.findViewById(R.id.id_upload_cancel);
			    		uploadHolder.videoIcon = (ImageView)convertView.findViewById(R.id.vdoIcon);
						uploadHolder.videoIcon.setVisibility(View.GONE); 
			    		// One listener serves every row, and the tag set below identifies which
			    		// upload a click refers to.
			    		uploadHolder.cancelButton.setOnClickListener(cancelListener);         
			    		
			    		convertView.setTag(uploadHolder);		    		
			    	}
			    	else { 
			    		// recycle the already inflated view 
			    		uploadHolder = (UploadHolder) convertView.getTag();			    		
			    	}
	    	    	//get column indexes from cursor			    	
	    	    	int positionColumn = cur.getPosition();
	    	    	int fileNameColumn = cur.getColumnIndex("uploadfilename") ;
	    	    	int filePathColumn =  cur.getColumnIndex("uploadfilepath");
	    	    	int uploadStatusColumn =   cur.getColumnIndex("uploadstatus");
	    	    	String rowId = cur.getString(cur.getColumnIndex("_id"));
	    	    	
	    	    	String filename = cur.getString(fileNameColumn);
	    	    	filePath = cur.getString(filePathColumn);
	    	    	
	    	    	String uploadStatus = cur.getString(uploadStatusColumn);
	    	    	
	    	    	mimeType = Utility.getMimeTypeFromPath(filename);
	    	    	convertView.setContentDescription(filePath);
	    	    	// extract file extension
	    	    	int index = filename.lastIndexOf(".");
	    	    	// Text after the last dot: "movie.mp4" gives "mp4", while a name with no dot
	    	    	// gives index -1 and keeps the whole name.
	    	    	extension = filename.substring(index + 1);
					// The type icon replaces whatever a recycled view showed, and an image or
					// video thumbnail may then replace it.
					uploadHolder.thumbnail.setImageResource(Utility.getFileIconRes(extension));

					uploadHolder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
					if (mimeType.indexOf("image") != -1 || mimeType.indexOf("video") != -1) {
						try {
							// This branch passes the list-wide position and the finished branch
							// passes the section-relative one; shouldStartLoad compares it with
							// the position of the task already on the view.
							loadThumbnail(currentPosition, filePath, uploadHolder.thumbnail.getWidth(), uploadHolder.thumbnail.getHeight(), mimeType, uploadHolder.thumbnail);
						}
						catch(Exception ex) {
							uploadHolder.thumbnail.setImageResource(Utility.getFileIconRes(extension));
						}
					}
					else {
						uploadHolder.thumbnail.setImageResource(Utility.getFileIconRes(extension));
					}
					if (Utility.isVideoFile(filename))
						uploadHolder.videoIcon.setVisibility(View.VISIBLE); 
					else
						uploadHolder.videoIcon.setVisibility(View.GONE);
					// tag the cancel button with the file path and row id
					uploadHolder.cancelButton.setTag(filePath + "<!pos!>" + rowId);			    	    
	    	    	uploadHolder.filename.setText(filename);
	    	    	
	    	    	// A null title means the queue has nothing to report, so every uploading row
	    	    	// shows the waiting label.
	    	    	String title = uploadQueue.getUploadTitle();

	    	    	//if upload engine has data and we're the top two item we can show progress 
	    	    	if(title != null) {
	    	    		int positionUploadFilter = position;
	    	    		int progress = 0;
	    	    		// Position here is section-relative and never 0, since 0 returned the
	    	    		// header, so this holds only for the first row of the Uploading section.
	    	    		if (positionUploadFilter <= 1) { // if one of the top two we can display
							// The bar appears only when the queue's current file is this row's
							// path.
							if (uploadQueue.getUploadFilter() != null && uploadQueue.getUploadFilter().equals(filePath)) {
								if (uploadQueue.getUploadMessage() != null
										&& uploadQueue.getUploadMessage().equalsIgnoreCase("started")) {
									uploadHolder.waitLabel.setVisibility(View.GONE);
									uploadHolder.progressBar.setVisibility(View.VISIBLE);
									// The title must parse as an integer while the message is
									// "started", or parseInt throws NumberFormatException.
									progress = Integer.parseInt(title);
									// For the same file the bar is only ever raised, so a smaller or
									// repeated value never moves it back.
									if (progress > uploadHolder.progressBar.getProgress() || !filePath.equals(uploadHolder.progressBar.getTag())) {
										uploadHolder.progressBar.setProgress(progress);
										uploadHolder.progressBar.setTag(filePath);
									}
								} else if (uploadQueue.getUploadFilter().equals(filePath) && uploadQueue.getUploadMessage() != null && uploadQueue.getUploadMessage().equalsIgnoreCase("finished")) {
									// For "finished", the bar keeps the larger of its value and
									// the report, so at 80 a report of 60 leaves it at 80.
									uploadHolder.waitLabel.setVisibility(View.GONE);
									uploadHolder.progressBar.setVisibility(View.VISIBLE);
									progress = Integer.parseInt(title);
									if (progress > uploadHolder.progressBar.getProgress()) {
										uploadHolder.progressBar.setProgress(progress);
									} else
										uploadHolder.progressBar.setProgress(uploadHolder.progressBar.getProgress());
								} else {
									// The queue names this file but with another message or none,
									// so the row waits.
									uploadHolder.waitLabel.setVisibility(View.VISIBLE);
									uploadHolder.progressBar.setVisibility(View.GONE);
								}
							} else {
								// Another file is the queue's current one, so this row waits.
								uploadHolder.waitLabel.setVisibility(View.VISIBLE);
								uploadHolder.progressBar.setVisibility(View.GONE);
							}
						}else {
							uploadHolder.waitLabel.setVisibility(View.VISIBLE);
							uploadHolder.progressBar.setVisibility(View.GONE);
						}

	    	    	} else {
	    	    		uploadHolder.waitLabel.setVisibility(View.VISIBLE);
						uploadHolder.progressBar.setVisibility(View.GONE);
	    	    	}
	    	    	return convertView;
			    	} else if(((String)section).equals("Finished")) {
			    		// This uses the same header offset as the uploading branch: the finished
			    		// cursor moves to position - 1.
			    		cur.moveToPosition(position - 1);
			    		if(convertView == null)
				    	  { 
				    		  completedHolder = new CompletedHolder();			    		
				    		  //inflate completed upload layout if we're inside adapter for finished uploads 
				    		  convertView = inflater.inflate(R.layout.uploadcompleteitem, null);
				    		
				    		  completedHolder.thumbnail = (ImageView)convertView.findViewById(R.id.id_upload_list_image);
				    		  completedHolder.filename = (TextView)convertView.findViewById(R.id.id_upload_image_filename);
				    		  completedHolder.path = (TextView)convertView.findViewById(R.id.id_upload_file_src_path);
				    		    
				    		  convertView.setTag(completedHolder);		    		
				    	  }				          
				    	  else { 
				    		  // recycle the already inflated view 
				    		  completedHolder = (CompletedHolder) convertView.getTag();
				    	  }

				    	 //get column indexes from cursor
				    	  int fileNameColumn = cur.getColumnIndex("uploadfilename") ;
				    	  int filePathColumn =  cur.getColumnIndex("uploadfilepath");
				    	  int uploadPathColumn = cur.getColumnIndex("uploaddestpath");
				    	 				    	  
				    	  String filename = cur.getString(fileNameColumn);
				    	  // These locals shadow the filePath, mimeType and extension fields, so
				    	  // this branch leaves the shared fields untouched.
				    	  String filePath = cur.getString(filePathColumn);
				    	  String uploadPath = cur.getString(uploadPathColumn);
				    	  
				    	  // With a non-empty cached device list, Utility.formatDeviceName rewrites
				    	  // the destination path before display.
				    	  if(DeviceListCache.getDevices(context) != null && DeviceListCache.getDevices(context).size() > 0) {
				    		  uploadPath = Utility.formatDeviceName(context, uploadPath, DeviceListCache.getDevices(context));
				    	  }
				    	  
				    	  String mimeType = Utility.getMimeTypeFromPath(filename);
				    	  // extract file extension
				    	  int index = filename.lastIndexOf(".");
				    	  String extension = filename.substring(index + 1);
				    	  
				    	  // images and videos get a generated thumbnail, other files a type icon
				    	  if(mimeType.indexOf("image") != -1 || mimeType.indexOf("video") != -1) {
				    		  try {
								  loadThumbnail(position, filePath, completedHolder.thumbnail.getWidth(), completedHolder.thumbnail.getHeight(), mimeType, completedHolder.thumbnail);
				    		  } catch(Exception ex) {
									// ignored
				    		  }
				    	  } else {
				    		  completedHolder.thumbnail.setImageResource(Utility.getFileIconRes(extension));
				    	  }
								
				    	  // set data on the view fields
				    	  completedHolder.filename.setText(filename);   
				    	  if(uploadPath.equals("/") && uploadPath.length() == 1)
				    		  completedHolder.path.setText("Home");
				    	  else
				    		  completedHolder.path.setText(uploadPath);
				    	  
				    	  return convertView;
			    	 }				
	      	}
	      	// Skips this section's header and rows and continues with the next section.
	      	position -= size; 
		}
		return null;
	}
	
	public int getViewTypeCount() {	
	        // One shared header type plus each section's own types, matching the offsets in
	        // getItemViewType.
	        int total = 1; // count section header view
	        for (Adapter adapter : sections.values()) {
	        	total += adapter.getViewTypeCount();
	        }
	        return total;
	}
	
	/**
	 * Each section gets its own instance in addSection, so any section's change or invalidation
	 * refreshes the merged list.
	 */
	private class AdapterObserver extends DataSetObserver
	{
	    @Override
	    public void onChanged()
	    {
	        notifyDataSetChanged();
	    }

	    @Override
	    public void onInvalidated()
	    {
	        notifyDataSetInvalidated();
	    }
	}
	
	

	/**
	 * A task already on the view for the same position keeps running and no new load starts. A
	 * task for another position is cancelled, because the view now shows a different row, and no
	 * task means a load may start.
	 */
	public static boolean shouldStartLoad(final int position,
			final ImageView imageView)
	{
		final ThumbnailTask thumbnailTask = getTaskForView(imageView);
		if (thumbnailTask != null)
		{
			if(thumbnailTask.position  != position)
				thumbnailTask.cancel(true);
			else
				return false;
		}

		return true;
	}

	// Returns the ThumbnailTask associated with a View, if any.
	private static ThumbnailTask getTaskForView(ImageView imageView)
	{
		if (imageView != null)
		{
			Drawable drawable = imageView.getDrawable();
			// Only an AsyncDrawable placeholder carries a task, so once a real bitmap replaces it
			// the view has no task.
			if (drawable instanceof AsyncDrawable)
			{
				AsyncDrawable downloadedDrawable = (AsyncDrawable) drawable;
				return downloadedDrawable.getTask();
			}
		}
		return null;
	}

	/**
	 * Placeholder drawable that also records which task is loading into the view, held weakly so
	 * the drawable does not keep the task reachable.
	 */
	static class AsyncDrawable extends BitmapDrawable
	{
		private final WeakReference<ThumbnailTask> taskRef;

		public AsyncDrawable(Resources res, Bitmap bitmap,
				ThumbnailTask task)
		{
			super(res, bitmap);
			taskRef = new WeakReference<ThumbnailTask>(task);
		}

		public ThumbnailTask getTask()
		{
			return taskRef.get();
		}
	}

	class ThumbnailTask extends AsyncTask<String, Void, Bitmap>
	{
		private final WeakReference<ImageView> viewRef;
		/**
		 * position is set from params[0] once the task runs in the background, so it stays 0 until
		 * then.
		 */
		private int position = 0;
		public ThumbnailTask(ImageView imageView)
		{
			viewRef = new WeakReference<ImageView>(imageView);
		}


		// Returns the ImageView associated with this task as long
		// as the ImageView's task still points to this task as well.
		// Returns null otherwise.
		private ImageView getTargetView()
		{
			ImageView imageView = viewRef.get();
			return this == getTaskForView(imageView) ? imageView : null;
		}

		public int calculateSampleSize(BitmapFactory.Options options,
				int reqWidth, int reqHeight)
		{
			// Raw height and width of image
			final int height = options.outHeight;
			final int width = options.outWidth;
			int inSampleSize = 1;

			// For a 4000x3000 bitmap and a 50x50 request, width is larger, so the factor is
			// round(3000/50) = 60, while a 40x30 bitmap fits and keeps 1.
			if (height > reqHeight || width > reqWidth)
			{
				if (width > height)
				{
					inSampleSize = Math.round((float) height
							/ (float) reqHeight);
				}
				else
				{
					inSampleSize = Math.round((float) width
							/ (float) reqWidth);
				}
			}
			return inSampleSize;
		}

		public Bitmap createThumbnail(String filePath,  int width, int height, String mimeType)	{

			// First decode with inJustDecodeBounds=true to check dimensions
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath, options);

			options.inSampleSize = calculateSampleSize(options
					,width, height);
			options.inJustDecodeBounds = false;
			Bitmap originalBmap  = null;

			// Both kinds take a MINI_KIND thumbnail from MediaStore by the id looked up from the
			// path. An id that does not parse makes parseInt throw, and doInBackground catches
			// that.
			if(mimeType.indexOf("video") != -1)
			{
				String sourceVideoId = Utility.getVideoIdByPath(context, filePath);
				originalBmap = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), Integer.parseInt(sourceVideoId), MediaStore.Video.Thumbnails.MINI_KIND, null);
				return originalBmap;
			}
			else
			{
				String sourceImageId = Utility.getMediaIdByPath(context, filePath);
				originalBmap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), Integer.parseInt(sourceImageId), MediaStore.Images.Thumbnails.MINI_KIND, null);				
				if(originalBmap == null)
					return null;
				else
					return originalBmap;
			}
		}

		// Decode image in background.
		@Override
		protected Bitmap doInBackground(String... params)
		{
			Bitmap result = null;	
			Bitmap originalBmap = null;
			// params follow loadThumbnail's order: position, path, width, height, MIME type.
			position = Integer.parseInt(params[0]);
			String imagePath = params[1];	
			String mimeType = params[4]; 

			// While paused, the task waits on lock until notified, and onCancelled calls notifyAll
			// so a cancelled task wakes and sees isCancelled.
			synchronized (lock)
			{
				while (paused && !isCancelled())
				{
					try
					{
						lock.wait();
					}
					catch (InterruptedException ignored)
					{}
				}
			}

			// The disk cache is tried first, then a MediaStore thumbnail. Both are skipped when
			// the task is cancelled, its view now belongs to another task, or thumbnails are
			// disabled, and any bitmap found is added to the cache.
			try
			{
				//try to read thumbnail from disk cache
				if (imageCache != null && !isCancelled()
						&& getTargetView() != null && !thumbsDisabled)
				{
					if (imageCache != null)
						imageCache.initDiskCache();					
					originalBmap = imageCache
							.getBitmapFromDiskCache(String.valueOf(imagePath));
					
				}

				// do we have the thumbnail on disk
				if (originalBmap == null && !isCancelled()
						&& getTargetView() != null && !thumbsDisabled)
				{
					//no, lets create it from source
					
					originalBmap = createThumbnail(imagePath, 50, 50, mimeType);					
				}

				//workout what to use
				if (originalBmap != null)
				{
					//add it to cache
					if (imageCache != null)
					{
						imageCache.addBitmapToCache(String.valueOf(imagePath),
								originalBmap);
					}
				}

				// This second attempt runs regardless of cancellation, target view or
				// thumbsDisabled.
				if (originalBmap == null)
				{
					originalBmap = createThumbnail(imagePath, 50, 50, mimeType);					
				}

				result = originalBmap;
			}
			catch (Exception e)
			{
			}

			// An exception above is swallowed and gives a null result, so onPostExecute leaves the
			// placeholder in place.
			return result;

		}

		// Once the image is processed, associates it to the imageView
		@Override
		protected void onPostExecute(Bitmap value)
		{
			// if cancelled, set value to null
			if (isCancelled())
			{
				value = null;
			}

			// The bitmap is applied only if the view still carries this task's AsyncDrawable, so a
			// view rebound to another task is left alone.
			if (viewRef != null && value != null)
			{
				final ImageView imageView = viewRef.get();
				final ThumbnailTask task = getTaskForView(imageView);

				if (this == task && imageView != null)
				{
					imageView.setImageBitmap(value);
				}
			}
		}

		@Override
		protected void onCancelled(Bitmap value)
		{
			synchronized (lock)
			{
				lock.notifyAll();
			}
		}
	}

	public void loadThumbnail(int position, String filePath, int width, int hight, String mimeType, ImageView imageView)	{
		ImageCache.CacheListener cacheListener = new ImageCache.CacheListener(context, "upld_thumbs");
		Bitmap noImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.jpeg);
		float cacheTargetPercent = 0.25f;
		cacheListener.setMemCacheSizePercent(context, cacheTargetPercent);
		// The ImageCache is built only on the first call, and later calls reuse it.
		if(imageCache == null){
			imageCache = new ImageCache(cacheListener);
		}

		Bitmap bitmap  = null;

		if (imageCache != null)
			bitmap = imageCache.getBitmapFromMemCache(String.valueOf(filePath));

		// A memory-cache hit is shown at once and starts no task.
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);

		} else if (UploadListAdapter.shouldStartLoad(position, imageView)) {
			ThumbnailTask thumbnaTask = new ThumbnailTask(imageView);
			AsyncDrawable asyncDrawable = new AsyncDrawable(
					context.getResources(), noImage, thumbnaTask);

			//show the placeholder until the task delivers the thumbnail
			imageView.setImageDrawable(asyncDrawable);
			// executeOnExecutor with the thread pool lets thumbnails load in parallel rather than
			// on AsyncTask's default serial executor, and older releases fall back to execute.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				thumbnaTask.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, position + "", filePath, width + "", hight + "", mimeType);
			}
			else {
				thumbnaTask.execute(position + "", filePath, width + "", hight + "",  mimeType);
			}
		}
	}

	public void removeSection(String section, Adapter adapter) {
		// Unregisters the section's observer, then drops its title and adapter, and an unknown
		// name changes nothing.
		DataSetObserver observer = sectionObservers.remove(section);
		Adapter removed = sections.get(section);
		if (removed != null && observer != null)
			removed.unregisterDataSetObserver(observer);
	    sectionTitles.remove(section);
		sections.remove(section);	   
	}
	
	private View.OnClickListener cancelListener = new View.OnClickListener() {
		 
        @Override
        public void onClick(View v) {
        	String fileInfo = v.getTag().toString();
        	// The tag is path<!pos!>id as set in getView, and the id is parsed as an int and
        	// passed with the path to the upload queue.
        	String[] fileText = fileInfo.split("<!pos!>");
        	String filePath = fileText[0];
        	int index = Integer.parseInt(fileText[1]);      	
        	uploadQueue.setUploadTarget(filePath, index);
        }
    };
    
    /**
     * View holders keep each recycled view's looked-up subviews in its tag, so getView avoids
     * repeated findViewById calls.
     */
    private static class HeaderHolder {
    	   public TextView separator;    	 
    }
    
    private static class UploadHolder {
        public ImageView thumbnail;
        public TextView filename;
        public TextView waitLabel;
        public ProgressBar progressBar;
        public ImageView cancelButton; 
        public ImageView videoIcon;
    }

    private static class CompletedHolder {
        public ImageView thumbnail;
        public TextView filename;
        public TextView path;
    }
	

}
