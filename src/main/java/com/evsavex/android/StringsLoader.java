package com.evsavex.android;

import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Properties;

/**
 * The game's UI strings, read from a UTF-8 key=value file of the installed game data.
 */
public class StringsLoader {
	private final Properties strings = new Properties();

	public StringsLoader(String path) {
		// A missing or unreadable file is only logged. The loader stays empty and getString
		// returns null for every key.
		try {
			Reader reader = new InputStreamReader(new FileInputStream(path), "UTF-8");
			try {
				strings.load(reader);
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			Log.e("EVSAVEX", "could not read strings " + path + ": " + e);
		}
	}

	/**
	 * Null when the key is absent.
	 */
	public String getString(String key) {
		return strings.getProperty(key);
	}
}
