/*
 * Drives AlipayUtil against the AlipayPayer test hook. The order string is built from the
 * product's title part, body, yuan price and file name. pay posts the payer's answer to a
 * main-looper handler as a message with what 1, and checkPayResult accepts it only when the answer
 * is paid. The first pay runs with the hook off and the second with it on, and the test expects
 * the unpaid answer to arrive first.
 */
package net.jaltatra.alipay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alipay.AlipayPayer;

import java.util.ArrayList;
import java.util.List;

import net.jaltatra.TestSupport;
import net.jaltatra.alipay.Products.ProductDetail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlipayUtilTest {
    @Before
    public void setUp() {
        TestSupport.resetSingletons();
    }

    @After
    public void tearDown() {
        // Switches the payer's test flag back off, since this test turns it on and later tests
        // must start from the unpaid answer.
        AlipayPayer.setPayForTest(false);
    }

    @Test
    public void orderCarriesProductAndOnlyAPaidAnswerPasses() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        ProductDetail p = new ProductDetail("net.jaltatra.skin.pink", "粉红_Pink", "Pink theme", 2, 1, 100);
        final List<Message> got = new ArrayList<Message>();
        // Message.obtain(msg) copies each message, because the looper recycles the original once
        // handleMessage returns.
        Handler h = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                got.add(Message.obtain(msg));
            }
        };
        AlipayUtil alipay = AlipayUtil.getInstance(a);
        // total_fee=2.0 is the yuan price 2 printed as a double, and the subject keeps only the
        // part of the title after the underscore.
        assertEquals("subject=Pink&body=Pink theme&total_fee=2.0&out_trade_no=" + p.getFileName(a),
                alipay.getOrderInfo(p, a));
        alipay.pay(p, h, a);
        AlipayPayer.setPayForTest(true);
        alipay.pay(p, h, a);
        // Neither answer is delivered until the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, got.get(0).what);
        assertFalse(alipay.checkPayResult((String) got.get(0).obj, a));
        // A refused answer also shows this toast.
        assertEquals("payment cancelled", ShadowToast.getTextOfLatestToast());
        assertTrue(alipay.checkPayResult((String) got.get(1).obj, a));
        assertFalse(alipay.checkPayResult(null, a));
    }
}
