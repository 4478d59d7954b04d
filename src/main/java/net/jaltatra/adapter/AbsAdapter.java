package net.jaltatra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Base adapter over a list of rows. Subclasses fill mItems and build the row views; while
 * mIsScrolling is set they may skip costly work such as loading pictures.
 */
public abstract class AbsAdapter extends BaseAdapter {
	protected Context mContext;
	protected LayoutInflater mInflater;
	protected List mItems;
	protected boolean mIsScrolling = false;

	public AbsAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
	}

	public void setScrollingStatus(boolean isScrolling) {
		mIsScrolling = isScrolling;
	}

	public int getCount() {
		return mItems == null ? 0 : mItems.size();
	}

	public Object getItem(int position) {
		return mItems.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
}
