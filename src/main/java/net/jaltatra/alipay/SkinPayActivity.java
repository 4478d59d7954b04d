/*
 * Shows one skin from a static product list, lets the user step through it with prev/next, and
 * offers to buy it by Alipay, by AppConnect points or through an app-market search, or to install
 * and apply it once owned. setProductInfo must run before the activity resumes. onResume asks for
 * the point balance and calls showSkin, which clamps the shared index, redraws the views and picks
 * which buttons are visible. Point queries and spending report through UpdatePointsNotifier
 * callbacks that post UI work to mHandler. Alipay results arrive as messages on that same handler,
 * and both purchase paths end in onPayed.
 */
package net.jaltatra.alipay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.waps.AppConnect;
import com.waps.UpdatePointsNotifier;

import java.util.ArrayList;

import net.jaltatra.R;
import net.jaltatra.alipay.Products.ProductDetail;
import net.jaltatra.utils.AlertDialogs;
import net.jaltatra.utils.HttpToolkit;
import net.jaltatra.utils.Utils;

public class SkinPayActivity extends Activity implements View.OnClickListener, UpdatePointsNotifier {
	static String TAG = "SkinPayActivity";
	/**
	 * Static, so the position is shared by every instance and outlives the activity; only showSkin
	 * clamps it into range.
	 */
	private static int              mIndex        = 0;
	/**
	 * Null means no list was supplied, and showSkin then closes the activity.
	 */
	private static ArrayList<ProductDetail> sProductInfos = null;
	private AlipayUtil              mAlipay;
	/**
	 * Last balance passed to showScore; it stays 0 until a point reply arrives, so the score
	 * purchase compares against 0 before that.
	 */
	private int                     mScore = 0;
	private LinearLayout mContainPaypal;
	private Button mBtnPaypal;
	
	
	/**
	 * Stores the list reference and index as given; an out-of-range index is only corrected by the
	 * next showSkin.
	 */
	public static void setProductInfo(ArrayList<ProductDetail> info, int index) {
		sProductInfos = info;
		mIndex        = index;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "onCreate");
		setContentView(R.layout.pay_skins_detail);

