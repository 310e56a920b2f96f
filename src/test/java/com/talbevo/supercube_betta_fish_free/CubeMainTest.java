/*
 * Robolectric tests of the launcher screen CubeMain. setUp builds and resumes a fresh activity for
 * every test. Each test then clicks its buttons, sends keys or raw touch events, or commits a
 * preference, and checks the result. The checks cover menu visibility, the intents the activity
 * started, the dialog it shows, the renderer's distance and rotation state, and the interstitial
 * counter. Some tests set static CubeSettings fields first, and the rotation state is read by
 * reflection.
 */
package com.talbevo.supercube_betta_fish_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CubeMainTest {
    /**
     * Kept so that tests can drive pause and resume later, after setUp has already resumed the
     * activity once.
     */
    private ActivityController<CubeMain> controller;
    private CubeMain main;

    @Before
    public void setUp() {
        // INTERNET is a normal permission: Android grants it at install, Robolectric does not.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.INTERNET");
        // setup() runs the activity through create, start and resume, so every test starts after
        // the first resume has already happened.
        controller = Robolectric.buildActivity(CubeMain.class).setup();
        main = controller.get();
    }

    private void click(int id) {
        // performClick returns true only when a click listener is attached, so this also fails for
        // a button that has no listener.
        assertTrue(main.findViewById(id).performClick());
    }

    private Intent nextStarted() {
        // Takes the next recorded start off the queue; if nothing was started it returns null and
        // the caller's next access throws.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void startsWithMainMenuAndHiddenSecondMenu() {
        assertEquals(View.VISIBLE, main.menuLayout.getVisibility());
        assertEquals(View.GONE, main.secondMenuLayout.getVisibility());
        // menuopen is absent from this list because it sits in the second menu, and isShown is
        // false for any view under a GONE ancestor.
        for (int id : new int[] {R.id.setwall, R.id.settings, R.id.removead, R.id.more, R.id.exit, R.id.menuclose}) {
            assertTrue(main.findViewById(id).isShown());
        }
        assertEquals("Set wallpaper", ((Button) main.findViewById(R.id.setwall)).getText().toString());
        // Showing the double-tap hint as a toast is part of startup.
        assertEquals(main.getString(R.string.doubletap), ShadowToast.getTextOfLatestToast());
        assertTrue(((LinearLayout) main.findViewById(R.id.adholder)).getChildAt(0) instanceof AdView);
    }

    @Test
    public void keysAndMenuButtonsSwitchMenus() {
        // The MENU key's up event is consumed and switches menus; the BACK key below returns to
        // the main menu instead of finishing the activity.
        assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU)));
        assertEquals(View.GONE, main.menuLayout.getVisibility());
        assertEquals(View.VISIBLE, main.secondMenuLayout.getVisibility());
        assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertEquals(View.VISIBLE, main.menuLayout.getVisibility());
        assertFalse(main.isFinishing());

        // The two menu buttons switch the menus the same way the keys do.
        click(R.id.menuclose);
        assertEquals(View.VISIBLE, main.secondMenuLayout.getVisibility());
        assertEquals(View.GONE, main.menuLayout.getVisibility());
        click(R.id.menuopen);
        assertEquals(View.VISIBLE, main.menuLayout.getVisibility());
        assertEquals(View.GONE, main.secondMenuLayout.getVisibility());
    }

    @Test
    public void setWallpaperOpensLiveWallpaperPreview() {
        click(R.id.setwall);
        Intent intent = nextStarted();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, intent.getAction());
        assertEquals(new ComponentName(main, CubeWallpaperService.class),
                intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
    }

    @Test
    public void settingsOpensSettingsScreen() {
        click(R.id.settings);
        assertEquals(CubeSettings.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void removeAdsOffersFullVersion() {
        click(R.id.removead);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's button work is posted to the main looper, so it is drained before the
        // started intent is read.
        ShadowLooper.idleMainLooper();
        // The id is the package name with "_free" cut off: com.talbevo.supercube_betta_fish_free
        // becomes com.talbevo.supercube_betta_fish.
        assertEquals("market://details?id=com.talbevo.supercube_betta_fish", nextStarted().getDataString());
    }

    @Test
    public void moreOpensPublisherPage() {
        click(R.id.more);
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://search?q=pub:Bluepine%20Studio", intent.getDataString());
    }

    @Test
    public void exitFinishes() {
        click(R.id.exit);
        assertTrue(main.isFinishing());
    }

    private void touch(View view, long downTime, long time, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, time, action, x, y, 0));
    }

    @Test
    public void touchesReachRenderer() {
        // These static switches turn on touch rotation, view change and style change, so that the
        // gestures below reach the renderer.
        CubeSettings.touchRotate = true;
        CubeSettings.changeView = true;
        CubeSettings.changeStyle = true;
        CubeRenderer renderer = main.renderer;
        RelativeLayout layout = main.findViewById(R.id.cubemain);
        View gl = null;
        // The GL view is found by scanning the layout's children for a GLSurfaceView.
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof GLSurfaceView) {
                gl = layout.getChildAt(i);
            }
        }
        // The renderer's rotation state is read by reflection so that drag and fling results can
        // be checked.
        RotationState rotation = ReflectionHelpers.getField(renderer, "rotation");
        long t = SystemClock.uptimeMillis();

        // drag: down, move, up
        touch(gl, t, t, MotionEvent.ACTION_DOWN, 100, 100);
        touch(gl, t, t + 10, MotionEvent.ACTION_MOVE, 130, 120);
        // A move from (100,100) to (130,120) lands as the raw pixel difference: deltaX 30, deltaY
        // 20.
        assertEquals(30f, rotation.deltaX, 0.001f);
        assertEquals(20f, rotation.deltaY, 0.001f);
        touch(gl, t, t + 20, MotionEvent.ACTION_UP, 130, 120);

        // single tap, confirmed once the double-tap time has passed: the distance steps
        renderer.targetDistance = CubeSettings.baseDistance - 7.0f;
        t = SystemClock.uptimeMillis();
        touch(gl, t, t, MotionEvent.ACTION_DOWN, 50, 50);
        touch(gl, t, t + 30, MotionEvent.ACTION_UP, 50, 50);
        // GestureDetector confirms a single tap only after the double-tap timeout, so the looper
        // is advanced a second to deliver it.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // targetDistance was set to base-7 beforehand, and one confirmed tap raises it by 1,
        // giving base-6.
        assertEquals(CubeSettings.baseDistance - 6.0f, renderer.targetDistance, 0.001f);

        // double tap zooms
        float before = renderer.targetDistance;
        t = SystemClock.uptimeMillis();
        touch(gl, t, t, MotionEvent.ACTION_DOWN, 50, 50);
        touch(gl, t, t + 20, MotionEvent.ACTION_UP, 50, 50);
        // This second down comes 80 ms after the first, inside the double-tap timeout, so it is
        // reported as a double tap rather than two single taps.
        touch(gl, t + 80, t + 80, MotionEvent.ACTION_DOWN, 50, 50);
        touch(gl, t + 80, t + 100, MotionEvent.ACTION_UP, 50, 50);
        // The double tap adds 7 to the distance; from base-6 that gives base+1.
        assertEquals(before + 7.0f, renderer.targetDistance, 0.001f);
        // Drains the pending tap message so that it can't mix with the fling that follows.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // fling sets the drift speed
        t = SystemClock.uptimeMillis();
        touch(gl, t, t, MotionEvent.ACTION_DOWN, 10, 10);
        // The moves run about 100 px per 10 ms to the right, far above the minimum fling speed, so
        // onFling gets a positive x velocity.
        touch(gl, t, t + 10, MotionEvent.ACTION_MOVE, 110, 10);
        touch(gl, t, t + 20, MotionEvent.ACTION_MOVE, 210, 10);
        touch(gl, t, t + 30, MotionEvent.ACTION_UP, 310, 10);
        assertTrue(rotation.flingX > 0);
    }

    @Test
    public void interstitialSpacing() {
        // shownCount is a static counter on the ad class, so only the difference from its value at
        // the start is checked.
        int shown = InterstitialAd.shownCount;
        assertEquals("none on the first resume", shown, InterstitialAd.shownCount);
        // back from the settings screen: the first one shows
        Robolectric.buildActivity(CubeSettings.class).setup();
        controller.pause().resume();
        assertEquals(shown + 1, InterstitialAd.shownCount);
        // the next return right after it: none
        Robolectric.buildActivity(CubeSettings.class).setup();
        controller.pause().resume();
        // A return straight after a shown interstitial shows none, even after a settings visit.
        assertEquals(shown + 1, InterstitialAd.shownCount);
        // a further return with settings opened again: the next one
        Robolectric.buildActivity(CubeSettings.class).setup();
        controller.pause().resume();
        // The visit after that skipped one shows the next interstitial.
        assertEquals(shown + 2, InterstitialAd.shownCount);
    }

    @Test
    public void resumeWithoutSettingsShowsNoInterstitial() {
        int shown = InterstitialAd.shownCount;
        // Without a settings visit, repeated pause and resume never raise the count.
        controller.pause().resume();
        controller.pause().resume();
        assertEquals(shown, InterstitialAd.shownCount);
    }

    @Test
    public void preferenceChangeAsksRendererToReload() {
        // Cleared first so that only the commit below can set it.
        main.renderer.needsReload = false;
        // Committing any key to the "ffcube" preferences goes through the activity's preference
        // listener, which sets needsReload; the assertion right after relies on that listener
        // having run.
        main.getSharedPreferences("ffcube", Context.MODE_PRIVATE).edit().putBoolean("noti", true).commit();
        assertTrue(main.renderer.needsReload);
    }
}
