/*
 * Stand-in for the Cocos2d-x engine's GL view (the renderer is not rebuilt here). There is no GL
 * thread, so queued events run at once and pause and resume have no thread to tell.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
	private Cocos2dxEditText textField;

	public Cocos2dxGLSurfaceView(Context context) {
		super(context);
		setFocusableInTouchMode(true);
	}

	public Cocos2dxGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusableInTouchMode(true);
	}

	public void setTextField(Cocos2dxEditText textField) {
		this.textField = textField;
	}

	@Override
	public void queueEvent(Runnable r) {
		r.run();
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}
}
