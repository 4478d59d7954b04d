/*
 * Tests ScreenInCallActivity against a stub contacts provider and a shadow TelephonyManager set to
 * ringing. It checks how the caller's name and photo are found by number and what each slide
 * direction does. It also checks that the screen closes when the call goes idle, stops listening
 * once destroyed, and is started again after leaving while the phone still rings, unless the call
 * was answered.
 */
package net.jaltatra.callin;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.jaltatra.FavorSelectActivityTest;
import net.jaltatra.R;
import net.jaltatra.TestSupport;
import net.jaltatra.stubs.ContactsProvider;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenInCallActivityTest {
    private Application app;
    private TelephonyManager tm;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        // Registers the stub ContactsProvider under the contacts authority, so lookups by number
        // read the rows these tests insert.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing is what leavingWhileRingingRaisesTheScreenAgain relies on, and moving from
        // ringing to idle is what closes the screen.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "13800138000");
    }

    private org.robolectric.android.controller.ActivityController<ScreenInCallActivity> open(String number) {
        Intent i = new Intent(app, ScreenInCallActivity.class).putExtra("incoming_number", number);
        org.robolectric.android.controller.ActivityController<ScreenInCallActivity> c =
                Robolectric.buildActivity(ScreenInCallActivity.class, i).setup();
        // Runs what setup posted to the main looper before the views are read.
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    /** Drags the slider from the centre of the locker by (dx, dy) half-sizes and lets it go. */
    private static void slide(ScreenInCallActivity a, int dx, int dy) {
        View v = a.findViewById(R.id.layout_locker);
        // Half the width and height give the centre. dx and dy of -1, 0 or 1 move the touch to an
        // edge or keep it centred: dx -1 ends at x 0, and dy 1 ends at the full height.
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        float tx = x + dx * x, ty = y + dy * y;
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, tx, ty, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, tx, ty, 0));
    }

    private static String text(ScreenInCallActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheCallerFromContactsOrTheNumberAlone() {
        ContentResolver cr = app.getContentResolver();
        ContentValues v = new ContentValues();
        v.put(RawContacts.STARRED, 0);
        // The raw contact's id links the name, phone and photo rows inserted below.
        long id = ContentUris.parseId(cr.insert(RawContacts.CONTENT_URI, v));
        v = new ContentValues();
        v.put(Data.RAW_CONTACT_ID, id);
        v.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        v.put(StructuredName.FAMILY_NAME, "Wang");
        v.put(StructuredName.GIVEN_NAME, "Fang");
        cr.insert(Data.CONTENT_URI, v);
        v = new ContentValues();
        v.put(Data.RAW_CONTACT_ID, id);
        v.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        // The stored number has +86, spaces and dashes, yet a call from 13800138000 still finds
        // this contact.
        v.put(Phone.NUMBER, "+86 138-0013-8000");
        cr.insert(Data.CONTENT_URI, v);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8x8 PNG, so that the width check below tells the contact photo apart from the default
        // avatar.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        v = new ContentValues();
        v.put(Data.RAW_CONTACT_ID, id);
        v.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
        v.put(Photo.PHOTO, png.toByteArray());
        cr.insert(Data.CONTENT_URI, v);

        ScreenInCallActivity a = open("13800138000").get();
        // The name joins family and given name with no space between them.
        assertEquals("WangFang", text(a, R.id.txt_name));
        assertEquals("13800138000", text(a, R.id.txt_number));
        ImageView avatar = a.findViewById(R.id.img_avatar);
        assertEquals(8, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());

        a = open("10086").get();
        assertEquals("", text(a, R.id.txt_name));
        assertEquals("10086", text(a, R.id.txt_number));
        avatar = a.findViewById(R.id.img_avatar);
        // An unknown number leaves the name empty and shows the default avatar resource.
        assertEquals(R.drawable.avatar_default, shadowOf(avatar.getDrawable()).getCreatedFromResId());

        // a short number read first and found inside the caller's number is not the caller
        FavorSelectActivityTest.addContact("Yi", "Dong", false, Phone.TYPE_WORK, "10086");
        FavorSelectActivityTest.addContact("Li", "Lei", false, Phone.TYPE_MOBILE, "139 1008 6000");
        assertEquals("LiLei", text(open("13910086000").get(), R.id.txt_name));
    }

    /** The phone cannot be reached under Robolectric: the calls fail inside PhoneMgr and the screen goes on. */
    @Test
    public void leftEndsTheCallRightAnswersAndClosesBottomCloses() {
        ScreenInCallActivity a = open("13800138000").get();
        // A left slide vibrates but leaves the screen open.
        slide(a, -1, 0);
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertFalse(a.isFinishing());
        a = open("13800138000").get();
        // Right and bottom slides both finish the screen.
        slide(a, 1, 0);
        assertTrue(a.isFinishing());
        a = open("13800138000").get();
        slide(a, 0, 1);
        assertTrue(a.isFinishing());
    }

    @Test
    public void closesWhenTheCallGoesIdle() {
        ScreenInCallActivity a = open("13800138000").get();
        assertFalse(a.isFinishing());
        // The state change reaches the screen's listener at once and finishes it.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(a.isFinishing());
    }

    @Test
    public void destroyedScreenStopsListeningToTheCallState() {
        ScreenInCallActivity a = open("13800138000").pause().stop().destroy().get();
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // Once destroyed, the screen no longer listens, so going idle does not finish it.
        assertFalse(a.isFinishing());
    }

    @Test
    public void leavingWhileRingingRaisesTheScreenAgain() {
        // Destroying the screen while the call still rings sends an intent to bring it back.
        open("13800138000").pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        Intent again = shadowOf(app).getNextStartedActivity();
        assertEquals(ScreenInCallActivity.ACTION, again.getAction());
        // The intent is bound to this app's package and resolves to ScreenInCallActivity through
        // its ACTION.
        assertEquals(app.getPackageName(), again.getPackage());
        assertEquals(ScreenInCallActivity.class.getName(),
                app.getPackageManager().resolveActivity(again, 0).activityInfo.name);
        // Only one restart is sent.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void answeringDoesNotRaiseTheScreenAgain() {
        org.robolectric.android.controller.ActivityController<ScreenInCallActivity> c = open("13800138000");
        // After a right slide has answered the call, destroying the screen raises nothing.
        slide(c.get(), 1, 0);
        c.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
