/*
 * Tests the two lists of SkinGridActivity against the shared StubServer: the local list of
 * installed skins, and the shop, which loads its pages over the network. openShop, openDetail and
 * waitUntil are also used by SkinPayActivityTest to reach a loaded shop and the detail screen for
 * one cell. waitUntil polls work on background threads while running the main looper. The server's
 * data directory is saved before each test and restored after it, because serverErrorShowsToast
 * points it at an empty directory.
 */
package net.jaltatra.alipay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import net.jaltatra.R;
import net.jaltatra.TestSupport;
import net.jaltatra.global.ResourceSelector;
import net.jaltatra.stubs.server.StubServer;
import net.jaltatra.utils.ConfigHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SkinGridActivityTest {
    private StubServer server;
    private Application app;
    /**
     * Kept so that tearDown can undo a test's setDataDir on the shared server.
     */
    private File dataDir;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        server = StubServer.shared();
        dataDir = server.getDataDir();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.setDataDir(dataDir);
    }

    /**
     * Polls up to 500 times, 10 ms apart (about five seconds). It runs queued main-looper work
     * between checks so that results posted from background threads are delivered, and fails if
     * the condition is still false at the end.
     */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The grid switched to the shop, its first page loaded. */
    static SkinGridActivity openShop() throws InterruptedException {
        SkinGridActivity grid = Robolectric.buildActivity(SkinGridActivity.class).setup().get();
        grid.findViewById(R.id.btn_buy_skin).performClick();
        GridView gv = grid.findViewById(R.id.skin_grid_view);
        // A count above 1 is taken as the first shop page having arrived.
        waitUntil(() -> gv.getAdapter().getCount() > 1);
        return grid;
    }

    static ActivityController<SkinPayActivity> openDetail(Activity grid, int position) {
        GridView gv = grid.findViewById(R.id.skin_grid_view);
        shadowOf(gv).performItemClick(position);
        // The item click only records the intent for SkinPayActivity, since Robolectric does not
        // launch started activities; the intent is replayed into a built controller.
        Intent next = shadowOf(grid).getNextStartedActivity();
        return Robolectric.buildActivity(SkinPayActivity.class, next).setup();
    }

    @Test
    public void myThemesListInstalledSkinAndUseSwitchesResources() throws Exception {
        String pkg = "net.jaltatra.skin.teal";
        ComponentName cn = new ComponentName(pkg, pkg + ".Skin");
        ShadowPackageManager spm = shadowOf(app.getPackageManager());
        // The skin is found through an activity answering the action net.jaltatra.skin, and its
        // label becomes the name shown on the detail screen.
        spm.addActivityIfNotPresent(cn).nonLocalizedLabel = "Teal";
        spm.addIntentFilterForActivity(cn, new IntentFilter("net.jaltatra.skin"));
        // Loads the stub server's APK into a fresh AssetManager through reflection, so that
        // resource lookups under this package name answer from that file.
        AssetManager am = AssetManager.class.newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class)
                .invoke(am, new File(dataDir, "apk/" + pkg + ".apk").getAbsolutePath());
        ShadowPackageManager.resources.put(pkg, new Resources(am, null, null));

        SkinGridActivity grid = Robolectric.buildActivity(SkinGridActivity.class).setup().get();
        GridView gv = grid.findViewById(R.id.skin_grid_view);
        // The installed skin is the second cell, which is why openDetail uses position 1.
        assertEquals(2, gv.getAdapter().getCount());
        SkinPayActivity detail = openDetail(grid, 1).get();
        assertEquals("Teal", ((TextView) detail.findViewById(R.id.text_name)).getText().toString());
        detail.findViewById(R.id.btn_use).performClick();

        // Pressing use saves the package under SKIN_USED and switches ResourceSelector over to
        // that package's resources.
        assertEquals(pkg, ConfigHelper.GetInstance(app).loadKey(ConfigHelper.SKIN_USED));
        ResourceSelector rs = ResourceSelector.getInstance(app);
        assertEquals("1", rs.getString("theme_locker_anim"));
        assertEquals(0xff00897b, rs.getColor("screen_time_color"));
        // lock_bg now resolves to an ID other than the app's own, while dlg_ok further down still
        // gives the app's own text.
        assertNotEquals(R.drawable.lock_bg, rs.getCurrentDrawableResID("lock_bg", R.drawable.lock_bg));
        assertNotNull(rs.getDrawable("lock_bg"));
        assertNotNull(rs.getDrawable("locker"));
        assertEquals(app.getString(R.string.dlg_ok), rs.getString("dlg_ok"));
        // The use button is disabled once its skin is current.
        assertFalse(detail.findViewById(R.id.btn_use).isEnabled());

        // A null package name falls back to the app's own package and resources.
        rs.chooseResourceByPkgName(null);
        assertEquals(app.getPackageName(), rs.getCurrentPkgName());
        assertNotSame(ShadowPackageManager.resources.get(pkg), rs.getCurrentRes());
    }

    /**
     * Selecting the last cell makes the grid ask for the next page. The looper is then run both in
     * posted time and in real time, so that the request's result can arrive.
     */
    private static void scrollToEnd(GridView gv) throws InterruptedException {
        gv.setSelection(gv.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void shopPagesInAsGridScrollsToEnd() throws Exception {
        SkinGridActivity grid = openShop();
        GridView gv = grid.findViewById(R.id.skin_grid_view);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The first page fills the grid to 21 cells.
        assertEquals(21, gv.getCount());
        View cell = gv.getChildAt(1);
        assertEquals("Red", ((TextView) cell.findViewById(R.id.subject)).getText().toString());
        assertEquals(app.getString(R.string.theme_free), ((TextView) cell.findViewById(R.id.body)).getText().toString());
        scrollToEnd(gv);
        // The second page adds one theme, 21 to 22. Scrolling to the end again loads nothing more,
        // so the count stays at 22.
        waitUntil(() -> gv.getCount() == 22);
        scrollToEnd(gv);
        assertEquals(22, gv.getCount());
    }

    @Test
    public void serverErrorShowsToast() throws Exception {
        // An empty data directory makes the stub server answer with status 500, which the activity
        // reports in a toast.
        server.setDataDir(new File(app.getCacheDir(), "none"));
        SkinGridActivity grid = Robolectric.buildActivity(SkinGridActivity.class).setup().get();
        grid.findViewById(R.id.btn_buy_skin).performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // The exact text, leading space included.
        assertEquals(" get theme error : 500", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noNetworkShowsConnectDialog() throws Exception {
        // With no network the shop is not requested; instead, the first dialog shown is titled
        // error_net_work.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
        SkinGridActivity grid = Robolectric.buildActivity(SkinGridActivity.class).setup().get();
        grid.findViewById(R.id.btn_buy_skin).performClick();
        AlertDialog first = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals(app.getString(R.string.error_net_work), shadowOf(first).getTitle().toString());
    }
}
