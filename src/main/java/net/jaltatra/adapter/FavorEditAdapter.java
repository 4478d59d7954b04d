/*
 * Lists contacts for editing favourites, with a checkbox per row that adds or removes the contact
 * from the starred set through ContactHelper. setItems stores the full list. showAll or showStared
 * filter it by a search string into the shown list, and showStared also keeps only favoured
 * contacts and re-sorts them. After each change to the shown list, refreshIndexer rebuilds a table
 * of the first row for '#' and each letter A to Z, which getPositionByIndexerLetter reads to jump
 * to a letter.
 */
package net.jaltatra.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

import net.jaltatra.R;
import net.jaltatra.data.ContactHelper;
import net.jaltatra.data.ContactInfo;
import net.jaltatra.pinyin.PinYinComparator;
import net.jaltatra.pinyin.StarComparator;

public class FavorEditAdapter extends AbsAdapter {
	private static final String TAG = "FavorEditAdapter";
	/**
	 * First shown row per indexer slot, in the order of mIndexer; -1 means no row falls under that
	 * slot.
	 */
	private ArrayList<Integer> mPositions = new ArrayList<Integer>();
	private final String[] mIndexer = new String[] {"#","A","B", "C", "D", "E", "F",
            "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S",
            "T", "U", "V", "W", "X", "Y", "Z" };
	
	public Vector<FavorInfo> mAllItems;
	
	private int mShowStatus = STATUS_SHOW_ALL;
	private final static int STATUS_SHOW_ALL   = 0;
	private final static int STATUS_SHOW_STARED = 1;
	
	public static class FavorInfo{
		public int starCount;
		public ContactInfo cinfo;
		private String spell = "";
		public boolean hasLoad = false;
		private String searchKey = "";
		
		public String getSearchKey() {
			return searchKey;
		}
		
		public String getSpell() {
			return spell;
		}
		public void setSpell(String spell) {
			this.spell = spell;
			// The search key joins the spelling and the full name, so a filter is matched against
			// both at once.
			searchKey = spell + cinfo.getFullName();
		}
	}
	public class ViewHold {
		public TextView name;
		public ImageView avatar;
		public CheckBox favor;
		public LinearLayout stars;
	}
	
	public void sortContactBySort(ArrayList<FavorInfo> srcArray)
	{
		Collections.sort(srcArray, PinYinComparator.getInstance());
	}
	
	
	public FavorEditAdapter(Context context){
		super(context);
	}

	 public int getPositionByIndexerLetter(String indexer){
	    	int nIndex = 0;
	    	for(nIndex = 0; nIndex < mIndexer.length; nIndex++){
	    		if(mIndexer[nIndex].equals(indexer)){
	    			break;
	    		}
	    	}
	    	// Returns -1 when no shown row falls under the letter.
	    	return mPositions.get(nIndex);
	 }
	    
	private void refreshIndexer(){
		if(mItems == null){
            Log.e(TAG, "refreshIndexer: find mGroup not initialize");
            return;
		}
		
		mPositions.clear();
		// Slot 0 is '#', and slots 1 to 26 are 'a' to 'z'.
		for(int i=0; i<27; i++){//first for '#'
			mPositions.add(new Integer(-1));
		}
		
		int nSize = mItems.size();
		if(nSize == 0){
			
			return;
		}
		
		String prevHeaderText = null;
		for(int i=0; i<mItems.size(); i++)
		{
			FavorInfo contact = (FavorInfo) mItems.get(i);
			String header;
			
			// Get the first letter of the contact's spelling
			if(contact.spell.length() == 0){
				header = "";
			}else{
				header = contact.spell.substring(0, 1);
			}
			if(header.length() == 0){
				header = "#";
			}
			if (!header.equals(prevHeaderText)){
				prevHeaderText = header;
				// Only lowercase first letters map to a letter slot. For example, a spelling
				// starting with 'z' gives 25 and slot 26, while a digit, an uppercase letter or
				// '#' falls to slot 0.
				int nCharPos = header.charAt(0) - 'a';
				if(nCharPos >=0 && nCharPos < 26){
					// Only the first row found for each slot is kept; later rows with the same
					// letter leave it unchanged.
					if(mPositions.get(nCharPos+1) == -1)
					{
						// Remember the first position of this letter
						mPositions.set(nCharPos + 1, new Integer(i));
					}
				}
				else{
					if(mPositions.get(0) == -1)
					{
						// Remember the first position of the '#' group
						mPositions.set(0, new Integer(i));
					}
				}
			}
		}
	}
	
