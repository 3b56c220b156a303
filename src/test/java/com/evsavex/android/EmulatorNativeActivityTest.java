/*
 * Robolectric tests of EmulatorNativeActivity. Shadows replace the native replay-saving and
 * storage-mount calls with entries in the shared calls list, so the tests can check which ran and
 * in what order. Each test opens the activity the way the menu does, through
 * MenuActivity.startGame, and then drives it through lifecycle steps, storage broadcasts, activity
 * results and EndActivity.
 */
package com.evsavex.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.WindowManager;

import com.evsavex.multiplayer.MultiplayerAndroid;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {EmulatorNativeActivityTest.ShadowEmu.class, EmulatorNativeActivityTest.ShadowSD.class})
public class EmulatorNativeActivityTest {
	// The list is static so the static shadow methods can add to it, and it is cleared before each
	// test.
	static final List<String> calls = new ArrayList<String>();

	@Implements(EmulatorNativeActivity.class)
	public static class ShadowEmu extends ShadowNativeActivity {
		@Implementation
		protected void saveReplay() {
			// Records whether the activity was already finishing at the time of the save, so "save
			// false" proves the save came before finish.
			calls.add("save " + realActivity.isFinishing());
		}
	}

	@Implements(SDCardHandler.class)
	public static class ShadowSD extends ShadowBroadcastReceiver {
		@Implementation
		protected static void nativeMount() {
			calls.add("mount");
		}

		@Implementation
		protected static void nativeUnmount() {
			calls.add("unmount");
		}
	}

	@Before
	public void setUp() {
		calls.clear();
		LaunchActivity.strings = new StringsLoader("stubs/gamedata/strings.txt");
		// With storage mounted at start, the SDCardHandler begins in the mounted state.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private static ActivityController<EmulatorNativeActivity> open() {
		// The menu is built first so that startGame has an activity to start from. Building the
		// emulator from the started intent keeps its extras as the menu set them.
		ShadowActivity menu = shadowOf(Robolectric.buildActivity(MenuActivity.class).setup().get());
		MenuActivity.startGame();
		assertTrue(menu.hasCancelledPendingTransitions());
		Intent i = menu.getNextStartedActivity();
		assertEquals(EmulatorNativeActivity.class.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(EmulatorNativeActivity.class, i).setup();
	}

	private static void idle() {
		// Runs pending main-thread work, such as broadcast delivery and dialog button handlers.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void keepsTheScreenOnFollowsTheStorageAndHandsMultiplayerItsPart() {
		ActivityController<EmulatorNativeActivity> c = open();
		EmulatorNativeActivity a = c.get();
		assertNotEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		MultiplayerAndroid mp = MultiplayerAndroid.Singleton();
		assertSame(a, ReflectionHelpers.getField(mp, "activity"));
		ReflectionHelpers.setField(mp, "intentWaiting", true);
		// Any activity result, whatever its request code or result, clears multiplayer's
		// intentWaiting flag.
		a.onActivityResult(12345, Activity.RESULT_CANCELED, null);
		assertFalse((Boolean) ReflectionHelpers.getField(mp, "intentWaiting"));
		c.pause().resume();
		// The expected list shows that start reports mount, pause reports unmount and resume
		// reports mount again.
		assertEquals(List.of("mount", "unmount", "mount"), calls);
		a.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.parse("file:///sdcard")));
		idle();
		calls.clear();
		c.pause().resume();
		// Once the broadcast has marked storage unmounted, pause still reports unmount but resume
		// no longer reports mount.
		assertEquals(List.of("unmount"), calls);
	}

	@Test
	public void endActivityFinishesAtOnceOrAfterTheReplayQuestionAndOnlyOnce() {
		EmulatorNativeActivity a = open().get();
		EmulatorNativeActivity.EndActivity(false);
		// With false, the activity finishes at once, with no question and no transition animation.
		assertTrue(a.isFinishing() && shadowOf(a).hasCancelledPendingTransitions());
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		EmulatorNativeActivity.EndActivity(true);
		// When the activity is already finishing, EndActivity(true) shows no new dialog.
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
		// Covers yes, no, and 0 standing for cancelling the dialog.
		for (int button : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, 0}) {
			calls.clear();
			a = open().get();
			EmulatorNativeActivity.EndActivity(true);
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Save the replay of this game?", shadowOf(d).getMessage().toString());
			if (button == 0)
				d.cancel();
			else
				d.getButton(button).performClick();
			idle();
			assertTrue(a.isFinishing() && shadowOf(a).hasCancelledPendingTransitions());
			// Only yes saves the replay, and in every case the activity finishes afterwards.
			assertEquals(button == AlertDialog.BUTTON_POSITIVE, calls.contains("save false"));
		}
	}
}
