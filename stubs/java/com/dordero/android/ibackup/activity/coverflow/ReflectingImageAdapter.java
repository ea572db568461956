package com.dordero.android.ibackup.activity.coverflow;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;

import com.dordero.android.ibackup.activity.util.ShareInfo;

import app.backup.DiskBitmapLoader;

/**
 * Stand-in for the ReflectingImageAdapter of the android-coverflow library (no package registry serves it): the
 * items of another cover flow adapter, each bitmap with a fading mirror image below it.
 */
public class ReflectingImageAdapter extends AbstractCoverFlowImageAdapter {

    private static final float REFLECTION_RATIO = 0.3f;

    private final AbstractCoverFlowImageAdapter linkedAdapter;

    public ReflectingImageAdapter(AbstractCoverFlowImageAdapter linkedAdapter) {
        this.linkedAdapter = linkedAdapter;
    }

    @Override
    public int getCount() {
        return linkedAdapter.getCount();
    }

    @Override
    protected ShareInfo getShareList(int position) {
        return linkedAdapter.getShareList(position);
    }

    @Override
    protected DiskBitmapLoader getImageLoaderInstance() {
        return linkedAdapter.getImageLoaderInstance();
    }

    @Override
    protected Bitmap createBitmap(int position) {
        Bitmap original = linkedAdapter.getItem(position);
        if (original == null)
            return null;
        int width = original.getWidth();
        int height = original.getHeight();
        int reflectionHeight = Math.max(1, (int) (height * REFLECTION_RATIO));
        Matrix flip = new Matrix();
        flip.preScale(1, -1);
        Bitmap reflection = Bitmap.createBitmap(original, 0, height - reflectionHeight, width, reflectionHeight, flip, false);
        Bitmap result = Bitmap.createBitmap(width, height + reflectionHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(original, 0, 0, null);
        canvas.drawBitmap(reflection, 0, height, null);
        Paint fade = new Paint();
        fade.setShader(new LinearGradient(0, height, 0, height + reflectionHeight, 0x70ffffff, 0x00ffffff, Shader.TileMode.CLAMP));
        fade.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawRect(0, height, width, height + reflectionHeight, fade);
        return result;
    }
}
