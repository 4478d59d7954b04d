/*
 * Requests the theme list from the server at BASE_URL, which the jaltatra.theme_url system
 * property can override. getProducts sends the start position, count and sort order as query
 * parameters of a GET to PRODUCT. It returns the HttpWrap result unchanged.
 */
package net.jaltatra.utils;

import java.util.HashMap;
import java.util.Map;

public class JaltaTraSdk extends AbsSdk {
	// Setting jaltatra.theme_url points the theme server elsewhere.
	public static final String BASE_URL = System.getProperty("jaltatra.theme_url", "http://themes.example");
    public static final String PRODUCT = BASE_URL + "/info/theme/list";
    
    public static final int HTTP_OK				= 200;
    public static final int MSG_GET_SHOP		= 100;
    public static final int MSG_POST_SHOP		= 500;
    
    /**
	 * 获取商品列表
	 * @param from 商品开始的位置
	 * @param count 商品数量
	 * @param order 排序方式
	*/
    public SdkResult getProducts(int from, int count, int order) {
    	HttpWrap hw = new HttpWrap(METHOD_GET);
    	
    	hw.setFunction(PRODUCT);
    	// Each int is sent as its decimal string, so from=0 goes out as "0".
    	Map<String, String> urlParam = new HashMap<String, String>();
    	urlParam.put("from", String.valueOf(from));
    	urlParam.put("count", String.valueOf(count));
    	urlParam.put("order", String.valueOf(order));
    	
    	hw.setUrlParamMap(urlParam);
    	
    	return hw.doHttpMethod();
    }
}
