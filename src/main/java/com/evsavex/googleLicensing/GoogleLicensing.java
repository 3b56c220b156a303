package com.evsavex.googleLicensing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.evsavex.android.EvsaVexActivity;
import com.evsavex.neogeo.R;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;

/**
 * Checks the Google Play licence of the activity's application. An unlicensed copy gets a dialog
 * that cannot be cancelled and whose button finishes the activity.
 */
public class GoogleLicensing {
	public static void doCheck(final Activity activity) {
		LicenseChecker checker = new LicenseChecker(activity, EvsaVexActivity.LICENSING_KEY);
		checker.checkAccess(new LicenseCheckerCallback() {
			// Licensed: nothing to do.
			public void allow(int reason) {
			}

			public void dontAllow(int reason) {
				// The dialog is built on the UI thread, whatever thread calls dontAllow.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						// Not cancellable, so back cannot dismiss it. Its only button finishes the
						// activity.
						new AlertDialog.Builder(activity)
								.setMessage(R.string.NOT_LICENSED)
								.setCancelable(false)
								.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										activity.finish();
									}
								})
								.show();
					}
				});
			}
		});
	}

	/**
	 * The licence check made before the game data is downloaded.
	 */
	public static void FetchApkPolicy(Activity activity) {
		// Runs exactly the same check as doCheck.
		doCheck(activity);
	}
}
