/*
 * Resolves drawables, strings and colors by resource name, looking first in the Resources of a
 * selected skin package and falling back to the app's own Resources. getInstance builds the single
 * instance from the application context and immediately runs chooseResource, which reads the skin
 * package from the ConfigHelper SKIN_USED key. All state lives in static fields, so every caller
 * shares one selection, which chooseResourceByPkgName can change at runtime.
 */
package net.jaltatra.global;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.jaltatra.utils.ConfigHelper;

public class ResourceSelector {
	private static String TAG = "ResourceSelector";
	private static ResourceSelector mInstance = null;
	private static Context mContext;
	/**
	 * Null when the chosen package's Resources could not be loaded; lookups then skip the skin
	 * step and use mDefaultRes directly.
	 */
	private static Resources mDefaultRes = null;
	private static Resources mResSelected = null;

	/**
	 * Names the package whose Resources sit in mResSelected and prefixes every skin identifier
	 * lookup; after a failed load it is reset to the app's own package.
	 */
	private static String mPkgName = null;
	private static String mDefaultPkgName = null;

	public static ResourceSelector getInstance(Context c) {
		if (mInstance == null) {
			mInstance = new ResourceSelector(c);
			mInstance.chooseResource();
		}
		return mInstance;
	}

	/**
	 * Choose JaltaTra skin
	 */
	public void chooseResource() {
		mPkgName = ConfigHelper.GetInstance(mContext).loadKey(
				ConfigHelper.SKIN_USED);

		// A missing or empty saved key means no skin was chosen, so the app's own package is
		// loaded through PackageManager like any other.
		if (mPkgName == null || mPkgName.length() == 0) {
			mPkgName = mContext.getPackageName();
		}
		try {
			PackageManager pm = mContext.getPackageManager();
			mResSelected = pm.getResourcesForApplication(mPkgName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			mPkgName = mContext.getPackageName();
			mResSelected = null;
		}
	}

	/**
	 * Builds a fully qualified name because getIdentifier returns 0 when nothing matches. For skin
	 * package com.example.skin and strRes "bg" it tries "com.example.skin:drawable/bg", and on 0
	 * tries "bg" under the app's package in mDefaultRes. Null or empty input returns null.
	 */
	public Drawable getDrawable(String strRes) {
		if (strRes == null || strRes.length() == 0)
			return null;
		Drawable drawable;
		int nResID = 0;
		if (mResSelected != null) {
			nResID = mResSelected.getIdentifier(mPkgName + ":drawable/"
					+ strRes, null, null);
			if (nResID != 0)
				return mResSelected.getDrawable(nResID);
		}
		nResID = mDefaultRes.getIdentifier(mDefaultPkgName + ":drawable/"
				+ strRes, null, null);
		drawable = mDefaultRes.getDrawable(nResID);

		return drawable;
	}

	public String getString(String strRes) {
		if (strRes == null || strRes.length() == 0)
			return null;

		String str;
		int nResID = 0;
		if (mResSelected != null) {
			nResID = mResSelected.getIdentifier(mPkgName + ":string/" + strRes,
					null, null);
			if (nResID != 0)
				return mResSelected.getString(nResID);
		}
		nResID = mDefaultRes.getIdentifier(mDefaultPkgName + ":string/"
				+ strRes, null, null);
		// A name found in neither package yields an empty string, while null or empty input yields
		// null.
		if (nResID == 0)
			str = "";
		else
			str = mDefaultRes.getString(nResID);

		return str;

	}

	/**
	 * Same two-step lookup as getString; empty input and a missing name both give 0, which is also
	 * fully transparent black.
	 */
	public int getColor(String strRes) {
		if (strRes == null || strRes.length() == 0)
			return 0;

		int color;
		int nResID = 0;
		if (mResSelected != null) {
			nResID = mResSelected.getIdentifier(mPkgName + ":color/" + strRes,
					null, null);
			if (nResID != 0)
				return mResSelected.getColor(nResID);
		}
		nResID = mDefaultRes.getIdentifier(mDefaultPkgName + ":color/"
				+ strRes, null, null);
		if (nResID == 0)
			color = 0;
		else
			color = mDefaultRes.getColor(nResID);

		return color;
	}

	/**
	 * Get all skin package names
	 * 
	 * @return all package names
	 */
	public ArrayList<String> getSkinNames() {
		// This app is always first, followed by every package with an activity for action
		// "net.jaltatra.skin". Duplicates are not removed.
		ArrayList<String> lstSkin = new ArrayList<String>();
		lstSkin.add(mContext.getPackageName());
		Intent iPost = new Intent();
		iPost.setAction("net.jaltatra.skin");
		List<ResolveInfo> lstR = mContext.getPackageManager()
				.queryIntentActivities(iPost, PackageManager.GET_INTENT_FILTERS);
		for (ResolveInfo info : lstR) {
			Log.d(TAG, "ResolveInfo: " + info.activityInfo.packageName);
			lstSkin.add(info.activityInfo.packageName);
		}
		return lstSkin;
	}

	/**
	 * choose JaltaTra skin resource
	 * 
	 * @param strName
	 *            package name of the skin
	 */
	public void chooseResourceByPkgName(String strName) {
		if (strName == null)
			strName = mContext.getPackageName();

		// mPkgName is assigned only after the Resources load, so a failed switch never pairs a new
		// name with old Resources; the catch resets both to the own-package state.
		try {
			PackageManager pm = mContext.getPackageManager();
			mResSelected = pm.getResourcesForApplication(strName);
			mPkgName = strName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			mPkgName = mContext.getPackageName();
			mResSelected = null;
		}
	}

	/**
	 * get current using Resources, maybe default, or JaltaTra skin Resource
	 * 
	 * @return current using Resources
	 */
	public Resources getCurrentRes() {
		return mResSelected == null ? mDefaultRes : mResSelected;
	}

	/**
	 * get Drawable resource id by string
	 * 
	 * @param strRes
	 *            String key
	 * @param nDefaultResID
	 *            default value of resource id
	 * @return the real resource id
	 */
	public int getCurrentDrawableResID(String strRes, int nDefaultResID) {
		// The returned ID is valid only in the Resources it came from: a skin hit belongs to the
		// skin Resources from getCurrentRes, the fallback to the app's own Resources.
		int nResID;
		if (mResSelected != null) {
			nResID = mResSelected.getIdentifier(mPkgName + ":drawable/"
					+ strRes, null, null);
			if (nResID != 0)
				return nResID;
		}
		return nDefaultResID;

	}

	public String getCurrentPkgName() {
		return mPkgName;
	}

	/**
	 * Get a skin Drawable by name, falling back to the given default resource
	 */
	public Drawable getDrawable(String strRes, int nDefaultResID) {
		Drawable drawable;
		// Null or empty names and skin misses both load nDefaultResID from the app's own
		// Resources; the name is not looked up in the default package here.
		if (strRes == null || "".equals(strRes)) {
			Log.e(TAG, "parameter null");
			drawable = mDefaultRes.getDrawable(nDefaultResID);
			return drawable;
		}
		int nResID = 0;
		if (mResSelected != null) {
			nResID = mResSelected.getIdentifier(mPkgName + ":drawable/"
					+ strRes, null, null);
			if (nResID != 0)
				return mResSelected.getDrawable(nResID);
		}
		drawable = mDefaultRes.getDrawable(nDefaultResID);
		return drawable;
	}

	private ResourceSelector(Context c) {
		// The static field keeps the application context, never an activity.
		mContext = c.getApplicationContext();
		mDefaultRes = mContext.getResources();
		mDefaultPkgName = mContext.getPackageName();
		mPkgName = mDefaultPkgName;
	}
}
