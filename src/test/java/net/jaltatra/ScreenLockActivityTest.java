/*
 * Robolectric tests for ScreenLockActivity and its widgets. Each test writes settings into the
 * ConfigHelper singleton through set, then builds the activity with start, which runs setup and
 * idles the main looper so posted work completes. Helpers drive the interaction: slide fakes a
 * down, move and up touch sequence on the locker, pwd clicks digit buttons, battery sends a
 * battery broadcast, and next consumes the latest started activity. The tests cover the time, date
 * and counts shown, unlocking by slide behind a password, slot and pad launches, the drawer and
 * the custom style. They also check that lamp and slider timers stop when the pad is reset or the
 * widgets are detached.
 */
package net.jaltatra;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CallLog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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

import net.jaltatra.data.ApplicationInfo;
import net.jaltatra.stubs.CallLogProvider;
import net.jaltatra.stubs.SmsProvider;
import net.jaltatra.utils.ConfigHelper;
import net.jaltatra.utils.TimeHelper;
import net.jaltatra.widget.LockerLayout;
import net.jaltatra.widget.RunningLamp;
import net.jaltatra.widget.SliderView;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenLockActivityTest {
    private ConfigHelper cfg;
    private ActivityController<ScreenLockActivity> ctl;
    private ScreenLockActivity act;

    @Before
    public void setUp() {
        // Singletons are reset first, so GetInstance below returns a config with nothing saved by
        // earlier tests.
        TestSupport.resetSingletons();
        cfg = ConfigHelper.GetInstance(RuntimeEnvironment.getApplication());
    }

    private void set(String key, String value) {
        cfg.saveKey(key, value);
        // Each value is committed at once, so an activity started afterwards reads it.
        cfg.commit();
    }

    private void saveApp(String key, int index, String pkg) {
        ApplicationInfo info = new ApplicationInfo();
        info.title = pkg;
        info.packageName = pkg;
        info.activityName = pkg + ".Main";
        // Stores the app under key at slot index. The activity name is pkg + ".Main", which the
        // launch checks compare against; for example "org.example.app" gives
        // "org.example.app.Main".
        info.saveKey(RuntimeEnvironment.getApplication(), key, index);
    }

    private ScreenLockActivity start() {
        // ctl and act are replaced on each call, so a test that starts twice works on the newest
        // activity and every helper follows it.
        ctl = Robolectric.buildActivity(ScreenLockActivity.class).setup();
        act = ctl.get();
        idle();
        return act;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View view(int id) {
        return act.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) {
        view(id).performClick();
        idle();
    }

    /** Drags the slider from the locker's centre to a point dx, dy of the way to its edge, and lets go. */
    private void slide(float dx, float dy) {
        View locker = view(R.id.layout_locker);
        // The centre is in the locker's own coordinates, which fits because the events go straight
        // to its dispatchTouchEvent.
        float cx = locker.getWidth() / 2f, cy = locker.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        locker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx, cy, 0));
        // Moves the fractions dx and dy of the way from the centre to 4 px inside the edge. For a
        // locker 400 px high, dy 1 gives y = 200 + 1 * 196 = 396, and dy 0.2 gives 200 + 39.2 =
        // 239.2.
        float x = cx + dx * (cx - 4), y = cy + dy * (cy - 4);
        // A single move, then a release at the same point; the event times of 50 and 100 ms after
        // the down keep the events in order.
        locker.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y, 0));
        locker.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private Intent next() {
        return shadowOf(act).getNextStartedActivity();
    }

    private void pwd(String keys) {
        int[] ids = { R.id.btn_pwd_0, R.id.btn_pwd_1, R.id.btn_pwd_2, R.id.btn_pwd_3, R.id.btn_pwd_4,
                R.id.btn_pwd_5, R.id.btn_pwd_6, R.id.btn_pwd_7, R.id.btn_pwd_8, R.id.btn_pwd_9 };
        for (char c : keys.toCharArray()) {
            // c - '0' maps each digit character to its button, so "123" clicks buttons 1, 2 and 3,
            // each followed by an idle.
            click(ids[c - '0']);
        }
    }

    /**
     * Turns protection on and stores the digest of pwd rather than the plain code, so only a typed
     * code with the same digest can match.
     */
    private void setPassword(String pwd) {
        set(ConfigHelper.PWD_PROTECT, ConfigHelper.PWD_PROTECT_ENABLED);
        set(ConfigHelper.PWD_STRING, ConfigHelper.digest(pwd));
    }

    private void missedCall() {
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE);
        // Every call inserted is both missed and new; the test that inserts two expects a count of
        // 2.
        call.put(CallLog.Calls.NEW, 1);
        RuntimeEnvironment.getApplication().getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
    }

    private void battery(int status, int level) {
        act.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_LEVEL, level));
        idle();
    }

    /** A private field of the lock screen or one of its widgets. */
    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField searches only the object's own class, so an inherited field would not
        // be found.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * A cancelled java.util.Timer rejects new tasks with IllegalStateException, so scheduling a
     * no-op shows whether the timer was cancelled. On a live timer the no-op just runs once.
     */
    private static boolean cancelled(Object timer) {
        try {
            ((java.util.Timer) timer).schedule(new java.util.TimerTask() { public void run() {} }, 0);
            return false;
        } catch (IllegalStateException e) {
            return true;
        }
    }

    // Job 2: time, date, missed calls and unread SMS from the stores, charging ring.
    @Test
    public void showsTimeDateCountsAndChargingRing() {
        // Stub providers are registered under the call log and sms authorities, so both the
        // inserts below and the activity's queries reach them.
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        Robolectric.setupContentProvider(SmsProvider.class, "sms");
        missedCall();
        missedCall();
        ContentValues sms = new ContentValues();
        sms.put("read", 0);
        RuntimeEnvironment.getApplication().getContentResolver().insert(android.net.Uri.parse("content://sms/inbox"), sms);

        start();
        // Matches one or two hour digits, a colon and two minute digits, with any non-digit text
        // around them, so a 12- or 24-hour clock with or without an AM/PM mark passes.
        assertTrue(text(R.id.txt_lock_screen_time).matches("\\D*\\d{1,2}:\\d\\d\\D*"));
        // The date line is the day of the week, two spaces, then the date.
        assertEquals(TimeHelper.getCurrDayOfWeek(act.getResources()) + "  " + TimeHelper.getCurrDate(act),
                text(R.id.txt_lock_screen_date));
        assertEquals(View.VISIBLE, view(R.id.layout_lock_date).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.contain_miss).getVisibility());
        assertTrue(text(R.id.txt_miss_call_count).matches("2\\s*missed calls"));
        assertTrue(text(R.id.txt_sms_inbox_count).matches("1\\s*unread messages"));

        // The ring stays hidden until a battery broadcast reports charging, and level 40 is shown
        // as "40%".
        assertEquals(View.GONE, view(R.id.locker_electrical_base).getVisibility());
        battery(BatteryManager.BATTERY_STATUS_CHARGING, 40);
        assertEquals(View.VISIBLE, view(R.id.locker_electrical_base).getVisibility());
        assertEquals("40%", text(R.id.locker_electrical_value));
    }

    // Rules of job 2: the date setting, no counts, a call log that changes, discharging battery.
    @Test
    public void hidesDateAndEmptyCountsAndRingWhenNotCharging() {
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        set(ConfigHelper.KEY_ENABLE_DATE_DISPLAY, "0");
        start();
        // With the date setting at "0" the date line is INVISIBLE and keeps its space, while the
        // empty count lines are GONE.
        assertEquals(View.INVISIBLE, view(R.id.layout_lock_date).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.contain_miss).getVisibility());
        assertEquals(View.GONE, view(R.id.txt_miss_call_count).getVisibility());
        assertEquals(View.GONE, view(R.id.txt_sms_inbox_count).getVisibility());
        // A call inserted after start shows up after idling, so the activity reacts to changes in
        // the call log and not only to what it read at start.
        missedCall();
        idle();
        assertEquals(View.VISIBLE, view(R.id.contain_miss).getVisibility());
        assertTrue(text(R.id.txt_miss_call_count).startsWith("1"));

        battery(BatteryManager.BATTERY_STATUS_CHARGING, 40);
        // A discharging report after a charging one hides the ring again.
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 39);
        assertEquals(View.GONE, view(R.id.locker_electrical_base).getVisibility());
        // Paused and resumed, the date line is still the date.
        ctl.pause().resume();
        assertTrue(text(R.id.txt_lock_screen_date).endsWith(TimeHelper.getCurrDate(act)));
    }

    // Job 3: sliding to the bottom unlocks; with a password the pad opens and only the right code unlocks.
    @Test
    public void slideDownUnlocksBehindPassword() {
        start();
        // A dy of 1 drags to the bottom edge, and with no password the activity finishes.
        slide(0, 1);
        assertTrue(act.isFinishing());

        setPassword("123");
        // The second start replaces act, so the checks below see the activity built with the
        // password set.
        start();
        slide(0, 1);
        assertFalse(act.isFinishing());
        assertEquals(View.VISIBLE, view(R.id.layout_pwd_pad).getVisibility());
        // "13", backspace, then "2" gives "12", because backspace removes only the last digit.
        pwd("13");
        click(R.id.btn_pwd_backspace);
        pwd("2");
        assertEquals("12", text(R.id.txt_pwd_input));
        // "124" is wrong and does not unlock; clear empties the input so that "123" is entered on
        // its own.
        pwd("4");
        assertFalse(act.isFinishing());
        click(R.id.btn_pwd_clear);
        pwd("123");
        assertTrue(act.isFinishing());
    }

    // A slide let go short of any point, or Back on the open pad, unlocks nothing.
    @Test
    public void shortSlideAndBackKeepLocked() {
        setPassword("123");
        start();
        // Two tenths of the way down does not reach the bottom, so the pad stays closed.
        slide(0, 0.2f);
        assertEquals(View.GONE, view(R.id.layout_pwd_pad).getVisibility());
        slide(0, 1);
        assertEquals(View.VISIBLE, view(R.id.layout_pwd_pad).getVisibility());
        act.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        // Idles for two seconds of looper time, so any delayed work posted by Back runs before the
        // checks.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(View.GONE, view(R.id.layout_pwd_pad).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.layout_lock_date).getVisibility());
        assertFalse(act.isFinishing());
    }

    // Job 4: slots 1 to 3 start the built-in dial, SMS and favorites entries.
    @Test
    public void slotsStartBuiltInEntries() {
        // Slot keys are reset so that slots 1 to 3 hold the built-in entries.
        ApplicationInfo.resetScreenKey(RuntimeEnvironment.getApplication());
        start();
        // Left, up and right slides reach slots 1 to 3. Each launch finishes the activity, so
        // every slide needs a fresh start.
        slide(-1, 0);
        assertEquals(Intent.ACTION_DIAL, next().getAction());
        assertTrue(act.isFinishing());

        start();
        slide(0, -1);
        assertEquals("vnd.android-dir/mms-sms", next().getType());

        start();
        slide(1, 0);
        assertEquals(FavorSelectActivity.class.getName(), next().getComponent().getClassName());
    }

    // A saved app starts; an empty slot shows no icon and does nothing; with missed calls dial opens the log.
    @Test
    public void slotAppEmptySlotAndMissedCallLog() {
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        missedCall();
        // Slot 0 is saved under the dial entry's own label, so it keeps the dial behaviour; slot 1
        // holds an app, and the right slot stays empty.
        saveApp(ConfigHelper.KEY_SCREEN_APP, 0, RuntimeEnvironment.getApplication().getString(R.string.lock_info_dial));
        saveApp(ConfigHelper.KEY_SCREEN_APP, 1, "org.example.app");
        start();
        // The empty right slot hides its lamp, and a slide there starts nothing and leaves the
        // activity open.
        assertEquals(View.GONE, view(R.id.lamp_right).getVisibility());
        slide(1, 0);
        assertNull(next());
        assertFalse(act.isFinishing());
        // With a missed call stored, the dial slot opens the call log with ACTION_VIEW instead of
        // the dialer.
        slide(-1, 0);
        Intent log = next();
        assertEquals(Intent.ACTION_VIEW, log.getAction());
        assertEquals("vnd.android.cursor.dir/calls", log.getType());

        start();
        slide(0, -1);
        // Sliding up reaches slot 1, which starts the saved app by its activity name.
        assertEquals("org.example.app.Main", next().getComponent().getClassName());
        assertTrue(act.isFinishing());
    }

    // Job 5: the left pad starts the saved camera and album apps, the right pad sets the ringer.
    @Test
    public void cameraAlbumAndRingerPads() {
        set(ConfigHelper.KEY_CAMERA_LAUNCHER_PKG, "org.example.camera");
        set(ConfigHelper.KEY_CAMERA_LAUNCHER_NAME, "org.example.camera.Shoot");
        set(ConfigHelper.KEY_ALBUM_LAUNCHER_PKG, "org.example.album");
        set(ConfigHelper.KEY_ALBUM_LAUNCHER_NAME, "org.example.album.Show");
        start();
        // The camera pad hides btn_extrafun_3, which the ringer pad below shows.
        click(R.id.btn_extra_camera);
        assertEquals(View.VISIBLE, view(R.id.layout_extra_main).getVisibility());
        assertEquals(View.GONE, view(R.id.btn_extrafun_3).getVisibility());
        click(R.id.btn_extrafun_1);
        assertEquals("org.example.camera.Shoot", next().getComponent().getClassName());
        // Launching from the pad also closes it.
        assertEquals(View.GONE, view(R.id.layout_extra_main).getVisibility());
        click(R.id.btn_extra_camera);
        click(R.id.btn_extrafun_2);
        assertEquals("org.example.album.Show", next().getComponent().getClassName());

        AudioManager am = (AudioManager) act.getSystemService(android.content.Context.AUDIO_SERVICE);
        // modes and buttons are parallel arrays: on the ringer pad, button 2 sets vibrate, button
        // 3 sets silent and button 1 sets normal.
        int[] modes = { AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_SILENT, AudioManager.RINGER_MODE_NORMAL };
        int[] buttons = { R.id.btn_extrafun_2, R.id.btn_extrafun_3, R.id.btn_extrafun_1 };
        for (int i = 0; i < 3; i++) {
            click(R.id.btn_extra_ringtone);
            assertEquals(View.VISIBLE, view(R.id.btn_extrafun_3).getVisibility());
            click(buttons[i]);
            assertEquals(modes[i], am.getRingerMode());
        }
        // Ringer buttons change the mode without starting any activity.
        assertNull(next());
    }

    // With no camera saved its button is gone from the left pad; with a password the album waits for it.
    @Test
    public void padWithoutCameraAndBehindPassword() {
        set(ConfigHelper.KEY_ALBUM_LAUNCHER_PKG, "org.example.album");
        set(ConfigHelper.KEY_ALBUM_LAUNCHER_NAME, "org.example.album.Show");
        setPassword("77");
        start();
        click(R.id.btn_extra_camera);
        // With no camera saved, the pad's first button is gone, yet the ringer pad below still
        // shows it.
        assertEquals(View.GONE, view(R.id.btn_extrafun_1).getVisibility());
        // Behind a password the album does not start until the code is typed, and then it starts
        // with no further click.
        click(R.id.btn_extrafun_2);
        assertNull(next());
        pwd("77");
        assertEquals("org.example.album.Show", next().getComponent().getClassName());
        click(R.id.btn_extra_ringtone);
        assertEquals(View.VISIBLE, view(R.id.btn_extrafun_1).getVisibility());
    }

    // Job 6: the drawer starts its saved app, opens the picker for an empty one, and the settings.
    @Test
    public void drawerStartsAppsPickerAndSettings() {
        set(ConfigHelper.KEY_ENABLE_CUSTOMS_EABLE, "1");
        // Drawer slot 0 belongs to btn_custom_1. The slot of btn_custom_2 is empty, so that button
        // opens the picker with ACTION_CUSTOM.
        saveApp(ConfigHelper.KEY_CUSTOM_APP, 0, "org.example.app");
        start();
        assertEquals(View.VISIBLE, view(R.id.custom_bar_drawer).getVisibility());
        click(R.id.btn_custom_1);
        assertEquals("org.example.app.Main", next().getComponent().getClassName());
        assertTrue(act.isFinishing());

        start();
        click(R.id.btn_custom_2);
        Intent pick = next();
        assertEquals(ApplicationSelect.class.getName(), pick.getComponent().getClassName());
        assertEquals(ApplicationSelect.ACTION_CUSTOM, pick.getAction());

        start();
        // btn_custom_4 opens the settings hub, and behind a password the next test shows it
        // waiting for the code.
        click(R.id.btn_custom_4);
        assertEquals(MyWidgetOption.class.getName(), next().getComponent().getClassName());
    }

    // The drawer is hidden when disabled; behind a password its settings button waits for the code.
    @Test
    public void drawerHiddenAndSettingsBehindPassword() {
        start();
        // The drawer is GONE before the enable key has been saved.
        assertEquals(View.GONE, view(R.id.custom_bar_drawer).getVisibility());
        set(ConfigHelper.KEY_ENABLE_CUSTOMS_EABLE, "1");
        setPassword("5");
        start();
        click(R.id.btn_custom_4);
        assertNull(next());
        assertEquals(View.VISIBLE, view(R.id.layout_pwd_pad).getVisibility());
        pwd("5");
        assertEquals(MyWidgetOption.class.getName(), next().getComponent().getClassName());
    }

    // Job 7: the custom style sets the background image, the brightness mask and the text colours.
    @Test
    public void customStyle() throws Exception {
        File bg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "bg.png");
        try (FileOutputStream out = new FileOutputStream(bg)) {
            // A 20 by 30 image is written so the background can be recognised by its width of 20.
            Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        set(ConfigHelper.KEY_ENABLE_LOCK_SCREEN_BG_CHANGEABLE, "1");
        set("bg_path", bg.getPath());
        set(ConfigHelper.KEY_LOCK_SCREEN_BG_LIGHT, "40");
        set(ConfigHelper.COLOR_LOCK_SCREEN_TIME, String.valueOf(Color.RED));
        set(ConfigHelper.COLOR_LOCK_SCREEN_DATE, String.valueOf(Color.BLUE));
        start();
        assertEquals(20, ((BitmapDrawable) view(R.id.layout_main_lock).getBackground()).getBitmap().getWidth());
        View mask = view(R.id.layout_main_mask);
        assertEquals(View.VISIBLE, mask.getVisibility());
        // Alpha 153 is 60% of 255, with 40 as the saved brightness. At the default of 70 the next
        // test expects 76, which is 30% of 255 rounded down.
        assertEquals(Color.argb(153, 0, 0, 0), ((ColorDrawable) mask.getBackground()).getColor());
        assertEquals(Color.RED, ((TextView) view(R.id.txt_lock_screen_time)).getCurrentTextColor());
        assertEquals(Color.BLUE, ((TextView) view(R.id.txt_lock_screen_date)).getCurrentTextColor());
    }

    // Without the custom style the theme applies; with it, no brightness saved gives 70 and a bad image the default.
    @Test
    public void styleDefaultsAndBadImage() {
        set(ConfigHelper.COLOR_LOCK_SCREEN_TIME, String.valueOf(Color.RED));
        start();
        // Without the custom style the mask is GONE, and the saved time colour gives way to white.
        assertEquals(View.GONE, view(R.id.layout_main_mask).getVisibility());
        assertEquals(Color.WHITE, ((TextView) view(R.id.txt_lock_screen_time)).getCurrentTextColor());

        set(ConfigHelper.KEY_ENABLE_LOCK_SCREEN_BG_CHANGEABLE, "1");
        set("bg_path", "/nonexistent/bg.png");
        start();
        // A missing image file falls back to the lock_bg drawable, recognised by its bitmap width;
        // the saved time colour now applies.
        assertEquals(Color.argb(76, 0, 0, 0), ((ColorDrawable) view(R.id.layout_main_mask).getBackground()).getColor());
        assertEquals(((BitmapDrawable) act.getResources().getDrawable(R.drawable.lock_bg)).getBitmap().getWidth(),
                ((BitmapDrawable) view(R.id.layout_main_lock).getBackground()).getBitmap().getWidth());
        assertEquals(Color.RED, ((TextView) view(R.id.txt_lock_screen_time)).getCurrentTextColor());
    }

    // Back on the pad opened from the settings button, or leaving with it open, leaves no lamp timer running.
    @Test
    public void padResetLeavesOneLampTimer() throws Exception {
        setPassword("5");
        start();
        click(R.id.btn_custom_4);
        // The timer is held before Back, so the check tests the timer that was running rather than
        // whatever the field holds afterwards.
        Object first = field(act, "mTimeLamp");
        act.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        assertTrue(cancelled(first));
        click(R.id.btn_custom_4);
        // Pausing with the pad open must cancel the timer started by the second click.
        ctl.pause();
        assertTrue(cancelled(field(act, "mTimeLamp")));
    }

    // Taken off the screen, a repeating lamp, the slider's sweep and its blink stop their timers.
    @Test
    public void detachedWidgetsStopTheirTimers() throws Exception {
        start();
        ctl.pause();
        RunningLamp lamp = (RunningLamp) view(R.id.lamp_left);
        LockerLayout locker = (LockerLayout) view(R.id.layout_locker);
        lamp.startLampAnim(false);
        // Prepares the slider's sweep with a 1500 ms duration, then starts both the sweep and the
        // blink, so three timers are running before removal.
        locker.initMaskAnimForSlider(act.getResources(), R.drawable.mask_horizontal, 0, 0, R.drawable.locker, 1500, true);
        locker.startAnimation(false, LockerLayout.ANIM_TYPE_MASK);
        locker.startAnimation(false, LockerLayout.ANIM_TYPE_BLINK);
        ((ViewGroup) lamp.getParent()).removeView(lamp);
        ((ViewGroup) locker.getParent()).removeView(locker);
        // Removing the views from their parents detaches them, after which each timer field must
        // be null.
        assertNull(field(lamp, "mLampTimer"));
        assertNull(field(locker, "mBlinkTimer"));
        // The sweep timer lives on the locker's inner slider, reached by reading a field of a
        // field.
        assertNull(field(field(locker, "mDSlider"), "mSliderTimer"));
    }

    // Started without a duration set, the lamp and the slider's sweep step on through the default 1000 ms.
    @Test
    public void defaultDurationSweepsOnward() throws Exception {
        RunningLamp lamp = new RunningLamp(RuntimeEnvironment.getApplication());
        lamp.setSrcBitmapResource(R.drawable.lamp_left);
        lamp.setMaskBitmapResource(R.drawable.mask_horizontal);
        SliderView slider = new SliderView(RuntimeEnvironment.getApplication());
        slider.setSrcBitmapResource(R.drawable.locker);
        slider.setMaskBitmapResource(R.drawable.mask_horizontal);
        lamp.startLampAnim(true);
        slider.startMaskAnim(true);
        float lampMax = 0, sliderMax = 0;
        // Polls every 10 ms for up to 300 rounds, about 3 s, until both steps reach 2. Real sleeps
        // are used because the steps advance while the test thread waits, not through looper
        // idling.
        for (int i = 0; i < 300 && (lampMax < 2 || sliderMax < 2); i++) {
            Thread.sleep(10);
            lampMax = Math.max(lampMax, (Float) field(lamp, "mCurrenStep"));
            sliderMax = Math.max(sliderMax, (Float) field(slider, "mCurrenStep"));
        }
        assertTrue(lampMax >= 2);
        assertTrue(sliderMax >= 2);
    }

    // Laid out at an offset in its parent, the locker keeps its icons within its own width.
    @Test
    public void offsetLockerKeepsIconsInside() {
        start();
        ViewGroup locker = (ViewGroup) view(R.id.layout_locker);
        // Shifts the locker 40 px right in its parent. Child right edges are in the locker's own
        // coordinates, so each must stay within getWidth.
        locker.layout(40, locker.getTop(), locker.getRight() + 40, locker.getBottom());
        for (int i = 0; i < locker.getChildCount(); i++) {
            assertTrue(locker.getChildAt(i).getRight() <= locker.getWidth());
        }
    }

    // With no listener set, drags over the locker, free or along a path, do not crash.
    @Test
    public void dragsWithoutListener() {
        start();
        LockerLayout locker = (LockerLayout) view(R.id.layout_locker);
        // With a null listener the slide callbacks have no target. The first slide is a full free
        // drag and the second a short one with path mode on, and neither may unlock.
        locker.setSliderListener(null);
        slide(0, 1);
        locker.setSliderNeedPathWay(true);
        slide(0, 0.05f);
        assertFalse(act.isFinishing());
    }
}
