package com.evsavex.android;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Shows the more-games confirmation dialog. Must run on the UI thread, as workerBeeMoreGames posts
 * it, and only while EvsaVexActivity.instance is set. Cancel and No close the dialog without doing
 * anything else.
 */
class WorkerBeeMoreGamesTask implements Runnable
{

	@Override
	public void run() {
		AlertDialog.Builder builder = new AlertDialog.Builder(EvsaVexActivity.instance);
	    builder.setMessage(LaunchActivity.strings.getString("more_games_confirmation"))
	           .setCancelable(false)
	           .setPositiveButton(LaunchActivity.strings.getString("more_games_yes"), new WorkerBeeMoreGamesListener(this))
	           .setOnCancelListener(new DialogInterface.OnCancelListener()
	           	{
 	       			@Override
 	       			public void onCancel(DialogInterface dialog)
 	       			{

 	       			}
 	       		})
	           .setNegativeButton(LaunchActivity.strings.getString("more_games_no"), new DialogInterface.OnClickListener() {
	               
				@Override
				public void onClick(DialogInterface dialog, int id)
				{

					
				}
	           });
	    
	    builder.show();
	}

}
