/*
 * Builds a vertical screen in code with the localised lost-connection text and a menu button. The
 * button returns RESULT_OK and finishes, which the caller can tell apart from leaving with back;
 * back keeps the default RESULT_CANCELED.
 */
package com.evsavex.game.multiplayer.activities;

import static com.evsavex.android.LaunchActivity.strings;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Says that the link to the other device is lost; its menu button returns RESULT_OK.
 */
public class DisconnectedAlert extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView text = new TextView(this);
		// LaunchActivity.strings must already be loaded, because both texts come from the
		// game-data strings file.
		text.setText(strings.getString("title_disconnected"));
		layout.addView(text);
		Button menu = new Button(this);
		menu.setText(strings.getString("button_menu"));
		menu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(Activity.RESULT_OK);
				finish();
			}
		});
		layout.addView(menu);
		setContentView(layout);
	}
}
