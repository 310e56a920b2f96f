/*
 * Dialog click handler that overwrites opencount.dat in private app storage with the single byte 0
 * and ignores every error.
 */
package com.talbevo.supercube_betta_fish_free;

import android.content.Context;
import android.content.DialogInterface;

import java.io.FileOutputStream;

/*
 * Resets the stored open count
 */
class OpenCountResetListener implements DialogInterface.OnClickListener {
	final CubeSettings owner;
	
	OpenCountResetListener(CubeSettings owner) {
		this.owner=owner;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		FileOutputStream out=null;
		try {
			out=owner.openFileOutput("opencount.dat", Context.MODE_PRIVATE);
			out.write(0);
		} catch(Exception e) {
			//be silent
		} finally {
			// If opening failed, out is null and the close attempt throws, which is swallowed as
			// well.
			try { out.close();} catch(Exception e) {}
		}
	}
}
