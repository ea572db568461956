/*
 * Binds a grid of thumbnails grouped under sticky date headers, from the list of string maps given
 * to setItems. getHeaderId turns each capture time into the start of its day so items from one day
 * share a header, and getHeaderView labels that header through formatCaptureDate. getView recycles
 * item views through ViewHolder, loads the thumbnail, then reads the FileInfo at the same position
 * from the ArrayListContainer list picked by listType to set the sync and star badges. The
 * checkbox follows selectionMode and the public checkedItems map.
 */
package app.backup;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.ThumbnailGridFragment;
import com.dordero.android.ibackup.activity.util.ArrayListContainer;
import com.dordero.android.ibackup.activity.util.FileInfo;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Grid adapter over string maps keyed "url" and "capturedate"; favorite and sync marks come from
 * the ArrayListContainer lists read at the same position.
 */
public class GalleryAdapter2 extends BaseAdapter implements StickyGridHeadersSimpleAdapter {

	private ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
	
	/**
	 * Picks both the thumbnail branch and the ArrayListContainer list used for badges: "search",
	 * "gallery" and "shortcut" are matched whole, ignoring case, while "sharelist" and "offline"
	 * are matched as prefixes.
	 */
	private String listType=""; 

	private LayoutInflater inflater;

	Context context = null;
	private ThumbnailGridFragment activity = null;

	private int rowHeight = 0;
	private int columns = 0;
	/**
	 * Replaced by setRowHeight so each non-sharelist thumbnail fills a cell of the current row
	 * height.
	 */
	private LayoutParams imageLayoutParams;
	private SimpleDateFormat dateFormat = null;

    /**
     * Keys are item positions; getView only checks whether a key is present.
     */
    public HashMap<Integer, Boolean> checkedItems;
    private int selectionMode;
    DiskBitmapLoader listener =null;
	int screenSize;
	private Display display;
	
	public GalleryAdapter2(ThumbnailGridFragment act,String type, String listType, DiskBitmapLoader listener) {
		inflater = act.requireActivity().getLayoutInflater();
		imageLayoutParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		checkedItems = new HashMap<Integer, Boolean>();
		context = act.requireActivity();
		this.listener =listener;
		this.activity = act;
		display = activity.requireActivity().getWindowManager().getDefaultDisplay();
		this.listType = listType;
		
		  int orientation = act.getResources().getConfiguration().orientation;
	      // Takes the display height in landscape and the width otherwise.
	      screenSize = orientation == Configuration.ORIENTATION_LANDSCAPE ? 
	    		  display.getHeight() : display.getWidth();
		// The day-only pattern is what lets getHeaderId drop the time of day; it uses the default
		// time zone, so day boundaries follow the device.
		dateFormat = new SimpleDateFormat("dd/MM/yyyy");
	}

	static private class ViewHolder {
		ImageView thumbnail;
		ImageView extraImage;
        CheckBox checkBox;
        ImageView videoIcon;
        ImageView favoriteIcon;
	}
	
	protected class HeaderHolder {
		public TextView headerText;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		
        HeaderHolder holder; // view lookup cache stored in tag
        if (convertView == null) {
        	holder = new HeaderHolder();
            convertView = inflater.inflate(R.layout.gallery_album_header_item, parent, false);
            holder.headerText = (TextView) convertView.findViewById(R.id.header_text);
            convertView.setTag(holder);

        } else {
            holder = (HeaderHolder) convertView.getTag();
        }
        
        // formatCaptureDate returns null when the value is missing or not a number, and that case
        // is shown as "Unknown" too, matching header id 0.
        String captureDate =items.get(position).get("capturedate");
        
        String headerStr= formatCaptureDate(captureDate);
        if(headerStr !=null){
           holder.headerText.setText(headerStr);
        }else{
            holder.headerText.setText("Unknown");	
        }
        
        return convertView;
	}

	/**
	 * Cuts the url at the last "&thumbnail_type" so the type test sees the file url; a url without
	 * that text makes lastIndexOf -1 and substring throws.
	 */
	String stripThumbnailType(String url){
		return url.substring(0, url.lastIndexOf("&thumbnail_type"));
	}
	
