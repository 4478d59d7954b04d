package net.jaltatra.data;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.util.Log;

import net.jaltatra.R;
import net.jaltatra.global.ResourceSelector;
import net.jaltatra.utils.BitmapToolkit;
import net.jaltatra.utils.ConfigHelper;
import net.jaltatra.utils.Utils;

/**
 * One slot of the lock screen or of the app drawer: an app's activity, or a built-in entry whose
 * packageName is its lock_info_* label. Saved in ConfigHelper under key + index.
 */
public class ApplicationInfo {
	private static final String TAG = "ApplicationInfo";

	/** The icon names ApplicationSelect offers, with their drawables. */
	private static final String[] ICON_NAMES = { "lock_info_favor", "lock_info_sms",
			"lock_info_dial", "lock_info_mail", "lock_info_msn", "lock_info_qq",
			"lock_info_tweet", "lock_info_tool", "lock_info_market", "lock_info_box",
			"lock_info_contact", "lock_info_video", "lock_info_setting", "lock_info_music",
			"lock_info_film", "lock_info_book" };
	private static final int[] ICON_IDS = { R.drawable.lock_info_favor, R.drawable.lock_info_sms,
			R.drawable.lock_info_dial, R.drawable.lock_info_mail, R.drawable.lock_info_msn,
			R.drawable.lock_info_qq, R.drawable.lock_info_tweet, R.drawable.lock_info_tool,
			R.drawable.lock_info_market, R.drawable.lock_info_box, R.drawable.lock_info_contact,
			R.drawable.lock_info_video, R.drawable.lock_info_setting, R.drawable.lock_info_music,
			R.drawable.lock_info_film, R.drawable.lock_info_book };

	/** The built-in entries: their label strings and icon names. */
	private static final int[] BUILT_IN_LABELS = { R.string.lock_info_dial, R.string.lock_info_sms,
			R.string.lock_info_favor };
	private static final String[] BUILT_IN_ICONS = { "lock_info_dial", "lock_info_sms",
			"lock_info_favor" };

	public CharSequence title = "";
	public String packageName = "";
	public String activityName = "";
	public Drawable icon = null;
	public int iconID = 0;
	public String iconDrawableName = "";

	public boolean isEmpty() {
		return packageName == null || packageName.length() == 0;
	}

	/** Saves this entry as slot index under key, and commits. */
	public void saveKey(Context context, String key, int index) {
		ConfigHelper config = ConfigHelper.GetInstance(context);
		String slot = key + index;
		config.saveKey(slot + "_title", title == null ? "" : title.toString());
		config.saveKey(slot + "_pkg", packageName == null ? "" : packageName);
		config.saveKey(slot + "_act", activityName == null ? "" : activityName);
		config.saveKey(slot + "_icon", iconDrawableName == null ? "" : iconDrawableName);
		config.commit();
	}

	/** Loads slot index of key, with its icon; false when nothing is saved there. */
	public boolean loadKey(Context context, String key, int index) {
		ConfigHelper config = ConfigHelper.GetInstance(context);
		String slot = key + index;
		title = config.loadKey(slot + "_title");
		packageName = config.loadKey(slot + "_pkg");
		activityName = config.loadKey(slot + "_act");
		iconDrawableName = config.loadKey(slot + "_icon");
		icon = null;
		if (isEmpty()) {
			return false;
		}
		icon = BitmapToolkit.zoomDrawable(loadIcon(context), Utils.getIconRect(context));
		return true;
	}

	private Drawable loadIcon(Context context) {
		ResourceSelector selector = ResourceSelector.getInstance(context);
		if (iconDrawableName.length() > 0) {
			return selector.getDrawable(iconDrawableName, getIconId(iconDrawableName));
		}
		for (int i = 0; i < BUILT_IN_LABELS.length; i++) {
			if (packageName.equals(context.getString(BUILT_IN_LABELS[i]))) {
				return selector.getDrawable(BUILT_IN_ICONS[i], getIconId(BUILT_IN_ICONS[i]));
			}
		}
		try {
			return context.getPackageManager().getActivityIcon(
					new ComponentName(packageName, activityName));
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.toString());
			return null;
		}
	}

	/** The drawable id of one of the offered icon names, or 0. */
	public static int getIconId(String name) {
		for (int i = 0; i < ICON_NAMES.length; i++) {
			if (ICON_NAMES[i].equals(name)) {
				return ICON_IDS[i];
			}
		}
		return 0;
	}

	/** Sets the three lock-screen slots to the built-in dial, SMS and favorites entries. */
	public static void resetScreenKey(Context context) {
		for (int i = 0; i < BUILT_IN_LABELS.length; i++) {
			ApplicationInfo info = new ApplicationInfo();
			info.title = context.getString(BUILT_IN_LABELS[i]);
			info.packageName = info.title.toString();
			info.saveKey(context, ConfigHelper.KEY_SCREEN_APP, i);
		}
	}
}
