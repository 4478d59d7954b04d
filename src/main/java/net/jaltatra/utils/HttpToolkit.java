/*
 * Sends HTTP GET, POST, PUT and DELETE requests to one fixed URL through a fresh Apache
 * DefaultHttpClient per call, and downloads the URL as raw bytes or a Bitmap through
 * URLConnection. Every request method funnels into getResponseResult, which returns the status
 * code and stores the body text for GetResponse. A return of 0 means an exception occurred before
 * any status arrived.
 */
package net.jaltatra.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;

public final class HttpToolkit {
	public static final int SERVER_SUCCESS = HttpStatus.SC_OK;
	public static final int SERVER_SID_OUT_OF_DATE = HttpStatus.SC_UNAUTHORIZED;
	public static final int SERVER_SUCCESS_NOT_CONTENT = HttpStatus.SC_NO_CONTENT;
    private static final String TAG = "HttpToolkit";
    /**
     * Read timeout in milliseconds, applied only by the two URLConnection downloads.
     */
    private static final int TIMEOUT_MILLISEC = 30000;
	private String m_strURL;
	/**
	 * Assigned only once a body has been read completely, so after a failed call it still holds
	 * the previous call's text, or null.
	 */
	private String m_strResponse;

	public HttpToolkit(String strUrl) {
		m_strURL = strUrl;
	}

	public String getUrl() {
		return m_strURL;
	}

	public String GetResponse() {
		return m_strResponse;
	}

