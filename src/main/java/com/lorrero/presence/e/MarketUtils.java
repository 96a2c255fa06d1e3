/*
 * Finds which of five known app-store packages are installed and opens the app's store page in the
 * first one found, else a web page. checkInstalledMarkets must run first, since launchMarket reads
 * only the flags it sets and with none set opens the website. Flags are only ever set to true, so
 * a store removed later stays marked found.
 */
package com.lorrero.presence.e;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;

/**
 * The class is to check if the market is installed and to jump to market
 */
public class MarketUtils {
	public static String packageOne = "";
	public static String packageTwo = "";
	public static String packageThree = "";
	public static String oppoMarketPackage = "com.oppo.market";
	public static String qqMarketPackage = "com.tencent.android.qqdownloader";

	public static boolean packageOneFound = false;
	public static boolean packageTwoFound = false;
	public static boolean packageThreeFound = false;
	public static boolean oppoMarketFound = false;
	public static boolean qqMarketFound = false;
	
	/**
	 * The new-task flag lets a non-activity context start the activity; any failure, such as no
	 * browser, is swallowed.
	 */
	private static void openWebsite(final Context context) {
		if (context == null)
			return;
		try {
			String url = "http://www.app-vendor.example/";
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (Exception e) {
		}
	}

	/**
	 * An empty package name leaves the intent unrestricted so the system chooses a handler;
	 * failures in starting it are ignored.
	 */
	private static void openMarket(Context context, String strPkgName) {
		if (context == null || strPkgName == null)
			return;
		try {
			Uri uri = Uri.parse("market://details?id=com.example.presence");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			if (!TextUtils.isEmpty(strPkgName))
				intent.setPackage(strPkgName);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (Exception e) {
		}
	}

	/**
	 * Scans every installed package and compares its name with the five candidates; each package
	 * sets at most one flag, the first equal candidate in order.
	 */
	public static void checkInstalledMarkets(Context context) {
		if (context == null)
			return;

		PackageManager manager = context.getPackageManager();
		if (manager == null)
			return;
		List<PackageInfo> infoArray = manager.getInstalledPackages(0);
		if (infoArray == null || infoArray.size() == 0)
			return;

		for(int i=0; i< infoArray.size();++i){
		    String pkgName = infoArray.get(i).packageName;

			if (packageOne.equals(pkgName)) {
				packageOneFound = true;
			}else if (packageTwo.equals(pkgName)) {
				packageTwoFound = true;
			} else if (packageThree.equals(pkgName)) {
				packageThreeFound = true;
			} else if (oppoMarketPackage.equals(pkgName)) {
				oppoMarketFound = true;
			} else if (qqMarketPackage.equals(pkgName)) {
				qqMarketFound = true;
			}
		}

	}

	/**
	 * Preference follows the declared order: with the third and fifth found, the third is used.
	 */
	public static void launchMarket(Context context) {
		if (context == null)
			return;
		String marketPkg = "";
		
		if (packageOneFound)
			marketPkg = packageOne;
		else if (packageTwoFound)
			marketPkg = packageTwo;
	
		else if (packageThreeFound)
			marketPkg = packageThree;
		else if (oppoMarketFound)
			marketPkg = oppoMarketPackage;
		else if (qqMarketFound)
			marketPkg = qqMarketPackage;

		if (TextUtils.isEmpty(marketPkg)) {
			openWebsite(context);
		} else {
			openMarket(context, marketPkg);
		}
	}
}
