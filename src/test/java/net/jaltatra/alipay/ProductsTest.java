/*
 * Checks how ProductDetail turns a theme's state into a status label and a tag icon. The price, a
 * bought key, an APK file under BitmapToolkit.DIR_LIVE, an installed package and the used-skin key
 * each move a paid theme one step: buy, download, install, use, current. Free and default themes
 * are checked separately, as is the market redirect a free theme takes under the default locale.
 */
package net.jaltatra.alipay;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;

import net.jaltatra.R;
import net.jaltatra.TestSupport;
import net.jaltatra.alipay.Products.ProductDetail;
import net.jaltatra.utils.BitmapToolkit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProductsTest {
    private Application app;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void paidThemeStatusFollowsBoughtFileInstalledAndUsed() throws Exception {
        // The JSON gives id, package name, title, both prices and score; getTitle then keeps only
        // the text after the underscore.
        ProductDetail p = new ProductDetail(new JSONObject(
                "{\"id\":9,\"name\":\"net.jaltatra.skin.pink\",\"title\":\"粉红_Pink\",\"price_rmb\":2,\"price_usd\":1,\"score\":100}"));
        assertEquals("Pink", p.getTitle());
        assertFalse(p.isBuy(app));
        assertEquals(app.getString(R.string.theme_buy), p.getStatus(app));
        // An unbought paid theme carries the score tag.
        assertEquals(R.drawable.tag_score, p.getStatusIconID(app));
        p.saveKeyBuyed(app);
        assertEquals(app.getString(R.string.theme_download), p.getStatus(app));
        // resetBuy clears the bought key, so the status that follows depends on the file alone.
        p.resetBuy(app);
        assertFalse(p.isBuy(app));
        // an APK already on disk counts as bought
        new BitmapToolkit(BitmapToolkit.DIR_LIVE, p.getFileName(app), "", "", "").saveByte(new byte[] {1});
        // With the file present, the status skips download and goes straight to install, with no
        // tag icon (0).
        assertEquals(app.getString(R.string.theme_install), p.getStatus(app));
        assertEquals(0, p.getStatusIconID(app));
        PackageInfo pi = new PackageInfo();
        pi.packageName = p.packetName;
        // Registering the package with the shadow package manager is what moves the status on to
        // use.
        shadowOf(app.getPackageManager()).installPackage(pi);
        assertEquals(app.getString(R.string.theme_use), p.getStatus(app));
        // Saving this package as the used skin makes it current and gives it the boot tag.
        p.saveKeyThemeUsed(app);
        assertEquals(app.getString(R.string.theme_current_used), p.getStatus(app));
        assertEquals(R.drawable.tag_boot, p.getStatusIconID(app));
    }

    @Test
    public void freeAndDefaultThemes() {
        ProductDetail free = new ProductDetail("net.jaltatra.skin.red", "红色_Red", "", 0, 0, 0);
        // A price of 0 in both currencies makes the theme free.
        assertEquals(app.getString(R.string.theme_free), free.getStatus(app));
        assertEquals(R.drawable.tag_free, free.getStatusIconID(app));
        ProductDetail def = new ProductDetail(Products.PACKET_DEFAULT, "蓝色泡泡_Blue Bubble", "", 0, 0, 0);
        // The default package counts as bought with no key or file saved.
        assertTrue(def.isBuy(app));
        assertEquals(app.getString(R.string.theme_use), def.getStatus(app));
    }

    @Test
    public void freeThemeAbroadOpensTheMarketAndInstallsNothing() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        new ProductDetail("net.jaltatra.skin.red", "红色_Red", "", 0, 0, 0).downloadAndInstallApk(a);
        // A free theme under the default locale goes to a market URI. The second read finds
        // nothing, so exactly one activity was started and no install followed.
        assertEquals("market", shadowOf(a).getNextStartedActivity().getData().getScheme());
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
