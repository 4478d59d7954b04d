package net.jaltatra.alipay;

import android.app.Activity;
import android.os.Handler;
import android.widget.Toast;

import com.alipay.AlipayPayer;

import java.util.Map;

import net.jaltatra.alipay.Products.ProductDetail;

/**
 * Hands a theme's order to the Alipay payer and reads its answer.
 */
public class AlipayUtil {
	static String TAG = "AlipayUtil";
	public static final int MSG_PAY_RESULT = 1;
	private static AlipayUtil sInstance = null;

	public static synchronized AlipayUtil getInstance(Activity activity) {
		if (sInstance == null) {
			sInstance = new AlipayUtil();
		}
		return sInstance;
	}

	/** The order: the product's title, description, price in RMB and its file name as trade number. */
	String getOrderInfo(ProductDetail product, Activity activity) {
		return "subject=" + product.getTitle()
				+ "&body=" + product.description
				+ "&total_fee=" + product.priceRMB
				+ "&out_trade_no=" + product.getFileName(activity);
	}

	public void pay(ProductDetail product, Handler handler, Activity activity) {
		String order = getOrderInfo(product, activity);
		BaseHelper.log(TAG, "pay " + order);
		String result = AlipayPayer.pay(order);
		handler.sendMessage(handler.obtainMessage(MSG_PAY_RESULT, result));
	}

	/** True only for a successful payment; otherwise the user is told why. */
	public boolean checkPayResult(String result, Activity activity) {
		Map<String, String> answer = AlipayPayer.parse(result);
		if (AlipayPayer.STATUS_PAID.equals(answer.get("status"))) {
			return true;
		}
		String memo = answer.get("memo");
		Toast.makeText(activity, memo != null ? memo : String.valueOf(result), Toast.LENGTH_LONG).show();
		return false;
	}
}
