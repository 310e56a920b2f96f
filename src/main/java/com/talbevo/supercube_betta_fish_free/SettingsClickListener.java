/*
 * Launcher button "Settings": opens the settings screen.
 */
package com.talbevo.supercube_betta_fish_free;

import android.content.Intent;
import android.view.View;

class SettingsClickListener implements View.OnClickListener {
	final CubeMain owner;
	
	SettingsClickListener(CubeMain owner) {
		this.owner=owner;
	}
	
	@Override
	public void onClick(View v) {
		// An explicit intent naming the CubeSettings class, so that screen opens directly;
		// settingsOpensSettingsScreen checks the started component's class name.
		owner.startActivity(new Intent(owner, CubeSettings.class));
	}
}
