/*
 * Shows a grid of skin themes with two tabs: themes owned locally and a server catalogue loaded
 * page by page. The enabled state of the my-skin button records which tab is showing (disabled
 * means owned), and isMy reads it back. Catalogue pages are fetched on a worker thread and merged
 * on the UI thread through mHandler. Reaching the bottom of the grid asks for the next page until
 * a short page marks the end. Tapping an item hands the active list and position to
 * SkinPayActivity.
 */
package net.jaltatra.alipay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.waps.AppConnect;
import com.waps.UpdatePointsNotifier;

import java.util.ArrayList;

import net.jaltatra.R;
import net.jaltatra.alipay.Products.ProductDetail;
import net.jaltatra.utils.AbsSdk;
import net.jaltatra.utils.AlertDialogs;
import net.jaltatra.utils.BitmapToolkit;
import net.jaltatra.utils.HttpToolkit;
import net.jaltatra.utils.JaltaTraSdk;
import net.jaltatra.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public  class SkinGridActivity extends Activity
		implements
			AdapterView.OnItemClickListener ,UpdatePointsNotifier,View.OnClickListener{
	static String TAG = "SkinGridActivity";
	GridView mGridView= null;
	ProductListAdapter mAdapter = null;
	/**
	 * Catalogue tab data: the mListIn entries first, followed by server items; mListIn holds the
	 * locally added entries, which the paging offset subtracts.
	 */
	ArrayList<ProductDetail> mListAll = new ArrayList<ProductDetail>();
	ArrayList<ProductDetail> mListMy = new ArrayList<ProductDetail>();
	ArrayList<ProductDetail> mListIn = new ArrayList<ProductDetail>();
	

	/**
	 * Page size; a page with fewer items than this sets isEnd.
	 */
	int count = 20;
	int order = 0;
	private boolean isLoading = false;
	/**
	 * Starts true, so scrolling fetches nothing before the first catalogue request.
	 */
	private boolean isEnd = true;
    private AlertDialog mLoadingDialog = null;
    /**
     * Paid package names joined with ";", appended while parsing and logged.
     */
    private String mPayedThemes = "";
		
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		Log.v(TAG, "onCreate");

		setContentView(R.layout.pay_skins_grid);
		findViewById(R.id.btn_my_skin).setOnClickListener(this);
		findViewById(R.id.btn_buy_skin).setOnClickListener(this);
		mGridView= (GridView) findViewById(R.id.skin_grid_view);
		TextView btnGetMoreScore = (TextView) findViewById(R.id.btn_get_more_score);
		btnGetMoreScore.setVisibility(View.VISIBLE);
		btnGetMoreScore.setOnClickListener(this);
		if (Utils.isChina(this)) {
			btnGetMoreScore.setText(Html.fromHtml(
					getString(R.string.theme_get_score)+
				   Utils.getTextHtmlFormat("--"+getString(R.string.theme_download_to_get_score),"#1e85b4",-2)));
		} else {
			btnGetMoreScore.setText(getString(R.string.theme_more));
			((View) findViewById(R.id.btn_my_skin).getParent()).setVisibility(View.GONE);;
		}
		
		// Opens on the owned tab, so isMy is true at start.
		showMyProductList();

		mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
		        // True whenever the last item is visible, including when the whole list fits on
		        // screen. onScrollBottom and the isLoading flag keep repeated calls from stacking
		        // requests.
		        if (firstVisibleItem + visibleItemCount == totalItemCount) {
					Log.i(TAG,"onScrollBottom");
		        	onScrollBottom();
		        }
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Items' install, buy or use state may have changed while another screen was open.
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
		getScore();
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	private Handler mHandler = new Handler();


	/**
	 * Only in China; the placeholder title stays until getUpdatePoints or getUpdatePointsFailed
	 * replaces it.
	 */
	private void getScore() {
		if (Utils.isChina(this)) {
			TextView tv = (TextView) findViewById(R.id.text_title);
			tv.setText(getString(R.string.dlg_reading));
			AppConnect.getInstance(this).getPoints(this);
		}
	}

	private void showAllProductList() {
		// Without a network a dialog is shown, but the tab still switches.
		if (HttpToolkit.getActiveNetWorkName(this) == null) {
			AlertDialogs.ConnectNetWork(this);
		} 
		
		findViewById(R.id.btn_my_skin).setEnabled(true);
		findViewById(R.id.btn_buy_skin).setEnabled(false);
		mAdapter = new ProductListAdapter(this,mListAll);
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(this);
		// First visit only: the built-in theme, with its two-language title, is added to mListIn
		// and copied into mListAll before the first page is requested. Later visits reuse the
		// loaded list.
		if (mListAll.size() == 0) {
			ProductDetail p = new ProductDetail(Products.PACKET_DEFAULT,"蓝色泡泡_Blue Bubble","蓝色泡泡_Blue Bubble",0,0,0);
			mListIn.add(p);
			mListAll.addAll(mListIn);
			getOldProduct();
		}
		
	}

	public void getOldProduct() {
		if (!isLoading) {
			startLoading();
			new Thread() {
				public void run() {
					// The offset skips local entries, e.g. 1 local + 20 fetched = 21 items gives
					// from = 20.
					final ArrayList<ProductDetail> list = getProducts(mListAll.size()-mListIn.size() , count, order);
					isEnd = list.size() != count;
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							// The list is only appended here on the UI thread, so the next offset
							// reflects a page only after this runnable runs.
							stopLoading();
							mListAll.addAll(list);
							mAdapter.notifyDataSetChanged();
						}
					});
				}
			}.start();	
		}
		
			
					
	}


	private void onScrollBottom() {
		if (!isMy() && !isEnd) {
			getOldProduct();
		}
			
	}
	/**
	 * Only one dialog is shown at a time; exceptions from showing it are logged and ignored.
	 */
	private void startLoading() {
		isLoading = true;
		try{
	        if (mLoadingDialog == null) {
	            mLoadingDialog = new AlertDialog.Builder(this).setTitle(getString(R.string.dlg_reading)).show();
	        }
		} catch (Exception e) {
			Log.e(TAG,e.toString());
		}
    }
	
    private synchronized void stopLoading() {
    	isLoading = false;
    	try{
	        if (mLoadingDialog != null) {
	        	mLoadingDialog.dismiss();
	            mLoadingDialog = null;
	        }
    	} catch (Exception e) {
    		Log.e(TAG,e.toString());
    	}

    }

	/**
	 * Blocking network call run from the worker thread. It returns an empty list on a non-OK
	 * result, and a parse error keeps the items already parsed. The error toast is posted because
	 * this runs off the UI thread.
	 */
	public ArrayList<ProductDetail> getProducts(int from, int count, int order) {
		JaltaTraSdk sdk = new JaltaTraSdk();
		final AbsSdk.SdkResult result = sdk.getProducts(from, count, order);
		ArrayList<ProductDetail> productlist = new ArrayList<ProductDetail>();
		if (result.ret == JaltaTraSdk.HTTP_OK) {
			try {
				JSONObject jRoot = new JSONObject(result.response);
				 
				JSONArray jArray = jRoot.optJSONArray("data");
				// A missing "data" array makes jArray null; the resulting exception is caught
				// below, leaving an empty list.
				for (int i = 0; i < jArray.length(); i++) {
					ProductDetail pd = new ProductDetail(jArray.getJSONObject(i));
					productlist.add(pd);
					
					if (!pd.isFree(getApplicationContext())) {
						mPayedThemes += pd.packetName+";";
					}
				}
				
				Log.i(TAG,"themes "+mPayedThemes);
			} catch (Exception e) {
				Log.i(TAG,e.toString());
			}
			
		} else {
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					Toast.makeText(SkinGridActivity.this, " get theme error : "+result.ret, Toast.LENGTH_SHORT).show();
				}
			});
		}
		return productlist;
	}

	/**
	 * Rebuilds the owned list from the package manager each time the tab is shown.
	 */
	private void showMyProductList() {
		findViewById(R.id.btn_my_skin).setEnabled(false);
		findViewById(R.id.btn_buy_skin).setEnabled(true);
		Products products = new Products();
		mListMy = products.getMyProductinfo(this);
		mAdapter = new ProductListAdapter(this,mListMy);
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(this);
		mAdapter.notifyDataSetChanged();
	}	




	private boolean isMy() {
		return !findViewById(R.id.btn_my_skin).isEnabled() ;
	}
		
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Passes the list that backs the visible adapter, so position indexes the same item.
		SkinPayActivity.setProductInfo(isMy() ? mListMy : mListAll,  position );
		startActivity(new Intent(this, SkinPayActivity.class));
	}
 
	@Override
	public void getUpdatePoints(String myScore, final int points) {
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				TextView tv = (TextView) findViewById(R.id.text_title);
				String account = getString(R.string.account)+":";
				String score =  points+getString(R.string.score);
				
				String html = account+Utils.getTextHtmlFormat(score,"#ffd555",0);
				Log.i(TAG,html);
				tv.setText(Html.fromHtml(html));
			}
		});
	}

	@Override
	public void getUpdatePointsFailed(String error) {
		// On failure the title shows the network-error text instead of the points.
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						TextView tv = (TextView) findViewById(R.id.text_title);
						tv.setText(getString(R.string.error_net_work));
					}
				});
			}
		});
		
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// Deletes the DIR_LIVE files through deleteAll and clears the bought key of every loaded
		// catalogue theme.
		case R.id.btn_reset:
			BitmapToolkit dd = new BitmapToolkit(BitmapToolkit.DIR_LIVE,"","","","");
			dd.deleteAll();
			for (ProductDetail info : mListAll) {
				info.resetBuy(this);
			}
			break;
		case R.id.btn_my_skin:
			showMyProductList();
			break;
		case R.id.btn_buy_skin:
			showAllProductList();
			break;
		case R.id.btn_get_more_score:
			// In China this opens the offer wall for earning points and logs an analytics event.
			// Elsewhere it starts a market search if some app handles it, and otherwise shows a
			// toast.
			if (Utils.isChina()) {
				AppConnect.getInstance(this).showOffers(this);
				
				 MobclickAgent.onEvent(this, TAG, "btn_get_more_score");
			}else {
				Intent i = new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://search?q=live pub:Example Studio"));
				if (Utils.isExistIntent(this, i)) {
					startActivity(i);
				} else {
					Toast.makeText(this,"You did not installed Android Market", Toast.LENGTH_SHORT).show();
				}
	
			}
		}
	}
	

 

}
