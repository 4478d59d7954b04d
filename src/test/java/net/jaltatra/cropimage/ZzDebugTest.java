package net.jaltatra.cropimage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
@RunWith(RobolectricTestRunner.class)
public class ZzDebugTest {
    @Test public void t() {
        android.graphics.Bitmap b = android.graphics.BitmapFactory.decodeFile("/nonexistent/none.png");
        System.out.println("DBG " + b + " " + (b == null ? "" : b.getWidth() + "x" + b.getHeight()));
        System.out.println("DBG mode " + org.robolectric.shadows.ShadowBitmap.class + " " + org.robolectric.config.ConfigurationRegistry.get(org.robolectric.annotation.GraphicsMode.Mode.class));
    }
}
