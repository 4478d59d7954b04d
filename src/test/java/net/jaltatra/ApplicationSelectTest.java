/*
 * Robolectric tests for ApplicationSelect, the screen that fills the lock screen's slots and the
 * drawer's slots from a grid of built-in entries and launcher apps. Each test resets singletons
 * and the static app cache, registers a launcher app with the shadow package manager, opens the
 * screen with an action and polls until the loading view is gone. The tests tap grid items, choose
 * an icon in the dialog that follows, and read the results back through ApplicationInfo.loadKey.
 * The last test swaps the grid's list by reflection so that a refresh can be frozen halfway
 * through filling it.
 */
package net.jaltatra;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import net.jaltatra.data.ApplicationInfo;
import net.jaltatra.utils.ConfigHelper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ApplicationSelectTest {
    private ApplicationSelect act;
    /**
     * Set by waitLoaded after every load, since a reload may install a new adapter.
     */
    private GridView grid;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        // The app list is a static cache: start each test with an empty one.
        set(null, "mApplications", null);
        install("org.example.notes");
    }

    private void install(String pkg) {
        // The activity name is pkg + ".Main", which screenSlots expects as the saved activityName.
        ComponentName cn = new ComponentName(pkg, pkg + ".Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // The activity is added with a MAIN / LAUNCHER filter, the form an app takes in a launcher
        // listing.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addActivityIfNotPresent(cn);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addIntentFilterForActivity(cn, launcher);
    }

    private void open(String action) throws Exception {
        // setup() runs the activity up to resumed; the action decides which slot set the screen
        // edits.
        act = Robolectric.buildActivity(ApplicationSelect.class, new Intent(action)).setup().get();
        waitLoaded();
    }

    /** The apps load on a worker thread that posts the grid back to the main looper. */
    private void waitLoaded() throws Exception {
        // Polls for up to 3000 × 10 ms. Each pass idles the main looper so that the worker's
        // posted result can run, and the assert below fails if loading never ends.
        for (int i = 0; i < 3000 && act.findViewById(R.id.loading).getVisibility() != View.GONE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        grid = act.findViewById(R.id.all_apps);
        assertEquals(View.GONE, act.findViewById(R.id.loading).getVisibility());
    }

    private void set(Object owner, String name, Object value) throws Exception {
        // Fields are looked up on ApplicationSelect only; owner is null for its static fields.
        Field f = ApplicationSelect.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    /**
     * Found by package name rather than a fixed index; a missing app fails the test.
     */
    private int position(String pkg) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (pkg.equals(((ApplicationInfo) grid.getAdapter().getItem(i)).packageName)) {
                return i;
            }
        }
        throw new AssertionError(pkg + " not listed");
    }

    private void tap(int position) {
        // The view is null; idling afterwards runs whatever the click posted, such as the icon
        // dialog.
        grid.performItemClick(null, position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ApplicationInfo slot(String key, int i) {
        ApplicationInfo info = new ApplicationInfo();
        // A fresh ApplicationInfo reads slot i under key from the saved settings.
        info.loadKey(act, key, i);
        return info;
    }

    /** Clicks the icon-dialog button with this tag. */
    private void chooseIcon(String name) {
        // The latest dialog is taken to be the icon chooser opened by the preceding grid tap.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ViewGroup icons = dialog.findViewById(R.id.contain_icon_select);
        // Seventeen buttons, each tagged with an icon name; the empty tag is the one drawerSlots
        // uses to keep the app's own icon.
        assertEquals(17, icons.getChildCount());
        for (int i = 0; i < icons.getChildCount(); i++) {
            if (name.equals(icons.getChildAt(i).getTag())) {
                icons.getChildAt(i).performClick();
            }
        }
        // Choosing an icon must also close the dialog.
        assertFalse(dialog.isShowing());
    }

    /** Job 2: built-in entries and launcher apps fill the lock screen's slots in turn. */
    @Test
    public void screenSlots() throws Exception {
        ApplicationInfo.resetScreenKey(RuntimeEnvironment.getApplication());
        open(ApplicationSelect.ACTION_SCREEN);
        // The drawer's on/off switch is hidden for the screen-slot action.
        assertEquals(View.GONE, act.findViewById(R.id.chk_customs_enable).getVisibility());
        String[] builtIn = { act.getString(R.string.lock_info_favor),
                act.getString(R.string.lock_info_sms), act.getString(R.string.lock_info_dial) };
        for (int i = 0; i < 3; i++) {
            // Grid items 1 to 3 are the built-in entries, in this order.
            assertEquals(builtIn[i], ((ApplicationInfo) grid.getAdapter().getItem(i + 1)).packageName);
        }
        tap(position("org.example.notes"));
        chooseIcon("lock_info_qq");
        // The third tap, on item 0, must leave slot 2 empty, as asserted below.
        tap(1);
        tap(0);

        ApplicationInfo first = slot(ConfigHelper.KEY_SCREEN_APP, 0);
        assertEquals("org.example.notes.Main", first.activityName);
        assertEquals("lock_info_qq", first.iconDrawableName);
        assertEquals(builtIn[0], slot(ConfigHelper.KEY_SCREEN_APP, 1).packageName);
        assertTrue(slot(ConfigHelper.KEY_SCREEN_APP, 2).isEmpty());

        // A lock screen built now reads the saved slots: with slots 0 and 1 filled and slot 2
        // empty, it must show the left and up lamps and hide the right one.
        ScreenLockActivity lock = Robolectric.buildActivity(ScreenLockActivity.class).setup().get();
        assertEquals(View.VISIBLE, lock.findViewById(R.id.lamp_left).getVisibility());
        assertEquals(View.VISIBLE, lock.findViewById(R.id.lamp_up).getVisibility());
        assertEquals(View.GONE, lock.findViewById(R.id.lamp_right).getVisibility());

        // Refresh asks the package manager again.
        int count = grid.getAdapter().getCount();
        install("org.example.maps");
        // After a second app is installed, the reload must list exactly one more item, so the
        // static cache was not simply reused.
        shadowOf(act).clickMenuItem(1);
        waitLoaded();
        assertEquals(count + 1, grid.getAdapter().getCount());
    }

    /** Job 3: the drawer's switch and slots. */
    @Test
    public void drawerSlots() throws Exception {
        open(ApplicationSelect.ACTION_CUSTOM);
        CheckBox enable = act.findViewById(R.id.chk_customs_enable);
        // Two clicks: switching on stores "1", and switching off stores "0" rather than removing
        // the key.
        enable.performClick();
        assertTrue(ConfigHelper.GetInstance(act).loadBoolean(ConfigHelper.KEY_ENABLE_CUSTOMS_EABLE));
        enable.performClick();
        assertEquals("0", ConfigHelper.GetInstance(act).loadKey(ConfigHelper.KEY_ENABLE_CUSTOMS_EABLE));

        tap(position("org.example.notes"));
        // With the empty tag, the slot saves an empty iconDrawableName.
        chooseIcon("");
        assertEquals("org.example.notes", slot(ConfigHelper.KEY_CUSTOM_APP, 0).packageName);
        assertEquals("", slot(ConfigHelper.KEY_CUSTOM_APP, 0).iconDrawableName);
        // Drawer picks must leave the screen slots untouched.
        assertTrue(slot(ConfigHelper.KEY_SCREEN_APP, 0).isEmpty());
    }

    /** A tapped slot button takes the next entry, and the cursor wraps from the last slot to the first. */
    @Test
    public void slotCursorFollowsTapsAndWraps() throws Exception {
        open(ApplicationSelect.ACTION_CUSTOM);
        ViewGroup slots = act.findViewById(R.id.custon_buttons);
        // Tapping slot button 2 moves the cursor there, so the first pick lands in slot 2.
        slots.getChildAt(2).performClick();
        int notes = position("org.example.notes");
        tap(notes);
        chooseIcon("lock_info_music");
        // The second pick opens no icon choice here, yet slot 0 is already saved. Slot 1 stays
        // empty, showing the cursor went from 2 straight to 0.
        tap(notes);
        assertEquals("org.example.notes", slot(ConfigHelper.KEY_CUSTOM_APP, 2).packageName);
        assertEquals("lock_info_music", slot(ConfigHelper.KEY_CUSTOM_APP, 2).iconDrawableName);
        // The same app chosen again starts with its own icon.
        assertEquals("", slot(ConfigHelper.KEY_CUSTOM_APP, 0).iconDrawableName);
        assertEquals("org.example.notes", slot(ConfigHelper.KEY_CUSTOM_APP, 0).packageName);
        assertTrue(slot(ConfigHelper.KEY_CUSTOM_APP, 1).isEmpty());
    }

    /** Refresh tapped again while the last one is still filling the grid's list. */
    @Test
    public void refreshDuringALoadKeepsTheList() throws Exception {
        open(ApplicationSelect.ACTION_CUSTOM);
        // filling signals that the worker has reached clear(); go releases it.
        CountDownLatch filling = new CountDownLatch(1), go = new CountDownLatch(1);
        set(act, "mApplicationsAll", new ArrayList<ApplicationInfo>() {
            @Override
            public void clear() {
                filling.countDown();
                try {
                    go.await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                super.clear();
            }
        });
        shadowOf(act).clickMenuItem(1);
        // Waits until that worker is inside clear() before issuing the second refresh.
        filling.await();
        // a load of another screen holds the second refresh back
        set(null, "mIsLoading", true);
        shadowOf(act).clickMenuItem(1);
        // Lets the first load finish while the second is still held.
        go.countDown();
        waitLoaded();
        // The app must still be listed once the first load completes.
        position("org.example.notes");
        // Kept so the loop below can tell when the held refresh has installed a new adapter.
        Object first = grid.getAdapter();
        set(null, "mIsLoading", false);
        // With the flag cleared, waits up to about 30 s for a new adapter, then checks that it
        // still lists the app.
        for (int i = 0; i < 3000 && grid.getAdapter() == first; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        position("org.example.notes");
    }
}
