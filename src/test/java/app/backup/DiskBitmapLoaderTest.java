package app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import java.awt.image.BufferedImage;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The pager's image: the server's getThumbnail picture of a stored photo, fetched into the disk cache and shown. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DiskBitmapLoaderTest {

    @Test
    public void showsTheServersPictureOfAStoredPhoto() throws Exception {
        LocalServer.start();
        Path photo = LocalServer.files().resolve("Photos/beach.jpg");
        Files.createDirectories(photo.getParent());
        ImageIO.write(new BufferedImage(960, 640, BufferedImage.TYPE_INT_RGB), "jpg", photo.toFile());
        String url = "https://evs.storage.example/sc/evs/getThumbnail?uid=" + URLEncoder.encode(LocalServer.username(), "UTF-8")
                + "&pwd=" + URLEncoder.encode(LocalServer.password(), "UTF-8") + "&p=" + URLEncoder.encode("/Photos/beach.jpg", "UTF-8")
                + "&thumbnail_type=I&version=1&pvtkey=";

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        DiskBitmapLoader loader = new DiskBitmapLoader(activity, 480);
        loader.initCache(activity.getSupportFragmentManager(), new ImageCache.CacheListener(activity, "pager"));
        loader.setFadeIn(false);
        ImageView view = new ImageView(activity);
        loader.loadImage(url, view);

        Drawable shown = view.getDrawable();
        for (int i = 0; i < 200 && (shown == null || shown.getClass() != BitmapDrawable.class); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            shown = view.getDrawable();
        }
        assertTrue("no picture shown", shown != null && shown.getClass() == BitmapDrawable.class);
        Bitmap bitmap = ((BitmapDrawable) shown).getBitmap();
        assertEquals(480, bitmap.getWidth());
        assertEquals(320, bitmap.getHeight());
    }
}
