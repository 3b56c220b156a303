/*
 * Stand-in for the Google Play licensing client. The licence server cannot be reached from here,
 * so every check is refused.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
	private static final int NOT_LICENSED = 0x0231;

	public LicenseChecker(Context context, String encodedPublicKey) {
	}

	public void checkAccess(LicenseCheckerCallback callback) {
		// Refuses at once; the real checker asks Google Play first.
		callback.dontAllow(NOT_LICENSED);
	}
}
