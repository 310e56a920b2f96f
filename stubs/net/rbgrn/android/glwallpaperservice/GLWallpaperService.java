/*
 * Stand-in for the GL wallpaper library: a WallpaperService whose engines (GLEngine) hand a
 * Renderer their surface and frames. With no EGL here, an engine's own thread calls the renderer's
 * surface callbacks, then onDrawFrame while the wallpaper is visible, through the NoGL stand-in;
 * it stops when hidden or destroyed.
 */
package net.rbgrn.android.glwallpaperservice;

import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import javax.microedition.khronos.opengles.GL10;

public abstract class GLWallpaperService extends WallpaperService {
    public interface Renderer extends GLSurfaceView.Renderer {
    }

    public class GLEngine extends Engine implements Runnable {
        public static final int RENDERMODE_CONTINUOUSLY = 1;

        private final GL10 gl = NoGL.create();
        private Renderer renderer;
        private int renderMode = RENDERMODE_CONTINUOUSLY;
        private int width, height;
        private boolean surfaceNew, sizeChanged, visible;
        private volatile boolean running;
        private Thread thread;

        /** Depth buffer on or off: there is no EGL config to choose here. */
        public void setEGLConfigChooser(boolean depthBuffer) {
        }

        public void setRenderer(Renderer renderer) {
            this.renderer = renderer;
        }

        /** RENDERMODE_CONTINUOUSLY draws continuously, 0 draws once for each start. */
        public void setRenderMode(int renderMode) {
            this.renderMode = renderMode;
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            surfaceNew = true;
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            stopThread();
            this.width = width;
            this.height = height;
            sizeChanged = true;
            startThread();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            this.visible = visible;
            if (visible) {
                startThread();
            } else {
                stopThread();
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            stopThread();
            width = 0;
            super.onSurfaceDestroyed(holder);
        }

        @Override
        public void onDestroy() {
            stopThread();
            super.onDestroy();
        }

        private synchronized void startThread() {
            if (visible && renderer != null && width > 0 && thread == null) {
                running = true;
                thread = new Thread(this, "GLEngine");
                thread.start();
            }
        }

        private void stopThread() {
            Thread t;
            synchronized (this) {
                running = false;
                t = thread;
                thread = null;
            }
            if (t != null && t != Thread.currentThread()) {
                try {
                    t.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        @Override
        public void run() {
            if (surfaceNew) {
                surfaceNew = false;
                // The config argument here is always null in this stub, unlike the library, which
                // passes the EGLConfig it chose for the surface.
                renderer.onSurfaceCreated(gl, null);
            }
            if (sizeChanged) {
                sizeChanged = false;
                renderer.onSurfaceChanged(gl, width, height);
            }
            do {
                renderer.onDrawFrame(gl);
                try {
                    // Frames are spaced by a fixed 16 ms sleep in this stub; the library instead
                    // swaps EGL buffers after each onDrawFrame, and no drawing reaches the screen
                    // here.
                    Thread.sleep(16);
                } catch (InterruptedException e) {
                    return;
                }
            } while (running && renderMode == RENDERMODE_CONTINUOUSLY);
        }
    }
}
