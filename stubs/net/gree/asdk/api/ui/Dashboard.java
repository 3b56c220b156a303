/*
 * Stand-in for the GREE dashboard screen: launching it opens this plain screen with the view
 * number and the parameters it was given.
 */
package net.gree.asdk.api.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.TreeMap;

public class Dashboard extends Activity {
	public static void launch(Context context, int view, TreeMap<String, Object> params) {
		context.startActivity(new Intent(context, Dashboard.class).putExtra("view", view).putExtra("params", params));
	}
}
