/*
 * Starts the game: loads the native libraries, checks whether the game data is installed, and then
 * either starts the next activity or runs the installer with a progress screen. Subclasses supply
 * the installer, the logo and the Intent for the next activity. When installing from the store
 * build, the user is asked before downloading without Wi-Fi. The installer reports back through
 * the listener callbacks, which update the progress views on the UI thread or show error dialogs.
 * Each error dialog's OK sets bErrorOccured, which stops the next activity from starting and exits
 * the process once the window gets focus back.
 */
package com.evsavex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evsavex.googleLicensing.GoogleLicensing;
import com.evsavex.neogeo.R;

public abstract class LaunchActivity extends Activity implements GameInstallerProgressListener {
	/**
	 * When true the installer starts at once, with no Wi-Fi check, prompt or licensing fetch, and
	 * no dialog is shown for a missing internet connection.
	 */
	public static boolean STAND_ALONE_BUILD = false;
	
	/**
	 * Filled by launchNextActivity from strings.txt in the game directory.
	 */
	public static StringsLoader strings = null;
	/**
	 * Static and assigned by the subclass in createGameInstaller; cleared in onInstallFinished.
	 * While it is null, onResume does nothing.
	 */
	protected static GameInstaller gameInstaller = null;
	protected static String ERROR_MESSAGE = "An error occured. Your device might be incompatible with the game.\nPlease contact support@publisher.example to get a refund.";
	/**
	 * When set, the fmodex library is loaded before Emulator.
	 */
	public static boolean USE_FMOD = false;
	private AudioManager am;
	
	protected String gameDirectory;

	private TextView txtPackageName = null;
	private TextView txtProgress = null;
	private ProgressBar progressBar = null;
	/**
	 * True between starting the installer and cancelling it; onResume will not start it again and
	 * onPause cancels it only while this is set.
	 */
	private boolean bInstallerRunning = false;
	/**
	 * Limits the installation check to the activity's first resume.
	 */
	private boolean bFirstResume = true;
	/**
	 * Set by any error dialog's OK button; read by onWindowFocusChanged and launchNextActivity.
	 */
	private boolean bErrorOccured = false;

	AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
		public void onAudioFocusChange(int focusChange) {
		    switch(focusChange) {
		        case AudioManager.AUDIOFOCUS_LOSS:
		        	// On a permanent loss the activity gives up focus; onResume asks for it again.
		        	int result  = am.abandonAudioFocus(afChangeListener);
		        	Log.d("EVSAVEX", "loss playback  " + result);
		            break;
		    }

		}       
	};

	/**
	 * True only if every native library loaded; the rest of onCreate runs only then, so on failure
	 * am stays null and the audio-focus calls are skipped.
	 */
	private boolean start = false;
	private static void loadStrings(String path) {
		strings = new StringsLoader(path);
	}

	protected native void nativeSetAPKPath(String s, long len);
	
	private native void apSetDataDirectory(String path);


	protected abstract Intent prepareNextActivity();

	protected abstract void createGameInstaller(String apkPath);
	
	protected abstract void setImageLogo(ImageView v);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		try
		{
			if(USE_FMOD)
			{
				System.loadLibrary("fmodex");
			}
	
			System.loadLibrary("Emulator");
			start = true;
	
		}
		catch(UnsatisfiedLinkError e)
		{
	
			Log.i("LOAD LIB", "FAILED LOADING LIB LAUNCH ACTIVITY " + e);
			start = false;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(ERROR_MESSAGE)
			.setCancelable(false)
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					// A missing library cannot be recovered from, so OK ends the process.
					public void onClick(DialogInterface dialog, int id) { System.exit(0); }
			});

			builder.show();
		}
		if(start)
		{
			
			am = (AudioManager) getSystemService(AUDIO_SERVICE);
			WindowManager.LayoutParams windowLayoutParams = super.getWindow().getAttributes();
			// Keeps the screen on and wakes it during a possibly long download.
			windowLayoutParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON|WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
			super.getWindow().setAttributes(windowLayoutParams);
	
			final PackageManager packMgmr = getApplication().getPackageManager();
			ApplicationInfo applicationInfo = null;
			try {
				applicationInfo = packMgmr.getApplicationInfo(getApplication().getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				// Without the APK path there is nothing to install from, so startup aborts.
				throw new RuntimeException("Unable to locate assets, aborting...");
			}
	
			String APKPath = applicationInfo.sourceDir;
	
			bInstallerRunning = false;
	
			// The game data directory under external storage, e.g. for package p it becomes
			// <external>/Android/data/p/files; passed to native code and used for strings.txt
			// later.
			gameDirectory = Environment.getExternalStorageDirectory() + "/Android/data/" + getPackageName() + "/files";
	
			createGameInstaller(APKPath);
	
	
			String message = getString(R.string.DOWNLOAD_ERROR);
	
			// Built once here and shared by onPackageError and onInstallFinished; if the libraries
			// failed to load it stays null.
			packageErrorBuilder = new AlertDialog.Builder(this);
			packageErrorBuilder
					.setMessage(message)
					.setCancelable(false)
					.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							bErrorOccured = true;
						}
					});
			packageErrorAlert = packageErrorBuilder.create();
		}
	
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		// Once an error dialog has set the flag and closed, focus returns to the window and the
		// process exits.
		if(hasFocus && bErrorOccured)
			System.exit(0);
	
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onResume() {
		super.onResume();
		if(am != null)
		{
			// Pairs with abandonAudioFocus in onPause.
			am.requestAudioFocus(afChangeListener,
					AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		}
		if(bFirstResume)
		{
			bFirstResume = false;
			if(gameInstaller != null)
			{
				if(!bInstallerRunning)
				{
					// Already on the UI thread here, so the Runnable runs at once.
					runOnUiThread(new Runnable() {
						public final void run() {
	
							gameInstaller.checkSdCard();
	
	
							// check installation
							if(!gameInstaller.checkGameInstallation())
							{
	
								// Only on this branch are the progress views bound, so the
								// progress callbacks assume the installer was started from here.
								setContentView(R.layout.launch);
								txtPackageName = findViewById(R.id.txtPackageName); 
								txtProgress = findViewById(R.id.txtProgress); 
								progressBar = findViewById(R.id.progressBar1); 
								ImageView iv = findViewById(R.id.logoView);
								setImageLogo(iv);
	
								// Start downloading the game 
								if(STAND_ALONE_BUILD) {
									bInstallerRunning = true;
									gameInstaller.execute((Void)null);   
								}
								else{
	
									//if wifi disabled => 3G or no connection
									boolean bWifi = false;
									WifiInfo wfi = null;
									String ssid = null;
									WifiManager wfm =(WifiManager) getSystemService(WIFI_SERVICE);
									bWifi = wfm.isWifiEnabled();
									if(bWifi){
										wfi = wfm.getConnectionInfo();
										// A network id of -1 means Wi-Fi is on but not connected,
										// so ssid stays null and the user is asked first.
										if(wfi!=null && wfi.getNetworkId() != -1) //null or network id -1 when no connection is usable
											ssid = wfi.getSSID();	//can return <unknown ssid>
									}
	
									if(!bWifi || wfi == null || ssid == null) //if not WIFI network		
	
									{
										try
										{	  
											runOnUiThread(new Runnable() {
												public final void run() {
	
													AlertDialog.Builder builder = new AlertDialog.Builder(LaunchActivity.this);        
													builder.setMessage(R.string.DOWNLOAD_PROMPT)
													.setCancelable(false)
													.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int id) {		
															// The user agreed to download over a non-Wi-Fi
															// connection; the licensing fetch comes before the
															// installer starts.
															GoogleLicensing.FetchApkPolicy(LaunchActivity.this); //download stuff
															bInstallerRunning = true;
															gameInstaller.execute((Void)null); 
														}
													})

													.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int id) {
															// Declining leaves the game uninstalled and closes
															// the launcher.
															finish();
														}
													});
													AlertDialog alert = builder.create();
													alert.show();                       
												}
											});                      
										}
										catch(Exception e) {}
	
									} else { 
										// Connected to Wi-Fi: download without asking.
										GoogleLicensing.FetchApkPolicy(LaunchActivity.this);
										bInstallerRunning = true;
										gameInstaller.execute((Void)null); 
									} 
								}
							}
							else // Installation is fine
							{
								// Data already present, so no progress layout is needed.
								launchNextActivity(); 	
							}          
						}
					});
				}  
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(am != null)
		{
			am.abandonAudioFocus(afChangeListener);
		}
		
		// The installer is cancelled only when the activity is really finishing, so a pause alone
		// keeps the download going.
		if(isFinishing() && gameInstaller != null)
		{
			if(bInstallerRunning)
			{
				gameInstaller.cancel(true);
				bInstallerRunning = false;
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		System.gc();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		// Every key is consumed; only Back acts, finishing the activity, which in turn cancels a
		// running installer in onPause.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
		}
		
		return true;
	}
	
	@Override
    public boolean onKeyUp(int keyCode, android.view.KeyEvent event) {
		
        return true;
    }
	
	@Override
	public boolean onTrackballEvent(MotionEvent ev) {
		return true;
	}

	public void updateProgressBar(final int percent) {
		runOnUiThread(new Runnable() {
			public final void run() {
				int p = percent;
				// Clamps to 0..100, e.g. 130 becomes 100 and -5 becomes 0; an unchanged value does
				// not update the bar.
				if (p > 100) p = 100;
				else if (p < 0) p = 0;
				if (p != progressBar.getProgress()) {
					progressBar.setProgress(p);
				}
			}
		});
	}

	public void updatePackageName(final String text)  {
		runOnUiThread(new Runnable() {
			public final void run() {
				txtPackageName.setText(text);                
			}
		});
	}

	public void updateProgressText(final int resId) {
		// The string is resolved on the calling thread, and only setText runs on the UI thread.
		final String text = getString(resId);
		runOnUiThread(new Runnable() {
			public final void run() {
				txtProgress.setText(text); 
			}
		});
	}

	public void updateProgressText(final String text) {
		runOnUiThread(new Runnable() {
			public final void run() {
				txtProgress.setText(text); 
			}
		});
	}

	public void launchNextActivity() {
		final DisplayMetrics metrics = new DisplayMetrics();
		final WindowManager wm = getWindowManager();
		wm.getDefaultDisplay().getMetrics(metrics);
		

		// The native data directory and strings are set before the next activity starts, so it can
		// rely on both.
		apSetDataDirectory(gameDirectory);
		loadStrings(gameDirectory + "/strings.txt");

		runOnUiThread(new Runnable() {
			public final void run() {
				// After an error the next activity is skipped, but the launcher still finishes.
				if (!bErrorOccured)
				{
					Intent i = prepareNextActivity();
					startActivity(i);
				}
				finish();
			}
		});	     
	}

	@Override
	public void onPackageBegin(final String name, final int size) {
		
		final String currentPackage = getString(R.string.CURRENT_PACKAGE);
		// Integer division gives whole KB, e.g. 2,500,000 bytes shows as 2441 KB.
		updatePackageName(currentPackage + " : " + name + " (" + size/1024 + " KB)");
		packageSize = size;
	}
	/**
	 * Total size of the current package; while it is 0 the bar is not updated, which also avoids
	 * dividing by zero.
	 */
	private int packageSize = 0;

	@Override
	public void onPackageDownload(int bytes) {
		
		final String downloading = getString(R.string.downloading);

		updateProgressText(downloading + " : " + bytes/1024 + " KB...");
		if (packageSize > 0) {
			// The long cast keeps 100*bytes from overflowing int once bytes passes about 21 MB,
			// e.g. 30,000,000 of 60,000,000 bytes gives 50.
			final int progress = (int) (100*(long)bytes/packageSize);
			updateProgressBar(progress);
		}
	}

	@Override
	public void onPackageVerify() {
		final String verifyPackage = getString(R.string.VERIFY);
		updateProgressText(verifyPackage);
	}


	@Override
	public void onPackageUnpack(final String file, int percent) {
		final String unpacking = getString(R.string.UNPACKING);
		updateProgressText(unpacking + " : " + file);
		updateProgressBar(percent);
	}
	
	public void onPackageError(String name, int errorNumber) {
		try {
			runOnUiThread(new Runnable() {
				public final void run() {
					// The shared alert is not shown on a finishing activity.
					if (!isFinishing())
					{
						packageErrorAlert.show();	
					}
				}
			});
		} catch (Exception e) {

		}
		try {
			// true interrupts the running task; onNoInternetError passes false instead.
			gameInstaller.cancel(true);
		} catch (Exception e) {
			
			e.printStackTrace();
		}
	}

	@Override
	public void onPackageDone(final String name) {
		final String finishing = getString(R.string.FINISHING_PACKAGE);
		updateProgressText(finishing + " : " +  name);
	}

	/**
	 * Error when installing a package, inform user that there is not enough free space
	 * @param spaceMissing the number of megabytes missing
	 */
	public void onNoFreeSpaceError(int spaceMissing) {
		try {
			runOnUiThread(new Runnable() {
				public final void run() {  
					AlertDialog.Builder builder = new AlertDialog.Builder(LaunchActivity.this);
					builder.setMessage(R.string.NO_SPACE)
					.setCancelable(false)
					.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// As with the other error dialogs, OK only sets the flag; the exit
							// happens in onWindowFocusChanged.
							bErrorOccured = true;
						}
					});

					AlertDialog alert = builder.create();
					alert.show();
				}
			});						
		} catch (Exception e) {

		}
		try {
			if (gameInstaller != null) gameInstaller.cancel(true);
		} catch (Exception e) {
			
			e.printStackTrace();
		}

	}

	/**
	 * Inform the user of an SD Card related error
	 * @param error the state of the sdcard
	 */
	@Override
	public void onSdCardError(String error) {
		try {
			runOnUiThread(new Runnable() {
				public final void run() {  
					AlertDialog.Builder builder = new AlertDialog.Builder(LaunchActivity.this);
					builder.setMessage(R.string.UNMOUNT_MEDIA)
					.setCancelable(false)
					.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							bErrorOccured = true;
						}
					});

					AlertDialog alert = builder.create();
					alert.show();
				}
			});
		} catch (Exception e) {}


		try {
			if (gameInstaller != null) gameInstaller.cancel(true);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Error from the task being run when cancelled because there is no internet connection
	 */
	@Override
	public void onNoInternetError() {	  
		// In the stand-alone build the task is still cancelled, but without a dialog.
		if (!STAND_ALONE_BUILD) {
			try {
				runOnUiThread(new Runnable() {
					public final void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(LaunchActivity.this);
						builder.setMessage(R.string.NO_CONNECTION)
						.setCancelable(false)
						.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								bErrorOccured = true;                		    }
						});

						AlertDialog alert = builder.create();
						alert.show();                	
					}

				});
			} catch (Exception e) {
				e.printStackTrace();
			}}
		try {
			// false lets a running task end on its own instead of interrupting it.
			gameInstaller.cancel(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onInstallFinished(boolean installOccured) {
		// The installation is checked before the installer reference is dropped, since the check
		// goes through it.
		final boolean installOK = gameInstaller.checkGameInstallation();		
		if (gameInstaller != null) {
			gameInstaller = null;
			System.gc();
		}
		// A finished run whose result still does not check out shows the same alert as a package
		// error.
		if (installOK) {
			launchNextActivity();
		}
		else packageErrorAlert.show();
	}

	AlertDialog packageErrorAlert;
	AlertDialog.Builder packageErrorBuilder;

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismissed so the dialog's window does not outlive the activity.
		if (packageErrorAlert != null) {
			packageErrorAlert.dismiss();
		}
	}
}
