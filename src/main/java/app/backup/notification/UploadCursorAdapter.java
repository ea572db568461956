/*
 * Binds rows of the active-upload cursor to queue items. bindView shows the file name, a
 * thumbnail, a video badge, and either a progress bar or a waiting label. It also tags the cancel
 * button with the row's source path and _id. A cancel click splits that tag back apart and asks
 * the fragment passed to the three-argument constructor, cast to UploadProgressFragment, to remove
 * the upload.
 */
package app.backup.notification;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import androidx.fragment.app.Fragment;

import com.dordero.android.ibackup.activity.R;

import app.backup.Utility;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

public class UploadCursorAdapter extends CursorAdapter {
	public ImageView thumbnail;
	public TextView filename;
	public ProgressBar progressBar;
	public TextView waitLabel;
	public ImageView cancelButton;
	public ImageView videoIcon;
	int count =0;
	private LayoutInflater inflater;
	String emptyText = "";
	Context context;
	
	private final Object lock = new Object();
	protected boolean paused = false;
	private boolean cancelled = false;

	private Fragment fragment;

	public UploadCursorAdapter(Context context, Cursor cursor) {
		super(context, cursor);		
		
		count = cursor != null ? cursor.getCount() : 0;
		this.inflater =
			    (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
	}

	/**
	 * Only this constructor sets fragment, and the cancel listener casts and calls it, so cancel
	 * clicks rely on rows built through this constructor.
	 */
	public UploadCursorAdapter(Context context, Cursor cursor, Fragment fragment) {
		super(context, cursor);

		count = cursor != null ? cursor.getCount() : 0;
		this.inflater =
				(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.fragment = fragment;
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
		waitLabel = (TextView) itemView.findViewById(R.id.id_upload_wait);
		progressBar = (ProgressBar) itemView.findViewById(R.id.id_upload_progress);
		cancelButton = (ImageView) itemView.findViewById(R.id.id_upload_cancel);
		videoIcon = (ImageView) itemView.findViewById(R.id.vdoIcon);
		videoIcon.setVisibility(View.GONE);
		// One listener serves every row and tells rows apart only by the tag set further down.
		cancelButton.setOnClickListener(cancelListener);
			 
		// positionColumn holds the cursor's row position, not a column index, and the status check
		// below uses it.
		int positionColumn = cursor.getPosition();
    	int fileNameColumn = cursor.getColumnIndex("uploadfilename") ;
    	int filePathColumn =  cursor.getColumnIndex("uploadfilepath") ;
    	int uploadStatusColumn =   cursor.getColumnIndex("uploadstatus") ;
    	// The _id is read as a string, and the cancel listener parses it back with
    	// Integer.parseInt, so it must be an integer.
    	String rowId = cursor.getString(cursor.getColumnIndex("_id"));
    	
    	String filename = cursor.getString(fileNameColumn);
    	String filePath = cursor.getString(filePathColumn);
    	String uploadStatus = cursor.getString(uploadStatusColumn);
    	
    	String mimeType = Utility.getMimeTypeFromPath(filename);
    	itemView.setContentDescription(filePath);
    	// extract file extension
    	int index = filename.lastIndexOf(".");
    	// Text after the last dot: "photo.jpg" gives "jpg", and a name with no dot gives index -1
    	// and keeps the whole name.
    	String extension = filename.substring(index + 1);
		// The type icon is set first, so it stays visible if the Glide request throws or if the
		// file is neither image nor video.
		thumbnail.setImageResource(Utility.getFileIconRes(extension));

		thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
		if (mimeType.indexOf("image") != -1 || mimeType.indexOf("video") != -1) {
			try {
				final ImageView rowThumbnail = thumbnail;
				Glide.with(this.context).load(filePath)
						.listener(new RequestListener<String, GlideDrawable>() {
							@Override
							public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
								return false;
							}

							@Override
							public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemory, boolean isFirstResource) {
								// Sets the loaded drawable directly, and returning false lets
								// Glide still deliver it to the target too.
								rowThumbnail.setImageDrawable(resource);
								return false;
							}
						})
				.placeholder(R.drawable.jpeg)
				.centerCrop()
				.into(thumbnail);
			}
			catch(Exception ex) {
				// ignored
			}
		}
		else {
			thumbnail.setImageResource(Utility.getFileIconRes(extension));
		}
		// Each bind sets the badge visibility explicitly, so a recycled view does not keep the
		// previous row's badge.
		if (Utility.isVideoFile(filename))
			videoIcon.setVisibility(View.VISIBLE); 
		else 
			videoIcon.setVisibility(View.GONE); 
    	// tag the cancel button with the file path and row id
    	cancelButton.setTag(filePath + "<!pos!>" + rowId);
    	this.filename.setText(filename);
    
    	// Only status "2" rows at cursor positions 0 to 3 show the bar. For example, a status-2
    	// row at position 2 shows it, the same row at position 4 shows the waiting label, and so
    	// does any other status.
    	if(uploadStatus.equals("2") && positionColumn < 4) {
    		waitLabel.setVisibility(View.GONE);
    		progressBar.setVisibility(View.VISIBLE);
    	}
    	else {
    		waitLabel.setVisibility(View.VISIBLE);
    		progressBar.setVisibility(View.GONE);
    	}
		
	}

	/**
	 * The parent supplies layout parameters, and attachToRoot false leaves attaching the view to
	 * the list.
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		//inflate uploading queue layout if we're inside adapter for active uploads 
		final View view = inflater.inflate(R.layout.uploadqueueitem, parent, false);
		
		return view;
	}

	private View.OnClickListener cancelListener = new View.OnClickListener() {
		 
        @Override
        public void onClick(View v) {
        	String fileInfo = v.getTag().toString();
        	// The tag has the form path<!pos!>id, so "/sdcard/a.jpg<!pos!>17" splits into the path
        	// "/sdcard/a.jpg" and the id 17.
        	String[] fileText = fileInfo.split("<!pos!>");
        	String filePath = fileText[0];
        	int index = Integer.parseInt(fileText[1]);
        	
        	((UploadProgressFragment)fragment).removeUpload(filePath, index);
        }
    };  	

}
