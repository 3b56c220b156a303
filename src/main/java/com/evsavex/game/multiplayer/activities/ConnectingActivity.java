package com.evsavex.game.multiplayer.activities;

import static com.evsavex.android.LaunchActivity.strings;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows that a connection to the chosen device is under way; back cancels it.
 */
public class ConnectingActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		// No result is set, so leaving this screen gives RESULT_CANCELED, which the multiplayer
		// flow treats as a cancelled connect.
		text.setText(strings.getString("title_connecting"));
		setContentView(text);
	}
}
