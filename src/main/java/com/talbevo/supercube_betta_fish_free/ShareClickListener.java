/*
 * Shares the app from the settings screen. It builds a plain-text send intent with the app name as
 * subject and, as body, the share text plus a store link made from the package name, then shows
 * the system chooser.
 */
package com.talbevo.supercube_betta_fish_free;

import android.content.Intent;
import android.view.View;

/*
 * Settings menu "Share App"
 */
class ShareClickListener implements View.OnClickListener {
	final CubeSettings owner;
	
	ShareClickListener(CubeSettings owner) {
		this.owner=owner;
	}
	
	@Override
	public void onClick(View v) {
		final Intent share = new Intent(android.content.Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(android.content.Intent.EXTRA_SUBJECT, owner.getText(R.string.app_name));
		share.putExtra(android.content.Intent.EXTRA_TEXT,
				owner.getText(R.string.shareappdetail) + ": https://market.android.com/details?id=" + owner.getPackageName());
		owner.startActivity(Intent.createChooser(share, owner.getText(R.string.shareapptitle)));
	}
}
