/*
 * Runs the emulator as a native activity that keeps the screen on, and exposes a static instance
 * so EndActivity can close it from any thread. The SD card handler created in onCreate is
 * unmounted natively on every pause, remounted on resume only when it reports itself mounted, and
 * unregistered as a receiver on destroy. EndActivity either finishes at once or first asks whether
 * to save a replay, calling the native saveReplay on yes. Device identity is handed to native code
 * once, when the class is loaded.
 */
package com.evsavex.android;

import android.app.AlertDialog;
import android.app.NativeActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.WindowManager;

import com.evsavex.multiplayer.MultiplayerAndroid;

public class EmulatorNativeActivity extends NativeActivity
{
   /**
    * Set by the constructor and cleared by whichever EndActivity callback finishes the activity;
    * every callback checks it for null, so a second close request after the first has run does
    * nothing.
    */
   static EmulatorNativeActivity  instance = null;

   public EmulatorNativeActivity()
   {
      instance    = this;
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      WindowManager.LayoutParams lp;

      lp = super.getWindow().getAttributes();
      // Both flags are OR-ed into the existing window flags, so flags already set are kept.
      lp.flags |= (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
      super.getWindow().setAttributes(lp);
      super.onCreate(savedInstanceState);

      StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitNetwork().build();
      StrictMode.setThreadPolicy(policy);
      sdcard = new SDCardHandler(this);
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      MultiplayerAndroid.Singleton().ActivityResult(requestCode, resultCode, data);
      super.onActivityResult(requestCode, resultCode, data);    
   }
   
   @Override
   public void onPause()
   {
      super.onPause();
      SDCardHandler.nativeUnmount();
   }
   
   @Override
   public void onResume()
   {
      MultiplayerAndroid.Singleton().ActivityChanged(this);
      // Remount only if the handler still reports the card as mounted, whereas onPause unmounts
      // unconditionally.
      if(sdcard.mounted)
         SDCardHandler.nativeMount();
      super.onResume();
   }
   
   public static void EndActivity(final boolean prompt_replay)
   {
      if(instance != null)
      {
         if(prompt_replay == false)
         {
            // Finishing is posted to the UI thread so it runs there whatever thread calls
            // EndActivity; overridePendingTransition(0, 0) suppresses the close animation.
            instance.runOnUiThread(new Runnable() {
               public void run()
               {
                  if(instance == null) return;
                  instance.finish();
                  instance.overridePendingTransition(0, 0);
                  instance = null;
               }
            });
         }
         else
         {
            instance.runOnUiThread(new Runnable() {
               public void run()
               {
                  if(instance == null) return;
                  // display quit message with save/no save/cancel
                  AlertDialog.Builder builder = new AlertDialog.Builder(instance);
                  // Yes saves the replay through native code before finishing, while No and cancel
                  // only finish; setCancelable(false) keeps Back from dismissing the dialog.
                  builder.setMessage(LaunchActivity.strings.getString("save_replay")).setCancelable(false).setPositiveButton(LaunchActivity.strings.getString("yes"), new DialogInterface.OnClickListener()
                  {
                     public void onClick(DialogInterface dialog, int id)
                     {
                        if(instance == null) return;
                        instance.saveReplay();
                        instance.finish();
                        instance.overridePendingTransition(0, 0);
                        instance = null;
                     }
                  }).setOnCancelListener(new DialogInterface.OnCancelListener()
                  {
                     public void onCancel(DialogInterface dialog)
                     {
                        if(instance == null) return;
                        instance.finish();
                        instance.overridePendingTransition(0, 0);
                        instance = null;
                     }
                  }).setNegativeButton(LaunchActivity.strings.getString("no"), new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int id)
                     {
                        if(instance == null) return;
                        instance.finish();
                        instance.overridePendingTransition(0, 0);
                        instance = null;
                     }
                  });
                  builder.show();
               }
            });
         }
      }
   }
   
   @Override
   public void onDestroy()
   {
      // The handler is unregistered as a broadcast receiver before the activity is destroyed, and
      // the null check keeps a repeated destroy from unregistering twice.
      if(sdcard != null)
         unregisterReceiver(sdcard);
      sdcard = null;
      super.onDestroy();
   }
   
   static
   {
      // String.valueOf turns a null manufacturer into the text "null" instead of throwing. Because
      // setDevice is native, its library has to be loaded by the time this class initializes, or
      // this call throws UnsatisfiedLinkError.
      String device = String.valueOf(Build.MANUFACTURER) + " " + Build.MODEL;
      setDevice(device);
    }
	
    private static native void setDevice(String device);   
    final native void saveReplay();
	
	private SDCardHandler sdcard;

}
