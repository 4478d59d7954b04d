/*
 * Backs a list of one contact's phone numbers, each shown with its label, from two parallel string
 * lists matched by index. The constructor checks that both lists have the same length. If they
 * differ, every row and item gets an empty label while the numbers are still shown.
 */
package net.jaltatra.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import net.jaltatra.R;

public class DialSelectAdapter extends BaseAdapter {

	private final String TAG = "DialSelectAdapter";
	
    private int mResID;
    private Context mContext;

    private ArrayList<String> mLstPhoneNum;
    private ArrayList<String> mLstPhoneNumType;
   
    private boolean mbLebalNotCorrect = false;

    public DialSelectAdapter(Context context, int ResourceId, ArrayList<String> lstPhoneNum, ArrayList<String> lstPhoneNumType)
    {
    	mContext = context;
    	mResID = ResourceId;
    	
    	// Null lists become empty ones, so the count is zero rather than a failure.
    	mLstPhoneNum = lstPhoneNum != null ? lstPhoneNum : new ArrayList<String>();
    	mLstPhoneNumType = lstPhoneNumType != null ? lstPhoneNumType : new ArrayList<String>();
    	
    	// Example: three numbers and two labels set the flag, and all three rows then show no
    	// label.
    	if(mLstPhoneNum.size() != mLstPhoneNumType.size()){
    		Log.e(TAG, "phone number size not equal to phone number type size");
    		mbLebalNotCorrect = true;
    	}
    }
    
	public static class PhoneNumber {
		public String phoneNumber;
		public String phoneNumberType;
	}
	
	@Override
	public int getCount() {
		return mLstPhoneNum.size();
	}

	@Override
	public Object getItem(int position) {
		PhoneNumber p = new PhoneNumber();
		p.phoneNumber = mLstPhoneNum.get(position);
		// labels cannot be matched to numbers when the list sizes differ
		p.phoneNumberType = mbLebalNotCorrect ? "" : mLstPhoneNumType.get(position);
		return p;
	}

	@Override
	public long getItemId(int position) {
		// The row id is just the position; no id from the data is used.
		return position;
	}
	
	public String getPhoneNumberByPosition(int position){
		// Returns null for a position at or past the end instead of throwing.
		return position < mLstPhoneNum.size() ? mLstPhoneNum.get(position) : null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View mViewRaw = convertView;
		if(mViewRaw == null){
			LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A recycled row is reused as is; only new rows are inflated, from the layout id given
			// to the constructor.
			mViewRaw = vi.inflate(mResID, null);
		}
		
		TextView txtType = (TextView) mViewRaw.findViewById(R.id.txt_phone_label);
		if(mbLebalNotCorrect){
			txtType.setText("");
		}else{
			txtType.setText(mLstPhoneNumType.get(position));
		}
		TextView txtNumber = (TextView) mViewRaw.findViewById(R.id.txt_phone_number);
		txtNumber.setText(mLstPhoneNum.get(position));
		return mViewRaw;
	}
}
