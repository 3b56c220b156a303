/*
 * Creates a GamesClient in onCreate and connects it only when beginUserInitiatedSignIn is called.
 * The client's connected and failed callbacks are turned into onSignInSucceeded and
 * onSignInFailed, which subclasses implement. The public methods need onCreate to have run, since
 * gamesClient is null until then.
 */
package com.evsavex.googleServices;

import android.os.Bundle;

import com.google.android.gms.games.GamesClient;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * A Cocos2d-x activity signed in to Google Play Games on the player's request.
 */
public abstract class BaseGameActivity extends Cocos2dxActivity implements GamesClient.ConnectionListener {
	private GamesClient gamesClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		gamesClient = new GamesClient(this);
	}

	public GamesClient getGamesClient() {
		return gamesClient;
	}

	public void beginUserInitiatedSignIn() {
		gamesClient.connect();
	}

	public void signOut() {
		gamesClient.signOut();
	}

	@Override
	public void onConnected() {
		onSignInSucceeded();
	}

	@Override
	public void onConnectionFailed() {
		onSignInFailed();
	}

	public abstract void onSignInSucceeded();

	public abstract void onSignInFailed();
}
