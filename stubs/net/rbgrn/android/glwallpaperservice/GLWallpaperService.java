/*
 * Stand-in for the GL wallpaper library: a WallpaperService whose engines (m) hand a renderer (n)
 * their surface and frames.
 */
package net.rbgrn.android.glwallpaperservice;

import android.service.wallpaper.WallpaperService;

public abstract class GLWallpaperService extends WallpaperService {
}
