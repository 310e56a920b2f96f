/*
 * Rejects the preference change and opens the full version when p.a(owner) is true. Otherwise it
 * accepts the change and, when the new value is true, asks the settings screen to check the own
 * image file.
 */
package com.talbevo.supercube_betta_fish_free;

import android.preference.Preference;

import net.rbgrn.android.glwallpaperservice.p;

/*
 * Preference change listener that may redirect to the full version instead of accepting the change
 */
class PreferenceChangeListener implements Preference.OnPreferenceChangeListener {
	final CubeSettings owner;
	
	PreferenceChangeListener(CubeSettings owner) {
		this.owner=owner;
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		
		boolean result=true;
		if(p.a(owner)) {
			owner.openFullVersion();
			result=false;
		} else {
			// newValue is cast to Boolean, so this listener only fits boolean preferences.
			if((Boolean)newValue) {
				owner.checkOwnImageFile();
			}
		}
		return result;
	}
	
}
