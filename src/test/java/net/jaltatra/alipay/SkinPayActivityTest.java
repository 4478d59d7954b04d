/*
 * Tests SkinPayActivity, the detail screen reached from a cell of the shop grid. It covers buying
 * with AppConnect points, paying through Alipay under the zh-rCN locale, walking the shop list
 * with previous and next, and ignoring a preview image that arrives after the user has moved on to
 * another skin. Each test resets shared singletons and opens the shop and a cell with the helpers
 * of SkinGridActivityTest.
 */
package net.jaltatra.alipay;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.waps.AppConnect;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import net.jaltatra.R;
import net.jaltatra.TestSupport;
import net.jaltatra.alipay.Products.ProductDetail;
import net.jaltatra.stubs.server.StubServer;
import net.jaltatra.utils.BitmapToolkit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SkinPayActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
    }

    private static String text(SkinPayActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Presses the positive button of the newest dialog, then runs whatever it posted to the main
     * looper.
     */
    private static void confirm() {
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void buyByPointsOffersWallThenSpendsDownloadsAndInstalls() throws Exception {
        // The balance starts at 50 points, below the 100 this theme costs, so the first buy
        // attempt offers the free-points wall instead.
        AppConnect.getInstance(app).addPoints(50);
        SkinGridActivity grid = SkinGridActivityTest.openShop();
        ActivityController<SkinPayActivity> c = SkinGridActivityTest.openDetail(grid, 6);
        SkinPayActivity detail = c.get();
        assertEquals("天蓝", text(detail, R.id.text_name));
        assertEquals("¥2.0", text(detail, R.id.text_money));
        // Under zh-rCN both the yuan price and the points price are shown.
        assertEquals("100 points / ", text(detail, R.id.text_score));
        assertEquals("Balance:50 points", text(detail, R.id.text_title));
        detail.findViewById(R.id.btn_buy_by_score).performClick();
        assertEquals(app.getString(R.string.pay_get_point_free),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        AppConnect.getInstance(app).addPoints(100);
        // Pausing and resuming makes the screen read the balance again, which is now 150.
        c.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Balance:150 points", text(detail, R.id.text_title));
        detail.findViewById(R.id.btn_buy_by_score).performClick();
        assertEquals(app.getString(R.string.theme_buy),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Confirming spends 100 of the 150 points, marks the theme bought and downloads its APK
        // from the stub server.
        confirm();
        assertEquals("Balance:50 points", text(detail, R.id.text_title));
        ProductDetail p = grid.mListAll.get(6);
        assertTrue(p.isBuy(app));
        File apk = new File(BitmapToolkit.DIR_LIVE, p.getFileName(app));
        assertArrayEquals(Files.readAllBytes(new File(StubServer.shared().getDataDir(),
                "apk/net.jaltatra.skin.sky.apk").toPath()), Files.readAllBytes(apk.toPath()));
        // The download ends with an install intent for the saved file, started through the
        // application context.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk.getAbsolutePath(), install.getData().getPath());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void alipayAnswersUnpaidSoThemeStaysUnbought() throws Exception {
        SkinGridActivity grid = SkinGridActivityTest.openShop();
        SkinPayActivity detail = SkinGridActivityTest.openDetail(grid, 7).get();
        detail.findViewById(R.id.btn_buy_by_alipay).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("payment cancelled", ShadowToast.getTextOfLatestToast());
        // An unpaid answer leaves the theme unbought and the Alipay button visible, and starts no
        // install.
        assertFalse(grid.mListAll.get(7).isBuy(app));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.btn_buy_by_alipay).getVisibility());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void prevNextWalkTheListAndEnglishShowsNoPrice() throws Exception {
        SkinPayActivity d = SkinGridActivityTest.openDetail(SkinGridActivityTest.openShop(), 0).get();
        // Position 0 is the first theme, so previous starts out disabled.
        assertFalse(d.findViewById(R.id.btn_prev).isEnabled());
        assertEquals("Blue Bubble", text(d, R.id.text_name));
        for (int i = 0; i < 6; i++) {
            d.findViewById(R.id.btn_next).performClick();
        }
        // Six nexts from position 0 reach position 6 (Sky); one previous goes back to 5 (Teal).
        d.findViewById(R.id.btn_prev).performClick();
        assertEquals("Teal", text(d, R.id.text_name));
        assertTrue(d.findViewById(R.id.btn_prev).isEnabled());
        d.findViewById(R.id.btn_next).performClick();
        assertEquals("Sky", text(d, R.id.text_name));
        // Under the default locale the yuan price and the points price are hidden and the
        // contian_paypal panel is shown instead.
        assertEquals(View.GONE, d.findViewById(R.id.text_money).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.text_score).getVisibility());
        assertEquals(View.VISIBLE, d.findViewById(R.id.contian_paypal).getVisibility());
        // Twenty nexts from position 6 would reach 26, but the walk stops at the last cell, 21,
        // and disables next.
        for (int i = 0; i < 20; i++) {
            d.findViewById(R.id.btn_next).performClick();
        }
        assertEquals("Amber", text(d, R.id.text_name));
        assertFalse(d.findViewById(R.id.btn_next).isEnabled());
    }

    @Test
    public void aPreviewThatLoadsLateIsNotShownOverTheNextSkin() throws Exception {
        SkinGridActivity grid = SkinGridActivityTest.openShop();
        // A listening socket that nobody reads from keeps the preview request for theme 2 hanging.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            grid.mListAll.get(2).previewUrl = "http://127.0.0.1:" + silent.getLocalPort() + "/p.jpg";
            SkinPayActivity d = SkinGridActivityTest.openDetail(grid, 2).get();
            // Moves to theme 3 while the request for theme 2 is still hanging; theme 3's preview
            // then replaces the placeholder.
            d.findViewById(R.id.btn_next).performClick();
            Bitmap placeholder = preview(d);
            SkinGridActivityTest.waitUntil(() -> preview(d) != placeholder);
            Bitmap shown = preview(d);
            // Closing the socket ends the stale request. The loop waits up to five seconds for it
            // to post its result to the main looper.
            silent.close();
            for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
                Thread.sleep(10);
            }
            shadowOf(Looper.getMainLooper()).idle();
            // The late result for theme 2 must not replace the image of the skin now shown.
            assertSame(shown, preview(d));
        }
    }

    private static Bitmap preview(SkinPayActivity a) {
        return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.image_skin)).getDrawable()).getBitmap();
    }
}
