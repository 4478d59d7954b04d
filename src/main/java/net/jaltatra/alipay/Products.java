/*
 * Models skin themes and decides, per device, whether each one is installed, bought, downloaded or
 * in use. A ProductDetail is built either from literal values (the built-in theme and skin
 * packages found locally) or from a server JSON object. Its status checks combine the package
 * manager, a per-device config key and a downloaded APK file. getMyProductinfo lists the built-in
 * theme first, then every activity answering the "net.jaltatra.skin" action whose theme passes
 * isMyTheme.
 */
package net.jaltatra.alipay;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.Display;

import java.util.ArrayList;
import java.util.List;

import net.jaltatra.R;
import net.jaltatra.global.ResourceSelector;
import net.jaltatra.utils.AlertDialogs;
import net.jaltatra.utils.BitmapToolkit;
import net.jaltatra.utils.ConfigHelper;
import net.jaltatra.utils.JaltaTraSdk;
import net.jaltatra.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public final class Products {
	public final static String TAG = "Products";
	/**
	 * Package name of the built-in theme; isDefaultTheme compares it ignoring case, and its
	 * preview is read from assets as PACKET_DEFAULT + ".jpg".
	 */
	public final static String PACKET_DEFAULT = "net.jaltatra";


	

	/**
	 * One theme plus the rules that turn device state (packages, config keys, downloaded files)
	 * into its install, buy and use status.
	 */
	public static class ProductDetail {
		public final static int STATUS_USE = 0;
		public final static int STATUS_INSTALL = 1;
		public final static int STATUS_DOWNLOAD = 2;
		public final static int STATUS_BUY = 3;

		public String packetName = "";
		/**
		 * May hold two language variants joined by "_", which getTitle resolves.
		 */
		private String title = "";

		public String description = "";
		public float priceRMB = 0;
		public float priceUSD = 0;
		public int score = 0;
		
		public String apkUrl = "";
		public String previewUrl = "";
		public int id;
		public long downloadCount;
		public long createTime;
		public long updateTime;
		
		public Bitmap cacheBmp;

		public ProductDetail(){}
		public ProductDetail(String packetName, String title, String description,
				float priceRMB, float priceUSD, int score) {
			this.packetName = packetName;
			this.title = title;
			this.description = description;
			this.priceRMB = priceRMB;
			this.priceUSD = priceUSD;
			this.score = score;

			// URLs are derived from the package name, e.g. "a.b" gives BASE_URL +
			// "//uploads/a.b.apk" and the same path ending in ".jpg".
			this.apkUrl = JaltaTraSdk.BASE_URL + "//uploads/"+packetName+".apk";
			this.previewUrl = JaltaTraSdk.BASE_URL + "//uploads/"+packetName+".jpg";
		}
		/**
		 * The opt* getters return 0 or an empty string for missing keys, so absent fields never
		 * throw; prices go through optInt, so only the whole-number part is kept.
		 */
		public ProductDetail(JSONObject jsonObj) throws JSONException {
		    id = jsonObj.optInt("id");
		    packetName = jsonObj.optString("name");
		    title = jsonObj.optString("title");
		    priceRMB = jsonObj.optInt("price_rmb");
		    priceUSD =jsonObj.optInt("price_usd");
		    score = jsonObj.optInt("score");
		    apkUrl = jsonObj.optString("apk_url");
		    previewUrl = jsonObj.optString("preview_url");
		    description = jsonObj.optString("description");
		    downloadCount = jsonObj.optInt("download_count");
		    createTime =  jsonObj.optLong("create_time");
		    updateTime =  jsonObj.optLong("update_time");
		}
		public String getTitle() {
			// For example "蓝色泡泡_Blue Bubble" splits into two parts and isChina picks the first;
			// zero or several underscores give the raw title back.
			String[] titles = title.split("_");
			if (titles.length == 2) {
				return Utils.isChina() ? titles[0] : titles[1];
			}
			return title;
		}
		
		public String getApkUrl() {
			// Built from id rather than the apkUrl field; id stays 0 for objects made by the
			// literal constructor.
			return JaltaTraSdk.BASE_URL + "/info/theme/download?id="+id;
		}
		
		public String getPreviewUrl() {
			return previewUrl;
		}
		 
		public float getPrice(Context context) {
			// The price depends on region, so isFree, and everything built on it, can differ
			// between regions for the same theme.
			return Utils.isChina(context) ? priceRMB : priceUSD;
		}

		 
			
		/**
		 * Non-default themes load their preview from network or cache and scale it to screen
		 * height plus distance, e.g. height 800 and distance -100 give 700. A null load falls back
		 * to the asset preview.
		 */
		public Bitmap getPreview(Activity context, int distance) {
			Bitmap bmp = null;
			if (!isDefaultTheme()) {
				BitmapToolkit bt = new BitmapToolkit(BitmapToolkit.DIR_LIVE,getPreviewUrl(),"","");
				bmp = bt.loadBitmapNetOrLocal();
				Display display = context.getWindow().getWindowManager()
						.getDefaultDisplay(); 
				bmp = BitmapToolkit.compress(bmp, display.getHeight()+ distance);
			}
			if (bmp == null || isDefaultTheme()) {
				bmp = getDefaultPreview(context, distance);
			}
			return bmp;
		}

		public Bitmap getDefaultPreview(Activity context, int distance) {
			Bitmap bmp;
			Display display = context.getWindow().getWindowManager()
					.getDefaultDisplay(); 
			bmp = BitmapToolkit.getBitmapFromAssert(context, PACKET_DEFAULT+".jpg");
			bmp = BitmapToolkit.compress(bmp, display.getHeight() + distance);
			return bmp;
		}
		/**
		 * Same as the distance variant, but the target is height times rate cut to an int, e.g.
		 * 800 * 0.5 gives 400.
		 */
		public Bitmap getPreview(Activity context, float rate) {
			
			Bitmap bmp = null;
			if (!isDefaultTheme()) {
				BitmapToolkit bt = new BitmapToolkit(BitmapToolkit.DIR_LIVE,getPreviewUrl(),"","");
				bmp = bt.loadBitmapNetOrLocal();
				Display display = context.getWindow().getWindowManager()
						.getDefaultDisplay(); 
				bmp = BitmapToolkit.compress(bmp, (int)(display.getHeight() * rate));
			}
			if (bmp == null || isDefaultTheme()) {
				Display display = context.getWindow().getWindowManager()
						.getDefaultDisplay(); 
				bmp = BitmapToolkit.getBitmapFromAssert(context, PACKET_DEFAULT+".jpg");
				bmp = BitmapToolkit.compress(bmp, (int)(display.getHeight() * rate));
			}
			return bmp;
		}
		public boolean isFree(Context context) {
			return getPrice(context) == 0;
		} 

		/**
		 * Any installed theme counts as owned, whatever its price; the two branches differ only in
		 * log text. Otherwise isBuy decides, and it may write the bought key.
		 */
		public boolean isMyTheme(Context context) {
			if (isInstall(context) && isFree(context)) {
				Log.i(TAG, "IsMyTheme " +getTitle()+" installed and free");
				return true;
			} else if ( isInstall(context)) {
				Log.i(TAG, "IsMyTheme " +getTitle()+" installed and foreign");
				return true;
			} 
			boolean isBuy = isBuy(context);
			Log.i(TAG, "IsMyTheme " +getTitle()+" isBuy "+isBuy);
			return isBuy;
		}
		public boolean isDefaultTheme() {
			return packetName
					.equalsIgnoreCase(PACKET_DEFAULT); 
		}

		/**
		 * Exact, case-sensitive match against the stored used-skin key, unlike isDefaultTheme.
		 */
		public boolean isCurrentUsedTheme(Context context) {
			String packetNameConfigure = ConfigHelper.GetInstance(context)
					.loadKey(ConfigHelper.SKIN_USED);
			return packetName
					.equals(packetNameConfigure); 
		}
		/**
		 * Choosing a theme also sets the lock-screen background key to "0". Both keys are
		 * committed before ResourceSelector.chooseResource runs.
		 */
		public void saveKeyThemeUsed(Context ctx) {
			ConfigHelper.GetInstance(ctx).saveKey(
					ConfigHelper.SKIN_USED, packetName);
			ConfigHelper.GetInstance(ctx).saveKey(
					ConfigHelper.KEY_ENABLE_LOCK_SCREEN_BG_CHANGEABLE, "0");
			ConfigHelper.GetInstance(ctx).commit();
			ResourceSelector.getInstance(ctx).chooseResource();
			
		}

		/**
		 * Order: the theme in use gets the boot tag; an unbought one gets the free or score tag by
		 * price. A bought theme not in use gets 0, which is no valid resource id.
		 */
		public int getStatusIconID(Context context) {
			if (isCurrentUsedTheme(context)) {
				return R.drawable.tag_boot;
			} else if (!isBuy(context)) {
				return isFree(context) ? R.drawable.tag_free
						: R.drawable.tag_score;
			}
			return 0;
		}

		/**
		 * Checks run in priority order: not owned gives free or buy; then in use; then installed
		 * gives use; then no APK file gives download; otherwise install.
		 */
		public String getStatus(Context context) {
			if (!isMyTheme(context)) {
				return isFree(context) ? context.getString(R.string.theme_free)
						: context.getString(R.string.theme_buy);
			} else if (isCurrentUsedTheme(context)) {
				return context.getString(R.string.theme_current_used);
			} else if (isInstall(context)) {
				return context.getString(R.string.theme_use);
			} else if (!isApkExit(context)) {
				return context.getString(R.string.theme_download);
			} else {
				return context.getString(R.string.theme_install);
			}
		}

		// Per-device file name, also used as the "bought" config key
		public String getFileName(Context context) {
			// The same name locates the APK in DIR_LIVE for isApkExit, downloadApk and installApk.
			return Utils.getMD5OfString(Utils.getIMEINumber(context) + packetName) + ".apk";
		}

		/**
		 * Stores "1" under the per-device file-name key; isBuy reads it with loadDefaultFalse and
		 * resetBuy removes it.
		 */
		public void saveKeyBuyed(Context context) {
			ConfigHelper.GetInstance(context).saveKey(
					getFileName(context), "1");
			ConfigHelper.GetInstance(context).commit();
		}

		public boolean isInstall(Context context) {
			if (isDefaultTheme()) {
				return true;
			}
			return Utils.isPacketExit(context, packetName);
		}

		public boolean isBuy(Context context) {
			if (isDefaultTheme()) {
				Log.i(TAG, "IsBuy isDefaultTheme " +getTitle());
				return true;
			} else if (!Utils.isChina(context)&&isInstall(context)) {
				Log.i(TAG, "IsBuy foreign isInstall " +getTitle());
				return true;
			}
			boolean result;

			// The stored key is consulted only when no APK file exists and the theme is paid or
			// not installed. In every other case (APK present, or free and installed) the key is
			// written as a side effect. For example, a paid theme with a downloaded APK is marked
			// bought here.
			if (!isApkExit(context) && (!isFree(context) || !isInstall(context))) {
				result = ConfigHelper.GetInstance(context)
						.loadDefaultFalse(getFileName(context));
				Log.i(TAG, "IsBuy result " +result);

			} else {
				saveKeyBuyed(context);
				Log.i(TAG, "IsBuy saveKeyBuyed " +getTitle());
				result = true;
			}
			return result;
		}

		public void resetBuy(Context context) {
			ConfigHelper.GetInstance(context).removeKey(getFileName(context));
			ConfigHelper.GetInstance(context).commit();
		}

		/**
		 * The built-in theme always counts as present; other themes look for their per-device file
		 * in DIR_LIVE.
		 */
		public boolean isApkExit(Context context) {
			if (isDefaultTheme()) {
				return true;
			} else {
				BitmapToolkit apkdownload = new BitmapToolkit(BitmapToolkit.DIR_LIVE,
						getFileName(context), apkUrl, "",
						"");
				return apkdownload.isExist();
			}
		}

		/**
		 * downloadApk may only launch another activity, so installation runs only if the file
		 * already exists when it returns.
		 */
		public void downloadAndInstallApk(Context ctx) {
			downloadApk(ctx);
			if (isApkExit(ctx)) {
				installApk(ctx);
			}
			
		}
		public void downloadApk(final Context ctx ) {
			
			// China plus free opens a store search, or a dialog offering a download page. China
			// plus paid fetches the APK bytes on the calling thread and saves them under the
			// per-device name. Elsewhere a market search intent is started.
			if (Utils.isChina(ctx) ) {
				if (isFree(ctx)) {
					Intent i = new Intent(Intent.ACTION_VIEW,
							Uri.parse("himarket://search?q=pname:" + packetName));
					if (Utils.isExistIntent(ctx, i)) {
						ctx.startActivity(i);
					} else {
						AlertDialogs.ConfirmClick(  
								ctx,
								ctx.getString(R.string.download_hiapk),
								ctx.getString(R.string.dlg_ok),
								ctx.getString(R.string.dlg_cancel),
								ctx.getString(R.string.download_skin_in_hiapk),
								new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										Intent i = new Intent(
												Intent.ACTION_VIEW,
												Uri.parse("http://sc.hiapk.com/Download.aspx?aid=33&sc=1"));
										ctx.startActivity(i);
									}
								});
					}
				} else {
					BitmapToolkit apkdownload = new BitmapToolkit(BitmapToolkit.DIR_LIVE,
							getFileName(ctx), getApkUrl(), "", "");
					// Blocking load from network or local copy; the result is written under
					// getFileName.
					byte[] apkbyte = apkdownload.loadBytesNetOrLocal();
					apkdownload.saveByte(apkbyte);
				}
			} else { 
				Intent i = new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://search?q=pname:" + packetName));
				ctx.startActivity(i);
			}
		}
		
		public void installApk(Context context) {
			BitmapToolkit apkdownload = new BitmapToolkit(BitmapToolkit.DIR_LIVE,
					getFileName(context), apkUrl, "",
					"");
			Utils.installFile(apkdownload.getAbsolutePath(), context);
		}

	}

	/**
	 * Candidates get zero prices and use their activity label as both title and description; only
	 * those isMyTheme accepts are added after the built-in theme.
	 */
	public ArrayList<ProductDetail> getMyProductinfo(Activity context) {
		Intent iPost = new Intent();
		iPost.setAction("net.jaltatra.skin");
		PackageManager pm = context.getPackageManager(); 
		// Returns the activities whose intent filters match the skin action; their packages become
		// candidate themes.
		List<ResolveInfo> lstR = pm.queryIntentActivities(iPost, PackageManager.GET_INTENT_FILTERS);
		ArrayList<ProductDetail> productlist = new ArrayList<ProductDetail>();
		
		boolean isChina = Utils.isChina(context);
		String title;
		if (isChina) {
			title = "蓝色泡泡";
		} else {
			title = "Blue Bubble";
		}
		String packet = PACKET_DEFAULT;
		
		ProductDetail p = new ProductDetail(packet, title, title,0,0,0);
		productlist.add(p);
		
		for (ResolveInfo info : lstR) { 
			title = info.loadLabel(pm).toString(); 
			packet = info.activityInfo.packageName ;
			p = new ProductDetail(packet, title, title,0,0,0);
			if (p.isMyTheme(context)) {
				productlist.add(p);
			}
		} 
		return productlist;
	}
 

}
