/*
 * Stand-in for the Chartboost ads SDK. It logs the activity lifecycle it is told of, and no ad is
 * ever available: a requested interstitial fails to load and the back key is never taken.
 */
package com.chartboost.sdk;

import android.app.Activity;
import android.util.Log;

import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;

public class Chartboost {
	private static ChartboostDelegate delegate;

	public static void startWithAppId(Activity activity, String appId, String appSignature) {
		Log.i("Chartboost", "start " + appId);
	}

	public static void setLoggingLevel(CBLogging.Level level) {
	}

	public static void setDelegate(ChartboostDelegate chartboostDelegate) {
		delegate = chartboostDelegate;
	}

	public static void onCreate(Activity activity) {
		Log.i("Chartboost", "onCreate");
	}

	public static void onStart(Activity activity) {
		Log.i("Chartboost", "onStart");
	}

	public static void onResume(Activity activity) {
		Log.i("Chartboost", "onResume");
	}

	public static void onPause(Activity activity) {
		Log.i("Chartboost", "onPause");
	}

	public static void onStop(Activity activity) {
		Log.i("Chartboost", "onStop");
	}

	public static void onDestroy(Activity activity) {
		Log.i("Chartboost", "onDestroy");
	}

	/**
	 * Unlike the real SDK, this never shows an ad: allowed requests fail at once.
	 */
	public static void showInterstitial(String location) {
		if (delegate != null && delegate.shouldRequestInterstitial(location)) {
			delegate.didFailToLoadInterstitial(location, CBError.CBImpressionError.NO_AD_FOUND);
		}
	}

	public static boolean onBackPressed() {
		return false;
	}
}
