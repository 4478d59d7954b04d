package net.jaltatra.cropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.jaltatra.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CropImageTest {
    private final File dir = RuntimeEnvironment.getApplication().getFilesDir();
    private final File out = new File(dir, "out/c.jpg");

    private CropImage start(String image, int w, int h) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CropImage.class)
                .putExtra("image-path", image).putExtra("output", out.getPath())
                .putExtra("aspectX", w).putExtra("aspectY", h).putExtra("outputX", w).putExtra("outputY", h);
        return Robolectric.buildActivity(CropImage.class, i).setup().get();
    }

    /** red grows left to right, blue top to bottom */
    private String gradient() throws Exception {
        int[] px = new int[400 * 300];
        for (int p = 0; p < px.length; p++) px[p] = Color.rgb(p % 400 * 255 / 399, 0, p / 400 * 255 / 299);
        File f = new File(dir, "g.png");
        Bitmap.createBitmap(px, 400, 300, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(f));
        return f.getPath();
    }

    private void saveAndCheckCorners(CropImage c, int... rb) {
        c.findViewById(R.id.save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
        Bitmap b = BitmapFactory.decodeFile(out.getPath());
        int[] px = { b.getPixel(0, 0), b.getPixel(b.getWidth() - 1, b.getHeight() - 1) };
        for (int k = 0; k < 2; k++) {
            assertEquals(rb[2 * k], Color.red(px[k]), 12);
            assertEquals(rb[2 * k + 1], Color.blue(px[k]), 12);
        }
    }

    @Test
    public void saveKeepsTheLargestCentredAreaOfTheRatio() throws Exception {
        String src = gradient();
        saveAndCheckCorners(start(src, 40, 40), 34, 3, 221, 252);   // x 50..349, all rows
        saveAndCheckCorners(start(src, 80, 40), 2, 45, 254, 211);   // all columns, y 50..249
    }

    @Test
    public void discardCancelsWithoutWriting() throws Exception {
        out.delete();
        CropImage c = start(gradient(), 1, 1);
        c.findViewById(R.id.discard).performClick();
        assertTrue(c.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(c).getResultCode());
        assertFalse(out.exists());
    }
}
