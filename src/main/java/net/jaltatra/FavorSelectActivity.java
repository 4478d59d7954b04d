/*
 * Shows starred contacts in a list where a tap dials and a long press opens messaging, with
 * buttons to the system contacts app, the dialer and FavorEditActivity. onCreate fills
 * FavorContactAdapter with ContactHelper's starred members. When ContactHelper's dirty flag is
 * set, onResume rereads them and starts LoadInfoThread, which loads details in the background and
 * signals mHandler to refresh the adapter. mLstPhone and mLstPhoneType hold the numbers and labels
 * of the contact last pressed, shared between the click handlers and their number-picking dialogs.
 * Lifecycle calls and list events are reported to MobclickAgent.
 */
package net.jaltatra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;

import net.jaltatra.adapter.FavorContactAdapter;
import net.jaltatra.data.ContactHelper;
import net.jaltatra.data.ContactInfo;

public class FavorSelectActivity extends Activity implements View.OnClickListener {
	private static String TAG = "FavorSelectActivity";
	private final int MENU_ID_EDIT_CONTACT = 1;
	private final int MENU_ID_OPTION = 2;
	private Button mBtnAddFavor;
	private ViewGroup mBtnToAllContact = null;
	private ViewGroup mBtnToSystemDial = null;
	private FavorContactAdapter mAdapterContact;	
	private ArrayList<String> mLstPhone;
	private ListView listView;
	private ArrayList<String> mLstPhoneType;
	private final int MSG_GET_INFO_FINISH = 1;
	private ViewGroup mLayoutUnchosen;
	/**
	 * On MSG_GET_INFO_FINISH it rereads the starred members, so the rows show the details
	 * LoadInfoThread has just loaded.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_GET_INFO_FINISH:
				if (mAdapterContact != null) {
					mAdapterContact.setDataArray(ContactHelper.getInstance(
							getApplicationContext()).getAllStarredMember());
				}
				break;
			}		
		}
	};
	
    /** Called when the activity is first created. */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.favor_select);

        MobclickAgent.onError(this);
        mBtnToAllContact = (ViewGroup)findViewById(R.id.btn_to_all);
        mBtnToAllContact.setOnClickListener(this);
        mBtnToSystemDial = (ViewGroup)findViewById(R.id.btn_to_dial);
        mBtnToSystemDial.setOnClickListener(this);
    	
        listView = (ListView) findViewById(R.id.lst_favor);
		// The adapter starts with the starred members known at creation; onResume and mHandler
		// replace its data later.
		mAdapterContact = new FavorContactAdapter(
				this, R.layout.favor_contact_list_item, ContactHelper.getInstance(
						this).getAllStarredMember());
		listView.setAdapter(mAdapterContact);
		listView.setOnItemClickListener(new OnFavorListItemClick());
		listView.setOnItemLongClickListener(new OnFavorListItemLongClick());
		listView.setOnScrollListener(new OnFavorScrallListener());
		mLayoutUnchosen = (ViewGroup)findViewById(R.id.layout_choose_favor);
		mBtnAddFavor = (Button)findViewById(R.id.btn_choose_favor);
		mBtnAddFavor.setOnClickListener(this);
	}
	
	/**
	 * description 每次激活FavorSelectActivity的时候，更新ListView
	 */
	protected void onResume() {
		super.onResume();
		// The starred list is reread only when ContactHelper reports its contact data as changed.
		if (ContactHelper.getInstance(this).getContactDirtyFlag()) {
			mAdapterContact.setDataArray(ContactHelper.getInstance(this)
					.getAllStarredMember());
		}
		
		// An empty list shows the prompt layout, whose button opens FavorEditActivity.
		if(mAdapterContact.getCount()==0){
			mLayoutUnchosen.setVisibility(View.VISIBLE);
		}else{
			mLayoutUnchosen.setVisibility(View.GONE);
		}
		
		// The same flag is checked again to start background loading; the thread reports back to
		// mHandler with MSG_GET_INFO_FINISH.
		if (ContactHelper.getInstance(this).getContactDirtyFlag()) {
			LoadInfoThread t = new LoadInfoThread(mHandler, MSG_GET_INFO_FINISH);
			t.start();
		}
        MobclickAgent.onResume(this);
	}

	/**
	 * Loads starred-member details off the UI thread, waits 100 ms, then sends the given message
	 * code to the given handler.
	 */
	private class LoadInfoThread extends Thread {
		private Handler mHandler = null;
		private int mMsgCode = 0;

		public LoadInfoThread(Handler hForFinish, int nMsgCode) {
			super();
			mHandler = hForFinish;
			mMsgCode = nMsgCode;
		}

		@Override
		public void run() {
			ContactHelper.getInstance(FavorSelectActivity.this).loadInfoForStarredMember();
			try {
				sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// With a null handler the thread finishes without sending any notification.
			if (mHandler != null) {
				mHandler.sendEmptyMessage(mMsgCode);
			}
		}
	}
	
	/**
	 * description Activity Pause
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
        MobclickAgent.onPause(this);
	}
	
    /**
     * The menu is cleared and both entries are added again each time it is shown, so no item
     * appears twice.
     */
    public boolean onPrepareOptionsMenu(Menu menu) { 
		  menu.clear(); 
		  menu.add(0, MENU_ID_EDIT_CONTACT, 0, R.string.menu_edit_favor).setIcon(android.R.drawable.ic_menu_edit); 
		  menu.add(0, MENU_ID_OPTION, 0, R.string.menu_option).setIcon(android.R.drawable.ic_menu_preferences);
		  return true;
     }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) { 
    	switch(item.getItemId())
    	{
    	case MENU_ID_EDIT_CONTACT:
    		Intent i = new Intent(FavorSelectActivity.this,FavorEditActivity.class);    		
    		startActivity(i);
    		break;
    	case MENU_ID_OPTION:
    		Intent option = new Intent(FavorSelectActivity.this,MyWidgetOption.class);
    		startActivity(option);
    		break;
    	default:
    		// Unknown ids return false, so the framework can handle them.
    		return false;
    	}
    	return true;
    }

	/**
	 * A tap fetches the row's contact again by id to get its numbers. A single number is called at
	 * once, several numbers open a picker, and no numbers does nothing.
	 */
	private class OnFavorListItemClick implements AdapterView.OnItemClickListener {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// 4.友盟监控
	        MobclickAgent.onEvent(FavorSelectActivity.this, "FavorList", "Dial");
			ContactInfo contactInfo = mAdapterContact.getItem(position);
			long cid = contactInfo.getPhoneCid();
			// A contact id of 0 ignores the tap.
			if( cid != 0 )
			{
				contactInfo = ContactHelper.getInstance(getApplicationContext()).getContact(cid);
				if (contactInfo != null) {
					mLstPhone = contactInfo.getPhoneNumber();
					mLstPhoneType = contactInfo.getPhoneType();
					try {
						if ((mLstPhone.size() <= 0)) {
							return;
						}
						if (mLstPhone.size() == 1) {
							String strNumber = mLstPhone.get(0);
							Intent intentCall = new Intent(Intent.ACTION_CALL,
									Uri.parse("tel:" + strNumber));
							intentCall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intentCall);
						}
						if (mLstPhone.size() > 1) {
							boolean bError = false;
							// If numbers and labels differ in count, labels are dropped and only
							// the numbers are listed, so the loop never reads past the label list;
							// e.g. labels Home and Work with numbers a and b give the items "Home:
							// a" and "Work: b".
							if (mLstPhone.size() != mLstPhoneType.size()) {
								Log.e(TAG,
										"phone number size not equal to phone number type size");
								bError = true;
							}
							ArrayList<String> lstNumber = new ArrayList<String>();
							for (int i = 0; i < mLstPhone.size(); i++) {
								String s = bError ? ("")
										: (mLstPhoneType.get(i) + ": ");
								s += mLstPhone.get(i);
								lstNumber.add(s);
							}
							AlertDialog.Builder builder = new AlertDialog.Builder(
									FavorSelectActivity.this);
							builder.setTitle(R.string.dial_select_dlg_title);
							String[] strNumberItem = new String[lstNumber.size()];
							lstNumber.toArray(strNumberItem);
							builder.setItems(strNumberItem,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int which) {
											// which indexes mLstPhone in the same order the dialog
											// items were built.
											String strNumber = mLstPhone
													.get(which);
											Intent intentCall = new Intent(
													Intent.ACTION_CALL,
													Uri.parse("tel:"
															+ strNumber));
											intentCall
													.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											startActivity(intentCall);
										}
									});
							AlertDialog dlgSelect = builder.create();
							dlgSelect.show();
						}
					} catch (Exception ex) {
						Log.e(TAG, ex.toString());
					}
				}
			}
		}
		
	};
	
	/**
	 * A long press follows the same lookup as a tap but opens a messaging screen instead of
	 * calling; it returns true on every path, so the long press is always consumed.
	 */
	private class OnFavorListItemLongClick implements AdapterView.OnItemLongClickListener {

		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			// 5.友盟监控
	        MobclickAgent.onEvent(FavorSelectActivity.this, "FavorList", "SMS");
			ContactInfo contactInfo = mAdapterContact.getItem(position);
			long cid = contactInfo.getPhoneCid();
			if( cid != 0 )
			{
				contactInfo = ContactHelper.getInstance(getApplicationContext()).getContact(cid);
				if (contactInfo == null) {
					return true;
				}
				mLstPhone = contactInfo.getPhoneNumber();
				mLstPhoneType = contactInfo.getPhoneType();
				// With no numbers the long press is still consumed and nothing opens.
				if (mLstPhone.size() <= 0) {
					return true;
				}
				if (mLstPhone.size() == 1) {
					String strNumber = mLstPhone.get(0);

					Intent intentSms = new Intent(Intent.ACTION_SENDTO,
							Uri.parse("sms:" + strNumber));
					intentSms.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intentSms);
				}
				if (mLstPhone.size() > 1) {
					boolean bError = false;
					if (mLstPhone.size() != mLstPhoneType.size()) {
						Log.e(TAG,
								"phone number size not equal to phone number type size");
						bError = true;
					}
					ArrayList<String> lstNumber = new ArrayList<String>();
					for (int i = 0; i < mLstPhone.size(); i++) {
						String s = bError ? ("") : (mLstPhoneType.get(i) + ": ");
						s += mLstPhone.get(i);
						lstNumber.add(s);
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(
							FavorSelectActivity.this);
					builder.setTitle(R.string.dial_select_dlg_title);
					String[] strNumberItem = new String[lstNumber.size()];
					lstNumber.toArray(strNumberItem);
					builder.setItems(strNumberItem,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Like the dial picker, which maps straight to the number at
									// the same position in mLstPhone.
									String strNumber = mLstPhone.get(which);
									Uri smsToUri = Uri.parse("smsto:"
											+ strNumber);
									Intent intentSms = new Intent(
											Intent.ACTION_SENDTO, smsToUri);
									intentSms.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(intentSms);
								}
							});
					AlertDialog dlgSelect = builder.create();
					dlgSelect.show();
					return true;
				}
			}
			return true;
		}
		
	};		
	
	/**
	 * Passes a flinging flag to the adapter through setScrolling and redraws all rows once the
	 * fling ends.
	 */
	private class OnFavorScrallListener implements AbsListView.OnScrollListener {
		private boolean mIsScrolling = false;
		
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Only a fling counts as scrolling; a finger-driven scroll or the idle state clears
			// the flag and triggers the redraw.
			if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
				mIsScrolling = true;
			} else {
				mIsScrolling = false;
			}
			mAdapterContact.setScrolling(mIsScrolling);
			if (!mIsScrolling) {
				mAdapterContact.notifyDataSetChanged();
			}
		}
		
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {}
	}

	/**
	 * One handler serves the add-favorites button and the two shortcut layouts, chosen by view id;
	 * any failure to start an activity is logged.
	 */
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			case R.id.btn_choose_favor:
				Intent intent = new Intent(FavorSelectActivity.this,FavorEditActivity.class);
				startActivity(intent);
				break;
			case R.id.btn_to_all:
				intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Views the system contacts list.
				intent.setData(ContactsContract.Contacts.CONTENT_URI);
				startActivity(intent);
				break;
			case R.id.btn_to_dial:
				// Opens the dialer, launched in a new task because of FLAG_ACTIVITY_NEW_TASK.
				intent = new Intent(Intent.ACTION_CALL_BUTTON);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				break;
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
		}		
	}

}
