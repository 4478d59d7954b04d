/*
 * Checks the letter index of FavorEditAdapter. After setItems, getPositionByIndexerLetter gives
 * the first row whose spell starts with the letter, "#" for a leading digit, and -1 for a letter
 * with no rows. The showStared and showSpell filters narrow the visible rows, and the index then
 * counts positions in the narrowed list, not the full one.
 */
package net.jaltatra.adapter;

import net.jaltatra.data.ContactInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Vector;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class FavorEditAdapterTest {

    /**
     * Builds one row. The "Z" entry below is reached through the spell "zs", since the name itself
     * starts with no Latin letter.
     */
    private static FavorEditAdapter.FavorInfo info(String name, String spell, boolean starred) {
        FavorEditAdapter.FavorInfo f = new FavorEditAdapter.FavorInfo();
        f.cinfo = new ContactInfo();
        f.cinfo.setFirstName(name);
        f.cinfo.setFavored(starred);
        f.setSpell(spell);
        return f;
    }

    @Test
    public void indexGivesFirstRowOfEachLetterAndFollowsTheFilter() {
        FavorEditAdapter a = new FavorEditAdapter(RuntimeEnvironment.getApplication());
        Vector<FavorEditAdapter.FavorInfo> rows = new Vector<FavorEditAdapter.FavorInfo>();
        rows.add(info("007", "007", false));
        rows.add(info("Adam", "adam", true));
        rows.add(info("Anna", "anna", false));
        rows.add(info("张三", "zs", true));
        a.setItems(rows);
        // "007" starts with a digit and is filed under "#". "Adam" and "Anna" share "A", so only
        // the first of them, position 1, is returned.
        assertEquals(0, a.getPositionByIndexerLetter("#"));
        assertEquals(1, a.getPositionByIndexerLetter("A"));
        assertEquals(3, a.getPositionByIndexerLetter("Z"));
        assertEquals(-1, a.getPositionByIndexerLetter("B"));

        // starred rows go most-used first, counted as numbers
        rows.get(1).starCount = 10;
        rows.get(3).starCount = 9;
        // With counts 10 and 9, Adam must come before 张三; a text comparison would put "9" ahead of
        // "10".
        a.showStared("");
        assertEquals(2, a.getCount());
        assertSame(rows.get(1), a.getItem(0));
        // Positions are taken in the filtered list: Adam moves from row 1 to row 0, and the
        // unstarred 007 leaves no "#" entry.
        assertEquals(0, a.getPositionByIndexerLetter("A"));
        assertEquals(-1, a.getPositionByIndexerLetter("#"));

        // a filter that leaves nothing leaves no letter to jump to
        a.showSpell("nobody");
        assertEquals(0, a.getCount());
        assertEquals(-1, a.getPositionByIndexerLetter("Z"));
        a.setItems(new Vector<FavorEditAdapter.FavorInfo>());
        assertEquals(-1, a.getPositionByIndexerLetter("A"));
    }
}
