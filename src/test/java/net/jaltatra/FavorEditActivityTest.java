/*
 * A Robolectric test of FavorEditActivity over the ContactsProvider from net.jaltatra.stubs. It
 * seeds contacts with FavorSelectActivityTest.addContact and saved star counts, then opens the
 * editor through the favorites screen's button. It checks, in one run, the list order, the letter
 * index jump, starring a contact, search, the starred-only filter, and the star counts written
 * when the activity pauses.
 */
package net.jaltatra;

import android.app.Application;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import net.jaltatra.adapter.FavorEditAdapter.FavorInfo;
import net.jaltatra.stubs.ContactsProvider;
import net.jaltatra.utils.ConfigHelper;

import static net.jaltatra.FavorSelectActivityTest.addContact;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FavorEditActivityTest {
    private Application app;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        // Registered under the real contacts authority, so the app's contact queries reach this
        // provider.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the edit screen the way the app does, from the favorites screen's button. */
    private ActivityController<FavorEditActivity> open() throws InterruptedException {
        // The intent that the button starts is replayed into a controller, so the editor gets
        // exactly what the app would pass it.
        FavorSelectActivity select = Robolectric.buildActivity(FavorSelectActivity.class).setup().get();
        select.findViewById(R.id.btn_choose_favor).performClick();
        ActivityController<FavorEditActivity> c = Robolectric.buildActivity(FavorEditActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        // The adapter arrives after a background load; polls for up to 500 × 10 ms, idling each
        // time.
        for (int i = 0; i < 500 && c.get().getListAdapter() == null; i++) {
            Thread.sleep(10);
            idle();
        }
        idle();
        return c;
    }

    private static String names(ListAdapter a) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < a.getCount(); i++) {
            // Names are joined by single spaces, and trim() drops the last one.
            sb.append(((FavorInfo) a.getItem(i)).cinfo.getFullName()).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void sortsFiltersStarsJumpsAndKeepsStarCounts() throws Exception {
        long zhang = addContact("张", "三", true);
        long li = addContact("李", "四", true);
        long wang = addContact("王", "五", false);
        addContact("Adam", "", false);
        for (int i = 10; i < 30; i++) {
            addContact("Bob", "" + i, false);
        }
        ConfigHelper cfg = ConfigHelper.GetInstance(app);
        // The saved form is "id:count," for each contact, with a trailing comma after the last.
        cfg.saveKey("favor_count", zhang + ":2," + li + ":5,");
        cfg.commit();

        ActivityController<FavorEditActivity> c = open();
        FavorEditActivity a = c.get();
        ListAdapter adapter = a.getListAdapter();
        // Latin names come first, with Bob10 to Bob29 in string order, and the three Chinese names
        // come last. That makes 24 rows, the count checked after search is cleared.
        assertTrue(names(adapter).startsWith("Adam Bob10 Bob11"));
        assertTrue(names(adapter).endsWith("Bob29 李四 王五 张三"));

        // a touch on the letter B of the side index jumps to the first B
        ListView index = a.findViewById(R.id.list_letter_index);
        View rowB = index.getChildAt(2);
        assertEquals("B", ((TextView) rowB).getText().toString());
        // Touches the vertical middle of the B row; x = 5 lies inside it.
        float y = rowB.getTop() + rowB.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        index.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
        idle();
        assertEquals("B", ((TextView) a.findViewById(R.id.txt_letter_index)).getText().toString());
        // Row 0 is Adam, so the first B sits at position 1.
        assertEquals(1, a.getListView().getFirstVisiblePosition());

        // ticking 王五 stars it in the contacts store
        View row = adapter.getView(adapter.getCount() - 2, null, a.getListView());
        row.findViewById(R.id.check_favored).performClick();
        Cursor cur = app.getContentResolver().query(
                android.content.ContentUris.withAppendedId(Contacts.CONTENT_URI, wang),
                new String[] { Contacts.STARRED }, null, null, null);
        assertTrue(cur.moveToFirst());
        assertEquals(1, cur.getInt(0));
        cur.close();

        EditText search = a.findViewById(R.id.txt_search);
        // Each search replaces the list: "ls" leaves only 李四, and 王 only 王五.
        search.setText("ls");
        assertEquals("李四", names(adapter));
        search.setText("王");
        assertEquals("王五", names(adapter));
        search.setText("");
        assertEquals(24, adapter.getCount());

        CheckBox starred = a.findViewById(R.id.ck_collect);
        // Starred only: the two seeded contacts plus 王五, starred just above, in the order shown.
        starred.performClick();
        assertEquals("李四 张三 王五", names(adapter));

        // leaving saves the star counts of the starred contacts
        c.pause();
        // 王五 gets 0 because it had no saved count. The write happens off the main thread, hence
        // the polling.
        String want = li + ":5," + wang + ":0," + zhang + ":2,";
        for (int i = 0; i < 500 && !want.equals(cfg.loadKey("favor_count")); i++) {
            Thread.sleep(10);
        }
        assertEquals(want, cfg.loadKey("favor_count"));
    }
}
