/*
 * Installs game-data zip packages in the background, one URL after another in the given order. For
 * each package, install skips it when its hidden marker file exists; otherwise it downloads the
 * zip over HTTP into a ".part" file, compares the bytes received with the announced length,
 * unpacks it into the game directory, deletes the archive and creates the marker. The first
 * failure or a cancellation ends the run, so later packages are not tried. Each step and each
 * error goes to the listener, and onInstallFinished(true) is sent only after every package has
 * succeeded.
 */
package com.evsavex.android;

import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Downloads each game-data package (a zip) and unpacks it into the game directory, reporting
 * every step to the listener. A package counts as installed only once it was unpacked completely,
 * so an interrupted install is downloaded again.
 */
public class GameInstaller extends AsyncTask<Void, Void, Boolean> {
	/** The bytes received do not match the announced size. */
	public static final int ERROR_SIZE = 1;
	/** The package is not a zip archive or could not be unpacked. */
	public static final int ERROR_ARCHIVE = 2;

	/**
	 * Used to turn the missing byte count into whole megabytes, rounded up, for
	 * onNoFreeSpaceError.
	 */
	private static final long MEGABYTE = 1024 * 1024;

	private final GameInstallerProgressListener listener;
	private final String gameDirectory;
	private final String[] packageUrls;

	public GameInstaller(GameInstallerProgressListener listener, String gameDirectory, String... packageUrls) {
		this.listener = listener;
		this.gameDirectory = gameDirectory;
		this.packageUrls = packageUrls;
	}

