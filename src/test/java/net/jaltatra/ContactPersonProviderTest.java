/*
 * A Robolectric test of the home-screen widget. Creating a ContactPersonProvider widget must start
 * UpdateService; running that service fills in the widget's time and date and wires its buttons,
 * and each button click must start the expected screen or intent. The ProviderUpdates shadow
 * routes updates that are addressed by provider to every widget id of that provider, so the test
 * can read the resulting views.
 */
package net.jaltatra;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import net.jaltatra.utils.TimeHelper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ContactPersonProviderTest.ProviderUpdates.class)
public class ContactPersonProviderTest {
    /** Robolectric drops updates sent by provider name; the host hands them to its widgets. */
    @Implements(AppWidgetManager.class)
    public static class ProviderUpdates extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Re-sent as an update by widget ids, which the base shadow applies to each of the
            // provider's widgets.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    private Application app;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Clicks, idles so that posted work runs, and returns the next started activity, or null if
     * none was started.
     */
    private Intent clicked(View widget, int buttonId) {
        widget.findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void updateStartsServiceThatWiresTheWidgetButtons() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(ContactPersonProvider.class, R.layout.contact_person);
        // Creating the widget must already have started UpdateService, before the test runs it by
        // hand.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(UpdateService.class.getName(), service.getComponent().getClassName());
        // The time is read both before and after the service runs, so the check passes even if the
        // minute turns over in between.
        String before = TimeHelper.getCurrTime(app).toString();
        // Flags 0, start id 1.
        Robolectric.buildService(UpdateService.class, service).create().startCommand(0, 1);

        View widget = widgets.getViewFor(id);
        String time = ((TextView) widget.findViewById(R.id.txt_time_time)).getText().toString();
        assertTrue(time.equals(before) || time.equals(TimeHelper.getCurrTime(app).toString()));
        assertTrue(((TextView) widget.findViewById(R.id.txt_time_date)).getText().toString()
                .endsWith(TimeHelper.getCurrDate(app)));

        assertEquals(FavorSelectActivity.class.getName(),
                clicked(widget, R.id.btn_favor).getComponent().getClassName());
        // The dial button is expected to open messaging: ACTION_MAIN with the mms-sms type.
        Intent sms = clicked(widget, R.id.btn_dial);
        assertEquals(Intent.ACTION_MAIN, sms.getAction());
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals(MyWidgetOption.class.getName(),
                clicked(widget, R.id.btn_option).getComponent().getClassName());
        // no device admin yet: locking asks for it
        assertEquals(LockDeviceActivity.class.getName(),
                clicked(widget, R.id.btn_lock).getComponent().getClassName());
    }
}
