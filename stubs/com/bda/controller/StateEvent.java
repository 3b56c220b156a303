/*
 * Stand-in for a MOGA state event: which state changed and its new value.
 */
package com.bda.controller;

public class StateEvent {
	private final int state;
	private final int action;

	public StateEvent(int state, int action) {
		this.state = state;
		this.action = action;
	}

	public int getState() {
		return state;
	}

	public int getAction() {
		return action;
	}
}
