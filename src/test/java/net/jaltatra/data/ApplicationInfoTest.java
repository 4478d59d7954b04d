package net.jaltatra.data;

import android.app.Application;
import android.content.ComponentName;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.jaltatra.TestSupport;
import net.jaltatra.utils.ConfigHelper;
import net.jaltatra.utils.Utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ApplicationInfoTest {
    private static final String KEY = ConfigHelper.KEY_CUSTOM_APP;
    private Application app;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void savedAppLoadsBackWithScaledLauncherIconAndRemovalEmptiesSlot() {
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(
                new ComponentName("com.example.mail", "com.example.mail.Inbox"));
        ApplicationInfo saved = new ApplicationInfo();
        saved.title = "Mail";
        saved.packageName = "com.example.mail";
        saved.activityName = "com.example.mail.Inbox";
        saved.saveKey(app, KEY, 1);

        ApplicationInfo loaded = new ApplicationInfo();
        assertTrue(loaded.loadKey(app, KEY, 1));
        assertEquals("Mail", loaded.title.toString());
        assertEquals("com.example.mail", loaded.packageName);
        assertEquals("com.example.mail.Inbox", loaded.activityName);
        assertNotNull(loaded.icon);
        assertEquals(Utils.getIconRect(app), loaded.icon.getBounds().width());

        new ApplicationInfo().saveKey(app, KEY, 1);
        ApplicationInfo removed = new ApplicationInfo();
        assertFalse(removed.loadKey(app, KEY, 1));
        assertTrue(removed.isEmpty());
        assertEquals("", removed.title.toString() + removed.packageName + removed.activityName);
        assertNull(removed.icon);
    }

    @Test
    public void resetScreenKeyPutsBuiltInsInSlotsWithTheirIcons() {
        ApplicationInfo.resetScreenKey(app);
        String[] names = { "lock_info_dial", "lock_info_sms", "lock_info_favor" };
        for (int i = 0; i < 3; i++) {
            ApplicationInfo slot = new ApplicationInfo();
            assertTrue(slot.loadKey(app, ConfigHelper.KEY_SCREEN_APP, i));
            int label = app.getResources().getIdentifier(names[i], "string", app.getPackageName());
            assertEquals(app.getString(label), slot.packageName);
            assertNotNull(slot.icon);
        }
        assertFalse(new ApplicationInfo().loadKey(app, ConfigHelper.KEY_SCREEN_APP, 3));
    }

    @Test
    public void getIconIdMapsEachOfferedNameToItsDrawable() {
        String[] names = { "lock_info_favor", "lock_info_sms", "lock_info_dial", "lock_info_mail",
                "lock_info_msn", "lock_info_qq", "lock_info_tweet", "lock_info_tool",
                "lock_info_market", "lock_info_box", "lock_info_contact", "lock_info_video",
                "lock_info_setting", "lock_info_music", "lock_info_film", "lock_info_book" };
        for (String name : names) {
            assertEquals(name, app.getResources().getIdentifier(name, "drawable",
                    app.getPackageName()), ApplicationInfo.getIconId(name));
        }
        assertEquals(0, ApplicationInfo.getIconId("lock_info_unknown"));
    }
}
