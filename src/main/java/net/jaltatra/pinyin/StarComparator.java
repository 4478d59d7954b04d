/*
 * Sorts FavorInfo entries by starCount, highest first, and treats a null entry on either side as
 * equal.
 */
package net.jaltatra.pinyin;

import java.util.Comparator;

import net.jaltatra.adapter.FavorEditAdapter;

public class StarComparator implements Comparator<FavorEditAdapter.FavorInfo> {

	private static StarComparator comparator = null;

	public static StarComparator getInstance() {
		if (comparator == null) {
			comparator = new StarComparator();
		}
		return comparator;
	}
	
	@Override
	public int compare(FavorEditAdapter.FavorInfo contact1, FavorEditAdapter.FavorInfo contact2) {
		int compareResult = 0;

		if (contact1 != null && contact2 != null) {
			// Reversed subtraction: stars 5 and 2 give 2 - 5 = -3, so the 5-star entry sorts
			// first.
			compareResult = contact2.starCount - contact1.starCount;
		}
		return compareResult;
	}
}
