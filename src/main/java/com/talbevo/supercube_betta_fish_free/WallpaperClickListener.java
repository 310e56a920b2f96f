/*
 * Launcher button "Set wallpaper": the system's live-wallpaper preview of this app's service.
 */
package com.talbevo.supercube_betta_fish_free;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

class WallpaperClickListener implements View.OnClickListener {
	final CubeMain owner;
	
	WallpaperClickListener(CubeMain owner) {
		this.owner=owner;
	}
	
	@Override
	public void onClick(View v) {
		// The extra names this app's wallpaper service, so the system opens the preview of this
		// wallpaper rather than a general picker; setWallpaperOpensLiveWallpaperPreview checks
		// both the action and the component.
		Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
		intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
				new ComponentName(owner, CubeWallpaperService.class));
		owner.startActivity(intent);
	}
}
