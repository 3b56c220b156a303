package com.evsavex.android;

/**
 * What a GameInstaller reports while it checks, downloads and unpacks the game-data packages.
 */
public interface GameInstallerProgressListener {
	/**
	 * size is the announced length in bytes, or -1 when unknown. onPackageDownload then gets the
	 * running total received.
	 */
	void onPackageBegin(String name, int size);

	void onPackageDownload(int bytes);

	void onPackageVerify();

	void onPackageUnpack(String file, int percent);

	void onPackageError(String name, int errorNumber);

	void onPackageDone(String name);

	/**
	 * spaceMissing is in whole megabytes, rounded up.
	 */
	void onNoFreeSpaceError(int spaceMissing);

	void onSdCardError(String error);

	void onNoInternetError();

	void onInstallFinished(boolean installOccured);
}
