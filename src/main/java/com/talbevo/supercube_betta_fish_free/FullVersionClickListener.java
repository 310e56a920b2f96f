/*
 * The settings item "Get the full version" (free edition): offers the full version.
 */
package com.talbevo.supercube_betta_fish_free;

import android.preference.Preference;

@SuppressWarnings("deprecation")
class FullVersionClickListener implements Preference.OnPreferenceClickListener {
	final CubeSettings owner;
	
	FullVersionClickListener(CubeSettings owner) {
		this.owner=owner;
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		owner.openFullVersion();
		return true;
	}
}
