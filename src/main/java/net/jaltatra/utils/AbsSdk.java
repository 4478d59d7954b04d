package net.jaltatra.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Base of the server SDKs: one HTTP call through HttpToolkit, its parameters sent in the URL.
 */
public abstract class AbsSdk {
	public static final int METHOD_GET = 0;

	public static class SdkResult {
		/** The HTTP status, or 0 when the request failed. */
		public int ret;
		public String response;

		public SdkResult(int ret, String response) {
			this.ret = ret;
			this.response = response;
		}
	}

	public class HttpWrap {
		private int mMethod;
		private String mFunction = "";
		private Map<String, String> mUrlParams;

		public HttpWrap(int method) {
			mMethod = method;
		}

		public void setFunction(String url) {
			mFunction = url;
		}

		public void setUrlParamMap(Map<String, String> params) {
			mUrlParams = params;
		}

		private String getUrl() throws UnsupportedEncodingException {
			StringBuilder sb = new StringBuilder(mFunction);
			if (mUrlParams != null) {
				char sep = mFunction.indexOf('?') < 0 ? '?' : '&';
				for (Map.Entry<String, String> e : mUrlParams.entrySet()) {
					sb.append(sep).append(URLEncoder.encode(e.getKey(), "UTF-8"))
							.append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
					sep = '&';
				}
			}
			return sb.toString();
		}

		public SdkResult doHttpMethod() {
			try {
				HttpToolkit http = new HttpToolkit(getUrl());
				int ret = (mMethod == METHOD_GET) ? http.DoGet() : http.DoPost();
				return new SdkResult(ret, http.GetResponse());
			} catch (UnsupportedEncodingException e) {
				return new SdkResult(0, null);
			}
		}
	}
}
