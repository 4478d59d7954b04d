package net.jaltatra.utils;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.jaltatra.R;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class BitmapToolkitTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void cacheServesItsFileWithoutNetworkAndMissingUnreachableGivesNull() throws Exception {
        String dir = app.getCacheDir() + "/live/";
        BitmapToolkit cached = new BitmapToolkit(dir, "2.0", "", "", ".apk");
        assertNull(cached.loadBytesNetOrLocal());
        assertFalse(cached.isExist());
        assertTrue(cached.saveByte(new byte[] { 7, 8 }));
        assertEquals(dir + "2.0.apk", cached.getAbsolutePath());
        assertArrayEquals(new byte[] { 7, 8 },
                new BitmapToolkit(dir, "2.0", "", "", ".apk").loadBytesNetOrLocal());
        new BitmapToolkit(dir, "", "", "", "").deleteAll();
        assertFalse(cached.isExist());
    }

    @Test
    public void downloadClosesItsStream() throws Exception {
        File f = new File(app.getCacheDir(), "d.bin");
        Files.write(f.toPath(), new byte[] { 5 });
        assertArrayEquals(new byte[] { 5 }, new HttpToolkit(f.toURI().toString()).DownLoadBytes());
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals(f.getCanonicalPath(), fd.getCanonicalPath());
        }
    }

    @Test
    public void scalingKeepsProportionsAndSetsBounds() throws Exception {
        Bitmap preview = BitmapToolkit.getBitmapFromAssert(app, "net.jaltatra.jpg");
        Bitmap half = BitmapToolkit.compress(preview, preview.getHeight() / 2);
        assertEquals(preview.getWidth() / 2, half.getWidth());
        assertEquals(preview.getHeight() / 2, half.getHeight());
        assertNull(BitmapToolkit.compress(null, 200));

        File file = new File(app.getCacheDir(), "bg.jpg");
        try (InputStream in = app.getAssets().open("net.jaltatra.jpg")) {
            Files.copy(in, file.toPath());
        }
        int side = Math.max(preview.getWidth(), preview.getHeight());
        Bitmap rough = BitmapToolkit.loadLocalBitmapRoughScaled(file.getPath(), side / 4 + 1);
        assertEquals(preview.getWidth() / 4, rough.getWidth());
        assertNull(BitmapToolkit.loadLocalBitmapRoughScaled(file.getPath() + "x", 100));

        Drawable icon = BitmapToolkit.zoomDrawable(app.getResources().getDrawable(R.drawable.icon), 30);
        assertEquals(30, icon.getBounds().width());
        assertEquals(30, icon.getIntrinsicHeight());
    }
}
