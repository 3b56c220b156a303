package com.evsavex.android;

import android.app.Application;

import net.gree.asdk.api.Achievement;
import net.gree.asdk.api.Leaderboard;

/**
 * The application: holds the GREE leaderboards and achievements once the player is signed in.
 */
public class EmulatorApplication extends Application {
	/**
	 * Empty arrays until loadGreeLists runs, so callers can loop over them before sign-in.
	 */
	private Leaderboard[] leaderboards = new Leaderboard[0];
	private Achievement[] achievements = new Achievement[0];

	public static String getGreeApplicationId() {
		return MenuActivity.GREE_GAME_ID;
	}

	/**
	 * Replaces both arrays with whatever the GREE SDK returns.
	 */
	public void loadGreeLists() {
		leaderboards = Leaderboard.loadLeaderboards();
		achievements = Achievement.loadAchievements();
	}

	public Leaderboard[] getLeaderboards() {
		return leaderboards;
	}

	public Achievement[] getAchievements() {
		return achievements;
	}
}