	@Override
	public String getItem(int position) {
		String urlString = items.get(position).get("url");
		
		return urlString;
	}

	/**
	 * A missing "capturedate" throws at the equals check, outside the try; "0", "-1" and "" all
	 * map to id 0.
	 */
	@Override
	public long getHeaderId(int position) {
		String capturedate = items.get(position).get("capturedate");
		long unixTime = 0;
	
		if (capturedate.equals("0") || capturedate.equals("-1") || capturedate.equals("") ) {
			return 0;
		}
		try {
			long parsedTime = Long.parseLong(capturedate);
			// Formatting as dd/MM/yyyy and parsing back drops the time of day and yields local
			// midnight, so items taken at 09:00 and 21:00 on one day get the same id.
			capturedate = dateFormat.format(new Date(parsedTime));
		    unixTime = dateFormat.parse(capturedate).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return unixTime;
	}


	public int getSelectionMode(){
		return selectionMode;
	}
	
	@Override
	public int getCount() {
		return items !=null?items.size():0;
	}

	@Override
	public long getItemId(int position) {
		// Equal maps give equal ids, and changing a map's entries changes its id.
		return items.get(position).hashCode();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder; // view lookup cache stored in tag
        if (convertView == null) {
        	holder = new ViewHolder();
      
			convertView = inflater.inflate(R.layout.gallery_item, null);
			holder.thumbnail = (ImageView) convertView.findViewById(R.id.ImageView);
			holder.extraImage = (ImageView) convertView.findViewById(R.id.ImageView123);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
            holder.videoIcon=(ImageView) convertView.findViewById(R.id.vdoIcon);
            holder.favoriteIcon=(ImageView) convertView.findViewById(R.id.id_fav);
			convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
		
    
		String url = items.get(position).get("url");
		if(Utility.isVideoFile(stripThumbnailType(url))){
			holder.videoIcon.setVisibility(View.VISIBLE);
		}else{
			holder.videoIcon.setVisibility(View.INVISIBLE);
		}
		
		if(listType.startsWith("sharelist")){
			holder.extraImage.setVisibility(View.VISIBLE);
			com.dordero.android.ibackup.activity.util.Utility.loadImageForThumbnails((Activity)context, holder.thumbnail, items.get(position).get("url"));
		}else{
			holder.thumbnail.setScaleType(ScaleType.CENTER_CROP);
			holder.thumbnail.setLayoutParams(imageLayoutParams);
			url = items.get(position).get("url");

			com.dordero.android.ibackup.activity.util.Utility.loadImageForThumbnails((Activity)context, holder.thumbnail, url);
		}
		
		// The checkbox takes no clicks or focus so taps reach the grid item; its tag holds the
		// position as text. Checked state, visibility and the badge are reset because a recycled
		// view still shows the item it held before.
		holder.checkBox.setClickable(false);
	    holder.checkBox.setFocusable(false);
	    holder.checkBox.setFocusableInTouchMode(false);
	    holder.checkBox.setTag(position+"");
		
	    holder.checkBox.setChecked(false);
	    holder.checkBox.setVisibility(View.INVISIBLE);
	    holder.favoriteIcon.setVisibility(View.GONE);
	    
	    String isFavoriteFlag ="0";
	    FileInfo rItem=null;
	    // The ArrayListContainer lists must match items in order and length; a shorter list ends
	    // binding here with only the thumbnail, video icon and reset checkbox set.
	    try{
        
        	if(listType.equalsIgnoreCase("search")){
			
        	   rItem= ArrayListContainer.getSearchFilesWithThumb().get(position);

               isFavoriteFlag = Utility.getSearchValue(rItem.filename, rItem.filepath,activity.requireActivity().getApplicationContext());	

        	}else if(listType.equalsIgnoreCase("gallery")){
			
        	   rItem= ArrayListContainer.getGalleryFilesWithThumb().get(position);
        	   isFavoriteFlag = Utility.getFileValue(rItem.filename, rItem.filepath,activity.requireActivity().getApplicationContext(), rItem.is_fromSync);
        	   
        	}else if(listType.equalsIgnoreCase("shortcut")){
			
                rItem= ArrayListContainer.getFavFilesWithThumb().get(position);
                isFavoriteFlag ="1";
        	}else if(listType.startsWith("sharelist")){
   			 
        		rItem= ArrayListContainer.getShareFilesWithThumb().get(position);
        	}else if(listType.startsWith("offline")){
   			 
        		rItem= ArrayListContainer.getOfflineFilesWithThumb().get(position);
        	}
		}catch(IndexOutOfBoundsException e)
		{
			return convertView;
		}
        
        // shortcut and offline show the sync image for items with is_fromSync "1". In shortcut
        // mode isFavoriteFlag is always "1", so the star set below replaces that image and stays
        // visible.
        if(listType.equalsIgnoreCase("shortcut")){
			
			if(rItem.is_fromSync.equals("1")){
				
				holder.favoriteIcon.setImageResource(R.drawable.thumbnail_sync);
				holder.favoriteIcon.setVisibility(View.VISIBLE);
			}else{
				holder.favoriteIcon.setVisibility(View.GONE);
			}
			
		}
        
        if(listType.startsWith("offline")){
			
			if(rItem.is_fromSync.equals("1")){
				
				holder.favoriteIcon.setImageResource(R.drawable.thumbnail_sync);
				holder.favoriteIcon.setVisibility(View.VISIBLE);
			}else{
				holder.favoriteIcon.setVisibility(View.GONE);
			}
			
		}
		
	    // Checked state comes from checkedItems on every bind, never from the recycled checkbox.
	    if(selectionMode == Flags.FLAG_OFF){
	        holder.checkBox.setVisibility(View.INVISIBLE);
	    }else{
	        holder.checkBox.setVisibility(View.VISIBLE);
	        
	        if(checkedItems.containsKey(position)){
	        	holder.checkBox.setChecked(true);
	        }else{
	        	holder.checkBox.setChecked(false);
	        }
	    }

        
        // Only ever turns the star on; a "0" flag leaves the badge as it was reset or set for sync
        // above.
        if(isFavoriteFlag.equalsIgnoreCase("1")){
        holder.favoriteIcon.setVisibility(View.VISIBLE);
			
        holder.favoriteIcon.setImageResource(R.drawable.staricon);
        }
		return convertView;
	}

	
	
	public int getColumns() {
		return columns;
	}

	public String getItemUrl(int position) {
		return items.get(position).get("url");
	}

	public ArrayList<HashMap<String, String>> getItems() {
		return items;
	}

	/**
	 * Returns "Unknown" for "0", "-1" or "", the dd/MM/yyyy day for a millisecond time, and null
	 * when the value is null or not a number.
	 */
	public String formatCaptureDate(String captureDate){
		
		String dateStr = null;
		
		try{
			if (captureDate.equals("0") || captureDate.equals("-1") || captureDate.equals("")) {
				return "Unknown";
			}
			long unixTime = Long.parseLong(captureDate);
			dateStr = dateFormat.format(new Date(unixTime));
			
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
		
		return dateStr;
	}
	/**
	 * An equal height returns early to skip a refresh; otherwise the new params reach every
	 * visible cell through notifyDataSetChanged.
	 */
	public void setRowHeight(int rowHeight) {
		if (rowHeight == this.rowHeight) {
			return;
		}
		this.rowHeight = rowHeight;
		imageLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
				this.rowHeight);
		notifyDataSetChanged();
	}

	public void setSelectionMode(int flagDeactivate) {
		this.selectionMode = flagDeactivate;
		
	}
	
	public void setColumns(int columns) {
		this.columns = columns;
	}

	/**
	 * Keeps the caller's list itself, which getItems hands back unchanged, and does not notify;
	 * the caller must call notifyDataSetChanged for the grid to redraw.
	 */
	public void setItems(ArrayList<HashMap<String, String>> items) {
		this.items = items;
	}
}
