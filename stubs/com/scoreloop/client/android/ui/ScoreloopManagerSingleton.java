/*
 * Stand-in for Scoreloop's process-wide manager.
 */
package com.scoreloop.client.android.ui;

public class ScoreloopManagerSingleton {
	private static final ScoreloopManager manager = new ScoreloopManager();

	public static ScoreloopManager get() {
		return manager;
	}
}
