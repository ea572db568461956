/*
 * Feeds a sticky-header thumbnail grid from a list of maps, each holding a thumbnail "url" and a
 * "capturedate" in milliseconds. getHeaderId folds each capture time to the start of its day
 * through a dd/MM/yyyy round trip, so items from one day share a header, and getHeaderView labels
 * that header with the same formatted date or "Unknown". getView builds each cell from the map's
 * url, then reads a FileInfo by the same position from the category's ArrayListContainer list to
 * place the star or sync badge and the selection check box. setItemHeight triggers a redraw, while
 * setURLs only swaps the list for the next bind.
 */
package com.dordero.android.ibackup.activity.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.ThumbnailFragment_new;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * The main adapter that backs the GridView in ThumbnailFragment_new, with
 * thumbnails grouped under capture-date headers.
 * 
 */
public class ImageAdapter_new extends BaseAdapter implements
		StickyGridHeadersSimpleAdapter {

	/**
	 * Default-locale, default-time-zone formatter for "dd/MM/yyyy", shared by header ids and
	 * header labels so both agree on day boundaries.
	 */
	private SimpleDateFormat formatter = null;
	/**
	 * Each map is read for the keys "url" and "capturedate"; unlike the list in ImageAdapter, this
	 * list belongs to the instance.
	 */
	private ArrayList<HashMap<String, String>> URLS = new ArrayList<HashMap<String, String>>();
	private ThumbnailFragment_new activity;
	private Display display;
	private String category = "";
	private int mode;
	int width;
	Context con = null;

	ImageFetcher thumbImageFetcher;

	/**
	 * For storing {@link CheckBox}'s postion as key and bollean value as value
	 * which specifies whether or not that CheckBox is in checked state.
	 * 
	 */
	public HashMap<Integer, Boolean> checkBoxMap;

	/**
	 * For storing {@link LayoutInflater}
	 */
	private LayoutInflater layoutInflater;

	private RelativeLayout.LayoutParams mImageViewLayoutParams;

	private int mItemHeight = 0;

	private int mNumColumns = 0;

	public ImageAdapter_new(ThumbnailFragment_new f, String computerId,
			String category, ImageFetcher thumbnailImageFetcher) {
		layoutInflater = f.getActivity().getLayoutInflater();
		mImageViewLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		checkBoxMap = new HashMap<Integer, Boolean>();
		con = f.getActivity();

		thumbImageFetcher = thumbnailImageFetcher;
		activity = f;

		display = f.getActivity().getWindowManager().getDefaultDisplay();
		this.category = category;
		if (f.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			width = display.getHeight();
		else
			width = display.getWidth();
		formatter = new SimpleDateFormat("dd/MM/yyyy");

	}

	/**
	 * Get {@link #URLS} size.
	 */
	@Override
	public int getCount() {
		if (URLS != null) {
			return URLS.size();
		}
		return 0;
	}

	/**
	 * Return {@link #URLS} item.
	 */
	@Override
	public String getItem(int position) {
		// Returns only the url value, the same result as getURLFromArrayList.
		return URLS.get(position).get("url");

	}

	public String getURLFromArrayList(int position) {
		return URLS.get(position).get("url");

	}

	/**
	 * Get the row id for an item.
	 */
	@Override
	public long getItemId(int position) {
		// Hash of the whole map, so the id changes if either the url or the capture date changes.
		return URLS.get(position).hashCode();
	}

	/*
	 * Get the header Id for an item: the start of its capture day, or 0 when
	 * the capture date is unknown
	 */
	@Override
	public long getHeaderId(int position) {

		Object ob = null;
		long lmonthSinceEpoch = 0;
		// A map without "capturedate" gives null here, and the equals check below throws before
		// the try is reached.
		String capturedate = URLS.get(position).get("capturedate");

		// "0", "-1" and "" mean no known date and keep the id at 0, which groups all such items
		// under one header.
		if (!capturedate.equals("0") && !capturedate.equals("-1")
				&& !capturedate.equals("")) {
			try {

				long time = Long.parseLong(capturedate);
				// Formatting to dd/MM/yyyy and parsing back drops the time of day, so two captures
				// hours apart on the same local calendar day get the same id, the milliseconds of
				// that day's midnight.
				String capdate = formatter.format(new Date(time));
				ob = formatter.parse(capdate);

				long headerId = ((java.util.Date) ob).getTime();

				lmonthSinceEpoch = headerId;
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (Exception e1) {
				// A non-numeric capturedate raises NumberFormatException, which lands here, and
				// the id stays 0.
				e1.printStackTrace();
			}
		}

		return lmonthSinceEpoch;
	}

	/**
	 * For display Header view items
	 */
	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;

		if (convertView == null) {

			convertView = layoutInflater.inflate(
					R.layout.gallery_album_header_item, parent, false);

			holder = new HeaderViewHolder();

			holder.textView = (TextView) convertView
					.findViewById(R.id.header_text);

			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}

		// The label uses the same capturedate as getHeaderId; when getheader returns null the
		// header reads "Unknown".
		String hdr = URLS.get(position).get("capturedate");
		String sdate = getheader(hdr);
		if (sdate != null) {
			holder.textView.setText(sdate);
		} else
			holder.textView.setText("Unknown");

		return convertView;

	}

	protected class HeaderViewHolder {
		public TextView textView;
	}

	// format and return date
	public String getheader(String capturedate) {
		// Returns "Unknown" for "0", "-1" or "", the dd/MM/yyyy date for a numeric millisecond
		// value, and null for a non-numeric or null value, because the exception is caught and
		// sdate stays null.
		String sdate = null;
		try {
			if (capturedate.equals("0") || capturedate.equals("-1")
					|| capturedate.equals("")) {
				sdate = "Unknown";
			} else {
				long time = Long.parseLong(capturedate);
				sdate = formatter.format(new Date(time));

			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return sdate;

	}

	String getFileNameFromURL(String s) {
		// Cuts at the last "&thumbnail_type"; without it lastIndexOf returns -1 and substring
		// throws.
		return s.substring(0, s.lastIndexOf("&thumbnail_type"));
	}

	/*
	 * To display thumbnail image to gird view for each row
	 * 
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		FileInfo fileinfo = null;

		// With no recycled cell, a new one is inflated and its child views are cached in the tag.
		if (convertView == null) {

			convertView = layoutInflater.inflate(R.layout.gallery_item, null);

			// cacheing elements for performance
			holder = new ViewHolder();
			holder.img = (ImageView) convertView.findViewById(R.id.ImageView);
			holder.img1 = (ImageView) convertView
					.findViewById(R.id.ImageView123);
			holder.checkBox = (CheckBox) convertView
					.findViewById(R.id.checkBox);
			holder.vdoIcon = (ImageView) convertView.findViewById(R.id.vdoIcon);

			holder.shortcut = (ImageView) convertView.findViewById(R.id.id_fav);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Both branches set the video badge because recycled cells keep the previous item's
		// visibility.
		if (Utility.willThumbFormForVideo(getFileNameFromURL(URLS.get(position)
				.get("url")))) {
			holder.vdoIcon.setVisibility(View.VISIBLE);

		} else {
			holder.vdoIcon.setVisibility(View.INVISIBLE);

		}

		// Share cells show the img1 overlay and keep the inflated image params; other cells get
		// center-crop and the setItemHeight params.
		if (category.startsWith("sharelist")) {
			holder.img1.setVisibility(View.VISIBLE);
			Utility.loadImageForThumbnails((Activity) con, holder.img,
					URLS.get(position).get("url"));
			

		} else {
			holder.img.setScaleType(ImageView.ScaleType.CENTER_CROP);
			holder.img.setLayoutParams(mImageViewLayoutParams);
			String url = URLS.get(position).get("url");
			Utility.loadImageForThumbnails((Activity) con, holder.img,
					url);

		}

		// The check box takes no clicks or focus, so touches reach the grid item; it starts hidden
		// and unchecked until mode decides.
		holder.checkBox.setClickable(false);
		holder.checkBox.setFocusable(false);
		holder.checkBox.setFocusableInTouchMode(false);
		holder.checkBox.setTag("" + position);
		holder.checkBox.setChecked(false);
		holder.checkBox.setVisibility(View.INVISIBLE);
		String staredVal = "";
// The try covers only the FileInfo lookup: if the category list is shorter than URLS, the cell is
// returned with its thumbnail and reset check box but without badge or selection state.
try{
		if (category.equalsIgnoreCase("search")) {
			int index = position;

			fileinfo = (FileInfo) ArrayListContainer.getSearchFilesWithThumb().get(index);
			staredVal = Utility.getStarredValFromSearchTable(fileinfo.filename,
					fileinfo.filepath, activity.getActivity()
							.getApplicationContext());

		} else if (category.equalsIgnoreCase("gallery")) {
			int index = position;

			// "gallery" reads the general files list here.
			fileinfo = (FileInfo) ArrayListContainer.getFilesWithThumb().get(index);

			staredVal = Utility.getStarredValFromFileTable(fileinfo.filename,
					fileinfo.filepath, activity.getActivity()
							.getApplicationContext(), fileinfo.is_fromSync);

		} else if (category.equalsIgnoreCase("shortcut")) {

			int index = position;
			fileinfo = (FileInfo) ArrayListContainer.getFavFilesWithThumb().get(index);

			// Every shortcut item counts as starred, so no table lookup is made.
			staredVal = "1";

		} else if (category.startsWith("offline")) {

			fileinfo = (FileInfo) ArrayListContainer.getOfflineFilesWithThumb().get(position);

		} else if (category.startsWith("sharelist")) {

			// Any other category leaves fileinfo null and staredVal empty; fileinfo is read below
			// only for "shortcut" and prefix "offline", so that null is never dereferenced.
			fileinfo = (FileInfo) ArrayListContainer.getShareFilesWithThumb().get(position);

		}}
	 catch (IndexOutOfBoundsException e) {
	return convertView;
	}
		
		
		
		

		if (category.equalsIgnoreCase("shortcut")) {

			// The sync badge shows only when is_fromSync is "1"; otherwise the badge view is
			// hidden.
			if (fileinfo.is_fromSync.equals("1")) {

				holder.shortcut.setImageResource(R.drawable.thumbnail_sync);
				holder.shortcut.setVisibility(View.VISIBLE);
			} else {
				holder.shortcut.setVisibility(View.GONE);
			}

		}

		if (category.startsWith("offline")) {

			if (fileinfo.is_fromSync.equals("1")) {

				holder.shortcut.setImageResource(R.drawable.thumbnail_sync);
				holder.shortcut.setVisibility(View.VISIBLE);
			} else {
				holder.shortcut.setVisibility(View.GONE);
			}

		}

		// Outside NON_EDIT_MODE the box shows and is ticked when checkBoxMap has the position as a
		// key, whatever Boolean is stored.
		if (mode == Constants.NON_EDIT_MODE) {
			holder.checkBox.setVisibility(View.INVISIBLE);

		} else {

			holder.checkBox.setVisibility(View.VISIBLE);
			if (checkBoxMap.containsKey(position)) {
				
				holder.checkBox.setChecked(true);
			} else {
				holder.checkBox.setChecked(false);
			}

		}

		// This runs after the sync steps, so for "shortcut", whose staredVal is always "1", the
		// star replaces the sync badge; the view is hidden here only for "search" and "gallery",
		// and other categories keep what earlier steps left.
		if (staredVal.equalsIgnoreCase("1")) {
			holder.shortcut.setVisibility(View.VISIBLE);
			holder.shortcut.setImageResource(R.drawable.staricon);
		} else if (category.equalsIgnoreCase("search")
				|| category.equalsIgnoreCase("gallery")) {
			holder.shortcut.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * To provide setter for URLS.
	 */
	public void setURLs(ArrayList<HashMap<String, String>> arry) {
		// Swaps the list without notifyDataSetChanged, so the grid updates on its next bind.
		URLS = arry;
	}

	/**
	 * Getter for URLS.
	 */
	public ArrayList<HashMap<String, String>> getURLs() {
		return URLS;
	}

	/**
	 * To provide setter for mode.
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * To provide getter for mode.
	 */
	public int getMode() {
		return mode;
	}

	/**
	 * Sets the item height. Useful for when we know the column width so the
	 * height can be set to match.
	 */
	public void setItemHeight(int height) {
		// Skipping an unchanged height avoids a notifyDataSetChanged that would rebind every
		// visible cell.
		if (height == mItemHeight) {
			return;
		}
		mItemHeight = height;
		mImageViewLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, mItemHeight);

		notifyDataSetChanged();
	}

	public void setNumColumns(int numColumns) {
		// Only getNumColumns reads this value back.
		mNumColumns = numColumns;
	}

	public int getNumColumns() {
		return mNumColumns;
	}

	/**
	 * Used for caching Views.
	 * 
	 */
	private static class ViewHolder {
		/**
		 * img holds the thumbnail, img1 is the share overlay, and shortcut shows the star or sync
		 * badge.
		 */
		ImageView img;
		ImageView img1;
		CheckBox checkBox;
		ImageView vdoIcon;
		ImageView shortcut;
	}

	

}
