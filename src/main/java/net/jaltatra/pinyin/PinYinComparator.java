/*
 * Sorts FavorInfo entries alphabetically by search key, ignoring case by lowercasing both keys
 * before String.compareTo; getInstance lazily creates one stateless shared instance.
 */
package net.jaltatra.pinyin;

import java.util.Comparator;

import net.jaltatra.adapter.FavorEditAdapter;

public class PinYinComparator implements Comparator<FavorEditAdapter.FavorInfo> {
	private static PinYinComparator comparator = null;

	public static PinYinComparator getInstance() {
		if (comparator == null) {
			comparator = new PinYinComparator();
		}
		return comparator;
	}

	@Override
	public int compare(FavorEditAdapter.FavorInfo contact1, FavorEditAdapter.FavorInfo contact2) {
		int compareResult = 0;

		// A null entry on either side compares as equal, returning 0.
		if (contact1 != null && contact2 != null) {
			String name1 = contact1.getSearchKey().toLowerCase();
			String name2 = contact2.getSearchKey().toLowerCase();
			compareResult = name1.compareTo(name2);
		}
		return compareResult;
	}

}
