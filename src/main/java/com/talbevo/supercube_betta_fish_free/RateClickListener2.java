/*
 * Positive-rating handler. It sets the open count to 100 both in memory and in opencount.dat,
 * dismisses the dialog, and opens the app's store page through a market URI built from the package
 * name.
 */
package com.talbevo.supercube_betta_fish_free;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.io.FileOutputStream;

/*
 * Click listener for the positive rating
 */
class RateClickListener2 implements android.content.DialogInterface.OnClickListener {
	final CubeSettings owner;
	
	RateClickListener2(CubeSettings owner) {
		this.owner=owner;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		
		owner.openCount=100;
		dialog.dismiss();
		
		//store the open count so the dialog isn't shown again
		FileOutputStream out=null;
		try {
			out=owner.openFileOutput("opencount.dat", Context.MODE_PRIVATE);
			// write stores only the low byte, and 100 fits in it.
			out.write(100);
		} catch(Exception e) {
			//be silent
		} finally {
			try { out.close();} catch(Exception e) {}
		}
		
		//jump to Google play
		String pkg=owner.getPackageName();
		owner.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+pkg)));
	}
}
