package com.evsavex.android;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Stand-in for the host's part of NativeActivity: its onCreate loads the native core, which
 * cannot be had here, so only Activity.onCreate runs.
 */
@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
	@Implementation
	protected void onCreate(Bundle savedInstanceState) {
		// @Direct runs Activity.onCreate itself, past any shadow, so NativeActivity.onCreate and
		// its native load never run.
		reflector(ActivityReflector.class, realActivity).onCreate(savedInstanceState);
	}

	@ForType(Activity.class)
	interface ActivityReflector {
		@Direct
		void onCreate(Bundle savedInstanceState);
	}
}
