/*
 * Supplies the thumbnail grid with one cell per entry in a URL list, inflating or reusing a cell
 * layout and filling it through a ViewHolder. For each position, getView loads the thumbnail from
 * URLS and then reads the FileInfo at the same position from the ArrayListContainer list chosen by
 * category, so both lists must stay aligned by index. That FileInfo decides the star or sync
 * badge, while mode and checkBoxMap decide whether the selection check box shows and is ticked.
 * URLS is static, so setURLs swaps the data for every instance at once, and setItemHeight replaces
 * the image layout params and triggers a redraw.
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

import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.ThumbnailFragment;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The main adapter that backs the GridView in ThumbnailFragment.
 * 
 */
public class ImageAdapter extends BaseAdapter {

	/**
	 * Thumbnail image URLs shown in the grid.
	 */
	private static ArrayList<String> URLS = new ArrayList<String>();

	/**
	 * The owning fragment; getView takes its activity's application context for the starred-value
	 * lookups.
	 */
	private ThumbnailFragment activity;
	private Display display;
	private String category = "";
	private int mode;
	int width;
	/**
	 * Activity the adapter was built from, cast back to Activity for every thumbnail load.
	 */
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

	/**
	 * Layout params given to the image in non-share cells; they start as fill-parent both ways and
	 * are replaced by setItemHeight.
	 */
	private RelativeLayout.LayoutParams mImageViewLayoutParams;

	/**
	 * Last height passed to setItemHeight; it is 0 until then, so the first nonzero call is
	 * applied.
	 */
	private int mItemHeight = 0;

	private int mNumColumns = 0;

	/**
	 * Sets nothing beyond field defaults: layoutInflater and checkBoxMap stay null, so getView
	 * needs the four-argument constructor.
	 */
	public ImageAdapter() {
	}

