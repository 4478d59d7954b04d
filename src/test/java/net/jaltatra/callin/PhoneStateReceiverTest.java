/*
 * Sends phone-state broadcasts to the app and checks when the incoming-call screen is started. The
 * screen starts only when KEY_ENABLE_INCALL is "1", the state is ringing and the number is not
 * empty, and only after the receiver's timer. phoneState writes the option and delivers one
 * broadcast; afterDelay waits past the timer before reading the next started activity.
 */
package net.jaltatra.callin;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.jaltatra.TestSupport;
import net.jaltatra.utils.ConfigHelper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhoneStateReceiverTest {
    private Application app;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
    }

    private void phoneState(String option, String state, String number) {
        ConfigHelper cfg = ConfigHelper.GetInstance(app);
        cfg.saveKey(ConfigHelper.KEY_ENABLE_INCALL, option);
        // The option is committed before the broadcast so that the receiver reads the new value.
        cfg.commit();
        Intent i = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        i.putExtra(TelephonyManager.EXTRA_STATE, state);
        i.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        app.sendBroadcast(i);
        // Runs the receiver on the main looper; the screen itself can only come later, from the
        // timer.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits out the receiver's timer (500 ms) and gives the started activity, if any. */
    private Intent afterDelay() {
        try {
            // 900 ms leaves 400 ms of margin over the 500 ms timer.
            Thread.sleep(900);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void ringingWithNumberStartsTheScreenAfterItsDelay() {
        phoneState("1", TelephonyManager.EXTRA_STATE_RINGING, "13800138000");
        // Nothing is started at once; the start waits for the timer.
        assertNull(shadowOf(app).getNextStartedActivity());
        Intent started = afterDelay();
        assertEquals(ScreenInCallActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("13800138000", started.getStringExtra("incoming_number"));
        // NEW_TASK is needed because the activity is started from a receiver rather than from
        // another activity.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void optionOffHiddenNumberOrOtherStateStartsNothing() {
        phoneState("0", TelephonyManager.EXTRA_STATE_RINGING, "13800138000");
        phoneState("1", TelephonyManager.EXTRA_STATE_RINGING, null);
        phoneState("1", TelephonyManager.EXTRA_STATE_RINGING, "");
        phoneState("1", TelephonyManager.EXTRA_STATE_OFFHOOK, "13800138000");
        phoneState("1", TelephonyManager.EXTRA_STATE_IDLE, "13800138000");
        // One check covers all five broadcasts, so none of them may have started the screen.
        assertNull(afterDelay());
    }
}
