package com.dordero.android.ibackup.activity.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * It is used to get md5 from thumbnail files
 */
public class GetMd5FromThumbnail
{
	/**
	 * It is used to find md5 of the thumbnail of the given file
	 * 
	 * @param context
	 *            - current context
	 * @param file_list
	 *            - file path
	 * @param file_path_2
	 *            - media id
	 * @param fileType
	 *            - type of the file
	 * @return md5 of the thumbnail, or an empty string on failure
	 */
	public static String getMD5(Context context, String file_list,
			String file_path_2, String fileType)
	{
		String checksum = "";
		try
		{
			Log.e("CheckSum Calculation", "started");

			// file_path_2 is the media ID used to load the thumbnail, and file_list is the path
			// whose bounds are read.
			Bitmap bitmapFromUri = decodeSampledBitmapFromUri(context,
					file_path_2, file_list, 150,
					150, fileType,
					MediaStore.Images.Thumbnails.MICRO_KIND);
			String filePath = null;
			checksum = getMD5ChecksumForBitmap(context, bitmapFromUri, filePath);
			Log.e("CheckSum Calculation", "finished");

		}

		catch (Exception e)
		{
			// Exception to avoid crash
		}
		// Any failure, including a media ID that is not an int, ends in "".
		if (checksum != null)
			return (checksum);
		else
			return "";
	}

	/**
	 * This function converts the bitmap to be calculated for the checksum
	 * 
	 * @param bmp
	 *            bitmap
	 * @param filePath
	 *            unused file path
	 * @return the calculated MD5 checksum
	 */
	private static String getMD5ChecksumForBitmap(Context context, Bitmap bmp,
			String filePath) throws Exception
	{
		byte[] b = createChecksum(context, bmp, filePath);
		String result = "";

		for (int i = 0; i < b.length; i++)
		{
			// Adding 0x100 forces three hex digits, and substring(1) drops the leading 1. For
			// example, 0x0A becomes "10a" and then "0a", so the digest is always 32 lowercase hex
			// characters.
			result += Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1);
		}
		return result;
	}

	/**
	 * This method calculates the md5 checksum of the bitmap compressed as JPEG.
	 * 
	 * @param bitmap
	 *            bitmap
	 * @param filePath
	 *            unused file path
	 */
	private static byte[] createChecksum(Context context, Bitmap bitmap,
			String filePath) throws Exception
	{
		ByteArrayOutputStream stream = null;
		InputStream fis = null;
		stream = new ByteArrayOutputStream();
		// The hash covers the JPEG re-encoding at quality 100, not the original file bytes, so it
		// depends on the encoder's output.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		byte[] array = stream.toByteArray();
		fis = new ByteArrayInputStream(array);
		if (stream != null)
		{
			stream.close();
			stream = null;
		}

		byte[] buffer = new byte[1024];
		MessageDigest complete = MessageDigest.getInstance("MD5");
		int numRead;
		do
		{
			numRead = fis.read(buffer);
			// A read may return 0 bytes, so only positive counts are fed to the digest.
			if (numRead > 0)
			{
				complete.update(buffer, 0, numRead);
			}
		}
		while (numRead != -1);
		fis.close();
		return complete.digest();
	}

	/**
	 * Calculates the sample size for decoding the image at the required
	 * dimensions
	 * 
	 * @param options
	 *            options of the bitmap
	 * @param reqWidth
	 *            required width
	 * @param reqHeight
	 *            required height
	 * @return the sample size
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight)
	{
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// The ratio comes from the shorter side. For 1200x800 against 150x150, 800/150 = 5.33
		// rounds to 5. A very thin image such as 1000x50 rounds to 0, which BitmapFactory treats
		// as 1.
		if (height > reqHeight || width > reqWidth)
		{
			if (width > height)
			{
				inSampleSize = Math.round((float) height / (float) reqHeight);
			}
			else
			{
				inSampleSize = Math.round((float) width / (float) reqWidth);
			}
		}

		return inSampleSize;
	}

	/**
	 * Loads the thumbnail of the given media item from the MediaStore.
	 * 
	 * @param context
	 *            context
	 * @param resId
	 *            media id
	 * @param filename
	 *            path of the file whose bounds are read
	 * @param reqWidth
	 *            required width
	 * @param reqHeight
	 *            required height
	 * @param fileType
	 *            type of the file; a type containing "video" loads a video
	 *            thumbnail
	 * @param imgStatus
	 *            thumbnail kind
	 * @return the thumbnail bitmap
	 */
	private static Bitmap decodeSampledBitmapFromUri(Context context,
			String resId, String filename, int reqWidth, int reqHeight,
			String fileType, int imgStatus)
	{

		// First decode with inJustDecodeBounds=true to check dimensions
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth,
				reqHeight);

		options.inJustDecodeBounds = false;

		Bitmap bm = null;
		// The match on "video" is case-sensitive. Any other type loads an image thumbnail.
		if (fileType.indexOf("video") != -1)
		{
			bm = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(),
					Integer.parseInt(resId), imgStatus, null);
		}
		else
		{
			bm = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(),
					Integer.parseInt(resId), imgStatus, null);
		}

		return bm;
	}
}
