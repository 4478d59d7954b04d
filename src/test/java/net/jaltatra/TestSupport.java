package net.jaltatra;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/** Robolectric gives each test a new application, while the app's singletons are static: drop them. */
public final class TestSupport {
    private static final String[] SINGLETONS = {
            "net.jaltatra.utils.ConfigHelper",
            "net.jaltatra.utils.DeviceController",
            "net.jaltatra.utils.UpgradeMgr",
            "net.jaltatra.global.ResourceSelector",
            "net.jaltatra.data.ContactHelper",
            "net.jaltatra.data.CallAndSmsHelper",
            "net.jaltatra.KeyGuardLocker",
            "net.jaltatra.callin.PhoneMgr",
            "com.waps.AppConnect",
    };

    private TestSupport() {
    }

    /** Nulls every static field that holds an instance of its own class, in the listed classes. */
    public static void resetSingletons() {
        // The code's theme and upgrade server settings point at the stub server before any class reads them.
        try {
            net.jaltatra.stubs.server.StubServer.shared();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        for (String name : SINGLETONS) {
            try {
                Class<?> cls = Class.forName(name);
                for (Field f : cls.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())
                            && f.getType() == cls) {
                        f.setAccessible(true);
                        f.set(null, null);
                    }
                }
            } catch (ClassNotFoundException e) {
                // not written yet
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        // Each test has its own external storage folder.
        net.jaltatra.utils.BitmapToolkit.DIR_LIVE =
                android.os.Environment.getExternalStorageDirectory().getPath() + "/live locker/";
        UpdateService.lockScreenShowing = false;
        UpdateService.exitingLockScreen = false;
    }
}
