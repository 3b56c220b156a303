/*
 * Robolectric tests of EvsaVexActivity. Shadows turn the native core calls (sign-in, MOGA info,
 * pause, screen size and replay save), the game view's native key calls and the storage mount
 * calls into entries in the shared log, so each test can assert what reached the core and in which
 * order. setUp loads the stub strings, sets the build flags, marks storage mounted, starts the
 * activity and then clears the log, so the log holds only what the test itself causes. Helper
 * methods build input devices and key and hat events, install packages, and read dialogs, toasts
 * and started intents.
 */
package com.evsavex.android;

import static com.evsavex.android.EvsaVexActivity.*;
import static android.content.DialogInterface.*;
import static android.view.InputDevice.*;
import static android.view.KeyEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.hardware.input.InputManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.*;
import android.view.*;
import android.view.MotionEvent.*;
import android.webkit.WebView;
import android.widget.LinearLayout;
import com.bda.controller.Controller;
import com.evsavex.neogeo.R;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;
import tv.ouya.console.api.OuyaController;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {EvsaVexActivityTest.Core.class, EvsaVexActivityTest.View.class, EvsaVexActivityTest.Card.class})
public class EvsaVexActivityTest {
	// The log is static so the static shadow methods can write to it. Entries such as "d96/3" mean
	// key 96 went down for player 3, and "u" marks key up.
	static final List<String> log = new ArrayList<>();
	// Saved so tearDown can restore SDK_INT after a test changes it.
	static final int SDK = Build.VERSION.SDK_INT;
	// The T store client's package name. Installing it lets the store intents be resolved.
	static final String TS = "com.skt.skaf.A000Z00040";

	@Implements(EvsaVexActivity.class)
	public static class Core extends ShadowActivity {
		@Implementation protected static void nativeSetSignIn(boolean b) { log.add("signIn " + b); }
		@Implementation protected static void setMogaInfos(boolean c, boolean p) { log.add("moga " + c + " " + p); }
		@Implementation protected static void pauseGame() { log.add("pause"); }
		@Implementation protected static void setScreenCategory(int i) { log.add("screen " + i); }
		@Implementation protected void saveReplay() { log.add("saveReplay"); }
	}

	@Implements(EvsaVexGLSurfaceView.class)
	public static class View extends ShadowGLSurfaceView {
		/**
		 * log.add always returns true, so the view always sees these keys as handled by the core.
		 */
		@Implementation protected static boolean nativeOnKeyDown(int k, int p) { return log.add("d" + k + "/" + p); }
		@Implementation protected static boolean nativeOnKeyUp(int k, int p) { return log.add("u" + k + "/" + p); }
	}

	@Implements(SDCardHandler.class)
	public static class Card extends ShadowBroadcastReceiver {
		@Implementation protected static void nativeMount() { log.add("mount"); }
		@Implementation protected static void nativeUnmount() { log.add("unmount"); }
	}

	// Makes getControllerNumber throw NoSuchMethodError, as on platforms without that method, so
	// the activity has to fall back to another way of numbering players.
	@Implements(InputDevice.class)
	public static class OldInputDevice extends ShadowInputDevice {
		@Implementation protected int getControllerNumber() { throw new NoSuchMethodError(); }
	}

	ActivityController<EvsaVexActivity> c;
	EvsaVexActivity a;

	@Before
	public void setUp() {
		LaunchActivity.strings = new StringsLoader("stubs/gamedata/strings.txt");
		// These flags are static and shared across tests, so they are reset before each test
		// starts.
		USE_GOOGLE_PLAY_GAME_SERVICES = USE_CHARTBOOST = T_STORE_BUILD = false;
		USE_FLURRY = true;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		start();
		// Cleared after start so that start-up entries such as "mount" are left out of each test's
		// expectations.
		log.clear();
	}

	@After
	public void tearDown() {
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", SDK);
	}

	void start() {
		c = Robolectric.buildActivity(EvsaVexActivity.class).setup();
		a = c.get();
	}

