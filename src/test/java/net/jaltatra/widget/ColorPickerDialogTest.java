package net.jaltatra.widget;

import android.app.Activity;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import net.jaltatra.R;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ColorPickerDialogTest {
    @Test
    public void fieldRunsFromWhiteOverTheHuesToBlackAndDefaultReportsTheInitialValues() {
        int[] got = new int[2];
        ColorPickerDialog d = new ColorPickerDialog(Robolectric.buildActivity(Activity.class).setup().get(),
                (color, size) -> { got[0] = color; got[1] = size; }, Color.BLUE, 20);
        d.show();
        View field = ((ViewGroup) d.findViewById(R.id.layout_color_picket)).getChildAt(0);
        field.layout(0, 0, 120, 100);
        TextView sample = (TextView) d.findViewById(R.id.txt_size_value);
        int[][] touches = { { 60, 0, Color.WHITE }, { 60, 100, Color.BLACK }, { 120, 50, Color.RED },
                { 40, 50, Color.GREEN }, { 300, 50, Color.RED } };
        for (int[] t : touches) {
            field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, t[0], t[1], 0));
            assertEquals(t[2], sample.getCurrentTextColor());
        }
        d.findViewById(R.id.btn_default).performClick();
        assertArrayEquals(new int[] { Color.BLUE, 20 }, got);
        assertFalse(d.isShowing());
    }
}
