/*
 * Exercises the lock screen style options end to end. Each test changes settings on
 * StyleOptionActivity and checks the preview and the values ConfigHelper stores. It then brings up
 * a ScreenLockActivity through UpdateService's screen-off path to see the same settings applied
 * there. Saved settings are read only after ctl.pause(), where the tests expect them to be
 * written. A small media-store provider stands in for the gallery so a picked image can be cropped
 * and saved, and the colour dialogs are driven through ShadowDialog.
 */
package net.jaltatra;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import net.jaltatra.cropimage.CropImage;
import net.jaltatra.utils.BitmapToolkit;
import net.jaltatra.utils.ConfigHelper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StyleOptionActivityTest {
    private ConfigHelper cfg;
    private ActivityController<StyleOptionActivity> ctl;
    private StyleOptionActivity act;

    /** The media store: one row, _data = path */
    public static class Media extends ContentProvider {
        static String path;
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] cols, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(cols);
            // The row is sized and filled to match the requested projection, so any column order
            // the caller asks for works.
            Object[] row = new Object[cols.length];
            for (int i = 0; i < cols.length; i++) row[i] = "_data".equals(cols[i]) ? path : "1";
            c.addRow(row);
            return c;
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        cfg = ConfigHelper.GetInstance(RuntimeEnvironment.getApplication());
        ctl = Robolectric.buildActivity(StyleOptionActivity.class).setup();
        act = ctl.get();
    }

    private void click(int id) {
        act.findViewById(id).performClick();
    }

    /** The lock screen that UpdateService brings up on screen-off. */
    private ScreenLockActivity lock() {
        // Turns the lock on before UpdateService starts, so that its screen-off handling launches
        // the lock screen.
        cfg.saveKey(ConfigHelper.KEY_ENABLE_LOCK_SCREEN, "1");
        cfg.commit();
        Robolectric.buildService(UpdateService.class).create().startCommand(0, 1);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // Pops started activities until the ScreenLockActivity one; any other launches in the
        // queue are skipped.
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (!ScreenLockActivity.class.getName().equals(started.getComponent().getClassName()));
        ScreenLockActivity lock = Robolectric.buildActivity(ScreenLockActivity.class, started).setup().get();
        // The second idle lets work the lock screen posted to the main looper during setup run
        // before callers inspect its views.
        shadowOf(Looper.getMainLooper()).idle();
        return lock;
    }

    private boolean fullScreen(ScreenLockActivity lock) {
        return (lock.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    /**
     * Gives the window focus, then reports whether any ACTION_CLOSE_SYSTEM_DIALOGS broadcast has
     * been recorded. The list is cumulative over the test, so once such a broadcast is sent, later
     * calls stay true.
     */
    private boolean closesShade(ScreenLockActivity lock) {
        lock.onWindowFocusChanged(true);
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(i.getAction()));
    }

    /**
     * Expects a BitmapDrawable background, as set once an image is applied; a colour background
     * would make the cast throw ClassCastException.
     */
    private int width(View v) {
        return ((BitmapDrawable) v.getBackground()).getBitmap().getWidth();
    }

    private int bgColor(View v) {
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    @Test
    public void pickedPhotoIsCroppedAndShownOnPreviewAndLockScreen() throws Exception {
        // A 600 × 400 PNG in app storage is the photo that the media provider will report.
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "p.png");
        Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(photo));
        Media.path = photo.getPath();
        // DIR_LIVE is set once per JVM; external storage moves per test
        ShadowEnvironment.setExternalStorageDirectory(new File(BitmapToolkit.DIR_LIVE).getParentFile().toPath());
        Robolectric.setupContentProvider(Media.class, "media");

        click(R.id.chk_change_bg_enable);
        click(R.id.btn_change_lock_bg);
        // The background button starts an image picker for result, and the test answers it with a
        // media-store URI as a gallery would.
        Intent pick = shadowOf(act).getNextStartedActivityForResult().intent;
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));

        // Receiving the picked image makes the activity start the cropper for result; the outputX
        // and outputY extras of that intent fix the saved size.
        Intent crop = shadowOf(act).getNextStartedActivityForResult().intent;
        CropImage cropper = Robolectric.buildActivity(CropImage.class, crop).setup().get();
        // Saving in the real cropper writes the file. Each activity is built on its own here, so
        // the crop result is handed back to act by hand.
        cropper.findViewById(R.id.save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        shadowOf(act).receiveResult(crop, Activity.RESULT_OK, null);

        // The cropped image lands as live_bg.jpg under DIR_LIVE, and bg_path must point at it.
        String path = BitmapToolkit.DIR_LIVE + "live_bg.jpg";
        assertEquals(path, cfg.loadKey("bg_path"));
        Bitmap saved = BitmapFactory.decodeFile(path);
        assertEquals(crop.getIntExtra("outputX", 0), saved.getWidth());
        assertEquals(crop.getIntExtra("outputY", 0), saved.getHeight());
        // The preview background, and below it the lock screen background, must both be bitmaps
        // with the saved image's width.
        assertEquals(saved.getWidth(), width(act.findViewById(R.id.preview_main_bg)));

        assertEquals(saved.getWidth(), width(lock().findViewById(R.id.layout_main_lock)));
    }

    @Test
    public void brightnessIsSavedOnLeavingAndDarkensPreviewAndLockScreen() {
        click(R.id.chk_change_bg_enable);
        ((SeekBar) act.findViewById(R.id.seek_light)).setProgress(40);
        assertEquals(Color.argb(153, 0, 0, 0), bgColor(act.findViewById(R.id.preview_main_bg_mask)));
        // Brightness is checked in the config only after pause, where the activity is expected to
        // save it.
        ctl.pause();
        assertEquals("40", cfg.loadKey(ConfigHelper.KEY_LOCK_SCREEN_BG_LIGHT));
        assertEquals(Color.argb(153, 0, 0, 0), bgColor(lock().findViewById(R.id.layout_main_mask)));
    }

    @Test
    public void unreadableBrightnessFallsBackToSeventyPercent() {
        // An unparsable brightness, with background changes enabled, must make the seek bar fall
        // back to 70 and the lock screen mask to alpha 76.
        cfg.saveKey(ConfigHelper.KEY_LOCK_SCREEN_BG_LIGHT, "x");
        cfg.saveKey(ConfigHelper.KEY_ENABLE_LOCK_SCREEN_BG_CHANGEABLE, "1");
        cfg.commit();
        act = Robolectric.buildActivity(StyleOptionActivity.class).setup().get();
        assertEquals(70, ((SeekBar) act.findViewById(R.id.seek_light)).getProgress());
        assertEquals(Color.argb(76, 0, 0, 0), bgColor(lock().findViewById(R.id.layout_main_mask)));
    }

    @Test
    public void colourPickersSaveColoursAndSizesUsedByPreviewAndLockScreen() {
        click(R.id.chk_change_bg_enable);
        click(R.id.btn_change_time_color);
        Dialog d = ShadowDialog.getLatestDialog();
        View field = ((ViewGroup) d.findViewById(R.id.layout_color_picket)).getChildAt(0);
        // The picker field gets explicit bounds of 90 by 100 because nothing lays it out in this
        // test. The touch at x 30, a third of the way across, must select pure green.
        field.layout(0, 0, 90, 100);
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 30, 50, 0));
        ((SeekBar) d.findViewById(R.id.seek_font)).setProgress(30);
        d.findViewById(R.id.btn_save).performClick();
        assertFalse(d.isShowing());
        assertEquals(String.valueOf(Color.GREEN), cfg.loadKey(ConfigHelper.COLOR_LOCK_SCREEN_TIME));
        assertEquals("30", cfg.loadKey(ConfigHelper.SIZE_LOCK_SCREEN_TIME));
        assertEquals(Color.GREEN, ((TextView) act.findViewById(R.id.preview_txt_time)).getCurrentTextColor());

        click(R.id.btn_change_date_color);
        d = ShadowDialog.getLatestDialog();
        // The date picker hides the size bar. Its default button stores white with size -1, which
        // leaves the layout's own text size in place, as the comparison with a freshly inflated
        // lock_screen below checks.
        assertEquals(View.GONE, d.findViewById(R.id.seek_font).getVisibility());
        d.findViewById(R.id.btn_default).performClick();
        assertEquals(String.valueOf(Color.WHITE), cfg.loadKey(ConfigHelper.COLOR_LOCK_SCREEN_DATE));
        assertEquals("-1", cfg.loadKey(ConfigHelper.SIZE_LOCK_SCREEN_DATE));

        ScreenLockActivity lock = lock();
        TextView time = lock.findViewById(R.id.txt_lock_screen_time);
        assertEquals(Color.GREEN, time.getCurrentTextColor());
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 30,
                lock.getResources().getDisplayMetrics()), time.getTextSize(), 0.01f);
        // Inflating lock_screen afresh gives the unmodified date text size to compare against.
        TextView date = act.getLayoutInflater().inflate(R.layout.lock_screen, null)
                .findViewById(R.id.txt_lock_screen_date);
        assertEquals(date.getTextSize(),
                ((TextView) lock.findViewById(R.id.txt_lock_screen_date)).getTextSize(), 0.01f);
        assertEquals(Color.WHITE, ((TextView) lock.findViewById(R.id.txt_lock_screen_date)).getCurrentTextColor());
    }

    @Test
    public void checkBoxesSaveTheirKeysAndLockScreenHonoursThem() {
        click(R.id.chk_change_bg_enable);
        // After the first click, each of these views must be shown, meaning it and all its
        // ancestors are visible.
        for (int id : new int[] { R.id.btn_change_lock_bg, R.id.btn_change_time_color,
                R.id.btn_change_date_color, R.id.chk_date_visible, R.id.btn_screen_full_enable,
                R.id.seek_light, R.id.preview_main_container, R.id.chk_notify_enable }) {
            assertTrue(act.findViewById(id).isShown());
        }
        // Unchecking date display, checking full screen through its button, and checking notify
        // pull-down give the 0, 1 and 1 asserted below.
        click(R.id.chk_date_visible);
        click(R.id.btn_screen_full_enable);
        assertTrue(((CheckBox) act.findViewById(R.id.chk_screen_full_enable)).isChecked());
        click(R.id.chk_notify_enable);
        ctl.pause();
        assertEquals("1", cfg.loadKey(ConfigHelper.KEY_ENABLE_LOCK_SCREEN_BG_CHANGEABLE));
        assertEquals("0", cfg.loadKey(ConfigHelper.KEY_ENABLE_DATE_DISPLAY));
        assertEquals("1", cfg.loadKey(ConfigHelper.KEY_ENABLE_FULL_SCREEN));
        assertEquals("1", cfg.loadKey(ConfigHelper.KEY_ENABLE_NOTIFY_DRAG_DOWN));

        ScreenLockActivity lock = lock();
        assertTrue(fullScreen(lock));
        assertEquals(View.INVISIBLE, lock.findViewById(R.id.layout_lock_date).getVisibility());
        // With notify pull-down enabled, the lock screen sends no close-dialogs broadcast on
        // focus. Unchecking it on the options screen, without another pause, must make the next
        // focus change send one.
        assertFalse(closesShade(lock));
        click(R.id.chk_notify_enable);
        assertTrue(closesShade(lock));
    }

    @Test
    public void checkBoxesToggleBackOnSecondClick() {
        // A second click on each box must leave every setting where it started: options container
        // shown, date display on, full screen off.
        click(R.id.chk_change_bg_enable);
        click(R.id.chk_change_bg_enable);
        assertEquals(View.VISIBLE, act.findViewById(R.id.contain_options).getVisibility());
        click(R.id.chk_date_visible);
        click(R.id.chk_date_visible);
        click(R.id.btn_screen_full_enable);
        click(R.id.btn_screen_full_enable);
        ctl.pause();
        assertEquals("0", cfg.loadKey(ConfigHelper.KEY_ENABLE_LOCK_SCREEN_BG_CHANGEABLE));
        assertTrue(((CheckBox) act.findViewById(R.id.chk_date_visible)).isChecked());
        assertEquals("1", cfg.loadKey(ConfigHelper.KEY_ENABLE_DATE_DISPLAY));
        assertEquals("0", cfg.loadKey(ConfigHelper.KEY_ENABLE_FULL_SCREEN));
        // Full screen being off in the config must also reach the lock screen's window flags.
        assertFalse(fullScreen(lock()));
    }
}
