/*
 * Stand-in for a Scoreloop screen: a plain, empty activity.
 */
package com.scoreloop.client.android.ui;

import android.app.Activity;

public class ShowResultOverlayActivity extends Activity {
}
