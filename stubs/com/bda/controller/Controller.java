/*
 * Stand-in for the MOGA controller service (the device is not rebuilt here). No controller is
 * attached until a test's own call attaches one; the listener then hears of the connection and
 * of each key, on the handler it was set with.
 */
package com.bda.controller;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

public class Controller {
	public static final int STATE_CONNECTION = 1;
	public static final int STATE_CURRENT_PRODUCT_VERSION = 4;
	public static final int ACTION_DISCONNECTED = 0;
	public static final int ACTION_CONNECTED = 1;
	public static final int ACTION_VERSION_MOGA = 0;
	public static final int ACTION_VERSION_MOGAPRO = 1;

	private static final Controller attached = new Controller();

	private ControllerListener listener;
	private Handler handler;
	private boolean connected = false;
	private boolean pro = false;

	public static Controller getInstance(Context context) {
		return attached;
	}

	public boolean init() {
		return true;
	}

	public void setListener(ControllerListener listener, Handler handler) {
		this.listener = listener;
		this.handler = handler;
	}

	public int getState(int state) {
		if (state == STATE_CONNECTION)
			return connected ? ACTION_CONNECTED : ACTION_DISCONNECTED;
		if (state == STATE_CURRENT_PRODUCT_VERSION)
			return pro ? ACTION_VERSION_MOGAPRO : ACTION_VERSION_MOGA;
		return 0;
	}

	public void onPause() {
		Log.i("MOGA", "onPause");
	}

	public void onResume() {
		Log.i("MOGA", "onResume");
	}

	public void exit() {
		Log.i("MOGA", "exit");
		listener = null;
	}

	/** A controller is switched on (pro: a MOGA Pro) or off. */
	public void attach(boolean connect, boolean isPro) {
		// attach and press are not part of the MOGA API. They let tests act as the device.
		connected = connect;
		pro = isPro;
		deliver(new StateEvent(STATE_CONNECTION, connect ? ACTION_CONNECTED : ACTION_DISCONNECTED), null);
	}

	/** The attached controller's key with this android.view.KeyEvent code goes down or up. */
	public void press(int keyCode, boolean down) {
		if (connected)
			deliver(null, new KeyEvent(down ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, keyCode));
	}

	private void deliver(final StateEvent state, final KeyEvent key) {
		if (listener == null)
			return;
		final ControllerListener l = listener;
		handler.post(new Runnable() {
			public void run() {
				if (state != null)
					l.onStateEvent(state);
				else
					l.onKeyEvent(key);
			}
		});
	}
}
