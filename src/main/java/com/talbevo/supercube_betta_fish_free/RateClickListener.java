/*
 * Launcher button "Remove ads" (free edition): offers the full version, whose store id is the
 * package name without "_free".
 */
package com.talbevo.supercube_betta_fish_free;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

class RateClickListener implements View.OnClickListener {
	final CubeMain owner;
	
	RateClickListener(CubeMain owner) {
		this.owner=owner;
	}
	
	@Override
	public void onClick(View v) {
		String pname = owner.getPackageName();
		Intent goFull = new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=" + pname.substring(0, pname.lastIndexOf("_free"))));
		CubeSettings.showAppDialog(owner, owner.getString(R.string.getfullver), goFull, true, false);
	}
}
