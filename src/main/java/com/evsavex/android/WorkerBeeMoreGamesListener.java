package com.evsavex.android;

import android.content.DialogInterface;

/**
 * Positive button for the more-games dialog. It opens the publisher page for this package. The
 * owner task is kept but not used.
 */
class WorkerBeeMoreGamesListener implements DialogInterface.OnClickListener {
	
	final WorkerBeeMoreGamesTask owner;

	  WorkerBeeMoreGamesListener(
			  WorkerBeeMoreGamesTask owner) {
		
		this.owner = owner;
	}
	
	@Override
	 public void onClick(DialogInterface dialog, int id) {
 	   // Reads EvsaVexActivity.instance when tapped, so the activity must still exist then.
 	   EvsaVexActivity.openURL("http://www.publisher.example/sp/?app=" + EvsaVexActivity.instance.getApplicationContext().getPackageName());
    }
}
