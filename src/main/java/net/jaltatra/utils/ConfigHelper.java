/*
 * Keeps the app's settings as strings in one private SharedPreferences file, reached through a
 * single instance that GetInstance builds once on the application context. Reads go straight to
 * the preferences. Writes go through one shared editor: saveKey and removeKey only stage changes,
 * and loadKey does not see them until commit() writes them. Because the editor is shared, a
 * commit() from any caller also writes changes that other callers have staged. The boolean helpers
 * differ only in how they treat a key that is unset or holds some other string.
 */
package net.jaltatra.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * The app's settings, kept as strings in one SharedPreferences file. saveKey and removeKey gather
 * changes that commit() writes; flags are stored as "1" and "0".
 */
public class ConfigHelper {
    /**
     * The file every setting lives in; renaming it leaves settings saved under the old name
     * unread.
     */
    private static final String PREFS_NAME = "net.jaltatra_preferences";

    public static final String KEY_ENABLE_LOCK_SCREEN = "enable_lock_screen";
    public static final String KEY_ENABLE_INCALL = "enable_incall";
    public static final String KEY_FIX_POWER_BUTTON_ISSUE = "fix_power_button_issue";
    public static final String KEY_ENABLE_DATE_DISPLAY = "enable_date_display";
    public static final String KEY_ENABLE_FULL_SCREEN = "enable_full_screen";
    public static final String KEY_ENABLE_NOTIFY_DRAG_DOWN = "enable_notify_drag_down";
    public static final String KEY_ENABLE_LOCK_SCREEN_BG_CHANGEABLE = "enable_lock_screen_bg_changeable";
    public static final String KEY_LOCK_SCREEN_BG_LIGHT = "lock_screen_bg_light";
    public static final String KEY_ENABLE_CUSTOMS_EABLE = "enable_customs";
    public static final String KEY_CUSTOM_APP = "custom_app";
    public static final String KEY_SCREEN_APP = "screen_app";
    public static final String KEY_ALBUM_LAUNCHER_PKG = "album_launcher_pkg";
    public static final String KEY_ALBUM_LAUNCHER_NAME = "album_launcher_name";
    public static final String KEY_CAMERA_LAUNCHER_PKG = "camera_launcher_pkg";
    public static final String KEY_CAMERA_LAUNCHER_NAME = "camera_launcher_name";

    public static final String PWD_PROTECT = "pwd_protect";
    public static final String PWD_PROTECT_ENABLED = "1";
    /** Holds digest(password), never the password itself. */
    public static final String PWD_STRING = "pwd_string";

    public static final String LOCK_DEVICE_TYPE = "lock_device_type";
    public static final String LOCK_DEVICE_NORMAL = "normal";
    public static final String LOCK_DEVICE_FLIP = "flip";

    public static final String COLOR_LOCK_SCREEN_TIME = "color_lock_screen_time";
    public static final String COLOR_LOCK_SCREEN_DATE = "color_lock_screen_date";
    public static final String SIZE_LOCK_SCREEN_TIME = "size_lock_screen_time";
    public static final String SIZE_LOCK_SCREEN_DATE = "size_lock_screen_date";

    public static final String SKIN_USED = "skin_used";

    /**
     * Created on the first GetInstance call and then shared by every caller in the process.
     */
    private static ConfigHelper instance;

    private final SharedPreferences mPrefs;
    /**
     * One editor for the instance's whole lifetime, so each commit writes everything staged since
     * the last commit, whoever staged it.
     */
    private final SharedPreferences.Editor mEditor;

    private ConfigHelper(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        mEditor = mPrefs.edit();
    }

    /**
     * Synchronized so that two threads racing on the first call cannot build two instances. Only
     * the application context is kept, so later callers' contexts are ignored and no activity is
     * held by the singleton.
     */
    public static synchronized ConfigHelper GetInstance(Context context) {
        if (instance == null) {
            instance = new ConfigHelper(context.getApplicationContext());
        }
        return instance;
    }

    /** The SHA-256 digest of a password, in hex, as PWD_STRING keeps it. */
    public static String digest(String pwd) {
        try {
            // BigInteger(1, …) reads the 32 digest bytes as a positive number, which drops leading
            // zero bytes; %064x pads the hex back out to 64 digits, so a digest starting 0x00 0x1a
            // still gives a string starting "001a".
            return String.format("%064x", new BigInteger(1,
                    MessageDigest.getInstance("SHA-256").digest(pwd.getBytes("UTF-8"))));
        } catch (Exception e) {
            // Any failure is rethrown unchecked, including the NullPointerException from a null
            // pwd, which the catch also wraps.
            throw new RuntimeException(e);
        }
    }

    /** The saved value, or "" when the key is unset. */
    public String loadKey(String key) {
        return mPrefs.getString(key, "");
    }

    public void saveKey(String key, String value) {
        // Staged only: loadKey and the file keep the old value until commit().
        mEditor.putString(key, value);
    }

    public void removeKey(String key) {
        // Also only staged until commit().
        mEditor.remove(key);
    }

    public boolean commit() {
        // Writes synchronously on the calling thread and returns false if the write fails.
        return mEditor.commit();
    }

    /** True only when the key holds "1". */
    public boolean loadBoolean(String key) {
        return "1".equals(loadKey(key));
    }

    /**
     * Same result as loadBoolean: an unset key or any value other than "1" gives false.
     */
    public boolean loadDefaultFalse(String key) {
        return loadBoolean(key);
    }

    /** True unless the key holds "0". */
    public boolean loadDefaultTrue(String key) {
        // An unset key reads as "" and so gives true; any string but "0", such as "false", also
        // gives true.
        return !"0".equals(loadKey(key));
    }
}