	/**
	 * The status code is taken before the body is read, so if reading throws, the code is still
	 * returned. Each line gets the system line separator appended, so a body "ok" is stored as
	 * "ok" plus one separator; bytes are decoded with InputStreamReader's default charset.
	 */
	private int getResponseResult(HttpClient client,HttpUriRequest request)
	{
		int responseCode = 0;
		BufferedReader in = null;
		try {
			HttpResponse response;
			response = client.execute(request);
			StatusLine status = response.getStatusLine();
			responseCode = status.getStatusCode();

			in = new BufferedReader(new InputStreamReader(response.getEntity()
					.getContent()));
			StringBuffer sb = new StringBuffer("");
			String line = "";
			String NL = System.getProperty("line.separator");
			while ((line = in.readLine()) != null) {
				sb.append(line + NL);
			}
			in.close();
			m_strResponse = sb.toString();
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Log.e(TAG, e.toString());
				}
			}
		}
		return responseCode;
	}
	
	/**
	 * A URL that cannot be parsed as a URI throws inside the try and yields 0.
	 */
	public int DoGet() {
		BufferedReader in = null;
		int nRet = 0;
		try {
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet();
			request.setURI(new URI(m_strURL));
			nRet = getResponseResult(client,request);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Log.e(TAG, e.toString());
				}
			}
		}
		return nRet;
	}

	public int DoPost(JSONObject jsonObject) {		
		return DoPost(null, jsonObject, false);
	}
	
	public int DoPost(ByteArrayEntity bytearray) {
		return DoPost(bytearray, null, false);
	}
	
	public int DoPost() {
		return DoPost(null, null, false);
	}
	
	/**
	 * The PUT overloads share DoPost's body handling and differ only in the isPut flag.
	 */
	public int DoPut(JSONObject jsonObject) {		
		return DoPost(null, jsonObject, true);
	}
	public int DoPut(ByteArrayEntity bytearray) {
		return DoPost(bytearray, null, true);
	}
	
	public int DoPut() {
		return DoPost(null, null, true);
	}
	
	/**
	 * If both bytearray and jsonObject are given, the JSON entity is set last and replaces the
	 * bytes; with neither, the request has no body. JSON is sent as UTF-8 with Content-Type
	 * application/json.
	 */
	public int DoPost(ByteArrayEntity bytearray, JSONObject jsonObject, boolean isPut) {
		BufferedReader in = null;
		int nRet = 0;
		try {
			HttpClient client = new DefaultHttpClient();
			HttpEntityEnclosingRequestBase request = null;
			if(isPut)
				request = new HttpPut(m_strURL);
			else
				request = new HttpPost(m_strURL);
			
			if (bytearray != null) {
				request.setEntity(bytearray);		
			}
			
			if (jsonObject != null) {
				StringEntity entity = new StringEntity(jsonObject.toString(), "UTF-8");
				entity.setContentType(new BasicHeader(
						"Content-Type", "application/json"));
				entity.setContentEncoding(new BasicHeader("Content-Encoding", "UTF-8"));
				request.setEntity(entity);
			}
			
			nRet = getResponseResult(client,request);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Log.e(TAG, e.toString());
				}
			}
		}
		return nRet;
	}
	
	public int DoDelete() {
		BufferedReader in = null;
		int nRet = 0;
		try {
			HttpClient client = new DefaultHttpClient();
			HttpDelete request = new HttpDelete(m_strURL);
			nRet = getResponseResult(client,request);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Log.e(TAG, e.toString());
				}
			}
		}
		return nRet;
	}

	/**
	 * Returns null on any exception or when BitmapFactory cannot decode the data.
	 */
	public Bitmap DownLoadBitmap() {
		InputStream is = null;
		Bitmap mBmp = null;
		try {
			URL url = new URL(m_strURL);
			URLConnection conn = url.openConnection();
			conn.setReadTimeout(TIMEOUT_MILLISEC);
			conn.connect();
			is = conn.getInputStream();
			mBmp = BitmapFactory.decodeStream(is);
			is.close();
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		return mBmp;
	}

	/**
	 * Returns null on failure and also for an empty body, because getBytes yields null rather than
	 * an empty array when nothing is read.
	 */
	public byte[] DownLoadBytes() {
		byte[] byteResult = null;
		InputStream is = null;
		try {
			URL url = new URL(m_strURL);
			URLConnection conn = url.openConnection();
			conn.setReadTimeout(TIMEOUT_MILLISEC);
			conn.connect();
			is = conn.getInputStream();
			byteResult = getBytes(is);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					Log.e(TAG, e.toString());
				}
			}
		}
		return byteResult;
	}

	/**
	 * Reads the stream to its end through one 1024000-byte buffer, copies each read into a chunk
	 * of exactly that length and totals the sizes, then writes the chunks into a stream presized
	 * to the total. Reads of 1000 and 500 bytes give two chunks, size 1500 and a 1500-byte result.
	 * The caller keeps ownership of is; it is not closed here.
	 */
	public static byte[] getBytes(InputStream is) throws Exception {
		byte[] data = null;
		byte[] buffer = null;
		Collection<byte[]> chunks = new ArrayList<byte[]>();
		int size = 0;
		int read = 0;
		buffer = new byte[1024000];
		while ((read = is.read(buffer)) != -1) {
			// read may return 0 before end of stream; skipping it avoids empty chunks.
			if (read > 0) {
				byte[] chunk = null;
				chunk = new byte[read];
				System.arraycopy(buffer, 0, chunk, 0, read);
				chunks.add(chunk);
				size += chunk.length;
				chunk = null;
			}
		}
		if (size > 0) {
			ByteArrayOutputStream bos = null;
			try {
				bos = new ByteArrayOutputStream(size);
				Iterator<byte[]> itr = chunks.iterator();
				while (itr.hasNext()) {
					byte[] chunk = itr.next();
					bos.write(chunk);
					chunk = null;
				}
				data = bos.toByteArray();
			} finally {
				if (bos != null) {
					bos.close();
					bos = null;
				}
			}
		}
		return data;
	}
	
	/**
	 * whether equipment wifi is already open
	 * @param context
	 * @return True is wifi is already open
	 */
	public static boolean isWifiEnable(Context context){
		//Access to WIFI service
		WifiManager wm = null;
		// Reports whether the Wi-Fi radio is switched on, not whether it is connected to a
		// network.
		wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		Log.i(TAG, "wifiEnable"+wm.isWifiEnabled());
		return wm.isWifiEnabled();
	}
	
	/**
	 * Scans every network in array order and keeps overwriting the result, so the last CONNECTED
	 * one wins, such as "WIFI" or "MOBILE"; null when none is connected or the service is
	 * unavailable.
	 */
	public static String getActiveNetWorkName(Context context)
	{
		String strResult = null;
		ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(connectivity!=null){
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if(info!=null){
				for(int i=0 ; i < info.length ; i++){
					if(info[i].getState() == NetworkInfo.State.CONNECTED) {
						strResult = info[i].getTypeName();
					}
				}
			}
		}
		Log.i(TAG, "getActiveNetWorkName : " + strResult);
		return strResult;
	}
}
