/*
 * Stand-in for the GREE platform (the sign-in service is not rebuilt here). Authorizing signs the
 * local user in at once under an id made for this process.
 */
package net.gree.asdk.api;

import android.app.Activity;

import java.util.UUID;

public class GreePlatform {
	public interface AuthorizeListener {
		void onAuthorized();
	}

	private static String localUserId;

	public static void authorize(Activity activity, AuthorizeListener listener) {
		if (localUserId == null)
			localUserId = UUID.randomUUID().toString();
		listener.onAuthorized();
	}

	public static String getLocalUserId() {
		return localUserId;
	}
}
