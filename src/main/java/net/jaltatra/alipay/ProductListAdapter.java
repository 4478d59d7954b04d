package net.jaltatra.alipay;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.jaltatra.R;
import net.jaltatra.alipay.Products.ProductDetail;
import net.jaltatra.utils.Utils;

/**
 * The theme grid: one pay_product_item cell per product, showing its title, price, status text
 * and status tag.
 */
public class ProductListAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<ProductDetail> mList;

	public ProductListAdapter(Context context, ArrayList<ProductDetail> list) {
		mContext = context;
		mList = list;
	}

	public int getCount() {
		return mList.size();
	}

	public Object getItem(int position) {
		return mList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.pay_product_item, parent, false);
		}
		ProductDetail p = mList.get(position);
		((TextView) convertView.findViewById(R.id.subject)).setText(p.getTitle());
		TextView price = (TextView) convertView.findViewById(R.id.price);
		price.setText((Utils.isChina(mContext) ? "¥" : "$") + p.getPrice(mContext));
		price.setVisibility(p.isFree(mContext) ? View.GONE : View.VISIBLE);
		((TextView) convertView.findViewById(R.id.body)).setText(p.getStatus(mContext));
		((ImageView) convertView.findViewById(R.id.btn_action)).setImageResource(p.getStatusIconID(mContext));
		return convertView;
	}
}
