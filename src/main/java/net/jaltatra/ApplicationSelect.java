/*
 * Lets the user assign apps or built-in actions to a row of shortcut buttons and saves each choice
 * under a config key picked by the intent action. onCreate prepares the icon size and resources,
 * then adjByAction fills the fixed grid entries and reads the five saved slots. Next, a background
 * thread loads the launcher apps into a cache shared by all instances and posts the grid and
 * shortcut row to the UI thread. Tapping a grid entry stores it in the selected slot and moves the
 * selection to the next slot. It may then offer a dialog to replace the slot's icon with a named
 * drawable.
 */
package net.jaltatra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.jaltatra.data.ApplicationInfo;
import net.jaltatra.global.ResourceSelector;
import net.jaltatra.utils.BitmapToolkit;
import net.jaltatra.utils.ConfigHelper;
import net.jaltatra.utils.Utils;

public class ApplicationSelect extends Activity implements View.OnClickListener {

    /**
     * Intent action for editing the slots saved under KEY_CUSTOM_APP. The intent must carry an
     * action, because adjByAction calls equals on it.
     */
    public static String ACTION_CUSTOM = "ActionCustom";

    /**
     * Intent action for editing the slots saved under KEY_SCREEN_APP. This mode also puts the
     * favour, SMS and dial entries at the front of the grid.
     */
    public static String ACTION_SCREEN = "ActionScreen";

    /**
     * A static cache of launcher apps that all instances share. It is filled once and emptied only
     * by Refresh.
     */
    private static ArrayList<ApplicationInfo> mApplications;

    /**
     * Set while loadApplications is querying the package manager. Other instances' loader threads
     * poll it before they use the cache.
     */
    private static boolean mIsLoading = false;

    /**
     * The grid's backing list: the fixed mApplicationsDown entries, then the cached apps. Grid
     * position 0 is therefore always the first fixed entry.
     */
    private ArrayList<ApplicationInfo> mApplicationsAll;

    private ArrayList<ApplicationInfo> mApplicationsDown;

    /**
     * The five saved slots, one per shortcut button by index.
     */
    private ArrayList<ApplicationInfo> mApplicationsUp;

    /**
     * Index of the shortcut button the next grid tap writes to. It is reset to each button's id,
     * which initApplicationTop sets to the button's child index.
     */
    private int mCurrentShortCutsIndex = 0;

    /**
     * Icon edge size from Utils.getIconRect. Every drawable shown here is scaled to it.
     */
    private int mCustionIconRect;

    private GridView mGrid;

    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread.
     */
    private Handler mHandler = new Handler();

    /**
     * The config key chosen by the intent action. Every loadKey and saveKey call in this class
     * uses it.
     */
    private String mKey;

    private ResourceSelector mResSelector;

    private ViewGroup mShortCutsViewGroup;

