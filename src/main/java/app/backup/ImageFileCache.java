/*
 * Renames and rotates cached image files under the app's external-storage cache, in the subfolders
 * http, pager, smallthumb and thumbs. Each rename or rotate method builds the same path from the
 * package name and acts only when the file exists and is readable. Rotation goes through
 * rotateImageFile. That method decodes the file, turns it with rotateBitmap and writes it back
 * through saveBitmapToFile's temporary file.
 */
package app.backup;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageFileCache {

	/**
	 * oldURL and newURL are plain file names inside the folder: "a" to "b" moves .../cache/http/a
	 * to .../cache/http/b. The boolean returned by renameTo is ignored, so a failed rename goes
	 * unnoticed.
	 */
	public static void renameHttpCache(Activity activity, String oldURL, String newURL) {
		File httpDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/Android/data/" + activity.getApplication().getPackageName()
				+ "/cache/http");
		String oldURLFile = httpDir + "/" + oldURL;
		File oldFile = new File(oldURLFile);
		if ((oldFile.exists()) && (oldFile.canRead())) {
			File newFile = new File(httpDir + "/" + newURL);
			oldFile.renameTo(newFile);
		}
	}

	/**
	 * Only this method is synchronized on the class, so two pager renames cannot interleave; the
	 * other methods do not take that lock.
	 */
	public synchronized static void renamePagerCache(Activity activity, String oldURL, String newURL) {
		File httpDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/Android/data/" + activity.getApplication().getPackageName()
				+ "/cache/pager");
		String oldURLFile = httpDir + "/" + oldURL;
		File oldFile = new File(oldURLFile);
		if ((oldFile.exists()) && (oldFile.canRead())) {
			File newFile = new File(httpDir + "/" + newURL);
			oldFile.renameTo(newFile);
		}
	}

	public static void renameSmallThumbCache(Activity activity, String oldURL, String newURL) {
		File httpDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/Android/data/" + activity.getApplication().getPackageName()
				+ "/cache/smallthumb");
		String oldURLFile = httpDir + "/" + oldURL;
		File oldFile = new File(oldURLFile);
		if ((oldFile.exists()) && (oldFile.canRead())) {
			File newFile = new File(httpDir + "/" + newURL);
			oldFile.renameTo(newFile);
		}
	}

	public static void renameThumbCache(Activity activity, String oldURL, String newURL) {
		File httpDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/Android/data/" + activity.getApplication().getPackageName()
				+ "/cache/thumbs");
		String oldURLFile = httpDir + "/" + oldURL;
		File oldFile = new File(oldURLFile);
		if ((oldFile.exists()) && (oldFile.canRead())) {
			File newFile = new File(httpDir + "/" + newURL);
			oldFile.renameTo(newFile);
		}
	}

	/**
	 * Returns null for a null input. Otherwise the whole source is rotated with filtering, so 90
	 * degrees turns a 400x300 bitmap into 300x400. The source bitmap is not recycled here.
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, int angle) {
		Bitmap rotatedBitmap = null;
		if (bitmap == null) {
			return null;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);
		return rotatedBitmap;
	}

	public static void rotateHttpImage(Activity activity, String fileName, int degrees) {
		File httpDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/Android/data/" + activity.getApplication().getPackageName()
				+ "/cache/http");
		String oldURLFile = httpDir + "/" + fileName;
		File oldFile = new File(oldURLFile);
		if ((oldFile.exists()) && (oldFile.canRead())) {
			rotateImageFile(oldURLFile, degrees);
		}
	}

	/**
	 * If decoding fails or the drawable is not a BitmapDrawable, bitmap stays null and nothing is
	 * written. Otherwise the result is written as PNG under the same path, whatever the original
	 * format was.
	 */
	public static void rotateImageFile(String path, int degrees) {
		Bitmap bitmap = null;
		try {
			Drawable d = Drawable.createFromPath(path);
			BitmapDrawable bd = (BitmapDrawable) d;
			if (bd != null)
				bitmap = bd.getBitmap();
		} catch (Exception e) {
		}
		Bitmap rotatedBitmap = rotateBitmap(bitmap, degrees);

		if (rotatedBitmap != null) {
			saveBitmapToFile(path, rotatedBitmap);
			// Only the rotated copy is recycled, after it has been saved.
			rotatedBitmap.recycle();
		}
	}

	public static void rotatePagerImage(Activity activity, String fileName, int degrees) {
		File httpDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/Android/data/" + activity.getApplication().getPackageName()
				+ "/cache/pager");
		String oldURLFile = httpDir + "/" + fileName;
		File oldFile = new File(oldURLFile);
		if ((oldFile.exists()) && (oldFile.canRead())) {
			rotateImageFile(oldURLFile, degrees);
		}
	}

	public static void rotateSmallThumbImage(Activity activity, String fileName, int degrees) {
		File httpDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/Android/data/" + activity.getApplication().getPackageName()
				+ "/cache/smallthumb");
		String oldURLFile = httpDir + "/" + fileName;
		File oldFile = new File(oldURLFile);
		if ((oldFile.exists()) && (oldFile.canRead())) {
			rotateImageFile(oldURLFile, degrees);
		}
	}

	public static void rotateThumbImage(Activity activity, String fileName, int degrees) {
		File httpDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/Android/data/" + activity.getApplication().getPackageName()
				+ "/cache/thumbs");
		String oldURLFile = httpDir + "/" + fileName;
		File oldFile = new File(oldURLFile);
		if ((oldFile.exists()) && (oldFile.canRead())) {
			rotateImageFile(oldURLFile, degrees);
		}
	}

	/**
	 * Writes to path + ".tmp" and then renames that over path, so the original is replaced only
	 * after a complete image was written. On any failure the temporary file is deleted and the
	 * error is printed, not thrown.
	 */
	public static void saveBitmapToFile(String path, Bitmap bitmap) {
		File tmpFile = new File(path + ".tmp");
		try {
			FileOutputStream fos = new FileOutputStream(tmpFile);
			// PNG is lossless, so the quality value 100 has no effect.
			boolean written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
			if (!written || !tmpFile.renameTo(new File(path))) {
				throw new IOException("Could not write " + path);
			}
		} catch (Exception e) {
			tmpFile.delete();
			e.printStackTrace();
		}
	}
}
