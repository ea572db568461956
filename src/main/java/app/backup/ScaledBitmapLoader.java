/*
 * Decodes images at reduced resolution: width and height hold the target size for subclasses,
 * which must supply processBitmap, while the static helpers read a file's dimensions first and
 * pick a power-free subsampling factor before the real decode.
 */
package app.backup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileDescriptor;

public class ScaledBitmapLoader extends ImageLoader {
    protected int height;
    protected int width;

    public ScaledBitmapLoader(Context context, int size) {
        super(context);
        setSize(size);
    }

    protected Bitmap processBitmap(Object obj) {
        // Throws whenever called, so a subclass has to provide its own decoding.
        throw new AbstractMethodError();
    }

    public void setSize(int size) {
        setDimensions(size, size);
    }

    public void setDimensions(int width, int height) {
        this.width = width;
        this.height = height;
    }
    
    public static Bitmap decodeSampledBitmap(FileDescriptor fd, int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set this pass returns no bitmap and only fills outWidth and
        // outHeight.
        BitmapFactory.decodeFileDescriptor(fd, null, options);              

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);        

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFileDescriptor(fd, null, options);
    }

    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // The factor is taken from the shorter side. For 4000x3000 at 200x200, width is larger, so
        // 3000/200 gives 15; 12,000,000/225 is 53,333, under the 80,000 cap, so 15 stands.
        if (height > reqHeight || width > reqWidth) {

            final float heightRatio;
            final float widthRatio;

            if(width > height){
                heightRatio = (float)height/(float)reqHeight;              
                inSampleSize = Math.round(heightRatio);    
            }else{
                widthRatio = (float)width/(float)reqWidth;
                inSampleSize = Math.round(widthRatio);     
            }
            
            // Keep increasing the sample size while the decoded pixel count
            // would exceed twice the requested area.
            final float totalPixels = width * height;
            final float totalReqPixelsCap = reqWidth * reqHeight * 2;
            // For 1000x3000 at 500x500 the width ratio gives 2; 3,000,000/4 is 750,000, above the
            // 500,000 cap, so it rises to 3, giving 333,333.
            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                inSampleSize++;
            }
        }
        return inSampleSize;
    }    
}
