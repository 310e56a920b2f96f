/*
 * Preference click handler that opens its fixed URL with an ACTION_VIEW intent. Returning true
 * marks the click as handled.
 */
package com.talbevo.supercube_betta_fish_free;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

@SuppressWarnings("deprecation")
class UrlClickListener implements Preference.OnPreferenceClickListener {
	final CubeSettings owner;
	final String url;
	
	UrlClickListener(CubeSettings owner,String url) {
		this.owner=owner;
		this.url=url;
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		owner.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		return true;
	}
}
