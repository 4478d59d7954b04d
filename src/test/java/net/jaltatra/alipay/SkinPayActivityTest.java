package net.jaltatra.alipay;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.waps.AppConnect;

import java.io.File;
import java.nio.file.Files;

import net.jaltatra.R;
import net.jaltatra.TestSupport;
import net.jaltatra.alipay.Products.ProductDetail;
import net.jaltatra.utils.BitmapToolkit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
        SkinGridActivityTest.server = net.jaltatra.stubs.server.StubServer.shared();
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        new BitmapToolkit(BitmapToolkit.DIR_LIVE, "", "", "", "").deleteAll();
    }

    private static String text(SkinPayActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void confirm() {
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void buyByPointsOffersWallThenSpendsDownloadsAndInstalls() throws Exception {
        AppConnect.getInstance(app).addPoints(50);
        SkinPayActivity detail = SkinGridActivityTest.openDetail(SkinGridActivityTest.openShop(), 6);
        assertEquals("天蓝", text(detail, R.id.text_name));
        assertEquals("¥2.0", text(detail, R.id.text_money));
        assertEquals("100 points / ", text(detail, R.id.text_score).replace("积分", " points"));
        assertTrue(text(detail, R.id.text_title).contains("50"));
        detail.findViewById(R.id.btn_buy_by_score).performClick();
        assertEquals(app.getString(R.string.pay_get_point_free),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        AppConnect.getInstance(app).addPoints(100);
        // TODO
    }
}
