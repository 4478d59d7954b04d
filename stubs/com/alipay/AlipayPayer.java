/*
 * Stand-in for the Alipay payer, an outside billing service that is not rebuilt. It takes an
 * order ("key=value" pairs joined by '&') and answers with a result of the same form:
 * status=PAID or status=CANCELLED, the order's out_trade_no and a memo. It always answers
 * cancelled (unpaid) unless a test's own call to setPayForTest(true) lets it pay.
 */
package com.alipay;

import java.util.HashMap;
import java.util.Map;

public final class AlipayPayer {
    public static final String STATUS_PAID = "PAID";
    public static final String STATUS_CANCELLED = "CANCELLED";

    private static boolean sPay = false;

    private AlipayPayer() {
    }

    /** For tests only: makes the payer pay (true) or cancel (false) from now on. */
    public static synchronized void setPayForTest(boolean pay) {
        sPay = pay;
    }

    public static synchronized String pay(String orderInfo) {
        String tradeNo = parse(orderInfo).get("out_trade_no");
        if (tradeNo == null || tradeNo.length() == 0) {
            return "status=" + STATUS_CANCELLED + "&out_trade_no=&memo=no trade number in the order";
        }
        if (!sPay) {
            return "status=" + STATUS_CANCELLED + "&out_trade_no=" + tradeNo + "&memo=payment cancelled";
        }
        return "status=" + STATUS_PAID + "&out_trade_no=" + tradeNo + "&memo=payment done";
    }

    /** Splits "a=1&b=2" into its pairs. */
    public static Map<String, String> parse(String text) {
        Map<String, String> map = new HashMap<String, String>();
        if (text == null) {
            return map;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return map;
    }
}
