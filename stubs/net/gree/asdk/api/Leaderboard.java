/*
 * Stand-in for a GREE leaderboard. The game's leaderboards as the GREE server holds them are the
 * ones constructed in this process (by a test's own call); loading lists them.
 */
package net.gree.asdk.api;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Leaderboard {
	public interface SuccessListener {
		void onSuccess();
	}

	private static final List<Leaderboard> onServer = new ArrayList<Leaderboard>();

	private final String id;
	private final String name;

	public Leaderboard(String id, String name) {
		this.id = id;
		this.name = name;
		onServer.add(this);
	}

	public static Leaderboard[] loadLeaderboards() {
		return onServer.toArray(new Leaderboard[0]);
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void createScore(long score, SuccessListener listener) {
		Log.i("GREE", "score " + score + " on " + id);
		listener.onSuccess();
	}
}
