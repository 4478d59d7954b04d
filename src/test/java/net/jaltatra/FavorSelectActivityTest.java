/*
 * Robolectric tests of FavorSelectActivity, the favorites screen, over the ContactsProvider from
 * net.jaltatra.stubs. Contacts are written through the content resolver, and the screen must list
 * only starred ones. A tap calls and a long tap texts, with a chooser labelled by number type when
 * a contact has several numbers. The buttons and menu items must open their screens. The last two
 * tests check that a contact with no numbers, and one deleted while its details load, make taps
 * start nothing.
 */
package net.jaltatra;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import net.jaltatra.data.ContactHelper;
import net.jaltatra.stubs.ContactsProvider;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FavorSelectActivityTest {
    private Application app;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
    }

    /** Adds a contact with a name row and phone rows given as type, number pairs. */
    public static long addContact(String family, String given, boolean starred, Object... phones) {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues v = new ContentValues();
        // STARRED is set on the raw contact row, whose id from the returned URI keys the data rows
        // and is returned.
        v.put(RawContacts.STARRED, starred ? 1 : 0);
        long id = ContentUris.parseId(cr.insert(RawContacts.CONTENT_URI, v));
        v = new ContentValues();
        v.put(Data.RAW_CONTACT_ID, id);
        v.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        v.put(StructuredName.FAMILY_NAME, family);
        v.put(StructuredName.GIVEN_NAME, given);
        // The display name is family then given with no space, so ("Li", "Lei") gives "LiLei".
        v.put(StructuredName.DISPLAY_NAME, family + given);
        cr.insert(Data.CONTENT_URI, v);
        // phones is read in pairs, an Integer type then a String number; an odd count or wrong
        // types throws.
        for (int i = 0; i < phones.length; i += 2) {
            v = new ContentValues();
            v.put(Data.RAW_CONTACT_ID, id);
            v.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            v.put(Phone.TYPE, (Integer) phones[i]);
            v.put(Phone.NUMBER, (String) phones[i + 1]);
            cr.insert(Data.CONTENT_URI, v);
        }
        return id;
    }

    private Intent next() {
        // Idles first so that posted activity starts happen; the shadow hands each started intent
        // back once, and null when none is left.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private String nextClass() {
        return next().getComponent().getClassName();
    }

    @Test
    public void listsStarredContactsCallsTextsAndOpensScreens() {
        // The only contact is unstarred, so the list is empty and the prompt shows.
        addContact("Li", "Lei", false, Phone.TYPE_MOBILE, "100");
        ActivityController<FavorSelectActivity> c =
                Robolectric.buildActivity(FavorSelectActivity.class).setup();
        FavorSelectActivity a = c.get();
        View prompt = a.findViewById(R.id.layout_choose_favor);
        assertEquals(View.VISIBLE, prompt.getVisibility());
        a.findViewById(R.id.btn_choose_favor).performClick();
        assertEquals(FavorEditActivity.class.getName(), nextClass());

        addContact("Wang", "Wu", true, Phone.TYPE_MOBILE, "222");
        addContact("Zhang", "San", true, Phone.TYPE_HOME, "333", Phone.TYPE_MOBILE, "444");
        shadowOf(Looper.getMainLooper()).idle();
        // The newly starred contacts are expected to appear after this pause and resume.
        c.pause().resume();
        ListView list = a.findViewById(R.id.lst_favor);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(View.GONE, prompt.getVisibility());

        // Wang Wu has one number, so a tap calls it straight away.
        list.performItemClick(null, 0, 0);
        Intent call = next();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:222", call.getDataString());

        // several numbers: a chooser labelled by type, mobile first
        list.performItemClick(null, 1, 0);
        // Mobile is listed before Home, even though Home was added first.
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(dlg).getItems();
        assertEquals("Mobile: 444", items[0].toString());
        assertEquals("Home: 333", items[1].toString());
        shadowOf(dlg).clickOnItem(1);
        assertEquals("tel:333", next().getDataString());

        // A long tap on a single number sends an sms: URI, while a pick from the chooser gives
        // smsto:.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        Intent sms = next();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("sms:222", sms.getDataString());
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("smsto:444", next().getDataString());

        a.findViewById(R.id.btn_to_all).performClick();
        assertEquals(ContactsContract.Contacts.CONTENT_URI, next().getData());
        a.findViewById(R.id.btn_to_dial).performClick();
        assertEquals("android.intent.action.CALL_BUTTON", next().getAction());
        // Menu item 1 opens the editor and item 2 the widget options.
        shadowOf(a).clickMenuItem(1);
        assertEquals(FavorEditActivity.class.getName(), nextClass());
        shadowOf(a).clickMenuItem(2);
        assertEquals(MyWidgetOption.class.getName(), nextClass());
    }

    @Test
    public void contactWithoutNumbersIsNeitherCalledNorTexted() {
        addContact("Zhao", "Liu", true);
        ListView list = Robolectric.buildActivity(FavorSelectActivity.class).setup().get()
                .findViewById(R.id.lst_favor);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        // The long click still reports it was handled, though nothing starts.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0));
        assertNull(next());
        // No chooser either, since there are no numbers to offer.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** A starred contact deleted while its details load stays listed with no id: taps do nothing. */
    @Test
    public void deletedContactIsNeitherCalledNorTexted() {
        addContact("Zhao", "Liu", true, Phone.TYPE_MOBILE, "555");
        // Loading is split in two steps, with the contacts rows deleted from the provider's
        // database file in between.
        ContactHelper.getInstance(app).getAllStarredMember();
        SQLiteDatabase.openDatabase(app.getDatabasePath("stub_contacts.db").getPath(), null, 0)
                .delete("contacts", null, null);
        ContactHelper.getInstance(app).loadInfoForStarredMember();
        ListView list = Robolectric.buildActivity(FavorSelectActivity.class).setup().get()
                .findViewById(R.id.lst_favor);
        list.performItemClick(null, 0, 0);
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0));
        // The entry is still listed, but a tap and a long tap start nothing.
        assertNull(next());
    }
}
