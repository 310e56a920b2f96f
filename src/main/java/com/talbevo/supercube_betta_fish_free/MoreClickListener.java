/*
 * Launcher button "More": the publisher's page in the store.
 */
package com.talbevo.supercube_betta_fish_free;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

class MoreClickListener implements View.OnClickListener {
	final CubeMain owner;
	
	MoreClickListener(CubeMain owner) {
		this.owner=owner;
	}
	
	@Override
	public void onClick(View v) {
		owner.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Bluepine%20Studio")));
	}
}
