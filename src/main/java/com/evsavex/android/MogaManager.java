/*
 * Wraps the MOGA Controller as a per-process singleton that is created on first use and registers
 * itself as the controller's listener. The activity hands itself over on each resume so that key
 * events can reach its game view as player 0. Connection changes, and on request the state at
 * resume, go to EvsaVexActivity.GetMogaInfos together with whether the controller is a Pro.
 * onDestroy exits the controller and clears the instance, so the next getInstance builds a fresh
 * one.
 */
package com.evsavex.android;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.KeyEvent;
import com.bda.controller.StateEvent;

/**
 * The MOGA controller of this process: reports its connection to the core and forwards its keys
 * to the game view as player 0.
 */
public class MogaManager implements ControllerListener {
	private static MogaManager instance = null;

	private final Controller controller;
	private EvsaVexActivity activity;

	public static MogaManager getInstance(Context context) {
		if (instance == null)
			instance = new MogaManager(context);
		return instance;
	}

	private MogaManager(Context context) {
		controller = Controller.getInstance(context);
		controller.init();
		// The Handler is bound to the looper of the calling thread, so listener callbacks run on
		// the thread that first called getInstance.
		controller.setListener(this, new Handler());
	}

	public boolean isConnected() {
		return controller.getState(Controller.STATE_CONNECTION) == Controller.ACTION_CONNECTED;
	}

	private boolean isPro() {
		return controller.getState(Controller.STATE_CURRENT_PRODUCT_VERSION) == Controller.ACTION_VERSION_MOGAPRO;
	}

	public void onPause() {
		controller.onPause();
	}

	/**
	 * @param reportState report the controller's state to the core at once
	 */
	public void onResume(Activity activity, boolean reportState) {
		// The activity has to be an EvsaVexActivity, because the cast fails for any other kind.
		this.activity = (EvsaVexActivity) activity;
		controller.onResume();
		if (reportState)
			EvsaVexActivity.GetMogaInfos(isConnected(), isPro());
	}

	public void onDestroy() {
		controller.exit();
		instance = null;
	}

	@Override
	public void onStateEvent(StateEvent event) {
		// Only connection changes are reported; other state events are ignored.
		if (event.getState() == Controller.STATE_CONNECTION)
			EvsaVexActivity.GetMogaInfos(event.getAction() == Controller.ACTION_CONNECTED, isPro());
	}

	@Override
	public void onKeyEvent(KeyEvent event) {
		// Key events that arrive before the first onResume are dropped.
		if (activity == null)
			return;
		if (event.getAction() == KeyEvent.ACTION_DOWN)
			activity.surfaceView.internKeyDown(event.getKeyCode(), 0);
		else
			activity.surfaceView.internKeyUp(event.getKeyCode(), 0);
	}
}
