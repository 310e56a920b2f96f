/*
 * Runs the cube renderer as a full-screen screensaver. When attached it builds a GL surface and
 * installs a CubeRenderer on it, and after detaching it releases that renderer.
 */
package com.talbevo.supercube_betta_fish_free;

import android.opengl.GLSurfaceView;
import android.service.dreams.DreamService;

public class CubeDream extends DreamService {
    GLSurfaceView surfaceView;
    GLSurfaceView.Renderer renderer;

    @Override
    public void onAttachedToWindow() {
        surfaceView = new GLSurfaceView(this);
        this.setContentView(surfaceView);
        renderer = new CubeRenderer(this);
        surfaceView.setRenderer(renderer);
        setFullscreen(true);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        ((CubeRenderer) renderer).release();
    }
}
