/*
 * Robolectric tests of MenuActivity that switch its static service flags (Gree, Scoreloop, legacy
 * scoring) and check the results through started intents, alert dialogs and messages logged under
 * the FlurryAgent, GREE and Scoreloop tags. Each test builds a new activity in setUp after
 * resetting the statics and the shared Scoreloop manager, so settings from one test do not carry
 * into the next. The ask helper drives the Scoreloop terms prompt: it marks the terms rejected,
 * runs a show call, answers the dialog and reports which screen opened.
 */
package com.evsavex.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;

import com.evsavex.multiplayer.MultiplayerAndroid;
import com.evsavex.neogeo.R;
import com.scoreloop.client.android.ui.*;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.gree.asdk.api.Achievement;
import net.gree.asdk.api.GreePlatform;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {
	/**
	 * Class names that next() is compared against for the Scoreloop achievements and leaderboards
	 * screens.
	 */
	private static final String ACH = AchievementsScreenActivity.class.getName(), LB = LeaderboardsScreenActivity.class.getName();
	/**
	 * One manager object is shared by every test, which is why setUp puts its terms flag and score
	 * observer back first.
	 */
	private final ScoreloopManager sl = ScoreloopManagerSingleton.get();
	private ActivityController<MenuActivity> ctl;
	private MenuActivity menu;

	@Before
	public void setUp() {
		// Set before the activity is built, because setup() runs onCreate at once.
		LaunchActivity.strings = new StringsLoader("stubs/gamedata/strings.txt");
		MenuActivity.USE_GREE = MenuActivity.USE_SL = MenuActivity.RAIDEN_LEGACY = MenuActivity.isConnectedToGree = false;
		MenuActivity.FLURRY_KEY = "fk";
		MenuActivity.GREE_GAME_ID = "gid";
		// The field is private, so it is written by reflection.
		ReflectionHelpers.setField(sl, "termsRejected", false);
		sl.setOnScoreSubmitObserver(null);
		ctl = Robolectric.buildActivity(MenuActivity.class).setup();
		menu = ctl.get();
	}

	/**
	 * Takes the next recorded started activity and gives its class name, or null when nothing was
	 * started, so assertNull means no screen opened.
	 */
	private String next() {
		Intent i = shadowOf(menu).getNextStartedActivity();
		return i == null ? null : i.getComponent().getClassName();
	}

	/**
	 * Keeps only the message text for the tag, in logged order, so whole sequences can be compared
	 * with List.of.
	 */
	private static List<String> logs(String tag) {
		return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
	}

	@Test
	public void opensOnGameDemoBehindTheLicenceDialogAndTellsMultiplayerOnFocus() {
		Cocos2dxGLSurfaceView gl = menu.findViewById(R.id.game_gl_surfaceview);
		assertSame(menu.findViewById(R.id.textField), ReflectionHelpers.getField(gl, "textField"));
		assertNotEquals(0, menu.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals(menu.getString(R.string.NOT_LICENSED), shadowOf(d).getMessage().toString());
		// The multiplayer singleton only points at this activity once window focus arrives.
		ctl.windowFocusChanged(true);
		assertSame(menu, ReflectionHelpers.getField(MultiplayerAndroid.Singleton(), "activity"));
		ctl.pause().stop();
		// The session is started with FLURRY_KEY and ended only after pause and stop have both
		// run.
		assertEquals(List.of("start session fk", "end session"), logs("FlurryAgent"));
	}

	@Test
	public void greeSignsInOpensTheDashboardAndUnlocksAnAchievementOnce() {
		MenuActivity.USE_GREE = true;
		// Created before the posts so the test can read its unlocked state afterwards.
		Achievement a = new Achievement("ach1", "A");
		MenuActivity.startOpenFeint();
		assertTrue(MenuActivity.isConnectedToGree);
		MenuActivity.showAchievements();
		MenuActivity.showLeaderBoards();
		MenuActivity.showDashBoard();
		// Each of the three screens sends a view number of 0, 2 or 4 together with the game id and
		// the local user id.
		for (int view : new int[] {0, 2, 4}) {
			Intent i = shadowOf(menu).getNextStartedActivity();
			assertEquals(view, i.getIntExtra("view", -1));
			assertEquals(Map.of("app_id", "gid", "user_id", GreePlatform.getLocalUserId()), i.getSerializableExtra("params"));
		}
		MenuActivity.postAchievement("ACH1");
		// A second post of the same id must add no log line, so the list holds exactly one unlock.
		MenuActivity.postAchievement("ACH1");
		assertTrue(a.isUnlocked());
		assertEquals(List.of("unlock ach1", "Achievement A unlocked"), logs("GREE"));
		// Clearing the flag and refocusing checks that gaining focus signs in to Gree again.
		MenuActivity.isConnectedToGree = false;
		ctl.windowFocusChanged(true);
		assertTrue(MenuActivity.isConnectedToGree);
	}

	@Test
	public void scoreloopSubmitsWithTheModeOpensTheOverlayAndIncrementsTheAward() {
		MenuActivity.USE_SL = true;
		MenuActivity.launchScoreLoop();
		MenuActivity.postLeaderboard(100, 2, 0, 1);
		// With RAIDEN_LEGACY the same call gives mode 5 instead of 2, and a second argument of 0
		// gives mode 4.
		MenuActivity.RAIDEN_LEGACY = true;
		MenuActivity.postLeaderboard(100, 2, 0, 1);
		MenuActivity.postLeaderboard(100, 0, 0, 1);
		MenuActivity.postAchievement("menu_aw");
		// Each award post counts up: the first logs 1, the second 2.
		MenuActivity.postAchievement("menu_aw");
		assertEquals(List.of("submit score 100.0 mode 2", "submit score 100.0 mode 5", "submit score 100.0 mode 4",
				"award menu_aw = 1", "award menu_aw = 2"), logs("Scoreloop"));
		// The first activity read back is the result overlay.
		assertEquals(ShowResultOverlayActivity.class.getName(), next());
	}

	/**
	 * Rejecting the terms makes the next show call bring up the prompt; idling the main looper
	 * runs the work the click posts before the started screen is read.
	 */
	private String ask(Runnable show, boolean yes) {
		ReflectionHelpers.setField(sl, "termsRejected", true);
		show.run();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		d.getButton(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return next();
	}

	@Test
	public void scoreloopScreensOpenAtOnceOrOnceTheTermsAreAccepted() {
		MenuActivity.USE_SL = true;
		assertTrue(MenuActivity.IsScoreloopEnabled() && MenuActivity.ConnectedToScoreLoop());
		MenuActivity.showAchievements();
		MenuActivity.showLeaderBoards();
		// The assertions read leaderboards before achievements, the reverse of the call order.
		assertEquals(LB, next());
		assertEquals(ACH, next());
		// With the terms rejected the connection check returns false and still shows the prompt
		// that ask expects.
		assertNull(ask(() -> assertFalse(MenuActivity.ConnectedToScoreLoop()), false));
		// Declining leaves Scoreloop switched off.
		assertFalse(MenuActivity.IsScoreloopEnabled());
		assertNull(ask(MenuActivity::startOpenFeint, false));
		assertNull(ask(MenuActivity::showAchievements, false));
		assertNull(ask(MenuActivity::showLeaderBoards, false));
		// Answering yes opens the screen that asked.
		assertEquals(ACH, ask(MenuActivity::showAchievements, true));
		assertEquals(LB, ask(MenuActivity::showLeaderBoards, true));
	}
}
