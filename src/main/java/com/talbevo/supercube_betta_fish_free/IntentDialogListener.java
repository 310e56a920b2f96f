/*
 * Dialog click handler that starts the given intent if one was passed, then finishes the activity
 * when finishAfter is set. With a null intent it only closes the activity, or does nothing at all
 * when finishAfter is false.
 */
package com.talbevo.supercube_betta_fish_free;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

/*
 * Dialog listener that optionally starts an intent and finishes the activity afterwards
 */
final class IntentDialogListener implements DialogInterface.OnClickListener {
	final Intent intent;
	final Activity activity;
	final boolean finishAfter;
	
	IntentDialogListener(Intent intent,Activity activity,boolean finishAfter) {
		this.intent=intent;
		this.activity=activity;
		this.finishAfter=finishAfter;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if(intent!=null)
			activity.startActivity(intent);
		if(finishAfter)
			activity.finish();
	}
}