    AdapterView.OnItemClickListener mOnButtonBottomClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position,
                long id) {
            selectApplication(position);
        }
    };

    public ApplicationSelect() {
        super();
        mApplicationsDown = new ArrayList<ApplicationInfo>();
        mApplicationsUp = new ArrayList<ApplicationInfo>();
        mApplicationsAll = new ArrayList<ApplicationInfo>();
    }

    /**
     * Runs before the loader thread starts. It fills mApplicationsDown, which the thread copies
     * into the grid list, and mApplicationsUp, which initApplicationTop reads.
     */
    private void adjByAction() {
        CheckBox checkBg = ((CheckBox) this
                .findViewById(R.id.chk_customs_enable));
        if (getIntent().getAction().equals(ACTION_CUSTOM)) {
            boolean enable = ConfigHelper.GetInstance(this).loadBoolean(
                    ConfigHelper.KEY_ENABLE_CUSTOMS_EABLE);

            // Each click saves the checkbox state as "1" or "0" and commits it at once.
            checkBg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ConfigHelper.GetInstance(ApplicationSelect.this).saveKey(
                            ConfigHelper.KEY_ENABLE_CUSTOMS_EABLE,
                            checkBg.isChecked() ? "1" : "0");
                    ConfigHelper.GetInstance(ApplicationSelect.this).commit();
                }
            });
            checkBg.setChecked(enable);

            ApplicationInfo appInfo = new ApplicationInfo();
            appInfo.icon = resizeDrawable(R.drawable.custom_button_remove);
            // In custom mode the first grid entry's iconID is the remove drawable. So when
            // selectApplication picks position 0, the slot shows the remove image.
            appInfo.iconID = R.drawable.custom_button_remove;
            mApplicationsDown.add(appInfo);

            mKey = ConfigHelper.KEY_CUSTOM_APP;
            // Five slots are read. A slot that loadKey cannot restore gets the normal button
            // drawable as its iconID.
            for (int i = 0; i < 5; i++) {
                ApplicationInfo appInfoInner = new ApplicationInfo();
                if (!appInfoInner.loadKey(this, mKey, i)) {
                    appInfoInner.iconID = R.drawable.custom_button_normal;
                }
                mApplicationsUp.add(appInfoInner);
            }
        }

        if (getIntent().getAction().equals(ACTION_SCREEN)) {
            checkBg.setVisibility(View.GONE);

            ApplicationInfo appInfo = new ApplicationInfo();
            appInfo.icon = resizeDrawable(R.drawable.custom_button_remove);
            // Unlike custom mode, this entry shows the remove image in the grid but carries the
            // normal button id. Picking it at position 0 therefore puts the normal button image in
            // the slot.
            appInfo.iconID = R.drawable.custom_button_normal;
            mApplicationsDown.add(appInfo);

            // Each fixed screen entry uses its string resource as both packageName and title, and
            // its icon is drawn through mResSelector, then scaled.
            ApplicationInfo appInfoFavo = new ApplicationInfo();
            appInfoFavo.icon = mResSelector.getDrawable("lock_info_favor",
                    R.drawable.lock_info_favor);
            appInfoFavo.icon = BitmapToolkit.zoomDrawable(appInfoFavo.icon,
                    mCustionIconRect);
            appInfoFavo.packageName = this.getString(R.string.lock_info_favor);
            appInfoFavo.title = this.getString(R.string.lock_info_favor);
            mApplicationsDown.add(appInfoFavo);

            ApplicationInfo appInfoSMS = new ApplicationInfo();
            appInfoSMS.icon = mResSelector.getDrawable("lock_info_sms",
                    R.drawable.lock_info_sms);
            appInfoSMS.icon = BitmapToolkit.zoomDrawable(appInfoSMS.icon,
                    mCustionIconRect);
            appInfoSMS.packageName = this.getString(R.string.lock_info_sms);
            appInfoSMS.title = this.getString(R.string.lock_info_sms);
            mApplicationsDown.add(appInfoSMS);

            ApplicationInfo appInfoDial = new ApplicationInfo();
            appInfoDial.icon = mResSelector.getDrawable("lock_info_dial",
                    R.drawable.lock_info_dial);
            appInfoDial.icon = BitmapToolkit.zoomDrawable(appInfoDial.icon,
                    mCustionIconRect);
            appInfoDial.packageName = this.getString(R.string.lock_info_dial);
            appInfoDial.title = this.getString(R.string.lock_info_dial);
            mApplicationsDown.add(appInfoDial);

            mKey = ConfigHelper.KEY_SCREEN_APP;
            for (int i = 0; i < 5; i++) {
                ApplicationInfo appInfoInner = new ApplicationInfo();
                if (!appInfoInner.loadKey(this, mKey, i)) {
                    appInfoInner.iconID = R.drawable.custom_button_normal;
                }
                mApplicationsUp.add(appInfoInner);
            }
        }
    }

    /**
     * Runs on the UI thread after each load, including Refresh. It binds every child of the
     * custon_buttons group to a slot. The group must hold no more children than the five entries
     * in mApplicationsUp, because appsinfo.get(i) is called for each child.
     */
    private void initApplicationTop() {
        this.mShortCutsViewGroup = (ViewGroup) this
                .findViewById(R.id.custon_buttons);
        ArrayList<ApplicationInfo> appsinfo = mApplicationsUp;
        for (int i = 0; i < mShortCutsViewGroup.getChildCount(); i++) {
            ImageButton imagebutton = (ImageButton) mShortCutsViewGroup
                    .getChildAt(i);
            // Replaces the button's id with its index, so click handlers and saveKey can use
            // getId() as the slot number.
            imagebutton.setId(i);
            if (i == mCurrentShortCutsIndex) {
                imagebutton.setBackgroundResource(R.drawable.application_selected_bg);
            }

            ApplicationInfo appInfo = appsinfo.get(i);
            // Read again, so a refresh shows the choices saved since the screen opened.
            appInfo.loadKey(this, mKey, i);
            // A slot with no icon after loading shows the normal button image, scaled.
            if (appInfo.icon != null) {
                imagebutton.setImageDrawable(appInfo.icon);
            } else {
                imagebutton.setImageDrawable(resizeDrawable(R.drawable.custom_button_normal));
            }
            imagebutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Selects this slot for the next grid tap and moves the highlight onto it
                    // alone.
                    mCurrentShortCutsIndex = v.getId();
                    setAllBgToNormal();
                    v.setBackgroundResource(R.drawable.application_selected_bg);
                }
            });
        }
    }

    /**
     * Runs on the loader thread. Only an empty cache triggers the package query, so later
     * instances reuse the apps an earlier one loaded.
     */
    private void loadApplications() {
        if (mGrid == null) {
            mGrid = (GridView) findViewById(R.id.all_apps);
        }
        if (mApplications == null)
            mApplications = new ArrayList<ApplicationInfo>();
        if (mApplications.size() == 0) {
            mIsLoading = true;
            final PackageManager manager = getPackageManager();
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> apps = manager.queryIntentActivities(mainIntent,
                    0);
            // Launcher activities are sorted by display label, so the grid shows apps
            // alphabetically after the fixed entries.
            Collections.sort(apps,
                    new ResolveInfo.DisplayNameComparator(manager));
            if (apps != null) {
                final int count = apps.size();
                for (int i = 0; i < count; i++) {
                    ApplicationInfo application = new ApplicationInfo();
                    ResolveInfo info = apps.get(i);
                    application.title = info.loadLabel(manager);
                    application.activityName = info.activityInfo.name;
                    application.packageName = info.activityInfo.applicationInfo.packageName;
                    application.icon = info.activityInfo.loadIcon(manager);

                    // Each app icon is scaled once here and kept scaled in the shared cache.
                    application.icon = BitmapToolkit.zoomDrawable(
                            application.icon, mCustionIconRect);
                    mApplications.add(application);
                }
            }
            mIsLoading = false;
        }
    }

    /**
     * Shows the loading view and then does the work off the UI thread. The list merge happens on
     * the worker thread, and only view changes are posted back through mHandler.
     */
    private void loadApplicationsInThread() {
        findViewById(R.id.loading).setVisibility(View.VISIBLE);
        new Thread() {
            @Override
            public void run() {
                // Wait for a load started by another instance to finish
                while (mIsLoading) {
                    // Polls every 500 ms while another load runs. It gives up without touching the
                    // views if the activity is finishing. An interrupt just continues the wait.
                    try {
                        Thread.sleep(500);
                        if (isFinishing())
                            return;
                    } catch (Exception e) {
                        continue;
                    }
                }
                loadApplications();
                // Rebuilt from scratch on each run, so a Refresh does not stack duplicate entries.
                mApplicationsAll.clear();
                mApplicationsAll.addAll(mApplicationsDown);
                mApplicationsAll.addAll(mApplications);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.loading).setVisibility(View.GONE);
                        mGrid.setAdapter(new ApplicationsAdapter(
                                ApplicationSelect.this, mApplicationsAll));
                        mGrid.setOnItemClickListener(mOnButtonBottomClick);
                        ((ApplicationsAdapter) mGrid.getAdapter())
                                .notifyDataSetChanged();

                        initApplicationTop();
                    }
                });
            }
        }.start();
    }

    /**
     * position indexes mApplicationsAll, so 0 is the first fixed entry and positions after the
     * fixed entries are apps. For example, with five slots and slot 4 selected, the choice is
     * saved as slot 4 and the selection wraps to slot 0.
     */
    private void selectApplication(int position) {

        MobclickAgent.onEvent(this, "Custom", "Key" + mCurrentShortCutsIndex);

        ApplicationInfo info = ((ApplicationsAdapter) mGrid.getAdapter())
                .getItem(position);

        ImageButton im = (ImageButton) mShortCutsViewGroup
                .getChildAt(mCurrentShortCutsIndex);

        // Only position 0 takes its image from the iconID resource. Every other entry shows its
        // already-scaled icon.
        if (position == 0) {
            im.setImageDrawable(resizeDrawable(info.iconID));
        } else {
            im.setImageDrawable(info.icon);
        }

        // Clears any named icon before saving, so the slot first stores the entry with its own
        // icon. The grid entry object itself is changed, since info is taken straight from the
        // adapter.
        info.iconDrawableName = "";
        info.saveKey(this, mKey, im.getId());

        mCurrentShortCutsIndex = (mCurrentShortCutsIndex + 1)
                % mShortCutsViewGroup.getChildCount();
        setAllBgToNormal();
        mShortCutsViewGroup.getChildAt(mCurrentShortCutsIndex)
                .setBackgroundResource(R.drawable.application_selected_bg);

        // An entry that reports isEmpty, such as the remove entry, is saved without offering an
        // icon choice.
        if (info.isEmpty())
            return;

        // Names passed to mResSelector.getDrawable, each with a fallback id from
        // ApplicationInfo.getIconId. The same string is stored as iconDrawableName when chosen.
        String[] iconDrawableNames = {
                "lock_info_favor",
                "lock_info_sms",
                "lock_info_dial",
                "lock_info_mail",
                "lock_info_msn",
                "lock_info_qq",
                "lock_info_tweet",
                "lock_info_tool",
                "lock_info_market",
                "lock_info_box",
                "lock_info_contact",
                "lock_info_video",
                "lock_info_setting",
                "lock_info_music",
                "lock_info_film",
                "lock_info_book"
        };

        View parent = getLayoutInflater().inflate(
                R.layout.application_icon_select, null);
        final AlertDialog dialog = new AlertDialog.Builder(
                ApplicationSelect.this).setView(parent)
                .setTitle(getString(R.string.app_select_icon)).show();
        final LinearLayout contian = (LinearLayout) parent
                .findViewById(R.id.contain_icon_select);

        // The tag tells the buttons apart. An empty tag marks the app's own icon and just closes
        // the dialog, leaving the save made above. A name swaps the slot image and saves the slot
        // again with that name.
        View.OnClickListener onclick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String iconDrawableName = (String) v.getTag();
                if (iconDrawableName.length() == 0) {
                    dialog.dismiss();
                } else {
                    Drawable db = BitmapToolkit.zoomDrawable(mResSelector
                            .getDrawable(iconDrawableName), mCustionIconRect);
                    im.setImageDrawable(db);
                    info.iconDrawableName = iconDrawableName;
                    info.saveKey(ApplicationSelect.this, mKey, im.getId());
                    dialog.dismiss();
                }

            }
        };

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        params.setMargins(10, 10, 10, 10);

        // The first button shows the entry's current icon and carries the empty tag.
        ImageButton image = new ImageButton(ApplicationSelect.this);
        image.setLayoutParams(params);
        image.setImageDrawable(info.icon);
        image.setBackgroundDrawable(mResSelector.getDrawable(
                "btn_lock_selector", R.drawable.btn_lock_selector));
        image.setTag("");
        image.setOnClickListener(onclick);
        contian.addView(image);

        for (int i = 0; i < iconDrawableNames.length; i++) {
            ImageButton image1 = new ImageButton(ApplicationSelect.this);
            Drawable iconDrawable = mResSelector.getDrawable(
                    iconDrawableNames[i],
                    ApplicationInfo.getIconId(iconDrawableNames[i]));
            iconDrawable = BitmapToolkit.zoomDrawable(iconDrawable, mCustionIconRect);
            image1.setImageDrawable(iconDrawable);
            image1.setBackgroundDrawable(mResSelector.getDrawable(
                    "btn_lock_selector", R.drawable.btn_lock_selector));
            image1.setLayoutParams(params);
            image1.setTag(iconDrawableNames[i]);
            image1.setOnClickListener(onclick);
            contian.addView(image1);
        }
    }

    /**
     * Resets every shortcut button to the normal selector, so exactly one highlight remains after
     * the caller marks the new slot.
     */
    private void setAllBgToNormal() {
        for (int i = 0; i < mShortCutsViewGroup.getChildCount(); i++) {
            mShortCutsViewGroup.getChildAt(i).setBackgroundResource(
                    R.drawable.application_button_selector);
        }
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * The resource choice and icon size must be ready before adjByAction, which builds scaled
     * drawables through mResSelector, and before the loader thread starts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.application_select);
        mResSelector = ResourceSelector.getInstance(getApplicationContext());
        mResSelector.chooseResource();
        mCustionIconRect = Utils.getIconRect(this);
        adjByAction();
        loadApplicationsInThread();

    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 1, 1, "Refresh").setIcon(
                android.R.drawable.ic_popup_sync);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu item 1 is the Refresh entry added in onCreateOptionsMenu.
        switch (item.getItemId()) {
            case 1:
                MobclickAgent.onEvent(this, "Custom", "Refresh");
                // Emptying the shared cache forces loadApplications to query the package manager
                // again; a load still running is left to fill it.
                if (mApplications != null && !mIsLoading) {
                    mApplications.clear();
                }
                loadApplicationsInThread();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Backed by mApplicationsAll, the same list passed to the superclass, so getItem and getView
     * read the same entries.
     */
    private class ApplicationsAdapter extends ArrayAdapter<ApplicationInfo> {
        public ApplicationsAdapter(Context context,
                ArrayList<ApplicationInfo> apps) {
            super(context, 0, apps);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given. The Hold stored in its tag avoids looking
            // up the label and icon views again.
            ApplicationInfo info = mApplicationsAll.get(position);
            Hold hold;
            if (null == convertView) {
                convertView = getLayoutInflater().inflate(
                        R.layout.application_grid_item, parent, false);
                hold = new Hold();
                hold.lable = (TextView) convertView.findViewById(R.id.label);
                hold.icon = (ImageView) convertView.findViewById(R.id.icon);
                convertView.setTag(hold);
            } else {
                hold = (Hold) convertView.getTag();
            }

            hold.icon.setImageDrawable(info.icon);
            hold.lable.setText(info.title);
            return convertView;
        }

    }

    private class Hold {
        public ImageView icon;

        public TextView lable;
    }

    /**
     * Loads a drawable resource and scales it to the shared icon size.
     */
    private Drawable resizeDrawable(int id) {
        Drawable db = getResources().getDrawable(id);
        return BitmapToolkit.zoomDrawable(db, mCustionIconRect);
    }

}
