/*
 * Hosts the menu in a cocos2dx GL view and provides static entry points that route achievements,
 * leaderboards and dashboards to one of two social backends, chosen by the static flags USE_GREE
 * and USE_SL. Every static entry point works through the static instance set in onCreate, so they
 * can only be used after the menu has been created; startGame uses the same instance to open
 * EmulatorNativeActivity. The GL view is paused in onPause but resumed only when the window
 * regains focus, which is also when GREE is re-authorized if a login has succeeded before. An
 * analytics session spans onStart to onStop.
 */
package com.evsavex.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.WindowManager;

import com.evsavex.multiplayer.MultiplayerAndroid;
import com.evsavex.googleLicensing.GoogleLicensing;
import com.evsavex.neogeo.R;
import com.flurry.android.FlurryAgent;
import com.scoreloop.client.android.core.model.Continuation;
import com.scoreloop.client.android.core.model.Score;
import com.scoreloop.client.android.core.model.Session;
import com.scoreloop.client.android.ui.AchievementsScreenActivity;
import com.scoreloop.client.android.ui.LeaderboardsScreenActivity;
import com.scoreloop.client.android.ui.OnScoreSubmitObserver;
import com.scoreloop.client.android.ui.ScoreloopManagerSingleton;
import com.scoreloop.client.android.ui.ShowResultOverlayActivity;

import java.util.TreeMap;

import net.gree.asdk.api.Achievement;
import net.gree.asdk.api.GreePlatform;
import net.gree.asdk.api.Leaderboard;
import net.gree.asdk.api.ui.Dashboard;

