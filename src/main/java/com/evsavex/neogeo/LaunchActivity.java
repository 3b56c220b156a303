package com.evsavex.neogeo;

import android.content.Intent;
import android.widget.ImageView;

import com.evsavex.android.EvsaVexActivity;
import com.evsavex.android.GameInstaller;

import java.io.File;

/**
 * The start of this game: installs its data package from DATA_URL and opens the game.
 */
public class LaunchActivity extends com.evsavex.android.LaunchActivity {
	/** Where the game-data package is downloaded from. */
	public static String DATA_URL = "http://localhost:8080/gamedata.zip";

	static {
		// Set at class load, so the identifier is in place before any activity of this app is
		// created.
		EvsaVexActivity.GAME_ANDROID_UUID = "2c11f236-aa44-4afc-9840-c68131885e20";
	}

	@Override
	protected void createGameInstaller(String apkPath) {
		// The native side gets the APK path and its size in bytes; File.length gives 0 for a
		// missing file.
		nativeSetAPKPath(apkPath, new File(apkPath).length());
		gameInstaller = new GameInstaller(this, gameDirectory, DATA_URL);
	}

	@Override
	protected void setImageLogo(ImageView v) {
		v.setImageResource(R.drawable.logo);
	}

	@Override
	protected Intent prepareNextActivity() {
		return new Intent(this, EvsaVexActivity.class);
	}
}
