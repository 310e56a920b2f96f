/*
 * Stand-in for the GL wallpaper library's renderer type.
 */
package net.rbgrn.android.glwallpaperservice;

import android.opengl.GLSurfaceView;

public interface n extends GLSurfaceView.Renderer {
}