	public ImageAdapter(ThumbnailFragment f, String computerId, String category,
			ImageFetcher thumbnailImageFetcher) {
		layoutInflater = f.getActivity().getLayoutInflater();
		mImageViewLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		checkBoxMap = new HashMap<Integer, Boolean>();
		con = f.getActivity();

		thumbImageFetcher = thumbnailImageFetcher;
		activity = f;

		display = f.getActivity().getWindowManager().getDefaultDisplay();
		this.category = category;
		// In landscape getHeight returns the side that getWidth returns in portrait, so width
		// holds the same physical side in either orientation.
		if (f.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			width = display.getHeight();
		else
			width = display.getWidth();

	}

	/**
	 * Get {@link #URLS} size.
	 */
	@Override
	public int getCount() {
		// After setURLs(null) the grid reports zero items instead of failing.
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
		return URLS.get(position);
	}

	/**
	 * Get the row id for an item.
	 */
	@Override
	public long getItemId(int position) {
		// Equal URL strings give equal ids, so duplicate entries share an id.
		return URLS.get(position).hashCode();
	}

	String getFileNameFromURL(String s) {
		// Cuts at the last "&thumbnail_type", so "x.mp4&thumbnail_type=1" yields "x.mp4"; a URL
		// without it makes lastIndexOf return -1 and substring throw
		// StringIndexOutOfBoundsException.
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
		FileInfo fileinfo;

		// With no recycled cell, a new one is inflated and its child views are looked up once and
		// kept in the tag.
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

		// Both branches set the video badge because a recycled cell keeps the previous item's
		// visibility.
		if (Utility.willThumbFormForVideo(getFileNameFromURL(URLS.get(position)))) {
			holder.vdoIcon.setVisibility(View.VISIBLE);

		} else {
			holder.vdoIcon.setVisibility(View.INVISIBLE);

		}

		// Share cells show the img1 overlay and keep the image's inflated layout params; other
		// cells get center-crop and the height from setItemHeight.
		if (category.startsWith("sharelist")) {
			holder.img1.setVisibility(View.VISIBLE);
			Utility.loadImageForThumbnails((Activity) con, holder.img,
					URLS.get(position));

		} else {
			holder.img.setScaleType(ImageView.ScaleType.CENTER_CROP);
			holder.img.setLayoutParams(mImageViewLayoutParams);
			String url = URLS.get(position);
			Utility.loadImageForThumbnails((Activity) con, holder.img,
					url);

		}

		// The check box takes no clicks or focus, so touches reach the grid item; it is reset to
		// hidden and unchecked before mode decides its final state.
		holder.checkBox.setClickable(false);
		holder.checkBox.setFocusable(false);
		holder.checkBox.setFocusableInTouchMode(false);
		holder.checkBox.setTag("" + position);
		holder.checkBox.setChecked(false);
		holder.checkBox.setVisibility(View.INVISIBLE);
		String staredVal = "";

		// The category picks which ArrayListContainer list holds this position's FileInfo and
		// where the starred value comes from: "search", "gallery" and "shortcut" match whole names
		// ignoring case, "offline" and "sharelist" match by prefix, and anything else uses the
		// general files list.
		if (category.equalsIgnoreCase("search")) {
			int index = position;

			fileinfo = (FileInfo) ArrayListContainer.getSearchFilesWithThumb()
					.get(index);
			staredVal = Utility.getStarredValFromSearchTable(
					fileinfo.filename,
					fileinfo.filepath,activity.getActivity().getApplicationContext());

		} else if (category.equalsIgnoreCase("gallery")) {
			int index = position;
			fileinfo = (FileInfo) ArrayListContainer.getGalleryFilesWithThumb()
					.get(index);
			staredVal = Utility.getStarredValFromFileTable(
					fileinfo.filename,
					fileinfo.filepath,activity.getActivity().getApplicationContext(), fileinfo.is_fromSync);

		} else if (category.equalsIgnoreCase("shortcut")) {

			int index = position;
			fileinfo = (FileInfo) ArrayListContainer.getFavFilesWithThumb()
					.get(index);

			// Every shortcut item counts as starred, so no table lookup is made.
			staredVal = "1";

		} else if (category.startsWith("offline")) {

			int index = position;

			// Offline and share items leave staredVal empty, so the star is hidden for them.
			fileinfo = (FileInfo) ArrayListContainer.getOfflineFilesWithThumb()
					.get(index);

		} else if (category.startsWith("sharelist")) {

			
			fileinfo = (FileInfo) ArrayListContainer.getShareFilesWithThumb()
					.get(position);

		} else {

			int index = position;
			fileinfo = (FileInfo) ArrayListContainer
					.getFilesWithThumb().get(index);
			
			staredVal = Utility.getStarredValFromFileTable(
					fileinfo.filename,
					fileinfo.filepath,activity.getActivity().getApplicationContext(), fileinfo.is_fromSync);

		}
		// One ImageView shows either the star or the sync badge; this sets the star, and the
		// shortcut and offline steps below overwrite it.
		if (staredVal.equalsIgnoreCase("1")) {
			holder.shortcut.setVisibility(View.VISIBLE);
			holder.shortcut.setImageResource(R.drawable.staricon);
		} else {
			holder.shortcut.setVisibility(View.GONE);
		}
		
		// For shortcut items this replaces the star set just above, showing the sync badge only
		// when is_fromSync is "1" and hiding the view otherwise.
		if(category.equalsIgnoreCase("shortcut")){
			
			if(fileinfo.is_fromSync.equals("1")){

				holder.shortcut.setImageResource(R.drawable.thumbnail_sync);
				holder.shortcut.setVisibility(View.VISIBLE);
			}else{
				holder.shortcut.setVisibility(View.GONE);
			}
			
			
		}
		
		if(category.startsWith("offline")){
			
			if(fileinfo.is_fromSync.equals("1")){

				holder.shortcut.setImageResource(R.drawable.thumbnail_sync);
				holder.shortcut.setVisibility(View.VISIBLE);
			}else{
				holder.shortcut.setVisibility(View.GONE);
			}
			
			
		}
		
		
		
		
		
		
		// Outside NON_EDIT_MODE the box shows and is ticked when checkBoxMap has the position as a
		// key; the stored Boolean itself is not read.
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

		return convertView;
	}

	/**
	 * To provide setter for URLS.
	 */
	public void setURLs(ArrayList<String> arry) {
		// Replaces the static list for every instance; no notifyDataSetChanged is made here.
		URLS = arry;
	}

	/**
	 * Getter for URLS.
	 */
	public ArrayList<String> getURLs() {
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
		// getView applies these new params to non-share images on the next bind.
		mImageViewLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, mItemHeight);

		notifyDataSetChanged();
	}

	public void setNumColumns(int numColumns) {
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
		 * img holds the thumbnail, img1 is the overlay shown for share items, and shortcut shows
		 * the star or sync badge.
		 */
		ImageView img;
		ImageView img1;
		CheckBox checkBox;
		ImageView vdoIcon;
		ImageView shortcut;

	}

}
