/*
 * Live-wallpaper service that creates one CubeEngine per wallpaper instance and holds what the
 * engines share: one interstitial ad object, the preview counters and a status-bar notification
 * that opens CubeSettings. Engines call loadInterstitialAd and showInterstitialIfReady while
 * previewing, and showNotification or cancelNotification when visible. The notification is also
 * cancelled when the service is destroyed.
 */
package com.talbevo.supercube_betta_fish_free;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;

/**
 * Live wallpaper service that holds the interstitial state used by CubeEngine.
 */
public class CubeWallpaperService extends GLWallpaperService {
    /**
     * Shared by every engine of this service; it is null until loaded and null again after a show.
     */
    InterstitialAd interstitialAd;
    /**
     * Advanced by CubeEngine on each visible preview and reset to 0 whenever an engine is created.
     */
    static int refreshCount = 0;
    /**
     * refreshCount at the last show, or -1 if there has been none since the last engine creation.
     */
    static int lastShownIndex = -1;

    @Override
    public Engine onCreateEngine() {
        return new CubeEngine(this);
    }

    public void onDestroy() {
        super.onDestroy();
        cancelNotification();
    }

    final void showInterstitialIfReady() {
        Log.i("FFAds", "Showing interstitial Ad: " + CubeWallpaperService.refreshCount +
                "," + CubeWallpaperService.lastShownIndex + ",loaded=" + CubeSettings.createCount);
        // Same rule as the activity's: it needs an ad that is loaded or CubeSettings.pending, plus
        // either no show yet with createCount > 0 or a gap above one preview with createCount > 1.
        // Example: refreshCount 2, lastShownIndex -1 and createCount 1 shows.
        if (this.interstitialAd == null || (!this.interstitialAd.isLoaded() && !CubeSettings.pending) ||
                (!(CubeWallpaperService.lastShownIndex == -1 && CubeSettings.createCount > 0) &&
                        !((CubeWallpaperService.refreshCount - CubeWallpaperService.lastShownIndex) > 1 &&
                                CubeSettings.createCount > 1))) {
            return;
        }
        Log.i("FFAds", "!!! Interstitial Ad shown: " + CubeWallpaperService.refreshCount +
                "," + CubeWallpaperService.lastShownIndex);
        interstitialAd.show();
        this.interstitialAd = null;
        CubeWallpaperService.lastShownIndex = CubeWallpaperService.refreshCount;
        CubeSettings.createCount = 0;
    }

    final void loadInterstitialAd() {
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

    public void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        // Id 1 matches showNotification, so this removes exactly that notification.
        notificationManager.cancel(1);
    }

    public void showNotification() {
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        CharSequence tickerText = this.getString(R.string.app_name);
        @SuppressWarnings("deprecation")
        Notification notification = new Notification(R.drawable.noti, tickerText, System.currentTimeMillis());
        CharSequence contentTitle = this.getString(R.string.app_name);
        CharSequence contentText = this.getString(R.string.changesettings);
        // Tapping the notification opens the CubeSettings activity.
        Intent notificationIntent = new Intent(this, CubeSettings.class);
        @SuppressWarnings("deprecation")
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        notification.setLatestEventInfo(getApplicationContext(), contentTitle, contentText, contentIntent);
        // Posting with id 1 replaces any existing notification rather than adding a second.
        notificationManager.notify(1, notification);
    }
}
