package com.evsavex.neogeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evsavex.android.EvsaVexActivity;

import dataserver.GameDataServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
	private GameDataServer server;
	private static final List<Runnable> background = new ArrayList<Runnable>();

	@Before
	public void setUp() throws Exception {
		server = new GameDataServer(new File("stubs/gamedata"));
		LaunchActivity.DATA_URL = server.url(GameDataServer.PACKAGE);
		LaunchActivity.STAND_ALONE_BUILD = false;
		LaunchActivity.strings = null;
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Runs the installer's queued background work on this thread, then the main looper. */
	static void runInstaller() {
		while (!background.isEmpty())
			background.remove(0).run();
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
		System.out.println(String.join("\n", screens));

		assertTrue(screens.get(0).startsWith("Package : gamedata.zip ("));
		assertTrue(screens.get(1).startsWith("Downloading : "));
		assertEquals("Verifying package… [100%]", screens.get(2));
		assertTrue(screens.get(3).startsWith("Unpacking : neogeo.cfg"));
		assertEquals("Unpacking : strings.txt [50%]", screens.get(4));
		assertEquals("Finishing : gamedata.zip [100%]", screens.get(5));

		AlertDialog licence = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(launcher.getString(R.string.NOT_LICENSED), shadowOf(licence).getMessage().toString());
		Intent next = shadowOf(launcher).getNextStartedActivity();
		assertEquals(EvsaVexActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(launcher.isFinishing());
		assertEquals("NeoGeo", LaunchActivity.strings.getString("game_name"));
	}
}
