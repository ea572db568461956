package com.dordero.android.ibackup.activity.coverflow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.fragment.app.FragmentManager;

import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.util.ShareInfo;
import com.dordero.android.ibackup.activity.util.Utility;

import app.backup.DiskBitmapLoader;
import app.backup.ImageCache;

import java.util.ArrayList;

/**
 * The share dialog's cover flow items: the files picked for sharing, each shown by its server thumbnail (through
 * one thumbnail loader with its own cache) or its type icon.
 */
public class ResourceImageAdapter extends AbstractCoverFlowImageAdapter {

	private final Context context;
	private final DiskBitmapLoader thumbLoader;
	private ArrayList<ShareInfo> resources = new ArrayList<ShareInfo>();

	public ResourceImageAdapter(Context context, FragmentManager fragmentManager) {
		this.context = context;
		ImageCache.CacheListener cacheParams = new ImageCache.CacheListener(context, "thumbs");
		thumbLoader = new DiskBitmapLoader(context, 100);
		thumbLoader.setLoadingImageResource(R.drawable.jpeg_ft);
		thumbLoader.initCache(fragmentManager, cacheParams);
	}

	public synchronized void setResources(ArrayList<ShareInfo> resources) {
		this.resources = resources;
		notifyDataSetChanged();
	}

	/** Lets go of the list when the dialog closes; the caller's list is left as it is. */
	public synchronized void clearResources() {
		resources = new ArrayList<ShareInfo>();
		notifyDataSetChanged();
	}

	@Override
	public synchronized int getCount() {
		return resources.size();
	}

	@Override
	protected ShareInfo getShareList(int position) {
		return resources.get(position);
	}

	@Override
	protected DiskBitmapLoader getImageLoaderInstance() {
		return thumbLoader;
	}

	/** The item's type icon (the picture shown when it has no thumbnail). */
	@Override
	protected Bitmap createBitmap(int position) {
		ShareInfo info = resources.get(position);
		int icon = info.fileType.equalsIgnoreCase("folder") ? R.drawable.folder
				: Utility.getDrawableIDLargeIcon(info.fileName.substring(info.fileName.lastIndexOf(".") + 1));
		return BitmapFactory.decodeResource(context.getResources(), icon);
	}
}
