/*
 * Stand-in for the MOGA controller service's listener.
 */
package com.bda.controller;

public interface ControllerListener {
	void onKeyEvent(KeyEvent event);

	void onStateEvent(StateEvent event);
}
