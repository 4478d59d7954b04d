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
        UpdateService.lockScreenShowing = false;
        UpdateService.exitingLockScreen = false;
    }
}
