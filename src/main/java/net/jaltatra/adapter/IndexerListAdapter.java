package net.jaltatra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import net.jaltatra.R;

/**
 * The side letter index: "#" and A to Z, one row each, sharing the given list height.
 */
public class IndexerListAdapter extends BaseAdapter {
	private static final String[] LETTERS = new String[] {"#","A","B", "C", "D", "E", "F",
            "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S",
            "T", "U", "V", "W", "X", "Y", "Z" };
	private LayoutInflater mInflater;
	private int mResId;
	private int mItemHeight;

	public IndexerListAdapter(Context context, int resId, int listHeight) {
		mInflater = LayoutInflater.from(context);
		mResId = resId;
		mItemHeight = listHeight / LETTERS.length;
	}

	public int getCount() {
		return LETTERS.length;
	}

	public Object getItem(int position) {
		return LETTERS[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(mResId, parent, false);
		}
		// A list not yet laid out has height 0; the rows then keep their own height.
		if (mItemHeight > 0) {
			convertView.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, mItemHeight));
		}
		((TextView) convertView.findViewById(R.id.txt_indexer_item_name)).setText(LETTERS[position]);
		return convertView;
	}
}
