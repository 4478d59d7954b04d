/*
 * Checks an upgrade server for a newer build, downloads its APK and hands it to the system
 * installer. getNewVersion parses the server's JSON into a VersionInfo, downloadFile fetches the
 * package to a local path, and checkAndDownload chains the two and fills in localpath.
 * checkAndDownload goes through the shared mInstance, so getInstance must be called before it.
 * installFile launches the installer only for an archive whose signatures match the running app's.
 */
package net.jaltatra.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeMgr {
	// Setting jaltatra.upgrade_url points the upgrade server elsewhere.
	public static final String BASE_URL		= System.getProperty("jaltatra.upgrade_url", "http://api.upgrade.example");
	
	private static String APP_NAME			= "live_lock_screen";
	
	private static UpgradeMgr mInstance = null;
	
	public static UpgradeMgr getInstance() {
		if (null == mInstance) {
			mInstance = new UpgradeMgr();
		}
		
		return mInstance;
	}
	
	/**
	 * Returns null when the request does not report success or when parsing fails. Any exception
	 * from the JSON or VersionInfo, such as a missing field, is swallowed.
	 */
	public VersionInfo getNewVersion(float currentVersion) {
		VersionInfo version = null;
		HttpToolkit http = new HttpToolkit(BASE_URL + "/upgrade?newapi&app=" + APP_NAME + "&ver=" + currentVersion);
		if (HttpToolkit.SERVER_SUCCESS == http.DoGet()) {
			try {
				JSONObject json = new JSONObject(http.GetResponse());
				version = new VersionInfo(json);
			} catch (Exception e) {
			}
		}
		else {
			version = null;
		}
			
		return version;
	}
	
	public String downloadFile(String url, String version) {
		BitmapToolkit bt = new BitmapToolkit(BitmapToolkit.DIR_LIVE, version, url, "", ".apk");
		
		byte[] bytes = bt.loadBytesNetOrLocal();
		
		// An empty string, not null, signals that no bytes could be loaded.
		return (null != bytes) ? bt.getAbsolutePath() : "";
	}
	
	public boolean installFile(String url, Context context) {
		boolean result = false;
		
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(android.content.Intent.ACTION_VIEW);
		
		File file = new File(url);
		if (file.exists() && isSignedLikeSelf(context, file)) {
			intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			context.startActivity(intent);
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Compares the two signature sets without regard to order. A missing archive, a missing or
	 * empty signature list on either side, or an unknown own package all give false.
	 */
	private static boolean isSignedLikeSelf(Context context, File file) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			PackageInfo self = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			if (null == archive || null == archive.signatures || archive.signatures.length == 0
					|| null == self.signatures || self.signatures.length == 0) {
				return false;
			}
			return new HashSet<Object>(Arrays.asList(archive.signatures))
					.equals(new HashSet<Object>(Arrays.asList(self.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	public VersionInfo checkAndDownload(float currentVersion) {
		VersionInfo version = mInstance.getNewVersion(currentVersion);
    	if (null == version) {
    		version = null;
    	}
    	else {
    		String localpath = mInstance.downloadFile(version.url, String.valueOf(currentVersion));
    		// A failed download discards the version info, so callers get either null or a
    		// VersionInfo whose localpath is set.
    		if (localpath.length() == 0) {
    			version = null;
    		}
    		else {
    			version.localpath = localpath;
    		}
    	}
    	
    	return version;
	}
	
	public static class VersionInfo {
		public String changelog;
		public float version;
		public String url;
		public String localpath;
		
		public String getMessage() {
			return "当前版本: v" + version + "\n版本履历:" + changelog;
		}
		
		public VersionInfo(JSONObject jsonObj) throws JSONException {
			// ver_id is read as text and parsed, so a non-numeric value throws here and
			// getNewVersion returns null.
			version	= Float.valueOf(jsonObj.getString("ver_id"));
			changelog = jsonObj.getString("changelog");
			url = jsonObj.getString("url");
		}
		
		public VersionInfo() {
			
		}
	}
}
