/*
 * Launcher button "Close menu": hides the main menu and shows the second one.
 */
package com.talbevo.supercube_betta_fish_free;

import android.view.View;

class ActionClickListener implements View.OnClickListener {
	final CubeMain owner;
	
	ActionClickListener(CubeMain owner) {
		this.owner=owner;
	}
	
	@Override
	public void onClick(View v) {
		owner.showSecondMenu();
	}
}