	static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
	// Returns the messages logged under one tag, in the order they were logged.
	static List<String> logs(String tag) { return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).toList(); }
	static String s(String k) { return LaunchActivity.strings.getString(k); }
	static AlertDialog dlg() { return ShadowAlertDialog.getLatestAlertDialog(); }
	// Idles after the click so that handlers posted by the button have run before the test checks
	// anything.
	static void click(int b) { dlg().getButton(b).performClick(); idle(); }
	Intent next() { return shadowOf(a).getNextStartedActivity(); }

	void install(String name) {
		PackageInfo p = new PackageInfo();
		p.packageName = name;
		shadowOf(a.getPackageManager()).installPackage(p);
	}

	// Registers an input device with the given id, sources and controller number, so key and
	// motion events from that id can be mapped to a player.
	void device(int id, int sources, int number) {
		shadowOf(a.getSystemService(InputManager.class)).addInputDevice(new InputDevice.Builder().setId(id).setSources(sources).setControllerNumber(number).build());
	}

	// Sends a full press, down then up, with the given meta state from the given device id.
	void key(int code, int meta, int dev) {
		a.dispatchKeyEvent(new KeyEvent(0, 0, ACTION_DOWN, code, 0, meta, dev, 0));
		a.dispatchKeyEvent(new KeyEvent(0, 0, ACTION_UP, code, 0, meta, dev, 0));
	}

	void hat(int dev, float x, float y) {
		PointerCoords pc = new PointerCoords();
		pc.setAxisValue(MotionEvent.AXIS_HAT_X, x);
		pc.setAxisValue(MotionEvent.AXIS_HAT_Y, y);
		// A single-pointer joystick move carrying only the hat axes, sent from device dev; the
		// activity has to report it as handled.
		assertTrue(a.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
				new PointerProperties[] {new PointerProperties()}, new PointerCoords[] {pc}, 0, 0, 1, 1, dev, 0, SOURCE_JOYSTICK, 0)));
	}

	@Test
	public void keysAndDpadReachTheCoreWithThePlayer() {
		// The expected log shows device 40's keys as player 3 and device 41's as player 1, one
		// less than its controller number 2. An unknown device 99 gives player -1.
		OuyaController.attach(40, 3);
		device(41, SOURCE_GAMEPAD, 2);
		key(KEYCODE_BUTTON_A, 0, 40);
		key(KEYCODE_DPAD_UP, 0, 41);
		key(KEYCODE_BACK, 0, 41);
		// With ALT held, back reaches the core as key 7 instead of 4, and neither form of back
		// finishes the activity.
		key(KEYCODE_BACK, META_ALT_ON, 41);
		key(KEYCODE_BUTTON_A, 0, 99);
		// A letter key is not passed on to the core and is reported as unhandled.
		assertFalse(a.dispatchKeyEvent(new KeyEvent(0, 0, ACTION_DOWN, KEYCODE_A, 0, 0, 41, 0)));
		assertFalse(a.isFinishing());
		hat(41, -1, 0);
		// Repeating the same hat position adds nothing, because only changes are sent.
		hat(41, -1, 0);
		hat(40, 0, 1);
		// Moving from left to right-and-up sends left up first, then right down and up down, all
		// for that device's own player.
		hat(41, 1, -1);
		// Centring the hat releases each direction that was held.
		hat(41, 0, 0);
		assertEquals(List.of("d96/3", "u96/3", "d19/1", "u19/1", "d4/1", "u4/1", "d7/1", "u7/1",
				"d96/-1", "u96/-1", "d21/1", "d20/3", "u21/1", "d22/1", "d19/1", "u22/1", "u19/1"), log);
	}

	@Test
	@Config(shadows = OldInputDevice.class)
	public void oldPlatformPlayersGoByControllerOrder() {
		device(50, SOURCE_KEYBOARD, 0);
		device(51, SOURCE_JOYSTICK, 0);
		device(52, SOURCE_GAMEPAD, 0);
		// When getControllerNumber is unavailable, keys from device 52 reach the core as player 1.
		key(KEYCODE_BUTTON_B, 0, 52);
		assertEquals(List.of("d97/1", "u97/1"), log);
	}

	@Test
	public void pauseAndStorage() {
		c.pause().resume();
		a.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.parse("file:///sdcard")));
		idle();
		c.pause().resume();
		a.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///sdcard")));
		idle();
		// Each pause logs pause, then unmount. Resume logs mount only while storage is mounted, so
		// after the unmount broadcast the second resume adds nothing, and the mount broadcast adds
		// the last mount.
		assertEquals(List.of("pause", "unmount", "mount", "unmount", "pause", "unmount", "mount"), log);
	}

	@Test
	public void guessesTheControllerFromTheDevice() {
		assertEquals(CONTROLLER_TOUCH, guessControllerId());
		ShadowBuild.setDevice("R800x");
		assertEquals(CONTROLLER_XPERIA, guessControllerId());
		ShadowBuild.setManufacturer("Amazon");
		ShadowBuild.setModel("AFTB");
		assertEquals(CONTROLLER_AMAZON_SBOX, guessControllerId());
		shadowOf(a.getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
		// The TV UI mode gives the Android TV controller even when the Amazon model is still set.
		assertEquals(CONTROLLER_ANDROID_TV, guessControllerId());
	}

	@Test
	public void mogaOnOldSdkIsPlayer0() {
		// The old SDK level is set before start so the activity takes the MOGA path used on that
		// level.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
		Controller moga = Controller.getInstance(null);
		start();
		ShadowBuild.setDevice("R88i");
		assertEquals(CONTROLLER_XPERIA, guessControllerId());
		moga.attach(true, true);
		idle();
		// Once a MOGA is connected, it is chosen ahead of the device-based guess.
		assertEquals(CONTROLLER_MOGA, guessControllerId());
		moga.press(KEYCODE_BUTTON_A, true);
		moga.press(KEYCODE_BUTTON_A, false);
		moga.attach(false, false);
		idle();
		c.pause().stop().destroy();
		// Resume reports the MOGA as absent, attaching and detaching report the change, and its
		// keys reach the core as player 0. Destroy then adds pause and unmount.
		assertEquals(List.of("mount", "moga false false", "moga true true", "d96/0", "u96/0", "moga false false", "pause", "unmount"), log);
		// Entries starting with "C" are filtered out, leaving only the lifecycle calls forwarded
		// to the controller.
		assertEquals(List.of("onResume", "onPause", "exit"), logs("MOGA").stream().filter(m -> !m.startsWith("C")).toList());
	}

	String screen() {
		ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		// Keeps the action from its 30th character on and appends the request code.
		return r.intent.getAction().substring(29) + " " + r.requestCode;
	}

	@Test
	public void playGamesSignInScreensAndAchievements() {
		USE_GOOGLE_PLAY_GAME_SERVICES = true;
		startPlayGameServices();
		// Without the services package installed, starting sign-in only shows the missing toast.
		assertEquals(s("ggs_missing"), ShadowToast.getTextOfLatestToast());
		install("com.google.android.gsf");
		start();
		assertTrue(socialIsEnabled());
		showAchievements();
		// Before sign-in, showing or posting achievements only shows error toasts.
		assertEquals(s("ggs_error"), ShadowToast.getTextOfLatestToast());
		postAchievement("boss");
		assertEquals(s("ggs_error_show_achiev"), ShadowToast.getTextOfLatestToast());
		startPlayGameServices();
		assertTrue(socialIsConnected());
		showAchievements();
		// After sign-in, the achievements and leaderboards screens are started for result with
		// request codes 5001 and 5002.
		assertEquals("VIEW_ACHIEVEMENTS 5001", screen());
		showLeaderBoards();
		assertEquals("VIEW_LEADERBOARDS 5002", screen());
		a.achievements_id_ht = new Hashtable<>(Map.of("boss", "CgkIboss"));
		postAchievement("boss");
		// Achievement names are translated through achievements_id_ht before unlocking, so a name
		// missing from that table cannot be unlocked.
		assertEquals("unlock CgkIboss", logs("GamesClient").get(0));
		stopPlayGameServices();
		assertEquals(s("ggs_signout"), ShadowToast.getTextOfLatestToast());
		assertFalse(socialIsConnected());
		// Restarting the activity adds a new mount, and sign-in and sign-out are each reported to
		// the core once.
		assertEquals(List.of("mount", "signIn true", "signIn false"), log);
	}

	@Test
	public void webPanelShowsScrollsAndGoes() {
		a.displayWebView(10, 20, 300, 200);
		LinearLayout panel = (LinearLayout) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(1);
		WebView w = (WebView) panel.getChildAt(0);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) w.getLayoutParams();
		// The panel's WebView takes the left and top arguments as margins and the last two as
		// width and height.
		assertEquals("10 20 300 200", lp.leftMargin + " " + lp.topMargin + " " + lp.width + " " + lp.height);
		a.updateURL("http://news.example/");
		assertEquals("http://news.example/", shadowOf(w).getLastLoadedUrl());
		List<Integer> ys = new ArrayList<>();
		Runnable[] steps = {a::scrollWebViewDown, () -> w.scrollTo(0, 5000), a::scrollWebViewDown, () -> a.scrollWebViewDown(100),
				() -> a.scrollWebViewDown(100), a::scrollWebViewUp, () -> a.scrollWebViewUp(50),
				() -> a.scrollWebViewUp(50), () -> w.scrollTo(0, -5), a::scrollWebViewUp};
		for (Runnable step : steps) {
			step.run();
			ys.add(w.getScrollY());
		}
		// Recorded positions: a plain down step from 0 gives 40, and from 5000 it gives 3000.
		// down(100) gives 100, then 140. A plain up from 140 gives 100, up(50) gives 50 and then
		// 10, and a plain up from -5 gives 0.
		assertEquals(List.of(40, 5000, 3000, 100, 140, 100, 50, 10, -5, 0), ys);
		a.removeWebView();
		a.removeWebView();
		// A second removal is accepted, and the panel ends up empty.
		assertEquals(0, panel.getChildCount());
	}

	// Opens the first rating dialog, picks one of its items and returns the dialog shown next.
	AlertDialog rate(int item) {
		RateApp();
		shadowOf(dlg()).clickOnItem(item);
		idle();
		return dlg();
	}

	// Reads the flag that allows the rating prompt, which defaults to true.
	boolean rating() { return a.getSharedPreferences("ratingPrefs", 0).getBoolean("showRating", true); }

	void rating(boolean on) { a.getSharedPreferences("ratingPrefs", 0).edit().putBoolean("showRating", on).commit(); }

	// Button texts in the order positive, neutral and negative.
	static String buttons() { return dlg().getButton(-1).getText() + "|" + dlg().getButton(-3).getText() + "|" + dlg().getButton(-2).getText(); }

	static String tStore(Intent t) {
		return t.getComponent().getClassName() + " " + t.getAction() + " " + new String(t.getByteArrayExtra("com.skt.skaf.COL.URI"));
	}

	@Test
	public void ratePromptsAndStore() {
		USE_GOOGLE_PLAY_GAME_SERVICES = true;
		RateApp();
		assertEquals(s("android_rate_popup1_title"), shadowOf(dlg()).getTitle());
		assertEquals(List.of(s("android_rate_popup1_btn1"), s("android_rate_popup1_btn2"), s("android_rate_popup1_btn3"), s("android_rate_popup1_btn4")), List.of(shadowOf(dlg()).getItems()));
		assertEquals("||" + s("android_rate_popup1_cancel"), buttons());
		// The first dialog has only a cancel button, and cancelling it does not switch the prompt
		// off.
		click(BUTTON_NEGATIVE);
		AlertDialog second = rate(1);
		assertEquals(s("android_rate_popup2_title"), shadowOf(second).getTitle());
		assertEquals(s("rate-popup-btn1") + "|" + s("rate-popup-btn2") + "|" + s("rate-popup-btn3"), buttons());
		click(BUTTON_NEGATIVE);
		// The second dialog's negative button switches the prompt off, and after that RateApp
		// shows no new dialog.
		assertFalse(rating());
		RateApp();
		assertSame(second, dlg());
		rating(true);
		rate(2);
		assertFalse(rating());
		rating(true);
		rate(0);
		rating(false);
		click(BUTTON_NEUTRAL);
		// The neutral button turns the prompt back on, as the false set just before it proves.
		assertTrue(rating());
		rate(0);
		click(BUTTON_POSITIVE);
		assertEquals("market://details?id=com.evsavex.neogeo", next().getDataString());
		// Accepting opens the store page for this package and switches the prompt off.
		assertFalse(rating());
		T_STORE_BUILD = true;
		install(TS);
		rating(true);
		rate(0);
		click(BUTTON_POSITIVE);
		// In a T store build with the client installed, accepting opens the client's review screen
		// instead.
		assertEquals(TS + ".A000Z00040 COLLAB_ACTION PRODUCT_VIEW/0000388298/0/REVIEW", tStore(next()));
	}

	@Test
	public void urlPromptsOpenThePageOnYesOnly() {
		String pub = "http://www.publisher.example/sp/", au = "http://pass.auone.jp/app/detail?app_id=";
		Map<Runnable, String> prompts = Map.of(EvsaVexActivity::workerBeeMoreGames, pub + "?app=com.evsavex.neogeo",
				EvsaVexActivity::workerBeeContactSupport, pub + "#toiawase?app=com.evsavex.neogeo",
				EvsaVexActivity::workerBeeURLRtype, au + "1299300000003", EvsaVexActivity::workerBeeURLRtype2, au + "1299310000009",
				EvsaVexActivity::workerBeeURLRaiden, au + "1299310000008");
		prompts.forEach((prompt, url) -> {
			prompt.run();
			assertEquals(s("more_games_confirmation"), shadowOf(dlg()).getMessage());
			click(BUTTON_NEGATIVE);
			prompt.run();
			dlg().cancel();
			idle();
			// Neither no nor cancelling the prompt starts any activity.
			assertNull(next());
			prompt.run();
			click(BUTTON_POSITIVE);
			assertEquals(url, next().getDataString());
		});
	}

	@Test
	public void tStoreClientOrError() {
		AlertDialog licence = dlg();
		tStoreMoreGames();
		// Outside a T store build, the call shows no new dialog; the latest dialog is still the
		// one from start-up.
		assertSame(licence, dlg());
		T_STORE_BUILD = true;
		tStoreMoreGames();
		// In a T store build without the client, the call shows an error and starts nothing.
		assertEquals(s("tstore_client_error"), shadowOf(dlg()).getMessage());
		assertNull(next());
		install(TS);
		tStoreMoreGames();
		assertEquals(TS + ".A000Z00040 COLLAB_ACTION SEARCH_ACTION/0/evsavex", tStore(next()));
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void saveReplayOnYesAndScreenSize() {
		SaveReplay();
		assertEquals(s("save_replay"), shadowOf(dlg()).getMessage());
		click(BUTTON_POSITIVE);
		GetScreenSize();
		// Yes on the replay question calls the save, and the xlarge qualifier makes the core
		// receive screen category 4.
		assertEquals(List.of("saveReplay", "screen 4"), log);
	}

	@Test
	public void servicesAroundTheGame() {
		assertEquals(a.getString(R.string.NOT_LICENSED), shadowOf(dlg()).getMessage());
		// The licence check at start-up leaves a dialog that cannot be cancelled.
		assertFalse(shadowOf(dlg()).isCancelable());
		USE_CHARTBOOST = true;
		FLURRY_KEY = "fk";
		ShadowLog.clear();
		start();
		AudioManager am = a.getSystemService(AudioManager.class);
		AudioManager.OnAudioFocusChangeListener l = shadowOf(am).getLastAudioFocusRequest().listener;
		l.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		// Losing audio focus makes the activity give up focus with the same listener it requested
		// with.
		assertSame(l, shadowOf(am).getLastAbandonedAudioFocusListener());
		am.abandonAudioFocus(null);
		a.onBackPressed();
		assertTrue(a.isFinishing());
		c.pause().stop().destroy();
		// Destroying the activity gives up focus again with the same listener, replacing the
		// test's own null abandon.
		assertSame(l, shadowOf(am).getLastAbandonedAudioFocusListener());
		assertEquals(List.of("onCreate", "onStart", "onResume", "onPause", "onStop", "onDestroy"),
				logs("Chartboost").stream().filter(m -> m.startsWith("on")).toList());
		// The ad SDK follows each lifecycle step, and the analytics session starts with FLURRY_KEY
		// and ends when the activity is destroyed.
		assertEquals(List.of("start session fk", "end session"), logs("FlurryAgent"));
	}
}
