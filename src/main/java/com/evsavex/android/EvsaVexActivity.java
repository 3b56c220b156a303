/*
 * Hosts the native game engine inside an Android activity. It creates the game surface, forwards
 * key events to it, and ties the activity lifecycle to analytics, ads, audio focus, SD card mount
 * state and an optional controller manager. Static methods reach the single live activity through
 * `instance`, so they need `onCreate` to have run; most post dialogs or toasts to the UI thread.
 * Static feature flags choose which service paths run, and several `game*` hooks are meant for a
 * subclass to override (some throw by default). `onCreate` adds an overlay layout that hosts an
 * optional WebView, which `displayWebView` must create before the update and scroll methods can
 * use it.
 */
package com.evsavex.android;

import static com.evsavex.android.LaunchActivity.strings;

import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;
import com.evsavex.googleLicensing.GoogleLicensing;
import com.evsavex.googleServices.BaseGameActivity;
import com.evsavex.multiplayer.MultiplayerAndroid;
import com.flurry.android.FlurryAgent;

import java.util.Hashtable;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class EvsaVexActivity extends BaseGameActivity
{		
	/**
	 * Passed to `unregisterReceiver` in `onDestroy`, so `SDCardHandler` acts as a broadcast
	 * receiver. Its `mounted` flag decides in `onResume` whether native code is told the card is
	 * mounted.
	 */
	private SDCardHandler sdcard;
	
	/**
	 * Null until `displayWebView` runs on the UI thread, and null again after `removeWebView`.
	 * `updateURL` and the four scroll methods use it directly, so `displayWebView` has to run
	 * first.
	 */
	private WebView m_webView;
	/**
	 * A full-screen layout placed over the content in `onCreate`. It is the parent that every
	 * WebView is added to and removed from.
	 */
	private LinearLayout m_webLayout;
	    
	/**
	 * These are the controller IDs that `guessControllerId` returns. Only TOUCH, MOGA, XPERIA,
	 * AMAZON_SBOX and ANDROID_TV are produced by code in this class.
	 */
	public static final int CONTROLLER_TOUCH = 1;
	public static final int CONTROLLER_XPERIA = 2;
	public static final int CONTROLLER_MOGA = 3;
	public static final int CONTROLLER_GOOGLE = 4;
	public static final int CONTROLLER_SAMSUNG = 5;
	public static final int CONTROLLER_MOJO = 6;
	public static final int CONTROLLER_IOS = 7;
	public static final int CONTROLLER_GAMESTICK = 8;
	public static final int CONTROLLER_OUYA = 9;
	public static final int CONTROLLER_SHIELD = 10;
	
	public static final int CONTROLLER_AMAZON_SBOX = 11;
	public static final int CONTROLLER_ANDROID_TV = 12;
	
	public static final int CONTROLLER_FORGE = 13;
	
	public static String GAME_ANDROID_UUID;
	
    /**
     * None of these is assigned here. `APP_ID` and `APP_SIGNATURE` go to
     * `Chartboost.startWithAppId` in `onCreate`, and `FLURRY_KEY` goes to
     * `FlurryAgent.onStartSession` in `onStart`, so each must be set before those run whenever its
     * flag is on.
     */
    public static String LICENSING_KEY;
	public static String APP_ID;
	public static String APP_SIGNATURE;
	public static String FLURRY_KEY;
	/**
	 * Set to the package name in `onCreate`. `RateApp` uses it to build the market link and to
	 * choose between two review URIs on store builds.
	 */
	protected static String APP_PNAME;
	
	/**
	 * Feature switches read in the lifecycle hooks and the static methods. Play game services are
	 * always tested before GameCircle, so if both flags are true only the play-services path runs.
	 */
	public static boolean USE_GOOGLE_PLAY_GAME_SERVICES = false;
	public static boolean USE_AMAZON_GAMECIRCLE = false;
	public static boolean USE_FLURRY = true;
	public static boolean USE_SBOX_AUDIOFOCUS = false;
	public static boolean USE_CHARTBOOST = false;
	public static boolean USE_INFINIT_GAME = false;
	
	/**
	 * When true, `RateApp` and `tStoreMoreGames` check for the store client with `checkClient` and
	 * send an intent to it instead of using the market link.
	 */
	public static boolean T_STORE_BUILD = false;
	public static String T_STORE_URL = "http://tsto.re";
	
	/**
	 * Stored in `onCreate`; `checkClient` reads it, so `checkClient` cannot run before `onCreate`.
	 */
	private static PackageManager pm;

	/**
	 * Reloaded on every `RateApp` call. The nested button handlers write the `showRating` flag
	 * through this field and use `commit`, so the value is stored right away.
	 */
	static SharedPreferences ratingPrefs;

    private boolean findClient = false;
    
    /**
     * These request codes are passed to `startActivityForResult`. `onActivityResult` forwards
     * every code to the multiplayer singleton without checking them.
     */
    final int REQUEST_ACHIEVEMENTS = 5001;
    final int REQUEST_LEADERBOARDS = 5002;
    
    /**
     * Set by `onSignInSucceeded` and `onSignInFailed`, and cleared by `stopPlayGameServices`.
     * `showAchievements`, `showLeaderBoards` and `postAchievement` only open a screen or unlock
     * when it is true.
     */
    public boolean b_connectedToPlayGameServices = false;
    /**
     * Computed once in `onCreate` by `doesContainGsfPackage`. With play game services on,
     * `socialIsEnabled` returns this flag instead of the sign-in state.
     */
    public boolean googleServicesDetected = false;
    
    /**
     * Not assigned in this class. When GameCircle is the selected backend, both
     * `socialIsConnected` and `socialIsEnabled` return it.
     */
    public boolean b_connectedToGameCircle = false;
    
    /**
     * Created in `onCreate` only on KitKat or older and outside television mode. Otherwise it
     * stays null, and the pause, resume and destroy calls to it are skipped.
     */
    public MogaManager mogaMng=null;
    
	/**
	 * Translates the IDs passed to `postAchievement` into the IDs sent to the games client.
	 * Nothing here fills it, and `Hashtable.get` returns null for a key it does not hold.
	 */
	public Hashtable<String, String> achievements_id_ht;
	public Hashtable<Integer, String> leaderboards_id_ht;
	
    private AudioManager am;
    /**
     * Focus is requested in `onResume` and abandoned in `onPause`. On a permanent loss the
     * listener gives up focus itself and logs the result code; a gain needs no action.
     */
    AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {

		  public void onAudioFocusChange(int focusChange) {
		      if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
		      } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
		    	  int res;
		          res = am.abandonAudioFocus(afChangeListener);
		          Log.d("EVSAVEX", "loss playback  " + res);
		      }
		  }
    };
    
    private Chartboost cb;
    
    /**
     * Assigned in `onCreate` and not cleared in `onDestroy`. Every static method reaches the
     * activity through it, and the ones without a null check require `onCreate` to have run.
     */
    public static EvsaVexActivity instance;
    
    /**
     * Order matters here: `instance` is set before the package check and the package-name lookup
     * that read it. The window flags, overlay, licensing check, controller manager and audio
     * manager come before the optional ad SDK, and the immersive flags come last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	
    	// Passes the manufacturer and model joined by one space, so manufacturer "X" with model
    	// "Y" reaches native code as "X Y".
    	setDevice(Build.MANUFACTURER+" "+Build.MODEL);
		
        WindowManager.LayoutParams attrs = super.getWindow().getAttributes();
		// Keeps the display on during play, and turns it on when the window is shown.
		attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		attrs.flags |= WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
		super.getWindow().setAttributes(attrs);
		
		instance = this;
		
		// Scans the installed package list once here. The cached result feeds `socialIsEnabled`
		// and the missing-services toasts.
		googleServicesDetected = doesContainGsfPackage(instance);
		
		APP_PNAME = EvsaVexActivity.instance.getApplicationContext().getPackageName();
		
		pm = getPackageManager();
		
		m_webLayout = new LinearLayout(this);
		
		// The overlay fills the whole window and lies above the game view, so any WebView added to
		// it later draws over the game.
		instance.addContentView(m_webLayout, new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
        
        sdcard = new SDCardHandler(this);
        
        GoogleLicensing.doCheck(this);
        
        UiModeManager uiModeManager = (UiModeManager) instance.getSystemService(UI_MODE_SERVICE);
		
        // KITKAT is API 19, so the manager is only created on API 19 or lower, and never in
        // television mode.
        if(android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.KITKAT)
        {
        	if(uiModeManager.getCurrentModeType() != Configuration.UI_MODE_TYPE_TELEVISION)
        		mogaMng = MogaManager.getInstance(this);
	     }
        

        am = (AudioManager)getSystemService(AUDIO_SERVICE);

        // The ad SDK starts in this order: app ID and signature first, then full logging, then the
        // delegate defined at the end of this class, and finally the forwarded `onCreate`.
        if(USE_CHARTBOOST)
        {
	     // Configure Chartboost
	     Chartboost.startWithAppId(this, APP_ID, APP_SIGNATURE);
	     Chartboost.setLoggingLevel(CBLogging.Level.ALL);
	     Chartboost.setDelegate(delegate);
	     Chartboost.onCreate(this);
        }
        
        // Hides the status and navigation bars; the sticky immersive flag lets a swipe show them
        // briefly. `onWindowFocusChanged` applies the same flags again, because the system can
        // clear them while the window is out of focus.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(
             View.SYSTEM_UI_FLAG_LAYOUT_STABLE
             | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
             | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
             | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
             | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
             | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

           }
        
    }
    
    /**
     * Created by `onCreateView`, which the base class calls. The key handlers below forward every
     * key event to it.
     */
    public EvsaVexGLSurfaceView surfaceView;

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
    	surfaceView = new EvsaVexGLSurfaceView(this);
        return surfaceView;
    }
    
    /**
     * Calls the base handler for its side effects, but returns the surface view's answer, so the
     * base result is discarded. The same holds for `onKeyUp`.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
    	super.onKeyDown(keyCode, event);
    	
    	return  surfaceView.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
    	super.onKeyUp(keyCode, event);
    	
    	return surfaceView.onKeyUp(keyCode, event);        
    }
    
    
   
    
    /**
     * Opens the analytics session each time the activity becomes visible. With ads on, it also
     * requests the "Startup" interstitial on every start, not only on the first launch.
     */
    @Override
    public void onStart()
    {
    	super.onStart();
    	if(USE_FLURRY)
    		FlurryAgent.onStartSession(this, FLURRY_KEY);
    	if(USE_CHARTBOOST)
    	{
    		Chartboost.onStart(this);
    		Chartboost.showInterstitial("Startup");
    	}
    }
 
    /**
     * Ends the analytics session opened in `onStart`, so each start has a matching stop.
     */
    @Override
    public void onStop()
    {
    	super.onStop();
    	if(USE_FLURRY)
    		FlurryAgent.onEndSession(this);
    	if(USE_CHARTBOOST)
    	{
    		Chartboost.onStop(this);
    	}
    }
    
    /**
     * Releases audio focus and tells native code the card is unmounted before pausing the
     * controller manager and the ad SDK. `onResume` restores the mount and the focus.
     */
    @Override
	protected void onPause()
	{
     	super.onPause();
     	if (am != null)
     	{
     		am.abandonAudioFocus(afChangeListener);

     	}
    	SDCardHandler.nativeUnmount();
     	
     	if(mogaMng != null)
     		mogaMng.onPause();
     	
     	if(USE_CHARTBOOST)
     	{
    	Chartboost.onPause(this);
     	}
	}
     
     @Override
	protected void onResume()
	{
    	// The native mount is restored before `super.onResume`, and only when the receiver last
    	// saw the card as mounted.
    	if(sdcard.mounted)
    		SDCardHandler.nativeMount();

     	super.onResume();
     	if (am != null)
     	{
	    	// Requests long-lived focus on the music stream. The listener above gives it up if
	    	// another app takes focus permanently.
	    	am.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
  	}
     	
     	// Hands the resumed activity to the multiplayer singleton, so it holds the current
     	// activity after each resume.
     	MultiplayerAndroid.Singleton().ActivityChanged(this);
     	
     	if(mogaMng != null)
     		mogaMng.onResume(EvsaVexActivity.instance, true);
     	
     	if(USE_CHARTBOOST)
     	{
     		Chartboost.onResume(this);
     	}
	}
     
     
     /**
      * Puts the immersive flags back whenever the window regains focus, for example after a dialog
      * or a system panel closes. Nothing is done on focus loss.
      */
     @Override
     public void onWindowFocusChanged(boolean hasFocus) {
     	super.onWindowFocusChanged(hasFocus);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
        	if (hasFocus)
        	{
	     	    getWindow().getDecorView().setSystemUiVisibility(
		     	       View.SYSTEM_UI_FLAG_LAYOUT_STABLE
		     	       | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
		     	       | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
		     	       | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
		     	       | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
		     	       | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        	}
          }
      }
     
     /**
      * Every result, including those for the achievement and leaderboard request codes, reaches
      * the multiplayer singleton first and then the base class.
      */
     @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

       MultiplayerAndroid.Singleton().ActivityResult(requestCode, resultCode, intent);
    	
       super.onActivityResult(requestCode, resultCode, intent);
    }



     /**
      * Returns the connection flag of the first enabled backend, or false when neither social flag
      * is on.
      */
     public static boolean socialIsConnected()
     {
    	if(USE_GOOGLE_PLAY_GAME_SERVICES)
     		return instance.b_connectedToPlayGameServices;
     	else if(USE_AMAZON_GAMECIRCLE)
     		return instance.b_connectedToGameCircle;
     	else
     		return false;
     }
     
     /**
      * For play game services, "enabled" means the services package is installed, not that the
      * user is signed in. GameCircle reuses its connection flag for both questions.
      */
     public static boolean socialIsEnabled()
     {
    	 if(USE_GOOGLE_PLAY_GAME_SERVICES)
    		 return instance.googleServicesDetected;
      	else if(USE_AMAZON_GAMECIRCLE)
      		return instance.b_connectedToGameCircle;
      	else
      		return false;
      }
    
    /**
     * Returns quietly before `onCreate`. With play services on, it shows a missing-services toast
     * or starts the user sign-in, whose result comes back through `onSignInSucceeded` or
     * `onSignInFailed`.
     */
    public static void startPlayGameServices()
    {
    	if(instance == null)
    		return;
    	
    	if(USE_GOOGLE_PLAY_GAME_SERVICES)
    	{
    		// Posted to the UI thread so the toast and the sign-in flow run there, whatever thread
    		// the caller uses.
    		instance.runOnUiThread(new Runnable() {
                public final void run() {
                    if (!instance.googleServicesDetected)
                    {
                    	Toast.makeText(instance,strings.getString("ggs_missing"),Toast.LENGTH_SHORT).show();
                    }
                    else
                    	instance.beginUserInitiatedSignIn();         
                }
                });
    	}
    	else if(USE_AMAZON_GAMECIRCLE)
    		instance.gameInitializeAmazonClient();
 	
    }
    
    
    /**
     * The default only logs; a subclass supplies the GameCircle start-up for
     * `startPlayGameServices`.
     */
    protected void gameInitializeAmazonClient()
    {
    	Log.i("TAG", "NEED TO IMPLEMENT GAME SPECIFIC INITIALIZE AMAZON FUNC\n");		
    }
    /**
     * Returns quietly before `onCreate`. On sign-out it clears the Java flag and the native flag
     * together, so both sides agree that the user is signed out.
     */
    public static void stopPlayGameServices()
    {
    	if(instance == null)
    		return;	
    	
    	if(USE_GOOGLE_PLAY_GAME_SERVICES)
    	{    	
	    	instance.runOnUiThread(new Runnable() {
	    		public final void run() {
	    			if (!instance.googleServicesDetected)
	    			{
	    				Toast.makeText(instance,strings.getString("ggs_missing"),Toast.LENGTH_SHORT).show();
	    			}
	    			else
	    			{
	    				instance.signOut();
	    			
	    				instance.b_connectedToPlayGameServices = false;
	    				nativeSetSignIn(false);
	    			
	    				Toast.makeText(instance,strings.getString("ggs_signout" ),Toast.LENGTH_LONG).show();
	    			}
	    		}
	    		});

    	} 	   
    	else if(USE_AMAZON_GAMECIRCLE)
    		instance.gameReleaseAmazonClient();
    }
    
    /**
     * The default only logs; a subclass supplies the GameCircle release called by
     * `stopPlayGameServices`.
     */
    protected void gameReleaseAmazonClient()
    {
    	Log.i("TAG", "NEED TO IMPLEMENT GAME SPECIFIC RELEASE AMAZON FUNC\n");		
    }
    
    /**
     * Needs `instance` to be set. There are three outcomes: services missing (toast), signed in
     * (opens the achievements screen with `REQUEST_ACHIEVEMENTS`), or signed out (error toast).
     */
    public static void showAchievements()
    {
    	if(USE_GOOGLE_PLAY_GAME_SERVICES)
    	{
	    	instance.runOnUiThread(new Runnable() {
	    		public final void run() {
	    			if (!instance.googleServicesDetected)
	    			{
	    				Toast.makeText(instance,strings.getString("ggs_missing"),Toast.LENGTH_SHORT).show();
	    			}
	    			else if(instance.b_connectedToPlayGameServices)
	    			{
	    				instance.startActivityForResult(instance.getGamesClient().getAchievementsIntent(), instance.REQUEST_ACHIEVEMENTS);
	    			}
	    			else
	    			{
	    				Toast.makeText(instance,strings.getString("ggs_error" ),Toast.LENGTH_SHORT).show();		
	    			}
	    		}
	    		});    		
    	}
    	else if(USE_AMAZON_GAMECIRCLE)	
    		instance.gameShowAmazonAchievements();
	}
    
    /**
     * The default only logs; a subclass supplies the GameCircle achievements screen.
     */
    protected void gameShowAmazonAchievements()
    {
    	Log.i("TAG", "NEED TO IMPLEMENT GAME SPECIFIC SHOW ACHIEVEMENTS AMAZON FUNC\n");
    }
    
    /**
     * Backends are tried in a fixed order: play services, then GameCircle, then the infinit game
     * path, whose default hook throws. With no flag on, nothing happens.
     */
    public static void showLeaderBoards()
    {
    	if(USE_GOOGLE_PLAY_GAME_SERVICES){
	    	instance.runOnUiThread(new Runnable() {
	    		public final void run() {
	    			if (!instance.googleServicesDetected)
	    			{
	    				Toast.makeText(instance,strings.getString("ggs_missing"),Toast.LENGTH_SHORT).show();
	    			}
	    			else if(instance.b_connectedToPlayGameServices)
	    			{
	    				instance.startActivityForResult(instance.getGamesClient().getAllLeaderboardsIntent(), instance.REQUEST_LEADERBOARDS);
	    			}
	    			else
	    			{
	    				Toast.makeText(instance,strings.getString("ggs_error" ),Toast.LENGTH_SHORT).show();		
	    			}
	    		}
	    		});    		
    	}
    	else if(USE_AMAZON_GAMECIRCLE)
    		instance.gameShowAmazonLeaderboards();
    	else if(USE_INFINIT_GAME)
    		instance.gameShowInfinitGameLeaderboards();
    }
    
    /**
     * The default throws, so a build with `USE_INFINIT_GAME` on needs a subclass that overrides
     * this before `showLeaderBoards` is called.
     */
    protected void gameShowInfinitGameLeaderboards()
    {
    	throw new RuntimeException("subclass must override getLeaderBoard");
    }
    
    /**
     * The default only logs; a subclass supplies the GameCircle leaderboards screen.
     */
    protected void gameShowAmazonLeaderboards()
    {
    	Log.i("TAG", "NEED TO IMPLEMENT GAME SPECIFIC SHOW LEADERBOARDS AMAZON FUNC\n");		
    }
    
    public static void showDashBoard()
    {
    	
    }
    
    /**
     * The default throws, so any subclass code path that calls it must override it.
     */
    protected String getLeaderBoard(int difficulty, int fastControlState)
    {
 	   throw new RuntimeException("subclass must override getLeaderBoard");
    }
    
    
    /**
     * Forwards all four arguments unchanged to the overridable hook, whose default only logs.
     * Needs `instance` to be set.
     */
    public static void postLeaderboard(int score, int difficulty, int fastControlState, int gameTag)
    {
    	instance.gamePostLeaderboard(score, difficulty, fastControlState, gameTag);
    }

    
    /**
     * The default hook throws, so this only returns a value when a subclass overrides
     * `gameCheckEligibility`.
     */
    public static boolean checkEligibility()
    {
    	return instance.gameCheckEligibility();
    }
    
	protected boolean gameCheckEligibility()
	{
		throw new RuntimeException("subclass must override checkEligibility");
	}
	
    /**
     * Simply reports the `USE_INFINIT_GAME` flag.
     */
    public static boolean isInfinitGame()
    {
    	if(USE_INFINIT_GAME)
    		return true;
    	else
    		return false;
    }
    
    protected void gamePostLeaderboard(int score, int difficulty, int fastControlState, int gameTag)
    {
    	Log.i("TAG", "NEED TO IMPLEMENT GAME SPECIFIC POST LEADERBOARD FUNC\n");		
    }

    
    /**
     * Translates `ID` through `achievements_id_ht` before unlocking. When the user is signed out
     * it shows a toast instead, and the unlock is not kept for later.
     */
    public static void postAchievement(String ID)
    {
    	if(USE_GOOGLE_PLAY_GAME_SERVICES)
    	{
	    	instance.runOnUiThread(new Runnable() {
	    	    	public final void run() {
	    	    		if(instance.b_connectedToPlayGameServices)
	    	    		{
	    	    			Log.i("PLAY GAME SERVICES", "ACHIEVEMENT PLAY GAME ID = " + instance.achievements_id_ht.get(ID));
	    	    	    	instance.getGamesClient().unlockAchievement(instance.achievements_id_ht.get(ID));
	    	    		}
	    	    		else
	    	    		{
	    	    			Toast.makeText(instance,strings.getString("ggs_error_show_achiev") ,Toast.LENGTH_SHORT).show();
	    	    		}
	    	    	}
	    	    	});    	
    	}
    	else if(USE_AMAZON_GAMECIRCLE)	
    		instance.gamePostAmazonAchievements(ID);

    }
    
    /**
     * The default only logs; a subclass supplies the GameCircle unlock and receives the
     * untranslated ID.
     */
    protected void gamePostAmazonAchievements(String ID)
    {
    	Log.i("TAG", "NEED TO IMPLEMENT GAME SPECIFIC POST ACHIEVEMENTS AMAZON FUNC\n");		
    }
    
        
    /**
     * Unregisters the SD card receiver and sets the field to null, so a second call skips it. It
     * then shuts down the controller manager and the ad SDK before the base class.
     */
    @Override
    public void onDestroy() {
        if (sdcard != null) {
            unregisterReceiver(sdcard);
        }
        sdcard = null;
        
        if(mogaMng != null)
        	mogaMng.onDestroy();
        
        if(USE_CHARTBOOST)
        {
        	Chartboost.onDestroy(this);
        }
        
        super.onDestroy();
    }
 
    
   /**
    * Native replay save, called only from the Yes button of the `SaveReplay` dialog.
    */
   final native void saveReplay();
    
    /**
     * With ads on, the back key goes to the ad SDK first. Without ads it always reaches the base
     * class.
     */
    @Override
	public void onBackPressed()
    {
    	if(USE_CHARTBOOST)
    	{
	    	if (!Chartboost.onBackPressed()) {
	    	       // If a CBInterstitial is not visible, call super.onBackPressed() 
	    	       super.onBackPressed();
	    	   }
    	}
    	else
    	{
        super.onBackPressed();
    }
    }
    
    /**
     * Opens the URI with ACTION_VIEW through `instance`. If no installed app can handle the URI,
     * `startActivity` throws `ActivityNotFoundException`.
     */
    public static void openURL(String url)
    {		
    Intent i = new Intent(Intent.ACTION_VIEW);
	Log.i("TAG", "OPEN URL");
    i.setData(Uri.parse(url));
    instance.startActivity(i);
    }
    
    static native void resumeGame();

    static native void pauseGame();

    static {    	
        // Runs once, when the class loads. The optional audio library loads first, then the engine
        // library. On a link failure it shows a dialog whose OK exits the process, or exits at
        // once if no activity is set.
        try {
        	if(LaunchActivity.USE_FMOD)
        		System.loadLibrary("fmodex");
            System.loadLibrary("Emulator");
        } catch (UnsatisfiedLinkError e) {
            Log.i("LOAD LIB", "FAILED LOADING LIB DOT ACTIVITY" + e);        
            
	    		if (instance != null)
		           {		           
					    AlertDialog.Builder builder = new AlertDialog.Builder(instance);
					    builder.setMessage("An error occured. Your device might be incompatible with the game.\nPlease contact support@studio.example to get a refund.")
					           .setCancelable(false)
					           .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					               public void onClick(DialogInterface dialog, int id) {
					            	   System.exit(0);
					               }
					           });

					    
					    builder.show();	    
		           }
	    		else
	    			System.exit(0);
        }
    }

	static native void setScreenCategory(int i);
	
	
	/**
	 * Calls the native `saveReplay` only on Yes; No does nothing. Because the dialog is not
	 * cancelable, back and outside taps cannot dismiss it.
	 */
	public static void SaveReplay()
	{
		if (instance != null)
		{
			instance.runOnUiThread(new Runnable() {
			 public void run() {
				    AlertDialog.Builder builder = new AlertDialog.Builder(instance);
				    builder.setMessage(strings.getString("save_replay"))
				           .setCancelable(false)
				           .setPositiveButton(strings.getString("yes"), new DialogInterface.OnClickListener() {
				               public void onClick(DialogInterface dialog, int id) {
				            	   instance.saveReplay();
				               }
				           })
				           .setOnCancelListener(new DialogInterface.OnCancelListener()
				           	{
			           			@Override
			           			public void onCancel(DialogInterface dialog)
			           			{
			           			}
					           })
				           .setNegativeButton(strings.getString("no"), new DialogInterface.OnClickListener() {
				               public void onClick(DialogInterface dialog, int id) {
				               }
				           });
				    
				    builder.show();
			 }
			});
		}
	}	
	
	/**
	 * Scans every installed app for a package whose name contains the store client's ID. On a miss
	 * it shows an error dialog and returns false. It builds a dialog, so it must run on the UI
	 * thread, and it needs the package manager stored in `onCreate`.
	 */
	static boolean checkClient()
	{
		//Client를 모르는 상태이기 때문에 App List로 확인한다.
		boolean bClient = false;
		List<ApplicationInfo> appList = pm.getInstalledApplications(0);
		
		int nSize = appList.size();
		for (int i = 0; i < nSize; i++) {
			ApplicationInfo app = appList.get(i);
			Log.i("TSTORE", "PACKAGE NAME:" + app.packageName);
			//T클라이언트인지 확인
			if (app.packageName.indexOf("com.skt.skaf.A000Z00040") != -1) {
				Log.i("TSTORE", "App TSTORE installed");
				bClient = true;
				break;
			} else {
				bClient = false;
			}
		}
		
		//App List에서도 없다면..T store Client가 없는경우..
		if(bClient == false)
		{
			Log.i("TSTORE", "App TSTORE NOT installed");
			AlertDialog.Builder builder3 = new AlertDialog.Builder(instance);
			builder3.setMessage(strings.getString("tstore_client_error"))
		           .setPositiveButton(strings.getString("ok"), new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		            	   
		               }
		           });
			    
			    builder3.show();
		}
		
		return bClient;
	}
	
	/**
	 * Does nothing before `onCreate` or when `T_STORE_BUILD` is false. Otherwise, if the client is
	 * found, it opens the client's collaboration screen with a search URI.
	 */
	public static void tStoreMoreGames()
	{
		if (instance != null)
		{
			instance.runOnUiThread(new Runnable() {
			 public void run() {
				 
				 	if(T_STORE_BUILD != true)
				 		return;
				 
				 	boolean findClient = checkClient();
				    
				    if(findClient)
				    {
				    	Intent intent = new Intent();
						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						intent.setClassName("com.skt.skaf.A000Z00040","com.skt.skaf.A000Z00040.A000Z00040");
						intent.setAction("COLLAB_ACTION");
						// The URI extra is the string encoded as bytes in the default charset, not
						// a `String` extra.
						intent.putExtra("com.skt.skaf.COL.URI","SEARCH_ACTION/0/evsavex".getBytes());
						intent.putExtra("com.skt.skaf.COL.REQUESTER","A000Z00040");
						instance.startActivity(intent);
				    }
			 }		
			});
		}
	}
	
	/**
	 * Posts `WorkerBeeMoreGamesTask` to the UI thread, which shows the confirmation dialog. Before
	 * `onCreate` nothing happens.
	 */
	public static void workerBeeMoreGames()
	{
		if (instance != null)
		{
			instance.runOnUiThread(new WorkerBeeMoreGamesTask());
		}
	}
	
	/**
	 * Unlike the other more-games methods, this runs the hook on the caller's thread, not the UI
	 * thread. The default hook throws.
	 */
	public static void infinitGameMoreGames()
	{
		if (instance != null)
		{
			instance.gameInfinitGameMoreGames();
		}
	}
	
	protected void gameInfinitGameMoreGames()
	{
		throw new RuntimeException("subclass must override checkEligibility");
	}
	
	/**
	 * Shows the first dialog only while `showRating` is true, which is the default when the
	 * preference is absent. Options 0 and 1 open a second dialog, options 2 and 3 turn prompting
	 * off, and Cancel changes nothing, so the prompt returns on the next call.
	 */
	public static void RateApp()
    {
		if (instance != null)
		{		
			instance.runOnUiThread(new Runnable() {
			 public void run() {
				 
			    ratingPrefs = instance.getSharedPreferences("ratingPrefs", Context.MODE_PRIVATE);
			    boolean showRating = ratingPrefs.getBoolean("showRating", true);
			    
			    if(showRating)
			    {
				 AlertDialog.Builder builder = new AlertDialog.Builder(instance);
				 builder.setTitle(strings.getString("android_rate_popup1_title") )
				    	    .setItems(new String[] {strings.getString("android_rate_popup1_btn1"),strings.getString("android_rate_popup1_btn2"),strings.getString("android_rate_popup1_btn3"),strings.getString("android_rate_popup1_btn4")}, new DialogInterface.OnClickListener() {
				    	               public void onClick(DialogInterface dialog, int which) {
				    	                   switch(which){
				    	                   case 0:
				    	                   case 1:
								    		    	AlertDialog.Builder builder2 = new AlertDialog.Builder(instance);
								    		    	builder2
								    		    		.setTitle(strings.getString("android_rate_popup2_title"))
								    		    		 .setPositiveButton(strings.getString("rate-popup-btn1"), new DialogInterface.OnClickListener() {
								    		               public void onClick(DialogInterface dialog, int id) {
								    		            	   
								    		            	   // On Rate, store builds open the client's review
								    		            	   // page, and other builds open the market page only
								    		            	   // when play services are on. Either way `showRating`
								    		            	   // becomes false, even if no page was opened.
								    		            	   if(T_STORE_BUILD)
								    		            	   {
								    		            		   
								    		        				boolean findClient = checkClient();
								    		        				
								    		        				if(findClient)
								    		        				    {
								    		        						Intent intent = new Intent();
								    		        						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
								    		        						intent.setClassName("com.skt.skaf.A000Z00040","com.skt.skaf.A000Z00040.A000Z00040");
								    		        					    intent.setAction("COLLAB_ACTION");
								    		        					    // The exact package name chooses which of the two
								    		        					    // review URIs is sent; any other package gets the
								    		        					    // second one.
								    		        					    if(APP_PNAME.equals("com.evsavex.ddtrilogy"))
								    		        					    	intent.putExtra("com.skt.skaf.COL.URI","PRODUCT_VIEW/0000647164/0/REVIEW".getBytes());
								    		        					    else
								    		        					    	intent.putExtra("com.skt.skaf.COL.URI","PRODUCT_VIEW/0000388298/0/REVIEW".getBytes());
								    		        					    intent.putExtra("com.skt.skaf.COL.REQUESTER","A000Z00040");
								    		        					    instance.startActivity(intent);
								    		        				    }
								    		            	   }
								    		            	   else
								    		            	   {								    		            	   
								    		            	   if(USE_GOOGLE_PLAY_GAME_SERVICES)
								    		            	   {
								    		            		   instance.startActivity(new Intent(Intent.ACTION_VIEW, Uri
								    		            				   .parse("market://details?id=" + APP_PNAME)));
								    		            	   }							    		            	   
								    		            	   
								    		            	   }
								    		            	   ratingPrefs.edit().putBoolean("showRating", false).commit();
								    		               }
								    		           })
								    		    		 .setNeutralButton(strings.getString("rate-popup-btn2"), new DialogInterface.OnClickListener() {
								        		               public void onClick(DialogInterface dialog, int id) {
								        		            	 // Keeps `showRating` true, so the first dialog
								        		            	 // appears again on the next `RateApp` call.
								        		            	 ratingPrefs.edit().putBoolean("showRating", true).commit();
								        		               }
								        		           })
								    		           .setNegativeButton(strings.getString("rate-popup-btn3"), new DialogInterface.OnClickListener() {
								    		               public void onClick(DialogInterface dialog, int id) {
								    		            	   // Turns prompting off for good, the same as options
								    		            	   // 2 and 3 of the first dialog.
								    		            	   ratingPrefs.edit().putBoolean("showRating", false).commit();
								    		               }
								    		           });
								    		    	builder2.show();
								    		    	break;
				    	                   // Options 2 and 3 set `showRating` to false and open
				    	                   // nothing.
				    	                   case 2:
								    		      case 3:
		    	                			   ratingPrefs.edit().putBoolean("showRating", false).commit();
				    	                	   break;
				    	                   }
				    	               }
				    	           })
				    		    	 .setNegativeButton(strings.getString("android_rate_popup1_cancel"), new DialogInterface.OnClickListener() {
				    		               public void onClick(DialogInterface dialog, int id) {
				    		            	   
				    		               }
				    		           });
				 builder.show();	    	
			    }

			 }		
			});	
		}
    }

    /**
     * Needs `instance` to be set. The overridable hook shows a contact dialog by default.
     */
    public static void workerBeeContactSupport()
    {
    	instance.gameWorkerBeeContactSupport();
    }
    
	
    /**
     * The default asks for confirmation, and on Yes opens a support page whose URL ends with this
     * app's package name as the `app` parameter. Back and outside taps cannot dismiss the dialog.
     */
    protected void gameWorkerBeeContactSupport()
    {
    	if (instance != null)
		{
			instance.runOnUiThread(new Runnable() {
			 public void run() {
				    AlertDialog.Builder builder = new AlertDialog.Builder(instance);
				    builder.setMessage(strings.getString("more_games_confirmation"))
				           .setCancelable(false)
				           .setPositiveButton(strings.getString("more_games_yes"), new DialogInterface.OnClickListener() {
				               public void onClick(DialogInterface dialog, int id) {
				            	   openURL("http://www.publisher.example/sp/#toiawase?app=" + instance.getApplicationContext().getPackageName());
				               }
				           })
				           .setOnCancelListener(new DialogInterface.OnCancelListener()
				           	{
			           			@Override
			           			public void onCancel(DialogInterface dialog)
			           			{
			           			}
					           })
				           .setNegativeButton(strings.getString("more_games_no"), new DialogInterface.OnClickListener() {
				               public void onClick(DialogInterface dialog, int id) {
				               }
				           });
				    
				    builder.show();
			 }		
			});
		}
	}
    

	/**
	 * The same non-cancelable confirmation as the more-games task, but Yes opens a fixed page. The
	 * two methods below differ only in the page they open.
	 */
	public static void workerBeeURLRtype()
	{
		if (instance != null)
		{
			instance.runOnUiThread(new Runnable() {
			 public void run() {
				    AlertDialog.Builder builder = new AlertDialog.Builder(instance);
				    builder.setMessage(strings.getString("more_games_confirmation"))
				           .setCancelable(false)
				           .setPositiveButton(strings.getString("more_games_yes"), new DialogInterface.OnClickListener() {
				               public void onClick(DialogInterface dialog, int id) {
				            	   openURL("http://pass.auone.jp/app/detail?app_id=1299300000003");
				               }
				           })
				           .setOnCancelListener(new DialogInterface.OnCancelListener()
				           	{
			           			@Override
			           			public void onCancel(DialogInterface dialog)
			           			{
			           			}
					           })
				           .setNegativeButton(strings.getString("more_games_no"), new DialogInterface.OnClickListener() {
				               public void onClick(DialogInterface dialog, int id) {
				               }
				           });
				    
				    builder.show();
			 }		
			});
		}	
	}

	/**
	 * Same dialog as `workerBeeURLRtype` with a different fixed page.
	 */
	public static void workerBeeURLRtype2()
	{
		if (instance != null)
		{
			instance.runOnUiThread(new Runnable() {
			 public void run() {
				    AlertDialog.Builder builder = new AlertDialog.Builder(instance);
				    builder.setMessage(strings.getString("more_games_confirmation"))
				           .setCancelable(false)
				           .setPositiveButton(strings.getString("more_games_yes"), new DialogInterface.OnClickListener() {
				               public void onClick(DialogInterface dialog, int id) {
				            	   openURL("http://pass.auone.jp/app/detail?app_id=1299310000009");
				               }
				           })
				           .setOnCancelListener(new DialogInterface.OnCancelListener()
				           	{
			           			@Override
			           			public void onCancel(DialogInterface dialog)
			           			{
			           			}
					           })
				           .setNegativeButton(strings.getString("more_games_no"), new DialogInterface.OnClickListener() {
				               public void onClick(DialogInterface dialog, int id) {
				               }
				           });
				    
				    builder.show();
			 }		
			});
		}
	}
	
	/**
	 * Same dialog as `workerBeeURLRtype` with a different fixed page.
	 */
	public static void workerBeeURLRaiden()
	{
		if (instance != null)
		{
			instance.runOnUiThread(new Runnable() {
			 public void run() {
				    AlertDialog.Builder builder = new AlertDialog.Builder(instance);
				    builder.setMessage(strings.getString("more_games_confirmation"))
				           .setCancelable(false)
				           .setPositiveButton(strings.getString("more_games_yes"), new DialogInterface.OnClickListener() {
				               public void onClick(DialogInterface dialog, int id) {
				            	   openURL("http://pass.auone.jp/app/detail?app_id=1299310000008");
				               }
				           })
				           .setOnCancelListener(new DialogInterface.OnCancelListener()
				           	{
			           			@Override
			           			public void onCancel(DialogInterface dialog)
			           			{
			           			}
					           })
				           .setNegativeButton(strings.getString("more_games_no"), new DialogInterface.OnClickListener() {
				               public void onClick(DialogInterface dialog, int id) {
				               }
				           });
				    
				    builder.show();
			 }	
				 
		});
		
		}
	}
	
	/**
	 * `GetMogaInfos` calls this native method after logging the two flags.
	 */
	static native void setMogaInfos(boolean isConnected, boolean isPro);
 
	private native void setDevice(String model);
	
	/**
	 * Kept in step with `b_connectedToPlayGameServices` by the sign-in callbacks and
	 * `stopPlayGameServices`.
	 */
	private static native void nativeSetSignIn(boolean isSignIn);
	
	public native void closePayment(int paymentStatus);
	
	/**
	 * Returns the live activity as a plain `Object`; it is null before `onCreate`.
	 */
	public static Object getJavaActivity()
	{
		return instance;
	}
	
	/**
	 * Each call creates a new transparent WebView and adds it to the overlay, positioned by
	 * margins. For example, (10, 20, 300, 200) places a 300×200 px view 10 px from the left and 20
	 * px from the top. JavaScript is on and caching is off.
	 */
	public void displayWebView(final int x, final int y, final int width, final int height)
	{
		this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	m_webView = new WebView(instance);
            	// The view is added before its layout params are read, so the parent has given it
            	// `LinearLayout.LayoutParams` for the cast below.
            	m_webLayout.addView(m_webView);
            	LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) m_webView.getLayoutParams();
            	linearParams.leftMargin = x;
            	linearParams.topMargin = y;
            	linearParams.width = width;
            	linearParams.height = height;
            	m_webView.setLayoutParams(linearParams);
            	m_webView.setBackgroundColor(Color.TRANSPARENT);
            	m_webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            	m_webView.getSettings().setAppCacheEnabled(false);
            	m_webView.getSettings().setJavaScriptEnabled(true);
            	

            	m_webView.setWebViewClient(new WebViewClient()
            	{
            	    @Override
            	    public boolean shouldOverrideUrlLoading(WebView view, String url)
            	    {
            	    	// Returning false keeps link navigation inside this WebView instead of
            	    	// passing links to another app.
            	    	return false;
            	    }
            	});
            }
        });
	}
	
	/**
	 * Loads the URL on the UI thread into the WebView that `displayWebView` created.
	 */
	public void updateURL(final String url)
	{
		this.runOnUiThread(new Runnable() {
            @Override
            public void run() {          
            	m_webView.loadUrl(url);
            }
        });
	}
	
	/**
	 * Repeat calls do nothing because of the null check. `destroy` releases the view, and clearing
	 * the field lets `displayWebView` build a fresh one.
	 */
	public void removeWebView()
	{
		this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	if(m_webView != null)
            	{
            		m_webLayout.removeView(m_webView);
            		m_webView.destroy();
            		m_webView = null;
            	}
            }
        });
	}
	
	/**
	 * Moves down 40 px while the offset is between 0 and 3000, snaps to 3000 above that, and to 0
	 * below 0. For example, y = 2980 becomes 3020, and the next call pulls it back to 3000.
	 */
	public void scrollWebViewDown()
	{
		this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	int y;
            	
            	y = m_webView.getScrollY();
            	if(y>=0 && y <= 3000)
            		y+=40;
            	else if(y > 3000)
            		y = 3000;
            	else if(y < 0)
            		y = 0;
            	
            	Log.i("EVSAVEX", "y is " + y);
            	
           		m_webView.scrollTo(m_webView.getScrollX(), y);
            }
        });
	}
	
	/**
	 * Same as the fixed version, but the caller sets the cap. With limit 500, y = 480 becomes 520,
	 * and the next call sets 500.
	 */
	public void scrollWebViewDown(final int limit)
	{
		this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	int y;
            	
            	y = m_webView.getScrollY();
            	if(y>=0 && y <= limit)
            		y+=40;
            	else if(y > limit)
            		y = limit;
            	else if(y < 0)
            		y = 0;
            	
           		m_webView.scrollTo(m_webView.getScrollX(), y);
            }
        });
	}
	
	/**
	 * Moves up 40 px while the offset is between 0 and 3000. For example, y = 20 gives -20; when a
	 * later call reads a negative offset, it sets 0.
	 */
	public void scrollWebViewUp()
	{
		this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	int y;
            	
            	y = m_webView.getScrollY();
            	if(y>=0 && y <= 3000)
            		y-=40;
            	else if(y > 3000)
            		y = 3000;
            	else if(y < 0)
            		y = 0;
            	
           		m_webView.scrollTo(m_webView.getScrollX(), y);
            }
        });
	}
	
	/**
	 * Same as the fixed version, but the caller sets the cap. With limit 500, y = 600 is set to
	 * 500 instead of moving up.
	 */
	public void scrollWebViewUp(final int limit)
	{
		this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	int y;
            	
            	y = m_webView.getScrollY();
            	if(y>=0 && y <= limit)
            		y-=40;
            	else if(y > limit)
            		y = limit;
            	else if(y < 0)
            		y = 0;
            	
           		m_webView.scrollTo(m_webView.getScrollX(), y);
            }
        });
	}
	
	/**
	 * Logs the size bucket, then sends the masked `screenLayout` value to native code. A
	 * large-screen device sends `SCREENLAYOUT_SIZE_LARGE`, which is 3.
	 */
	public static void GetScreenSize()
	{
		switch (instance.getResources().getConfiguration().screenLayout
	            & Configuration.SCREENLAYOUT_SIZE_MASK) {
	        case Configuration.SCREENLAYOUT_SIZE_UNDEFINED: Log.i("SCREEN SIZE", "SCREEN CATEGORY UNDEFINED"); break;
	        case Configuration.SCREENLAYOUT_SIZE_SMALL:	Log.i("SCREEN SIZE", "SCREEN CATEGORY SMALL"); break;
	        case Configuration.SCREENLAYOUT_SIZE_NORMAL: Log.i("SCREEN SIZE", "SCREEN CATEGORY NORMAL"); break;
	        case Configuration.SCREENLAYOUT_SIZE_LARGE: Log.i("SCREEN SIZE", "SCREEN CATEGORY LARGE"); break;
	        case Configuration.SCREENLAYOUT_SIZE_XLARGE: Log.i("SCREEN SIZE", "SCREEN CATEGORY XLARGE"); break;
	        default:
	            break;
	  }			
		setScreenCategory(instance.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
	}
	
	/**
	 * Logs both flags, then forwards them unchanged to native code.
	 */
	public static void GetMogaInfos(boolean isConnected, boolean isPro) {
		Log.i("MOGA", "CONNECTED = " + isConnected + "     PRO? = " + isPro);
		setMogaInfos(isConnected, isPro);
	}
	
	
	
	/**
	 * Search if the package com.google.android.gsf exists
	 * @param context the application context
	 * @return returns true if com.google.android.gsf exists, false otherwise
	 */
	public boolean doesContainGsfPackage(Context context) {
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> list = pm.getInstalledPackages(0);
		
		// An exact name match, unlike the substring test in `checkClient`; it returns at the first
		// match.
		for(PackageInfo pi : list) {
			if(pi.packageName.equals("com.google.android.gsf")) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Base-class sign-in callbacks. They act only when play game services are on, and keep the
	 * Java flag and the native flag in step.
	 */
	@Override
	public void onSignInFailed() {
		if(USE_GOOGLE_PLAY_GAME_SERVICES)
		{
			Log.i("PLAY GAME SERVICES", "SIGN IN FAILED");
			b_connectedToPlayGameServices = false;
			nativeSetSignIn(false);
		}
	}
	
	@Override
	public void onSignInSucceeded() {
		if(USE_GOOGLE_PLAY_GAME_SERVICES)
		{
			Log.i("PLAY GAME SERVICES", "SIGN IN SUCCEEDED");
			b_connectedToPlayGameServices = true;
			nativeSetSignIn(true);
		}
	}
	
	/**
	 * Starts from touch, and television mode wins first. On KitKat or older, a connected
	 * controller from `MogaManager` comes next. After that, on any release, the manufacturer/model
	 * test and then the device-code test decide. For example, a non-TV phone on a newer release
	 * with no matching name returns `CONTROLLER_TOUCH` (1).
	 */
	public static int guessControllerId() {
		int controller = EvsaVexActivity.CONTROLLER_TOUCH;
		UiModeManager uiModeManager = (UiModeManager) EvsaVexActivity.instance.getSystemService(UI_MODE_SERVICE);
		
		if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
			controller = CONTROLLER_ANDROID_TV;
		} else if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.KITKAT) {
			if(uiModeManager.getCurrentModeType() != Configuration.UI_MODE_TYPE_TELEVISION)
			{
				// `getInstance` is passed `instance`, so this branch needs `onCreate` to have run.
				if (MogaManager.getInstance(EvsaVexActivity.instance).isConnected()) {
					controller = CONTROLLER_MOGA;   
				} else {
					String device = android.os.Build.DEVICE;
					String model = android.os.Build.MODEL;
					String manufacturer = android.os.Build.MANUFACTURER;
					// The manufacturer must match exactly and the model must start with the
					// prefix. Otherwise the device name is tested against the listed codes.
					if (manufacturer.equals("Amazon") && model.startsWith("AFT"))
					{
						controller = CONTROLLER_AMAZON_SBOX;
					}
					else
						if (device != null && (device.startsWith("R800") || device.equals("R88i")))
							controller = CONTROLLER_XPERIA;
				}
			}
       } else {
    	  
        	// Newer releases skip the controller-manager check and apply the same name tests as
        	// the branch above.
        	String device = android.os.Build.DEVICE;
        	String model = android.os.Build.MODEL;
        	String manufacturer = android.os.Build.MANUFACTURER;
        	
        	if (manufacturer.equals("Amazon") && model.startsWith("AFT"))
        	{
        		controller = CONTROLLER_AMAZON_SBOX;
        	}
        	else
        		if (device != null && (device.startsWith("R800") || device.equals("R88i"))) {
        			controller = CONTROLLER_XPERIA;
        		}
       }
		
		return controller;
	}	
    
    /* Chartboost delegate */
    private ChartboostDelegate delegate = new ChartboostDelegate() {

        // The delegate is registered in `onCreate`. Every `should*` callback returns true, so each
        // request and display goes ahead. Every `did*` callback logs the location, and the four
        // failure callbacks also show a toast.
        @Override
        public boolean shouldRequestInterstitial(String location) {
            Log.i("Chartboost", "SHOULD REQUEST INTERSTITIAL '" + (location != null ? location : "null"));
            return true;
        }

        @Override
        public boolean shouldDisplayInterstitial(String location) {
            Log.i("Chartboost", "SHOULD DISPLAY INTERSTITIAL '" + (location != null ? location : "null"));
            return true;
        }

        @Override
        public void didCacheInterstitial(String location) {
            Log.i("Chartboost", "DID CACHE INTERSTITIAL '" + (location != null ? location : "null"));
        }

        @Override
        public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
            Log.i("Chartboost", "DID FAIL TO LOAD INTERSTITIAL '" + (location != null ? location : "null") + " Error: "+error.name());
            Toast.makeText(getApplicationContext(),"INTERSTITIAL '" + location + "' REQUEST FAILED - " + error.name(), Toast.LENGTH_SHORT).show();
        }
        
        @Override
        public void didDismissInterstitial(String location) {
            Log.i("Chartboost", "DID DISMISS INTERSTITIAL: " + (location != null ? location : "null"));
        }

        @Override
        public void didCloseInterstitial(String location) {
            Log.i("Chartboost", "DID CLOSE INTERSTITIAL: " + (location != null ? location : "null"));
        }
        
        @Override
        public void didClickInterstitial(String location) {
            Log.i("Chartboost", "DID CLICK INTERSTITIAL: " + (location != null ? location : "null"));
        }
        
        @Override
        public void didDisplayInterstitial(String location) {
            Log.i("Chartboost", "DID DISPLAY INTERSTITIAL: " + (location != null ? location : "null"));
        }
        
        @Override
        public boolean shouldRequestMoreApps(String location) {
            Log.i("Chartboost", "SHOULD REQUEST MORE APPS: " + (location != null ? location : "null"));
            return true;
        }
        
        @Override
        public boolean shouldDisplayMoreApps(String location) {
            Log.i("Chartboost", "SHOULD DISPLAY MORE APPS: " + (location != null ? location : "null"));
            return true;
        }
        
        @Override
        public void didFailToLoadMoreApps(String location, CBError.CBImpressionError error) {
            Log.i("Chartboost", "DID FAIL TO LOAD MOREAPPS " + (location != null ? location : "null") + " Error: "+error.name());
            Toast.makeText(getApplicationContext(),"MORE APPS REQUEST FAILED - " + error.name(), Toast.LENGTH_SHORT).show();
        }
        
        @Override
        public void didCacheMoreApps(String location) {
            Log.i("Chartboost", "DID CACHE MORE APPS: " + (location != null ? location : "null"));
        }
        
        @Override
        public void didDismissMoreApps(String location) {
            Log.i("Chartboost", "DID DISMISS MORE APPS " + (location != null ? location : "null"));
        }

        @Override
        public void didCloseMoreApps(String  location) {
            Log.i("Chartboost", "DID CLOSE MORE APPS: " + (location != null ? location : "null"));
        }

        @Override
        public void didClickMoreApps(String location) {
            Log.i("Chartboost", "DID CLICK MORE APPS: " + (location != null ? location : "null"));
        }

        @Override
        public void didDisplayMoreApps(String location) {
            Log.i("Chartboost", "DID DISPLAY MORE APPS: " + (location != null ? location : "null"));
        }
        
        @Override
        public void didFailToRecordClick(String uri, CBError.CBClickError  error) {
            Log.i("Chartboost", "DID FAILED TO RECORD CLICK " + (uri != null ? uri : "null") + ", error: " + error.name());
            Toast.makeText(getApplicationContext(),"FAILED TO RECORD CLICK " + (uri != null ? uri : "null") + ", error: " + error.name(), Toast.LENGTH_SHORT).show();

        }
        
        @Override
        public boolean shouldDisplayRewardedVideo(String location) {
            Log.i("Chartboost", String.format("SHOULD DISPLAY REWARDED VIDEO: '%s'", (location != null ? location : "null")));
            return true;
        }
        
        @Override
        public void didCacheRewardedVideo(String location) {
            Log.i("Chartboost", String.format("DID CACHE REWARDED VIDEO: '%s'", (location != null ? location : "null")));
        }
        
        @Override
        public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) {
            Log.i("Chartboost", String.format("DID FAIL TO LOAD REWARDED VIDEO: '%s', Error:  %s", (location != null ? location : "null"), error.name()));
            Toast.makeText(getApplicationContext(),String.format("DID FAIL TO LOAD REWARDED VIDEO '%s' because %s", location, error.name()), Toast.LENGTH_SHORT).show();
        }
        
        @Override
        public void didDismissRewardedVideo(String location) {
            Log.i("Chartboost", String.format("DID DISMISS REWARDED VIDEO '%s'", (location != null ? location : "null")));
        }

        @Override
        public void didCloseRewardedVideo(String location) {
            Log.i("Chartboost", String.format("DID CLOSE REWARDED VIDEO '%s'", (location != null ? location : "null")));
        }
        
        @Override
        public void didClickRewardedVideo(String location) {
            Log.i("Chartboost", String.format("DID CLICK REWARDED VIDEO '%s'", (location != null ? location : "null")));
        }
        
        // Only logs the reward amount; no reward is granted in this class.
        @Override
        public void didCompleteRewardedVideo(String location, int reward) {
            Log.i("Chartboost", String.format("DID COMPLETE REWARDED VIDEO '%s' FOR REWARD %d", (location != null ? location : "null"), reward));
        }
        
        @Override
        public void didDisplayRewardedVideo(String location) {
            Log.i("Chartboost", String.format("DID DISPLAY REWARDED VIDEO '%s' FOR REWARD", location));
        }
        
        @Override
        public void willDisplayVideo(String location) {
            Log.i("Chartboost", String.format("WILL DISPLAY VIDEO '%s", location));
        }
    };

}
