package net.jaltatra.widget;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SlideListViewTest {
    // Below a 200 px bar, the list draws its first row from its own top, not from the window's.
    @Test
    public void rowsDrawFromTheListsOwnTop() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(new View(a), new LinearLayout.LayoutParams(300, 200));
        SlideListView list = new SlideListView(a);
        list.setAdapter(new ArrayAdapter<>(a, android.R.layout.simple_list_item_1, new String[] { "a", "b", "c" }));
        root.addView(list, new LinearLayout.LayoutParams(300, 600));
        a.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();
        float[] firstY = { -1 };
        list.draw(new Canvas(Bitmap.createBitmap(300, 600, Bitmap.Config.ARGB_8888)) {
            @Override
            public void translate(float dx, float dy) {
                if (firstY[0] < 0) firstY[0] = dy;
                super.translate(dx, dy);
            }
        });
        assertTrue(firstY[0] >= 0 && firstY[0] < list.getChildAt(0).getHeight());
    }
}
