/*
 * Stand-in for Scoreloop's score-submit callback.
 */
package com.scoreloop.client.android.ui;

public interface OnScoreSubmitObserver {
	void onScoreSubmit(int status, Exception error);
}
