/*
 * Robolectric tests for the lock screen's alarm handling. Each test builds a fresh
 * ScreenLockActivity after resetting shared singletons, sends an alarm or timer broadcast, and
 * checks that the dialog it opens replies with a StopAlarmRinging broadcast whose alarm_action
 * extra names the chosen button. The press helper drives that whole round trip and idles the main
 * looper after the broadcast and after the click, so queued work runs before each check. The last
 * test checks that the manager can be unregistered twice and registered again without throwing,
 * and that a destroyed activity opens no dialog.
 */
package net.jaltatra;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HTCAlarmManagerTest {
    private ActivityController<ScreenLockActivity> ctl;
    private ScreenLockActivity act;

    @Before
    public void setUp() {
        // Cleared before each build so nothing set up by an earlier test reaches this activity.
        TestSupport.resetSingletons();
        ctl = Robolectric.buildActivity(ScreenLockActivity.class).setup();
        act = ctl.get();
    }

    /** Sends the alarm broadcast, presses the dialog's button and gives the StopAlarmRinging action sent. */
    private String press(String action, int button) {
        act.sendBroadcast(new Intent(action));
        // Broadcast delivery is queued on the main looper, so without idling here no dialog would
        // exist yet.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Only the newest broadcast is read, so in the two-press test the second call sees the
        // dismiss reply and not the earlier snooze.
        Intent last = sent.get(sent.size() - 1);
        assertEquals("com.htc.intent.lockscreen.StopAlarmRinging", last.getAction());
        return last.getStringExtra("alarm_action");
    }

    // Job 8: the alarm dialog on the lock screen sends snooze or dismiss.
    @Test
    public void alarmDialogSendsChoice() {
        assertEquals("snooze", press(HTCAlarmManager.ACTION_ALARM_TIME, DialogInterface.BUTTON_POSITIVE));
        assertEquals("dismiss", press(HTCAlarmManager.ACTION_ALARM_TIME, DialogInterface.BUTTON_NEGATIVE));
    }

    // The timer broadcast has one button, times_up; after the lock screen is gone no dialog opens.
    @Test
    public void timerDialogAndUnregister() {
        assertEquals("times_up", press(HTCAlarmManager.ACTION_TIMER_TIME, DialogInterface.BUTTON_POSITIVE));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Compared against VISIBLE rather than GONE, so the button may be hidden in either way.
        assertNotEquals(android.view.View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        // Clearing the shadow's record lets the null check below see only dialogs opened after
        // teardown, not the timer dialog just shown.
        ShadowAlertDialog.reset();
        // Running the lifecycle down to destroy must take the receivers off, so the later
        // application-wide broadcast finds no listener.
        ctl.pause().stop().destroy();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(HTCAlarmManager.ACTION_ALARM_TIME));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    // Unregistered twice, then registered again, the manager throws nothing.
    @Test
    public void unregisterTwiceAndRegisterAgain() {
        HTCAlarmManager m = new HTCAlarmManager(act);
        m.registerReceivers();
        // This second call has nothing left to unregister.
        m.unregisterReceiver();
        m.unregisterReceiver();
        m.registerReceivers();
        m.unregisterReceiver();
    }
}