	/**
	 * Any state other than mounted, such as removed or shared, is passed to the listener as it is,
	 * and false is returned.
	 */
	public boolean checkSdCard() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
			return true;
		listener.onSdCardError(state);
		return false;
	}

	/**
	 * Checks only the marker files, so it is true only when every package was fully unpacked
	 * before; with no URLs it is true.
	 */
	public boolean checkGameInstallation() {
		for (String url : packageUrls) {
			if (!installedMarker(packageName(url)).exists())
				return false;
		}
		return true;
	}

	/**
	 * Takes the text after the last slash: a URL ending in "/gamedata.zip" gives "gamedata.zip". A
	 * string without a slash gives the whole string, because lastIndexOf returns -1.
	 */
	private static String packageName(String url) {
		return url.substring(url.lastIndexOf('/') + 1);
	}

	/**
	 * For "gamedata.zip" the marker is ".gamedata.zip.installed" in the game directory. It is
	 * created only after a complete unpack, which is what makes a half-done install count as
	 * missing.
	 */
	private File installedMarker(String name) {
		return new File(gameDirectory, "." + name + ".installed");
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		for (String url : packageUrls) {
			// Cancellation is checked between packages, and a false from install stops the loop,
			// so a package is never installed after an earlier one has failed.
			if (isCancelled() || !install(url))
				return false;
		}
		return true;
	}

	@Override
	protected void onPostExecute(Boolean complete) {
		// A failed run sends nothing here because install has already reported the specific error.
		// A cancelled run sends no callback at all.
		if (complete)
			listener.onInstallFinished(true);
	}

	private boolean install(String url) {
		String name = packageName(url);
		// A package that already has its marker needs no network access at all.
		if (installedMarker(name).exists())
			return true;

		HttpURLConnection connection;
		int status;
		// Errors while opening the connection or reading the status are taken as no internet. A
		// reachable server with a bad status is handled below instead.
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			status = connection.getResponseCode();
		} catch (IOException e) {
			listener.onNoInternetError();
			return false;
		}
		try {
			// The HTTP status itself becomes the error number here. errorNumber can therefore be
			// an HTTP code as well as ERROR_SIZE or ERROR_ARCHIVE.
			if (status != HttpURLConnection.HTTP_OK) {
				listener.onPackageError(name, status);
				return false;
			}
			// This is -1 when the server sends no length. The space check then passes, and the
			// later comparison with received reports ERROR_SIZE.
			int size = connection.getContentLength();
			listener.onPackageBegin(name, size);

			File directory = new File(gameDirectory);
			// The directory has to exist before StatFs can measure its filesystem.
			directory.mkdirs();
			StatFs stat = new StatFs(gameDirectory);
			// The cast to long comes before the multiplication so that large volumes do not
			// overflow int.
			long free = (long) stat.getAvailableBlocks() * stat.getBlockSize();
			if (free < size) {
				// Example: with size 5,000,000 and free 1,000,000, the 4,000,000 missing bytes
				// become (4,000,000 + 1,048,575) / 1,048,576 = 4 megabytes.
				listener.onNoFreeSpaceError((int) ((size - free + MEGABYTE - 1) / MEGABYTE));
				return false;
			}

			File archive = new File(directory, name + ".part");
			int received = download(connection, archive);
			// A cancelled download leaves without an error callback, and because no marker is
			// written the package is fetched again next time.
			if (isCancelled())
				return false;

			listener.onPackageVerify();
			// A transfer that breaks mid-way stops early inside download and therefore lands here
			// as ERROR_SIZE.
			if (received != size) {
				listener.onPackageError(name, ERROR_SIZE);
				return false;
			}
			boolean unpacked = unpack(archive, directory);
			// unpack returns true even when cancellation stopped it part-way, so cancellation must
			// be checked before that result is trusted.
			if (isCancelled())
				return false;
			if (!unpacked) {
				listener.onPackageError(name, ERROR_ARCHIVE);
				return false;
			}
			// The marker is written last, so a crash before this point leaves the package counted
			// as not installed.
			archive.delete();
			installedMarker(name).createNewFile();
			listener.onPackageDone(name);
			return true;
		} catch (IOException e) {
			listener.onPackageError(name, ERROR_ARCHIVE);
			return false;
		} finally {
			// The connection was opened successfully, so it is released on every path out of this
			// block.
			connection.disconnect();
		}
	}

	/**
	 * Returns the number of bytes received; a broken transfer stops early, which the size check
	 * then reports.
	 */
	private int download(HttpURLConnection connection, File archive) throws IOException {
		int received = 0;
		OutputStream out = new FileOutputStream(archive);
		try {
			InputStream in = connection.getInputStream();
			byte[] buffer = new byte[8192];
			int n;
			// Cancellation is checked before each read; stopping here returns a short count, which
			// install handles through isCancelled.
			while (!isCancelled() && (n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				received += n;
				// The listener gets the running total of bytes, not the size of each chunk.
				listener.onPackageDownload(received);
			}
			in.close();
		} catch (IOException e) {
			// reported as a size mismatch
		} finally {
			out.close();
		}
		return received;
	}

	private boolean unpack(File archive, File directory) {
		try {
			ZipFile zip = new ZipFile(archive);
			try {
				int count = zip.size();
				int done = 0;
				Enumeration<? extends ZipEntry> entries = zip.entries();
				// Cancellation stops the unpacking between entries, and files already written stay
				// in place.
				while (entries.hasMoreElements() && !isCancelled()) {
					ZipEntry entry = entries.nextElement();
					File file = new File(directory, entry.getName());
					// Multiplying before dividing keeps the integer result from falling to 0. With
					// 4 entries, the percents are 25, 50, 75 and 100.
					listener.onPackageUnpack(entry.getName(), 100 * ++done / count);
					if (entry.isDirectory()) {
						file.mkdirs();
						continue;
					}
					// The parent is created here because an archive need not contain directory
					// entries before the files inside them.
					file.getParentFile().mkdirs();
					InputStream in = zip.getInputStream(entry);
					OutputStream out = new FileOutputStream(file);
					try {
						byte[] buffer = new byte[8192];
						int n;
						while ((n = in.read(buffer)) != -1)
							out.write(buffer, 0, n);
					} finally {
						out.close();
						in.close();
					}
				}
			} finally {
				zip.close();
			}
			return true;
		} catch (IOException e) {
			// Any I/O failure, including a file that is not a zip, gives false, which install
			// reports as ERROR_ARCHIVE.
			return false;
		}
	}
}
