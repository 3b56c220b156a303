/*
 * Stand-in for the Scoreloop game: the game's leaderboards are kept per mode.
 */
package com.scoreloop.client.android.core.model;

public class Game {
	public boolean hasModes() {
		return true;
	}
}
