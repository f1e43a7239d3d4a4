/*
 * Static helpers that send Intents for the rest of the app: they open its own screens with
 * optional extras, launch, install or uninstall other packages, and report whether a package is
 * installed or a network is active. Nothing is kept between calls, and each method works only from
 * the Context it is given.
 */
package com.xu.xutvgame;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;

import debug.XuDebug;

public class XuActivityManager {

	/**
	 * Every screen starter adds FLAG_ACTIVITY_NEW_TASK, which Android requires when startActivity
	 * is called from a Context that is not an Activity. The receiving screens must read the exact
	 * extra keys used here, such as "game_id" and "page".
	 */
	public static void startGameDetailActivity(Context context, long ID, String page) {
		Intent intent = new Intent(context, GameDetailActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("game_id", ID);
		intent.putExtra("page", page);
		context.startActivity(intent);
	}

	public static void startCategoryActivity(Context context, String category) {
		Intent intent = new Intent(context, CategoryActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("category", category);
		context.startActivity(intent);
	}
	
	/**
	 * The id goes under the key "ID", not the "game_id" key the detail screen gets.
	 */
	public static void startCollectionActivity(Context context, long ID) {
		Intent intent = new Intent(context, CollectionActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("ID", ID);
		context.startActivity(intent);
	}
	
	public static void startGameManagerActivity(Context context) {
		Intent intent = new Intent(context, GameManagerActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	public static void startMoreAppActivity(Context context) {
		Intent intent = new Intent(context, MoreAppActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	public static void startMoreActivity(Context context) {
		Intent intent = new Intent(context, MoreActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	public static void startMyGameActivity(Context context) {
		Intent intent = new Intent(context, MyGameActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	public static void startAppManagerActivity(Context context) {
		Intent intent = new Intent(context, AppManagerActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void startSearchActivity(Context context) {
		Intent intent = new Intent(context, SearchActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Throws NullPointerException for a null context or a null or empty package name, and
	 * ActivityNotFoundException when the package manager has no launch Intent for the package, so
	 * callers must handle both.
	 */
	public static void openGame(Context ctx, String pckName, long gameID) throws ActivityNotFoundException, NullPointerException {
		if (ctx == null || TextUtils.isEmpty(pckName)) {
			throw new NullPointerException("the context or package name is null");
		}
		final PackageManager pm = ctx.getPackageManager();
		final Intent intent = pm.getLaunchIntentForPackage(pckName);
		if (intent == null) {
			throw new ActivityNotFoundException();
		}
		// These are the flags a home launcher uses, so an existing task of that package is brought
		// forward rather than started again inside this app's task.
		intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}

	public static synchronized void installApk(Context ctx, String path) {
		if (path.endsWith(".apk")) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse("file://" + path),
					"application/vnd.android.package-archive");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(intent);
		}
	}

	public static synchronized void uninstallApk(Context ctx, String pckName) throws ActivityNotFoundException {
		// For "com.example.game" this gives "package:com.example.game", which ACTION_DELETE passes
		// to the system uninstall prompt.
		Uri uri = Uri.parse("package:" + pckName);
		Intent intent = new Intent(Intent.ACTION_DELETE, uri);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}

	public static boolean isAppInstalled(Context context, String packageName) {
		final PackageManager packageManager = context.getPackageManager();
		// Counts as installed unless getPackageInfo throws NameNotFoundException.
		boolean installed = true;
		try {
			packageManager.getPackageInfo(packageName,
					PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			XuDebug.d("ActivityManager", "apk not installed");
			installed = false;
		}
		return installed;
	}

	public static boolean isNetworkConnected(Context context) {
		// A null context or no active network gives false.
		if (context != null) {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager
					.getActiveNetworkInfo();
			if (networkInfo != null) {
				return networkInfo.isAvailable();
			}
		}
		return false;
	}

}
