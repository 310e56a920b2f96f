/*
 * Main activity: a full-screen GL view running a CubeRenderer under two slide-in menus and an ad
 * banner. onCreate loads the "ffcube" preferences into CubeSettings, listens for later changes,
 * wires the buttons and forwards touches first to a gesture detector and then to the renderer.
 * Back and Menu switch between the two menus. Interstitials are requested on every resume and
 * shown by the rules in showInterstitialIfReady, using static counters that onCreate resets and
 * onResume advances.
 */
package com.talbevo.supercube_betta_fish_free;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import net.rbgrn.android.glwallpaperservice.p;

public class CubeMain extends Activity implements
        OnSharedPreferenceChangeListener, OnTouchListener {
    CubeRenderer renderer;
    GestureDetector gestureDetector;
    AdView adView;
    /**
     * True only until the first onResume after onCreate, so that resume never shows an
     * interstitial.
     */
    boolean skipInterstitial;
    InterstitialAd interstitialAd;
    /**
     * Number of onResume calls since the last onCreate. It is advanced after the interstitial
     * check, so the check sees only earlier resumes.
     */
    private static int refreshCount = 0;
    /**
     * Value of refreshCount when an interstitial was last shown; -1 means none since onCreate.
     */
    private static int lastShownIndex = -1;
    LinearLayout menuLayout;
    LinearLayout secondMenuLayout;
    private Animation slideUpAnim;
    private Animation slideDownAnim;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so the title bar and
        // full-screen flags are set first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        setContentView(R.layout.cubemain3);
        menuLayout = (LinearLayout) findViewById(R.id.menu);
        secondMenuLayout = (LinearLayout) findViewById(R.id.menu2);
        slideUpAnim = AnimationUtils.loadAnimation(this, R.anim.anim_up);
        slideDownAnim = AnimationUtils.loadAnimation(this, R.anim.anim_down);
        PreferenceManager.setDefaultValues(this, "ffcube", Context.MODE_PRIVATE, R.xml.preferencescreen,
                false);
        SharedPreferences settings = getSharedPreferences("ffcube", MODE_PRIVATE);
        CubeSettings.reloadSettings(settings, this);
        // Any later preference change marks the renderer for reload through
        // onSharedPreferenceChanged.
        settings.registerOnSharedPreferenceChangeListener(this);

        // The GL view is appended after the inflated children, so it would draw over them; the
        // menus and ad holder are brought to front below to stay visible.
        GLSurfaceView view = new GLSurfaceView(this);
        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.cubemain);
        mainLayout.addView(view);
        renderer = new CubeRenderer(this);
        view.setRenderer(renderer);

        Button btnWall = (Button) findViewById(R.id.setwall);
        btnWall.setOnClickListener(new WallpaperClickListener(this));

        Button btnSettings = (Button) findViewById(R.id.settings);
        btnSettings.setOnClickListener(new SettingsClickListener(this));

        Button btnFull = (Button) findViewById(R.id.removead);
        // The remove-ad button is wired only when p.a(this) is true; otherwise it is removed from
        // the layout.
        if (p.a(this)) {
            btnFull.setOnClickListener(new RateClickListener(this));
        } else {
            btnFull.setVisibility(View.GONE);
        }
        Button btnMore = (Button) findViewById(R.id.more);
        btnMore.setOnClickListener(new MoreClickListener(this));
        Button btnExit = (Button)findViewById(R.id.exit);
        btnExit.setOnClickListener(new ExitClickListener(this));

        Button btnClose = (Button) findViewById(R.id.menuclose);
        btnClose.setOnClickListener(new ActionClickListener(this));
        Button btnOpen = (Button) findViewById(R.id.menuopen);
        btnOpen.setOnClickListener(new AltActionClickListener(this));

        // Only the main menu is visible at start, which the toggle in onKeyUp relies on.
        secondMenuLayout.setVisibility(View.GONE);
        mainLayout.bringChildToFront(menuLayout);
        mainLayout.bringChildToFront(secondMenuLayout);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.adholder);
        mainLayout.bringChildToFront(adLayout);
        view.setFocusable(true);
        view.setOnTouchListener(this);

        gestureDetector = new GestureDetector(this, new TouchGestureListener(
                renderer));

        // A banner failure is ignored and leaves adView null, which onPause, onResume and
        // onDestroy check before using it.
        try {
            this.adView = AppUtils.addAdBanner(this, adLayout, 0);
        } catch (Exception exc) {
        }
        if (CubeSettings.changeView) {
            Toast.makeText(this, getString(R.string.doubletap),
                    Toast.LENGTH_LONG).show();
        } else if (CubeSettings.changeStyle) {
            Toast.makeText(this, getString(R.string.singletap),
                    Toast.LENGTH_LONG).show();
        }
        skipInterstitial = true;
        // Restarts the interstitial schedule for this activity instance; createCount lives in
        // CubeSettings and is also used by the wallpaper service.
        CubeMain.refreshCount = 0;
        CubeMain.lastShownIndex = -1;
        CubeSettings.createCount = 0;
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
        renderer.release();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean consumed = false;
        switch (keyCode) {
            // Back and Menu both toggle: from the main menu they open the second, and from any
            // other state they show the main menu. super is not called, so Back does not reach the
            // default handling that leaves the activity.
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_MENU:
                if (menuLayout.getVisibility() == View.VISIBLE) {
                    // If the main menu is open then switch
                    // to the second menu
                    showSecondMenu();
                } else {
                    // Otherwise show the main menu
                    showMainMenu();
                }
                consumed = true;
                break;
        }
        return consumed;
    }

    final void showMainMenu() {
        // The second menu slides up as it hides, and the main menu is made visible before its
        // slide-down starts; showSecondMenu mirrors this.
        secondMenuLayout.startAnimation(slideUpAnim);
        secondMenuLayout.setVisibility(View.GONE);
        menuLayout.setVisibility(View.VISIBLE);
        menuLayout.startAnimation(slideDownAnim);
    }

    final void showSecondMenu() {
        menuLayout.startAnimation(slideUpAnim);
        menuLayout.setVisibility(View.GONE);
        secondMenuLayout.startAnimation(slideDownAnim);
        secondMenuLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
        // An ad is requested on every resume, and the show is tried from the second resume on.
        // Trace: the first return after onCreate has refreshCount 1 and lastShownIndex -1, so it
        // can show if createCount > 0. That sets lastShownIndex to 1, and the next show needs
        // refreshCount 3 and createCount > 1.
        loadInterstitialAd();
        if (this.skipInterstitial) {
            this.skipInterstitial = false;
        } else {
            this.showInterstitialIfReady();
        }
        CubeMain.refreshCount++;
    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // Every key change sets the same flag; nothing here looks at which key changed.
        renderer.needsReload = true;
    }

    public boolean onTouch(View v, MotionEvent event) {
        this.gestureDetector.onTouchEvent(event);
        int action = event.getAction();
        switch (action) {
            case (MotionEvent.ACTION_DOWN):
                renderer.onTouchDown(event.getX(), event.getY());
                break;
            case (MotionEvent.ACTION_MOVE):
                renderer.onTouchMove(event.getX(), event.getY());
                break;
            case (MotionEvent.ACTION_UP):
                renderer.onTouchUp(event.getX(), event.getY());
                break;
            default:
                break;
        }
        // Returning true consumes the event, which is what makes the view receive the MOVE and UP
        // events after DOWN.
        return true;
    }

    private void showInterstitialIfReady() {
        Log.i("FFAds", "Showing interstitial Ad: refreshed=" + CubeMain.refreshCount +
                ",shown=" + CubeMain.lastShownIndex + ",loaded=" + CubeSettings.createCount);
        // Returns unless an ad object exists and is either loaded or CubeSettings.pending is set,
        // and either nothing was shown since onCreate with createCount > 0, or more than one
        // resume passed since the last show with createCount > 1. Example: refreshCount 3,
        // lastShownIndex 1 and createCount 2 shows; refreshCount 2 does not.
        if (this.interstitialAd == null || (!this.interstitialAd.isLoaded() && !CubeSettings.pending) ||
                (!(CubeMain.lastShownIndex == -1 && CubeSettings.createCount > 0) &&
                        !((CubeMain.refreshCount - CubeMain.lastShownIndex) > 1 && CubeSettings.createCount > 1))) {
            return;
        }
        Log.i("FFAds", "!!! Interstitial Ad shown: " + CubeMain.refreshCount +
                "," + CubeMain.lastShownIndex);
        interstitialAd.show();
        // Dropping the shown ad lets the next loadInterstitialAd build and request a new one.
        this.interstitialAd = null;
        CubeMain.lastShownIndex = CubeMain.refreshCount;
        CubeSettings.createCount = 0;
    }

    private void loadInterstitialAd() {
        // Returns early while an ad object exists, loaded or still loading, so at most one is
        // held. Without the INTERNET permission nothing is requested unless CubeSettings.pending
        // is set.
        if ((!AppUtils.hasPermission(this, "INTERNET") && !CubeSettings.pending) ||
                this.interstitialAd != null) {
            return;
        }
        this.interstitialAd = new InterstitialAd(this);
        this.interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        AdRequest adRequest = (new AdRequest.Builder()).build();
        this.interstitialAd.loadAd(adRequest);
        Log.i("FFAds", "Loading interstitial Ad: " + this.interstitialAd.getAdUnitId());
    }
}
