/*
 * Lists every device contact for browsing and editing, with a letter indexer, a search box and a
 * starred-only filter. onCreate builds the header views, then loadAllContact reads saved star
 * counts and contacts on a worker thread, sorts them with PinYinComparator and posts the result
 * back through mHandler to fill FavorEditAdapter. Star counts are stored as a "cid:count," string
 * under the favor_count config key. getStarCount fills mStarCount before items are built, and
 * onPause writes the counts of favored contacts back through saveStarCount.
 */
package net.jaltatra;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Vector;

import net.jaltatra.adapter.FavorEditAdapter;
import net.jaltatra.adapter.FavorEditAdapter.FavorInfo;
import net.jaltatra.adapter.IndexerListAdapter;
import net.jaltatra.data.ContactHelper;
import net.jaltatra.data.ContactInfo;
import net.jaltatra.pinyin.PinYinComparator;
import net.jaltatra.pinyin.PinyinHelper;
import net.jaltatra.utils.AlertDialogs;
import net.jaltatra.utils.ConfigHelper;

public class FavorEditActivity extends AbsListActivity {
	
	/**
	 * Request code for the system contact viewer; onActivityResult refreshes the list only for
	 * this code.
	 */
	private static final int REQUEST_EDIT_CONTACT = 0;
	private TextView mTxtIndexerView;
    private ListView mListIndexer;
    /**
     * Created with the activity so that initListIndex has a ready listener to attach to the letter
     * column.
     */
    private OnIndexerTouchListener mListIndexListener = new OnIndexerTouchListener();
    private FavorEditAdapter mAdapter;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * the loader thread run on the UI thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Star counts keyed by contact id, filled by getStarCount on the loader thread and read on
     * that same thread as each FavorInfo is built.
     */
    private HashMap<Long, Integer> mStarCount = new HashMap<Long, Integer>();

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Sorts the vector in place with the shared PinYinComparator instance; the loader thread calls
	 * it before handing the vector to the adapter.
	 */
	public void sortContactBySort(Vector<FavorInfo> srcArray) {
        Collections.sort(srcArray, PinYinComparator.getInstance());
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    mAdapter = new FavorEditAdapter(this);
	    setContentView(R.layout.list_activity);
	    // The search bar header must be added before its views can be looked up through
	    // getHeader().
	    addHeader(R.layout.favor_search_bar);
	    final EditText editSearch = (EditText)getHeader().findViewById(R.id.txt_search);
	    final CheckBox ckCollect = (CheckBox)getHeader().findViewById(R.id.ck_collect);
	    ckCollect.setChecked(false);
	    getHeader().requestFocus();
	    // Starts the asynchronous load; the adapter becomes the list adapter only when that load
	    // finishes, so the listeners below are attached before any data arrives.
	    loadAllContact();
	    
	    ckCollect.setOnClickListener(new View.OnClickListener() {  
	        public void onClick(View v) {  
	        	ckCollect.setChecked(ckCollect.isChecked()); 
	        	// Filters with the current search text, so toggling keeps the typed query applied;
	        	// checked shows starred contacts only.
	        	if (ckCollect.isChecked()){
	        		mAdapter.showStared(editSearch.getText().toString()); 
	        	}else{
	        		mAdapter.showAll(editSearch.getText().toString());
	        	}
	        	mAdapter.notifyDataSetChanged();
	        }
	    });
	    
	    editSearch.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each keystroke refilters by spelling; the check box state is not consulted here.
				mAdapter.showSpell(s.toString());
				mAdapter.notifyDataSetChanged();
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void afterTextChanged(Editable s) {}
		});
	    
	    mAdapter.notifyDataSetChanged();
	    initListIndex();
	    getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position includes the search header row, so the header count is subtracted to
				// get the adapter index; e.g. with one header, tapping row 3 reads item 2.
				FavorInfo finfo = (FavorInfo)mAdapter.getItem(position - getListView().getHeaderViewsCount());
				// Clears the cached photo and the loaded flag so the adapter loads this contact's
				// image again after the viewer returns.
				finfo.cinfo.setImage(null);
				finfo.hasLoad = false;
				// Opens the system contact viewer for this contact id through the contacts content
				// URI.
				Intent intent = new Intent(Intent.ACTION_VIEW, 
						Uri.parse("content://com.android.contacts/contacts/" + finfo.cinfo.getPhoneCid()));
				startActivityForResult(intent, REQUEST_EDIT_CONTACT);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case REQUEST_EDIT_CONTACT:
			// Redraws the rows after the viewer returns, whatever the result code, so the cleared
			// images are reloaded.
			mAdapter.notifyDataSetChanged();
			break;
		}
	}
	
	private void initListIndex() {
	    mListIndexer = (ListView)findViewById(R.id.list_letter_index);
	    mListIndexer.setOnTouchListener(mListIndexListener);
	    mListIndexer.setDivider(null);
	    mListIndexer.setFocusable(false);
	    mTxtIndexerView = (TextView)findViewById(R.id.txt_letter_index);
	    // The indexer adapter receives the main list's height as it is at the moment of this call.
	    IndexerListAdapter indexerAdapter = new IndexerListAdapter(this, R.layout.indexer_list_item,this.getListView().getHeight());
	    mListIndexer.setAdapter(indexerAdapter); 
	}
	
	/**
	 * Turns touches on the letter column into list jumps. A press or drag over a letter shows that
	 * letter in the overlay text and scrolls to the first contact under it. Lifting the finger, or
	 * touching outside any letter, hides the overlay again.
	 */
	private class OnIndexerTouchListener implements View.OnTouchListener {

		public boolean onTouch(View v, MotionEvent event) {
			boolean ret = false;
			int mX = (int)event.getX();
	        int mY = (int) event.getY();
	        // Both views are set in initListIndex; before that the touch is not consumed.
	        if (mListIndexer == null || mTxtIndexerView == null) {
	            return ret;
	        }
	        int itemPos = mListIndexer.pointToPosition(mX, mY);

	        // A touch outside any letter row, such as below the last letter, hides the overlay and
	        // clears the highlight.
	        if (itemPos == ListView.INVALID_POSITION) {
	            mTxtIndexerView.setVisibility(View.GONE);
	            mListIndexer.setBackgroundColor(FavorEditActivity.this.getResources().getColor(R.color.transparent));
	            ret = true;
	        } else {
	            if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
	                String strIndexerName = (String)mListIndexer.getAdapter().getItem(itemPos);         
	                mTxtIndexerView.setText(strIndexerName);
	                mTxtIndexerView.setVisibility(View.VISIBLE);
	                mListIndexer.setBackgroundColor(FavorEditActivity.this.getResources().getColor(R.color.list_indexer_moving));
	                // -1 means no contact starts with this letter, so the list stays put;
	                // otherwise the header offset is added, e.g. one header and nPos 5 selects row
	                // 6.
	                int nPos = mAdapter.getPositionByIndexerLetter(strIndexerName);
	                if (nPos != -1) {
	                    getListView().setSelection(getListView().getHeaderViewsCount() + nPos);
	                }
	            }
	            else {
	                // Any other action, such as ACTION_UP or ACTION_CANCEL, hides the overlay.
	                mTxtIndexerView.setVisibility(View.GONE);
	                mListIndexer.setBackgroundColor(FavorEditActivity.this.getResources().getColor(R.color.transparent));
	            }

	            // Once both views exist, every touch is consumed, so the letter column itself
	            // never scrolls.
	            ret = true;
	        }
			return ret;
		}
		
	}
	
	private void loadAllContact() {
		// isLoading keeps a second loader from starting while one runs; startLoading also shows
		// the wait dialog.
		if (!isLoading()) {
			startLoading();
			new Thread() {
				public void run() {
					// Must run before the items are built, because each FavorInfo copies its count
					// from mStarCount.
					getStarCount();
					ArrayList<ContactInfo> contactInfos = ContactHelper.getInstance(FavorEditActivity.this).getAllMembers(false);
					final Vector<FavorInfo> favorInfos = new Vector<FavorInfo>();
					// 用于star的值得初始化
					for (ContactInfo cinfo : contactInfos) {
						FavorInfo finfo = new FavorInfo();
						finfo.cinfo = cinfo;
						// Stores the first-letter pinyin spelling of the full name, which the
						// search box filters on.
						finfo.setSpell(PinyinHelper.convertChineseOnlyFirstSpell(cinfo.getFullName()));
						// 从sharedPrefernce里面取值
						if(mStarCount.containsKey(finfo.cinfo.getPhoneCid())){
							// Contacts with no saved entry keep FavorInfo's default starCount.
							finfo.starCount = mStarCount.get(finfo.cinfo.getPhoneCid());
						}
						favorInfos.add(finfo);
					}
					// 排序
					sortContactBySort(favorInfos);
					
					// Adapter and list changes have to happen on the UI thread, so the sorted
					// vector is posted through mHandler; stopLoading also runs there and hides the
					// wait dialog.
					mHandler.post(new Runnable() {				
						public void run() {
							FavorEditActivity.this.mAdapter.setItems(favorInfos);
							FavorEditActivity.this.setListAdapter(mAdapter);
							stopLoading();
						}
					});
				}
			}.start();
		}
	}
	
	protected void startLoading() {
		super.startLoading();
		AlertDialogs.ShowWaitDialog(getString(R.string.dlg_reading), this, true);
	}
	
	protected void stopLoading() {
		super.stopLoading();
		AlertDialogs.HideWaitDialog();
	}

	protected void onDestroy() {
		super.onDestroy();
	}
	
	protected void onPause() {
		// Skipped while a load is running, when the adapter's items may not be set yet; the save
		// runs on its own thread so pausing does not wait for it.
		if(!isLoading()){
			new Thread(){
				public void run(){
					saveStarCount();
				}
			}.start();
		}
		super.onPause();
	}
	
	/**
	 * 保存star的值到sharedpreference里面去
	 */
	public synchronized void saveStarCount(){
		// Synchronized so that saver threads from repeated pauses do not interleave. It writes
		// cid:count pairs, each followed by a comma, for favored contacts only. E.g. ids 12 and 40
		// with counts 3 and 0 give 12:3,40:0, which replaces the whole favor_count value.
		String strResult = "";
		for(FavorInfo info : mAdapter.mAllItems){
			if(info.cinfo.isFavored()){
				strResult = strResult + info.cinfo.getPhoneCid() + ":"+info.starCount + ",";
			}
		}
		ConfigHelper.GetInstance(FavorEditActivity.this).saveKey("favor_count", strResult);
		ConfigHelper.GetInstance(FavorEditActivity.this).commit();
	}
	
	/**
	 * 从sharedpreference读取star的值
	 */
	public void getStarCount(){
		String starsStr = ConfigHelper.GetInstance(this).loadKey("favor_count");
		// A missing or empty value leaves mStarCount unchanged.
		if(starsStr == null || starsStr.length() == 0){
			return;
		}
		// String.split drops the empty piece after the final comma, and empty pieces are skipped
		// anyway. Each remaining piece splits into an id and a count, so 12:3 maps 12 to 3, and a
		// later duplicate id overwrites the earlier count.
		String[] starsArray = starsStr.split(",");
		for(int i = 0; i < starsArray.length; i++){
			if(starsArray[i].length() != 0){
				String[] star = starsArray[i].split(":");
				long id = Long.valueOf(star[0]);
				int count = Integer.valueOf(star[1]);
				mStarCount.put(id, count);
			}
		}
	}
	
	protected void onResume() {
		super.onResume();
	}

	protected void onStart() {
		super.onStart();
	}

	protected void onStop() {
		super.onStop();
	}

	/**
	 * The scroll and paging hooks stay empty because loadAllContact fetches the whole contact list
	 * in one pass.
	 */
	@Override
	protected void onScrollBottom() {
		
	}

	@Override
	protected void onScrollTop() {
		
	}

	@Override
	protected void loadNewData() {}
	
	@Override
	protected void loadOldData() {}
}