import org.apache.http.HeaderIterator;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class MenuActivity extends Cocos2dxActivity implements OnScoreSubmitObserver {

	/**
	 * Assigned in onCreate once the GL view is set up; all static methods dereference it, and
	 * several do so without a null check.
	 */
	public static MenuActivity instance = null;
	public static final String PREFS_NAME = "LaunchPrefs";
	/**
	 * GREE paths run only when USE_GREE is true and USE_SL is false, and Scoreloop paths only in
	 * the reverse case, so setting both or neither disables both backends.
	 */
	public static boolean USE_GREE = false;
	public static boolean USE_SL = false;
	public static String GAME_ANDROID_UUID;
	/**
	 * Only changes how postLeaderboard derives the Scoreloop mode from gameTag.
	 */
	public static boolean RAIDEN_LEGACY = false;
	/**
	 * Passed to FlurryAgent in onStart, so it must be assigned before the activity starts.
	 */
	public static String FLURRY_KEY;
	public static String GREE_GAME_ID;
	public static String GREE_GAME_KEY;
	public static String GREE_GAME_SECRET;
	public static String GREE_GAME_NAME;
	public static boolean isConnectedToGree = false;

	public MenuActivity() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WindowManager.LayoutParams lp;

		lp = super.getWindow().getAttributes();
		lp.flags |= (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		super.getWindow().setAttributes(lp);

		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitNetwork().build();
		StrictMode.setThreadPolicy(policy);
		String packageName = getApplication().getPackageName();

		super.setPackageName(packageName);
		setContentView(R.layout.game_demo);

		mGLView = findViewById(R.id.game_gl_surfaceview);
		// The GL view is given the text field from the same layout, so both ids must exist in
		// game_demo.
		mGLView.setTextField(findViewById(R.id.textField));
		instance = this;

		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		settings.getBoolean("firstLaunch", true);

		// Created here and unregistered as a receiver in onDestroy.
		sdcard = new SDCardHandler(this);
		
		GoogleLicensing.doCheck(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, FLURRY_KEY);
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	protected void onPause() {
		super.onPause();
		mGLView.onPause();
		SDCardHandler.nativeUnmount();
	}

	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// The GL view is resumed on focus gain rather than in onResume, so rendering restarts only
		// once the window is actually focused.
		if (hasFocus) 
		{
			mGLView.onResume();
			MultiplayerAndroid.Singleton().ActivityChanged(this);

			SharedPreferences settings = getApplication().getSharedPreferences("gree", Context.MODE_PRIVATE);
			boolean bGreeLoginOnceDone = settings.getBoolean("GREE_LOGIN_ONCE", false);
			// The flag is written only by a successful authorization, so later focus gains
			// reconnect automatically without the user starting it.
			if (bGreeLoginOnceDone) {
				authorizeGree();
			}
		}
	}

	public final void authorizeGree(){
		// Skipped when already connected, so the repeated calls from focus changes and the show
		// methods do not re-prompt.
		if (USE_GREE && !USE_SL && !isConnectedToGree) {
			GreePlatform.authorize(this, new GreePlatform.AuthorizeListener() {
				public void onAuthorized() {
					// Persisting the flag makes onWindowFocusChanged authorize on later launches,
					// and loadGreeLists refreshes the data that postLeaderboard and
					// postAchievement search.
					isConnectedToGree = true;
					getApplication().getSharedPreferences("gree", Context.MODE_PRIVATE).edit().putBoolean("GREE_LOGIN_ONCE", true).commit();
					((EmulatorApplication) getApplication()).loadGreeLists();
				}
			});
		}
	}
	
	private Cocos2dxGLSurfaceView mGLView;
	private SDCardHandler sdcard;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		MultiplayerAndroid.Singleton().ActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	public static void startGame() {
		instance.runOnUiThread(new Runnable() {
			public final void run() {
				Intent intent = new Intent(instance, EmulatorNativeActivity.class);
				instance.startActivity(intent);
				instance.overridePendingTransition(0, 0);
			}
		});
	}

	public static void launchScoreLoop() {
		if (instance != null && USE_SL == true) {
			instance.runOnUiThread(new Runnable() {
				public final void run() {
					// Bind the scoreloopmanager to the current activity
					ScoreloopManagerSingleton.get().setOnScoreSubmitObserver(instance);

					ScoreloopManagerSingleton.get().loadAchievements(null);
				}
			});
		}
	}

	
	public static void startOpenFeint() {
		if (instance != null)
		{
			// authorizeGree itself returns without action unless GREE is the only backend, so this
			// call is safe to make for either configuration.
			instance.authorizeGree();

			if (USE_SL == true) {
				instance.runOnUiThread(new Runnable() {
					public final void run() {
						ScoreloopManagerSingleton.get().askUserToAcceptTermsOfService(instance, null);
					}
				});
			}
		}
	}

	public static boolean ConnectedToScoreLoop() {
		boolean _res = false;

		// Check the ToS status of the user
		_res = ScoreloopManagerSingleton.get().userRejectedTermsOfService(null);
		// If used rejected the ToS -> ask user
		if (_res == true) {
			instance.runOnUiThread(new Runnable() {
				public final void run() {
					ScoreloopManagerSingleton.get().askUserToAcceptTermsOfService(instance, new Continuation<Boolean>() {
						public void withValue(final Boolean accept, final Exception e) {
							if (accept != null) {
								if (accept.booleanValue() == true) {
								}
							}
						}
					});
				}
			});
			_res = false;
		} else
			_res = true;

		return _res;
	}

	public static boolean IsScoreloopEnabled() {
		boolean _res = false;

		// Check the ToS status of the user
		_res = ScoreloopManagerSingleton.get().userRejectedTermsOfService(null);
		_res = !_res;

		return _res;
	}// EOF isScoreloopEnabled

	/*
	 * 1) If Gree  -> show Gree achievements
	 * 2) Else If score loop -> show score loop achievements
	 */
	public static void showAchievements()
	{
		if(!USE_SL && USE_GREE)
		{
			if (instance != null)
				instance.authorizeGree();
			
			// isConnectedToGree is set only inside the authorize listener, so the dashboard opens
			// only if an earlier authorization has already completed.
			if( isConnectedToGree == true ){
				TreeMap<String, Object> params = new TreeMap<String, Object>();
				params.put("app_id",EmulatorApplication.getGreeApplicationId());
				params.put("user_id",GreePlatform.getLocalUserId());
		        Dashboard.launch(instance, 4, params);
			}
		}
		else
		{
			// OPEN SCORELOOP
			if (USE_SL == true && USE_GREE == false) 
			{
				boolean _res = true;
				// Check the ToS status of the user
				_res = ScoreloopManagerSingleton.get().userRejectedTermsOfService(null);
				// If used rejected the ToS -> ask user
				if (_res == true) {
					instance.runOnUiThread(new Runnable() {
						public final void run() {
							ScoreloopManagerSingleton.get().askUserToAcceptTermsOfService(instance, new Continuation<Boolean>() {
								public void withValue(final Boolean accept, final Exception e) {
									if (accept != null) {
										if (accept.booleanValue() == true) {
											instance.startActivity(new Intent(instance, AchievementsScreenActivity.class));
										}
									}
								}
							});
						}
					});
				} else // user accepted ToS, directly show the achievements
					instance.startActivity(new Intent(instance, AchievementsScreenActivity.class));
			}
		}
	}

	/**
	 * Mirrors showAchievements: GREE opens its dashboard only when already connected, and
	 * Scoreloop re-asks for the terms after a rejection before opening the leaderboards screen.
	 */
	public static void showLeaderBoards(){
		// IF GREE 
		if(!USE_SL && USE_GREE)
		{
			if (instance != null)
				instance.authorizeGree();

			if( isConnectedToGree == true ){
				TreeMap<String, Object> params = new TreeMap<String, Object>();
				params.put("app_id",EmulatorApplication.getGreeApplicationId());
				params.put("user_id",GreePlatform.getLocalUserId());
		        Dashboard.launch(instance, 2, params);
			}
		}// EOF gree
		else
		{
			if (USE_SL == true && USE_GREE == false) 
			{
				boolean _res = true;
				// Check the ToS status of the user
				_res = ScoreloopManagerSingleton.get().userRejectedTermsOfService(null);
				// If used rejected the ToS -> ask user
				if (_res == true) {
					instance.runOnUiThread(new Runnable() {
						public final void run() {
							ScoreloopManagerSingleton.get().askUserToAcceptTermsOfService(instance, new Continuation<Boolean>() {
								public void withValue(final Boolean accept, final Exception e) {
									if (accept != null) {
										if (accept.booleanValue() == true) {
											instance.startActivity(new Intent(instance, LeaderboardsScreenActivity.class));
										}
									}
								}
							});
						}
					});
				} else // user accepted ToS, directly show the leaderboard
				{
					final Intent intent = new Intent(instance, LeaderboardsScreenActivity.class);
					instance.startActivity(intent);
				}
			}// EOF SCORELOOP
		}// EOF ELSE
	}// EOF showLeaderboard
	
	public static void showDashBoard()
	{
		// Unlike the other show methods, this neither authorizes nor checks isConnectedToGree
		// before launching the dashboard.
		if(!USE_SL && USE_GREE)
		{
			TreeMap<String, Object> params = new TreeMap<String, Object>();
			params.put("app_id",EmulatorApplication.getGreeApplicationId());
			params.put("user_id",GreePlatform.getLocalUserId());
	        Dashboard.launch(instance, 0, params);
		}// EOF GREE
	}// EOF ShowDashBoard

	/**
	 * Calling this on MenuActivity itself always throws, so the GREE path of postLeaderboard needs
	 * a subclass that returns a leaderboard id for the difficulty and loop mode.
	 */
	protected String getLeaderBoard(int difficulty, int loopMode) {
		throw new RuntimeException("subclass must override getLeaderBoard");
	}// EOF getLeaderBoard
		
	public static void postLeaderboard(int score, int difficulty, int loopMode, final int gameTag) {
		if(!USE_SL && USE_GREE)
		{
			long _Score = score;
			String LeaderBoardID = instance.getLeaderBoard(difficulty, loopMode);

			if (LeaderBoardID != null) 
			{
				EmulatorApplication _app = (EmulatorApplication) instance.getApplication();
				Leaderboard leaderboards[] = _app.getLeaderboards();

				// Leaderboards are matched by id ignoring case, and the loop stops at the first
				// match, so only one leaderboard receives the score; null entries and null ids are
				// skipped.
				for(int i=0; i<leaderboards.length; i++){
					final Leaderboard l = leaderboards[i];
					if (l != null) 
					{
						String id = l.getId();
						
						if (id != null && id.equalsIgnoreCase(LeaderBoardID) == true) 
						{
							l.createScore(_Score, new Leaderboard.SuccessListener() {
								
								public void onSuccess() {
									Log.e("GREE","Leaderboard " + l.getName() + "score " + _Score + " posted !");
								}
								
								public void onFailure(int responseCode, HeaderIterator headers,String response) {
									Log.e("GREE","Error posting score " + _Score + " on leaderboard " + l.getName() + " responseCode="+ responseCode + ",response=" + response);
								} 
							});
							break;
						}
					}
				}// for
			} else
				Log.v("NEOJava", "GREE leaderboard not found");
		}// EOF GREE
		else if (USE_SL == true && USE_GREE == false) 
		{
			int mode = difficulty;
			
			Log.i("TAG", "Difficulty : " + difficulty );
			
			// Each gameTag gives a pair of modes, even for difficulty 0 and odd otherwise:
			// difficulty 0 with gameTag 1 gives mode 4, and difficulty 2 with gameTag 1 gives mode
			// 5. Unlisted tags leave mode equal to difficulty.
			if(RAIDEN_LEGACY)
			{
				if(difficulty == 0)	
				{
					switch(gameTag)
					{
						case 0: mode = 2; break;
						case 1: mode = 4; break;
						case 2: mode = 6; break;
						case 3: mode = 0; break;
						default: break;
					}
				}
				else 
				{
					switch(gameTag)
					{
						case 0: mode = 3; break;
						case 1: mode = 5; break;
						case 2: mode = 7; break;
						case 3: mode = 1; break;
						default: break;
					}
				}
			}
			
			// Copied into a final local so the posted Runnable can capture it.
			final int SLmode = mode;
			
			instance.runOnUiThread(new Runnable() {
				public void run() {
					final Score SLscore = new Score(Double.valueOf(score), null);

					// The mode is attached only when the current Scoreloop game defines modes;
					// otherwise the score is submitted without one.
					if (Session.getCurrentSession().getGame().hasModes())
						SLscore.setMode(SLmode);
					
					// submit score
					ScoreloopManagerSingleton.get().onGamePlayEnded(SLscore, false);
					Log.i("SCORELOOP", "SCORE SUBMITTED\n");
				}
			});
		}// EOF SCORELOOP
	}// EOF postLeadearboard

	// post achievement to GREE or Scoreloop
	public static void postAchievement(String ID) {
		if(!USE_SL && USE_GREE)
		{
			EmulatorApplication _app = (EmulatorApplication) instance.getApplication();
			
			Achievement[] achievements = _app.getAchievements();
			
			// There is no break here, so every entry whose id matches ignoring case is unlocked;
			// entries already unlocked are left untouched.
			for(int i=0; i<achievements.length; i++){
				
				final Achievement a = achievements[i];
				
				if (a != null) {
					
					String id = a.getId();
					
					if (id != null && id.equalsIgnoreCase(ID)) {
						
						if (a.isUnlocked() == false) {
							
							a.unlock(new Achievement.AchievementChangeListener() {
								
								public void onSuccess() {
									Log.e("GREE","Achievement " + a.getName() + " unlocked");
								}
								
								public void onFailure(int responseCode, HeaderIterator headers, String response) {
									Log.e("GREE","Error unlocking achievement " + a.getName() + " responseCode="+ responseCode + ",response=" + response);
								} 
							});
						}
					}
				}
			}// for
		}// EOF GREE
		else if (USE_SL == true && USE_GREE == false) 
		{
			instance.runOnUiThread(new Runnable() {
				public void run() {
					// The achievement is looked up by the same ID string, and its award identifier
					// is incremented on the UI thread.
					final com.scoreloop.client.android.core.model.Achievement _achievement = ScoreloopManagerSingleton.get().getAchievement(ID);
					Log.i("TAG", "ACHIEVEMENT UNLOCKED : " + _achievement);
					ScoreloopManagerSingleton.get().incrementAward(_achievement.getAward().getIdentifier(), false, true);
				}
			});
		}// EOF SCORELOOP
	}// EOF postAchievement

	@Override
	public void onDestroy()
	{
		if(sdcard != null)
			unregisterReceiver(sdcard);
		sdcard = null;
		super.onDestroy();
	}
	
	@Override
	public void onScoreSubmit(int status, Exception error) {
		Log.i("TAG", "ON SCORE SUBMIT");
		// The result overlay opens after every submission, whatever status or error is reported.
		startActivity(new Intent(this, ShowResultOverlayActivity.class));
	}
}
