package net.jaltatra.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.CallLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.jaltatra.TestSupport;
import net.jaltatra.stubs.CallLogProvider;
import net.jaltatra.stubs.SmsProvider;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class CallAndSmsHelperTest {
    private CallAndSmsHelper helper;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        helper = CallAndSmsHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    private static void add(Uri uri, String k1, int v1, String k2, int v2) {
        ContentValues row = new ContentValues();
        row.put(k1, v1);
        row.put(k2, v2);
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        cr.insert(uri, row);
    }

    @Test
    public void noProviderCountsZero() {
        assertEquals(0, helper.checkMissCallNumber());
        assertEquals(0, helper.checkReceivedSmsNumber());
    }

    @Test
    public void countsNewMissedCallsAndUnreadInboxMessagesOnly() {
        Robolectric.setupContentProvider(CallLogProvider.class, "call_log");
        Robolectric.setupContentProvider(SmsProvider.class, "sms");
        Uri calls = CallLog.Calls.CONTENT_URI;
        add(calls, CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE, CallLog.Calls.NEW, 1);
        add(calls, CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE, CallLog.Calls.NEW, 1);
        add(calls, CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE, CallLog.Calls.NEW, 0);
        add(calls, CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE, CallLog.Calls.NEW, 1);
        Uri sms = SMS.CONTENT_URI;
        add(sms, "type", 1, "read", 0);
        add(sms, "type", 1, "read", 0);
        add(sms, "type", 1, "read", 1);
        add(sms, "type", 2, "read", 0);
        assertEquals(2, helper.checkMissCallNumber());
        assertEquals(2, helper.checkReceivedSmsNumber());
    }
}
