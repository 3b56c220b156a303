package com.evsavex.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

/**
 * Follows the external storage as it comes and goes, and tells native code. It registers itself
 * at construction; the owner unregisters it.
 */
public class SDCardHandler extends BroadcastReceiver {
	/**
	 * Set from the current state at construction, then by each broadcast.
	 */
	public boolean mounted;

	public static native void nativeMount();

	public static native void nativeUnmount();

	public SDCardHandler(Context context) {
		mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_REMOVED);
		// Media broadcasts carry a file: URI as data. Without this scheme the filter matches none
		// of them.
		filter.addDataScheme("file");
		context.registerReceiver(this, filter);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Both UNMOUNTED and REMOVED count as unmounted and call nativeUnmount.
		mounted = Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction());
		if (mounted)
			nativeMount();
		else
			nativeUnmount();
	}
}
