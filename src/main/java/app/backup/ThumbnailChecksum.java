/*
 * Computes an MD5 fingerprint of a media item's MediaStore micro thumbnail. computeChecksum loads
 * the image or video thumbnail by its numeric id and re-encodes it as JPEG at quality 100. It then
 * hashes those bytes with MD5 and renders the digest as lowercase hex; any failure yields an empty
 * string.
 */
package app.backup;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ThumbnailChecksum {

	/**
	 * Picks a decode downscale factor from the smaller side. For example, a 4000x3000 image with a
	 * 150x150 target gives round(3000/150) = 20, while an image within the target keeps 1.
	 */
	@SuppressWarnings("deprecation")
	private static int calculateSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if ( height > reqHeight || width > reqWidth) {
			if (width > height) {
				inSampleSize = Math.round((float) height
						/ (float) reqHeight);
			} else {
				inSampleSize = Math.round((float) width
						/ (float) reqWidth);
			}
		}

		return inSampleSize;
	}

	@SuppressWarnings("deprecation")
	private static byte[] computeMd5(Context context, Bitmap bitmap,
			String selectedPath) throws IOException, NoSuchAlgorithmException {
		ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytestream);
		InputStream in = new ByteArrayInputStream(bytestream.toByteArray());
		bytestream.close();
		byte[] buffer = new byte[1024];
		MessageDigest digest = MessageDigest.getInstance("MD5");
		int len = 0;
		do {
			len = in.read(buffer);
			if (len > 0)
				digest.update(buffer, 0, len);
		} while (len != -1);
		in.close();
		return digest.digest();
	}

	private static Bitmap loadThumbnail(Context context, String imgid,
			String selectedPath, int reqWidth, int reqHeight, String mType,
			int kind) {

		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		bitmapOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(selectedPath, bitmapOptions);
		bitmapOptions.inSampleSize = calculateSampleSize(bitmapOptions,
				reqWidth, reqHeight);
		bitmapOptions.inJustDecodeBounds = false;
		Bitmap bitmap = null;

		// Any MIME type containing "video" uses the video thumbnail store; everything else is
		// treated as an image. imgid must parse as an integer.
		int isVideo = mType.indexOf("video");

		ContentResolver cr = context.getContentResolver();
		int imageId = Integer.parseInt(imgid);
		if (isVideo != -1) {
			bitmap = MediaStore.Video.Thumbnails.getThumbnail(cr, imageId, kind,
					null);
		} else {

			bitmap = MediaStore.Images.Thumbnails.getThumbnail(cr, imageId, kind,
					null);
		}

		return bitmap;
	}

	/**
	 * Returns the hex checksum, or an empty string when the id parsing, thumbnail lookup, encoding
	 * or hashing fails.
	 */
	public static String computeChecksum(Context context, String selectedPath,
			String imgid, String mType) {
		String checksum = "";
		try {
            Log.e("CheckSum Calculation","started");
			Bitmap thumbnail = loadThumbnail(context, imgid, selectedPath, 150,
					150, mType, MediaStore.Images.Thumbnails.MICRO_KIND);

			String thumbChecksum = toHexChecksum(context, thumbnail,
					null);
            Log.e("CheckSum Calculation","finished");
			if (thumbChecksum != null)
				checksum = thumbChecksum;
		} catch (Exception ex) {

		}
		return checksum;
	}

	private static String toHexChecksum(Context context, Bitmap bitmap,
			String selectedPath) throws IOException, NoSuchAlgorithmException {
		byte[] b = computeMd5(context, bitmap, selectedPath);
		String result = "";
		for (int i = 0; i < b.length; i++) {
			// Adding 0x100 before converting forces three hex digits, and dropping the first keeps
			// a zero-padded pair: byte 0x0A gives 266, then "10a", then "0a".
			result += Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1);
		}
		return result;

	}

}
