package com.talbevo.supercube_betta_fish_free;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.function.BooleanSupplier;

/** What the app's hosts do before a renderer starts, and a wait for its own threads. */
final class Host {

    private Host() {
    }

    /** The "ffcube" settings with the preference screen's defaults, as the launcher and wallpaper set them. */
    static SharedPreferences prefs(Context context) {
        PreferenceManager.setDefaultValues(context, "ffcube", Context.MODE_PRIVATE, R.xml.preferencescreen, false);
        return context.getSharedPreferences("ffcube", Context.MODE_PRIVATE);
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
