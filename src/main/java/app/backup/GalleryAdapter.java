/*
 * Adapter for a thumbnail grid. getView reuses inflated gallery_item views through ViewHolder and
 * loads each image from its URL string. It also reads the AlbumCache list chosen by source at the
 * same position to choose the favourite or sync badge, so that list must line up index for index
 * with items. mode and checkedItems control the checkboxes. setItemHeight rebuilds the layout
 * params that non-sharelist thumbnails use.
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
import android.widget.RelativeLayout;

import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.ThumbnailFragment;

import java.util.ArrayList;
import java.util.HashMap;

public class GalleryAdapter extends BaseAdapter {
	private static class ViewHolder {
        ImageView thumbnail;
        ImageView overlayImage;
        CheckBox checkBox;
        ImageView videoIcon;
        ImageView favoriteIcon;
    }
	
	Context context = null;
	DiskBitmapLoader listener;
	private LayoutInflater inflater;
	
	/**
	 * This list is static, so setItems on any adapter replaces the list for every instance;
	 * getItems hands out that same reference.
	 */
	private static ArrayList<String> items = new ArrayList<String>();
	int itemSize;
	private ThumbnailFragment activity;
	private Display display;

	private String source = "";
	
	private RelativeLayout.LayoutParams layoutParams;
	private int itemHeight = 0;
	private int columns = 0;

	public HashMap<Integer, Boolean> checkedItems;

	private int mode;

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public GalleryAdapter(ThumbnailFragment activity, String type, String source, DiskBitmapLoader handler) {

		inflater = activity.getHostActivity().getLayoutInflater();
		layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		checkedItems = new HashMap<Integer, Boolean>();
		this.context = activity.getHostActivity();
		this.listener = handler;
		this.activity = activity;
		this.display = activity.getHostActivity().getWindowManager().getDefaultDisplay();
		this.source = source;
		// itemSize is the display height in landscape and the width otherwise.
		itemSize = (activity.getAppResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? 
				display.getHeight() : display.getWidth();
	}

	/**
	 * Cuts from the last "&thumbnail_type" onward, e.g. "x?f=a.mp4&thumbnail_type=s" gives
	 * "x?f=a.mp4". When the marker is absent, lastIndexOf returns -1 and substring throws
	 * StringIndexOutOfBoundsException.
	 */
	String stripThumbnailParam(String url) {
		return url.substring(0, url.lastIndexOf("&thumbnail_type"));
	}
	 
	public String getItem(int position) {
		return items.get(position);
	}

	/**
	 * The id is the URL's string hash, so identical URLs share an id and different URLs can
	 * collide.
	 */
	public long getItemId(int position) {
		String eid = items.get(position);
		return eid.hashCode();
	}

	public View getView(int position, View vi, ViewGroup parent) {
		ViewHolder holder = null;
		// A view is inflated only when no recycled one is passed in; recycled views get their
		// holder back from the tag, which avoids repeated findViewById calls.
		if (vi == null) {
			vi = inflater.inflate(R.layout.gallery_item, null);
			holder = new ViewHolder();
			holder.thumbnail = (ImageView) vi
					.findViewById(R.id.ImageView);
			holder.overlayImage = (ImageView) vi
					.findViewById(R.id.ImageView123);
			holder.checkBox = (CheckBox) vi.findViewById(R.id.checkBox);
			holder.videoIcon = (ImageView) vi.findViewById(R.id.vdoIcon);
			holder.favoriteIcon = (ImageView) vi.findViewById(R.id.id_fav);
	        vi.setTag(holder);
		} else {
			holder = (ViewHolder) vi.getTag();
		}
		
		// The video check uses the stripped URL, so the thumbnail suffix does not hide the file
		// extension.
		String itemUUID = stripThumbnailParam(items.get(position));
		if (Utility.isVideoFile(itemUUID)) 
			holder.videoIcon.setVisibility(View.VISIBLE);
		 else 
			holder.videoIcon.setVisibility(View.INVISIBLE);
		 
		// Sharelist items show the overlay and keep their existing scale and params; all other
		// sources get CENTER_CROP and the current layoutParams from setItemHeight.
		if (source.startsWith("sharelist")) {			
			holder.overlayImage.setVisibility(View.VISIBLE);
			Utility.loadPlaceholderImage((Activity) context, holder.thumbnail, items.get(position));
		} else {
			holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
			holder.thumbnail.setLayoutParams(layoutParams);
			String url = (String)items.get(position);
			Utility.loadPlaceholderImage((Activity) context, holder.thumbnail, url);
		}

		// The checkbox cannot be tapped directly, and it is reset on every bind so a recycled view
		// carries no old state.
		holder.checkBox.setClickable(false);
		holder.checkBox.setFocusable(false);
		holder.checkBox.setFocusableInTouchMode(false);
		String position1 = "" + position;
		holder.checkBox.setTag(position1);
		holder.checkBox.setChecked(false);
		holder.checkBox.setVisibility(View.INVISIBLE);

		
		String isFav = "0";
		CacheEntry entry = null;
		// source picks the cache list. search, gallery and the default list ask Utility for the
		// favourite value, shortcut forces "1", and offline and sharelist leave "0". offline is
		// tested before the not-sharelist fallback, so it never reaches the default list.
		if(source.equalsIgnoreCase("search")) {
			entry = (CacheEntry) AlbumCache.getSearchEntries().get(position);
	 		isFav = Utility.getSearchValue(entry.key, 
	 				entry.value,
	 				(Context) activity.getHostActivity().getApplicationContext());
		} else if(source.equalsIgnoreCase("gallery")) {
			ArrayList<CacheEntry> aList = AlbumCache.getGalleryEntries();
			entry = aList.get(position);
	 		isFav = Utility.getFileValue(entry.key,
		 			 						entry.value,
		 			 						(Context) activity.getHostActivity().getApplicationContext(), entry.flag);
		} else if(source.equalsIgnoreCase("shortcut")) {
			entry = (CacheEntry) AlbumCache.getShortcutEntries().get(position);
			isFav="1";
		} else if(source.startsWith("offline")) {
			 entry = AlbumCache.getOfflineEntries().get(position);
		} else if(!source.startsWith("sharelist")) {
			 ArrayList<CacheEntry> aList = AlbumCache.getDefaultEntries();
			 entry = aList.get(position);
	 		 isFav = Utility.getFileValue(entry.key,
			 						  entry.value,
			 			 						(Context) activity.getHostActivity().getApplicationContext(), entry.flag);
		} else {
			 entry = AlbumCache.getShareEntries().get(position);
		}
	    
 		// Only "1" shows the star; any other value hides the icon.
 		if(isFav.equalsIgnoreCase("1")) {
	    	holder.favoriteIcon.setVisibility(View.VISIBLE);
	    	holder.favoriteIcon.setImageResource(R.drawable.staricon);
	    } else {
	    	holder.favoriteIcon.setVisibility(View.GONE);
	    }
 		
 		
 		// For shortcut and offline items the flag overrides the star: flag "1" shows the sync icon
 		// and anything else hides it.
 		if(source.equalsIgnoreCase("shortcut")) {
 			if(entry.flag.equals("1")) {
 				holder.favoriteIcon.setImageResource(R.drawable.thumbnail_sync);
 				holder.favoriteIcon.setVisibility(View.VISIBLE);
 			} else {
 				holder.favoriteIcon.setVisibility(View.GONE);
 			}
 		}
 		
 		if(source.startsWith("offline")) {
 			if(entry.flag.equals("1")) {
 				holder.favoriteIcon.setImageResource(R.drawable.thumbnail_sync);
 				holder.favoriteIcon.setVisibility(View.VISIBLE);
 			} else {
 				holder.favoriteIcon.setVisibility(View.GONE);
 			}
 		}
 		
	    // Outside FLAG_OFF a box is checked when checkedItems holds its position as a key; the
	    // Boolean value is not consulted.
	    if (mode == Flags.FLAG_OFF)
			holder.checkBox.setVisibility(View.INVISIBLE);
		else {
			holder.checkBox.setVisibility(View.VISIBLE);

			if (checkedItems.containsKey(position))
				holder.checkBox.setChecked(true);
			else
				holder.checkBox.setChecked(false);
		}

		return vi;
	}

	public int getColumns() {
		return columns;
	}

	public ArrayList<String> getItems() {
		return items;
	}

	public void setItemHeight(int height) {
		// An unchanged height returns early, which skips the rebuild and the notifyDataSetChanged
		// redraw.
		if (height == itemHeight) {
			return;
		}
		itemHeight = height;
		layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, itemHeight);
		notifyDataSetChanged();
	}

	public void setColumns(int columns) {
		this.columns = columns;
	}

	public void setItems(ArrayList<String> items) {
		GalleryAdapter.items = items;
	}

	@Override
	public int getCount() {
		// A null list counts as zero items.
		if(items!=null)
			return items.size();
		else
			return 0;	
	}
}
