/*
 * Base adapter for a cover-flow gallery that turns each share entry into an ImageView. Folders get
 * a fixed folder icon. Files flagged as having a thumbnail have one requested from the server
 * through the loader, and other files get an icon picked by extension. Subclasses supply the
 * entries, the bitmaps and the loader through the three abstract methods, and getItem keeps
 * bitmaps behind weak references so they can be freed and rebuilt on demand.
 */
package com.dordero.android.ibackup.activity.coverflow;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.util.ShareInfo;
import com.dordero.android.ibackup.activity.util.Utility;

import app.backup.DiskBitmapLoader;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("deprecation")
public abstract class AbstractCoverFlowImageAdapter extends BaseAdapter 
{
	private static final String TAG = AbstractCoverFlowImageAdapter.class.getSimpleName();

	private float                            width       = 0;
	private float                            height      = 0;
	public String                            strSyncEnabled = "";
	ImageView imgView = null;
	public DiskBitmapLoader thumbImageFetcher = null;
	/**
	 * Weakly held so the garbage collector may free the bitmaps; getItem rebuilds one when its
	 * reference has been cleared.
	 */
	private final Map<Integer, WeakReference<Bitmap>> bitmapMap = new HashMap<Integer, WeakReference<Bitmap>>();

	public synchronized void setWidth(float width)
	{
		this.width = width;
	}

	public synchronized void setHeight(float height)
	{
		this.height = height;
	}
	public synchronized float getWidth()
	{
		return width;
	}

	public synchronized float getHeight()
	{
		return height;
	}
	@Override
	public final Bitmap getItem(int i) 
	{
		WeakReference<Bitmap> bitmapWeakReference = bitmapMap.get(i);
		if (bitmapWeakReference != null) 
		{
			Bitmap bitmap = bitmapWeakReference.get();
			if (bitmap != null) 
			{
				return bitmap;
			}
		}
		// Reached when the position was never built or its bitmap was collected; the new bitmap
		// replaces the stale reference.
		Bitmap bitmap = createBitmap(i);
		bitmapMap.put(i, new WeakReference<Bitmap>(bitmap));
		return bitmap;
	}

	@Override
	public final synchronized long getItemId(final int position) {
		return position;
	}

	@Override
	public final synchronized ImageView getView(final int position, final View convertView, final ViewGroup parent) 
	{
		ImageView imageView;
		Context context;
		if (convertView == null) 
		{
			context = parent.getContext();
			imageView = new ImageView(context);
			// Only freshly created views get the current width and height; recycled views keep the
			// size they were made with.
			imageView.setLayoutParams(new Gallery.LayoutParams((int) width, (int) height));
		} 
		else
		{
			imageView = (ImageView) convertView;
		}
		ShareInfo sharInfo = getShareList(position);

		String strFileType = sharInfo.fileType;
		String strFileName = sharInfo.fileName;
		String strFileHasThumb = sharInfo.filehasThumb;

		// Takes the text after the last dot: "photo.jpg" gives "jpg", while a name with no dot
		// gives lastIndexOf -1, so the whole name is used.
		String strExtn = strFileName.substring(strFileName.lastIndexOf(".")+1);
		// Asked of the subclass again on every call, and stored in the public field.
		thumbImageFetcher = getImageLoaderInstance();
		
		if(strFileType.equalsIgnoreCase("folder"))
		{
			
			context = parent.getContext();
			Bitmap bm = BitmapFactory.decodeResource(context.getResources(),R.drawable.folder);
			imageView.setImageBitmap(bm);
			
		}
		else if(strFileType.equalsIgnoreCase("file"))
		{
			// File entries whose thumbnail flag is anything other than "y" fall back to an icon
			// chosen by extension.
			if (strFileHasThumb.equalsIgnoreCase("y")) 
			{
				context = parent.getContext();
				String strRequest = getServerURL(sharInfo,parent.getContext());
				
				thumbImageFetcher.loadImage(strRequest,imageView);
			}
			else
			{
				BitmapDrawable bd = (BitmapDrawable)parent.getResources().getDrawable(Utility.getDrawableIDLargeIcon(strExtn));
				imageView.setImageBitmap(bd.getBitmap());
			
			}
		}

		return imageView;    
	}

	protected abstract Bitmap createBitmap(int position);
	protected abstract ShareInfo getShareList(int position);
	protected abstract DiskBitmapLoader getImageLoaderInstance();
	public String getServerURL(ShareInfo sharInfo , Context context)
	{
		
		// Reads credentials, the server name and the encrypted key from the app's private
		// preferences, each defaulting to an empty string.
		SharedPreferences preferences  = context.getSharedPreferences("IBackupPrefFile",Context.MODE_PRIVATE );
		
		String strUserName = "";
		String strPassword = "";
		String strEncKey = "";		
		
		String strServerName = "";
		String strPvtKey = "";
		String strDirectory = "";
		
		
		try
		{
			strEncKey 		= preferences.getString("encpassword", "");
			strPvtKey 		= strEncKey;
			strUserName 	= URLEncoder.encode(preferences.getString("username", ""),"UTF-8");
			strPassword 	= URLEncoder.encode(preferences.getString("password", ""),"UTF-8");
			strServerName  = preferences.getString("servername", "");
			
			// The stored key is decrypted only when one is present; otherwise the stored value is
			// encoded unchanged.
			if(strEncKey != null && !strEncKey.equalsIgnoreCase(""))
				strPvtKey = Utility.getDecryptedPvtKey(context.getApplicationContext(), strEncKey);
		
			strPvtKey = URLEncoder.encode(strPvtKey,"UTF-8");
				
			// If any step in this block throws, the exception is dropped and the later values keep
			// their initial empty strings, so the URL is still built.
			strDirectory = URLEncoder.encode(sharInfo.filePath,"UTF-8");
			
		
		}
		catch (Exception e) 
		{
			
		}

		String strRequestURL = "https://"+strServerName+"/sc/evs/getThumbnail";

		// The values read above were URL-encoded; fileVersion is appended as it is, and
		// thumbnail_type is always "I".
		strRequestURL = strRequestURL+"?"+"uid="+strUserName+
									   	"&pwd="+strPassword+
									   	"&p="+strDirectory+
									   	"&thumbnail_type="+"I"+
									    "&version="+sharInfo.fileVersion+
									    "&pvtkey="+strPvtKey;
		
		return strRequestURL;
	}	
	

}
