/*
 * Robolectric tests of the data installer launch screen against a local GameDataServer serving
 * stubs/gamedata. AsyncTask work is not run when queued but kept in a list, so each test decides
 * when the download runs by calling runInstaller, which drains the list and then the main looper.
 * Storage state, free space and the Wi-Fi connection are set per test to steer the launcher into
 * the licence check, the mobile-data prompt, each error dialog or the shortcut taken once the data
 * is installed.
 */
package com.evsavex.neogeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evsavex.android.EvsaVexActivity;

import dataserver.GameDataServer;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
	private GameDataServer server;
	/**
	 * Holds AsyncTask work that has been queued but not run; it is cleared in setUp.
	 */
	private static final List<Runnable> background = new ArrayList<Runnable>();

	@Before
	public void setUp() throws Exception {
		server = new GameDataServer(new File("stubs/gamedata"));
		LaunchActivity.DATA_URL = server.url(GameDataServer.PACKAGE);
		LaunchActivity.STAND_ALONE_BUILD = false;
		// Cleared so the first test can check that installing loads the strings.
		LaunchActivity.strings = null;
		background.clear();
		// Tasks are only queued here, so nothing downloads until runInstaller.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Plenty of free blocks; the error test swaps in 1, 0, 0 to force the no-space case.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
		WifiInfo home = ShadowWifiInfo.newInstance();
		// Network id 1 counts as connected Wi-Fi, so no mobile-data prompt appears.
		shadowOf(home).setNetworkId(1);
		shadowOf(wifi()).setConnectionInfo(home);
	}

	private static WifiManager wifi() {
		return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Runs the installer's queued background work on this thread, then the main looper. */
	static void runInstaller() {
		// Runs tasks in queue order; tasks queued while the loop runs are run too, because it
		// checks until the list is empty.
		while (!background.isEmpty())
			background.remove(0).run();
		// Idling runs the UI updates and dialogs the tasks posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void firstLaunchOnWifiInstallsTheDataAndOpensTheGame() throws Exception {
		LaunchActivity launcher = Robolectric.buildActivity(LaunchActivity.class).setup().get();

		ImageView logo = launcher.findViewById(R.id.logoView);
		assertNotNull(logo.getDrawable());
		final ProgressBar bar = launcher.findViewById(R.id.progressBar1);
		final TextView packageName = launcher.findViewById(R.id.txtPackageName);
		final List<String> screens = new ArrayList<String>();
		// Records each text change together with the bar's progress at that moment, giving the
		// sequence of install screens.
		TextWatcher record = new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				screens.add(s + " [" + bar.getProgress() + "%]");
			}
			public void afterTextChanged(Editable s) {}
		};
		packageName.addTextChangedListener(record);
		((TextView) launcher.findViewById(R.id.txtProgress)).addTextChangedListener(record);

		runInstaller();

		assertTrue(screens.get(0).startsWith("Package : gamedata.zip ("));
		assertTrue(screens.get(1).startsWith("Downloading : "));
		assertEquals("Verifying package… [100%]", screens.get(2));
		assertTrue(screens.get(3).startsWith("Unpacking : neogeo.cfg"));
		// With two files in the package, the second is shown at 50%.
		assertEquals("Unpacking : strings.txt [50%]", screens.get(4));
		assertEquals("Finishing : gamedata.zip [100%]", screens.get(5));

		// The licence dialog is shown while the install goes ahead.
		AlertDialog licence = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(launcher.getString(R.string.NOT_LICENSED), shadowOf(licence).getMessage().toString());
		Intent next = shadowOf(launcher).getNextStartedActivity();
		System.out.println(String.join("\n", screens) + "\nopened " + next.getComponent().getClassName());
		assertEquals(EvsaVexActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(launcher.isFinishing());
		assertEquals("NeoGeo", LaunchActivity.strings.getString("game_name"));
	}

	private static LaunchActivity launch() {
		return Robolectric.buildActivity(LaunchActivity.class).setup().get();
	}

	private static String latestDialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * Idles the looper so work posted by the click runs before the test goes on.
	 */
	private static void click(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Checks every shown dialog, not only the latest, because the error dialog need not be the
	 * last one created.
	 */
	private static boolean dialogShown(Context context, int message) {
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing() && shadowOf((AlertDialog) dialog).getMessage().toString().equals(context.getString(message)))
				return true;
		return false;
	}

	@Test
	public void withoutWifiTheDownloadWaitsForTheUsersYes() {
		// With Wi-Fi off the launcher asks first; No finishes it and nothing is queued.
		wifi().setWifiEnabled(false);
		LaunchActivity declined = launch();
		assertEquals(declined.getString(R.string.DOWNLOAD_PROMPT), latestDialogMessage());
		click(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(declined.isFinishing());
		assertTrue(background.isEmpty());

		wifi().setWifiEnabled(true);
		shadowOf(wifi()).setConnectionInfo(ShadowWifiInfo.newInstance()); // on but not connected
		LaunchActivity accepted = launch();
		// Nothing is queued until the user answers yes.
		assertTrue(background.isEmpty());
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(accepted.getString(R.string.NOT_LICENSED), latestDialogMessage());
		runInstaller();
		assertEquals(EvsaVexActivity.class.getName(), shadowOf(accepted).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void standAloneBuildDownloadsAtOnceWithoutPromptOrLicenceFetch() {
		// A stand-alone build queues the download at once, with no dialog at all.
		LaunchActivity.STAND_ALONE_BUILD = true;
		LaunchActivity launcher = launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(1, background.size());
		runInstaller();
		assertTrue(launcher.isFinishing());
	}

	@Test
	public void errorsStopTheInstallWhichTheNextLaunchDownloadsAgainThenTheGameOpensAtOnce() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertInstallFails(R.string.UNMOUNT_MEDIA);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		// One block in total and none free triggers the no-space message.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1, 0, 0);
		assertInstallFails(R.string.NO_SPACE);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);

		LaunchActivity.DATA_URL = server.url("missing.zip");
		assertInstallFails(R.string.DOWNLOAD_ERROR);
		// A file that is not a zip fails with the same download error as a missing one.
		LaunchActivity.DATA_URL = server.url("strings.txt");
		assertInstallFails(R.string.DOWNLOAD_ERROR);
		// Binding and closing gives a port with nothing listening, so the connection is refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		LaunchActivity.DATA_URL = "http://localhost:" + closed.getLocalPort() + "/gamedata.zip";
		assertInstallFails(R.string.NO_CONNECTION);

		LaunchActivity.DATA_URL = server.url(GameDataServer.PACKAGE);
		launch();
		runInstaller();
		// Once the data is installed, a second launch builds no progress bar, queues nothing and
		// opens the game.
		LaunchActivity installed = launch();
		assertNull(installed.findViewById(R.id.progressBar1));
		assertTrue(background.isEmpty());
		assertTrue(installed.isFinishing());
		assertEquals(EvsaVexActivity.class.getName(), shadowOf(installed).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * A failed install shows its message, leaves the launcher open, starts nothing and leaves no
	 * work queued.
	 */
	private void assertInstallFails(int message) {
		LaunchActivity launcher = launch();
		runInstaller();
		assertTrue(dialogShown(launcher, message));
		assertFalse(launcher.isFinishing());
		assertNull(shadowOf(launcher).getNextStartedActivity());
		assertTrue(background.isEmpty());
	}

	@Test
	public void backClosesTheLauncherAndEveryOtherInputIsSwallowed() {
		LaunchActivity launcher = launch();
		KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A);
		// The launcher consumes the A key without acting on it, and consumes the back key-up
		// without finishing.
		assertTrue(launcher.onKeyDown(KeyEvent.KEYCODE_BUTTON_A, key));
		assertTrue(launcher.onKeyUp(KeyEvent.KEYCODE_BACK, key));
		assertTrue(launcher.onTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, 1, 0)));
		assertFalse(launcher.isFinishing());
		// Only back key-down finishes the launcher; the keyCode argument decides, not the code
		// inside the event.
		assertTrue(launcher.onKeyDown(KeyEvent.KEYCODE_BACK, key));
		assertTrue(launcher.isFinishing());
	}
}
