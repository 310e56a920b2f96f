/*
 * Guards a string-valued preference. Any choice other than "0" opens the full-version offer and is
 * rejected when p.a(settings) is true and CubeSettings.promo is false; every other choice is
 * saved.
 */
package com.talbevo.supercube_betta_fish_free;

import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;

import net.rbgrn.android.glwallpaperservice.p;

class ProPreferenceChangeListener implements OnPreferenceChangeListener {
    final CubeSettings settings;

    ProPreferenceChangeListener(CubeSettings settings) {
        this.settings = settings;
    }

    @Override
    public boolean onPreferenceChange(Preference pref, Object obj) {
        boolean result = true;
        String sobj = (String) obj;

        if (!"0".equals(sobj)) {
            if (p.a(settings)
                    && !CubeSettings.promo) {
                settings.openFullVersion();
                // Returning false from onPreferenceChange leaves the stored value unchanged.
                result = false;
            }
        }
        return result;
    }
}
