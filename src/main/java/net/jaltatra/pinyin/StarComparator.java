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
			String name1 = String.valueOf(contact1.starCount);
			String name2 = String.valueOf(contact2.starCount);
			compareResult = name2.compareTo(name1);
		}
		return compareResult;
	}
}
