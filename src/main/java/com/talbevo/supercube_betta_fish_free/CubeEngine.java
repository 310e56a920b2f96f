/*
 * Runs one live-wallpaper instance. On creation it loads the "ffcube" preferences into
 * CubeSettings, gives the engine its own continuously rendered CubeRenderer and attaches a gesture
 * detector. Touches go first to that detector and then, by action, to the renderer. Home-page
 * changes raise the renderer's shared triggered flag and pass the offsets on. Visibility changes
 * reach the renderer and update the service's notification outside preview; in preview they drive
 * the service's interstitial counters, which onCreate resets.
 */
package com.talbevo.supercube_betta_fish_free;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.Toast;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;

/**
 * Wallpaper engine that drives its own renderer, passes on touches and page changes, and
 * runs the preview interstitial.
 */
class CubeEngine extends GLWallpaperService.GLEngine {
    /**
     * The owning service, which supplies the Context for preferences, toasts and gestures and
     * holds the notification and interstitial methods.
     */
    final CubeWallpaperService service;
    CubeRenderer renderer;
    GestureDetector gestureDetector;
    /**
     * Page index from the last offset callback; it starts at 0, so the first callback on any other
     * page counts as a change.
     */
    int lastOffsetIndex;

    CubeEngine(CubeWallpaperService service) {
        service.super();
        this.service = service;
    }

    @Override
    public void onCreate(SurfaceHolder surfaceHolder) {
        super.onCreate(surfaceHolder);
        AppUtils.logMessage("CubeEngine.onCreate()");
        setEGLConfigChooser(true);
        // With readAgain false the XML defaults are written only if they have never been applied,
        // so saved choices survive.
        PreferenceManager.setDefaultValues(service, "ffcube", Context.MODE_PRIVATE, R.xml.preferencescreen, false);
        SharedPreferences settings = service.getSharedPreferences("ffcube", Context.MODE_PRIVATE);
        // Settings must be loaded before the toasts below read changeView and changeStyle.
        CubeSettings.reloadSettings(settings, service);
        // Each engine has its own renderer, so a preview beside the live wallpaper drives and
        // releases only its own.
        renderer = new CubeRenderer(service);
        setRenderer(renderer);
        setRenderMode(RENDERMODE_CONTINUOUSLY);
        setTouchEventsEnabled(true);

        gestureDetector = new GestureDetector(service, new TouchGestureListener(
                renderer));
        if (CubeSettings.changeView) {
            Toast.makeText(service, service.getString(R.string.doubletap),
                    Toast.LENGTH_LONG).show();
        } else if (CubeSettings.changeStyle) {
            Toast.makeText(service, service.getString(R.string.singletap),
                    Toast.LENGTH_LONG).show();
        }
        // Each new engine restarts the shared interstitial counters, so the preview schedule in
        // onVisibilityChanged begins again from zero.
        CubeWallpaperService.refreshCount = 0;
        CubeWallpaperService.lastShownIndex = -1;
        CubeSettings.createCount = 0;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        renderer.release();
    }

    @Override
    public void onOffsetsChanged(float xOffset, float yOffset, float xStep,
                                 float yStep, int xPixels, int yPixels) {
        int idx;
        // With five pages xStep is 0.25, so an xOffset of 0.5 gives page 2. If xStep is 0 the
        // float division gives infinity or NaN, which the cast turns into Integer.MAX_VALUE or 0.
        idx = (int) (xOffset / xStep);
        // home screen page changed
        if (idx != lastOffsetIndex) {
            lastOffsetIndex = idx;
            // triggered is static on CubeRenderer, so the page change reaches every renderer, not
            // only this engine's.
            CubeRenderer.triggered = true;
        }

        super.onOffsetsChanged(xOffset, yOffset, xStep, yStep, xPixels, yPixels);
        renderer.setOffsets(xOffset, yOffset);
    }


    @Override
    public void onTouchEvent(MotionEvent ev) {
        // The detector sees every event, including ones the switch below ignores, so taps are
        // recognised alongside the raw down, move and up calls.
        gestureDetector.onTouchEvent(ev);
        // getAction keeps the pointer-index bits, so secondary-pointer events match no case and
        // fall to default.
        int action = ev.getAction();
        switch (action) {
            case (MotionEvent.ACTION_DOWN):
                renderer.onTouchDown(ev.getX(), ev.getY());
                break;
            case (MotionEvent.ACTION_MOVE):
                renderer.onTouchMove(ev.getX(), ev.getY());
                break;
            case (MotionEvent.ACTION_UP):
                renderer.onTouchUp(ev.getX(), ev.getY());
                break;
            default:
                break;
        }
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        renderer.setVisible(visible);
        // The notification is updated only when the real wallpaper becomes visible; previews leave
        // it alone.
        if (visible && !this.isPreview()) {
            if (CubeSettings.notification) {
                service.showNotification();
            } else {
                service.cancelNotification();
            }
        }
        if (isPreview() && visible) {
            Log.i("FFAds", "LWP preview visible now: refresh=" + CubeWallpaperService.refreshCount +
                    ",shown=" + CubeWallpaperService.lastShownIndex);
            service.loadInterstitialAd();
            // refreshCount counts earlier visible previews. It is 0 on the first and 1 on the
            // second, so no show is tried before the third (2 > 1), and the service then applies
            // its own checks.
            if (CubeWallpaperService.refreshCount > 1) {
                service.showInterstitialIfReady();
            }
            CubeWallpaperService.refreshCount++;
        }
    }
}
