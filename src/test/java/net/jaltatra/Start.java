/*
 * Runs the app once from a main method instead of a test suite. JUnitCore runs the nested
 * Robolectric test, which registers stub content providers, switches the lock on in MyWidgetOption
 * and starts the UpdateService that this click queued. It then simulates screen-off and prints the
 * time, date and counters that the resulting ScreenLockActivity displays. Failures are printed as
 * stack traces and turned into the process exit code.
 */
package net.jaltatra;

import android.app.Application;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.jaltatra.stubs.CallLogProvider;
import net.jaltatra.stubs.ContactsProvider;
import net.jaltatra.stubs.SmsProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric: opens the launcher activity, turns the lock on there,
 * starts the lock service, turns the screen off and prints what the lock screen shows.
 * Run: mvn -q test-compile exec:java@start
 */
public class Start {

    public static void main(String[] args) {
        // Set before any Robolectric class loads, so the runner uses android jars that are not
        // preinstrumented.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(Run.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        // The exit code is 0 only when every test in Run passed, and 1 otherwise.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void run() {
            Application app = RuntimeEnvironment.getApplication();
            // Stub providers under the contacts, call log and SMS authorities give the lock
            // screen's counters data to query.
            Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
            Robolectric.setupContentProvider(CallLogProvider.class, "call_log");
            Robolectric.setupContentProvider(SmsProvider.class, "sms");

            MyWidgetOption option = Robolectric.buildActivity(MyWidgetOption.class).setup().get();
            CheckBox lock = option.findViewById(R.id.chk_screen_lock_enable);
            // Clicking only when the box is unchecked keeps the lock on, since a click on an
            // already checked box would turn it off.
            if (!lock.isChecked()) {
                lock.performClick();
            }
            System.out.println("Launcher: " + option.getClass().getSimpleName() + ", lock enabled: "
                    + lock.isChecked());

            // Takes the service intent that the enabled checkbox queued and runs UpdateService
            // with it, using startId 1.
            Intent service = shadowOf(app).getNextStartedService();
            Robolectric.buildService(UpdateService.class, service).create().startCommand(0, 1);
            app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
            // Idling the main looper delivers the screen-off broadcast and runs whatever its
            // receiver posted.
            shadowOf(android.os.Looper.getMainLooper()).idle();

            Intent started = shadowOf(app).getNextStartedActivity();
            // Skips any other activities started along the way until a ScreenLockActivity intent
            // appears or the queue runs dry.
            while (started != null && !ScreenLockActivity.class.getName()
                    .equals(started.getComponent().getClassName())) {
                started = shadowOf(app).getNextStartedActivity();
            }
            if (started == null) {
                throw new AssertionError("the lock screen did not come up");
            }
            ScreenLockActivity screen = Robolectric.buildActivity(ScreenLockActivity.class, started)
                    .setup().get();
            System.out.println("Lock screen time: "
                    + ((TextView) screen.findViewById(R.id.txt_lock_screen_time)).getText());
            System.out.println("Lock screen date: "
                    + ((TextView) screen.findViewById(R.id.txt_lock_screen_date)).getText());
            System.out.println("Missed calls: "
                    + ((TextView) screen.findViewById(R.id.txt_miss_call_count)).getText());
            System.out.println("Unread messages: "
                    + ((TextView) screen.findViewById(R.id.txt_sms_inbox_count)).getText());
        }
    }
}
