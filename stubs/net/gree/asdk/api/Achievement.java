/*
 * Stand-in for a GREE achievement. The game's achievements as the GREE server holds them are the
 * ones constructed in this process (by a test's own call); loading lists them.
 */
package net.gree.asdk.api;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Achievement {
	public interface AchievementChangeListener {
		void onSuccess();
	}

	private static final List<Achievement> onServer = new ArrayList<Achievement>();

	private final String id;
	private final String name;
	private boolean unlocked = false;

	public Achievement(String id, String name) {
		this.id = id;
		this.name = name;
		onServer.add(this);
	}

	public static Achievement[] loadAchievements() {
		return onServer.toArray(new Achievement[0]);
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isUnlocked() {
		return unlocked;
	}

	public void unlock(AchievementChangeListener listener) {
		unlocked = true;
		Log.i("GREE", "unlock " + id);
		listener.onSuccess();
	}
}
