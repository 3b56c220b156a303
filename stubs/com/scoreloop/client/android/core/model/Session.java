/*
 * Stand-in for the Scoreloop session of this game.
 */
package com.scoreloop.client.android.core.model;

public class Session {
	private static final Session current = new Session();
	private final Game game = new Game();

	public static Session getCurrentSession() {
		return current;
	}

	public Game getGame() {
		return game;
	}
}
