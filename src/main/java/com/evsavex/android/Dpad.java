package com.evsavex.android;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Reads the D-pad directions of a joystick's hat axes.
 */
public class Dpad {
	/**
	 * True for a D-pad or a joystick source. Each mask is matched as a whole, so a source sharing
	 * only some of its bits does not count.
	 */
	public static boolean isDpadDevice(MotionEvent event) {
		int source = event.getSource();
		return (source & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD
				|| (source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
	}

	/**
	 * True when the hat axes point in the direction of the given DPAD key code.
	 */
	public boolean hasInput(MotionEvent event, int keyCode) {
		float x = event.getAxisValue(MotionEvent.AXIS_HAT_X);
		float y = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
		switch (keyCode) {
		// Only an exact -1 or 1 counts. A hat at rest, or at any value in between, gives false for
		// every direction.
		case KeyEvent.KEYCODE_DPAD_LEFT: return Float.compare(x, -1.0f) == 0;
		case KeyEvent.KEYCODE_DPAD_RIGHT: return Float.compare(x, 1.0f) == 0;
		case KeyEvent.KEYCODE_DPAD_UP: return Float.compare(y, -1.0f) == 0;
		case KeyEvent.KEYCODE_DPAD_DOWN: return Float.compare(y, 1.0f) == 0;
		default: return false;
		}
	}
}
