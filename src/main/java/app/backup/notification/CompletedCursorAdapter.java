/*
 * Binds rows of a finished-uploads cursor to list items: newView inflates the completed-item
 * layout, and bindView reads the file name, source path and destination path of the current cursor
 * row. Images and videos get a Glide thumbnail loaded from the source path, and other files get an
 * icon chosen by extension. The destination is rewritten through the cached device list and shown
 * as "Home" when it is the root "/".
 */
package app.backup.notification;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.dordero.android.ibackup.activity.DeviceListCache;
import com.dordero.android.ibackup.activity.R;

import app.backup.Utility;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

public class CompletedCursorAdapter extends CursorAdapter {
	/**
	 * Each bindView call points these three fields at the subviews of the row it is binding, so
	 * they only refer to the most recently bound row.
	 */
	public ImageView thumbnail;
	public TextView filename;
	public TextView path;
	
	int count =0;
	private LayoutInflater inflater;
	String emptyText = "";
	Context context;
	
	
	private final Object lock = new Object();
	protected boolean paused = false;	
 	

	private boolean thumbsDisabled = false;

	public CompletedCursorAdapter(Context context, Cursor cursor) {
		super(context, cursor);		
		
		// count mirrors the cursor's row count, 0 for a null cursor, and changeCursor keeps it in
		// step when the cursor is swapped.
		count = cursor != null ? cursor.getCount() : 0;
		this.inflater =
			    (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
	}

	 @Override
	    public void changeCursor(Cursor cursor)
	    {
	        super.changeCursor(cursor);
	        count = cursor == null ? 0 : cursor.getCount();
	    }
	    
	    
	@Override
	public void bindView(View itemView, Context context, Cursor cursor) {
		thumbnail = (ImageView) itemView.findViewById(R.id.id_upload_list_image);
		filename = (TextView) itemView.findViewById(R.id.id_upload_image_filename);		
		path = (TextView) itemView.findViewById(R.id.id_upload_file_src_path);
		
		//get column indexes from cursor
    	int fileNameColumn = cursor.getColumnIndex("uploadfilename") ;
    	int filePathColumn =  cursor.getColumnIndex("uploadfilepath");
    	int uploadPathColumn = cursor.getColumnIndex("uploaddestpath");
    	 				    	  
    	// The local filename string shadows the TextView field of the same name, which is why the
    	// text is later set through this.filename.
    	String filename = cursor.getString(fileNameColumn);
    	String filePath = cursor.getString(filePathColumn);
    	String uploadPath = cursor.getString(uploadPathColumn);
    	  
		// The destination path goes through Utility.formatDeviceName only when the cached device
		// list is non-empty; otherwise the raw column value is shown.
		if(DeviceListCache.getDevices(this.context) != null && DeviceListCache.getDevices(this.context).size() > 0) {
			uploadPath = Utility.formatDeviceName(this.context, uploadPath, DeviceListCache.getDevices(this.context));
    	  }
    	  
    	  String mimeType = Utility.getMimeTypeFromPath(filename);
    	  // extract file extension
    	  int index = filename.lastIndexOf(".");
    	  // Takes the text after the last dot: "clip.mp4" gives index 4 and "mp4", while a name
    	  // without a dot gives index -1, so the whole name becomes the extension.
    	  String extension = filename.substring(index + 1);
    	  
    	  // images and videos get their thumbnail loaded from the file path,
    	  // other files (or a failed load) get the type icon
    	  if(mimeType.indexOf("image") != -1 || mimeType.indexOf("video") != -1) {
    		  final ImageView rowThumbnail = thumbnail;
    		  try {	
    			  Glide.with(this.context).load(filePath)
                          .listener(new RequestListener<String, GlideDrawable>() {
                              @Override
                              public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                  // Returning false leaves a failed load to Glide's own handling,
                                  // and no type icon is set on this path.
                                  return false;
                              }

                              @Override
                              public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemory, boolean isFirstResource) {
                                  // The drawable is set directly, and returning false still lets
                                  // Glide deliver it to the target as well.
                                  rowThumbnail.setImageDrawable(resource);
                                  return false;
                              }
                          })
    			  .placeholder(R.drawable.jpeg)
    			  .centerCrop()
    			  .into(thumbnail);   		 
    		  } catch(Exception ex) {
					// Only a throw while building or starting the request reaches here, and the
					// row then shows the extension icon.
					thumbnail.setImageResource(Utility.getFileIconRes(extension));
    		  }
    	  } else {
				thumbnail.setImageResource(Utility.getFileIconRes(extension));
    	  }
    	  

		// set data on the view fields
    	  this.filename.setText(filename);   
    	  // The root destination "/" is displayed as "Home"; any other path is shown as it is.
    	  if(uploadPath.equals("/") && uploadPath.length() == 1)
    		  this.path.setText("Home");
    	  else
    		  this.path.setText(uploadPath);		 

		
		
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		//inflate completed upload layout
		final View view = inflater.inflate(R.layout.uploadcompleteitem, null);
		
		return view;
	}
	
	

}
