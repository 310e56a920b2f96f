/*
 * Runs the wallpaper engine, its preview and the dream under Robolectric, doing by hand the steps
 * the system would take: marking preview or live, creating and sizing the surface, and changing
 * visibility. Tests check that frames and the animator run only while the engine is visible, that
 * touches and page offsets reach the renderer, and that a preview engine leaves the live renderer
 * working. Others check that the notification and the interstitial follow the settings, and that
 * destroying the engine or removing the dream's window releases the renderer. tearDown destroys
 * the engine only while it still has a renderer, so its threads do not outlive a test.
 */
package com.talbevo.supercube_betta_fish_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.ads.InterstitialAd;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
    private CubeWallpaperService service;
    private CubeEngine engine;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.INTERNET");
        service = Robolectric.setupService(CubeWallpaperService.class);
        engine = (CubeEngine) service.onCreateEngine();
    }

    @After
    public void tearDown() {
        if (engine.renderer != null) {
            engine.onDestroy();
        }
    }

    /** The wallpaper host's part: the preview flag it would set, then create and size the surface. */
    private void attach(boolean preview) throws Exception {
        attach(engine, preview);
    }

    private void attach(CubeEngine engine, boolean preview) throws Exception {
        // The engine reads its preview flag from a wrapper object that has no public constructor;
        // allocateInstance creates one without running a constructor, so only mIsPreview is given
        // a value.
        Class<?> wrapperClass = Class.forName("android.service.wallpaper.WallpaperService$IWallpaperEngineWrapper",
                false, service.getClassLoader());
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        Object unsafe = unsafeField.get(null);
        Object wrapper = unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, wrapperClass);
        ReflectionHelpers.setField(wrapper, "mIsPreview", preview);
        ReflectionHelpers.setField(engine, "mIWallpaperEngine", wrapper);
        // onCreate, then surface created, then changed to 480x800, in the order a host calls them.
        engine.onCreate(engine.getSurfaceHolder());
        engine.onSurfaceCreated(engine.getSurfaceHolder());
        engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, 480, 800);
    }

    @Test
    public void engineRendersWhileVisibleAndStopsWhenHidden() throws Exception {
        attach(false);
        CubeRenderer renderer = engine.renderer;
        assertNotNull(renderer);
        engine.onVisibilityChanged(true);
        // lastWidth 480 shows the size reached the renderer, and a growing rotationAngle shows
        // frames are being drawn.
        Host.waitFor("frames", () -> renderer.lastWidth == 480 && (Float) ReflectionHelpers.getField(renderer, "rotationAngle") > 0);
        Thread animator = ReflectionHelpers.getField(renderer, "bgThread");
        assertTrue(animator.isAlive());

        // Hiding must stop the animator and clear the GL thread before it returns, so no wait is
        // needed; the angle then stays the same over 100 ms.
        engine.onVisibilityChanged(false);
        assertTrue(renderer.stopRequested);
        assertFalse(animator.isAlive());
        Thread gl = ReflectionHelpers.getField(engine, "thread");
        assertNull(gl);
        float angle = ReflectionHelpers.getField(renderer, "rotationAngle");
        Thread.sleep(100);
        assertEquals("no frames while hidden", angle, (Float) ReflectionHelpers.getField(renderer, "rotationAngle"), 0f);
    }

    @Test
    public void touchesAndPageChangesReachRenderer() throws Exception {
        attach(false);
        CubeSettings.touchRotate = true;
        RotationState rotation = ReflectionHelpers.getField(engine.renderer, "rotation");
        long t = SystemClock.uptimeMillis();
        // A down at 10,10 followed by a move to 50,30 gives an x change of 40, which reaches
        // deltaX.
        engine.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        engine.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 50, 30, 0));
        assertEquals(40f, rotation.deltaX, 0.001f);

        CubeRenderer.triggered = false;
        // An x offset of 0.5 with step 0.25 is a page change, so it sets triggered and hands 0.5
        // to dragX; the same offset again is not a change.
        engine.onOffsetsChanged(0.5f, 0, 0.25f, 0, 0, 0);
        assertTrue(CubeRenderer.triggered);
        assertEquals(0.5f, (Float) ReflectionHelpers.getField(engine.renderer, "dragX"), 0.001f);
        CubeRenderer.triggered = false;
        engine.onOffsetsChanged(0.5f, 0, 0.25f, 0, 0, 0);
        assertFalse("the same page is no change", CubeRenderer.triggered);
    }

    @Test
    public void previewBesideLiveWallpaperKeepsItsOwnRenderer() throws Exception {
        attach(false);
        CubeRenderer live = engine.renderer;
        // A second engine attached as preview and then destroyed must not release or replace the
        // live renderer, which still takes touches and starts its animator.
        CubeEngine preview = (CubeEngine) service.onCreateEngine();
        attach(preview, true);
        preview.onDestroy();
        CubeSettings.touchRotate = true;
        long t = SystemClock.uptimeMillis();
        engine.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        engine.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 50, 30, 0));
        assertEquals(40f, ((RotationState) ReflectionHelpers.getField(live, "rotation")).deltaX, 0.001f);
        engine.onVisibilityChanged(true);
        assertTrue("the live animator runs", ((Thread) ReflectionHelpers.getField(live, "bgThread")).isAlive());
    }

    @Test
    public void notificationFollowsSetting() throws Exception {
        attach(false);
        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // With the setting on, showing the wallpaper posts notification 1, whose intent opens
        // CubeSettings; with it off, showing removes it.
        CubeSettings.notification = true;
        engine.onVisibilityChanged(true);
        Notification n = shadowOf(nm).getNotification(1);
        assertNotNull(n);
        assertEquals(CubeSettings.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        engine.onVisibilityChanged(false);
        CubeSettings.notification = false;
        engine.onVisibilityChanged(true);
        assertNull(shadowOf(nm).getNotification(1));
    }

    @Test
    public void previewShowsInterstitialFromThirdOpening() throws Exception {
        attach(true);
        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // The preview posts no notification even with the setting on.
        CubeSettings.notification = true;
        int shown = InterstitialAd.shownCount;
        // The first two openings of the preview, each followed by a visit to the settings screen,
        // show no interstitial; the third shows one, counted by shownCount.
        for (int opening = 1; opening <= 2; opening++) {
            engine.onVisibilityChanged(true);
            assertEquals("opening " + opening, shown, InterstitialAd.shownCount);
            // from the preview the user opens the settings and comes back
            Robolectric.buildActivity(CubeSettings.class).setup();
            engine.onVisibilityChanged(false);
        }
        engine.onVisibilityChanged(true);
        assertEquals(shown + 1, InterstitialAd.shownCount);
        assertNull(shadowOf(nm).getNotification(1));
    }

    @Test
    public void destroyReleasesRenderer() throws Exception {
        attach(false);
        engine.onVisibilityChanged(true);
        CubeRenderer renderer = engine.renderer;
        // The particle effect is created on the GL thread, so the test waits for it before reading
        // it.
        Host.waitFor("the surface", () -> ReflectionHelpers.getField(renderer, "particleEffect") != null);
        SpriteSet effect = ReflectionHelpers.getField(renderer, "particleEffect");
        // Destroy must stop the renderer and every particle layer.
        engine.onDestroy();
        assertTrue(renderer.stopRequested);
        for (ParticleEffect layer : effect.layers) {
            assertTrue(layer.stopped);
        }
    }

    @Test
    public void dreamShowsSceneFullScreen() {
        CubeDream dream = Robolectric.buildService(CubeDream.class).create().get();
        // the system's part: the dream's window, added to the window manager, which attaches it
        Window window = new com.android.internal.policy.PhoneWindow(dream);
        window.setCallback(dream);
        window.setWindowManager((WindowManager) dream.getSystemService(Context.WINDOW_SERVICE), null, "dream");
        ReflectionHelpers.setField(dream, "mWindow", window);
        window.getWindowManager().addView(window.getDecorView(), window.getAttributes());
        // Idling the main looper lets the work posted when the decor view was added run, which
        // builds the dream's content.
        ShadowLooper.idleMainLooper();
        ViewGroup content = window.getDecorView().findViewById(android.R.id.content);
        // The dream's content is a GLSurfaceView with a CubeRenderer, in a full-screen window.
        assertTrue(content.getChildAt(0) instanceof GLSurfaceView);
        assertTrue(dream.renderer instanceof CubeRenderer);
        assertTrue((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        // the dream ends: the system removes its window
        window.getWindowManager().removeViewImmediate(window.getDecorView());
        assertTrue("the renderer is released", ((CubeRenderer) dream.renderer).stopRequested);
    }
}
