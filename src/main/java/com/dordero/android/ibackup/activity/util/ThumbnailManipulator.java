package com.dordero.android.ibackup.activity.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Static helpers for images cached under <external storage>/Android/data/<package>/cache/<folder>,
 * where folder is thumbs, smallthumb, pager or http. Every method quietly does nothing when the
 * file is missing or unreadable.
 */
public class ThumbnailManipulator {

	/**
	 * Delete an intermediate image
	 * precondition External storage is available.
	 * @param activty
	 * @param fileName
	 */
	public static void deleteIntermediateThumbnail(Activity activty, String fileName) {
		// For package p and name n the file is <external root>/Android/data/p/cache/pager/n. The
		// other methods differ only in the last folder.
		String cacheFolder = "/Android/data/" + activty.getApplication().getPackageName()
				+ "/cache/pager";
		File cacheDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
				+ cacheFolder);
		String fullCachePath = cacheDirectory + "/" + fileName;
		File imageFile = new File(fullCachePath);
		// A missing file is not an error. The result of delete is ignored, so a failed delete is
		// never reported.
		if (imageFile.exists() && imageFile.canRead()) {
			imageFile.delete();
		}
	}

	/**
	 * Rotate a tiny thumbnail image
	 * precondition External storage is available.
	 * @param activty
	 * @param fileName
	 */
	public static void rotateTinyThumbnail(Activity activty, String fileName, int degrees) {
		String cacheFolder = "/Android/data/" + activty.getApplication().getPackageName()
				+ "/cache/thumbs";
		File cacheDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
				+ cacheFolder);
		String fullCachePath = cacheDirectory + "/" + fileName;
		File imageFile = new File(fullCachePath);
		if (imageFile.exists() && imageFile.canRead()) {
			rotateImageAtPath(fullCachePath, degrees);
		}
	}
	
	/**
	 * Rotate a small thumbnail image
	 * precondition External storage is available.
	 * @param activty
	 * @param fileName
	 */
	public static void rotateSmallThumbnail(Activity activty, String fileName, int degrees) {
		String cacheFolder = "/Android/data/" + activty.getApplication().getPackageName()
				+ "/cache/smallthumb";
		File cacheDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
				+ cacheFolder);
		String fullCachePath = cacheDirectory + "/" + fileName;
		File imageFile = new File(fullCachePath);
		if (imageFile.exists() && imageFile.canRead()) {
			rotateImageAtPath(fullCachePath, degrees);
		}
	}

	/**
	 * Rotate an intermediate thumbnail image
	 * precondition External storage is available.
	 * @param activty
	 * @param fileName
	 */
	public static void rotateIntermediateThumbnail(Activity activty, String fileName, int degrees) {
		String cacheFolder = "/Android/data/" + activty.getApplication().getPackageName()
				+ "/cache/pager";
		File cacheDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
				+ cacheFolder);
		String fullCachePath = cacheDirectory + "/" + fileName;
		File imageFile = new File(fullCachePath);
		if (imageFile.exists() && imageFile.canRead()) {
			rotateImageAtPath(fullCachePath, degrees);
		}
	}

	/**
	 * Rotate a common thumbnail image
	 * precondition External storage is available.
	 * @param activty
	 * @param fileName
	 */
	public static void rotateCommomThumbnail(Activity activty, String fileName, int degrees) {
		String cacheFolder = "/Android/data/" + activty.getApplication().getPackageName()
				+ "/cache/http";

		File cacheDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
				+ cacheFolder);
		String fullCachePath = cacheDirectory + "/" + fileName;
		File imageFile = new File(fullCachePath);
		if (imageFile.exists() && imageFile.canRead()) {
			rotateImageAtPath(fullCachePath, degrees);
		}
	}

	/**
	 * Overwrites the file at path with a rotated copy, always as PNG whatever its original format.
	 * If the file cannot be decoded, or is not a plain bitmap (the cast then throws), the bitmap
	 * stays null and nothing is written.
	 */
	public static void rotateImageAtPath(String path, int amount) {
		Bitmap rotatedImage = null;
		try {
			BitmapDrawable im = (BitmapDrawable) Drawable.createFromPath(path);
			if (null != im) {
				rotatedImage = im.getBitmap();
			}
		} catch (Exception e) {
			// Image could not be loaded; nothing is rotated
		}
		// rotateBitmap passes null through, so the check below covers every load failure.
		rotatedImage = rotateBitmap(rotatedImage, amount);
		if (rotatedImage != null) {
			saveBitmapToFile(path, rotatedImage);
			// The rotated bitmap is recycled only after it has been written. It must not be used
			// after this.
			rotatedImage.recycle();
		}
	}

	/**
	 * Writes a temporary file beside path and renames it over path only once it is whole, so a
	 * failed write leaves the old image. PNG is lossless, so the quality value 100 has no
	 * effect. Errors are printed and swallowed, so the caller gets no signal.
	 */
	public static void saveBitmapToFile(String path, Bitmap bmp) {
		File tmpFile = new File(path + ".tmp");
		try {
			FileOutputStream bos = new FileOutputStream(tmpFile);
			boolean written = bmp.compress(Bitmap.CompressFormat.PNG, 100, bos);
			bos.close();
			if (!written || !tmpFile.renameTo(new File(path))) {
				throw new IOException("Could not write " + path);
			}
		} catch (Exception e) {
			tmpFile.delete();
			e.printStackTrace();
		}
	}

	/**
	 * Returns a new bitmap and leaves source as it is. The result takes the rotated bounds, so
	 * 100x50 turned by 90 degrees gives 50x100. Filtering smooths angles that are not multiples of
	 * 90. Returns null for a null source.
	 */
	public static Bitmap rotateBitmap(Bitmap source, int angle) {
		if (source == null) return null;
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}

	/**
	 * Rename tiny thumbnail image called fileNameOld to fileNameNew
	 * precondition External storage is available.
	 * @param activty
	 * @param fileNameOld
	 * @param fileNameNew
	 */
	public static void renameTinyThumbnail(Activity activty, String fileNameOld, String fileNameNew) {
		String cacheFolder = "/Android/data/" + activty.getApplication().getPackageName()
				+ "/cache/thumbs";
		File cacheDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
				+ cacheFolder);
		String fullCachePathOld = cacheDirectory + "/" + fileNameOld;
		File imageFile = new File(fullCachePathOld);
		if (imageFile.exists() && imageFile.canRead()) {
			// The result of renameTo is ignored. On failure the old name stays in place.
			imageFile.renameTo(new File(cacheDirectory + "/" + fileNameNew));
		}
	}

	/**
	 * Rename small thumbnail image called fileNameOld to fileNameNew
	 * precondition External storage is available.
	 * @param activty
	 * @param fileNameOld
	 * @param fileNameNew
	 */
	public static void renameSmallThumbnail(Activity activty, String fileNameOld,
			String fileNameNew) {
		String cacheFolder = "/Android/data/" + activty.getApplication().getPackageName()
				+ "/cache/smallthumb";
		File cacheDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
				+ cacheFolder);
		String fullCachePathOld = cacheDirectory + "/" + fileNameOld;
		File imageFile = new File(fullCachePathOld);
		if (imageFile.exists() && imageFile.canRead()) {
			imageFile.renameTo(new File(cacheDirectory + "/" + fileNameNew));
		}
	}

	/**
	 * Rename intermediate thumbnail image called fileNameOld to fileNameNew
	 * precondition External storage is available.
	 * @param activty
	 * @param fileNameOld
	 * @param fileNameNew
	 */
	public static synchronized void renameIntermediateThumbnail(Activity activty, String fileNameOld,
			String fileNameNew) {
		// Only this method is synchronized, on the class object. Renames in the pager folder are
		// serialized against each other but not against the delete or rotate calls on the same
		// files.
		String cacheFolder = "/Android/data/" + activty.getApplication().getPackageName()
				+ "/cache/pager";
		File cacheDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
				+ cacheFolder);
		String fullCachePathOld = cacheDirectory + "/" + fileNameOld;
		File imageFile = new File(fullCachePathOld);
		if (imageFile.exists() && imageFile.canRead()) {
			imageFile.renameTo(new File(cacheDirectory + "/" + fileNameNew));
		}
	}

	/**
	 * Rename commom thumbnail image called fileNameOld to fileNameNew
	 * precondition External storage is available.
	 * @param activty
	 * @param fileNameOld
	 * @param fileNameNew
	 */
	public static void renameCommomThumbnail(Activity activty, String fileNameOld, String fileNameNew) {
		// The file is saved inside the applications cache directory.
		String cacheFolder = "/Android/data/" + activty.getApplication().getPackageName()
				+ "/cache/http";
		File cacheDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
				+ cacheFolder);
		String fullCachePathOld = cacheDirectory + "/" + fileNameOld;
		File imageFile = new File(fullCachePathOld);
		if (imageFile.exists() && imageFile.canRead()) {
			imageFile.renameTo(new File(cacheDirectory + "/" + fileNameNew));
		}
	}

	public static void copyFile(File sourceFile, File destFile) throws IOException {
		// Opening the output stream truncates an existing destination, so this copy replaces the
		// old contents.
		if (!destFile.exists()) destFile.createNewFile();
		FileChannel source = null;
		FileChannel destination = null;
		try {
			source = new FileInputStream(sourceFile).getChannel();
			destination = new FileOutputStream(destFile).getChannel();
			long count = 0;
			// transferFrom may move fewer bytes than asked, so the loop resumes at count. For 10
			// MB moved as 4 MB then 6 MB, the second call starts at position 4 MB. An empty source
			// runs the body once with zero bytes and stops.
			long size = source.size();
			while ((count += destination.transferFrom(source, count, size - count)) < size);
		} finally {
			if (source != null) source.close();
			if (destination != null) destination.close();
		}
	}
	
	/**
	 * Returns the path in the thumbs folder whether or not the file exists, so the caller must
	 * check. The result is a file path, not a URL.
	 */
	public static String getUrlForTinyThumb(Activity activity,String fileNameOld) {
		String cacheFolder = "/Android/data/" + activity.getApplication().getPackageName()
				+ "/cache/thumbs";

				File cacheDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
						+ cacheFolder);
				String fullCachePathURL = cacheDirectory + "/" + fileNameOld;
				File imageFile = new File(fullCachePathURL);
				if (imageFile.exists() && imageFile.canRead()) {
				}
				return fullCachePathURL;
	}
}
