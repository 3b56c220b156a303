/*
 * Stand-in for the Google Play licensing client's answer to a check.
 */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
	void allow(int reason);

	void dontAllow(int reason);
}
