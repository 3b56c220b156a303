/*
 * Stand-in for the Google Play Games client (the sign-in service is not rebuilt here). Connecting
 * signs in at once; the screens it hands out are the games app's intents; an unlock is logged.
 */
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

public class GamesClient {
	public interface ConnectionListener {
		void onConnected();

		void onConnectionFailed();
	}

	private final ConnectionListener listener;
	private boolean connected = false;

	public GamesClient(ConnectionListener listener) {
		this.listener = listener;
	}

	/**
	 * Calls onConnected before returning; the real client connects asynchronously.
	 */
	public void connect() {
		connected = true;
		listener.onConnected();
	}

	public void signOut() {
		connected = false;
	}

	public Intent getAchievementsIntent() {
		return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
	}

	public Intent getAllLeaderboardsIntent() {
		return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
	}

	public void unlockAchievement(String id) {
		if (connected)
			Log.i("GamesClient", "unlock " + id);
	}
}
