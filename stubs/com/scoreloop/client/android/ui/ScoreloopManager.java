/*
 * Stand-in for the Scoreloop manager (the score service is not rebuilt here). It keeps the
 * user's answer to the terms of service, asks for it in a plain dialog, counts awards and logs
 * the scores it is given.
 */
package com.scoreloop.client.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.scoreloop.client.android.core.model.Achievement;
import com.scoreloop.client.android.core.model.Award;
import com.scoreloop.client.android.core.model.Continuation;
import com.scoreloop.client.android.core.model.Score;

import java.util.HashMap;

public class ScoreloopManager {
	private OnScoreSubmitObserver observer;
	private boolean termsRejected = false;
	private final HashMap<String, Integer> awardCounts = new HashMap<String, Integer>();

	public void setOnScoreSubmitObserver(OnScoreSubmitObserver observer) {
		this.observer = observer;
	}

	public void loadAchievements(Continuation<Boolean> continuation) {
		if (continuation != null)
			continuation.withValue(Boolean.TRUE, null);
	}

	public boolean userRejectedTermsOfService(Continuation<Boolean> continuation) {
		return termsRejected;
	}

	public void askUserToAcceptTermsOfService(Activity activity, final Continuation<Boolean> continuation) {
		new AlertDialog.Builder(activity)
				.setMessage("Accept the Scoreloop terms of service?")
				.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						answer(true, continuation);
					}
				})
				.setNegativeButton("Refuse", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						answer(false, continuation);
					}
				})
				.show();
	}

	private void answer(boolean accepted, Continuation<Boolean> continuation) {
		termsRejected = !accepted;
		if (continuation != null)
			continuation.withValue(Boolean.valueOf(accepted), null);
	}

	/**
	 * In this stub, shouldSubmit is ignored, nothing is sent, and the observer hears status 0 at
	 * once.
	 */
	public void onGamePlayEnded(Score score, Boolean shouldSubmit) {
		Log.i("Scoreloop", "submit " + score);
		if (observer != null)
			observer.onScoreSubmit(0, null);
	}

	public Achievement getAchievement(String identifier) {
		return new Achievement(new Award(identifier));
	}

	/**
	 * In this stub, showToast and submitNow are ignored: the award is only counted and logged,
	 * whereas Scoreloop would show a toast and send the achievement when asked.
	 */
	public void incrementAward(String identifier, boolean showToast, boolean submitNow) {
		Integer count = awardCounts.get(identifier);
		int value = (count == null ? 0 : count) + 1;
		awardCounts.put(identifier, value);
		Log.i("Scoreloop", "award " + identifier + " = " + value);
	}
}