	public void setItems(Vector<FavorInfo> items){
		this.mAllItems = items;
		this.mItems = items;
		refreshIndexer();
	}
	public void showAll(String searchFilter){
		mShowStatus = STATUS_SHOW_ALL;
		
		showSpell(searchFilter);
	}
	
	public void showSpell(String searchFilter){
		Vector<FavorInfo> stared = new Vector<FavorInfo>();
		for(FavorInfo info : this.mAllItems){
			boolean flag = true;
			if(mShowStatus == STATUS_SHOW_ALL)flag = true;
			if(mShowStatus == STATUS_SHOW_STARED)flag = info.cinfo.isFavored();
			// Items with no search key are always shown. Otherwise an item must pass the star
			// filter and contain the filter text, and an empty filter matches every key.
			if(info.searchKey == null || (flag && info.searchKey.contains(searchFilter))){
				stared.add(info);
			}
		}
		mItems = stared;
		refreshIndexer();
	}
	
	public void showStared(String searchFilter){
		mShowStatus = STATUS_SHOW_STARED;
		showSpell(searchFilter);
		
		// Sorting after showSpell changes the row order, so the indexer built there is rebuilt.
		Collections.sort(mItems, StarComparator.getInstance());
		refreshIndexer();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHold hold;
		if(convertView == null){
			hold = new ViewHold();
			convertView = mInflater.inflate(R.layout.favor_contact_eidt_list_item, null);
			hold.name = (TextView)convertView.findViewById(R.id.txt_contact_name);
			hold.avatar = (ImageView)convertView.findViewById(R.id.img_contact_avatar);
			hold.favor = (CheckBox) convertView.findViewById(R.id.check_favored);
			hold.stars = (LinearLayout) convertView.findViewById(R.id.stars_bar);
			
			convertView.setTag(hold);
		}else{
			hold = (ViewHold)convertView.getTag();
		}
		
		final FavorInfo info = (FavorInfo) this.getItem(position);
		
		hold.favor.setChecked(info.cinfo.isFavored());
		
		Log.i(TAG,"getView" + info.cinfo.isFavored());
		// The listener is replaced on each bind so a recycled checkbox acts on the contact now in
		// its row. It updates the stored star first, then flips the local flag and redraws.
		hold.favor.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(info.cinfo.isFavored())
					ContactHelper.getInstance(mContext).deleteStarredMember(info.cinfo.getPhoneCid());
				else
					ContactHelper.getInstance(mContext).addStarredMember(info.cinfo.getPhoneCid());
					
				info.cinfo.setFavored(! info.cinfo.isFavored());
				notifyDataSetChanged();
			}
		});
		
		hold.name.setText( info.cinfo.getFullName() );
		byte [] avatarBmp = info.cinfo.getImage(); 
        // The avatar is fetched at most once per item, and only when not scrolling; hasLoad stops
        // repeat lookups even when the contact has no image.
        if (!mIsScrolling && avatarBmp == null && ! info.hasLoad) {
    		ContactInfo cinfo = ContactHelper.getInstance(mContext).getContact(info.cinfo.getPhoneCid());
            
    		avatarBmp = cinfo.getImage();
    		info.hasLoad = true;
    		info.cinfo.setImage(avatarBmp);
        } 
        if (avatarBmp != null) {
        	hold.avatar.setImageBitmap(BitmapFactory.decodeByteArray(avatarBmp, 0, avatarBmp.length));
        } else {
        	hold.avatar.setImageResource(R.drawable.ic_contact_picture);
        }
		return convertView;
	}
}
