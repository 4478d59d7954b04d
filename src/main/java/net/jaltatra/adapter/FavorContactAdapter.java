/*
 * Shows favourite contacts as rows with a name and an avatar, held in the array adapter's own
 * list. Callers replace the whole list with setDataArray. They toggle setScrolling while the list
 * moves, which makes rows skip decoding avatar bytes and show the default picture until they are
 * bound again.
 */
package net.jaltatra.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.jaltatra.R;
import net.jaltatra.data.ContactInfo;

public class FavorContactAdapter extends ArrayAdapter<ContactInfo> {
	 private static String TAG = "FavorContactAdapter";
	 
	 private Context mContext = null;
	 private View mViewRaw = null;
	 
	 protected boolean mIsScrolling = false;
	 
	 public FavorContactAdapter(Context context, int textViewResourceId, ArrayList<ContactInfo> objects) {
	  super(context, textViewResourceId, objects);
	  
	  mContext = context;
	 }
	 
	 public void setScrolling(boolean isScrolling) {
	  mIsScrolling = isScrolling;
	 }
	 
	 /**
	  * Clears, re-adds each contact, then notifies once so the list redraws with the new set.
	  */
	 public void setDataArray(ArrayList<ContactInfo> objects) {
	  this.clear();
	  for (ContactInfo info : objects) {
	   this.add(info);
	  }
	  this.notifyDataSetChanged();
	 }
	 
	 public long getItemId(int position) {
	  // The row id is the contact's phone cid, not its position.
	  return getItem(position).getPhoneCid();
	 }
	 
	 public View getView(int position, View convertView, ViewGroup parent) {
	  mViewRaw = convertView;
	  if(mViewRaw == null){
	   LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	   mViewRaw = vi.inflate(R.layout.favor_contact_list_item, null);
	  }

	  ContactInfo info = this.getItem(position);

	  TextView txtName = (TextView) mViewRaw.findViewById(R.id.txt_contact_name);
	  txtName.setText( info.getDisplayName() );
	  
	  ImageView imgContact = (ImageView) mViewRaw.findViewById(R.id.img_contact_avatar);
	  byte [] avatarBmp = null;
	  // While scrolling, the stored image is not read, so the decode below is skipped and the
	  // placeholder is shown.
	  if (!mIsScrolling) {
	   avatarBmp = info.getImage();
	  }
	  if (avatarBmp != null) {
	   imgContact.setImageBitmap(BitmapFactory.decodeByteArray(avatarBmp, 0, avatarBmp.length));
	  } else {
	   imgContact.setImageResource(R.drawable.ic_contact_picture);
	  }
	  
	  return mViewRaw;
	 }

}
