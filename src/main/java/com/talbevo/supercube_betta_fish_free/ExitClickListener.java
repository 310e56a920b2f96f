/*
 * Launcher button "Exit": closes the screen.
 */
package com.talbevo.supercube_betta_fish_free;

import android.view.View;

class ExitClickListener implements View.OnClickListener {
	final CubeMain owner;
	
	ExitClickListener(CubeMain owner) {
		this.owner=owner;
	}
	
	@Override
	public void onClick(View v) {
		// finish() only asks the activity to close; exitFinishes checks isFinishing right after
		// the click.
		owner.finish();
	}
}
