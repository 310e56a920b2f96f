/*
 * Launcher button "Open menu": brings the main menu back.
 */
package com.talbevo.supercube_betta_fish_free;

import android.view.View;

class AltActionClickListener implements View.OnClickListener {
	final CubeMain owner;
	
	AltActionClickListener(CubeMain owner) {
		this.owner=owner;
	}
	
	@Override
	public void onClick(View v) {
		owner.showMainMenu();
	}
}