		// All six buttons share onClick, which dispatches on the view id.
		findViewById(R.id.btn_prev).setOnClickListener(this);
		findViewById(R.id.btn_next).setOnClickListener(this);
		findViewById(R.id.btn_buy_by_alipay).setOnClickListener(this);
		findViewById(R.id.btn_buy_by_score).setOnClickListener(this);
		findViewById(R.id.btn_use).setOnClickListener(this);
		findViewById(R.id.btn_paypal).setOnClickListener(this);
	}
		
	private void showSkin() {
		// Without a list, finishes before any view is read or changed.
		if (sProductInfos == null) {
			finish();
			return;
		}

		// Clamps both ends, e.g. a list of 3 with index 5 becomes 2 and disables next; index -1
		// becomes 0 and disables prev.
		if (mIndex <= 0) {
			mIndex = 0;			
			findViewById(R.id.btn_prev).setEnabled(false);
		} else {
			findViewById(R.id.btn_prev).setEnabled(true);
		}

		if (mIndex >= sProductInfos.size() - 1) {
			mIndex  = sProductInfos.size() - 1;
			findViewById(R.id.btn_next).setEnabled(false);
		} else {
			findViewById(R.id.btn_next).setEnabled(true);
		}
		final ProductDetail pinfo = getCurrentProduct();
		TextView textName  = (TextView)  findViewById(R.id.text_name);
		final TextView textScore = (TextView)  findViewById(R.id.text_score);
		final TextView textMoney = (TextView)  findViewById(R.id.text_money);
		final ImageView image = (ImageView)  findViewById(R.id.image_skin);
		textName.setText(pinfo.getTitle());
		textMoney.setVisibility(pinfo.isFree(this) ? View.GONE : View.VISIBLE);
		textScore.setVisibility(pinfo.score == 0 ? View.GONE : View.VISIBLE);

		// 160 dp in pixels, e.g. density 2.0 gives 320; it is passed negated to both preview
		// calls.
		final float distance = 160 * getResources().getDisplayMetrics().density;
		String moneyPrefix;
		// Outside China both price labels are hidden, although the money text is still set with
		// the "$" prefix.
		if (Utils.isChina(this)) {
			textScore.setText(pinfo.score + getString(R.string.score) + " / " );
			moneyPrefix = "¥"; 
		} else {
			textScore.setVisibility(View.GONE);
			textMoney.setVisibility(View.GONE);
			moneyPrefix = "$";
		}
		textMoney.setText( moneyPrefix + pinfo.getPrice(this));
				
		// show a placeholder first, then load the real preview in the background
		image.setImageBitmap(pinfo.getDefaultPreview(this, (int) -distance));
		// Decodes the real preview off the UI thread and posts the result back through mHandler.
		// The reference check keeps a slow load from replacing the image after prev/next has moved
		// to another skin.
		new Thread() {
			@Override
			public void run() {
				final Bitmap preview = pinfo.getPreview(SkinPayActivity.this, (int) -distance);
				mHandler.post(new Runnable() {
					public void run() {
						if (pinfo == getCurrentProduct()) {
							image.setImageBitmap(preview);
						}
					}
				});
			}
		}.start();
		

		ImageView  action  = (ImageView) findViewById(R.id.btn_action);
		action.setImageResource(pinfo.getStatusIconID(this));
		
		TextView btnUse = (TextView) findViewById(R.id.btn_use);
		btnUse.setText(pinfo.getStatus(this));
		findViewById(R.id.btn_alipay).setVisibility(View.VISIBLE);
		// Owned or zero-price skins hide every buy control and show the use button instead.
		if (pinfo.isBuy(this) || pinfo.getPrice(this) == 0) {
			findViewById(R.id.btn_buy_by_alipay).setVisibility(View.GONE);
			findViewById(R.id.btn_buy_by_score).setVisibility(View.GONE);
			findViewById(R.id.btn_use).setVisibility(View.VISIBLE);
			findViewById(R.id.contian_paypal).setVisibility(View.GONE);
			
		} else {
			// Unowned skins show the Alipay area in China and the market container elsewhere,
			// never both.
			boolean isChina = Utils.isChina(this);			
			findViewById(R.id.btn_alipay).setVisibility(isChina ? View.VISIBLE : View.GONE);		
			findViewById(R.id.contian_paypal).setVisibility(isChina ? View.GONE : View.VISIBLE);
			findViewById(R.id.btn_buy_by_alipay).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_buy_by_score).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_use).setVisibility(View.GONE);
		}
		
		// Runs last so it overrides the branch above: the applied theme always gets a visible but
		// disabled use button.
		if (pinfo.isCurrentUsedTheme(this)) {
			findViewById(R.id.btn_buy_by_alipay).setVisibility(View.GONE);
			findViewById(R.id.btn_buy_by_score).setVisibility(View.GONE);
			findViewById(R.id.btn_use).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_use).setEnabled(false);
			findViewById(R.id.contian_paypal).setVisibility(View.GONE);
		} else {
			findViewById(R.id.btn_use).setEnabled(true);
		}
	}

		
	/**
	 * Only runs in China. The score button stays disabled until showScore re-enables it, which
	 * happens only when getUpdatePoints replies; a failure leaves it disabled.
	 */
	private void getScore() {	
		if (Utils.isChina(this) == false) {
			return;
		}
		TextView tv = (TextView) findViewById(R.id.text_title);
		tv.setText(getString(R.string.dlg_reading));
		findViewById(R.id.btn_buy_by_score).setEnabled(false);
		AppConnect.getInstance(this).getPoints(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes and consumes the key; other keys return false. AlixOnCancelListener calls
		// this with a null event, which is never read.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			BaseHelper.log(TAG, "onKeyDown back");
			finish();
			return true;
		}
		return false;
	}
	
	public void onClick(View v) {
		// Read before the switch, so for prev/next it is the item being left and goes unused.
		final ProductDetail itemInfo = getCurrentProduct();
		switch (v.getId()) {
		case R.id.btn_prev:
			mIndex--;
			showSkin();
			break;
		case R.id.btn_next:
			mIndex++;
			showSkin();
			break;
		case R.id.btn_buy_by_alipay: {
			// Both buy paths stop with a toast when Wi-Fi is off.
			if (HttpToolkit.isWifiEnable(this) == false) {
				Toast.makeText(this, "WIFI下才能购买", Toast.LENGTH_SHORT).show();
				break;
			}
			// Kept in a field because mHandler later calls checkPayResult on it for the result
			// message.
			mAlipay = AlipayUtil.getInstance(this);
			mAlipay.pay(itemInfo, mHandler, this);
			MobclickAgent.onEvent(this, TAG, "btn_buy_by_alipay" + itemInfo.getTitle());
			break;
		}
		case R.id.btn_buy_by_score:
		{
			if (HttpToolkit.isWifiEnable(this) == false) {
				Toast.makeText(this, "WIFI下才能购买", Toast.LENGTH_SHORT).show();
				break;
			}
			MobclickAgent.onEvent(this, TAG, "btn_buy_by_score" + itemInfo.getTitle());
			// E.g. balance 120 and price 100 asks to confirm and then calls payByScore; balance 80
			// offers the AppConnect offers screen to earn points.
			if (mScore >= itemInfo.score) {
				AlertDialogs.ConfirmClick(this,
						getString( R.string.theme_buy),
						getString( R.string.dlg_ok),
						getString( R.string.dlg_cancel),
						getString( R.string.theme_buy_score) + "\"" + itemInfo.getTitle() + "(" + itemInfo.score + getString(R.string.score) + ")" + "\"", 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								payByScore();
							}							
						});
			} else {
				AlertDialogs.ConfirmClick(this,
						getString( R.string.pay_get_point_free),
						getString( R.string.dlg_ok),
						getString( R.string.dlg_cancel),
						getString( R.string.theme_score_lack) + ","
						+ getString(R.string.theme_download_to_get_score),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								AppConnect.getInstance(SkinPayActivity.this).showOffers(SkinPayActivity.this);

							}

						});
			}
			break;
		}
			
		case R.id.btn_use: {
			// An installed skin is saved as used, and the redraw then shows the disabled use
			// button.
			if (itemInfo.isInstall(this)) {
				itemInfo.saveKeyThemeUsed(this);
				MobclickAgent.onEvent(SkinPayActivity.this, TAG , itemInfo.getTitle());
				showSkin();
			
				break;
			}
			// Free skins download through a direct call. Paid skins download on a worker thread
			// and install on the main thread only if the file then exists.
			if (itemInfo.isApkExit(this) == false) {
				Toast.makeText(this, getString(R.string.theme_download), Toast.LENGTH_SHORT).show();
				if (itemInfo.isFree(this)) {
					itemInfo.downloadApk(this);
				} else  {
					new Thread() {
						public void run() {
							itemInfo.downloadApk(SkinPayActivity.this);
							mHandler.post(new Runnable() {
								public void run() {
									if (itemInfo.isApkExit(SkinPayActivity.this)) {
										itemInfo.installApk(SkinPayActivity.this);
									}
								}
							});
						}
					}.start();
				}
			} else {
				itemInfo.installApk(this);
				Toast.makeText(this, getString(R.string.theme_install), Toast.LENGTH_SHORT).show();
				
			}
			break; 
		}
		case R.id.btn_paypal:{
			// Opens an app-market search by the skin's package name.
			Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("market://search?q=pname:" + itemInfo.packetName));   
			startActivity(intent);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Relies on a non-null list and on the index that showSkin last clamped.
	 */
	private ProductDetail getCurrentProduct() {
		return sProductInfos.get(mIndex);
	}

	/**
	 * Null is ignored. Otherwise marks the skin bought, starts its download and install, and
	 * redraws so the use button replaces the buy buttons.
	 */
	private void onPayed(ProductDetail info) {

		if (info != null)  {
			
			info.saveKeyBuyed(this);
			info.downloadAndInstallApk(this);
			showSkin();
		}
	}
	
	/**
	 * The non-cancelable dialog blocks navigation until spendPoints answers. The skin is captured
	 * first, so the callback credits the item shown when spending began. On success the returned
	 * balance goes to showScore.
	 */
	private void payByScore() {
		final Dialog dlg = new AlertDialog.Builder(this)
		.setTitle(getString(R.string.theme_buying))
		.setIcon(android.R.drawable.ic_dialog_info)
		.setCancelable(false)
		.show();
		

		final ProductDetail currentSkin = getCurrentProduct();
		AppConnect.getInstance(this).spendPoints(currentSkin.score, new UpdatePointsNotifier() {

			public void getUpdatePoints(String currencyName, final int score) {
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						dlg.dismiss();
						onPayed(currentSkin);
						showScore(score);						
					}
				});
			}

			public void getUpdatePointsFailed(final String error) {
				mHandler.post(new Runnable() {					
					@Override
					public void run() {
						dlg.dismiss();
						showError(error + " " + getString(R.string.error_net_work));						
					}
				});
			} 

		});
		
	}
	/**
	 * Built with the no-argument constructor during activity construction, so it runs on the main
	 * thread's looper. Only MSG_PAY_RESULT is handled, and it credits whatever product is current
	 * when the message arrives.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			String strRet = (String)msg.obj;
			switch (msg.what) {
			case AlipayUtil.MSG_PAY_RESULT:{//支付
				if (mAlipay.checkPayResult(strRet, SkinPayActivity.this)) {
					onPayed(getCurrentProduct());
				}

				BaseHelper.log(TAG, strRet);
			}
		}
		super.handleMessage(msg);
		}
	};

	/**
	 * Reply to getScore's getPoints call; the update is posted so the views change on the main
	 * thread.
	 */
	public void getUpdatePoints(String myScore, final int score) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				showScore(score);										
			}
		});
		
	}

	public void getUpdatePointsFailed(final String error) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				showError(error + " " + getString(R.string.error_net_work));						
			}
		});

	}
	
	/**
	 * Caches the balance for the score check, colours the number through Utils.getTextHtmlFormat
	 * and re-enables score buying.
	 */
	private void showScore(int score) {
		mScore = score;
		TextView tv = (TextView) findViewById(R.id.text_title);
		String account = getString(R.string.account) + ":" ;
		String strScore = score + getString(R.string.score);
		String html = account + Utils.getTextHtmlFormat(strScore, "#ffd555", 0);
		Log.i(TAG, html);
		tv.setText(Html.fromHtml(html));
		findViewById(R.id.btn_buy_by_score).setEnabled(true);
	}
	
	private void showError(String error) {
		TextView tv = (TextView) findViewById(R.id.text_title);
		tv.setText(error);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so coming back from the offers screen or the market refreshes the
		// balance and the buttons.
		getScore();
		showSkin();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onDestroy() {
		
		super.onDestroy();
		Log.v(TAG, "onDestroy");
	}


	/**
	 * Turns a dialog cancel into a back key press on the held activity, which finishes it.
	 */
	static class AlixOnCancelListener implements DialogInterface.OnCancelListener {
		Activity mcontext;
		AlixOnCancelListener(Activity context) {
			mcontext = context;
		}

		public void onCancel(DialogInterface dialog) {
			mcontext.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		}

	}

}
